/*
 * Bridges an accessory file descriptor to a local TCP socket, framing traffic with 24-byte
 * ADB-style message headers. start() opens streams on pfd and runs adbBridge, which starts two
 * reader threads. One reads headers from the descriptor and writes WRTE payloads to the socket;
 * the other reads length-prefixed frames from the socket and queues them as WRTE messages, while
 * adbBridge itself drains writeQueue onto the descriptor. The threads share the streams, the
 * socket fields and the volatile running flag, and clearing running stops all three loops. pfd
 * must be set before start(), and connectToServer() acts only once running is true.
 */
package com.calravio.bollecommon;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class USBData {
	
	static final int ADBMessageSize = 24;

	// ADB commands
	static final int A_SYNC = 0x434e5953;
	static final int A_CNXN = 0x4e584e43;
	static final int A_OKAY = 0x59414b4f;
	static final int A_CLSE = 0x45534c43;
	static final int A_WRTE = 0x45545257;
	static final int A_OPEN = 0x4e45504f;

	// ADB Bridge state:
	static final int ADB_STATE_WAITINGFORDEVICE = 0;
	static final int ADB_STATE_WAITINGFORCNXN = 1;
	static final int ADB_STATE_WAITINGFOROPENOKAY = 2;
	static final int ADB_STATE_WAITINGFORDATA = 3;

	
	/**
	 * Stores data little-endian: 0x01020304 becomes bytes 04 03 02 01 from offset to offset+3.
	 */
	public void writeInt(byte b[],int offset,int data){
		b[offset+3] = (byte) (data >>24) ;
		b[offset+2] = (byte) (data >>16) ;
		b[offset+1] = (byte) (data >>8) ;
		b[offset+0] = (byte) (data >>0) ;
	}

	/**
	 * Reads a little-endian int, the inverse of writeInt; masking with 0xff stops a negative byte
	 * from sign-extending into the higher bits. Bytes 00 00 01 00 give 65536.
	 */
	public int toInt(byte[] b,int offset) {
		int MASK = 0xff; 
		
		int result = 0; 

		for (int i=0; i<4; i++) {
			result += (b[i+offset] &  MASK) << (8 * i) ;
		}
		return result;
	}

	/**
	 * Reads a big-endian int, the order used by frames from the socket: bytes 00 00 01 00 give
	 * 256.
	 */
	public int toInt1(byte[] b,int offset) {
		int MASK = 0xff; 
		
		int result = 0; 

		for (int i=0; i<4; i++) {
			result += (b[i+offset] &  MASK) << (8 *(3 - i)) ;
		}
		return result;
	}
	
	public InputStream is = null;
	public FileDescriptor fd = null;
	public ParcelFileDescriptor pfd = null;
	public OutputStream os = null;
	/**
	 * Volatile so that a change made by one thread is seen by the loops of the others.
	 */
	public volatile boolean running = false;

	/**
	 * Decodes a header read from the descriptor. An OPEN is answered by queueing an OKAY after a
	 * one-second pause on the calling reader thread, and only a WRTE returns true, which makes the
	 * caller forward its payload.
	 */
	boolean checkADBMessage(byte[] data){
		int command = toInt(data, 0);
		int arg0 = toInt(data, 4);
		int arg1 = toInt(data, 8);
		int data_length = toInt(data, 12);
		Log.d("test", "ADB Messsage: " +command +", " + arg0 +", " + arg1+", " + data_length);
		boolean match=false;

		if (command == A_OPEN) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			writeQueue.add(new ADBMessage(A_OKAY, 0, 0, 0, null));
		}else if (command == A_WRTE) {
			match=true;
		}
		return match;
	}
	
	/**
	 * Static, so every instance shares one outgoing queue; LinkedBlockingQueue lets the reader
	 * threads and connectToServer add messages while the bridge thread polls.
	 */
	static Queue<ADBMessage> writeQueue = new LinkedBlockingQueue<ADBMessage>();

	private Thread adbBridgeThread = null;

	Socket client=null;
	InputStream socketIS=null;
	OutputStream socketOS=null;
	
	/**
	 * Opens a socket only while the bridge runs and none is open. The queue is cleared first so
	 * that CNXN is the next message written to the descriptor, dropping anything still pending; if
	 * the connection fails, client stays null and a later call can try again.
	 */
	public synchronized void connectToServer() {

		try {
			if(client==null && running){
				Log.d("test","connectToServer");
				client=new Socket("localhost", 56065);
				// Linger 0 makes close reset the connection at once instead of waiting for unsent
				// data.
				client.setSoLinger(true, 0);
				client.setKeepAlive(true);
				client.setTcpNoDelay(true);
				
				socketIS=client.getInputStream();
				socketOS=client.getOutputStream();
				writeQueue.clear();
				ADBMessage msg = new ADBMessage(A_CNXN, 0, 0, 0, null);
				writeQueue.add(msg);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Queues CLSE for the descriptor before closing the socket streams; clearing client lets
	 * connectToServer open a new socket later.
	 */
	public void close() {
		
		Log.d("test","AccessoryHandler close()");
		ADBMessage msg = new ADBMessage(A_CLSE, 0, 0, 0, null);
		writeQueue.add(msg);
		try{if(socketIS!=null) socketIS.close();} catch (Exception e) { }
		try{if(socketOS!=null) socketOS.close();} catch (Exception e) { }
		
		socketIS=null;
		socketOS=null;
		client=null;
	}

	Runnable adbBridge = new Runnable(){

				@Override
				public void run() {
					Thread inputThread=null;
					Thread socketISThread=null;

					try{//Entire thread exception handler
					
					
					Log.d("test","Running!");
					inputThread=new Thread(new Runnable() {
						
						public void run() {
							try {
								
							int bytesRead;
							int currentPacketRead = 0;
							byte[] packet = new byte[512];
							int  currentPacketLength = 0;

							while (running) {
								// Reads into the free part of the 512-byte buffer, so a header
								// split over several reads is assembled.
								bytesRead = is.read(packet,currentPacketRead,512-currentPacketRead);
								if(bytesRead > 0){
									currentPacketRead += bytesRead;
									if(currentPacketRead >= ADBMessageSize){
										
										
										int dataLength = toInt(packet, 12);
										// The length field at offset 12 must fit the 488 bytes
										// after the header; otherwise the buffered bytes are
										// dropped and reading restarts at offset 0.
										if(dataLength < 0 || dataLength > packet.length-ADBMessageSize){
											currentPacketRead=0;
											continue;
										}
										// E.g. a length of 100 gives a 124-byte message, which is
										// handled once 124 bytes are buffered.
										currentPacketLength = ADBMessageSize+dataLength;
										if(currentPacketRead >= currentPacketLength){ 
										// only WRTE payloads are forwarded to the local socket
										if(checkADBMessage(packet) && socketOS!=null) try{socketOS.write(packet,ADBMessageSize,currentPacketLength-ADBMessageSize);}catch(Exception e){}
										currentPacketRead=0;
										}
									}
								}else if(bytesRead<0){ 
									// End of stream clears running, which also ends the bridge's
									// writer loop.
									running=false;
								}
								Thread.sleep(1);
							}
							} catch (Exception e) {
								running=false;
								e.printStackTrace();
						}
					}});
					
					socketISThread=new Thread(new Runnable() {						
						
						public void run() {
						int bytesRead;
						int currentPacketRead = 0;
						byte[] packet = new byte[4096];
						int  currentPacketLength = 0;
						while (running) {
							// Until connectToServer sets socketIS this loop only sleeps; read
							// errors are ignored and the loop goes on while running.
							if(socketIS!=null){
							try {
								bytesRead=socketIS.read(packet,currentPacketRead,4096-currentPacketRead);
								if(bytesRead > 0){
									currentPacketRead+=bytesRead;
									// Socket frames have an 8-byte header with a big-endian length
									// at offset 4, and the whole frame, header included, becomes
									// the WRTE payload. E.g. with 20 bytes buffered and length 4,
									// a 12-byte frame is queued and the other 8 bytes move to the
									// front to be read as the next header.
									while(currentPacketRead >= (8)){
										int dataLength=toInt1(packet, 4);
										// An invalid length discards the buffer; with the count at
										// 0, the inner loop ends.
										if(dataLength < 0 || dataLength > packet.length-8){
											currentPacketRead=0;
										}else{
										currentPacketLength=8+dataLength;
										if(currentPacketRead >= currentPacketLength){
											// ADBMessage copies the frame, so the next read may
											// reuse the packet array at once. Bytes of the next
											// frame read with this one move to the front.
											ADBMessage msg = new ADBMessage(A_WRTE, 0, 0, currentPacketLength, packet);
											writeQueue.add(msg);
											currentPacketRead-=currentPacketLength;
											System.arraycopy(packet, currentPacketLength, packet, 0, currentPacketRead);
										}else break;
										}
									}
								}
							} catch (Exception e) {}
							}
							
							try {
										Thread.sleep(1);
									} catch (InterruptedException e) {}

						}
					}});
					inputThread.start();
					socketISThread.start();
					byte[] output=new byte[ADBMessageSize];
					try {
						while (running) {
							final ADBMessage msg = writeQueue.poll();
							if (msg != null) {
								// Writes the six header ints little-endian, then data_length bytes
								// of data when that is positive.
								writeInt(output,0,msg.command);
								writeInt(output,4,msg.arg0);
								writeInt(output,8,msg.arg1);
								writeInt(output,12,msg.data_length);
								writeInt(output,16,msg.data_check);
								writeInt(output,20,msg.magic);
								Log.d("test","Writing: " + msg.command+", "+msg.arg0+", "+msg.arg1+", "+msg.data_length);
								os.write(output);
								if(msg.data_length>0){
									os.write(msg.data,0,msg.data_length);
								}
							} 
							// poll does not block, so the 1 ms sleep keeps the loop from spinning.
							Thread.sleep(1);
						}
					} catch (Exception e) {
					}
					// A write failure ends the loop; clearing running then stops both readers,
					// which get up to 200 ms each to finish.
					running=false;
					try{inputThread.join(200);}catch (Exception e) { e.printStackTrace(); }
					try{socketISThread.join(200);}catch (Exception e) { e.printStackTrace(); }
					}catch (Exception e) { e.printStackTrace(); }catch (Error e) { e.printStackTrace(); }
					running=false;
					if(inputThread!=null) try{inputThread.join(200);}catch (Exception e) {}
					if(socketISThread!=null) try{socketISThread.join(200);}catch (Exception e) {}
					// Closing the streams and pfd and clearing the fields means start() needs a
					// new pfd before the bridge can run again.
					try{if(is!=null){is.close();is=null;}}catch (Exception e) {}
					try{if(os!=null){os.close();os=null;}}catch (Exception e) {}
					try{if(pfd!=null)pfd.close(); }catch (Exception e) { e.printStackTrace(); }
					is=null;
					os=null;
					fd=null;
					pfd=null;
					System.gc();
				}
				
	};

	/**
	 * Does nothing unless pfd has been set; both streams wrap the same descriptor.
	 */
	public synchronized void start() {

		if(pfd != null){
			fd = pfd.getFileDescriptor();

			is = new FileInputStream(fd);
			os = new FileOutputStream(fd);

			// The socket is cleared here, not in the bridge thread, as connectToServer may open it
			// as soon as running is set.
			client = null;
			socketIS=null;
			socketOS=null;
			adbBridgeThread = new Thread(null, adbBridge, "AccessoryThread");
			// running is set before the thread starts, so its loops see true on entry.
			running = true;
			adbBridgeThread.start();
		}
	}

	//kill running thread from ui context
	public synchronized void stop() {
		// close() queues CLSE and drops the socket before running is cleared; the join waits at
		// most 200 ms for the bridge thread.
		close();
		running=false;
		try{adbBridgeThread.join(200);	} catch (Exception e){e.printStackTrace();}
	}
}
