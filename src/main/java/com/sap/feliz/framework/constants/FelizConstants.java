/*
 * Collects the fixed strings and numbers the framework reads: REST endpoint URLs, mobile
 * authentication endpoints with their credential settings, and card refresh intervals. Endpoint
 * URLs in both groups are built by appending a path to their own group's BASE_URL at class load
 * time.
 */
package com.sap.feliz.framework.constants;

public class FelizConstants {
	
	/*
	 * REST Requests Constants
	 */
	
	public static class FelizREST {
		/**
		 * Shared prefix for every REST endpoint below, so changing it moves all of them together.
		 */
		public static final String BASE_URL="https://app-portal.example/service/";
		public static final String ACTIONS_URL=BASE_URL+"rest/object/action";
		public static final String CONTEST_REGISTER_DATA_URL=BASE_URL+"rest/contest/users";
		public static final String CONTEST_NAME="COIMBATORE_WALK_AND_WIN";
		public static final String LEADERBOARD_DATA_URL=BASE_URL+"rest/contest/leaders";
		public static final String OBJECT_URL=BASE_URL+"rest/recommendations";
		public static final String PEDOMETER_DATA_URL=BASE_URL+"rest/pedometer/sync";
		public static final String PREFERENCES_URL=BASE_URL+"rest/user/preferences";
		/**
		 * Key names for values stored in SharedPreferences.
		 */
		public static final String SP_LAST_SYNC_TIME_KEY="lastPedoCountSyncTime";
		public static final String SP_IS_PARTICIPATING_KEY="isParticipating";
	}
	
	
	/*
	 * Mobile authentication API constants
	 */
	
	public static class FelizMobileAuth {
		public static final String BASE_URL="https://app-portal.example/service/";
		public static final String REGISTRATION_URL=BASE_URL+"auth/register";
		public static final String TOKEN_URL=BASE_URL+"auth/token";
		public static final String LOGIN_URL=BASE_URL+"auth/login";
		
		/**
		 * Name of a hash algorithm, in the form accepted by standard Java digest lookups.
		 */
		public static final String CRYPTO_HASH_ALGORITHM = "SHA-1";
		public static final String USERNAME_PREFIX = "USR_";
		public static final String PASSWD_PREFIX = "Pwd_";
		public static final String VERIFY_MESSAGE_CONSTANT = "Hi, Thank you for verifying your phone number. Your  Verification Code is ";
		public static final long INTERCEPT_REG_TIME_OUT = 15000l;
	}
	
	public static class FelizCardDisplay {
		/**
		 * 1000 * 2 * 60 = 120000, computed as int and widened to long; the initial interval is
		 * 1000 * 30 = 30000.
		 */
		public static final long REFRESH_INTERVAL_IN_MILLISECONDS = 1000 * 2 * 60; // 2 min
		public static final long REFRESH_INTERVAL_IN_MILLISECONDS_INITIAL = 1000 *  30; // 30 sec
	}
	
}
