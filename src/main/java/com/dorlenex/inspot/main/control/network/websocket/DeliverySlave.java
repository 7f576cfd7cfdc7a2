/*
 * Routes websocket traffic to client Messengers through two maps: one holds each client tag's
 * Messenger, the other lists the tags subscribed to each destination. A payload for a destination
 * goes to every listed tag whose Messenger is still registered. Error codes go to every registered
 * Messenger, whatever its destinations. clear empties both maps and drops them, so it has to be
 * the last call on an instance.
 */
package com.dorlenex.inspot.main.control.network.websocket;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dorlenex.inspot.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeliverySlave
{
	private static final boolean DEBUG = true;

	/**
	 * Keyed by client tag; registering the same tag again replaces its Messenger.
	 */
	HashMap<String, Messenger> messengers = new HashMap<>();
	/**
	 * Keyed by destination. A tag stays listed after unregisterCustomer, and a list that has been
	 * emptied stays in the map.
	 */
	HashMap<String, List<String>> destinations = new HashMap<>();

	public void registerCustomer(String customerTag, Messenger messenger)
	{
		messengers.put(customerTag, messenger);
	}

	public void unregisterCustomer(String customerTag)
	{
		messengers.remove(customerTag);
	}

	public void addCustomerDestination(String customerTag, String destination)
	{
		// Adding the same tag twice lists it twice, so each payload for that destination reaches
		// its Messenger twice.
		if (destinations.containsKey(destination))
		{
			List<String> listeners = destinations.get(destination);
			if (listeners == null)
			{
				listeners = new ArrayList<>();
			}
			listeners.add(customerTag);
			destinations.put(destination, listeners);
		}
		else
		{
			List<String> tagsList = new ArrayList<>();
			tagsList.add(customerTag);
			destinations.put(destination, tagsList);
		}
	}

	/**
	 * Removes only the first matching entry, so a tag added twice needs two calls. An unknown
	 * destination or tag is ignored.
	 */
	public void removeCustomerDestination(String customerTag, String destination)
	{
		List<String> tags = destinations.get(destination);
		if (tags != null)
		{
			int position = -1;
			for (int i = 0; i < tags.size(); i++)
			{
				if (customerTag.equals(tags.get(i)))
				{
					position = i;
					break;
				}
			}
			if (position != -1)
			{
				tags.remove(position);
			}
		}
		else
		{
			return;
		}
	}

	public void deliverMessage(String destination, String msgPayload)
	{
		//1. looking for destination
		List<String> tags = destinations.get(destination);

		for (String tag : tags)
		{
			//2. looking for targets
			Messenger messenger = messengers.get(tag);
			// a tag whose Messenger is not registered (or no longer) gets nothing
			if (messenger == null) continue;
			// what 1 marks a websocket payload message
			Message msg = Message.obtain(null, 1, msgPayload);
			try
			{
				messenger.send(msg);
			}
			catch (RemoteException e)
			{
				if (DEBUG) Logger.e("inspot", getClass().getSimpleName() + ", Failed to deliver Message over Messenger, cause : " + e);
			}
		}
	}

	/**
	 * Sends errCode as the message's what, with both args zero. Destinations play no part in
	 * choosing recipients.
	 */
	public void deliverErrorMessage(int errCode)
	{
		if (DEBUG) Logger.d("inspot", getClass().getSimpleName() + ", Delivering websocket connect error via messenger . Notified targets count : " + messengers.size());
		for (Messenger messenger  : messengers.values())
		{
			// a Message instance can only be sent once
			Message msg = Message.obtain(null, errCode, 0, 0);
			try
			{
				messenger.send(msg);
			}
			catch (RemoteException e)
			{
				if (DEBUG) Logger.e("inspot", getClass().getSimpleName() + ", Failed to deliver Message over Messenger, cause : " + e);
			}
		}
	}

	public void clear()
	{
		destinations.clear();
		destinations = null;
		if (DEBUG) Logger.d("inspot", getClass().getSimpleName() + ", Destinations map cleared ...");

		messengers.clear();
		messengers = null;
		if (DEBUG) Logger.d("inspot", getClass().getSimpleName() + ", Messengers map cleared ...");
	}
}
