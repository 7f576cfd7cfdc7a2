/*
 * Pairs an inSpot's id and name, inherited from Entity, with its configuration status and its
 * type. Both fields stay null until their setters run.
 */
package com.dorlenex.veles.version.home;

import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.Entity;
import com.dorlenex.veles.version.NetworkDeviceType;

/**
 * An inSpot device of a cloud.
 */
public class NetworkDeviceDto extends Entity
{
    private ConfigurableStatus status;
    /**
     * One of NetworkDeviceType's two values, EDGE or ACCESS_POINT, or null when not set.
     */
    private NetworkDeviceType type;

    public NetworkDeviceDto()
    {
    }

    public ConfigurableStatus getStatus()
    {
        return status;
    }

    public void setStatus(ConfigurableStatus status)
    {
        this.status = status;
    }

    public NetworkDeviceType getType()
    {
        return type;
    }

    public void setType(NetworkDeviceType type)
    {
        this.type = type;
    }
}
