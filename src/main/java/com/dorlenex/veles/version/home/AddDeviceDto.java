package com.dorlenex.veles.version.home;

/**
 * Asks the server to add the inSpot with this serial number to a cloud.
 */
public class AddDeviceDto
{
    private String serialNumber;
    private String cloudId;

    public AddDeviceDto()
    {
    }

    public AddDeviceDto(String serialNumber, String cloudId)
    {
        this.serialNumber = serialNumber;
        this.cloudId = cloudId;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getCloudId()
    {
        return cloudId;
    }

    public void setCloudId(String cloudId)
    {
        this.cloudId = cloudId;
    }
}
