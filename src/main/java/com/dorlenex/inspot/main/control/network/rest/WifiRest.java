/*
 * Builds the POST request that sends a WifiCredentialsDto as a JSON body and types the reply as a
 * DataJson wrapping another WifiCredentialsDto, with the access token applied through putToken.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.WifiCredentialsDto;

public class WifiRest extends Rest
{
	public static final String GET_WIFIS_CREDENTIALS_URL = "https://service.example/server/rest/android/wifis/passwords";
	
	public WifiRest (ObjectMapperWrapper objectMapperWrapper)
	{
		super(objectMapperWrapper);
	}

	public Request<DataJson<WifiCredentialsDto>> getWifiCredentials (final String accessToken, WifiCredentialsDto wifiCredentials
			, final VelesCallback<DataJson<WifiCredentialsDto>> callback)
	{
		String json = null;
		try
		{
			json = objectMapperWrapper.getMapper().writeValueAsString(wifiCredentials);
		}
		catch (JsonProcessingException e)
		{
			// On a serialization failure the error is logged and null is returned in place of a
			// request. The callback is then not handed to any request.
			Logger.e("wsp_inspot", getClass().getSimpleName() + " [getWifiCredentials] WifiCredentials to json serialization failed ", e);
			e.printStackTrace();
			return null;
		}

		return new ExtendedJacksonRequest<>(Request.Method.POST, GET_WIFIS_CREDENTIALS_URL, json
				, new TypeReference<DataJson<WifiCredentialsDto>>() {}, putToken(accessToken), callback);
	}
}
