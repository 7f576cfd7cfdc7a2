package com.dorlenex.veles.version;

/**
 * Points at another entity by its server id; the name is optional.
 */
public class ObjectReference extends Entity
{
    public ObjectReference()
    {
    }

    public ObjectReference(String id, String name)
    {
        setId(id);
        setName(name);
    }
}
