/*
 * Android service that holds one STOMP websocket client for the active account and fans its
 * messages out to bound clients. onCreate builds the DeliverySlave and the Stomp client, then
 * connects on a background thread if the network is up. onBind registers each client's Messenger
 * under its tag, and subscribe links that tag to a destination. Incoming messages are routed by
 * destination, connection failures reported through onState go to every client, and a
 * network-available event reconnects when not connected. onDestroy unsubscribes, clears the routes
 * and disconnects, in that order.
 */
package com.dorlenex.inspot.main.control.network.websocket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.IsNetworkListener;
import com.dorlenex.inspot.main.control.network.websocket.stomp.Stomp;
import com.dorlenex.inspot.main.control.network.websocket.stomp.Subscribe;
import com.dorlenex.inspot.main.model.Account;

public class WebsocketService extends Service implements Stomp.ListenerWSNetwork, IWebsocketService, OnWebsocketMessageNotifier
		, IsNetworkListener
{
	private Thread wsThread;
	private Stomp stomp;
	private Account activeAccount;

	private DeliverySlave deliverySlave;
	private static final boolean DEBUG = true;

	@Nullable
	@Override
	public IBinder onBind (Intent intent)
	{
		// Clients must bind with the extras "CSTMRKEY" (their tag) and "WS_MESSENGER". That tag
		// must equal the customerKey they later pass to subscribe. The system calls onBind and
		// onUnbind once per distinct intent, and extras do not make an intent distinct, so each
		// client's intent must also carry its tag in the data, for example "wsclient:" + tag.
		Bundle customerData = intent.getExtras();
		String customerTag = (String) customerData.get(AppConst.WS_CUSTOMER_KEY);
		Messenger receiver = (Messenger) customerData.get(AppConst.WS_MESSENGER);
		// Relies on deliverySlave existing already, which holds because Android runs onCreate
		// before any onBind.
		deliverySlave.registerCustomer(customerTag, receiver);
		return new MyBinder();
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		String customerTag = (String) intent.getExtras().get(AppConst.WS_CUSTOMER_KEY);
		deliverySlave.unregisterCustomer(customerTag);
		// The default Service implementation returns false, so onRebind is not called for this
		// intent.
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppController.getInstance().getNetworkChecker().listenForNetworkAvailability(this);

		activeAccount = AppController.getInstance().getDataStore().getActiveAccount();
		deliverySlave = new DeliverySlave();

		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", onCreate ... ");
		initStomp();
	}

	private void initStomp()
	{
		// Stomp is created here, so subscribe and onDestroy always find it, and connected on a
		// separate thread, which does nothing once clearStomp has run.
		stomp = new Stomp("https://service.example/server/ws/android", activeAccount, WebsocketService.this, true);
		wsThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses the same monitor as the synchronized clearStomp, so a connect in progress
				// finishes before stomp is disconnected and nulled.
				synchronized (WebsocketService.this)
				{
					if (stomp != null && AppController.getInstance().getNetworkChecker().isNetworkAvailable())
					{
						connect();
					}
				}
			}
		});

		wsThread.start();
	}

	@Override
	public void connect()
	{
		stomp.connect();
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", Attempt to create websocket connection ...");
	}

	@Override
	public boolean isConnected()
	{
		// connection states 1 and 2 count as connected
		return stomp != null && (stomp.getConnection() == 1 || stomp.getConnection() == 2);
	}

	@Override
	public void onState (int state)
	{
		switch (state)
		{
			// states 3 and 4 are connection failures
			case 3:
			case 4:
				notifyWebsocketConnectError();
				break;
			default:
				break;
		}
	}

	@Override
	public void onMessage (Subscribe subscribe, String body)
	{
		// Routes by destination only; the Subscribe's id plays no part in choosing recipients.
		deliverySlave.deliverMessage(subscribe.getDestination(), body);
	}

	@Override
	public void subscribe (Subscribe subscribe, String customerKey)
	{
		String destination = subscribe.getDestination();
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", Subscribe to destination : " + destination + ", by tag : " + customerKey);
		// The tag is linked before the STOMP subscription is sent, so a message that arrives right
		// after already has a listener.
		deliverySlave.addCustomerDestination(customerKey, subscribe.getDestination());
		stomp.subscribe(subscribe);
	}

	@Override
	public void unsubscribe (Subscribe subscribe, String customerKey)
	{
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", Unsubscribe to destination : " + subscribe.getDestination() + ", by tag : " + customerKey);
		deliverySlave.removeCustomerDestination(customerKey, subscribe.getDestination());
		stomp.unsubscribe(subscribe.getId());
	}

	@Override
	public void onDestroy()
	{
		// The order matters: unsubscribeAll and clearStomp both use stomp, and clearStomp sets it
		// to null, so it runs last.
		unsubscribeAll();
		deliverySlave.clear();
		clearStomp();
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ",  onDestroy ...");
		super.onDestroy();
	}

	public class MyBinder extends Binder
	{
		/**
		 * Gives bound clients the service only through the IWebsocketService interface.
		 */
		public IWebsocketService getService()
		{
			return WebsocketService.this;
		}
	}

	private void unsubscribeAll()
	{
		stomp.unsubscribeAll();
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", Performed unsubscribe  all ...");
	}

	private synchronized void clearStomp()
	{
		stomp.disconnect();
		stomp = null;
		if (wsThread.isAlive())  wsThread.interrupt();
		wsThread = null;
		if (DEBUG) Logger.d("ws_inspot", getClass().getSimpleName() + ", Stomp cleared ...");
	}

	private void notifyWebsocketConnectError()
	{
		// Passes 0 as the error code, which each registered Messenger receives as the message's
		// what.
		deliverySlave.deliverErrorMessage(0);
	}

	@Override
	public void onNetworkAvailable()
	{
		// Uses the same state test as isConnected, so any state other than 1 or 2 starts a new
		// connect. After onDestroy stomp is null and nothing happens.
		if (stomp != null && stomp.getConnection() != 1 && stomp.getConnection() != 2)
		{
			connect();
		}
	}

	@Override
	public void onNetworkUnavailable()
	{

	}
}
