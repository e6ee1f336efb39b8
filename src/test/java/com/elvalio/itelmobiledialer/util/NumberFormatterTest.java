package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The processed-number rule that contacts, subscriber and log rows are joined on. */
public class NumberFormatterTest {

    @Test
    public void everyWrittenFormGivesTheSameProcessedNumber() {
        String expected = "994501234567";
        assertEquals(expected, NumberFormatter.formatNumber("+994 50 123-45-67", 994));
        assertEquals(expected, NumberFormatter.formatNumber("00994501234567", 994));
        assertEquals(expected, NumberFormatter.formatNumber("(050) 123 45 67", 994));
        assertEquals(expected, NumberFormatter.formatNumber("011994501234567", 1));
        // the form syncContacts writes before a user is known: digits only
        assertEquals("15550102000", NumberFormatter.formatNumber("+1 (555) 010-2000", 0));
    }

    @Test
    public void alternateFormAddsOrDropsTheCountryCode() {
        assertEquals("501234567", NumberFormatter.alternateForm("+994501234567", 994));
        assertEquals("994501234567", NumberFormatter.alternateForm("501234567", 994));
    }

    @Test
    public void validityAndCountryCode() {
        assertTrue(NumberFormatter.isValidNumber("994501234567"));
        assertFalse(NumberFormatter.isValidNumber("+99450"));
        assertFalse(NumberFormatter.isValidNumber("1234567890123456"));
        assertEquals("994", NumberFormatter.getCountryCode("994501234567"));
        assertEquals("44", NumberFormatter.getCountryCode("00447911123456"));
    }
}
