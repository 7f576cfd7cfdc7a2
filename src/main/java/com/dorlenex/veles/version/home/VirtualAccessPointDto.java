package com.dorlenex.veles.version.home;

import com.dorlenex.veles.version.Entity;
import com.dorlenex.veles.version.ObjectReference;

/**
 * The free Wi-Fi hotspot of a cloud. Fields are boxed so that an update carries only the
 * fields set.
 */
public class VirtualAccessPointDto extends Entity
{
    private Boolean enabled;
    private ObjectReference cloud;

    public VirtualAccessPointDto()
    {
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public ObjectReference getCloud()
    {
        return cloud;
    }

    public void setCloud(ObjectReference cloud)
    {
        this.cloud = cloud;
    }
}
