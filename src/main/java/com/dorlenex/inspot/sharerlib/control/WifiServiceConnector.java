/*
 * Connects to a password service in another package over a bound-service Messenger channel and
 * relays Wi-Fi password requests and replies between it and UI callers. getAccess stores each
 * request in requestsMap under a numeric id, then sends it at once if the service is connected, or
 * else starts binding. onServiceConnected registers the client messenger and then sends every
 * request still in the map. Replies arrive on handlerThread through IncomingHandler, which uses
 * the id echoed in arg1 to find the request, forwards the reply bundle to that request's UI
 * messenger and removes the entry.
 */
package com.dorlenex.inspot.sharerlib.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dorlenex.inspot.common.MessageType;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.AppConst;

import java.util.concurrent.ConcurrentHashMap;

public class WifiServiceConnector {

    private static final String PACKAGE = "com.dorlenex.inspot.main";
    private static final String ACTION_BIND = "com.dorlenex.inspot.main.ACTION_BIND";

    /**
     * Set when the service connects and nulled when it disconnects, so a non-null value together
     * with mBound means requests can be sent directly.
     */
    Messenger mServiceMessenger = null;
    /**
     * Wraps the handler, so every reply the service sends to this replyTo is handled on
     * handlerThread rather than on the caller's thread.
     */
    Messenger mClientMessenger = null;

    /**
     * Becomes true on a successful bindService call and on connection, and false on unbind or
     * disconnect.
     */
    boolean mBound;

    /**
     * Static, so ids keep rising across every connector in the process; the service echoes the id
     * in arg1 and the handler uses it as the map key.
     */
    private static int idCounter = 0;

    private final IncomingHandler handler;
    private final HandlerThread handlerThread;
    private Context mCtx;

    /**
     * The thread must be started before IncomingHandler is built, because the handler takes its
     * Looper, which exists only once the thread runs.
     */
    public WifiServiceConnector(Context ctx) {
        mCtx = ctx;
        handlerThread = new HandlerThread("WifiServiceConnectorThread");
        handlerThread.start();
        handler = new IncomingHandler(handlerThread);
        mClientMessenger = new Messenger(handler);
    }

    /**
     * Bind service methods
     */

    public boolean bindService(){
        Intent i = new Intent(ACTION_BIND);

        // Target the main application package explicitly
        i.setPackage(PACKAGE);
        // Bind and unbind both go through the application context, so the ServiceConnection is
        // registered and released on the same context.
        boolean result = mCtx.getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        // The binding is held from here on, so unbindService releases it even before the service
        // has connected.
        if (result) mBound = true;
        return result;
    }

    /**
     * The mBound guard keeps the connection from being unbound twice, which the platform rejects
     * with an IllegalArgumentException.
     */
    public void unbindService(){
        if (mBound) {
            mCtx.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            mServiceMessenger = new Messenger(service);
            // Send message to the service that holding a reference to the handler
            // client messenger using a 'replyTo' parameter
            Message msg = Message.obtain(null, MessageType.MSG_REGISTER, 0, 0);
            msg.replyTo = mClientMessenger;

            try {
                // MSG_REGISTER is sent before any pending request, so the service holds the
                // replyTo messenger before the first password request arrives.
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(AppConst.WSC_TAG, WifiServiceConnector.class.getSimpleName() + " [handleMessage] Failed to send message over messenger , cause : " + e);
                e.printStackTrace();
            }

            mBound = true;
            // Requests stay in the map until answered, so a request already sent but not yet
            // answered is sent a second time here.
            performPendingRequests();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            mServiceMessenger = null;
            // Clearing the map means callers still waiting get no reply and must call getAccess
            // again after a reconnect.
            mBound = false;
            // Service disconnected - clear all pending requests
            requestsMap.clear();
        }
    };


    /**
     * Get access methods
     */

    /**
     * Concurrent: getAccess adds on the caller's thread while replies remove on handlerThread.
     */
    private ConcurrentHashMap<Integer, Request> requestsMap = new ConcurrentHashMap<>(1);

    /**
     * credentials must be non-null, since getSsid is called on it directly; a null SSID is only
     * logged, and uiMessenger receives nothing.
     */
    public void getAccess(WifiCredentials credentials, Messenger uiMessenger){

        // Invalid request - SSID must not be null
        if (credentials.getSsid() == null) {
            Log.e(AppConst.WSC_TAG, getClass().getSimpleName() + " [getAccess] Requesting password for 'null' ssid. Request is dropped");
        }

        else {
            Request request = new Request(credentials, uiMessenger);
            // The request is stored before it is sent, so a reply handled on handlerThread can
            // already find it by id.
            requestsMap.put(request.getId(), request);

            if (mServiceMessenger != null && mBound){
                request.performRequest();
            }

            else {
                Log.i(AppConst.WSC_TAG, getClass().getSimpleName() + " [getAccess] Wifi service provider is not connected");
                // While the binding is pending, the request waits in the map and is sent by
                // performPendingRequests once the service connects.
                bindService();
            }
        }
    }

    private void performPendingRequests(){
        if (!requestsMap.isEmpty()) {
            for (Request r : requestsMap.values())
                r.performRequest();
        }
    }

    /**
     * One pending password request, pairing the credentials sent to the service with the messenger
     * that should receive the answer.
     */
    class Request {

        private final WifiCredentials wifiCredentials;
        private final Messenger messenger;
        private int id = idCounter++;

        public Request(WifiCredentials wifiCredentials, Messenger messenger){
            this.wifiCredentials = wifiCredentials;
            this.messenger = messenger;
        }

        public int getId() {
            return id;
        }

        public Messenger getMessenger() {
            return messenger;
        }

        public void performRequest(){

            Bundle bundle = new Bundle();
            bundle.putParcelable("credentials", wifiCredentials);
            // Packs what=WIFI_PASSWORD_REQUEST, arg1=id, arg2=0 and the credentials bundle; the id
            // in arg1 is how the reply is matched back.
            Message request = Message.obtain(null, MessageType.WIFI_PASSWORD_REQUEST, id, 0, bundle);
            request.replyTo = mClientMessenger;

            try {
                // mServiceMessenger must be non-null here; both callers invoke this only after it
                // has been set from the bound service.
                mServiceMessenger.send(request);
                Log.i(AppConst.WSC_TAG, Request.class.getSimpleName() + " [getAccess] Get access request send , "
                        + " credential ssid : " + wifiCredentials.getSsid());
            } catch (RemoteException e) {
                Log.e(AppConst.WSC_TAG, Request.class.getSimpleName() + " [getAccess] Failed to send message over messenger, cause : " + e);
            }
        }
    }

    /**
     * Runs on handlerThread's Looper, so replies are processed off the main thread.
     */
    class IncomingHandler extends Handler {

        public IncomingHandler(HandlerThread thr) {
            super(thr.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MessageType.MSG_REGISTER: {
                    Log.i(AppConst.WSC_TAG,
                            WifiServiceConnector.class.getSimpleName() + " [handleMessage] Incoming message MSG_REGISTER");
                    break;
                }

                case MessageType.WIFI_PASSWORD_RESPONSE: {
                    Log.i(AppConst.WSC_TAG,
                            WifiServiceConnector.class.getSimpleName() + " [handleMessage] Incoming message WIFI_PASSWORD_RESPONSE");

                    // arg2 carries a status: 1 means no credentials, 2 means malformed data, and
                    // any other value is treated as success; on both error codes the request stays
                    // in the map.
                    if (msg.arg2 == 1){
                        Log.i(AppConst.WSC_TAG,
                                WifiServiceConnector.class.getSimpleName() + " [handleMessage] Incoming error message, No wifi credentials available !");
                    }

                    else if (msg.arg2 == 2){
                        Log.i(AppConst.WSC_TAG,
                                WifiServiceConnector.class.getSimpleName() + " [handleMessage] Incoming error message, Veles sent malformed data !");
                    }

                    else {

                        // A reply whose request was already answered or cleared is dropped.
                        Request request = requestsMap.get(msg.arg1);
                        if (request != null) {
                            int id = msg.arg1;
                            Bundle bundle = (Bundle)msg.obj;

                            // The service's bundle is passed on unchanged as obj with what=0; the
                            // UI side receives no id.
                            Message toUiMessage = Message.obtain(null, 0, bundle);

                            try {
                                Log.i(AppConst.WSC_TAG,
                                        WifiServiceConnector.class.getSimpleName() + " [handleMessage] Delivering wifi credentials back to UI");

                                // Removal follows the send, so if delivery throws, the request
                                // stays pending and is sent again on the next connection.
                                request.getMessenger().send(toUiMessage);

                                // If request successfully handled - remove it from
                                // pending requests hash map
                                requestsMap.remove(id);
                            } catch (RemoteException e) {
                                Log.e(AppConst.WSC_TAG, getClass().getSimpleName() + " [handleMessage] Failed to send message to UI , cause : " + e);
                                e.printStackTrace();
                            }
                        }
                    }

                    break;
                }

                // Any what other than the two known types is only logged.
                default:
                    Log.e(AppConst.WSC_TAG,
                            WifiServiceConnector.class.getSimpleName() + " [handleMessage] Method message arguments contains unrecognized 'what'");
            }
        }
    }
}
