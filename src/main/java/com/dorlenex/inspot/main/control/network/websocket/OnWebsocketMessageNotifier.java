/*
 * Receives a message body together with the subscription it arrived on.
 */
package com.dorlenex.inspot.main.control.network.websocket;

import com.dorlenex.inspot.main.control.network.websocket.stomp.Subscribe;

public interface OnWebsocketMessageNotifier
{
	public void onMessage(Subscribe subscribe, String message);
}
