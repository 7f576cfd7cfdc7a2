/*
 * Pairs a name with download and upload totals. The totals are long, so values above 2^31-1 fit
 * without overflow.
 */
package com.dorlenex.veles.version.home.pdc;

/**
 * Bytes downloaded and uploaded. Primitive, so an empty instance shows zeros.
 */
public class TrafficDto
{
    /**
     * The only reference field, and the only one that can be null.
     */
    private String name;
    private long download;
    private long upload;

    public TrafficDto()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getDownload()
    {
        return download;
    }

    public void setDownload(long download)
    {
        this.download = download;
    }

    public long getUpload()
    {
        return upload;
    }

    public void setUpload(long upload)
    {
        this.upload = upload;
    }
}
