/*
 * Manages one RFCOMM Bluetooth link to a device and frames traffic over it in two byte-stuffed
 * formats: a checksummed '{...}' frame for normal commands and a '[...]' frame for the bootloader.
 * connect opens a socket, trying a fallback if the first fails, takes its streams and moves mState
 * to connected. Each send method builds a whole frame in a local buffer and writes it in one call.
 * Each receive method polls the input stream and rebuilds a frame in the shared in_buffer/in_index
 * until an end byte arrives. Write failures in every send, and most read failures, call
 * connectionLost. doFirmwareUpgrade hands this object to Bootloader and disconnects afterwards.
 */
package com.pelriria.seahorseremote.bluetooth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelriria.seahorseremote.Bootloader.Bootloader;
import com.pelriria.seahorseremote.Bootloader.Version;
import com.pelriria.seahorseremote.Functions;
import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;
import com.pelriria.seahorseremote.bluetooth.Packets.VCPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("deprecation")

/**
 * @brief Used to connect to, send to, and receive from a bluetooth device
 *
 * @details
 *  Used to create, manage, and listen to bluetooth connections.
 */
public class BluetoothConnection {

	/**
	 * Log tag used only by the command-filtering receive overload.
	 */
	private static final String TAG = "TaxiGPS.BT";

	/**
	 * Start, end and escape bytes of the '{...}' frame. A frame byte equal to any of the three is
	 * sent as the escape byte followed by the byte plus 16, and receivers subtract 16 after an
	 * escape, so '{' (0x7B) travels as 0x7E 0x8B.
	 */
	public static final char PACKET_SOF = '{';
	public static final char PACKET_EOF = '}';
	public static final char PACKET_STUFFER = '~';

	/**
	 * Values held in mState. STATE_CONNECTION_LOST is set only by connectionLost, while connect
	 * failures and disconnect set STATE_DISCONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTION_LOST = 4;
	
	/**
	 * Destinations or sources to or from packets will be sent or received at
	 */
	byte vcSourceID = 'V';
	/**
	 * Both IDs lead every '{...}' frame the send methods build, and both are added into its
	 * checksum.
	 */
	byte vcDestinationID = 'U';

	private String deviceName = null;
	private String deviceAddress = null;
	
	/**
	 * Changed only through setState, by connect, disconnect and connectionLost.
	 */
	private int mState;
	
	private BluetoothAdapter mAdapter;
	/**
	 * The socket and its two streams are filled together by connect, and disconnect closes the
	 * streams and nulls them.
	 */
	private BluetoothSocket mmSocket = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;
	
	/**
	 * Upper bound on an outgoing frame after stuffing and on an incoming frame after unstuffing.
	 */
	private final static int MAX_BYTES = 512;
	/**
	 * Shared by all three receive methods and kept across calls, so a frame that is half received
	 * when one call times out is continued by the next call. A start byte resets in_index to 0.
	 */
	private final byte[] in_buffer = new byte[MAX_BYTES];
	private int in_index = 0;
	
	public volatile boolean busy = false;
	
	public boolean receivingFromBootloader = false;

	static final String BT_PASSKEY = "1234";

	static final int TIMEOUT = 800;// ms
	
	public static final String BLUETOOTH_STATE_CHANGED = "Bluetooth_StateChanged";
	
	/**
	 * Time of the last successful write by either checksummed send method. sendBootloader leaves
	 * it unchanged, and it starts at construction time, so it is never null.
	 */
	public Date lastSendTime; 
	
	public BluetoothConnection()
	{
		mState = STATE_DISCONNECTED;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		lastSendTime = new Date();
	}
	
	public synchronized void setState(int state)
	{
		mState = state;
	}
	
	/**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }
	
    public boolean isConnected()
    {
    	return (mState == BluetoothConnection.STATE_CONNECTED);
    }

	public boolean isLost()
	{
		return mState ==  BluetoothConnection.STATE_CONNECTION_LOST;
	}

	public boolean isConnectedOrLost()
	{
		return (mState == BluetoothConnection.STATE_CONNECTED || isLost());
	}

    public boolean isConnecting()
    {
        return mState ==  BluetoothConnection.STATE_CONNECTING;
    }
    
    public void setDeviceName(String name)
    {this.deviceName = name;}
    
    public String getDeviceName()
    {return this.deviceName;}
    
    public void setDeviceAddress(String address)
    {this.deviceAddress = address;}
    
    public String getDeviceAddress()
    {return this.deviceAddress;}
    
	/**
	 * Returns true only after a socket connects and both streams are obtained. Any failure leaves
	 * mState at STATE_DISCONNECTED and returns false.
	 */
	public boolean connect(Context context, Date date, BluetoothDevice device)
	{
		 if (device == null)
	     {Functions.Log(context, date, "#BTC.CON.005 - Bluetooth device is null.");return false;}
		 
		 // disconnect always sleeps one second, so every connect call takes at least that long.
		 disconnect(context, date); // Do this so that we always start from a clean state, rather than having to check if its connected and disconnecting if it is
		 
		 setState(STATE_CONNECTING);
	     
		 try {
			mmSocket = null;
			// The first attempt opens an insecure RFCOMM socket on channel 1, through a method
			// looked up by reflection. Any exception, including a missing method, falls through to
			// the second attempt.
			mmSocket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class }).invoke(device,1);
			mmSocket.connect();
		} catch (Exception e) {
				Functions.Log(context, date, "#BTC.CON.010 - Error: "+e.toString());
				// mmSocket is still null if the reflective call itself threw, so the close is
				// wrapped to ignore that case as well.
				try { mmSocket.close(); } catch (Exception e3) {}
				
				try
				{	mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					mmSocket.connect();
				} catch (Exception e2) {
					setState(STATE_DISCONNECTED);
					Functions.Log(context, date, "#BTC.CON.011 - Error: "+e2.toString());
					return false;
				}
		}
		
		try {
			// Streams are taken only from a socket that has connected. A failure here returns
			// false with the state set to disconnected.
			mmInStream = mmSocket.getInputStream();
			mmOutStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			setState(STATE_DISCONNECTED);
			Functions.Log(context, date, "#BTC.CON.012 - Error: "+e.toString());
			return false;
		}
		// Name and address are recorded only for a successful connection, before the state turns
		// connected.
		setDeviceName(device.getName());
		setDeviceAddress(device.getAddress());
		
		setState(STATE_CONNECTED);
		return true;
	}

	
	/**
	 * Can be called when nothing is open. Each stream present is closed and nulled with close
	 * errors ignored, then the socket is closed and the thread sleeps one second.
	 */
	public synchronized void disconnect(Context context, Date date)
	{
		// The state changes first, so send and receive calls that check mState stop starting new
		// traffic before the streams close.
		setState(STATE_DISCONNECTED);
		
		if (mmInStream != null)
		{
			try {
				mmInStream.close();
			} catch (Exception e) {}
			mmInStream = null;
		}
		if (mmOutStream != null)
		{
			try{
				mmOutStream.close();
			} catch (Exception e) {}
			mmOutStream = null;
		}
		
		try {
			if (mmSocket != null)
				mmSocket.close();
			Thread.sleep(1000);
		} catch (Exception e) {
			Functions.Log(context, date, "#BTC.DIS.100 - Error: "+e.toString());
		}
	}

	/**
	 * Marks the link lost without closing anything. The streams stay open until disconnect or the
	 * next connect.
	 */
	public void connectionLost()
	{
		setState(STATE_CONNECTION_LOST);
	}

	public boolean send(BluetoothPacket packet, Context context, final int logId, int btOpsCount)
	{
		// Passes the packet's whole data array, with its full length, to the log-ID send.
		return send(packet.getCommand(), packet.getData(), packet.getData().length, context, logId, btOpsCount);
	}
	
	/**
	 * Builds '{' src dst command length ops logLow logHigh data crcHigh crcLow '}', with every
	 * byte between the delimiters stuffed by addByteToBuffer. Returns false when not connected,
	 * when the frame cannot fit, or when the write fails, and a failed write also marks the link
	 * lost.
	 */
	public boolean send(byte command, byte[] data, int length, Context context, final int logId, int btOpsCount)
	{
		if (mState != STATE_CONNECTED)
		{
			return false;
		}
		
		// Rejects data longer than MAX_BYTES-8 up front. Frames that still grow past MAX_BYTES
		// through stuffing are caught by the index checks below.
		if (data != null && (data.length+8)>MAX_BYTES)
		{
			return false;
		}
		
		// So 5 data bytes give a length byte of 8. The value is cut to one byte when written.
		length+=3; // To include the source and destination IDs and the command
		
		byte[] buffer = new byte[MAX_BYTES];				
		
		// The checksum is an integer sum of the unstuffed bytes from the source ID through the
		// last data byte. It is inverted, and its low 16 bits are sent high byte first. Example:
		// 0x56+0x55+command 0x01+length 0x04+ops 0+log 0,0+data 0x10 = 0xC0, whose inverse gives
		// CRC bytes 0xFF, 0x3F.
		int sum = 0;
		
		int index = 0;
		
		/*** SoF ***/
		buffer[index++] = (byte)PACKET_SOF;
		
		/*** Source and Destination Ids ***/
		index = addByteToBuffer(buffer, (byte)(vcSourceID&0xFF), index);
		sum += vcSourceID&0xFF;
		
		index = addByteToBuffer(buffer, (byte)(vcDestinationID&0xFF), index);
		sum += vcDestinationID&0xFF;
        
		/*** Command ***/
		index = addByteToBuffer(buffer, (byte)(command&0xFF), index);
		sum += command&0xFF;	
        
		/*** Length ***/
		index = addByteToBuffer(buffer, (byte)((byte)length&0xFF), index);
		sum += length&0xFF;

		/*** Bluetooth Ops Counter ***/
		index = addByteToBuffer(buffer, (byte)((byte)(btOpsCount)&0xFF), index);
		sum += ((byte)btOpsCount)&0xFF;
		
		/*** Log ID ***/
		byte b1, b2;
		// logId is sent low byte first, then bits 8 to 15. Any higher bits are dropped.
		b1 = (byte)logId;
		index = addByteToBuffer(buffer, (byte)(b1&0xFF), index);
		sum += b1;		// Looks wrong but is correct	
		b2 = (byte)(logId>>8);
		index = addByteToBuffer(buffer, (byte)(b2&0xFF), index);
		sum += b2;		// Looks wrong but is correct	
		
		
		/*** Data ***/
		byte b;
		// Each data byte is summed unsigned before stuffing. addByteToBuffer returns -1 when the
		// byte no longer fits, which aborts the send.
		for (int i=0; i<data.length; i++)
		{
			b = data[i];
			sum += b&0xFF;			
			
			index = addByteToBuffer(buffer, b, index);
			if (index < 0)
				return false;
		}
		
		/*** CRC ***/
		sum = ~sum;
		index = addByteToBuffer(buffer, (byte)(sum >> 8), index);
		if (index < 0)
			return false;

		index = addByteToBuffer(buffer, (byte)(sum & 0xFF), index);
		// The extra bound keeps one slot free for the end byte written next.
		if (index < 0 || index > MAX_BYTES-1)
			return false;
		
		/*** EoF ***/
		buffer[index++] = (byte)PACKET_EOF;		
		
		
		try {
			// The whole frame goes out in one write, and lastSendTime moves only after it
			// succeeds.
			mmOutStream.write(buffer, 0, index);
		} catch (Exception e) {
			Functions.Log(context,"#BTC.SND.100 - Error: "+e.toString());
			connectionLost();
			return false;
		}

		
		lastSendTime = new Date();
		
		return true;
	}

	/**
	 * Builds '{' src dst command length data crcHigh crcLow '}'. The four header bytes are written
	 * raw, only the data and CRC bytes are stuffed, and the length byte is length itself, not
	 * length plus three. This overload does not check mState. An IOException or
	 * NullPointerException from the write is rethrown after marking the link lost, while any other
	 * write error returns false.
	 */
	public boolean send(byte command, byte[] data, int length, Context context, Date date) throws IOException, NullPointerException{
		// length may be less than data.length, which sends just a prefix of data. Eight counts
		// SOF, the four header bytes, two CRC bytes and EOF.
		if ((data != null && (data.length<length)) || length+8 > MAX_BYTES)
		{
			Functions.Log(context, date, "#PBC.SND.61 - Sent packet was of invalid length: "+data.toString()+", "+data.length+" = "+length);
			return false;
		}
		
		byte[] buffer = new byte[MAX_BYTES];				
		
		int sum = 0;
		
		int index = 0;
		
		/*** SoF ***/
		buffer[index++] = (byte)PACKET_SOF;
		
		/*** Source and Destination Ids ***/
		buffer[index++] = (byte)(vcSourceID&0xFF);
		sum += vcSourceID&0xFF;		
		
		buffer[index++] = (byte)(vcDestinationID&0xFF);
		sum += vcDestinationID&0xFF;
		
		/*** Command ***/
		buffer[index++] = (byte)(command&0xFF);
		sum += command&0xFF;		

		/*** Length ***/
		buffer[index++] = (byte)((byte)length&0xFF);	
		sum += length&0xFF;		


		/*** Data ***/
		byte b;
		// The two steps past the data emit ~sum, which no longer changes because those steps add
		// nothing to sum. Example: header 0x56, 0x55, 0x01, length 0x02 and data 0x7B, 0x00 sum to
		// 0x129, giving CRC bytes 0xFE, 0xD6, and 0x7B is stuffed as 0x7E 0x8B.
		for (int i=0; i<length+2; i++) // length plus one byte for each CRC byte
		{
			if (i == length+0)
				b = (byte) (~sum >> 8);
			else if (i == length+1)
				b = (byte) (~sum & 0xFF);
			else
			{
				b = data[i];
				sum += b&0xFF;			
			}
			
			if (b == PACKET_SOF || b == PACKET_EOF || b == PACKET_STUFFER) 
			{
				// An escaped pair needs two slots and the end byte one more, so a pair needs index
				// at most MAX_BYTES-3 and a plain byte needs index at most MAX_BYTES-2.
				if (index > MAX_BYTES-3){
					Functions.Log(context, date, "#PBC.SND.62 - index was greater than MAX_BYTES-3");
					return false;
					
				}
				buffer[index++] = PACKET_STUFFER;
				b += 16;
				buffer[index++] = b;
			}
			else
			{
				if (index > MAX_BYTES-2){
					Functions.Log(context, date, "#PBC.SND.63 - index was greater than MAX_BYTES-2");
					return false;}
				buffer[index++] = b;				
			}
		}
		
		/*** EoF ***/
		buffer[index++] = (byte)PACKET_EOF;		
		
		
		try {
			mmOutStream.write(buffer, 0, index);
		} catch (IOException | NullPointerException e) {
			Functions.Log(context, date, "#PBC.SND.100 - Error: "+e.getMessage());
			Functions.Log(context, date, "Threw either a Null pointer or IOException");
			connectionLost();
			throw e;
		} 
		catch (Exception e) {
			Functions.Log(context, date, "#PBC.SND.100 - Error: "+e.toString());
			connectionLost();
			return false;
		} 

		
		lastSendTime = new Date();
		
		return true;
	}

	/**
	 * Builds '[' destination command data crc ']'. The CRC is one byte: the inverse of the
	 * byte-wide sum of destination, command and data, wrapping at 256. Example: destination 0x01,
	 * command 0x02 and data {0x03} sum to 0x06, giving CRC 0xF9. Only data and CRC are stuffed,
	 * against '[', ']' and '~'.
	 */
	public boolean sendBootloader(char destinationId, char command, byte[] data, int length, Context context, Date date)
	{
		// Five counts SOF, destination, command, CRC and EOF.
		if ((data != null && (data.length<length)) || length+5 > MAX_BYTES)
			return false;
		
		byte[] buffer = new byte[MAX_BYTES];				
		
		byte sum = 0;
		
		int index = 0;
		
		/*** SoF ***/
		buffer[index++] = (byte)'[';
		
		/*** Destination Id ***/
		sum += (buffer[index++] = (byte)destinationId);
		
		/*** Command ***/
		sum += (buffer[index++] = (byte)command);	
		

		/*** Data ***/
		byte b;
		for (int i=0; i<length+1; i++) // length plus one CRC byte
		{
			if (i == length+0)
				b = (byte) ~sum;
			else
			{
				b = data[i];
				sum += b;			
			}
			
			if (b == '[' || b == ']' || b == PACKET_STUFFER) 
			{
				// These bounds are one slot tighter than those in the checksummed sender.
				if (index > MAX_BYTES-4)
					return false;
				buffer[index++] = PACKET_STUFFER;
				b += 16;
				buffer[index++] = b;
			}
			else
			{
				if (index > MAX_BYTES-3)
					return false;
				buffer[index++] = b;
			}
		}
		
		/*** EoF ***/
		buffer[index++] = (byte)']';		
		
		
		try {
			mmOutStream.write(buffer, 0, index);
		} catch (Exception e) {
			Functions.Log(context, date, "#BTC.SNDB.100 - Error: "+e.toString());
			connectionLost();
			return false;
		}
		
		Functions.Log(context, date, "#PBC.SNDB.150 - sent command "+command);
		
		return true;
	}
	
	
	/**
	 * Writes value at index, as '~' plus value+16 when it equals a '{...}' control byte. Returns
	 * the next free index, or -1 when it cannot fit. An escaped byte needs index at most
	 * MAX_BYTES-2, a plain one at most MAX_BYTES-1.
	 */
	private static int addByteToBuffer(byte[] buffer, byte value, int index)
	{
		byte b = value;
		if (b == PACKET_SOF || b == PACKET_EOF || b == PACKET_STUFFER) 
		{
			if (index > MAX_BYTES-2)
				return -1;
			buffer[index++] = PACKET_STUFFER;
			b += 16;
			buffer[index] = b;
		}
		else
		{
			if (index > MAX_BYTES-1)
				return -1;
			buffer[index] = b;
		}
		
		return index+1;
	}	


	/**
	 * Returns the next complete '{...}' frame decoded by BluetoothPacket.decryptPacketBytes.
	 * Returns null on timeout, on a frame shorter than six unstuffed bytes, or on an error, which
	 * also marks the link lost. The timeout is an idle limit: start resets after every byte
	 * handled, so a frame that keeps arriving is not cut off.
	 */
	public BluetoothPacket receive(final int timeout, Context context)
	{
		if (mState != STATE_CONNECTED)
			return null;

		try {
			boolean escape = false;
			// One byte at a time, so bytes after a frame's end stay for the next call.
			byte[] in = new byte[1];
			long start = System.currentTimeMillis();
			while (true)
			{
				int bytes = 0;
				// When no byte is waiting, the inner loop sleeps 1 ms and ends. The outer loop
				// then resets bytes to 0, so the timeout test can fire.
				while (true)
				{
					// Once the timeout has passed, only go on while the last read brought in bytes
					if ((System.currentTimeMillis()-start)>=timeout && bytes<=0)
						return null;
					
					if (mmInStream.available() <= 0)
					{
						Thread.sleep(1);
						break;
					}
					
					bytes = mmInStream.read(in);
					// Once in_index reaches MAX_BYTES it wraps to 0, discarding what was
					// collected.
					if (in_index >= MAX_BYTES)
						in_index = 0;
					
					for (int i=0;i<bytes;i++)
					{
						try
						{
							// The byte after '~' is stored minus 16, undoing the sender's
							// stuffing. Start and end bytes count only when they are not escaped.
							if (escape)
							{
								if (in_index < in_buffer.length)
									in_buffer[in_index++] = (byte)(in[i] - 16);
								escape = false;
							}
							else if ((char)in[i] == PACKET_STUFFER)
							{
								escape = true;
							}
							else if ((char)in[i] == PACKET_SOF)
							{
								in_index = 0; // Clear buffer
							}
							else if ((char)in[i] == PACKET_EOF) // End of a packet
							{
								// If the buffer does not contain enough bytes for a frame 
								if (in_index < 6)
									return null;
								
								// in_buffer is passed whole, with no count of its valid bytes.
								// in_index is cleared only after decoding.
								BluetoothPacket ret = BluetoothPacket.decryptPacketBytes(in_buffer);
														
								// Empty the in_buffer
								in_index = 0;
								
								return ret;
							}
							else if (in_index < in_buffer.length)
							{
								in_buffer[in_index++] = in[i];
							}
							
							start = System.currentTimeMillis();
						}
						catch (Exception e)
						{
							Functions.Log(context, "#BTC.RCV.100 - Error: "+e.toString());
							this.connectionLost();
							return null;
						}
					}
				}
			}
			
		} catch (Exception e) {
			Functions.Log(context, "#BTC.RCV.200 - Error: "+e.toString());
			connectionLost();
		}
					
		return null;
	}
	

	/**
	 * Waits up to timeout ms counted from the call, not from the last byte, reading whatever is
	 * available in one go. A short frame or an out-of-range length byte stops work on the current
	 * read. A decoded frame is returned only if command is 0 or matches the frame's command;
	 * otherwise it is skipped and scanning continues. Bytes after a returned frame in the same
	 * read are not kept. Only an IOException marks the link lost.
	 */
	public BluetoothPacket receive(final int timeout, byte command)
	{
		if (mState != STATE_CONNECTED)
		{	
			return null;
		}
		
		try {
			int bytes = 0;
			boolean escape = false;
			long start = System.currentTimeMillis();
			while( (System.currentTimeMillis()-start)<timeout )
			{
				if (mmInStream.available() <= 0)
					Thread.sleep(1);
				else
				{
					byte[] in = new byte[MAX_BYTES];
					bytes = mmInStream.read(in);
					if (in_index >= MAX_BYTES)
						in_index = 0;
					
					for (int i=0;i<bytes;i++)
					{
						if (escape)
						{
							if (in_index < in_buffer.length)
								in_buffer[in_index++] = (byte)(in[i] - 16);
							escape = false;
							continue;
						}
						else if ((char)in[i] == PACKET_STUFFER)
						{
							escape = true;
							continue;
						}
						else if ((char)in[i] == PACKET_SOF)
						{
							in_index = 0; // Clear buffer
							continue;
						}
						else if ((char)in[i] == PACKET_EOF) // End of a packet
						{
							// If the buffer does not contain enough bytes for a frame 
							if (in_index < 6)
								break;
							
							// Offset 3 of the unstuffed frame is the length byte, after source,
							// destination and command.
							int length = BluetoothPacket.getIntFromByteArray_1Byte(in_buffer, 3);
							
							if (length < 0 || length >= MAX_BYTES)
							{
								break;
							}
							
							
							BluetoothPacket ret = BluetoothPacket.decryptPacketBytes(in_buffer);
													
							// Empty the in_buffer
							in_index = 0;
							
							if (command == 0 || (ret != null && ret.getCommand() == command)) // No specific command was asked for, or this command was available, return it
								return ret;
							continue;
						}
						
						try
						{
							// A store past the end is caught and only logged. The reset at the top
							// of the next read brings in_index back to 0.
							in_buffer[in_index++] = in[i];
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							Log.e("Error", e.getLocalizedMessage());
						}
					}
				} 
			}
			
		} catch (IOException e) {
			Log.e(TAG, "BT receive failed - "+e.toString());
			connectionLost();
		} catch (InterruptedException e) {
			Log.e(TAG, "Could not sleep - "+e.toString());
		} catch (NullPointerException e) {
			Log.e(TAG, "BT receive failed  - "+e.toString());
		}			
		
		return null;
	}
	
	/**
	 * Collects a '[...]' frame like the idle-timeout receive, with '[' and ']' as delimiters and
	 * the same '~' unstuffing. Returns it as a VCPacket whose first byte is the command, last byte
	 * the crc and the rest the data, and crc is stored, not verified. Returns null on timeout, on
	 * a frame under two bytes, or on an I/O or index error; the last two also mark the link lost.
	 */
	public VCPacket receiveBootloader(final int timeout, Context context, Date date)
	{
		if (mState != STATE_CONNECTED)
			return null;
		
		try {
			boolean escape = false;
			long start = System.currentTimeMillis();
			while (true)
			{
				int bytes = 0;
				while (true)
				{
					// Once the timeout has passed, only go on while the last read brought in bytes
					if ((System.currentTimeMillis()-start)>=timeout && bytes<=0)
						return null;
					
					// There is no sleep here, so this loop polls available() continuously until a
					// byte comes or the idle timeout passes.
					if (mmInStream.available() <= 0)
						break;
					
					byte[] in = new byte[MAX_BYTES];
					bytes = mmInStream.read(in);
					if (in_index >= MAX_BYTES)
						in_index = 0;
					
					for (int i=0;i<bytes;i++)
					{
						if (escape)
						{
							if (in_index < in_buffer.length)
								in_buffer[in_index++] = (byte)(in[i] - 16);
							escape = false;
						}
						else if ((char)in[i] == PACKET_STUFFER)
						{
							escape = true;
						}
						else if ((char)in[i] == '[')
						{
							in_index = 0; // Clear buffer
						}
						else if ((char)in[i] == ']') // End of a packet
						{
							// A frame needs at least a command and a CRC byte
							if (in_index < 2)
							{
								in_index = 0;
								return null;
							}
							
							VCPacket ret_packet = new VCPacket();
							
							// Example: in_index 4 gives command in_buffer[0], data in_buffer[1..2]
							// and crc in_buffer[3].
							ret_packet.command = in_buffer[0];
							ret_packet.data = new byte[in_index-2];
							System.arraycopy(in_buffer,1,ret_packet.data,0,in_index-2);
							ret_packet.crc = in_buffer[in_index-1];
							
							in_index = 0;
							
							return ret_packet;
						}
						else if (in_index < in_buffer.length) // dont storing the bytes if the buffer is all ready full otherwise undefined output will be produced
						{
							in_buffer[in_index++] = in[i];
						}
						
						start = System.currentTimeMillis();
					}
				}
			}
			
		} catch (IOException e) {
			Functions.Log(context, date, "#PBC.RCVB.200 - Error: "+e.toString());
			connectionLost();
		} catch (ArrayIndexOutOfBoundsException e) {
			Functions.Log(context, date, "#PBC.RCVB.201 - Error: "+e.toString());
			connectionLost();
		}		
		
		return null;
	}
	

	/**
	 * Runs Bootloader.doBootload with this connection behind a progress dialog, then disconnects
	 * whatever the result. It then shows a second dialog for 50 steps of 100 ms, about five
	 * seconds, while the device reboots, and returns doBootload's result. The calling thread is
	 * blocked for the whole time.
	 */
	public boolean doFirmwareUpgrade(Context context, Resources resources, Version current_version) 
	{
		Date date = new Date(); // For error logging
		
		// Not being connected is only logged, and the bootload is attempted anyway.
		if (this.getState() != BluetoothConnection.STATE_CONNECTED)
			Functions.Log(context, date, "Bluetooth is not connected.");
		
		ProgressDialog progress = ProgressDialog.show(context,"Please wait...","Downloading the firmware...", true);
    	
		Functions.Log(context, date, "Bootloader - Starting Download.");
	    
		boolean b = (new Bootloader()).doBootload(resources, this, progress, context);
		
		// The link is closed after every bootload, so callers must connect again afterwards.
		disconnect(context, date);
		
		Functions.LogDebug(context, date, "Panicbox disconnected.");
		
		progress.dismiss();
		
		progress = ProgressDialog.show(context,"Please Wait","Waiting for the Seahorse to reboot...",true);
		final int STEPS = 50;
		for (int i=0; i<STEPS; i++)
		{
			progress.setProgress(i*100/STEPS);
			try {Thread.sleep(100);} catch (Exception e) {}
		}
		progress.dismiss();
		
		return b;
	}

	
}
