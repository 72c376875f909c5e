/*
 * Runs a firmware update over a BluetoothConnection through the unit's bootloader.
 * checkForBootloader only asks for the bootloader version. doBootload resets the unit, grabs the
 * bootloader with that same version command, erases flash and sets the start address. It then
 * streams the bundled IntelHexFile's data records in packets of up to MAX_PACKET_SIZE bytes and
 * sends the run command. Both methods set connection.receivingFromBootloader for the session and
 * clear it on the returns that follow, and doBootload also holds connection.busy from the
 * set-address step on. Failures leave a message in error, which getError hands out once.
 */
package com.pelriria.seahorseremote.Bootloader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelriria.seahorseremote.Functions;
import com.pelriria.seahorseremote.R;
import com.pelriria.seahorseremote.bluetooth.BluetoothConnection;
import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;
import com.pelriria.seahorseremote.bluetooth.Packets.VCPacket;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class Bootloader {
	
	/**
	 * Upper bound on data bytes gathered into one data packet; whole hex lines are added only
	 * while the running total stays at or below it.
	 */
	public static final int MAX_PACKET_SIZE = 128;
	public static final int PACKET_TIMEOUT = 800;
	public static final int BOOTLOADER_GRAB_TIMEOUT = 400;
	public static final int MAX_TIMEOUT_ERRORS = 3;
	/**
	 * Number of CRC NACKs tolerated for one data packet; the send loop fails on the next one, so a
	 * packet goes out at most four times.
	 */
	public static final int MAX_CRC_ERRORS = 3;
		
	public static final char PACKET_SOF = '[';
	public static final char PACKET_EOF = ']';
	public static final char PACKET_STUFFER = '~';
	public static final char PACKET_ERASE_FLASH_TIMEOUT = 3500;
	public static final char PACKET_ID = '0';
	
	private static final char PACKET_CMD_ACK = 'Y';
	private static final char PACKET_CMD_NACK = 'N';
	private static final char PACKET_CMD_ADDRESS = '\u00c2';
	private static final char PACKET_CMD_DATA = '\u00c0';
	private static final char PACKET_CMD_RUN = '\u00c3';
	private static final char PACKET_CMD_ERASE_FLASH = '\u00c1';
	private static final char PACKET_CMD_VERSION = '\u00c5';
	
	public static final byte ERROR_CRC = (byte) 0xE0;
	public static final byte ERROR_ADDR = (byte) 0xE1;
	public static final byte ERROR_TIMEOUT = (byte) 0xE3;
	public static final byte ERROR_BADPACKET = (byte) 0xE4;
	public static final byte ERROR_FLASH = (byte) 0xE5;
	public static final byte ERROR_ID = (byte) 0xE6;
	public static final byte ERROR_UNKNOWN = (byte) 0xE9;
	public static final byte ERROR_NO_ERASE = (byte) 0xE8;
	public static final byte ERROR_INVALID_FIRMWARE = (byte) 0xE7;
	
	/**
	 * Latest failure message; each failing step overwrites it rather than appending.
	 */
	String error = "";
	/**
	 * Returns the message and resets it to empty, so a second call with no new failure yields an
	 * empty string.
	 */
	public String getError() {
		String r = error;
		error = "";
		return r;
	}
	
	// Check for the existance of the Bootloader
	// Attempts to grab version number from the VC's bootloader
	public Version checkForBootloader(BluetoothConnection connection, Date preExisting, Context context) {
		if (connection == null) {
			error = "Bluetooth connection is null.";
			return null;
		}
		// Stays set across all tries and is cleared on each return below.
		connection.receivingFromBootloader = true;
		
		// Up to three version requests. A missing, malformed or NACK reply records a message and
		// moves on to the next try, a failed send moves on without one, and a dropped link ends
		// the search at once.
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			if (connection.getState() != BluetoothConnection.STATE_CONNECTED) {
				error = "Bluetooth is not connected.";
				connection.receivingFromBootloader = false;
				return null;
			}
			
			// Send Version Packet Command
			if (connection.sendBootloader(PACKET_ID, PACKET_CMD_VERSION, null, 0, context, preExisting)) {
				// Receive Packet
				VCPacket packetResponse = connection.receiveBootloader(PACKET_TIMEOUT, context, preExisting);
				if (packetResponse != null) {
					if (packetResponse.command == PACKET_CMD_ACK) {
						// A valid answer is exactly two bytes, major then minor, each cast to char
						// for Version(int, int); e.g. bytes 1 and 4 give v1.4.
						if (packetResponse.data.length == 2) {
							connection.receivingFromBootloader = false;
							return new Version((char)packetResponse.data[0], (char)packetResponse.data[1]);
						}
						error = "ACK: " + Arrays.toString(packetResponse.data);
					} else if (packetResponse.command == PACKET_CMD_NACK) {
						if (packetResponse.data[0] == ERROR_ID) {
							error = "Product ID does not match.";
						} else {
							error = "Unknown error was returned.";
						}
					}
				} else {
					error = "Bootloader not responding.";
				}
			}
		}
		// Reached only after three tries without a two-byte ACK.
		Log.e("BTLD", "Bootloader - Could not find the bootloader.");
		connection.receivingFromBootloader = false;
		return null;
	}
	
	public boolean doBootload(Resources resources, BluetoothConnection connection, ProgressDialog progress, Context context)
	{
		// Both link checks come before the flags are touched, so these returns leave
		// receivingFromBootloader as it was.
		if (connection == null) {
			error = "Bluetooth connection is null.";
			return false;
		}
		if (connection.getState() != BluetoothConnection.STATE_CONNECTED) {
			error = "Bluetooth is not connected.";
			return false;
		}
		connection.receivingFromBootloader = true;
		
		// Counts CRC NACKs for the current data packet only; it is reset before each packet's send
		// loop.
		int error_crc = 0;
		// First holds the address sent in the set-address packet, then the raw record address the
		// next data line must start at.
		int packetAddress = 0;
		int bytesTransferred = 0; // Total number of data bytes sent to the bootloader.
	
		// Load the firmware from the hex file
		IntelHexFile ihex = new IntelHexFile(resources, R.raw.firmware);			
		// This date is shared by every send and receive of this session for their timeouts.
		Date preExisting = new Date();
		// Reset the bootloader
		try
		{
			// A reset command goes out through the normal packet path before the bootloader is
			// grabbed; NullPointerException is caught alongside IOException, so either one aborts
			// the update with the flag cleared.
			connection.send(BluetoothPacket.CMD_RESET, null, 0, context, preExisting);
		} catch (NullPointerException | IOException e) {
			Functions.Log(context, preExisting, "Failed to send packet while doing bootloading");
			error = "Failed to send packet while doing bootloading.";
			connection.receivingFromBootloader = false;
			return false;
		}
		
		// Grab the Bootloader
		boolean foundBootloader = false;
		// Up to four version requests with the shorter BOOTLOADER_GRAB_TIMEOUT. Unlike
		// checkForBootloader, a failed send ends the update at once, while missing or wrong
		// replies are only logged and retried.
		for (int tryCount = 0; tryCount < 4 && !foundBootloader; tryCount++) {
			if (connection.getState() != BluetoothConnection.STATE_CONNECTED) {
				error = "Bluetooth is not connected.";
				connection.busy = false;
				connection.receivingFromBootloader = false;
				return false;
			}
			if (!connection.sendBootloader(PACKET_ID, PACKET_CMD_VERSION, null, 0, context, preExisting)) {
				error = "Could not find the bootloader.";
				Log.e("BTLD", "Bootloader - Could not find the bootloader.");
				connection.receivingFromBootloader = false;
				return false;
			}
			// Receive Packet
			VCPacket packetResponse = connection.receiveBootloader(BOOTLOADER_GRAB_TIMEOUT, context, preExisting);
			if (packetResponse != null) {
				if (packetResponse.command == PACKET_CMD_ACK) {
					if (packetResponse.data.length == 2) {
						Log.e("BTLD", "Bootloader - v" + packetResponse.data[0] + "." + packetResponse.data[1] + " detected.");
						foundBootloader = true;
						break;
					}
					Log.e("BTLD", "Bootloader - ACK: " + Arrays.toString(packetResponse.data));
				} else if (packetResponse.command == PACKET_CMD_NACK) {
					if (packetResponse.data[0] == ERROR_ID) {
						Log.e("BTLD", "Bootloader - Product ID does not match.");
					} else {
						Log.e("BTLD", "Bootloader - Unknown error was returned.");
					}
				}
			} else {
				Log.e("BTLD", "Bootloader - Did not respond (" + tryCount + ").");
			}
		}
		// foundBootloader is false only when all four tries passed without a two-byte ACK.
		if (!foundBootloader) {
			error = "Could not begin firmware download.";
			Log.e("BTLD", "Bootloader - Could not begin download.");
			connection.receivingFromBootloader = false;
			return false;
		}
	
		// Progress steps: 4 after the grab, 7 after the erase, 10 after the address, then rising
		// from 10 toward 100 across the hex lines.
		progress.setProgress(4);
	
		// Send Erase Flash Packet
		boolean success = false;
		// The erase packet carries the app's VERSION_MAJOR and VERSION_MINOR resources as two
		// bytes, and the unit may answer with ERROR_INVALID_FIRMWARE, which is handled below.
		byte[] version = new byte[2];
		version[0] = (byte)resources.getInteger(R.integer.VERSION_MAJOR);
		version[1] = (byte)resources.getInteger(R.integer.VERSION_MINOR);

		// Only an ACK counts. A NACK other than ERROR_INVALID_FIRMWARE, a missing reply or a
		// failed send all fall through to the generic erase failure below, and the reply wait uses
		// the longer PACKET_ERASE_FLASH_TIMEOUT.
		if (connection.sendBootloader(PACKET_ID, PACKET_CMD_ERASE_FLASH, version, version.length, context, preExisting)) {
			// Receive Packet
			VCPacket packetResponse = connection.receiveBootloader(PACKET_ERASE_FLASH_TIMEOUT, context, preExisting);
			if (packetResponse != null) {
				if (packetResponse.command == PACKET_CMD_ACK) {
					success = true;
				} else if (packetResponse.command == PACKET_CMD_NACK) {
					if (packetResponse.data[0] == Bootloader.ERROR_INVALID_FIRMWARE)
					{
						error = "The Panic Box rejected your overwrite request as your firmware version is invalid for this hardware.";
						Log.e("BTLD", "Bootloader - The Panic Box rejected your overwrite request as your firmware version is invalid for this hardware.");
						connection.receivingFromBootloader = false;
						return false;
					}
				}
			}
		}
		if (!success) {
			error = "The erase flash command failed.";
			Log.e("BTLD", "Bootloader - Erase flash command failed.");
			connection.receivingFromBootloader = false;
			return false;
		}
	
		progress.setProgress(7);
	
		int hex_r = 0;
		int packetCount = 0;
		int packetSize = 0;
		int packetIterations = 0;
		byte[] packetData = {0, 0};
	
		// Read in the first line to obtain the upper address
		hex_r = 0;
		int upperAddr = 0;
		if (ihex.isAddr(hex_r)) {
			byte[] tmpData = ihex.getData(hex_r);
			upperAddr = ((tmpData[0] & 0xFF) << 8) + (tmpData[1] & 0xFF);
			hex_r++;
		}
	
		// Calculate and pack the first address into the data packet
		packetAddress = (upperAddr << 3) + (ihex.lineAddress(hex_r) >> 1);
		packetData[0] = (byte)((packetAddress >> 8) & 0xFF);
		packetData[1] = (byte)(packetAddress & 0xFF);
	
		// Wait for the packet to send cleanly.
		while (connection.busy) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connection.busy = true;
			
		// Send Set Address Packet
		success = false;
		// Only an ACK continues; CRC, address and no-erase NACKs each get their own message, and
		// any other reply fails with the unknown-error message.
		if (connection.sendBootloader(PACKET_ID, PACKET_CMD_ADDRESS, packetData, packetData.length, context, preExisting)) {
			// Receive Packet
			VCPacket packetResponse = connection.receiveBootloader(PACKET_TIMEOUT, context, preExisting);
			if (packetResponse != null) {
				if (packetResponse.command == PACKET_CMD_ACK) {
					success = true;
				} else {
					if (packetResponse.data.length > 0) {
						if (packetResponse.data[0] == Bootloader.ERROR_CRC) {
							Log.e("BTLD", "Bootloader - CRC error while setting the flash address '" + packetAddress + "'.");
							error = "There was a CRC error while setting the flash address '" + packetAddress + "'.";
							connection.busy = false;
							connection.receivingFromBootloader = false;
							return false;
						}
						if (packetResponse.data[0] == Bootloader.ERROR_ADDR) {
							Log.e("BTLD", "Bootloader - Flash address '" + packetAddress + "' is out of bounds.");
							error = "The flash address '" + packetAddress + "' is out of bounds.";
							connection.busy = false;
							connection.receivingFromBootloader = false;
							return false;
						}
						if (packetResponse.data[0] == Bootloader.ERROR_NO_ERASE)
						{
							Log.e("BTLD", "Bootloader - Erase has not been set correctly.");
							error = "Erase has not been set correctly.";
							connection.busy = false;
							connection.receivingFromBootloader = false;
							return false;
						}
					}
					Log.e("BTLD", "Bootloader - An unknown error occured while setting the flash address '" + packetAddress + "'.");
					error = "An unknown error occured while setting the flash address '" + packetAddress + "'!";
					connection.busy = false;
					connection.receivingFromBootloader = false;
					return false;
				}
			}
		}
	
		// Reached when the send fails or no reply comes back.
		if (!success) {
			error = "The set address command failed.";
			Log.e("BTLD", "Bootloader - Set address command failed.");
			connection.busy = false;
			connection.receivingFromBootloader = false;
			return false;
		}
		// From here packetAddress follows the records' own addresses, which the data loop checks.
		packetAddress = ihex.lineAddress(hex_r);
	
		progress.setProgress(10);
	
		// Start of the data transfer; after the loop it becomes whole seconds by integer division,
		// e.g. 2500 ms becomes 2.
		long transferTime = System.currentTimeMillis();
	
		// Send data packets
		boolean full = false;
		boolean quit;
		// Each pass starts a packet at hex_r. It stops at a line without ':', ends the loop on an
		// end-of-file record, steps over other non-data records, and otherwise requires the record
		// to start exactly at packetAddress.
		while (hex_r < ihex.numLines()) {
			progress.setProgress((hex_r * 90 / ihex.numLines()) + 10);
	
			if (ihex.isValid(hex_r) == false) {
				Log.e("BTLD", "Incorrect Format (No ':' at start of line " + hex_r + ").");
				error = "Incorrect Format (No ':' at start of line " + hex_r + ").";
				connection.busy = false;
				connection.receivingFromBootloader = false;
				return false;
			}
	
			if (ihex.isEOF(hex_r)) {
				hex_r = ihex.numLines();
				break;
			}
	
			// Other records without data, such as address or start records, are stepped over.
			if (!ihex.isData(hex_r)) {
				hex_r++;
				continue;
			}
	
			// packetAddress was advanced by the last packet's size, so any gap or overlap between
			// records fails the update here.
			if (ihex.lineAddress(hex_r) != packetAddress) {
				Log.e("BTLD", "Illegal address change (" + packetAddress + " -> " + ihex.lineAddress(hex_r) + ").");
				error = "Illegal address change (" + packetAddress + " -> " + ihex.lineAddress(hex_r) + ").";
				connection.receivingFromBootloader = false;
				connection.busy = false;
				return false;
			}
	
			packetData = new byte[0];
	
			full = false;
			packetSize = 0;
	
			if (ihex.isEOF(hex_r)) {
				hex_r = ihex.numLines();
			} else {
				// Gather consecutive data lines until the packet is full or the address jumps
				while (!full) {
					// Only whole lines go in. A line that would push the total past
					// MAX_PACKET_SIZE waits for the next packet, as does a non-data line or one
					// not at packetAddress + packetSize. E.g. 16-byte lines at 0x00, 0x10 and so
					// on fill 128 bytes after eight lines, and the ninth is refused since 144 >
					// 128.
					packetIterations = ihex.lineLength(hex_r);
		
					if ((packetSize + packetIterations) > MAX_PACKET_SIZE) {
						full = true;
					} else {
						if (ihex.isData(hex_r)) {
							if (ihex.lineAddress(hex_r) != packetAddress + packetSize) {
								full = true;
							} else {
								// Grows packetData by the line's length, copying the old bytes and
								// then writing the line's bytes at offset packetSize.
								byte[] tmpPacketData = packetData.clone();
								packetData = new byte[packetData.length + ihex.lineLength(hex_r)];
								System.arraycopy(tmpPacketData, 0, packetData, 0, tmpPacketData.length);
								System.arraycopy(ihex.getData(hex_r), 0, packetData, packetSize, ihex.lineLength(hex_r));
								packetSize += ihex.lineLength(hex_r);
								hex_r++;
							}
						} else {
							full = true;
						}
					}
				}
			}
	
			if (full) {
				//Send data packet
				quit = false;
				// Restarts at zero for each packet.
				error_crc = 0;
				// The same packet is resent after each CRC NACK. An ACK ends the loop, and a
				// missing reply, a failed send or any other NACK aborts the update.
				while (!quit) {
					if (connection.sendBootloader(PACKET_ID, PACKET_CMD_DATA, packetData, packetSize, context, preExisting)) {
						// Receive Packet
						VCPacket packetResponse = connection.receiveBootloader(PACKET_TIMEOUT, context, preExisting);
						if (packetResponse == null) {
							error = "Timeout Error in packet " + packetCount + ".";
							Log.e("BTLD", "Bootloader - Timeout Error in packet " + packetCount + ".");
							connection.busy = false;
							connection.receivingFromBootloader = false;
							return false;
						}
						if (packetResponse.command == PACKET_CMD_ACK) {
							packetCount++;
							quit = true;
						} else {
							if (packetResponse.data.length > 0) {
								if (packetResponse.data[0] == Bootloader.ERROR_CRC) {
									error_crc++;
									Log.e("BTLD", "Bootloader - " + error_crc + " CRC Error(s) in packet " + packetCount);
									// Fails on the fourth CRC error, since the test is strictly
									// greater than MAX_CRC_ERRORS.
									if (error_crc > Bootloader.MAX_CRC_ERRORS) {
										error = "Too many CRC Errors.";
										Log.e("BTLD", "Bootloader - Too many CRC Errors (" + error_crc + ").");
										connection.busy = false;
										connection.receivingFromBootloader = false;
										return false;
									}
								} else if (packetResponse.data[0] == Bootloader.ERROR_ADDR) {
									// packetAddress + packetSize is the address just past the
									// rejected packet.
									error = "Address Error in packet " + packetCount + " (" + (packetAddress + packetSize) + ") The firmware may be too large to fit in the target.";
									Log.e("BTLD", "Bootloader - Address Error in packet " + packetCount + " (" + (packetAddress + packetSize) + ") The firmware may be too large to fit in the target.");
									connection.busy = false;
									connection.receivingFromBootloader = false;
									return false;
								} else if (packetResponse.data[0] == Bootloader.ERROR_FLASH) {
									error = "Error writing to flash in packet " + packetCount + ".";
									Log.e("BTLD", "Error writing to flash in packet " + packetCount + ".");
									connection.busy = false;
									connection.receivingFromBootloader = false;
									return false;
								} else if (packetResponse.data[0] == Bootloader.ERROR_NO_ERASE) {
									error = "Erase has not been set correctly.";
									Log.e("BTLD", "Bootloader - Erase has not been set correctly.");
									connection.busy = false;
									connection.receivingFromBootloader = false;
									return false;
								} else {
									error = "Unknown Error in packet " + packetCount + " (" + packetResponse.data.toString() + ").";
									Log.e("BTLD", "Bootloader - Unknown Error in packet " + packetCount + " (" + packetResponse.data.toString() + ").");
									connection.busy = false;
									connection.receivingFromBootloader = false;
									return false;
								}
							} else {
								error = "Unknown Error in packet " + packetCount + " (" + packetResponse.data.toString() + ").";
								Log.e("BTLD", "Bootloader - Unknown error in packet " + packetCount + " (" + packetResponse.data.toString() + ").");
								connection.busy = false;
								connection.receivingFromBootloader = false;
								return false;
							}
						}
					} else {
						error = "Could not send packet " + packetCount + ".";
						Log.e("BTLD", "Bootloader - Could not send packet " + packetCount + ".");
						connection.busy = false;
						connection.receivingFromBootloader = false;
						return false;
					}
				} // End of 'while not quit' loop.
			}
	
			// Advancing packetAddress by the bytes sent sets where the next data record must
			// begin.
			bytesTransferred += packetSize;
			packetAddress += packetSize;
		} // End of 'while not eof' loop
	
		if (!success) {
			error = "The firmware update failed.";
			Log.e("BTLD", "Bootloader - Download failed.");
			connection.busy = false;
			connection.receivingFromBootloader = false;
			return false;
		}
	
		transferTime = (System.currentTimeMillis() - transferTime) / 1000;
		Log.e("BTLD", "Bootloader - " + bytesTransferred + " bytes transferred in " + transferTime + " seconds.");
		// Send Run Packet
		success = false;
	
		// The run command reuses packetData but passes length 0; any reply, ACK or not, counts as
		// success.
		if (connection.sendBootloader(PACKET_ID, PACKET_CMD_RUN, packetData, 0, context, preExisting)) {
			// Receive Packet
			if (connection.receiveBootloader(PACKET_TIMEOUT, context, preExisting) != null) {
				success = true;
			}
		}
		if (!success) {
			error = "The firmware update could not be completed.";
			Log.e("BTLD", "Bootloader - Firmware update could not be completed.");
			connection.busy = false;
			connection.receivingFromBootloader = false;
			return false;
		}
		// Both flags are released before reporting success.
		connection.busy = false;
		connection.receivingFromBootloader = false;
		return true;
	}
}
