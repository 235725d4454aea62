/*
 * Caches the last connectivity broadcast in a static volatile flag that any thread can read
 * without asking the system.
 */
package com.ralvitix.jordandev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity that the system last broadcast (android.net.conn.CONNECTIVITY_CHANGE,
 * declared in the manifest). Available until told otherwise.
 */
public class NetworkChecker extends BroadcastReceiver
{
    private static volatile boolean available = true;

    public static boolean isAvailable()
    {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only an explicit EXTRA_NO_CONNECTIVITY of true turns it off; the next broadcast without
        // that extra turns it back on.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
