/*
 * Builds Volley requests for the account endpoints under the base REST URL: signing in with an
 * account DTO, fetching an access token for a given auth token, and a fixed test call. Each method
 * only builds and returns the request. The caller must add it to a queue, and the reply reaches
 * the given callback.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.CreateAccountDto;

public class AccountRest extends Rest {
    public static final String GOOGLE_AUTHENTICATION = BASE_REST_URL + "/account/google";
    public static final String GOOGLE_ACCESS_TOKEN_REQUEST = BASE_REST_URL + "/account/access_token";

    public AccountRest(ObjectMapperWrapper objectMapperWrapper) {
        super(objectMapperWrapper);
    }

    /**
     * Posts the account DTO as a JSON body. No header map is passed, so only the trace-token and
     * version headers that ExtendedJacksonRequest adds are sent.
     */
    public Request<DataJson<CreateAccountDto>> googleAuthentication(CreateAccountDto googleAccount,
                                                          VelesCallback<DataJson<CreateAccountDto>> callback) {
        return new ExtendedJacksonRequest<DataJson<CreateAccountDto>>(Request.Method.POST,
                GOOGLE_AUTHENTICATION,
                produceJson(googleAccount),
                new TypeReference<DataJson<CreateAccountDto>>(){},
                null,
                callback);
    }


    /**
     * A GET with no body that sends the token in the auth header. Here the callback is the first
     * parameter, unlike in the other methods.
     */
    public Request<DataJson<String>> requestAccessToken(VelesCallback<DataJson<String>> callback,
                                                        String token) {
        return new ExtendedJacksonRequest<DataJson<String>>(Request.Method.GET,
                GOOGLE_ACCESS_TOKEN_REQUEST,
                null,
                new TypeReference<DataJson<String>>(){},
                putToken(token),
                callback);
    }

    /**
     * Jackson reads the reply body as a String value; the raw text is not passed on as it is.
     */
    public Request<String> test(VelesCallback<String> callback) {
        return new ExtendedJacksonRequest<String>(Request.Method.GET,
                "https://cloud-service.example/server/rest/test/wow/such/test/much/rest",
                null,
                new TypeReference<String>(){},
                null,
                callback);
    }

}
