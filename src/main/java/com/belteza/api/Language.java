package com.belteza.api;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts a user reads, from the language files lang/<file>.properties.
 */
public class Language {

    public static String getTranslatedText(String file, String key) {
        return getTranslatedText(file, key, Locale.getDefault());
    }

    /**
     * The bundle is found with Language's class loader and the usual locale fallback. For example,
     * lang/Arena4D_de.properties is tried before lang/Arena4D.properties.
     */
    public static String getTranslatedText(String file, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle("lang/" + file, locale, Language.class.getClassLoader()).getString(key); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            //a missing text shows its key
            return key;
        }
    }
}
