/*
 * Tracks network connectivity from the system's CONNECTIVITY_ACTION broadcasts. On each broadcast
 * the receiver first updates m_State and then posts every registered handler its own message id,
 * so a handler calling getState() when its message arrives sees the new value. Nothing changes
 * before startListening has registered the receiver.
 */
package com.mirivo.bgmaps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for connectivity broadcasts and, on each change, posts each registered handler its
 * message id.
 */
public class NetworkConnectivityListener
{
	public enum State { UNKNOWN, CONNECTED, NOT_CONNECTED }

	/**
	 * Keyed by handler, so registering the same handler again replaces its message id instead of
	 * adding a second message.
	 */
	private final HashMap<Handler,Integer> m_Handlers=new HashMap<Handler,Integer>();
	/**
	 * Stays UNKNOWN until the first broadcast arrives.
	 */
	private State m_State=State.UNKNOWN;

	private final BroadcastReceiver m_Receiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When this extra is true there is no network at all, so the active network is not
			// looked up.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
			{
				m_State=State.NOT_CONNECTED;
			}
			else
			{
				NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// A null active network counts as NOT_CONNECTED, as does one that exists but is
				// not yet connected.
				m_State=((info!=null) && info.isConnected()) ? State.CONNECTED : State.NOT_CONNECTED;
			}
			for (Map.Entry<Handler,Integer> e : m_Handlers.entrySet())
			{
				e.getKey().sendEmptyMessage(e.getValue());
			}
		}
	};

	public void startListening(Context context)
	{
		context.registerReceiver(m_Receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	public void registerHandler(Handler target, int what)
	{
		m_Handlers.put(target, what);
	}
	public void unregisterHandler(Handler target)
	{
		m_Handlers.remove(target);
	}
	public State getState()
	{
		return m_State;
	}
}
