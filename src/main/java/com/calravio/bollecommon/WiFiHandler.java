/*
 * Finds printers on the local Wi-Fi network by UDP broadcast. start binds a sending socket on
 * 56065 and a listening socket on 56066, then starts a thread that runs listenForResponses on the
 * listener. It sends the discovery packet six times, 100 ms apart, waits, and joins that thread.
 * Each reply's text and sender address go into printerNameList and printerAddressList, which stay
 * index-aligned with one entry per address. A multicast lock is held during each round so the
 * device receives the broadcast traffic.
 */
package com.calravio.bollecommon;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WiFiHandler {

	/**
	 * Discovery packets go to this port, and the sending socket is bound to it too; replies are
	 * read on broadcastReceivePort.
	 */
	int broadcastPort = 56065;
	int broadcastReceivePort = 56066;

	private WifiManager wifiManager;
	/**
	 * Milliseconds the listener waits for each packet; after that long with no reply,
	 * listenForResponses returns and the receive thread ends.
	 */
	private static final int timeout = 750;
	private static final String TAG = "test";

	/**
	 * Filled by the receive thread and read by start; entries at the same index in the two lists
	 * describe one printer.
	 */
	List<String> printerNameList = new ArrayList<String>();
	List<InetAddress> printerAddressList = new ArrayList<InetAddress>();

	public WiFiHandler(WifiManager wm) {
		wifiManager = wm;
	}

	/**
	 * Blocks the caller for at least about 1.5 s per round: 500 ms between the sends plus 1000 ms
	 * after them, and another 1000 ms when nothing has answered. A null IPToCheck means the subnet
	 * broadcast address taken from DHCP.
	 */
	public void start(InetAddress IPToCheck) {

		WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("LEBA for HTC");

		int retries = 0;
		DatagramSocket broadcastReceiveSocket = null;
		DatagramSocket socket = null;
		// Rounds repeat only while at least one printer has been found, up to three rounds; a
		// round that throws, for example when a socket can't bind, still counts toward the three.
		do {
			// Drops a lock still held from a round that threw before its release.
			if(multicastLock.isHeld())
				multicastLock.release();

			try {
				broadcastReceiveSocket = new DatagramSocket(broadcastReceivePort);
				socket = new DatagramSocket(broadcastPort);
	
				if(IPToCheck == null)
					IPToCheck = getBroadcastAddress();

				// Lock Multicast ON
				multicastLock.acquire();
	
				/* Start a thread that will receive the response */
				Thread recvThread;
				final DatagramSocket finalSocket = broadcastReceiveSocket;
	
				// listenForResponses catches its own errors, so this catch only sees failures
				// while setting the socket options.
				recvThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							finalSocket.setReuseAddress(true);
							finalSocket.setBroadcast(true);
							finalSocket.setSoTimeout(timeout);
							listenForResponses(finalSocket);
						} catch (Exception ex) {
							if (finalSocket != null) { // if called cancel, now
														// it is disconnected
								finalSocket.disconnect();
								finalSocket.close();
							}
						}
					}
				});
				// Started before the first send so that an early reply is not missed.
				recvThread.start();
	
				int sendPacketsDelay = 100;
				if(SharedData.useP2P)
					sendPacketsDelay = 100;
	
				socket.setReuseAddress(true);
				socket.setBroadcast(true);
	
				sendDiscoveryPacket(IPToCheck, socket);
				Thread.sleep(sendPacketsDelay);
	
				sendDiscoveryPacket(IPToCheck, socket);
				Thread.sleep(sendPacketsDelay);
	
				sendDiscoveryPacket(IPToCheck, socket);
				Thread.sleep(sendPacketsDelay);
	
				sendDiscoveryPacket(IPToCheck, socket);
				Thread.sleep(sendPacketsDelay);
	
				sendDiscoveryPacket(IPToCheck, socket);
				Thread.sleep(sendPacketsDelay);
	
				sendDiscoveryPacket(IPToCheck, socket);
	
				Thread.sleep(1000); // wait for a bit more, just in case
	
				if (printerNameList.size() < 1)
					Thread.sleep(1000); // wait for a bit more, just in case
	
				// join returns only after listenForResponses has gone 750 ms without a packet, so
				// a steady stream of replies keeps start waiting.
				recvThread.join();
	
				if (broadcastReceiveSocket != null) { // if called cancel, now it
														// is disconnected
					broadcastReceiveSocket.disconnect();
					broadcastReceiveSocket.close();
				}
				
				multicastLock.release();

			} catch (Exception ex) {
			}
			retries++;
		} while (printerNameList.size() > 0 && retries < 3);

		// A round that failed after taking the lock left it held.
		if (multicastLock.isHeld())
			multicastLock.release();

		if (socket != null) {
			socket.disconnect();
			socket.close();
		}

		if (broadcastReceiveSocket != null) {
			broadcastReceiveSocket.disconnect();
			broadcastReceiveSocket.close();
		}

	}

	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}
		int ip = dhcp.ipAddress;
		int mask = dhcp.netmask;
		int broadcast = (ip & mask) | ~mask;
		byte[] quads = new byte[4];
		// The lowest byte is written first, matching DhcpInfo, whose ints hold the first octet in
		// their low byte.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);// this is used for cheking ip
												// address
	}

	private void sendDiscoveryPacket(InetAddress broadcast, DatagramSocket sock)
			throws IOException {
		/*
		 * This is the discovery request we send out to find printers on the
		 * network.
		 */
		byte[] sendData = new byte[] { '?', 'P', 'P', 'V', 'P' };
		// Sent to broadcastPort at the target address, the same port number the sending socket is
		// bound to.
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, broadcastPort);
		sock.send(sendPacket);
	}

	private void listenForResponses(DatagramSocket socket) throws IOException {
		byte[] recvBuf = new byte[2048];
		while (true) {
			try {
				/* Wait for a response until the socket times out. */
				DatagramPacket recvPacket = new DatagramPacket(recvBuf,
						recvBuf.length);
				// Blocks for up to timeout ms; the timeout exception is caught below and ends the
				// loop, which is the normal way listening stops.
				socket.receive(recvPacket);
				/* Handle the printer's response. */
				byte[] data = recvPacket.getData();
				String msg = new String(data, "US-ASCII");
				// The reply text ends at the first zero byte; a reply with no zero byte makes
				// substring throw, which also ends listening.
				msg = msg.substring(0, msg.indexOf('\0'));
				Log.d(TAG, "Received response " + msg + " from " + recvPacket.getAddress().toString());
				// Deduplicates by sender address, so a printer that answers all six packets is
				// listed once, under the name from its first reply.
				if (!printerAddressList.contains(recvPacket.getAddress())) {
					printerNameList.add(msg);
					printerAddressList.add(recvPacket.getAddress());
				}
			} catch (Exception e) {
				return;
			}
		}
	}

}
