/*
 * Watches outgoing calls and diverts the ones that look international to an in-app dialog. This
 * only happens when the user is logged in and dialer integration is on. The dialed number is
 * reduced to digits and its international prefix is stripped. If the result begins with the user's
 * own country code, the normal call goes ahead. Otherwise, when the number qualifies and
 * DialerService.allowCallIntercept is set, the call is cancelled, DialerService is started and
 * InternationalCallInterceptDialog receives the digits.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public class InternationalCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, such as a null username, password or dialed number, is caught at the end
        // and printed, which ends the handling for this broadcast.
        try {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("SalamDialer",
                    Context.MODE_PRIVATE);

            String username = UserSession.getUsername();
            String password = UserSession.getPassword();

            // Both stored credentials must be non-empty, and the "integratewithdialer" preference
            // must also be on.
            boolean isLoggedIn = username.length() != 0 && password.length() != 0;

            isLoggedIn = isLoggedIn && pref.getBoolean("integratewithdialer", false);

            if (isLoggedIn) {

                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                String callType = NumberFormatter.getCountryCode(phoneNumber);

                String countryCode = pref.getString("user_country_code", "");

                // Keeps only the digits, so "+44 (20) 7946" becomes "44207946".
                String numberToCall = phoneNumber.replaceAll("\\D", "");

                Log.i("SalamDialer", "Number to call: " + numberToCall);

                // Strip international prefixes; local numbers get the user's country code
                if (numberToCall.startsWith("00")) {
                    Log.i("SalamDialer", "Number to call starts with: 00");
                    numberToCall = numberToCall.substring(2);


                } else if (numberToCall.startsWith("011")) {
                    Log.i("SalamDialer", "Number to call starts with: 011");
                    numberToCall = numberToCall.substring(3);

                }else if (numberToCall.startsWith("0")) {
                    Log.i("SalamDialer", "Number to call starts with: " +  "0" + " appending country code: " + pref.getString("user_country_code", ""));
                    numberToCall = pref.getString("user_country_code", "") + numberToCall.substring(1);

                }

                // The prefix checks run in order, so "00" and "011" are removed before the single
                // "0" case can match. Example with user_country_code "880": "0171" becomes
                // "880171", which starts with "880" and returns here, so the call goes through
                // untouched.
                if( numberToCall.startsWith(countryCode)){
                   return;
                }

                // The test uses the original phoneNumber, not the stripped digits. A leading "+"
                // or "00" is enough on its own; any other number must pass libphonenumber
                // validation for the region of callType.
                if ((phoneNumber.startsWith("+") || phoneNumber.startsWith("00")
                        || isValidPhoneNumber(phoneNumber.replaceAll("\\D", ""), callType))
                        && DialerService.allowCallIntercept) {

                    if (phoneNumber.startsWith("00")) {
                        phoneNumber = phoneNumber.substring(2);
                    }

                    // In the ordered outgoing-call broadcast, a null result number cancels the
                    // call the system was about to place.
                    setResultData(null);
                    context.startService(new Intent(context, DialerService.class));
                    Intent i = new Intent(context, InternationalCallInterceptDialog.class);
                    i.putExtra("number", phoneNumber.replaceAll("\\D", ""));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                    // Cleared after one interception, so later calls pass through for as long as
                    // the flag stays false.
                    DialerService.allowCallIntercept = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds "+" when it is missing and maps the digits of country_code to a region through
     * PhoneNumberUtil, then parses the number and returns isValidNumber. Any exception, including
     * a country_code with no digits, makes it return false.
     */
    private static boolean isValidPhoneNumber(String phoneNumber, String country_code) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phone = null;


        try {
            if (!phoneNumber.startsWith("+"))
                phoneNumber = "+" + phoneNumber;

            phone = phoneUtil.parse(phoneNumber, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(country_code.replaceAll("\\D", ""))));

        } catch (Exception e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

        boolean isValid = phoneUtil.isValidNumber(phone);

        if (isValid) {
            return true;
        } else {
            return false;
        }
    }

}
