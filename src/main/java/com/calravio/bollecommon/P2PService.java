/*
 * Runs a background loop that looks for Wi-Fi Direct peers every five seconds and connects when
 * exactly one peer name contains brandName. onCreate builds the static P2PReceiver, registers it
 * for four P2P broadcasts and starts WiFiDiscoveryThread. onDestroy clears serviceActive to end
 * that loop, unregisters the receiver and destroys it. Each checkForDevices pass does nothing
 * while connected or connecting; otherwise it starts discovery, waits for the receiver's flag to
 * drop, rebuilds availableDevices and posts DISCOVERY_DONE. The main-thread handler connects to a
 * single match on DISCOVERY_DONE and shows the group owner address on WIDI_CONNECTED.
 */
package com.calravio.bollecommon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class P2PService extends Service {
	
	public static final int DISCOVERY_DONE = 0 ;
	public static final int WIDI_CONNECTED = 1 ;
	/**
	 * Peer names must contain this substring, case-sensitively, to be listed, while de-duplication
	 * below ignores case.
	 */
	public static String 					brandName = "Pickit" ;
	private final IBinder 					mBinder = new LocalBinder();
	private final IntentFilter   			intentFilter = new IntentFilter();
	/**
	 * Volatile so the discovery thread sees the false written by onDestroy and leaves its loop
	 * after the current pass.
	 */
	private volatile boolean				serviceActive = false ;
	public static P2PService				p2pService = null ;
	public static P2PReceiver				p2pReceiver = null ;
    
	/**
	 * Rebuilt by each pass on the discovery thread and read by the handler on the main thread.
	 */
	public static List<WiFiDevice>			availableDevices = new ArrayList<WiFiDevice>();
	WiFiDiscoveryThread						discoveryThread ;
	
    /**
     * Entries built in this class are always TYPE_WIDI with p2pDevice set; address is left null.
     */
    public class WiFiDevice {
    	public static final int TYPE_WIFI = 0 ;
    	public static final int TYPE_WIDI = 1 ;
    	public int 				deviceType = TYPE_WIFI ;
    	public String			deviceName ;
    	public InetAddress		address = null ;
    	public WifiP2pDevice	p2pDevice = null ;
    }
    
    public class LocalBinder extends Binder {
        P2PService getService() {
            return P2PService.this;
        }
    }

    @Override
    public void onCreate() {
        // Only the first instance sets up the static service, receiver and thread; an onCreate
        // while it lives leaves the existing ones in place. onDestroy clears them.
        if(p2pService == null )
        {
        	p2pService = this ;
        	serviceActive = true ;
        	p2pReceiver = new P2PReceiver(this);
        	
        	intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        	intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        	intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        	intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        	registerReceiver(p2pReceiver, intentFilter);
        	
        	discoveryThread = new WiFiDiscoveryThread() ;
        	discoveryThread.start() ;
        }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("P2PService", "Received start id " + startId + ": " + intent);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    	serviceActive = false ;    	  	
        Log.d("P2PService","Destroy called");
        // The receiver is unregistered before destroy, so no broadcast reaches it while destroy
        // releases its manager and channel.
        unregisterReceiver(p2pReceiver);
        p2pReceiver.destroy();
        p2pReceiver = null ;
        p2pService = null ;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
     
    public class WiFiDiscoveryThread extends Thread {
		public void run(){
			// The flag is checked only between passes, and a thrown exception is printed without
			// ending the loop.
			while(serviceActive){
				try {
					P2PService.p2pService.checkForDevices() ;
					Thread.sleep(5000) ;
				} catch (Exception e) {
					e.printStackTrace();
				}     	
			}
		}
	}
    
    public void checkForDevices() {

		try	{
			
			// A non-null address means this device already joined a group as client, so no scan is
			// needed.
			if( p2pReceiver.getGroupOwnerAddress() != null){
    			Log.d("P2PService","P2P Already connected");
    			return ;
    		}
			
			if( p2pReceiver.isConnectionInProgress()){
       			Log.d("P2PService","Connecting...");
				return ;
    		}
			
			Log.d("P2PService","Checking WiFi devices");

			WifiManager wifi = (WifiManager)p2pService.getSystemService(Context.WIFI_SERVICE);
			new WiFiHandler(wifi) ;

			if( p2pReceiver.getGroupOwnerAddress() == null) {
    			p2pReceiver.startDiscovery();
    		}
			
			// wait until the peer list listener reports the discovery result
			while(p2pReceiver.getDiscoveryStatus() == true){
				Thread.sleep(100) ;
			}

			// Cleared before rebuilding, so a pass with no matches leaves the list empty and the
			// handler connects to nothing.
			availableDevices.clear() ;

    		if( p2pReceiver.getGroupOwnerAddress() == null) {
		    	for (int i = 0; i < p2pReceiver.peers.size(); i++) {
		    		WiFiDevice device = new WiFiDevice() ;
		    		device.deviceType = WiFiDevice.TYPE_WIDI ;
		    		WifiP2pDevice p2pDevice = p2pReceiver.peers.get(i) ;
		    		// A WiFiDevice is allocated for every peer, but only name matches are added.
		    		if (p2pDevice.deviceName.contains(brandName)){
		    			boolean deviceAlreadyPresentInWiFiList = false;
		    			// Linear scan for an existing entry whose name matches ignoring case: for
		    			// peers "xBrandA" and "XBRANDA" in that order, only the first is kept.
		    			for(int j=0; j<availableDevices.size(); j++)
		    			{
		    				if( availableDevices.get(j).deviceName.equalsIgnoreCase(p2pDevice.deviceName) )
		    				{
		    					deviceAlreadyPresentInWiFiList = true;
		    					break;
		    				}
		    			}
		    			
		    			if(deviceAlreadyPresentInWiFiList == false){
				    		device.deviceName = p2pDevice.deviceName ;
				    		device.p2pDevice = p2pDevice ;
				    		availableDevices.add(device) ;
		    			}
		    		}
		    	}
    		}
    		
    		// Posted even when nothing matched, so the handler logs a zero count.
    		handler.sendEmptyMessage(DISCOVERY_DONE) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A Handler built without a looper binds to the constructing thread's looper; this field
     * initializes when the service is instantiated on the main thread, so messages from the
     * discovery thread run there.
     */
    public Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		if( msg.what == DISCOVERY_DONE ){
	    		String deviceString = "" ;
	    		for(int i = 0; i < availableDevices.size(); i++) {
	    			WiFiDevice device = availableDevices.get(i) ;
	    			deviceString += "Type: " + device.deviceType + " Name: " + device.deviceName +"\r\n" ;
	    		}
	    		
	    		Log.d("P2PService","Found "+ availableDevices.size() + " devices:");
	    		Log.d("P2PService",deviceString);
	
	    	    // Connects only when the list holds exactly one entry: with two matching peers,
	    	    // the size is 2 and nothing happens beyond logging.
	    	    if(availableDevices.size() == 1 && availableDevices.get(0).deviceType == WiFiDevice.TYPE_WIDI) {
	    	    	Toast.makeText(P2PService.p2pService, "Connecting to WiDi " +  availableDevices.get(0).p2pDevice.deviceName, Toast.LENGTH_LONG).show();
	    	    	p2pReceiver.startConnect( availableDevices.get(0).p2pDevice );
	    	    }
    		}
    		else if(msg.what == WIDI_CONNECTED) {
    			
                InetAddress groupOwnerAddress = P2PService.p2pReceiver.getGroupOwnerAddress();

                // No toast appears when the connection info has not been stored yet.
                if( groupOwnerAddress  != null ) {
                	Toast.makeText(P2PService.p2pService,"WiDi Connected " + groupOwnerAddress.toString(), Toast.LENGTH_LONG).show();                                                    
                }

    		}
    	}
	};
}
