/*
 * A bound Android service answers Wi-Fi password requests from other components over Messenger
 * IPC. A client first sends a register message and gets back the service's messenger; it then
 * sends a password request carrying a Bundle with parcelable credentials and a request id in arg1.
 * The service reads the active account's token, queues a REST call, and replies on the request's
 * replyTo messenger with WIFI_PASSWORD_RESPONSE, echoing the id in arg1 and putting a status in
 * arg2: 0 with credentials attached, 1 for a missing token or any failure, 2 when the returned
 * credentials are incomplete. Queued requests are tagged with this service and cancelled in
 * onDestroy.
 */
package com.dorlenex.inspot.main.control.provider;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.MessageType;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.WifiCredentialsDto;

public class WifiServiceProvider extends Service {

    /**
     * The handler is built with the no-argument Handler constructor, so it runs on the looper of
     * the thread that creates the service. The same messenger's binder is returned by onBind and
     * is also sent to clients in the register reply.
     */
    final Messenger mServiceMessenger = new Messenger(new IncomingHandler());

    /**
     * When messenger or credentials is null the method returns before doing anything else, so the
     * client gets no reply for that request. The callbacks below capture requestId and messenger,
     * so each reply reaches the client that asked and carries its id.
     */
    private void getAccess(final int requestId, final Messenger messenger, WifiCredentials credentials) {
        if (messenger == null || credentials == null) { return; }
        Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess] Request access for : " + credentials.getSsid() + " ");

        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        // Without a usable token no network call is made; the client is told status 1 straight
        // away.
        if (account == null || account.getToken() == null || account.getToken().isEmpty()) {
            Logger.i("wsp_inspot", getClass().getSimpleName() + ", [getAccess] Token is not present in DB , could not perform get access request to Veles !");
            Message msg = Message.obtain(null, MessageType.WIFI_PASSWORD_RESPONSE, requestId, 1);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess] Failed to send message via messenger , cause : " + e);
            }
            return;
        }
        String token = account.getToken();

        // The request is only built here and is sent once it is added to the queue at the end of
        // the method.
        Request<DataJson<WifiCredentialsDto>> request = AppController.getInstance().getWifiRest().getWifiCredentials(token, wifiCredentialToDto(credentials), new VelesCallback<DataJson<WifiCredentialsDto>>() {
            @Override
            public void onResponse(DataJson<WifiCredentialsDto> response) {
                Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess][onResponse] Veles server success response with data ...");
                // An error reported inside a successful HTTP response gets status 1, the same code
                // as a transport failure, so the client cannot tell the two apart.
                if (response.hasError()) {
                    Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess][onResponse] Veles server response contains error , error :  " + response.getError().toString());

                    Message msg = Message.obtain(null, MessageType.WIFI_PASSWORD_RESPONSE, requestId, 1);
                    try {
                        messenger.send(msg);
                        Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess][onResponse] Delivering error message back to the client , error :  " + response.getError().toString());
                    } catch (RemoteException e) {
                        Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess][onResponse] Failed to deliver error message via messenger , cause : " + e);
                    }
                } else {
                    WifiCredentialsDto credentials = response.getData();
                    if (WifiServiceProvider.this.valid(credentials)) {
                        Bundle bundle = new Bundle();
                        // The key "credentials" matches the key that the handler reads from
                        // incoming request bundles.
                        bundle.putParcelable("credentials", WifiServiceProvider.this.dtoToWifiCredentials(credentials));

                        Message msg = Message.obtain(null, MessageType.WIFI_PASSWORD_RESPONSE, requestId, 0, bundle);
                        try {
                            messenger.send(msg);
                            Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess][onResponse] Delivering wifi credentials message back to the client");
                        } catch (RemoteException e) {
                            Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess][onResponse] Failed to deliver wifi credentials message via messenger , cause : " + e);
                        }
                    } else {
                        // Status 2 means the server answered without error but with an empty or
                        // missing field.
                        Message msg = Message.obtain(null, MessageType.WIFI_PASSWORD_RESPONSE, requestId, 2);
                        try {
                            messenger.send(msg);
                            Logger.i("wsp_inspot", getClass().getSimpleName() + " [getAccess][onResponse] Delivering wifi credentials not valid message back to the client");
                        } catch (RemoteException e) {
                            Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess][onResponse] Failed to deliver wifi credentials not valid message via messenger , cause : " + e);
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // statusCode stays null when there is no error object or no network response, for
                // example when no response came back. It is only logged.
                Integer statusCode = null;
                if (null != error) {
                    if (error.networkResponse != null) {
                        statusCode = error.networkResponse.statusCode;
                    }
                }
                Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess][onErrorResponse] Rest error , cause : " + error + ", status code : " + statusCode);
                Message msg = Message.obtain(null, MessageType.WIFI_PASSWORD_RESPONSE, requestId, 1);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Logger.e("wsp_inspot", getClass().getSimpleName() + ", [getAccess] Failed to deliver error message via messenger , cause : " + e);
                }
            }
        });
        // The service itself is the tag, which lets onDestroy cancel every request this service
        // queued.
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * All three of security, SSID and password must be non-null and non-empty; the MAC is not
     * checked. For example, SSID "Cafe", security "WPA" and password "" give false, and the client
     * then gets status 2.
     */
    private boolean valid(WifiCredentialsDto credentialsDto) {
        boolean valid = true;

        if (credentialsDto == null || credentialsDto.getSecurity() == null || credentialsDto.getSecurity().isEmpty() || credentialsDto.getSsid() == null || credentialsDto.getSsid().isEmpty() || credentialsDto.getPassword() == null || credentialsDto
                .getPassword().isEmpty()) {
            valid = false;
        }
        return valid;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_NOT_STICKY asks the system not to recreate the service after killing it, since its
        // work is driven by bound clients.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Clients wrap this binder in a Messenger and send register and password request messages
        // to IncomingHandler.
        return mServiceMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Cancelling happens before super.onDestroy and uses the same tag that getAccess used when
        // queueing.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        super.onDestroy();
    }

    private WifiCredentialsDto wifiCredentialToDto(WifiCredentials credentials) {
        WifiCredentialsDto credentialsDto = new WifiCredentialsDto();
        credentialsDto.setSsid(credentials.getSsid());
        credentialsDto.setMac(credentials.getMac());
        credentialsDto.setPassword(credentials.getPassword());
        // The security value is stored as its getValue() form, and a null security stays null in
        // the DTO.
        credentialsDto.setSecurity(credentials.getSecurity() != null ? credentials.getSecurity().getValue() : null);

        return credentialsDto;
    }

    private WifiCredentials dtoToWifiCredentials(WifiCredentialsDto credentialsDto) {
        // The MAC is not copied back, and the security value is turned back into a type with
        // WifiCredentials.determineType.
        return new WifiCredentials(credentialsDto.getSsid(), WifiCredentials.determineType(credentialsDto.getSecurity()), credentialsDto.getPassword());
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            Logger.i("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] Incoming message , what : " + msg.what);
            switch (msg.what) {
                case MessageType.MSG_REGISTER:
                    Logger.i("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] Handling WifiServiceConnector REGISTRATION ...");
                    Messenger clientMessenger = msg.replyTo;
                    Logger.i("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] WifiServiceConnector REGISTRATION accepted ...");
                    // The reply sets replyTo to the service messenger so that the client can
                    // address later requests to it.
                    Message reply = Message.obtain(null, MessageType.MSG_REGISTER, 0, 0);
                    reply.replyTo = mServiceMessenger;
                    try {
                        clientMessenger.send(reply);
                        Logger.i("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] WifiServiceConnector registration accept answer send back to client ...");
                    } catch (RemoteException e) {
                        Logger.e("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] Failed to send registration answer , cause : " + e);
                        e.printStackTrace();
                    }
                    break;
                case MessageType.WIFI_PASSWORD_REQUEST:
                    Logger.i("wsp_inspot", WifiServiceProvider.class.getSimpleName() + ", [handleMessage] Handling WIFI_PASSWORD_REQUEST ...");

                    Bundle bundle = (Bundle) msg.obj;
                    // The bundle was unparceled in another process's context, so the app's class
                    // loader must be set before getParcelable can rebuild WifiCredentials; without
                    // it, unparceling can fail with a class-not-found error.
                    bundle.setClassLoader(WifiCredentials.class.getClassLoader());
                    WifiCredentials credentials = bundle.getParcelable("credentials");

                    // arg1 holds the client's request id, which getAccess echoes back in every
                    // response so that the client can match replies to requests.
                    int requestId = msg.arg1;
                    getAccess(requestId, msg.replyTo, credentials);

                    break;
                default:
                    Logger.e("wsp_inspot", getClass().getSimpleName() + ", [handleMessage] Unrecognized 'what' in income message , what : " + msg.what);
                    // The base Handler.handleMessage does nothing, so an unknown message is only
                    // logged.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
