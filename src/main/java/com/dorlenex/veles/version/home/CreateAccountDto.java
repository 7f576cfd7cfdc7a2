package com.dorlenex.veles.version.home;

/**
 * Sign-in with Google. token is the server session token of a known account; authCode is a
 * one-time Google code for the server. The reply adds the account's cloudId.
 */
public class CreateAccountDto
{
    private String email;
    private String country;
    private String token;
    private String authCode;
    private String cloudId;

    public CreateAccountDto()
    {
    }

    public CreateAccountDto(String email, String country)
    {
        this.email = email;
        this.country = country;
    }

    public CreateAccountDto(String email, String country, String token)
    {
        this.email = email;
        this.country = country;
        this.token = token;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getAuthCode()
    {
        return authCode;
    }

    public void setAuthCode(String authCode)
    {
        this.authCode = authCode;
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
