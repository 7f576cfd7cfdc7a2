package com.dorlenex.inspot.main.control.network.websocket.stomp;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.network.websocket.OnWebsocketMessageNotifier;
import com.dorlenex.inspot.main.model.Account;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STOMP 1.2 client over Java-WebSocket. Connection states: 1 connected, 2 connecting, 3 failed
 * (error, refused or lost), 4 closed. All socket I/O runs on Java-WebSocket's own threads, from
 * which the listener is called. Subscriptions are kept across connections and (re)sent on every
 * CONNECTED. An app-requested disconnect() reports no state.
 * When the system property inspot.server (e.g. http://127.0.0.1:8089) is set, the socket opens on
 * that host with the url's path and query.
 */
public class Stomp
{
	public interface ListenerWSNetwork extends OnWebsocketMessageNotifier
	{
		void onState(int state);
	}

	private final String url;
	private final Account account;
	private final ListenerWSNetwork listener;
	private final boolean debug;

	private final Map<String, Subscribe> subscriptions = new LinkedHashMap<>();
	private volatile Client client;
	private volatile int connection = 4;

	public Stomp (String url, Account account, ListenerWSNetwork listener, boolean debug)
	{
		this.url = url;
		this.account = account;
		this.listener = listener;
		this.debug = debug;
	}

	public int getConnection()
	{
		return connection;
	}

	public void connect()
	{
		Client c;
		synchronized (this)
		{
			if (connection == 1 || connection == 2) return;
			client = c = new Client(target());
			connection = 2;
		}
		listener.onState(2);
		c.connect();
	}

	public void disconnect()
	{
		Client c;
		boolean connected;
		synchronized (this)
		{
			c = client;
			connected = connection == 1;
			client = null;
			connection = 4;
		}
		if (c == null) return;
		if (connected) send(c, frame("DISCONNECT", ""));
		c.close();
	}

	public synchronized void subscribe (Subscribe subscribe)
	{
		subscriptions.put(subscribe.getId(), subscribe);
		if (connection == 1) send(client, subscribeFrame(subscribe));
	}

	public synchronized void unsubscribe (String id)
	{
		if (subscriptions.remove(id) != null && connection == 1) send(client, frame("UNSUBSCRIBE", "id:" + escape(id)));
	}

	public synchronized void unsubscribeAll()
	{
		for (String id : subscriptions.keySet().toArray(new String[0])) unsubscribe(id);
	}

	private URI target()
	{
		URI uri = URI.create(url);
		String server = System.getProperty("inspot.server");
		if (server != null && !server.isEmpty())
		{
			URI host = URI.create(server);
			uri = URI.create(host.getScheme() + "://" + host.getRawAuthority() + uri.getRawPath()
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
		}
		// http -> ws, https -> wss
		return URI.create(uri.toString().replaceFirst("^http", "ws"));
	}

	/**
	 * Reports a state of the current socket; an old or app-closed socket reports nothing.
	 */
	private void state (Client c, int state)
	{
		synchronized (this)
		{
			if (c != client) return;
			connection = state;
			if (state > 2) client = null;
			// Subscriptions made before CONNECTED go out now.
			if (state == 1) for (Subscribe s : subscriptions.values()) send(c, subscribeFrame(s));
		}
		if (debug) Logger.d("ws_inspot", getClass().getSimpleName() + ", state : " + state);
		listener.onState(state);
	}

	private void onFrame (Client c, String frame)
	{
		String[] parts = frame.split("\r?\n\r?\n", 2);
		String[] lines = parts[0].split("\r?\n");
		String body = parts.length > 1 ? parts[1] : "";
		Map<String, String> headers = new HashMap<>();
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			String name = colon > 0 ? unescape(lines[i].substring(0, colon)) : null;
			// the first of repeated headers counts
			if (name != null && !headers.containsKey(name)) headers.put(name, unescape(lines[i].substring(colon + 1)));
		}
		switch (lines[0])
		{
			case "CONNECTED":
				state(c, 1);
				break;
			case "MESSAGE":
				Subscribe subscribe;
				synchronized (this)
				{
					subscribe = c == client ? subscriptions.get(headers.get("subscription")) : null;
				}
				if (subscribe != null) listener.onMessage(subscribe, body);
				break;
			case "ERROR":
				Logger.e("ws_inspot", getClass().getSimpleName() + ", STOMP error : " + headers.get("message"));
				c.failed = true;
				c.close();
				break;
			default:
				break;
		}
	}

	private String connectFrame (String host)
	{
		String token = account != null ? account.getToken() : null;
		// CONNECT headers are not escaped (STOMP 1.2)
		return frame("CONNECT", "accept-version:1.2\nhost:" + host + "\nheart-beat:0,0" + (token != null ? "\n" + AppConst.AUTH_TOKEN + ":" + token : ""));
	}

	private static String subscribeFrame (Subscribe s)
	{
		return frame("SUBSCRIBE", "id:" + escape(s.getId()) + "\ndestination:" + escape(s.getDestination()) + "\nack:auto");
	}

	private static String frame (String command, String headers)
	{
		return command + "\n" + headers + "\n\n\0";
	}

	private static String escape (String value)
	{
		return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
	}

	private static String unescape (String value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && ++i < value.length())
			{
				c = value.charAt(i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'c' ? ':' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private void send (Client c, String frame)
	{
		try
		{
			if (c != null) c.send(frame);
		}
		catch (WebsocketNotConnectedException e)
		{
			// the socket is closing: its onClose reports the state
		}
	}

	private class Client extends WebSocketClient
	{
		boolean failed;

		Client (URI uri)
		{
			super(uri);
			setDaemon(true);
		}

		@Override
		public void onOpen (ServerHandshake handshake)
		{
			// close() on a socket still opening does nothing, so a disconnected one closes here
			if (this != client) close();
			else Stomp.this.send(this, connectFrame(getURI().getHost()));
		}

		@Override
		public void onMessage (String message)
		{
			// frames end with NUL; EOLs between them are heart-beats
			for (String frame : message.split("\0"))
			{
				frame = frame.replaceFirst("^[\r\n]+", "");
				if (!frame.isEmpty()) onFrame(this, frame);
			}
		}

		@Override
		public void onMessage (ByteBuffer bytes)
		{
			onMessage(StandardCharsets.UTF_8.decode(bytes).toString());
		}

		@Override
		public void onClose (int code, String reason, boolean remote)
		{
			if (debug) Logger.d("ws_inspot", Stomp.class.getSimpleName() + ", closed : " + code + " " + reason);
			state(this, failed || code != CloseFrame.NORMAL ? 3 : 4);
		}

		@Override
		public void onError (Exception e)
		{
			// onClose follows and reports the state
			Logger.e("ws_inspot", Stomp.class.getSimpleName() + ", websocket error", e);
		}
	}
}
