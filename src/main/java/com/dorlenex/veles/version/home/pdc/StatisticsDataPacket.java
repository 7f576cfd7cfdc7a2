/*
 * Carries statistics data points for one device id, grouped in a map by StatisticsDataType.
 * getDataForType returns one type's list, or an empty list if that type is absent; toString prints
 * list sizes rather than contents. equals and hashCode use only the map, so packets with the same
 * data but different device ids are equal.
 */
package com.dorlenex.veles.version.home.pdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsDataPacket
{
    /**
     * Starts empty; the two-argument constructor and setData store the given reference as is,
     * which may be null.
     */
    private Map<StatisticsDataType, List<StatisticsDataPoint>> data = new HashMap<StatisticsDataType, List<StatisticsDataPoint>>();
    private String deviceId;

    public StatisticsDataPacket()
    {
    }

    public StatisticsDataPacket(Map<StatisticsDataType, List<StatisticsDataPoint>> data, String deviceId)
    {
        this.data = data;
        this.deviceId = deviceId;
    }

    public Map<StatisticsDataType, List<StatisticsDataPoint>> getData()
    {
        return data;
    }

    public void setData(Map<StatisticsDataType, List<StatisticsDataPoint>> data)
    {
        this.data = data;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public List<StatisticsDataPoint> getDataForType(StatisticsDataType type)
    {
        // With a null type the message reads "Invalid data point type provided: null".
        if (type == null)
            throw new IllegalArgumentException("Invalid data point type provided: " + type);

        // A missing key yields a new ArrayList that is not put into the map, so adding to it
        // leaves the packet unchanged; a key mapped to null returns null, and a null data map
        // throws NullPointerException.
        return !data.keySet().contains(type) ? new ArrayList<StatisticsDataPoint>() : data.get(type);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("StatisticsDataPacket{");

        sb.append("data=[");
        // Prints each entry as, for example, "CPU=3 items," or "null items," for a null list, in
        // HashMap iteration order; the last comma stays before the closing bracket.
        for (Map.Entry<StatisticsDataType, List<StatisticsDataPoint>> entry : data.entrySet())
            sb.append(entry.getKey()).append('=').append((entry.getValue() != null ? entry.getValue().size() : "null")).append(" items,");

        sb.append("]");
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append('}');

        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        // Starts true, so the identity branch needs no body.
        boolean result = true;

        if (this == o)
        {}
        else if (o == null || getClass() != o.getClass())
            result = false;
        else
        {
            StatisticsDataPacket that = (StatisticsDataPacket) o;
            if (data != null ? !data.equals(that.data) : that.data != null)
                result = false;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, so equal packets hash alike; a null
        // map gives 0.
        return data != null ? data.hashCode() : 0;
    }
}
