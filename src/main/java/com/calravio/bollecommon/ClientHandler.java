/*
 * Serves one socket client that speaks a framed binary protocol. Each frame is an 8-byte header (a
 * command byte, three argument bytes and a big-endian 32-bit payload length) followed by that many
 * payload bytes. The run method reads frames on this thread, updates the shared Connection state
 * and the UI title, and queues replies through sendPPVPCommand into a single-frame slot made of
 * ppvpData and the ppvpCommandReady flag. A second thread started in run empties that slot to the
 * socket and can also write a resume frame or end the session after a final firmware chunk. When
 * the read loop exits, run joins that writer, closes the streams and socket, and signals the
 * Connection's handler.
 */
package com.calravio.bollecommon;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Start an instance once after construction: ostream, istream and outputThread are only assigned
 * inside run.
 */
class ClientHandler extends Thread {

	/**
	 * While this is true, the writer thread sends a bare RESUME_PRINT header with no payload at
	 * its next free moment and then clears the flag.
	 */
	public boolean sendResume=false;
	private Socket clientSocket = null;
	OutputStream ostream;
	InputStream istream;
	Connection connection;
	Thread outputThread;
	
	/**
	 * Values of the header's command byte. Some are sent, some are received, and SETTINGS_ACK is
	 * used in both directions.
	 */
	final byte PPVP_CMD_ACK=1;
	final byte PPVP_CMD_HELLO=2;
	final byte PPVP_CMD_REQUEST_STATUS=3;
	final byte PPVP_CMD_STATUS=4;
	final byte PPVP_CMD_NEW_PRINT=5;
	final byte PPVP_CMD_READY_TO_SEND=7;
	final byte PPVP_CMD_REQUEST_PARTIAL_DATA=8;
	final byte PPVP_CMD_SEND_PARTIAL_DATA=9;
	final byte PPVP_CMD_CANCEL_PRINT=10;
	final byte PPVP_CMD_RESUME_PRINT=11;

	
	final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE=16;
	final byte PPVP_CMD_GET_FIRMWARE_CHUNK=17;
	final byte PPVP_CMD_SEND_FIRMWARE_CHUNK=18;
	final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS=19;
	
	final byte PPVP_CMD_GET_LOGS=32;
	final byte PPVP_CMD_SEND_LOGS=33;
	
	
	final byte PPVP_CMD_RESET_PRINTER=48;
	final byte PPVP_CMD_CHARGING_STATUS=49;
	final byte PPVP_CMD_PREHEATING=50;
	
	final byte PPVP_CMD_SETTINGS_ACK = 65;
	final byte PPVP_CMD_SETTINGS_ACK_FAILED = 64;
	
	/**
	 * Holds the one frame built by sendPPVPCommand. It is meaningful only while ppvpCommandReady
	 * is true.
	 */
	byte[] ppvpData;
	/**
	 * Handoff flag between the threads. A sender sets it after filling ppvpData, and the writer
	 * clears it after the write. sendPPVPCommand spins until it is false, so at most one frame is
	 * pending.
	 */
	volatile boolean ppvpCommandReady=false;
	/**
	 * Read by both loops. The reader sets it on terminal replies, and the writer sets it after a
	 * final chunk or a failed write.
	 */
	boolean stopThread=false;
	/**
	 * Set when HELLO reports version 1.0 and an update is prepared. It makes the writer end the
	 * session after the last chunk, and it selects the reconnect message on success.
	 */
	boolean isFirmware_1_0=false;
	/**
	 * Set by the reader once the queued chunk reaches the end of the firmware data. The writer
	 * acts on it after that frame has gone out.
	 */
	volatile boolean isFirmware_1_0_finalChunk=false;
	/**
	 * Version bytes taken from the client's HELLO header and copied into connection.
	 */
	byte firmwareMajorVersion=1,firmwareMinorVersion=0;
	
    /**
     * Constructor.
     * @param socket the Socket connected to the client
     */
    public ClientHandler(Socket socket, Connection conn) {
        clientSocket = socket;
        connection=conn;
    }
    
  /**
   * Closes both streams and the socket, each in its own try, so a failure or a null field skips
   * none of the rest. Closing the socket makes a read blocked in run throw, which sends run into
   * its cleanup path.
   */
  public void forceStop(){
    	try{ ostream.close(); }catch(Exception e){}
    	try{ istream.close(); }catch(Exception e){}
    	try{ clientSocket.close(); }catch(Exception e){}
    }
    
    
    
    
    /**
     * Reads 4 bytes at offset as a big-endian int. For example, 00 00 01 2C gives 300. The shifted
     * bytes never overlap, so += acts as OR, and a top byte of 0x80 or more yields a negative
     * value. The array needs at least offset+4 bytes.
     */
    public static int toInt(byte[] b,int offset)
    {
    	int result=0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            result += (b[i+offset] & 0x000000FF) << shift;
        }
        return result;
    }
    
    /**
     * Reads exactly length bytes, in pieces of at most 8192, so the buffer sizes do not grow with
     * the announced length. A length of 0 reads nothing and returns an empty array. The caller
     * rejects negative lengths first.
     */
    private byte[] readPayload(int length) throws IOException
    {
    	ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(length, 8192));
    	byte[] chunk=new byte[Math.min(length, 8192)];
    	int remaining=length;
    	while(remaining>0) {
    		// A read can return fewer bytes than asked, so the loop keeps going until remaining
    		// reaches zero.
    		int n=istream.read(chunk, 0, Math.min(chunk.length, remaining));
    		// If the stream ends before the payload is complete, the exception ends the session
    		// through run's catch.
    		if(n<0)
    			throw new EOFException();
    		out.write(chunk, 0, n);
    		remaining-=n;
    	}
    	return out.toByteArray();
    }
    
    /**
     * Casting keeps only the low 8 bits of each argument; for example, 37 stays 37 and 256 becomes
     * 0.
     */
    void sendPPVPCommand(byte CMD,int a,int b,int c,int size,byte[] data)   
    {
    	sendPPVPCommand(CMD,(byte) a,(byte) b,(byte) c,size,data);
    }
    
    /**
     * Waits for the slot to be free, then builds the header with size stored big-endian in bytes 4
     * to 7, followed by size bytes copied from data. For example, size 4 gives a 12-byte frame
     * whose bytes 4 to 7 are 0,0,0,4. With null data the payload stays zeros but the header still
     * announces size. A non-null data must hold at least size bytes.
     */
    void sendPPVPCommand(byte CMD,byte a,byte b,byte c,int size,byte[] data)   
    {
    	while(ppvpCommandReady);
    	
    	ppvpData=new byte[8+size];
    	ppvpData[0]=CMD;
    	ppvpData[1]=a;
    	ppvpData[2]=b;
    	ppvpData[3]=c;
    	ppvpData[4]=(byte) (size>>24);
    	ppvpData[5]=(byte) (size>>16);
    	ppvpData[6]=(byte) (size>>8);
    	ppvpData[7]=(byte) (size);
    	if(data!=null)
	        for (int i = 0; i < size; i++) {
	                ppvpData[8+i]=data[i];
	        }
    	
    	// The flag is set only after the frame is complete. The volatile write therefore publishes
    	// the finished ppvpData, and the writer never sees a half-built frame.
    	ppvpCommandReady=true;
    	
    }

    /**
     * Runs the thread.
     */
    @Override
    public void run() {
    
        try {
        	    boolean isTakFirmware=false;
        	    // A linger time of 0 makes close reset the connection at once, and disabling
        	    // Nagle's algorithm sends the small 8-byte frames without delay.
        	    clientSocket.setSoLinger(true, 0);
        	    clientSocket.setKeepAlive(true);
        	    clientSocket.setTcpNoDelay(true);
        	    // The 500 ms read timeout applies only in update-only sessions without an
        	    // accessory or Wi-Fi. A read that times out throws, which ends the session through
        	    // the catch.
        	    if(!AccessoryHandler.running() && !connection.startedWifi && connection.onlyUpdate)
        	    	clientSocket.setSoTimeout(500);
        	    
        		istream=clientSocket.getInputStream();
    			ostream=clientSocket.getOutputStream();
    			
    			int offset=0,readLength=0;
    			byte[] buf=new byte[8];
    			// Writer thread: it polls every millisecond and is the only code here that writes
    			// to ostream.
    			outputThread=new Thread(){
    				public void run(){
    					try{
    					while(!stopThread)
    					{
    						// A resume is written here, bypassing the slot that the reader fills,
    						// and only while no frame waits in it, so the frames keep their order.
    						if(sendResume && !ppvpCommandReady)
    						{
    							sendResume=false;
			    				ostream.write(new byte[]{PPVP_CMD_RESUME_PRINT,0,0,0,0,0,0,0});
			    				Log.d("test","resume sent");
    						}
    						if(ppvpCommandReady) {
    							// The write happens before the flag is cleared, so a waiting
    							// sender cannot replace ppvpData while it is being written.
    							ostream.write(ppvpData);
    							ppvpCommandReady=false;
    						}
    						
    						// Once the final chunk for this firmware has been written, the data is
    						// flushed and the session stops from this side, without waiting for an
    						// update status reply.
    						if(isFirmware_1_0_finalChunk && !ppvpCommandReady)
    						{
    							Connection.updateTitle(Connection.context.getString(R.string.updating_firmware), Connection.context.getString(R.string.reConnectMsg), 25);
    							
    							// Flushes before stopping, and drops the firmware buffer because
    							// this session ends here.
    							ostream.flush();
    							Connection.firmwareData=null;
    							System.gc();
    							connection.updateFirmware=false;
    							stopThread=true;
    						}
    						
    						Thread.sleep(1);
    					}
    					// Reached only when stopThread ends the loop normally, so anything
    					// buffered still goes out.
    					ostream.flush();
    					}catch (Exception ex) {
    						// A failed write ends the session; the slot is freed so a sender
    						// waiting on it returns and the reader sees stopThread.
    						stopThread=true;
    						ppvpCommandReady=false;
    					}
    				}
    			};
    			
    			outputThread.start();
    			
    			while(!stopThread) {
	    				readLength=0;
	    				// Collects the 8-byte header across as many reads as the stream needs.
	    				while(readLength<8) {
	    					readLength=readLength+istream.read(buf, readLength, 8-readLength) ;
	    					
	    				}
	    				// Big-endian payload length from header bytes 4 to 7. For example, 0,0,4,0
	    				// gives 1024.
	    				readLength=((buf[4]&0xFF)<<24)|((buf[5]&0xFF)<<16)|((buf[6]&0xFF)<<8)|(buf[7]&0xFF);
	    					

			    		// A length with the top bit set comes out negative and is rejected before
			    		// any allocation.
			    		if(readLength<0)
			    			throw new IOException("Invalid payload length "+readLength);
			    		byte[] data=readPayload(readLength);
			    		
			    		// After printComplete is set, the next frame with 2 or more payload bytes
			    		// ends the session with isComplete before it is dispatched.
			    		if(readLength>=2 && connection.printComplete )
			    		{
			    			connection.isComplete=true;
			    			break;
			    		}
			    		
			    		// Dispatch on the command byte; buf[1] to buf[3] carry that command's
			    		// arguments.
			    		switch(buf[0])
			    		{
			    			case PPVP_CMD_ACK:
			    				// Only an ACK of NEW_PRINT gets an answer: READY_TO_SEND, echoing
			    				// buf[3] as its first argument.
			    				if(buf[1]==PPVP_CMD_NEW_PRINT)
			    					sendPPVPCommand(PPVP_CMD_READY_TO_SEND,buf[3],0,0,0,null);
			    			break;
			    			case PPVP_CMD_CANCEL_PRINT:
			    				// Only argument 11 shows a message; other cancel frames are
			    				// ignored.
			    				if(buf[1]==11)
			    					Connection.updateTitle(Connection.context.getString(R.string.replace_cartridge), Connection.context.getString(R.string.cartridge_not_supported),7);
			    				break;
			    			case PPVP_CMD_STATUS:
			    				// Status 1 starts a transfer. Normally a NEW_PRINT or a firmware
			    				// update request is announced, with the data size in the payload.
			    				// When saveBtnPress1 is set, either a zero-checksum firmware
			    				// request or the settings data is sent instead.
			    				if(buf[1]==1) {
			    					byte[] dataToSend=connection.fileData;
			    					if(!connection.saveBtnPress1){
				    					if(connection.updateFirmware && (!connection.startedWifi || SharedData.firmwareType==20) )
				    						dataToSend=Connection.firmwareData;
				    						
				    					// The first 4 bytes hold the size big-endian and the other
				    					// 8 stay zero. For example, 70000 bytes gives 0,1,17,112.
				    					byte[] printOptions=new byte[12];
				    					printOptions[0]=(byte) (dataToSend.length>>24);
				    					printOptions[1]=(byte) (dataToSend.length>>16);
				    					printOptions[2]=(byte) (dataToSend.length>>8);
				    					printOptions[3]=(byte) (dataToSend.length);
				    					if(!connection.updateFirmware) {
				    						// In panorama mode the 12 bytes are replaced by three
				    						// big-endian 4-byte sizes.
				    						if(connection.panoramaMode!=0)
				    							printOptions= new byte[]{ (byte) (connection.panoramaSize1>>24), (byte) (connection.panoramaSize1>>16),(byte) (connection.panoramaSize1>>8),(byte) (connection.panoramaSize1),(byte) (connection.panoramaSize2>>24),(byte) (connection.panoramaSize2>>16),(byte) (connection.panoramaSize2>>8),(byte) (connection.panoramaSize2 ),
				    									(byte) (connection.panoramaSize3>>24), (byte) (connection.panoramaSize3>>16),(byte) (connection.panoramaSize3>>8),(byte) (connection.panoramaSize3)  };
				    						// The third argument is 1 for ID-photo mode and 0
				    						// otherwise.
				    						if(connection.idphotoMode)
				    							sendPPVPCommand(PPVP_CMD_NEW_PRINT,connection.numCopies,connection.panoramaMode,1,printOptions.length,printOptions);
				    						else
				    							sendPPVPCommand(PPVP_CMD_NEW_PRINT,connection.numCopies,connection.panoramaMode,0,printOptions.length,printOptions);
				    					}
				    					else if(connection.updateFirmware && (!connection.startedWifi || SharedData.firmwareType==20))
				    					{
				    						// The low 16 bits of the checksum go out big-endian as
				    						// arguments a and b. The payload size of 4 sends only
				    						// the length bytes of printOptions.
				    						byte firmwareChecksumMrvl1 = (byte)(Connection.FIRMWARE_MRVL_CHECKSUM>>8);
					    					byte firmwareChecksumMrvl2 = (byte)(Connection.FIRMWARE_MRVL_CHECKSUM);
				    						sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE,firmwareChecksumMrvl1,firmwareChecksumMrvl2,0,4,printOptions);
				    					}
			    					}
			    					if(connection.saveBtnPress1)
			    					{
			    						// Taken from fileData even when dataToSend is switched to
			    						// the firmware data below.
			    						int filedatalength=connection.fileData.length;
			    						if(connection.updateFirmware && (!connection.startedWifi || SharedData.firmwareType==20))
			    							dataToSend=Connection.firmwareData;
			    						byte[] printOptions=new byte[]{ (byte) (dataToSend.length>>24),(byte) (dataToSend.length>>16),(byte) (dataToSend.length>>8),(byte) (dataToSend.length) };
			    						if(connection.updateFirmware && (!connection.startedWifi || SharedData.firmwareType==20)){
			    							byte firmwareChecksumMrvl1 = 0;
					    					byte firmwareChecksumMrvl2 = 0;
					    					sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE,firmwareChecksumMrvl1,firmwareChecksumMrvl2,0,4,printOptions);
			    						}	else {			    					
				    						if(!connection.startedWifi || SharedData.firmwareType==20) {
				    								// Sends all of fileData as the payload of a
				    								// SETTINGS_ACK frame.
				    								sendPPVPCommand(PPVP_CMD_SETTINGS_ACK,0,0,0,filedatalength,connection.fileData);
				    						}
			    						}
			    					}
				    			}else if(buf[1]==3) {
				    				// Status 3: the first 4 payload bytes give paperValue, and
				    				// bytes 4 and 5 give the two counts, so a non-empty payload is
				    				// expected to hold at least 6 bytes.
				    				connection.resumePrintAfterInsertCartridge=false;
				    				if(readLength>0) {
				    					 connection.paperCountCounted=data[5];
				    					 connection.paperCountCalculated=data[4];
				    			            connection.paperValue=toInt(data,0);
				    			        try{
			    							byte paperTray=data[6];
			    				        	}catch(Exception e){}
				    			       	
				    				}
				    					connection.printStarted=true;
				    				if(!connection.multiplePrintMode){
				    					Connection.updateButtonText(Connection.context.getString(R.string.done));
				    					
				    					// The progress shown comes from the header, e.g. buf[2]=2
				    					// and buf[3]=3 give "2/3".
				    					if(!connection.TESTIMAGE)
				    						Connection.updateTitle(Connection.context.getString(R.string.printing)+ " " +buf[2]+"/"+buf[3], Connection.context.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);
				    					else
				    						Connection.updateTitle(Connection.context.getString(R.string.printing)+ " " + "Test Image", Connection.context.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);
				    				}
				    				
				    				else if(connection.multiplePrintMode){
				    					Connection.updateButtonText(Connection.context.getString(R.string.cancel));
				    					// The counter comes from local state instead: 0 completed
				    					// out of 3 shows "1/3".
				    					Connection.updateTitle(Connection.context.getString(R.string.printing)+ " " + (connection.multiplePrintCompletedPrints+1)+"/"+connection.multiplePrintTotalPrints,Connection.context.getString(R.string.do_not_touch_printing),Connection.ANIMATION_PRINTING);

				    				}
				    				
				    			}else if(buf[1]==4){
									// Status 4: buf[2] picks the error message. Codes 20 and 22
									// also arm a resume and relabel the button.
									if(buf[2]==3 || buf[2]==1  ){
										Connection.updateTitle(Connection.context.getString(R.string.replace_cartridge), "",7);
								     }else if(buf[2]==4 || buf[2]==27  ){
										Connection.updateTitle(Connection.context.getString(R.string.paper_jammed), "",7);
								     }else if(buf[2]==20){
								    		Connection.conn.resumePrintAfterInsertCartridge=true;
								    		Connection.updateButtonText(Connection.context.getString(R.string.resume_print));
								    		Connection.updateTitle(Connection.context.getString(R.string.insert_cartridge),Connection.context.getString(R.string.press_resume_print_message),7);
								    		
								     }else if(buf[2]==22  ){
							    		Connection.conn.resumePrintAfterInsertCartridge=true;
							    		Connection.updateButtonText(Connection.context.getString(R.string.resume_print));
							    		Connection.updateTitle(Connection.context.getString(R.string.insert_cartridge),Connection.context.getString(R.string.press_resume_print_message),7);
							    		
							     }else if(buf[2]==28  ){
										Connection.updateTitle(Connection.context.getString(R.string.paper_jammed), Connection.context.getString(R.string.wait));
										// The counter is static and is not reset here, so it spans
										// sessions. The third code-28 report (count above 2) ends
										// the session as complete.
										Connection.failPaperLoadCount++;
										if(Connection.failPaperLoadCount>2)
										{
											Connection.updateTitle(Connection.context.getString(R.string.replace_cartridge), "",7);
											connection.printComplete=true;
											stopThread=true;
										}
								     }
				    				else if(buf[2]==40  ){
										Connection.updateTitle("",Connection.context.getString(R.string.paper_tray_not_empty));
								    		
								     }
				    				else if(buf[2]==41  ){
										Connection.updateTitle(Connection.context.getString(R.string.error),Connection.context.getString(R.string.battery_low));
								    		
								     }
				    				else
				    					Connection.updateTitle(Connection.context.getString(R.string.restart_printer),"");
				    					
				    			}else if(buf[1]==5){
									
									Connection.updateTitle(Connection.context.getString(R.string.restart_printer),"");
			    					
			    			}else if(buf[1]==6){
								// The one-second sleep before stopThread gives the writer time to
								// send this ACK, since its loop stops checking the slot once
								// stopThread is set.
								sendPPVPCommand(PPVP_CMD_ACK, 0, 0, 0, 0, null);
								if(!connection.multiplePrintMode){
									Connection.updateTitle(Connection.context.getString(R.string.success),"",8);
								}
								connection.printComplete=true;
								Thread.sleep(1000);
								stopThread=true;
			    			}else if(buf[1]==7){ 
								Connection.updateTitle(Connection.context.getString(R.string.restart_printer), "");
			    					
			    			}else if(buf[1]==8){ 
								Connection.updateTitle(Connection.context.getString(R.string.waiting), "");
			    					
			    			}else if(buf[1]==9){
								Connection.updateTitle(Connection.context.getString(R.string.error),Connection.context.getString(R.string.insert_pano_cartridge),7);
								
			    			}else if(buf[1]==10){
								Connection.updateTitle(Connection.context.getString(R.string.error),Connection.context.getString(R.string.replace_cartridge),7);
								
			    			}else if(buf[1]==11){
			    				Connection.updateTitle(Connection.context.getString(R.string.error),Connection.context.getString(R.string.insert_pano_cartridge),7);
			    				
			    			}else if(buf[1]!=2){ // status 2 needs no handling
								Connection.updateTitle(Connection.context.getString(R.string.restart_printer),"");
			    					
			    			}
							
			    			break;
			    		case PPVP_CMD_HELLO:
			    			// HELLO: buf[1] and buf[2] carry the client's major and minor version,
			    			// and buf[3] its type.
			    			if(!connection.onlyCheckFW) {
				    			if(connection.saveBtnPress1){
				    				Connection.updateButtonText("");
				    				Connection.updateTitle(Connection.context.getString(R.string.save_wifi_setting),Connection.context.getString(R.string.wait), 12);
				    			}
			    				else if(!connection.startedWifi)
			    					Connection.updateTitle(Connection.context.getString(R.string.waiting), "",14);
			    				else
			    					Connection.updateTitle(Connection.context.getString(R.string.waiting), "",15);
			    				
			    				// "Older" means a lower major version, or the same major with a
			    				// lower minor. For example, 2.3 against a target of 2.5 prepares
			    				// an update, while 3.0 does not.
			    				if(buf[3]==0 && SharedData.firmwareType==1) {
			    						if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_TAK || (buf[1] <= Connection.FIRMWARE_MAJOR_VERSION_TAK && buf[2] < Connection.FIRMWARE_MINOR_VERSION_TAK))
			    						{
			    							// Makes the chunk progress text show the TAK target
			    							// version.
			    							isTakFirmware=true;
			    							firmwareMajorVersion=buf[1];
			    							firmwareMinorVersion=buf[2];
			    							connection.firmwareMajorVersion=firmwareMajorVersion;
			    							connection.firmwareMinorVersion=firmwareMinorVersion;
			    							connection.prepareUpdateFirmware(buf[3]);
			    							if(buf[1]==1 && buf[2]==0) isFirmware_1_0=true;
			    						}
			    				}
			    				else if( (buf[3]==SharedData.firmwareType || buf[3]==SharedData.firmwareType1650 )&& (!connection.startedWifi || connection.saveBtnPress1 || buf[3]==20)  )
			    				{	
			    					// Type 20 is compared against the MRVL version constants, and
			    					// every other type against the CNXN ones.
			    					if(buf[3]!=20) {
			    						
				    					if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_CNXN || (buf[1] <= Connection.FIRMWARE_MAJOR_VERSION_CNXN && buf[2]< Connection.FIRMWARE_MINOR_VERSION_CNXN ))
				    					{
				    						firmwareMajorVersion=buf[1];
			    							firmwareMinorVersion=buf[2];
			    							connection.firmwareMajorVersion=firmwareMajorVersion;
			    							connection.firmwareMinorVersion=firmwareMinorVersion;
				    						connection.prepareUpdateFirmware(buf[3]);
				    						if(buf[1]==1 && buf[2]==0) isFirmware_1_0=true;
				    					}
			    					}
			    					else if(  buf[1] < Connection.FIRMWARE_MAJOR_VERSION_MRVL || (buf[1] <=  Connection.FIRMWARE_MAJOR_VERSION_MRVL && buf[2]< Connection.FIRMWARE_MINOR_VERSION_MRVL ))
			    					{
			    						firmwareMajorVersion=buf[1];
		    							firmwareMinorVersion=buf[2];
		    							connection.firmwareMajorVersion=firmwareMajorVersion;
		    							connection.firmwareMinorVersion=firmwareMinorVersion;
			    						connection.prepareUpdateFirmware(buf[3]);
			    						if(buf[1]==1 && buf[2]==0) isFirmware_1_0=true;
			    					}
			    				}
			    			}
			    			
			    			// Check-only sessions, and update sessions that need no update, record
			    			// the version and type and end without replying. Every other session
			    			// answers with its own HELLO.
			    			if(connection.onlyCheckFW  || ( connection.onlyUpdate && !connection.updateFirmware) )
			    			{
			    				firmwareMajorVersion=buf[1];
		    					firmwareMinorVersion=buf[2];
		    					connection.firmwareMajorVersion=firmwareMajorVersion;
		    					connection.firmwareMinorVersion=firmwareMinorVersion;
		    					connection.printerType=buf[3];
			    				connection.printComplete=true;
			    				stopThread=true;
			    			}
			    			else
			    				sendPPVPCommand(PPVP_CMD_HELLO,1,37,0,0,null);
			    		break;
			    		
			    		case PPVP_CMD_REQUEST_PARTIAL_DATA:
			    		case PPVP_CMD_GET_FIRMWARE_CHUNK:
			    			// The payload gives the start offset in bytes 0 to 3 and the length in
			    			// bytes 4 to 7. For example, offset 4096 and length 1024 copy bytes
			    			// 4096 to 5119.
			    			int fileoffset=toInt(data, 0);
			    			readLength=toInt(data, 4);
				            byte[] dataToSend=connection.fileData;
				            int cmd=PPVP_CMD_SEND_PARTIAL_DATA;
				            if(connection.updateFirmware)
				            	dataToSend=Connection.firmwareData;
				            
				            // Comparing against length minus readLength keeps fileoffset plus
				            // readLength from overflowing int.
				            if(fileoffset<0 || readLength<0 || fileoffset>dataToSend.length-readLength)
				            	throw new IOException("Invalid chunk range");
				    		byte[] d=new byte[readLength];
				            
				            for (int i = 0; i < readLength; i++) {
				                    d[i]=dataToSend[i+fileoffset];
				            }
				            
				            Connection.updateButtonText("");
				            if(connection.updateFirmware)
				            {
				            	cmd=PPVP_CMD_SEND_FIRMWARE_CHUNK;
				            	
				            	if(isTakFirmware)
								{
				            		// The percentage uses the chunk's start offset, e.g. 51200 of
				            		// 102400 shows 50%.
				            		Connection.updateTitle(Connection.context.getString(R.string.transferring)+" ("+(100*fileoffset/dataToSend.length)+"%)",Connection.context.getString(R.string.updating_firmware)+"("+connection.firmwareMajorVersion+"."+connection.firmwareMinorVersion+"->"+Connection.FIRMWARE_MAJOR_VERSION_TAK+"."+Connection.FIRMWARE_MINOR_VERSION_TAK+")",6);
								}
				            	else if(SharedData.firmwareType!=20 )
				            		Connection.updateTitle(Connection.context.getString(R.string.transferring)+" ("+(100*fileoffset/dataToSend.length)+"%)",Connection.context.getString(R.string.updating_firmware)+"("+connection.firmwareMajorVersion+"."+connection.firmwareMinorVersion+"->"+Connection.FIRMWARE_MAJOR_VERSION_CNXN+"."+Connection.FIRMWARE_MINOR_VERSION_CNXN+").  "+Connection.context.getString(R.string.do_not_turn_off_updating),6);
				            	else	
				            		Connection.updateTitle(Connection.context.getString(R.string.transferring)+" ("+(100*fileoffset/dataToSend.length)+"%)",Connection.context.getString(R.string.updating_firmware)+"("+connection.firmwareMajorVersion+"."+connection.firmwareMinorVersion+"->"+Connection.FIRMWARE_MAJOR_VERSION_MRVL+"."+Connection.FIRMWARE_MINOR_VERSION_MRVL+").  "+Connection.context.getString(R.string.do_not_turn_off_updating),6);
				            }
				            else{
				            		Connection.updateButtonText(Connection.context.getString(R.string.cancel));
				            		Connection.updateTitle(Connection.context.getString(R.string.transferring)+" ("+(100*fileoffset/dataToSend.length)+"%)",Connection.context.getString(R.string.do_not_detach_device_transferring),6);
				            }

			    			// The reply echoes buf[1] and buf[2] so the client can match it to its
			    			// request.
			    			sendPPVPCommand((byte) cmd,buf[1],buf[2],0,readLength,d);
			    			
			    			// The flag is set after the final chunk is queued, so the writer
			    			// handles it only after that frame is written.
			    			if( connection.updateFirmware && isFirmware_1_0 &&((fileoffset+readLength)>=dataToSend.length))
							{
								isFirmware_1_0_finalChunk=true;
								
							}
			    			
				            break;
			    			
			    		case PPVP_CMD_PREHEATING:	
			    			// A warning is shown only when buf[1] exceeds buf[2], compared as
			    			// signed bytes.
			    			if(buf[1]>buf[2])
								Connection.updateTitle(Connection.context.getString(R.string.wait), Connection.context.getString(R.string.temperature_high),Connection.ANIMATION_PRINTING);
						
			    			break;
			    			
			    			
		    			// Only buf[1] equal to 1 ends the update; any other value just shows the
		    			// updating message.
		    			case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
			    			Connection.updateTitle(Connection.context.getString(R.string.updating_firmware), Connection.context.getString(R.string.do_not_turn_off_updating));
		    				if(buf[1]==1){
		    					if(isFirmware_1_0)
		    						Connection.updateTitle(Connection.context.getString(R.string.success), Connection.context.getString(R.string.reConnectMsg),13);
		    					else
		    						Connection.updateTitle(Connection.context.getString(R.string.success), Connection.context.getString(R.string.wait),13);
		    					Connection.firmwareData=null;
		    					connection.updateFirmware=false;
		    					System.gc();
		    					stopThread=true;
		    				}

		    				break;

		    			case PPVP_CMD_SETTINGS_ACK:
		    				
		    				// The result comes in buf[1]: 2 means DHCP has started, 1 means
		    				// success and 0 means failure.
		    				if(buf[1]==2){
		    					Connection.updateTitle(Connection.context.getString(R.string.dhcp_started),Connection.context.getString(R.string.wait),10);
		    				}
		    				if(buf[1]==1){
		    					connection.WifiSetDone=true;
		    					connection.printComplete=true;
		    					connection.saveBtnPress1=false;
		    					Connection.updateButtonText(Connection.context.getString(R.string.done));
		    					
		    					Connection.updateTitle(Connection.context.getString(R.string.success), Connection.context.getString(R.string.disconnect_usb),10);
		    				}
		    				if(buf[1]==0){
		    					connection.printComplete=true;
		    					connection.saveBtnPress1=false;
		    					connection.WifiFail=true;
		    					Connection.waitingtime=0;
		    					Connection.updateButtonText(Connection.context.getString(R.string.done));
		    					
		    					Connection.updateTitle(Connection.context.getString(R.string.failed_to_connect), Connection.context.getString(R.string.reconnect_power),11);
		    				}
		    				break;
		    				
		    			case PPVP_CMD_SETTINGS_ACK_FAILED:
		    				connection.printComplete=true;
			    			connection.saveBtnPress1=false;
			    			connection.WifiFail=true;
			    			Connection.waitingtime=0;
			    			Connection.updateButtonText(Connection.context.getString(R.string.done));
			    			Connection.updateTitle(Connection.context.getString(R.string.failed_to_connect),"",11);
		    				break;
		    		}
			    		
					Thread.sleep(1);
    			}
    			
        } catch (Exception ex) {
        	// Any read, protocol or range error lands here and ends the session.
        	ex.printStackTrace();
            connection.clientActive = false;
        }
        
        Log.d("test","Joining output thread");
        
        // Setting the flag lets the writer exit. Joining it before the closes keeps it from
        // writing to a closed stream.
        stopThread=true;
        try{ AccessoryHandler.close();}catch(Exception e){}

        try{ outputThread.join(); }catch(Exception e){}
        try{ ostream.close(); }catch(Exception e){}
    	try{ istream.close(); }catch(Exception e){}
    	try{ clientSocket.close(); }catch(Exception e){}
    	
    	connection.clientActive = false;
        // Update-only sessions close their progress dialog when the session ends.
        if(connection.onlyUpdate)
        {
        	connection.alertDialog.cancel();
        }
        
        // Sends message 0 to the connection's handler. The try keeps a failure here from escaping
        // run.
        try{ connection.handler.sendEmptyMessage(0); }catch(Exception e){}
    }
}
