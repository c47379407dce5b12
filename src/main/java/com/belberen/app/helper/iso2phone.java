/*
 * Turns a region code into a dial code by asking libphonenumber's PhoneNumberUtil for the country
 * calling code and putting "+" in front.
 */
package com.belberen.app.helper;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

//-----------------------------------------------------------------------------
// Dial code of a country
//-----------------------------------------------------------------------------
public class iso2phone {

    /**
     * The dial code as the phone code field shows it, e.g. "RU" gives "+7" and "FR" gives "+33".
     * iso2 is an upper-case ISO 3166 code; libphonenumber's region table supplies the number, and a
     * region without a dial code (e.g. "BV") gives "".
     */
    public static String getPhone(String iso2) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso2);
        // getCountryCodeForRegion also returns 0 for codes the library does not know, such as
        // lower-case input, so those give "" too.
        if (code == 0)
            return "";
        return "+" + code;
    }
}
