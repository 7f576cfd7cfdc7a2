/*
 * Builds Volley requests for user-device calls. Each request carries the result of
 * putToken(accessToken) and has its reply typed by a Jackson TypeReference as a DataJson. The list
 * call wraps the caller's callback so that CacheService.setUsers gets any returned list first. The
 * update call turns the DTO into a JSON PUT body and hands the caller's callback over unchanged.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.main.control.CacheService;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.UserDeviceDto;

import java.util.List;

public class UserDeviceRest extends Rest
{
	public static final String GET_USER_DEVICES_BY_CLOUD = "https://service.example/server/rest/android/uds/{}";

	public static final String UPDATE_USER_DEVICE = "https://service.example/server/rest/android/ud";

	private CacheService cacheService;

	public UserDeviceRest (ObjectMapperWrapper objectMapperWrapper, CacheService cacheService)
	{
		super(objectMapperWrapper);
		this.cacheService = cacheService;
	}

	public Request<DataJson<List<UserDeviceDto>>> getUserDevicesByCloud (final String accessToken, String cloudUid
			, final VelesCallback<DataJson<List<UserDeviceDto>>> callback)
	{
		// The {} placeholder takes the cloud uid, so a uid of abc ends the path in /uds/abc.
		// String.valueOf turns a null uid into the text null.
		return new ExtendedJacksonRequest<>(Request.Method.GET
				, GET_USER_DEVICES_BY_CLOUD.replace("{}", String.valueOf(cloudUid)), null, new TypeReference<DataJson<List<UserDeviceDto>>>() {}
				, putToken(accessToken)
				, new VelesCallback<DataJson<List<UserDeviceDto>>>()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				callback.onErrorResponse(error);
			}

			@Override
			public void onResponse(DataJson<List<UserDeviceDto>> response)
			{
				// A reply without data leaves the cache as it was. The caller is notified either
				// way, after any cache update.
				if (response.getData() != null)
				{
					cacheService.setUsers(response.getData());
				}
				callback.onResponse(response);
			}
		});
	}

	public Request<DataJson<Void>> updateUserDevice (final String accessToken, UserDeviceDto userDevice
			, final VelesCallback<DataJson<Void>> callback)
	{
		String json = null;
		try
		{
			json = objectMapperWrapper.getMapper().writeValueAsString(userDevice);
		}
		catch (JsonProcessingException e)
		{
			e.printStackTrace();
			// A DTO that cannot be serialized gives null instead of a request, after its stack
			// trace is printed.
			return null;
		}

		return new ExtendedJacksonRequest<>(Request.Method.PUT, UPDATE_USER_DEVICE, json
				, new TypeReference<DataJson<Void>>() {}, putToken(accessToken), callback);
	}
}
