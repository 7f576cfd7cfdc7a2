/*
 * Builds a GET request to the OAuth user-info endpoint, with the auth token in the URL query. The
 * reply is read into UserInfo with the lenient mapper, so extra JSON fields do not fail the parse.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Request;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlenex.inspot.common.model.UserInfo;
import com.dorlenex.inspot.main.control.ObjectMapperWrapper;

import java.text.MessageFormat;

public class GoogleRest extends Rest {
  private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo?access_token={0}";

  public GoogleRest(ObjectMapperWrapper objectMapperWrapper) {
    super(objectMapperWrapper);
  }

  public Request<UserInfo> getUserInfo(String googleAuthToken,
                                       VelesCallback<UserInfo> callback) {

    // No header map is given, so only the trace and version headers are sent.
    return new ExtendedJacksonRequest<>(
        Request.Method.GET,
        MessageFormat.format(USER_INFO_URL, googleAuthToken),
        null,
        new TypeReference<UserInfo>() {
        },
        null,
        callback,
        true);
  }
}
