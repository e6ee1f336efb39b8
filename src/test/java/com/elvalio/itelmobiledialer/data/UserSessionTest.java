/*
 * Checks where UserSession gets the country code used when numbers are processed. It is zero, and
 * the user is logged out, before any username is set. Once a username and password are set, the
 * code is the leading digits of the own number. An explicit user_country_code setting then takes
 * over.
 */
package com.elvalio.itelmobiledialer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's own number gives the country code that numbers are processed with. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void countryCodeComesFromTheSettingElseTheOwnNumber() {
        AppStart.launch();
        assertEquals(0, UserSession.getCountryCode());
        assertFalse(UserSession.isLoggedIn());

        UserSession.setUsername("994501234567");
        UserSession.setPassword("pw");
        assertTrue(UserSession.isLoggedIn());
        assertEquals(994, UserSession.getCountryCode());
        // With code 994, spaces and the leading 0 are dropped and the code is prefixed: 055 111 22
        // 33 becomes 994551112233.
        assertEquals("994551112233", NumberFormatter.formatNumber("055 111 22 33"));

        PrefsStore.putString("user_country_code", "880");
        // After the setting 880 the same rule gives 880 followed by 1711000000, even though the
        // username still starts with 994.
        assertEquals("8801711000000", NumberFormatter.normalize("01711000000"));
    }
}
