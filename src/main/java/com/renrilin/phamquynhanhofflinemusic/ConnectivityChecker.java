/*
 * Stores the application instance in a static field on startup; isAvailable then reports true only
 * when the system has an active network that is connected.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application class. It keeps the application context so that isAvailable can ask the
 * system's ConnectivityManager whether a network is up.
 */
public class ConnectivityChecker extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	/**
	 * Relies on onCreate having run first, because context is null until then.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
