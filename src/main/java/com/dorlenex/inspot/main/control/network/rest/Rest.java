/*
 * Base class for the REST helpers. It holds the shared Jackson mapper wrapper and the base URL,
 * and builds the auth header maps and JSON bodies that subclasses pass to ExtendedJacksonRequest.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;

import java.util.HashMap;

public abstract class Rest {
    protected static final String BASE_REST_URL = "https://cloud-service.example/server/rest/android";
    protected ObjectMapperWrapper objectMapperWrapper;

    public Rest(ObjectMapperWrapper objectMapperWrapper) {
        this.objectMapperWrapper = objectMapperWrapper;
    }

    /**
     * Returns a new mutable map on each call, and ExtendedJacksonRequest later adds its trace and
     * version headers to it.
     */
    protected HashMap<String, String> putToken(String token){
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put(AppConst.AUTH_TOKEN, token);
        return headers;
    }

    /**
     * On a serialization failure it prints the stack trace and returns null.
     */
    protected String produceJson(Object object) {
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
