/*
 * Turns connectivity broadcasts into listener calls. onReceive asks the ConnectivityManager for
 * the active network and calls either networkAvailable or networkUnavailable on every listener in
 * the set. Listeners come and go through addListener and removeListener, and nothing is called
 * until the receiver is registered with a context.
 */
package com.cyvato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver
{
    /**
     * Being a set, a listener added twice is kept once and so called once per broadcast; the order
     * in which listeners are called is unspecified.
     */
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<NetworkStateReceiverListener>();

    public interface NetworkStateReceiverListener
    {
        void networkAvailable();
        void networkUnavailable();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network (null) counts as offline, and so does a network that exists but
        // is not yet connected.
        boolean connected = info != null && info.isConnected();
        for (NetworkStateReceiverListener listener : listeners)
        {
            if (connected)
                listener.networkAvailable();
            else
                listener.networkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener)
    {
        listeners.remove(listener);
    }
}
