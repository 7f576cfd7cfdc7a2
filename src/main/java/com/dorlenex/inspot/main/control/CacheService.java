/*
 * Declares a cache for cloud data, a count of network devices, a list of user devices and
 * statistics for one time range and device. Each value has its own getter and setter, and
 * invalidate and invalidateStatistics are declared as two separate calls.
 */
package com.dorlenex.inspot.main.control;

import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.UserDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPacket;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPoint;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.List;
import java.util.Map;

public interface CacheService {

    CloudDto getCloud();
    void setCloud( CloudDto cloud );

    int getNumberOfNetworkDevices();
    void setNumberOfNetworkDevices( int value );

    void invalidate();
    void invalidateStatistics();

    List<UserDeviceDto> getUsers();
    void setUsers( List<UserDeviceDto> users );

    StatisticsDataPacket getStatistics( long start, long end, String deviceId, List<StatisticsDataType> dataTypes );
    void setStatistics( long start, long end, String deviceId, Map<StatisticsDataType, List<StatisticsDataPoint>> data );

}
