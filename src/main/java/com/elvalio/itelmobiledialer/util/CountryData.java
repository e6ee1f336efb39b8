package com.elvalio.itelmobiledialer.util;

import com.az.teleport.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The countries the app knows, built once from libphonenumber's regions (calling codes) and the
 * platform's locale data (English names), so the list follows the library rather than a table kept
 * by hand.
 */
public final class CountryData {
    /** All countries, sorted by name. */
    public static final List<Country> countries;
    /** Calling code -> the main country of that code (e.g. "1" -> United States). */
    public static final Map<String, Country> countriesByDialCode = new HashMap<>();

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        Map<String, Country> byRegion = new HashMap<>();
        for (String region : util.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry(Locale.ENGLISH);
            Country country = new Country(name, region, String.valueOf(util.getCountryCodeForRegion(region)),
                    R.drawable.country_flag);
            list.add(country);
            byRegion.put(region, country);
        }
        Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));
        countries = Collections.unmodifiableList(list);
        for (Country country : list) {
            String main = util.getRegionCodeForCountryCode(Integer.parseInt(country.dialCode));
            countriesByDialCode.put(country.dialCode, byRegion.containsKey(main) ? byRegion.get(main) : country);
        }
    }

    private CountryData() {
    }
}
