package com.dorlenex.veles.version;

/**
 * Points at another entity by its server id; the name is optional.
 */
public class ObjectReference
{
    private String id;
    private String name;

    public ObjectReference()
    {
    }

    public ObjectReference(String id, String name)
    {
        this.id = id;
        this.name = name;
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
}
