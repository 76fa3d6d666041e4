/*
 * Reacts to broadcasts, and does nothing on API 17 or later. An action containing INSTALL_REFERRER
 * posts a notification that opens this app's Main screen. Any other action starts a background
 * thread that binds a fixed local port and uses Connection to learn the printer type within about
 * one second. It then launches, via tryLaunch, the first companion app that starts for that type.
 * The static Connection.conn is shared state, and the probe runs only while it is null.
 */
package com.calravio.bollecommon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.ServerSocket;
import java.util.Date;

public class ReferrerReceiver extends BroadcastReceiver {

	/**
	 * Starts the activity com.calravio.bollephoto.Main inside the given package. It returns false
	 * when the start throws, for example when that package is not installed, so the callers can
	 * try the next candidate.
	 */
	public static boolean tryLaunch(Context context, String app)
	{
		boolean done = false;
		try{
            Intent i = new Intent();
            i.setClassName(app, "com.calravio.bollephoto.Main");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            done = true;
		}catch(Exception ee) {}
		return done;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The action is matched by substring, so any action containing INSTALL_REFERRER takes this
		// branch.
		if(intent.getAction().contains("INSTALL_REFERRER"))
		{
			if(Build.VERSION.SDK_INT < 17)
			{
				showNotification(context);
			}
		}
		else
		{
			if(Build.VERSION.SDK_INT < 17)
			{
				// onReceive runs on the main thread, so the socket and the polling loop run on a
				// new thread and onReceive returns at once.
				Thread serverThread = new Thread()
	    		{
	    				        	
	    			@Override
					public void run()
					{
						try
						{
							int serverPort = 57065;
							// Here the socket is only opened, given a timeout and closed. If the
							// port is already bound, the constructor throws and the catch below
							// logs it, so no probe runs.
							ServerSocket server = new ServerSocket(serverPort);
							server.setSoTimeout(1000);
							Log.d("test","server open: " + context.getPackageName());							
							// The new Connection is stored in the shared Connection.conn before
							// startServer, with onlyCheckFW set to true.
							if(Connection.conn == null)
							{
								Connection conn = new Connection();
								Connection.conn = conn;
								conn.onlyCheckFW = true;
								conn.startServer();
								
								// Polls printComplete about every millisecond and stops when it is
								// set or once 1000 ms have passed; for example, a reply at 300 ms
								// exits then, and no reply exits at about 1000 ms.
								long startTime = new Date().getTime();
								while(true)
				    			{
				    				boolean done = conn.printComplete;
				    				if(done)
				    				{
				    					Log.d("test","Got firmware: " + conn.firmwareMajorVersion + "." + conn.firmwareMinorVersion + ", " + conn.printerType);
				    					try
				    					{
				    						conn.destroy();
				    					}catch(Exception ee){}
				    					break;
				    				}
				    				long now = new Date().getTime();
				    				long diff = now - startTime;
				    				try 
				    				{
				    					Thread.sleep(1);
				    				} catch (InterruptedException e) {}
				    				if(diff >= 1000) break;
				    			}
								
								// close runs after either exit from the loop. A printerType of -1,
								// or any value other than 1, 2 or 4, launches nothing.
								conn.close();
								
								if(conn.printerType != -1)
								{
									if(conn.printerType == 1)
									{
										// Each printer type tries a fixed list of packages in
										// order, and the nested ifs stop at the first package
										// whose Main activity starts.
										if(!tryLaunch(context, "com.calravio.bollephoto"))
									     if(!tryLaunch(context, "com.nordavex.photocube"))
										  tryLaunch(context, "com.canon.miliphoto");
									}
									else if(conn.printerType == 2)
									{
										if(!tryLaunch(context, "com.calravio.bollephotoair"))
										 if(!tryLaunch(context, "com.nordavex.photocubeair"))
										  tryLaunch(context, "com.canon.rolleiwifi");									
									}
									else if(conn.printerType == 4)
									{
										if(!tryLaunch(context, "com.calravio.bollephotoplus"))
										 if(!tryLaunch(context, "com.nordavex.pcubeadvance"))
										  if(!tryLaunch(context, "com.calravio.rollei"))
										   if(!tryLaunch(context, "com.canon.storyshot"))
											  tryLaunch(context, "com.calravio.bollecalisma");
									}
								}
							}
							server.close();
							Log.d("test","server close: " + context.getPackageName());
						}catch(Exception ee)
						{
							// Any exception on this thread, including a failed bind, ends here
							// with only a log line.
							Log.d("test","could not open server: " + context.getPackageName());
						}
					}
					
	    		};
	    		
	    		serverThread.start();            	    						
			}
		}
		
	}

	/**
	 * Posts notification id 1, so repeated calls replace each other. Tapping it opens
	 * com.calravio.bollephoto.Main in this app's own package.
	 */
	private void showNotification(Context context) {
		 Intent i = new Intent();
         // Targets the Main class inside the receiving app's own package.
         i.setClassName(context, "com.calravio.bollephoto.Main");
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                 Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                 Intent.FLAG_ACTIVITY_NEW_TASK);
         // With request code 0, FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
         // creates a fresh one.
         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
         
         NotificationCompat.Builder mBuilder =
         new NotificationCompat.Builder(context)
 	    .setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()))
 	    .setContentTitle(context.getString(R.string.important))
 	    .setContentText(context.getString(R.string.update_immediately));

         mBuilder.setContentIntent(contentIntent);
         mBuilder.setDefaults(Notification.DEFAULT_SOUND);
         // Auto-cancel removes the notification once it is tapped.
         mBuilder.setAutoCancel(true);

         NotificationManager mNotificationManager =
         (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
         mNotificationManager.notify(1, mBuilder.build());
	}
}
