/*
 * Loads a raw resource as text lines and reads Intel HEX record fields from fixed character
 * positions: ':' at 0, byte count at 1–2, address at 3–6, record type at 7–8 and data from 9 on.
 * Bootloader walks the lines by index. It uses the type checks to choose how to treat each line,
 * and lineAddress, lineLength and getData to build packets.
 */
package com.pelriria.seahorseremote.Bootloader;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class IntelHexFile {
	ArrayList<String> lines;
	
	/**
	 * A read error stops loading and keeps the lines already added; the finally block closes the
	 * reader on that path and on the return at end of stream.
	 */
	IntelHexFile(Resources resources, int fileId) {
		lines = new ArrayList<String>(0);
		// Open the raw resource
		InputStream is = resources.openRawResource(fileId);	
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		try {
			// Read line by line until the end of the file
			String line; 
			while (true) { 
			    line = reader.readLine(); 
			    if (line == null) {
			    	return;
			    }
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	int numLines(){
		return lines.size();
	}
	
	/**
	 * E.g. address characters "0400" give (0x04 << 8) + 0x00 = 1024.
	 */
	int lineAddress(int line){
		char[] str_line = lines.get(line).toCharArray();
		// Addresses are always in the characters 3 to 6 of the str_line
		return (HexStr2char(str_line[3], str_line[4]) << 8) + HexStr2char(str_line[5], str_line[6]);
	}
	
	boolean isValid(int line) {
		char[] str_line = lines.get(line).toCharArray();
		if(str_line[0] == ':') {
			return true;
		}
		return false;
	}
	
	boolean isData(int line) {
		char[] str_line = lines.get(line).toCharArray();
		if(str_line[7] == '0' && str_line[8] == '0') {
			return true;
		}
		return false;
	}
	
	boolean isAddr(int line) {
		char[] str_line = lines.get(line).toCharArray();
		if(str_line[7] == '0' && str_line[8] == '2') {
			return true;
		}
		return false;
	}
	
	boolean isEOF(int line) {
		char[] str_line = lines.get(line).toCharArray();
		if(str_line[7] == '0' && str_line[8] == '1') {
			return true;
		}
		return false;
	}
	
	int lineLength(int line) {
		char[] str_line = lines.get(line).toCharArray();
		// The length will always be the first byte.
		return HexStr2char(str_line[1], str_line[2]);
	}
	
	/**
	 * Data byte i comes from characters 9 + 2i and 10 + 2i, so byte 2 reads characters 13 and 14;
	 * characters past the data are not read.
	 */
	byte[] getData(int line) {
		int length = lineLength(line);
		byte[] line_bytes = new byte[length];
		char[] str_line = lines.get(line).toCharArray();
		
		for (int i = 0; i < length; i++)
		{
			line_bytes[i] = (byte)HexStr2char(str_line[9 + 2 * i], str_line[10 + 2 * i]);
		}
		return line_bytes;		
	}
	
	// Convert a 2 character hex string to the equivalent character
	// in pseudo-code char([char][char]);
	static char HexStr2char(char src_hi, char src_lo)
	{
		char asc = 0;
		// Letters must be uppercase A–F; e.g. '1','F' gives (1 << 4) + 15 = 31.
		if(src_hi > '9') asc += (src_hi - 'A' + 10) << 4;
		else asc += (src_hi - '0') << 4;
		if(src_lo > '9') asc += (src_lo - 'A') + 10;
		else asc += src_lo - '0';
		return asc;
	}
}
