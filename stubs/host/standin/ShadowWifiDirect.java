// Stand-in for the Wi-Fi Direct (P2P) framework service and the peers around the phone, which
// aren't here: Robolectric's WifiP2pManager shadow answers connect but not a peer search, so this
// adds discoverPeers and requestPeers over a list of peers the test sets (and stopPeerDiscovery), and
// keeps each connect.
package standin;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {

	/** The peers a search finds. */
	public static final List<WifiP2pDevice> peers = new CopyOnWriteArrayList<>();
	/** Every connect asked for, in order. */
	public static final List<WifiP2pConfig> connects = new CopyOnWriteArrayList<>();
	/** How many peer lists were answered. */
	public static volatile int peerLists;

	public static WifiP2pDevice peer(String name, String address) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		return device;
	}

	/** The search starts at once; answers come on the main thread, as the framework's do. */
	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		// No WIFI_P2P_PEERS_CHANGED_ACTION is ever broadcast here, unlike the framework once peers
		// are found, so peers come only from requestPeers.
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			WifiP2pDeviceList list = new WifiP2pDeviceList();
			for (WifiP2pDevice device : peers)
				ReflectionHelpers.callInstanceMethod(list, "update", ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class, device));
			listener.onPeersAvailable(list);
			peerLists++;
		});
	}

	@Override
	@Implementation
	protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		connects.add(config);
		super.connect(c, config, listener);
	}
}
