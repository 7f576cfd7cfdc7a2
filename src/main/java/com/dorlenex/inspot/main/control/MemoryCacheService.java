/*
 * Keeps each cached value in a field of this one object. The user list expires 60 seconds after
 * setUsers and is dropped lazily on the next read. The statistics cache holds one result for one
 * start, end and device. A statistics read hits only when all three match and every requested data
 * type is present. invalidate clears the cloud, the count and the users but leaves statistics,
 * which only invalidateStatistics clears.
 */
package com.dorlenex.inspot.main.control;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.UserDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPacket;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPoint;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryCacheService implements CacheService {

    /**
     * 60 000 ms, one minute.
     */
    private static final long USERS_CACHE_TIME = 1000 * 60;

    private CloudDto cloud;
    /**
     * -1 marks an unknown count; invalidate resets the count to this value.
     */
    private int networkDeviceCount = -1;
    private List<UserDeviceDto> users;
    private long usersInsertTime;
    /**
     * -1 with an empty deviceId means no statistics have been stored yet.
     */
    private long start = -1;
    private long end = -1;
    private String deviceId = "";
    private Map<StatisticsDataType, List<StatisticsDataPoint>> cacheMap = new HashMap<>();

    @Override
    public CloudDto getCloud() {
        return cloud;
    }

    @Override
    public void setCloud( CloudDto cloud ) {
        this.cloud = cloud;
    }

    @Override
    public int getNumberOfNetworkDevices() {
        return networkDeviceCount;
    }

    @Override
    public void setNumberOfNetworkDevices( int numberOfNetworkDevices ) {
        this.networkDeviceCount = numberOfNetworkDevices;
    }

    @Override
    public void invalidate() {
        this.cloud = null;
        this.networkDeviceCount = -1;
        this.users = null;
    }

    @Override
    public List<UserDeviceDto> getUsers() {
        List<UserDeviceDto> list = null;
        if ( null != users ) {
            // The test is strictly greater. A list set at time 0 is still returned at 60 000 ms
            // and is cleared at 60 001 ms, after which this method returns null.
            if ( System.currentTimeMillis() - usersInsertTime > USERS_CACHE_TIME ) {
                this.users = null;
            }
            else {
                list = this.users;
            }
        }
        return list;
    }

    @Override
    public void setUsers( List<UserDeviceDto> users ) {
        this.usersInsertTime = System.currentTimeMillis();
        this.users = users;
    }

    @Override
    public StatisticsDataPacket getStatistics( long start, long end, String deviceId, List<StatisticsDataType> dataTypes ) {
        StatisticsDataPacket packet;
        if ( (this.start == start) && (this.end == end) && this.deviceId.equals( deviceId )) {
            boolean foundMissing = false;
            // Any requested type missing from the cache makes the whole read a miss, so a partial
            // result is never returned.
            for ( StatisticsDataType sdt : dataTypes ) {
                if (!cacheMap.containsKey( sdt )) {
                    foundMissing = true;
                    break;
                }
            }
            //need to check if this is full set or subset
            Map<StatisticsDataType, List<StatisticsDataPoint>> data = new HashMap<>(cacheMap);
            if (data.size() != dataTypes.size()) {
                // Unrequested types are left out of the returned copy; the stored map keeps them.
                Iterator<Map.Entry<StatisticsDataType, List<StatisticsDataPoint>>> it = data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<StatisticsDataType, List<StatisticsDataPoint>> entry = it.next();
                    if (!dataTypes.contains( entry.getKey() )) {
                        it.remove();
                    }
                }
            }

            // Example: with A, B and C cached, a request for A and B gives a packet with A and B,
            // and a request for A and D gives null. An empty request on a matching key gives a
            // packet with an empty map.
            if ( !foundMissing ) {
                Logger.i("inspot", "[getStatistics] Returning CACHED data" );
                packet = new StatisticsDataPacket();
                packet.setDeviceId( deviceId );
                // The map is a new copy, but its lists are the cached ones.
                packet.setData( data );
            }
            else {
                packet = null;
            }
        }
        else {
            packet = null;
        }
        return packet;
    }

    @Override
    public void setStatistics( long startDate, long endDate, String deviceId, Map<StatisticsDataType, List<StatisticsDataPoint>> data ) {
        this.start = startDate;
        this.end = endDate;
        this.deviceId = deviceId;
        // The caller's map is kept as is, not copied, so later changes to it show up in cached
        // reads.
        this.cacheMap = data;
    }


    @Override
    public void invalidateStatistics() {
        // Any non-empty deviceId now misses. A new map is taken, so the one passed to setStatistics
        // keeps its data.
        deviceId = "";
        cacheMap = new HashMap<>();
    }
}
