package com.belritra.appclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity broadcasts. It records whether an active network exists, but only on
 * devices that report Wi-Fi network info.
 */
public class appClubNetwork extends BroadcastReceiver
{
	public NetworkListener listener = null;
	boolean received = false;
	boolean connected = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		// now we first need to figure out what happened
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			// get the connectivity manager
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo active = cm.getActiveNetworkInfo();
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifi != null) {
					// now, are we connected?
					if (active != null && wifi != null) {
						// yes - connection established
						connected = true;
					} else {
						// no, lost the connection
						// the listener is only told before any broadcast has been handled
						if (received == false) {
							if (listener != null)
								listener.onNetworkLost();
						}
						connected = false;
					}
				}
			} catch (Exception e) {
			}
		}
		// Set after every broadcast, including other actions, so onNetworkLost can fire at most on
		// the first broadcast handled.
		received = true;
	}

	public interface NetworkListener
	{
		public void onNetworkLost();
	}
}
