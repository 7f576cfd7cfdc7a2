package com.dorlenex.veles.version.home;

/**
 * Wi-Fi credentials asked from the server by ssid and mac. security is a WifiSecurity value
 * (NONE, WEP or WPA).
 */
public class WifiCredentialsDto
{
    private String ssid;
    private String mac;
    private String password;
    private String security;

    public WifiCredentialsDto()
    {
    }

    public String getSsid()
    {
        return ssid;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public String getMac()
    {
        return mac;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getSecurity()
    {
        return security;
    }

    public void setSecurity(String security)
    {
        this.security = security;
    }
}
