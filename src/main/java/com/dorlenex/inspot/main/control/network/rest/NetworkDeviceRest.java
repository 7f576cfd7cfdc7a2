/*
 * Builds Volley requests for network devices: create, read, status, delete, update, restart, list
 * by cloud and count by cloud. Each sends the caller's token in the auth header. Ids go into the
 * path through MessageFormat, and DTO bodies are serialized to JSON; if that fails the method
 * returns null and the callback is never called. The list and count requests wrap the caller's
 * callback and write the device count into the shared CacheService before passing the reply on.
 * CloudRest.getCloud writes the same count, so whichever reply arrives last sets it.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.main.control.CacheService;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;

import java.text.MessageFormat;
import java.util.List;

public class NetworkDeviceRest extends Rest {
    /**
     * Ids are Strings, so MessageFormat copies them as they are and a null id becomes "null". A
     * numeric id would instead get locale grouping, e.g. 12345 as "12,345" in many locales.
     */
    public static final String GET_NETWORK_DEVICES_BY_CLOUD = BASE_REST_URL + "/nds/{0}";
    public static final String GET_NETWORK_DEVICE = BASE_REST_URL + "/nd/{0}";
    /**
     * Uses the same path as GET_NETWORK_DEVICE; only the DELETE method tells the two requests
     * apart.
     */
    public static final String DELETE_NETWORK_DEVICE = BASE_REST_URL + "/nd/{0}";
    public static final String GET_NETWORK_DEVICE_STATUS = BASE_REST_URL + "/nd/status/{0}";
    public static final String RESTART_NETWORK_DEVICE = BASE_REST_URL + "/nd/restart/{0}";
    /**
     * Create and update share this path, using POST and PUT respectively.
     */
    public static final String UPDATE_NETWORK_DEVICE = BASE_REST_URL + "/nd";
    public static final String ADD_DEVICE_DTO = BASE_REST_URL + "/nd";
    public static final String GET_NETWORK_DEVICES_COUNT = BASE_REST_URL + "/nds/count/{0}";
    /**
     * The shared cache where device counts are written.
     */
    private CacheService cacheService;

    public NetworkDeviceRest(ObjectMapperWrapper objectMapperWrapper, CacheService cacheService) {
        super(objectMapperWrapper);
        this.cacheService = cacheService;
    }

    /**
     * Posts the new device DTO; the reply's data field holds a String.
     */
    public Request<DataJson<String>> createNetworkDevice(String token,
                                                         AddDeviceDto deviceCreationDto,
                                                         VelesCallback<DataJson<String>> callback){
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(deviceCreationDto);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return new ExtendedJacksonRequest<>(Request.Method.POST,
                ADD_DEVICE_DTO,
                json,
                new TypeReference<DataJson<String>>(){},
                putToken(token),
                callback);
    }

    /**
     * A plain read: the reply goes to the callback without any caching.
     */
    public Request<DataJson<NetworkDeviceDto>> getNetworkDevice(String token,
                                                                String networkDeviceId,
                                                                final VelesCallback<DataJson<NetworkDeviceDto>> callback) {
        return new ExtendedJacksonRequest<DataJson<NetworkDeviceDto>>(Request.Method.GET,
                MessageFormat.format(GET_NETWORK_DEVICE, networkDeviceId),
                null,
                new TypeReference<DataJson<NetworkDeviceDto>>(){},
                putToken(token),
                callback);
    }

    public Request<DataJson<List<NetworkDeviceDto>>> getNetworkDevicesByCloud(String token,
                                                                              String cloudId,
                                                                              final VelesCallback<DataJson<List<NetworkDeviceDto>>> callback) {
        return new ExtendedJacksonRequest<>(Request.Method.GET,
                MessageFormat.format(GET_NETWORK_DEVICES_BY_CLOUD, cloudId),
                null,
                new TypeReference<DataJson<List<NetworkDeviceDto>>>(){},
                putToken(token),
                new VelesCallback<DataJson<List<NetworkDeviceDto>>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onErrorResponse(error);
                    }

                    @Override
                    public void onResponse(DataJson<List<NetworkDeviceDto>> response) {
                        // The count is the size of the returned list, so three devices store 3. A
                        // reply with null data leaves the cached count unchanged.
                        if (response.getData() != null) {
                            cacheService.setNumberOfNetworkDevices(response.getData().size());
                        }
                        callback.onResponse(response);
                    }
                }
        );
    }

    /**
     * The status reply is decoded into a ConfigurableStatus.
     */
    public Request<DataJson<ConfigurableStatus>> getNetworkDeviceStatus(String token,
                                                                        String networkDeviceId,
                                                                        VelesCallback<DataJson<ConfigurableStatus>> aVelesCallback){
        return new ExtendedJacksonRequest<>(Request.Method.GET,
                MessageFormat.format(GET_NETWORK_DEVICE_STATUS, networkDeviceId),
                null,
                new TypeReference<DataJson<ConfigurableStatus>>(){},
                putToken(token),
                aVelesCallback);
    }

    /**
     * A DELETE with no body; the reply has Void as its data type.
     */
    public Request<DataJson<Void>> deleteNetworkDevice(String token,
                                                       String networkDeviceId,
                                                       VelesCallback<DataJson<Void>> aVelesCallback){
        return new ExtendedJacksonRequest<>(Request.Method.DELETE,
                MessageFormat.format(DELETE_NETWORK_DEVICE, networkDeviceId),
                null,
                new TypeReference<DataJson<Void>>(){},
                putToken(token),
                aVelesCallback);
    }

    public Request<DataJson<Void>> updateNetworkDevice(String token,
                                                       NetworkDeviceDto aDevice,
                                                       VelesCallback<DataJson<Void>> aVelesCallback){
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(aDevice);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return new ExtendedJacksonRequest<>(Request.Method.PUT,
                UPDATE_NETWORK_DEVICE,
                json,
                new TypeReference<DataJson<Void>>(){},
                putToken(token),
                aVelesCallback);
    }

    /**
     * The restart is a PUT with no body; the device id appears only in the path.
     */
    public Request<DataJson<Void>> restartNetworkDevice(String token,
                                                        String networkDeviceId,
                                                        VelesCallback<DataJson<Void>> aVelesCallback) {
        return new ExtendedJacksonRequest<>(Request.Method.PUT,
                MessageFormat.format(RESTART_NETWORK_DEVICE, networkDeviceId),
                null,
                new TypeReference<DataJson<Void>>(){},
                putToken(token),
                aVelesCallback);
    }

    /**
     * Unlike the other methods, this one accepts a null callback and still caches the count, so it
     * can be called just to refresh the cached value.
     */
    public Request<DataJson<Integer>> getNumberOfNetworkDevices(String token,
                                                                String cloudId,
                                                                final VelesCallback<DataJson<Integer>> callback) {
        return new ExtendedJacksonRequest<>(Request.Method.GET,
                MessageFormat.format(GET_NETWORK_DEVICES_COUNT, cloudId),
                null,
                new TypeReference<DataJson<Integer>>(){},
                putToken(token),
                new VelesCallback<DataJson<Integer>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onErrorResponse(error);
                        }
                    }

                    @Override
                    public void onResponse(DataJson<Integer> response) {
                        // A reply with null data leaves the cached count as it was.
                        if (response.getData() != null) {
                            cacheService.setNumberOfNetworkDevices(response.getData());
                        }
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }

                });

    }

}
