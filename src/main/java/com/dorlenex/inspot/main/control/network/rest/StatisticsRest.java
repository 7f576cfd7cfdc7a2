/*
 * Fetches statistics for one device over a date range, and for a whole cloud. Device statistics
 * are looked up in the CacheService first. On a hit, the data goes to the callback at once and no
 * request is built. On a miss, the options are posted as JSON, and the reply's data is cached
 * before the reply is passed on. Cloud statistics are always fetched and never cached.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.main.control.CacheService;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsDto;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsOption;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPacket;
import com.dorlenex.veles.version.home.pdc.StatisticsOption;

public class StatisticsRest extends Rest {
    private static final String LOG_CLASS = "inspot [" + StatisticsRest.class.getSimpleName() + "] ";
    public static final String GET_STATISTICS = BASE_REST_URL + "/stats";
    public static final String GET_CLOUD_STATISTICS = BASE_REST_URL + "/stats/cloud";
    /**
     * Holds the cached statistics that getStatistics reads and writes.
     */
    private CacheService cacheService;

    public StatisticsRest(ObjectMapperWrapper objectMapperWrapper, CacheService cacheService) {
        super(objectMapperWrapper);
        this.cacheService = cacheService;
    }

    public Request<DataJson<StatisticsDataPacket>> getStatistics(String token,
                                                                 final StatisticsOption statisticsOption,
                                                                 final VelesCallback<DataJson<StatisticsDataPacket>> callback) {
        // The lookup key is made of the start date, end date, device id and the list of statistic
        // types.
        StatisticsDataPacket statistics = cacheService.getStatistics(statisticsOption.getStartDate(),
                statisticsOption.getEndDate(),
                statisticsOption.getDeviceId(),
                statisticsOption.getStatisticsTypeList());
        // On a hit the callback runs synchronously on the calling thread and the method returns
        // null, so callers must check the result before adding it to a queue.
        if(statistics != null) {
            callback.onResponse(new DataJson<>(statistics));
        } else {
            String json = null;
            try {
                json = objectMapperWrapper.getMapper().writeValueAsString(statisticsOption);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                // A serialization failure also returns null, without calling the callback. A null
                // return therefore means either a cache hit or a failure.
                return null;
            }
            return new ExtendedJacksonRequest<>(Request.Method.POST,
                    GET_STATISTICS,
                    json,
                    new TypeReference<DataJson<StatisticsDataPacket>>() {
                    },
                    putToken(token),
                    new VelesCallback<DataJson<StatisticsDataPacket>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onErrorResponse(error);
                        }

                        @Override
                        public void onResponse(DataJson<StatisticsDataPacket> response) {
                            // The store uses the start date, end date and device id, without the
                            // type list, and saves the packet's inner data rather than the packet
                            // itself. A reply with null data is passed on without being cached.
                            if (response.getData() != null) cacheService.setStatistics(statisticsOption.getStartDate(),
                                    statisticsOption.getEndDate(),
                                    statisticsOption.getDeviceId(),
                                    response.getData().getData());
                            callback.onResponse(response);
                        }
                    }
            );
        }
        return null;
    }


    /**
     * Posts the options to the cloud statistics path and hands the reply straight to the callback.
     */
    public Request<DataJson<CloudStatisticsDto>> getCloudStatistics(String token,
                                                                    CloudStatisticsOption option,
                                                                    final VelesCallback<DataJson<CloudStatisticsDto>> callback){
        String json = null;
        try {
            json = objectMapperWrapper.getMapper().writeValueAsString(option);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        return new ExtendedJacksonRequest<>(Request.Method.POST,
                GET_CLOUD_STATISTICS,
                json,
                new TypeReference<DataJson<CloudStatisticsDto>>(){},
                putToken(token),
                callback);
    }

}
