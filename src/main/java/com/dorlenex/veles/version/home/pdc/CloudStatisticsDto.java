/*
 * Mutable holder for one set of cloud statistics: traffic entries keyed by time range, a list of
 * traffic entries, and two summary objects for network devices and user devices. Getters and
 * setters pass references straight through without copying, and there is no logic beyond storage.
 */
package com.dorlenex.veles.version.home.pdc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudStatisticsDto
{
    /**
     * Starts as an empty HashMap, so getTraffic returns a non-null map unless setTraffic is given
     * null; enum keys allow at most one TrafficDto per range.
     */
    private Map<TotalTrafficRange, TrafficDto> traffic = new HashMap<TotalTrafficRange, TrafficDto>();
    /**
     * Unlike traffic, this field and the two summary fields below stay null until their setters
     * run.
     */
    private List<TrafficDto> networkDeviceTrafficDatas;
    private NetworkDeviceStatisticsDto networkDeviceStatisticsDto;
    private UserDeviceStatisticsDto userDeviceStatisticsDto;

    public CloudStatisticsDto()
    {}

    public Map<TotalTrafficRange, TrafficDto> getTraffic()
    {
        return traffic;
    }

    public void setTraffic(Map<TotalTrafficRange, TrafficDto> traffic)
    {
        // Keeps the caller's map itself, so later changes the caller makes to that map show
        // through getTraffic.
        this.traffic = traffic;
    }

    public List<TrafficDto> getNetworkDeviceTrafficDatas()
    {
        return networkDeviceTrafficDatas;
    }

    public void setNetworkDeviceTrafficDatas(List<TrafficDto> networkDeviceTrafficDatas)
    {
        this.networkDeviceTrafficDatas = networkDeviceTrafficDatas;
    }

    public NetworkDeviceStatisticsDto getNetworkDeviceStatisticsDto()
    {
        return networkDeviceStatisticsDto;
    }

    public void setNetworkDeviceStatisticsDto(NetworkDeviceStatisticsDto networkDeviceStatisticsDto)
    {
        this.networkDeviceStatisticsDto = networkDeviceStatisticsDto;
    }

    public UserDeviceStatisticsDto getUserDeviceStatisticsDto()
    {
        return userDeviceStatisticsDto;
    }

    public void setUserDeviceStatisticsDto(UserDeviceStatisticsDto userDeviceStatisticsDto)
    {
        this.userDeviceStatisticsDto = userDeviceStatisticsDto;
    }

    /**
     * The key type of the traffic map, so that map holds at most four entries.
     */
    public enum TotalTrafficRange
    {
        ALL,
        MONTH,
        WEEK,
        DAY
    }
}
