/*
 * Plain counters for network devices: a total count, plus counts of edge devices and access
 * points, each with a matching online count. All five are ints, and the class holds them without
 * any logic.
 */
package com.dorlenex.veles.version.home.pdc;

public class NetworkDeviceStatisticsDto
{
    /**
     * All counters are 0 after the no-arg constructor; nothing here checks that online counts stay
     * within their totals or that the parts add up to count.
     */
    private int count;
    private int edge;
    private int edgeOnline;
    private int accessPoint;
    private int accessPointOnline;

    public NetworkDeviceStatisticsDto()
    {
    }

    /**
     * Argument order is count, edge, edgeOnline, accessPoint, accessPointOnline; since all are
     * ints, swapped arguments still compile. For example, (5, 2, 1, 3, 3) means 2 edge devices
     * with 1 online and 3 access points, all online.
     */
    public NetworkDeviceStatisticsDto(int count, int edge, int edgeOnline, int accessPoint, int accessPointOnline)
    {
        this.count = count;
        this.edge = edge;
        this.edgeOnline = edgeOnline;
        this.accessPoint = accessPoint;
        this.accessPointOnline = accessPointOnline;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getAccessPoint()
    {
        return accessPoint;
    }

    public void setAccessPoint(int accessPoint)
    {
        this.accessPoint = accessPoint;
    }

    public int getEdge()
    {
        return edge;
    }

    public void setEdge(int edge)
    {
        this.edge = edge;
    }

    public int getEdgeOnline()
    {
        return edgeOnline;
    }

    public void setEdgeOnline(int edgeOnline)
    {
        this.edgeOnline = edgeOnline;
    }

    public int getAccessPointOnline()
    {
        return accessPointOnline;
    }

    public void setAccessPointOnline(int accessPointOnline)
    {
        this.accessPointOnline = accessPointOnline;
    }
}
