/*
 * Runs one printer-connection session: startConnection builds a status dialog, takes a screen wake
 * lock and starts a background server thread. That thread either binds a local ServerSocket on the
 * first free port from 56065 to 56965 in steps of 100, or, once a WiFi printer was picked,
 * connects out to it. It then loops, polling accessories, running a single WiFi printer search and
 * handing each accepted socket to a ClientHandler. Any thread changes the dialog by setting the
 * static alertTitle, alertMessage, alertButtonText and animation fields and posting runnable to
 * refresh. Dismissing the dialog runs terminate and close, which stop the client, join the server
 * thread and report codes 1 and 2 to resultHandler.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Connection {
	/**
	 * Selects what runnable draws: 0 hides the image, list and progress bar; ANIMATION_PRINTING
	 * (1) and 6 to 16 pick a drawable; any other value, such as 25, leaves the views as they are.
	 */
	static int animation;

	static ImageView imgConnect;
	public int numCopies;

	public Dialog alertDialog;
	public static TextView alertTitleView;
	public static TextView alertMessageView;
	/**
	 * Port that startClient connects to; startConnection switches it to 56067 when
	 * SharedData.useP2P is set.
	 */
	int printerPort = 631;
	private PowerManager.WakeLock wl;
	public static Context context;
	public static Handler resultHandler;
	int firmwareMajorVersion = 0;
	int firmwareMinorVersion = 0;
	int printerType = -1;
	public static String alertTitle;
	public static String alertMessage;
	public static String alertButtonText;
	public static String alertTimer;
	public static Handler refresh;
	public static Runnable runnable;
	static final int FIRMWARE_MAJOR_VERSION_CNXN = 3;
	static final int FIRMWARE_MINOR_VERSION_CNXN = 79;
	static final int FIRMWARE_MAJOR_VERSION_TAK = 1;
	static final int FIRMWARE_MINOR_VERSION_TAK = 91;
	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	public static int FIRMWARE_MINOR_VERSION_MRVL = 0;
	public static int FIRMWARE_MRVL_CHECKSUM = 31276;
	static final int ANIMATION_PRINTING = 1;
	/**
	 * Filled by prepareUpdateFirmware from an asset chosen by printer type.
	 */
	public static byte[] firmwareData = null;
	public static int waitingtime = 0;
	public static boolean alertActive = false;
	public static AnimationDrawable frameAni;
	/**
	 * Set to this by startConnection and cleared by terminate and destroy; terminate closes
	 * through this field, so when it is already null that close is skipped by the caught
	 * exception.
	 */
	static Connection conn = null;
	public boolean idphotoMode = false;
	public ServerSocket server = null;
	public byte[] fileData = null;
	public int paperCountCalculated = 0;
	public int paperCountCounted = 0;
	public int paperValue = 0;
	public int panoramaMode = 0;
	public int panoramaSize1 = 0;
	public int panoramaSize2 = 0;
	public int panoramaSize3 = 0;
	ClientHandler client = null;
	public static int failPaperLoadCount = 0;
	public static boolean DoneClicked = false;
	public boolean WifiSetDone = false;
	public boolean WifiFail = false;
	public boolean wifienaset =true;
	public boolean wifionlist =false;
	public boolean  saveBtnPress =false;
	public boolean saveBtnPress1=false;
	public boolean TESTIMAGE =false;
	public boolean isComplete = false;
	boolean printStarted = false;
	public boolean printComplete = false;
	public boolean clientActive = false;
	public boolean updateFirmware = false;
	public boolean connection_print = false;
	public boolean onlyUpdate = false;
	public boolean onlyCheckFW = false;
	public boolean multiplePrintMode = false;
	public int multiplePrintTotalPrints = 0;
	public int multiplePrintCompletedPrints = 0;
	public boolean dataReady = true;
	Thread serverThread;
	public static boolean multiprintON = false;
	public static boolean showCartridgeReplaceConfirmPopup = false;



	/**
	 * Only stores the text; it appears on the button the next time runnable is posted.
	 */
	public static void updateButtonText(String text)
	{
		alertButtonText = text;
	}

	/**
	 * Stores the text without posting runnable.
	 */
	public static void updateCountDownTimer(String text)
	{
		alertTimer = text;
	}

	/**
	 * Resets animation to 0, so the posted runnable hides the image, list and progress bar unless
	 * a WiFi printer list is pending; before startConnection has set refresh, the post throws and
	 * the error is only logged.
	 */
	public static void updateTitle(String title, String message)
	{
		try
		{
			alertTitle = title;
			alertMessage = message;
			animation = 0;
			refresh.post(runnable);
		}
		catch (Exception e)
		{
			Log.v("androidadbtest", "Update title error: "+e.toString());
		}
	}

	/**
	 * Same as the two-argument form, but the given code selects the image that runnable shows.
	 */
	public static void updateTitle(String title, String message, int animation)
	{
		try
		{
			alertTitle = title;
			alertMessage = message;
			Connection.animation = animation;
			refresh.post(runnable);
		}

		catch (Exception e)
		{
			Log.v("androidadbtest", "Update title error: "+e.toString());
		}

	}
	WiFiHandler wifiHandler;
	wifiset wifisetforADB;
	String printers[];
	ProgressBar progressbar1;

	/**
	 * Steps run in order: publish this as conn, build the dialog and runnable, attach listeners,
	 * show, take the wake lock and only then start the server thread, so every update the thread
	 * posts finds its views and runnable in place.
	 */
	public void startConnection(Activity parent, Handler resultHandler)
	{
		conn = this;
		alertActive = true;

		if(SharedData.useP2P)
			printerPort = 56067;

		// Message 0 ends the session only in multiple-print mode after printComplete; close stops
		// everything and 0 is passed on to the caller's handler.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0 && multiplePrintMode && printComplete)
				{
					close();
					resultHandler.sendEmptyMessage(0);
				}
			}
		};

		context = parent.getBaseContext();

		Connection.resultHandler = resultHandler;

		alertButtonText = context.getString(R.string.cancel);

		alertDialog = new Dialog(parent);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.connection);
		android.view.WindowManager.LayoutParams WMLP = alertDialog.getWindow().getAttributes();
		WMLP.x = 0;
		// A negative y moves the dialog 90 pixels up from its default centred place.
		WMLP.y = -90;
		alertDialog.getWindow().setAttributes(WMLP);
		alertDialog.setContentView(R.layout.connection);
		alertDialog.setCancelable(true);
		progressbar1 = (ProgressBar)alertDialog.findViewById(R.id.progressBsss);

		final ListView printerList = (ListView)alertDialog.findViewById(R.id.wifi_listview);

		imgConnect = (ImageView)alertDialog.findViewById(R.id.connection_connect_image);
		alertTitleView = (TextView)alertDialog.findViewById(R.id.connection_title);
		alertMessageView = (TextView)alertDialog.findViewById(R.id.connection_message);
		// After a save, both WiFi flags are cleared so startServer binds the local server, and
		// saveBtnPress1 keeps the server loop from starting a WiFi search.
		if(saveBtnPress==true)
		{
			tryingWifi = false;
			startedWifi = false;
			saveBtnPress=false;
			this.saveBtnPress1=true;

			imgConnect.setVisibility(View.VISIBLE);
			imgConnect.setImageBitmap(null);
			imgConnect.setBackgroundResource(R.drawable.connectdock_anim);
			frameAni = ((AnimationDrawable) imgConnect.getBackground());

			imgConnect.post(new Runnable() {
				@Override
				public void run() {
					if (frameAni != null)
						frameAni.start();
				}
			});

			alertTitleView.setText(context.getString(R.string.connect_the_device));
			alertMessageView.setText("");
		}
		else
		{
			// With WiFi off nothing is set here; the connect-device prompt with code 9 is posted
			// further down.
			if(SharedData.wifiEnabled)
			{
				saveBtnPress1=false;
				progressbar1.setVisibility(View.VISIBLE);
				imgConnect.setVisibility(View.VISIBLE);
				imgConnect.setImageBitmap(null);
				imgConnect.setBackgroundResource(R.drawable.connect2);
				alertTitleView.setText(context.getString(R.string.waiting));
				alertMessageView.setText("...");
			}
		}

		final Button cancelButton = (Button)alertDialog.findViewById(R.id.connection_cancel_button);
		refresh = new Handler();
		// Runs on the thread that called startConnection, the only one that touches the views;
		// every other method reaches the dialog by setting the static fields and posting this
		// runnable.
		runnable =new Runnable()
		{

			@Override
			public void run()
			{
				alertTitleView.setText(alertTitle);
				alertMessageView.setText(alertMessage);
				
				// An empty button text hides the cancel button, so a step can remove it by calling
				// updateButtonText("").
				if (alertButtonText.contentEquals(""))
					cancelButton.setVisibility(View.INVISIBLE);
				else
				{
					cancelButton.setVisibility(View.VISIBLE);
					cancelButton.setText(alertButtonText);
					System.gc();
				}
				
				// While a searched printer list waits for a choice, the list replaces the image
				// and the method returns before the animation switch.
				if (tryingWifi)
				{
					imgConnect.setVisibility(View.GONE);
					wifionlist=true;
					// The adapter gets its own copy of the names, built by the server thread in
					// printerNameList order.
					String[] temp = new String[printers.length];
					for (int i = 0; i < temp.length; i++)
					{
						temp[i] = printers[i];
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.drawable.list_view, temp);
					printerList.setAdapter(adapter);
					printerList.setVisibility(View.VISIBLE);
					printerList.setItemsCanFocus(true);

					printerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
						{
							Log.v("bolle", "Selected printer");

							try
							{
								// A row's position equals its index in printerNameList, so the
								// same index picks that printer's address from printerAddressList.
								printerAddress = wifiHandler.printerAddressList.get(arg2);
								// The connect runs on its own thread: the UI thread may not open sockets.
								new Thread()
								{
									@Override
									public void run()
									{
										startClient();
									}
								}.start();
							}
							catch (Exception e)
							{
								Log.v("tryingWifi", "False in execpetion");
								startedWifi = false;
							}

							// Cleared so the next post reaches the animation switch; code 25
							// matches no branch there, so the views stay as they are while the
							// connection is made.
							tryingWifi = false;

							updateTitle(context.getString(R.string.waiting),"",25);
						}
					});
					return;
				}
				
				if(animation == 0)
				{
					imgConnect.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					progressbar1.setVisibility(View.GONE);
				}
				else if (animation == ANIMATION_PRINTING)
				{
					progressbar1.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					imgConnect.clearAnimation();
					imgConnect.setBackgroundResource(R.drawable.printing_anim);
					frameAni = ((AnimationDrawable) imgConnect.getBackground());
					frameAni.start();
				}
				else if (animation == 6)
				{
					progressbar1.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.clearAnimation();

					// Clearing the background first releases the previous drawable before the new
					// animation is set.
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.transfer_anim);
					frameAni = ((AnimationDrawable) imgConnect.getBackground());

					// Starting is put on the image's own message queue, so it runs after the new
					// background has been set and the view has handled its pending work.
					imgConnect.post(new Runnable()
					{
						@Override
						public void run() {
							if (frameAni != null)
								frameAni.start();
						}
					});
				}
				else if (animation == 7)
				{
					progressbar1.setVisibility(View.GONE);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.clearAnimation();
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.cart_change_anim);
					// This local variable shadows the static frameAni, which keeps pointing at the
					// previous animation.
					final AnimationDrawable frameAni = ((AnimationDrawable) imgConnect.getBackground());

					imgConnect.post(new Runnable()
					{
						@Override
						public void run() {
							if (frameAni != null) {
								frameAni.start();
							}
						}
					});
				}
				else if (animation == 8)
				{
					progressbar1.setVisibility(View.GONE);
					imgConnect.setBackgroundResource(R.drawable.printing3);
					imgConnect.setVisibility(View.VISIBLE);
				}

				else if (animation == 9)
				{
					printerList.setVisibility(View.GONE);
					progressbar1.setVisibility(View.GONE);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.setImageBitmap(null);
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.connectdock_anim);
					frameAni = ((AnimationDrawable) imgConnect.getBackground());

					imgConnect.post(new Runnable()
					{
						@Override
						public void run() {
							if (frameAni != null)
								frameAni.start();
						}
					});

				}
				else if(animation ==10)
				{
					// The image ends up visible; it is hidden and shown again around the
					// background change.
					imgConnect.setVisibility(View.GONE);
					progressbar1.setVisibility(View.GONE);
					imgConnect.setBackgroundResource(R.drawable.wifi1sucess);
					imgConnect.setVisibility(View.VISIBLE);
				}
				else if(animation ==11)
				{
					progressbar1.setVisibility(View.GONE);
					imgConnect.setBackgroundResource(R.drawable.pop_wifi_4error);
					imgConnect.setVisibility(View.VISIBLE);
				}
				else if(animation ==12)
				{
					progressbar1.setVisibility(View.VISIBLE);
					imgConnect.setBackgroundResource(R.drawable.connect3);
					imgConnect.setVisibility(View.VISIBLE);
				}
				else if(animation ==13)
				{
					progressbar1.setVisibility(View.GONE);
					imgConnect.setBackgroundResource(R.drawable.connect3);
					imgConnect.setVisibility(View.VISIBLE);
				}
				else if(animation ==14)
				{
					progressbar1.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					imgConnect.setImageBitmap(null);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.setBackgroundResource(R.drawable.connect3);
				}
				else if(animation ==15)
				{
					progressbar1.setVisibility(View.GONE);
					printerList.setVisibility(View.GONE);
					imgConnect.setImageBitmap(null);
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.wifi_printing3);
					imgConnect.setVisibility(View.VISIBLE);
				}
				else if (animation == 16)
				{
					printerList.setVisibility(View.GONE);
					progressbar1.setVisibility(View.GONE);
					imgConnect.setVisibility(View.VISIBLE);
					imgConnect.setImageBitmap(null);
					imgConnect.setBackgroundResource(0);
					imgConnect.setBackgroundResource(R.drawable.wificonnect_anim);
					frameAni = ((AnimationDrawable) imgConnect.getBackground());

					imgConnect.post(new Runnable()
					{
						@Override
						public void run() {
							if (frameAni != null)
								frameAni.start();
						}
					});
				}


			}
		};

		// Without WiFi the user is told to connect the device, shown with code 9.
		if(!SharedData.wifiEnabled)
			updateTitle(context.getString(R.string.connect_the_device),context.getString(R.string.connect_device_start_printing),9);

		// Cancel only clears alertActive; the dismiss that follows a cancel runs the real teardown
		// below.
		alertDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				Log.d("test","cancelling");
				alertActive = false;
			}
		});
		// Every exit path ends here: terminate stops the session and the wake lock is released if
		// still held.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				Log.d("test","dismissing");
				terminate();

				if(wl.isHeld())
					wl.release();
			}
		});

		// In update-only mode no dialog is shown, but the wake lock and the server thread are
		// still started.
		if(!onlyUpdate)
			alertDialog.show();

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// After a cartridge swap the button acts as resume: the running client is told to
				// send a resume and the button becomes Done with code 6.
				if(resumePrintAfterInsertCartridge)
				{
					resumePrintAfterInsertCartridge = false;
					if(client!=null)
						client.sendResume = true;

					updateButtonText(context.getString(R.string.done));
					updateTitle(context.getString(R.string.wait),"",6);

					Log.d("test", "Resume print");
				}
				else
				{
					// All three branches dismiss; only WifiSetDone is reset on the way.
					if(tryingWifi)
					{
						alertDialog.dismiss();
					}
					else if(WifiSetDone)
					{
						WifiSetDone = false;
						alertDialog.dismiss();
					}
					else
					{
						alertDialog.dismiss();
					}
				}
			}
		});

		failPaperLoadCount = 0;

		try
		{
			// FULL_WAKE_LOCK keeps the screen fully on for the whole session, until the dismiss
			// listener or terminate releases it.
			wl = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
			wl.acquire();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		startServer();
	}

	/**
	 * Closes the accessory link and ends the session even when no dialog was shown, then forgets
	 * the current instance.
	 */
	public void destroy()
	{
		Log.d("test","destroying");
		AccessoryHandler.close();

		terminate();

		// A screen that stops while its print data is still prepared ends a connection that
		// never started, so it has no dialog yet.
		if (alertDialog != null)
			alertDialog.dismiss();
		conn = null;
	}

	/**
	 * Stops the current session through conn, then sends 2 to resultHandler to report the end;
	 * exceptions from either step are swallowed, so it can run more than once, as destroy followed
	 * by the dismiss listener does.
	 */
	void terminate()
	{
		try
		{
			Log.d("test","terminating");
			conn.close();

			if(wl.isHeld())
				wl.release();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			resultHandler.sendEmptyMessage(2);
		}
		catch (Exception e)
		{

		}

		alertActive = false;

		conn = null;
	}

	/**
	 * Sets isComplete first so the server loop exits: its accept times out every 1000 ms and
	 * rechecks the flag, letting the join below return. The socket is closed only after the thread
	 * has ended, and 1 is sent to resultHandler only if printing had started. A null client throws
	 * at the first step and skips forceStop.
	 */
	void close()
	{
		try
		{
			isComplete = true;

			AccessoryHandler.close();

			Log.d("test","close()");
			try
			{
				client.stopThread = true;
				client.forceStop();
				Log.d("test","waiting for client join...");
				client = null;
			}
			catch (Exception e)
			{

			}
			try
			{
				serverThread.join();
			}
			catch (Exception e)
			{
			}

			if(server!=null)
				server.close();
			server = null;
			fileData = null;
			if (printStarted)
			{
				resultHandler.sendEmptyMessage(1);
			}
			serverThread = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A lighter stop: marks the session complete and asks the client to stop, without joining
	 * threads, closing the socket or sending a result.
	 */
	void close1()
	{
		try {
			isComplete = true;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try
		{
			client.stopThread = true;
			client = null;
		}
		catch (Exception e)
		{

		}
	}




	/**
	 * Chooses the image by type: 0 gives firmware_tak, any other value below 5 (negatives
	 * included) firmware_cnxn, 5 to 19 firmware_cnxn_1650, and 20 or more firmware_mrvl; for
	 * example type 12 loads firmware_cnxn_1650.png.
	 */
	public void prepareUpdateFirmware(byte printerType)
	{
		InputStream iis;
		AssetManager assetManager = SharedData.main.getAssets();
		try
		{
			if(printerType == 0)
			{
				iis = assetManager.open("firmware_tak.png");
			}
			else if(printerType < 5)
			{
				iis = assetManager.open("firmware_cnxn.png");
			}
			else if(printerType < 20)
			{
				iis = assetManager.open("firmware_cnxn_1650.png");
			}
			else
			{
				iis = assetManager.open("firmware_mrvl.png");
			}

			// The buffer is sized from available() and filled by a single read; updateFirmware is
			// set only when no IOException was thrown.
			int size = iis.available();
			firmwareData = new byte[size];

			iis.read(firmwareData);
			iis.close();

			updateFirmware = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the success image (code 8) and turns the button into Done.
	 */
	public void finishedMultiplePrint()
	{
		updateTitle(context.getString(R.string.success),"",8);
		updateButtonText(context.getString(R.string.done));
	}

	public Handler handler = null;
	/**
	 * Resets the completion flags so a restarted session's loop runs again.
	 */
	public void startServer()
	{
		isComplete = false;
		printStarted = false;
		printComplete = false;
		serverThread = new Thread()
		{
			@Override
			public void run()
			{
				// Without a picked WiFi printer the app listens for the printer; after a pick it
				// waits one second and connects out instead.
				if(!startedWifi)
				{
					AccessoryHandler.registerPermission();

					try
					{
						// Try successive ports until one can be bound
						int serverPort = 56065;
						boolean connected = false;
						isComplete = false;
						client = null;
						while (!connected) {
							try {
								server = new ServerSocket(serverPort);
								server.setSoTimeout(1000);
								connected = true;
							} catch (Exception e) {
								// Each failed bind moves 100 ports up: 56065, 56165 and so on to
								// 56965, ten tries; a failure at 56965 gives 57065, which shows
								// the error and ends the session.
								serverPort += 100;
								if (serverPort > 56965) {
									updateTitle(e.toString(), "");
									isComplete = true;
									connected = true;
								}
							}
							Thread.sleep(1);
						}
					}
					catch (Exception e)
					{
						updateTitle(e.toString(), "");
						isComplete = true;
					}
				}
				else
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					startClient();
				}

				try
				{
					long start = System.currentTimeMillis();

					// Runs until close or a finished print; each pass polls accessories, may run
					// the WiFi search, then waits up to one second for a connection.
					while (!isComplete && !printComplete)
					{
						try
						{
							if(!clientActive)
							{
								AccessoryHandler.checkAccessories();

								if (AccessoryHandler.running())
								{
									AccessoryHandler.connectToServer();
								}
							}

							if(SharedData.wifiEnabled)
							{
								// The search waits until 500 ms after the loop began, or starts at
								// once for P2P, and only while no client is active and no search
								// has been made or chosen.
								if (!clientActive && !startedWifi && !saveBtnPress1 && !stopWifiSearch && (System.currentTimeMillis() - start > 500 || SharedData.useP2P)) {
									boolean useOldWiFiSearch = true;
									if (useOldWiFiSearch) {
										if (numWifiTries == 0) {
											updateTitle(context.getString(R.string.search_wifi_printer), context.getString(R.string.wait), 15);

											wifiHandler = new WiFiHandler((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

											if (SharedData.useP2P) {
												// For P2P a general search runs first, then one
												// aimed at the group owner when its address is
												// known.
												wifiHandler.start(null);
												if (P2PService.p2pReceiver.getGroupOwnerAddress() != null)
													wifiHandler.start(P2PService.p2pReceiver.getGroupOwnerAddress());
											} else {
												wifiHandler.start(null);
											}
										}

										numWifiTries++;

										// The count is at least 1 right after the increment, so
										// the lists are read as soon as start returns and
										// stopWifiSearch ends all further searches for this
										// instance.
										if (numWifiTries > 0) {
											stopWifiSearch = true;
											if (wifiHandler.printerAddressList.size() > 0) {
												printers = new String[wifiHandler.printerNameList.size()];
												for (int i = 0; i < wifiHandler.printerNameList.size(); i++) {
													printers[i] = wifiHandler.printerNameList.get(i);
													// Flags and title are set once, on the last name, so
													// runnable shows the complete list.
													if (i == wifiHandler.printerNameList.size() - 1) {
														startedWifi = true;
														tryingWifi = true;
														updateTitle(context.getString(R.string.waiting), "");

													}
												}
											} else {
												if (SharedData.useP2P) {
													updateTitle(context.getString(R.string.connect_the_device), context.getString(R.string.wifi_not_available), 16);
												} else
													updateTitle(context.getString(R.string.connect_the_device), context.getString(R.string.wifi_not_available), 9);
											}
										}
									}
									start = System.currentTimeMillis();
								}
							}

							// Throws SocketTimeoutException after 1000 ms; that is caught just
							// below so the loop can recheck its flags.
							Socket clientSocket = server.accept();
							// A new connection replaces the active client, whose thread is stopped
							// and joined first.
							if(clientActive)
							{
								client.stopThread = true;
								client.join();
							}

							// A connection that arrives while a WiFi list is shown closes the list
							// on the next post.
							startedWifi = false;
							tryingWifi = false;
							try
							{
								updateTitle(context.getString(R.string.wait),"",9);
							}
							catch (Exception e) {}

							client = new ClientHandler(clientSocket,Connection.this);
							client.start();
							clientActive = true;
						}
						catch(SocketTimeoutException e)
						{

						}
						Thread.sleep(1);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		serverThread.start();
	}

	InetAddress printerAddress;
	/**
	 * Connects to the chosen printer; the loop body sets clientActive, so at most one socket is
	 * opened per call. Any failure, such as a refused connection, sets isComplete, which also ends
	 * the server loop.
	 */
	public void startClient()
	{
		try
		{
			client = null;
			while (!isComplete && !printComplete && !clientActive)
			{
				Socket clientSocket = new Socket(printerAddress, printerPort);
				client = new ClientHandler(clientSocket, Connection.this);
				client.start();
				clientActive = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			isComplete = true;
		}
	}

	/**
	 * Counts WiFi searches; together with stopWifiSearch it limits this instance to one search.
	 */
	int numWifiTries = 0;
	boolean stopWifiSearch = false;
	public boolean startedWifi = false;
	boolean tryingWifi = false;
	/**
	 * When set, the cancel button sends a resume to the client instead of closing the dialog.
	 */
	boolean resumePrintAfterInsertCartridge = false;
}
