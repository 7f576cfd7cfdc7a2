/*
 * Builds Volley requests that read and update a cloud record and its free Wi-Fi access point, each
 * sending the caller's token in the auth header. The read wraps the caller's callback, so a
 * successful reply is written to the shared CacheService before the caller sees it. The updates
 * serialize their DTO to a JSON PUT body and pass the callback straight through. Each method
 * returns the request without queueing it. If serialization fails it returns null, and the
 * callback is never called.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.main.control.CacheService;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.VirtualAccessPointDto;

import java.text.MessageFormat;

public class CloudRest extends Rest {
    public static final String GET_CLOUD = BASE_REST_URL + "/cloud/{0}";
    public static final String UPDATE_CLOUD = BASE_REST_URL + "/cloud";
    public static final String UPDATE_WIFI_FREE = BASE_REST_URL + "/cloud/wifi/free";
    /**
     * The shared cache that getCloud fills. It is kept in a field so the wrapper callback can
     * reach it once the reply arrives.
     */
    private CacheService cacheService;

    public CloudRest(ObjectMapperWrapper objectMapperWrapper, CacheService cacheService) {
        super(objectMapperWrapper);
        this.cacheService = cacheService;
    }

    public Request<DataJson<CloudDto>> getCloud(String token,
                                                String cloudUid,
                                                final VelesCallback<DataJson<CloudDto>> callback) {
        // The uid is a String, so MessageFormat inserts it as it is. A null uid would appear as
        // "null" in the path.
        return new ExtendedJacksonRequest<>(Request.Method.GET,
                MessageFormat.format(GET_CLOUD, cloudUid),
                null,
                new TypeReference<DataJson<CloudDto>>(){},
                putToken(token),
                new VelesCallback<DataJson<CloudDto>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error is passed on unchanged and leaves the cache as it was.
                        callback.onErrorResponse(error);
                    }
                    @Override
                    public void onResponse(DataJson<CloudDto> response) {
                        // A reply with null data still reaches the callback but leaves the cached
                        // cloud and device count as they were; a missing count leaves the count.
                        if(response.getData() != null) {
                            // The cache is updated before the caller's callback runs, so code in
                            // that callback already reads the new cloud and device count.
                            cacheService.setCloud(response.getData());
                            if (response.getData().getNetworkDevicesCount() != null)
                                cacheService.setNumberOfNetworkDevices(response.getData().getNetworkDevicesCount());
                        }
                        callback.onResponse(response);
                    }
                });
    }

    public Request<DataJson<Void>> updateCloud(String token,
                                               CloudDto aCloud,
                                               VelesCallback<DataJson<Void>> aVelesCallBack){
        // Serializes inline rather than through produceJson, with the same outcome: on failure it
        // prints the stack trace and returns null instead of a request.
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(aCloud);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return new ExtendedJacksonRequest<>(Request.Method.PUT,
                UPDATE_CLOUD,
                json,
                new TypeReference<DataJson<Void>>(){},
                putToken(token),
                aVelesCallBack);
    }

    /**
     * Works like updateCloud, but sends the access point DTO to the free Wi-Fi path.
     */
    public Request<DataJson<Void>> updateFreeWifi(String token,
                                                  VirtualAccessPointDto aVap,
                                                  VelesCallback<DataJson<Void>> aVelesCallBack){
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(aVap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return new ExtendedJacksonRequest<>(Request.Method.PUT,
                UPDATE_WIFI_FREE,
                json,
                new TypeReference<DataJson<Void>>(){},
                putToken(token),
                aVelesCallBack);
    }
}
