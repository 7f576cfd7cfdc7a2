/*
 * Carries one cloud's settings and counts as a plain bean: a no-argument constructor plus a getter
 * and setter per field, with id and name inherited from Entity. The hotspot is held as a
 * VirtualAccessPointDto reference, so a caller that changes the object returned by getVap changes
 * this cloud's hotspot as well.
 */
package com.dorlenex.veles.version.home;

import com.dorlenex.veles.version.Entity;

/**
 * A cloud: the user's network with its Wi-Fi, free hotspot and counts. Fields are boxed so
 * that an update carries only the fields set (the mappers leave nulls out).
 */
public class CloudDto extends Entity
{
    private String wifiPassword;
    /**
     * Integer rather than int, so a caller that unboxes an unset count, for example in arithmetic,
     * gets a NullPointerException.
     */
    private Integer networkDevicesCount;
    private Integer usersDevicesCount;
    private VirtualAccessPointDto vap;
    /**
     * Tri-state: null, true or false.
     */
    private Boolean blockInternet;
    private Boolean uPNP;

    public CloudDto()
    {
    }

    public String getWifiPassword()
    {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword)
    {
        this.wifiPassword = wifiPassword;
    }

    public Integer getNetworkDevicesCount()
    {
        return networkDevicesCount;
    }

    public void setNetworkDevicesCount(Integer networkDevicesCount)
    {
        this.networkDevicesCount = networkDevicesCount;
    }

    public Integer getUsersDevicesCount()
    {
        return usersDevicesCount;
    }

    public void setUsersDevicesCount(Integer usersDevicesCount)
    {
        this.usersDevicesCount = usersDevicesCount;
    }

    public VirtualAccessPointDto getVap()
    {
        return vap;
    }

    public void setVap(VirtualAccessPointDto vap)
    {
        this.vap = vap;
    }

    /**
     * Returns the boxed value. Testing it directly in an if throws a NullPointerException when it
     * was never set.
     */
    public Boolean isBlockInternet()
    {
        return blockInternet;
    }

    public void setBlockInternet(Boolean blockInternet)
    {
        this.blockInternet = blockInternet;
    }

    public Boolean getuPNP()
    {
        return uPNP;
    }

    /**
     * Replaces the flag as given, null included.
     */
    public void setuPNP(Boolean uPNP)
    {
        this.uPNP = uPNP;
    }
}
