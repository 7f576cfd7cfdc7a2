package com.dorlenex.inspot.main.control.network.websocket.stomp;

/**
 * A STOMP subscription: its id (unique per connection, used to unsubscribe) and its destination.
 */
public class Subscribe
{
	private final String id;
	private final String destination;

	public Subscribe (String id, String destination)
	{
		this.id = id;
		this.destination = destination;
	}

	public String getId()
	{
		return id;
	}

	public String getDestination()
	{
		return destination;
	}
}
