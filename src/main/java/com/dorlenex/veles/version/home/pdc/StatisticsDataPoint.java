/*
 * Holds one sample of a statistics series as two primitives, a millisecond timestamp and a float
 * value, which read 0 until set.
 */
package com.dorlenex.veles.version.home.pdc;

/**
 * One measured value at a time in milliseconds.
 */
public class StatisticsDataPoint
{
    private long timestamp;
    private float data;

    public StatisticsDataPoint()
    {
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public float getData()
    {
        return data;
    }

    public void setData(float data)
    {
        this.data = data;
    }
}
