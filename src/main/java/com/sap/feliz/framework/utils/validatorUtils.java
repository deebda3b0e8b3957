/*
 * Null returns false; any other string must fully match Patterns.EMAIL_ADDRESS.
 */
package com.sap.feliz.framework.utils;

import android.util.Patterns;

public class validatorUtils {
	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
