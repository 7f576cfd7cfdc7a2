/*
 * Lets a bound client start and check the connection and add or drop a subscription under its own
 * key.
 */
package com.dorlenex.inspot.main.control.network.websocket;

import com.dorlenex.inspot.main.control.network.websocket.stomp.Subscribe;

public interface IWebsocketService
{
	public void connect();
	public boolean isConnected();
	public void subscribe(Subscribe subscribe, String customerKey);
	public void unsubscribe(Subscribe subscribe, String customerKey);
}
