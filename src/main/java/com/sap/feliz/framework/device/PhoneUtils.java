/*
 * Wraps the telephony service and libphonenumber to read SIM details and to parse, format and
 * validate phone numbers. The region for the local helpers comes from getLocalCountryCode, which
 * reads the SIM's country and upper-cases it. Both normalizeNumber and isValidNumber parse against
 * a region and format to E.164, so "(415) 555-2671" with "US" becomes "+14155552671".
 */
package com.sap.feliz.framework.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneUtils {

    public static boolean checkIfSIMAvailable(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    public static String getDeviceIMEI(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    public static String getLocalCountryCode(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Upper-cased with the English locale so that region codes stay ASCII whatever the device
        // language is, matching the upper-case codes libphonenumber uses.
        return telephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
    }

    public static String getCountryDialingPrefixCode(Context context) {
        PhoneNumberUtil putil = PhoneNumberUtil.getInstance();
        // libphonenumber gives 0 for a region it does not know, in which case this returns "+0".
        return "+" + putil.getCountryCodeForRegion(getLocalCountryCode(context));
    }

    public static String getExampleNumber(Context context) {
        PhoneNumberUtil putil = PhoneNumberUtil.getInstance();
        return putil.format(putil.getExampleNumberForType(getLocalCountryCode(context), PhoneNumberUtil.PhoneNumberType.MOBILE), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String normalizeNumber(String phNumStr, String countryCode) {
        PhoneNumberUtil putil = PhoneNumberUtil.getInstance();
        // Returned unchanged as the empty string when parsing fails, so callers must treat "" as
        // no number.
        String normPhStr = "";
        try {
            Phonenumber.PhoneNumber phnum = putil.parse(phNumStr, countryCode);
            normPhStr = putil.format(phnum, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
        }
        return normPhStr;
    }

    public static boolean isValidNumber(String phNumStr, String countryCode) {
        PhoneNumberUtil putil = PhoneNumberUtil.getInstance();
        boolean valid = false;
        Phonenumber.PhoneNumber phnum;
        String formatted;

        try {
            phnum = putil.parse(phNumStr, countryCode);
            formatted = putil.format(phnum, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // Input that cannot be parsed is reported as invalid rather than thrown to the caller.
            return false;
        }
        if (!formatted.equals("")) {
            valid = putil.isValidNumber(phnum);
        }
        return valid;
    }

    public static String normalizeNumberLocal(Context context, String phNumStr) {
        return normalizeNumber(phNumStr, getLocalCountryCode(context));
    }

    public static boolean isValidNumberLocal(Context context, String phNumStr) {
        return isValidNumber(phNumStr, getLocalCountryCode(context));
    }
}
