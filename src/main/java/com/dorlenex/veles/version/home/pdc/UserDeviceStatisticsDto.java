/*
 * Groups four int tallies for a cloud's user devices: all of them, online, VIP and blocked. Each
 * is set on its own, and nothing here keeps online, vip or blocked at or below count.
 */
package com.dorlenex.veles.version.home.pdc;

/**
 * User device counts of a cloud. Primitive, so an empty instance shows zeros.
 */
public class UserDeviceStatisticsDto
{
    /**
     * Total number of user devices. Zero on a fresh instance, the same as an empty cloud.
     */
    private int count;
    private int online;
    private int vip;
    private int blocked;

    public UserDeviceStatisticsDto()
    {
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getOnline()
    {
        return online;
    }

    public void setOnline(int online)
    {
        this.online = online;
    }

    public int getVip()
    {
        return vip;
    }

    public void setVip(int vip)
    {
        this.vip = vip;
    }

    public int getBlocked()
    {
        return blocked;
    }

    public void setBlocked(int blocked)
    {
        this.blocked = blocked;
    }
}
