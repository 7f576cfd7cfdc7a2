/*
 * A Volley request that sends a JSON body and turns the reply into a typed object with Jackson;
 * every REST helper in this package uses it. The constructor adds a trace token for the active
 * account and the app version to the headers, and sets a ten-second timeout. On parse, the reply
 * is decoded, and the trace token the server sends back is stored in shared preferences for the
 * next request. A failure is first classified for the app's ErrorHandler. It then reaches the
 * callback as a normal response if its status is one the callback lists as expected, and as an
 * error otherwise. One VelesCallback serves as both the success and the error listener.
 */
package com.dorlenex.inspot.main.control.network.rest;

import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.inspot.main.control.network.ErrorHandler;
import com.dorlenex.inspot.main.model.Account;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ExtendedJacksonRequest<T> extends JsonRequest<T> {
  /**
   * Holds the full generic type, e.g. DataJson<List<NetworkDeviceDto>>, which a plain Class object
   * cannot express after erasure.
   */
  private final TypeReference<T> typeRef;
  private Map<String, String> headers;
  /**
   * Defaults to false. Only the seven-argument constructor sets it, and it selects the lenient
   * mapper that ignores unknown JSON fields.
   */
  private boolean ignoreJsonUnknownProperties;
  /**
   * Timeout for each attempt, in milliseconds.
   */
  public static final int REQUEST_TIMEOUT = 10_000;
  private ErrorHandler errorHandler;
  private ObjectMapperWrapper objectMapperWrapper;

  public ExtendedJacksonRequest(int method,
                                String url,
                                String requestBody,
                                TypeReference<T> typeRef,
                                Map<String, String> headers,
                                VelesCallback<T>callback) {
    // The same callback is passed as both listener and error listener, and deliverError relies on
    // this when it casts the error listener back.
    super(method, url, requestBody, callback, callback);
    this.headers = headers;
    this.typeRef = typeRef;
    // The error handler and mapper come from the app singleton, not from the Rest helper that
    // built the request.
    errorHandler = AppController.getInstance().getErrorHandler();
    objectMapperWrapper = AppController.getInstance().getObjectMapperWrapper();
    // Callers pass null when no auth header is needed, and a fresh map lets the trace and version
    // headers still be added. A map passed in, such as one from putToken, is changed in place.
    if(this.headers == null) this.headers = new HashMap<>();
    getAndStoreTraceTokenToHeaders(this.headers);
    this.headers.put(AppConst.VERSION_HEADER, AppConst.VERSION_CODE);
      // Keeps Volley's default retry count and backoff multiplier, with the longer timeout.
      setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT,
              DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
              DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  public ExtendedJacksonRequest(int method,
                                String url,
                                String requestBody,
                                TypeReference<T> typeRef,
                                Map<String, String> headers,
                                VelesCallback<T>callback,
                                boolean ignoreJsonUnknownProperties) {
    this(method, url, requestBody, typeRef, headers, callback);
    // Set after the delegated constructor, which leaves it false.
    this.ignoreJsonUnknownProperties = ignoreJsonUnknownProperties;
  }

  /**
   * Calls the objectMapper readValue method using the
   * typeReference object which will trigger Jackson
   * to deserialize the json data from the server into
   * the supplied type(MyClass.Class or LIst[MyClass])
   *
   * @param response - Response from the request
   * @return the parsed object in the requested type or error
   */
  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    Response<T> responseObj = null;
    String jsonString = null;
    try {
      // The trace token is stored first, so the server's token is kept even if the body then fails
      // to parse.
      getAndStoreTraceTokenFromHeaders(response.headers);
      // The body is decoded with the charset named in the response headers.
      jsonString = new String(
        response.data,
        HttpHeaderParser.parseCharset(response.headers));

      // Parsing runs on a Volley worker thread, so the error state is cleared on the UI thread.
      // The clear is posted before deserializing, so it happens even when the parse below fails.
      ThreadManager.runOnUi(new Runnable() {
          @Override
          public void run() {
              errorHandler.clear(getMethod(), getUrl());
          }
      });

      T obj =
          ignoreJsonUnknownProperties ?
              objectMapperWrapper.getMapperIgnoreUnknownProperties().readValue(jsonString, typeRef) :
              objectMapperWrapper.getMapper().readValue(jsonString, typeRef);
      // Cache headers are attached so Volley's cache can hold the parsed reply.
      responseObj = Response.success(
          obj,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      responseObj = Response.error(new ParseError(e));
    } catch (IOException e) {
      responseObj = Response.error(new ParseError(e));
    } catch (NoClassDefFoundError ndfex) {
        // If a class is missing during deserialization, the raw JSON is logged and a report is
        // sent from the UI thread. The failure is then delivered as an ordinary parse error.
        Logger.e("inspot", "[parseNetworkResponse] NoClassDefFoundError: " + ndfex.getMessage() + ". JSON: " + jsonString);
        ThreadManager.runOnUi(new Runnable() {
            @Override
            public void run() {
                AppController.getInstance().sendReportToVeles();
            }
        });
        responseObj = Response.error(new ParseError(ndfex));
    }
    return responseObj;
  }

  /**
   * Map of headers that will be transmitted with request.
   */
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers != null ? headers : super.getHeaders();
  }

    @Override
    public void deliverError(VolleyError error) {
        // The cast holds because the constructor registered the VelesCallback as the error
        // listener.
        VelesCallback<T> listener = (VelesCallback) getErrorListener();
        // Classifies the failure for the ErrorHandler: a timeout, a 503, or a 500 or 502 (handled
        // together). Any other status, or a failure with no response at all, clears the state for
        // this method and URL.
        if(error instanceof TimeoutError) {
            errorHandler.handleTimeoutError(getMethod(), getUrl());
        } else {
            if(error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 503 :
                        errorHandler.handleServiceUnavailable(getMethod(), getUrl());
                        break;
                    case 500 :
                    case 502 :
                        errorHandler.handleInternalServerError(getMethod(), getUrl());
                        break;
                    default:
                        errorHandler.clear(getMethod(), getUrl());
                }
            }  else {
                errorHandler.clear(getMethod(), getUrl());
        }
        }

        // Runs once per status code the callback expects. With no network response and a non-empty
        // list, the error is delivered on the first pass. With an empty list the loop is skipped
        // and the error is delivered at the end.
        for(int expectedServerCode: listener.getExpectedServerCodes()) {
            if (error.networkResponse == null) {
                listener.onErrorResponse(error);
                return;
            }
            // Example: a callback that expects 404 and gets a 404 with a JSON body receives it
            // through onResponse, parsed as T just like a success. A body that fails to parse
            // arrives as a ParseError instead.
            if (expectedServerCode == error.networkResponse.statusCode) {

                try {
                    String jsonString = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));

                    T obj =
                            ignoreJsonUnknownProperties ?
                                    objectMapperWrapper.getMapperIgnoreUnknownProperties().readValue(jsonString, typeRef) :
                                    objectMapperWrapper.getMapper().readValue(jsonString, typeRef);

                    // Only the parsed object is passed on; the cache entry built here is dropped.
                    listener.onResponse(Response.success(
                            obj,
                            HttpHeaderParser.parseCacheHeaders(error.networkResponse)).result);
                } catch (IOException e) {
                    listener.onErrorResponse(new ParseError(e));
                }
                return;
            }
        }
        // The trace token from an error reply is stored only on this path, not when an expected
        // code matched.
        if(error.networkResponse != null) getAndStoreTraceTokenFromHeaders(error.networkResponse.headers);
        listener.onErrorResponse(error);
    }

    /**
     * With no active account, the token is stored under the anonymous key. Otherwise it is stored
     * under the account's key, and any anonymous token is removed. apply writes to disk
     * asynchronously.
     */
    private void getAndStoreTraceTokenFromHeaders(Map<String, String> headers) {
        if(headers.containsKey(AppConst.ACCOUNT_TRACE_TOKEN)) {
            Account account = AppController.getInstance().getDataStore().getActiveAccount();
            SharedPreferences preferences = AppController.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            String token = headers.get(AppConst.ACCOUNT_TRACE_TOKEN);
            if(account == null) {
                editor.putString(AppConst.ACCOUNT_TRACE_TOKEN, token);
            } else {
                editor.putString(buildTraceTokenSharedPreferencesKey(account.getEmail()), token);
                if(preferences.contains(AppConst.ACCOUNT_TRACE_TOKEN)) editor.remove(AppConst.ACCOUNT_TRACE_TOKEN);
            }
            editor.apply();
        }
    }

    /**
     * Reads the stored trace token for the active account, or the anonymous one when there is no
     * account. If none exists, it creates a random UUID and persists it, so every request carries
     * a token. The same token is then sent until the server returns another.
     */
    private void getAndStoreTraceTokenToHeaders(Map<String, String> headers) {
        String key, value = null;
        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        SharedPreferences preferences = AppController.getInstance().getSharedPreferences();
        if(account == null) {
            key = AppConst.ACCOUNT_TRACE_TOKEN;
            value = preferences.getString(key, null);
        } else {
            key = buildTraceTokenSharedPreferencesKey(account.getEmail());
            value = preferences.getString(buildTraceTokenSharedPreferencesKey(account.getEmail()), null);
        }
        if(value == null) {
            SharedPreferences.Editor editor = preferences.edit();
            value = UUID.randomUUID().toString();
            editor.putString(key, value);
            editor.apply();
        }
        headers.put(AppConst.ACCOUNT_TRACE_TOKEN, value);
    }

    /**
     * Builds the preference key for one account by joining the fixed prefix and the account email.
     */
    private String buildTraceTokenSharedPreferencesKey(String userEmail) {
        return "trace-token#" + userEmail;
    }
}
