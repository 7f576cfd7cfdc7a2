package com.dorlenex.veles.version;

/**
 * Base of the server's named entities: a server id and a name.
 */
public class Entity
{
    private String id;
    private String name;

    public Entity()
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
}
