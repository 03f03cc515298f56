package com.selretro.workforce.vanstock.fragment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The telematics API's OAuth token, read with Jackson from the password grant's reply
 * (TelematicsAPI.getToken); its access_token is sent as the bearer of each call. The reply's
 * other fields (token type, expiry) are not used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

	/**
	 * Set by Jackson through the annotation, as there is no setter; it is null if the reply has no
	 * access_token.
	 */
	@JsonProperty("access_token")
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
