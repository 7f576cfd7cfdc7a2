package com.dorlenex.veles.version.home;

import com.dorlenex.veles.version.ObjectReference;

/**
 * The free Wi-Fi hotspot of a cloud. Fields are boxed so that an update carries only the
 * fields set.
 */
public class VirtualAccessPointDto
{
    private String id;
    private String name;
    private Boolean enabled;
    private ObjectReference cloud;

    public VirtualAccessPointDto()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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
