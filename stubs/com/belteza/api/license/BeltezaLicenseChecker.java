// Stand-in for the licence service: no licence is held here, so the standard language mode is the answer.
package com.belteza.api.license;

public class BeltezaLicenseChecker {

    //Standard mode; no licence here turns another mode on
    private static final int STANDARD_LANGUAGE_MODE = 0;

    public static int getJapaneseLanguageMode() {
        return STANDARD_LANGUAGE_MODE;
    }
}
