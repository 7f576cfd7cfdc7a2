/*
 * Describes one user device. Its cloud is an ObjectReference holding an id and an optional name
 * rather than a full CloudDto, alongside VIP and internet-block flags, a connection type and a
 * status. Id and name come from Entity, every field starts null, and each setter just replaces its
 * field.
 */
package com.dorlenex.veles.version.home;

import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.ConnectionType;
import com.dorlenex.veles.version.Entity;
import com.dorlenex.veles.version.ObjectReference;

/**
 * A user's device seen in a cloud, keyed by its MAC address. Fields are boxed so that an
 * update carries only the fields set.
 */
public class UserDeviceDto extends Entity
{
    private String mac;
    /**
     * Links the device to its cloud by id, so the device carries no copy of the cloud's settings.
     */
    private ObjectReference cloud;
    /**
     * Null, true and false are three distinct states. Unboxing an unset flag throws a
     * NullPointerException.
     */
    private Boolean vip;
    private Boolean blockInternet;
    private ConnectionType connectionType;
    private ConfigurableStatus status;

    public UserDeviceDto()
    {
    }

    public String getMac()
    {
        return mac;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public ObjectReference getCloud()
    {
        return cloud;
    }

    public void setCloud(ObjectReference cloud)
    {
        this.cloud = cloud;
    }

    public Boolean getVip()
    {
        return vip;
    }

    public void setVip(Boolean vip)
    {
        this.vip = vip;
    }

    /**
     * Returns the boxed flag, so callers must handle null before using it as a boolean.
     */
    public Boolean isBlockInternet()
    {
        return blockInternet;
    }

    public void setBlockInternet(Boolean blockInternet)
    {
        this.blockInternet = blockInternet;
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    public ConfigurableStatus getStatus()
    {
        return status;
    }

    public void setStatus(ConfigurableStatus status)
    {
        this.status = status;
    }
}
