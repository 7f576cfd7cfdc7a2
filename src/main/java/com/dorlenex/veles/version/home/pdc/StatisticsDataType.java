/*
 * The five data-point kinds that StatisticsDataPacket uses as map keys and StatisticsOption lists
 * in a request.
 */
package com.dorlenex.veles.version.home.pdc;

public enum StatisticsDataType
{
    CPU,
    MEMORY,
    HDD,
    TRAFFIC_IN,
    TRAFFIC_OUT
}
