/*
 * Handles Wi-Fi Direct peer discovery and connection requests, and stores the reported peers in
 * the package-visible peers list. The constructor opens a WifiP2pManager channel on the main
 * looper. startDiscovery and startConnect raise discoveryInProgress and connectionInProgress
 * before their asynchronous requests, and callbacks or connection-change broadcasts lower them
 * again, so another thread can poll the flags. When a broadcast reports a connected network,
 * onReceive requests connection info and posts WIDI_CONNECTED to the service handler.
 * onConnectionInfoAvailable then records the group owner address, but only if this device joined
 * as a client. destroy stops discovery and drops the manager, channel and context.
 */
package com.calravio.bollecommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class P2PReceiver extends BroadcastReceiver implements WifiP2pManager.ConnectionInfoListener
{
	private WifiP2pManager  manager ;
    private WifiP2pManager.Channel channel ;
    List<WifiP2pDevice>		peers = new ArrayList<WifiP2pDevice>();
    private InetAddress		groupOwnerAddress ;
    private Context			context ;
    private boolean			connectionInProgress = false ;
    /**
     * Volatile because a separate thread polls this flag in a sleep loop, while main-looper
     * callbacks clear it.
     */
    private volatile boolean	discoveryInProgress	 = false ;
    private boolean			discoveryStarted	 = false ;
    
    public P2PReceiver(Context context) {
        this.context = context ;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Because the channel is bound to the main looper, every listener callback in this class
        // runs on the main thread; the null argument registers no channel-disconnect listener.
        channel = manager.initialize(context, context.getMainLooper(), null);
 	}
    
    public boolean getDiscoveryStatus(){
    	return discoveryInProgress ;
    }
    
    public boolean isConnectionInProgress() {
 			return connectionInProgress ;
     	}

    public InetAddress getGroupOwnerAddress() {
    	return groupOwnerAddress ;
    }

    public void destroy() {
        if (manager != null && channel != null) {
            // The references are cleared inside both callbacks, so they are dropped whether
            // stopping succeeds or fails, and they stay usable until the callback runs.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                	manager = null ;
                	channel = null ;
                	context = null;
                }

                @Override
                public void onFailure(int reasonCode) {
                	manager = null;
                	channel = null;
                	context = null ;
                }
            });
        }
    }
    
    public void startDiscovery(){
    	// Raised before the request so a caller polling getDiscoveryStatus waits from this point;
    	// only onPeersAvailable or a discovery failure lowers it.
    	discoveryInProgress = true ;
    	
    	// While discoveryStarted is false, a fresh discoverPeers request is issued; otherwise only
    	// the current peer list is re-requested.
    	if(discoveryStarted == false) {
	    	manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
	            @Override
	            public void onSuccess() {
	                // destroy may have nulled manager before this callback runs.
	                if(manager != null)
	                	manager.requestPeers(channel, peerListListener);
	                
	            	connectionInProgress = false ;
	            }
	
	            @Override
	            public void onFailure(int reasonCode) {
	                Log.d("test","WiDi No Peers");
	                // Clearing peers and both flags lets a waiting poller finish with an empty
	                // list instead of stale peers.
	                peers.clear();
	                discoveryInProgress = false ;
	                connectionInProgress = false ;
	            }
	        });
    	}
    	else if( manager != null){
    		manager.requestPeers(channel, peerListListener);
    	}
    }
    
    /**
     * Replaces the whole peer list with the framework's current snapshot and ends the discovery
     * wait; both discovery success and PEERS_CHANGED broadcasts lead here.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
        	
        	peers.clear();
            peers.addAll(peerList.getDeviceList());
            
            discoveryInProgress = false ;
        }
    };    

    public void startConnect(WifiP2pDevice device){
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // Intent 0 is the lowest on the 0–15 scale, asking for the peer to become group owner;
        // onConnectionInfoAvailable keeps an address only when this device is not the owner.
        config.groupOwnerIntent = 0 ;
        config.wps.pin      = "12345678" ;
        // onSuccess leaves this set because it only means the request was accepted; the flag drops
        // on failure below or on the next CONNECTION_CHANGED broadcast.
        connectionInProgress = true ;
        
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() { }

            @Override
            public void onFailure(int reason) {
            	connectionInProgress = false ;
                Log.d("test","WiDi Connect failed");
            }
        });    	
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();

		 if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			 intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
		 } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
		  // Call WifiP2pManager.requestPeers() to get a list of current peers
			 manager.requestPeers(channel, peerListListener);
		 } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
		  // Respond to new connection or disconnections
			 connectionInProgress = false ;
			 // Every connection change resets both values; the address returns only when
			 // connection info later reports a formed group with this device as client.
			 groupOwnerAddress = null ;
			 
			 if(manager != null){
				 NetworkInfo networkInfo = (NetworkInfo) intent
				   .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				 Log.d("test","WIFI_P2P_CONNECTION_CHANGED_ACTION" + networkInfo.isConnected());
				 
				 if (networkInfo.isConnected()) {
					 // The result arrives asynchronously in onConnectionInfoAvailable, but the
					 // message is posted right away, so the handler reads whatever address is
					 // stored at that moment.
					 manager.requestConnectionInfo(channel, this);
					 P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CONNECTED) ;
				 }
			 }
		 } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
		 }
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		groupOwnerAddress = null ;
		// If this device is group owner or no group formed, the address stays null.
		if (info.groupFormed && !info.isGroupOwner) {
			groupOwnerAddress = info.groupOwnerAddress;
	    }
	}
}
