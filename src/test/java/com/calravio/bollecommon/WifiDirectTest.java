package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.ShadowWifiDirect.peer;

import android.content.Intent;

import com.calravio.bollephoto.Main;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowWifiDirect;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

	private ServiceController<P2PService> service;

	@After
	public void end() {
		// useP2P is static, so it is reset here for the tests that follow.
		SharedData.useP2P = false;
		if (service != null)
			service.destroy();
	}

	/**
	 * Replaces what the next search will report.
	 */
	private static void found(android.net.wifi.p2p.WifiP2pDevice... devices) {
		ShadowWifiDirect.peers.clear();
		ShadowWifiDirect.peers.addAll(Arrays.asList(devices));
	}

	// The service searches every 5 s: two brand peers, then none, then one among other devices.
	@Test
	public void connectsOnlyToTheOneBrandPeer() {
		// The shadow's counters are static, so they are reset before counting.
		ShadowWifiDirect.connects.clear();
		ShadowWifiDirect.peerLists = 0;
		found(peer("Pickit A", "02:00:00:00:00:01"), peer("Pickit B", "02:00:00:00:00:02"));
		SharedData.useP2P = true; // as an app of the brand that prints over Wi-Fi Direct sets it
		Main main = Jobs.start();
		// With useP2P set, Main starts P2PService; the test then runs that same intent.
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(P2PService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(P2PService.class, started).create().startCommand(0, 1);

		// Waiting for each search before changing the list makes each list seen by one search: two
		// brand peers, then no brand peer, then one.
		waitFor("the first search", () -> ShadowWifiDirect.peerLists == 1);
		found(peer("Living room TV", "02:00:00:00:00:03"));
		waitFor("the second search", () -> ShadowWifiDirect.peerLists == 2);
		found(peer("Living room TV", "02:00:00:00:00:03"), peer("Pickit C", "02:00:00:00:00:04"));
		waitFor("the third search", () -> ShadowWifiDirect.peerLists == 3);
		waitFor("a connect", () -> !ShadowWifiDirect.connects.isEmpty());

		// The two-peer search led to no connect; only the single Pickit C did.
		assertEquals(1, ShadowWifiDirect.connects.size());
		assertEquals("02:00:00:00:00:04", ShadowWifiDirect.connects.get(0).deviceAddress);
		assertEquals("Connecting to WiDi Pickit C", ShadowToast.getTextOfLatestToast());
	}

	// Stopped and started again, as when the app is closed and opened, the service searches again.
	@Test
	public void searchesAgainWhenStartedAnew() {
		ShadowWifiDirect.peerLists = 0;
		// An empty list, so no connect can happen.
		found();
		service = Robolectric.buildService(P2PService.class).create();
		waitFor("the first search", () -> ShadowWifiDirect.peerLists == 1);
		service.destroy();

		service = Robolectric.buildService(P2PService.class).create();
		// The count reaching 2 shows the new service searched again.
		waitFor("a search of the new service", () -> ShadowWifiDirect.peerLists == 2);
	}
}
