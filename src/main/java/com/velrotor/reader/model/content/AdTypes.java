/*
 * Lists the advertisement types with the lowercase string each one uses, and maps such strings
 * back to a constant. Lookup is an exact, case-sensitive match and returns null for unknown or
 * null input. The two default helpers return fixed constants.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.base.utils.Screen;

public enum AdTypes {
    INTERSTITIAL("interstitial"), ARTICLEAD("articlead"), ARTICLE_SQUARE("article_square"), SQUARE("square"), STATIC("static"), HOME_VERTICAL("home_vertical"), KIOSK_SQUARE("kiosk_square"),
    HOME_SQUARE("home_square"), SPLASH_PHONE("splash_phone"), SPLASH_TABLET("splash_tablet"), SPLASH("splash"),PUBLICATIONSPLASH("publicationsplash"), LIVECONTENT("livecontent");

    private String typeString;

    private AdTypes(String typeString) {
        this.typeString = typeString;
    }

    /**
     * Compares the input against each constant's string in turn; e.g. "kiosk_square" returns
     * KIOSK_SQUARE, while "Kiosk_Square" or null returns null, so callers must handle a null
     * result.
     */
    public static AdTypes fromTypeString(String typeString) {
        if (INTERSTITIAL.typeString.equals(typeString)) {
            return INTERSTITIAL;
        } else if (ARTICLEAD.typeString.equals(typeString)) {
            return ARTICLEAD;
        }  else if (ARTICLE_SQUARE.typeString.equals(typeString)) {
            return ARTICLE_SQUARE;
        } else if (SQUARE.typeString.equals(typeString)) {
            return SQUARE;
        } else if (STATIC.typeString.equals(typeString)) {
            return STATIC;
        } else if (HOME_VERTICAL.typeString.equals(typeString)) {
            return HOME_VERTICAL;
        } else if (KIOSK_SQUARE.typeString.equals(typeString)) {
            return KIOSK_SQUARE;
        } else if (SPLASH_TABLET.typeString.equals(typeString)) {
            return SPLASH_TABLET;
        } else if (SPLASH_PHONE.typeString.equals(typeString)) {
            return SPLASH_PHONE;
        } else if (SPLASH.typeString.equals(typeString)) {
            return SPLASH;
        } else if (PUBLICATIONSPLASH.typeString.equals(typeString)) {
            return PUBLICATIONSPLASH;
        } else if (HOME_SQUARE.typeString.equals(typeString)) {
            return HOME_SQUARE;
        } else if (SQUARE.typeString.equals(typeString)) {
            return SQUARE;
        } else if (LIVECONTENT.typeString.equals(typeString)) {
            return LIVECONTENT;
        }

        return null;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Returns INTERSTITIAL for any context; the argument is never read.
     */
    public static AdTypes getDefaultForContext(Context context) {
        return AdTypes.INTERSTITIAL;
    }

    /**
     * The context argument is not read either, so every call returns SPLASH.
     */
    public static AdTypes getDefaultForScreen(Context context, Screen.ScreenTypes source) {
        // The screen type is ignored
        return AdTypes.SPLASH;
    }
}
