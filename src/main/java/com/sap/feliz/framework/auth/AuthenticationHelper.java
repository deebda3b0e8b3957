/*
 * Contract for fetching an access token asynchronously through a callback and for reading the
 * registration date.
 */
package com.sap.feliz.framework.auth;

import java.util.Date;

public interface AuthenticationHelper {
	public interface ActionCallback {
		public void onSuccess(String token);

		public void onError(Exception error);
	}

	public void getAccessToken(ActionCallback ncb);

	public Date getRegDate();
}
