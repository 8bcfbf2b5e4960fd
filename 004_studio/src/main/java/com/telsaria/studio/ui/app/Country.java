/*
 * Country entry read from one JSON object of a countries list, carrying a display name, a code and
 * whether the Russian license text applies.
 */
package com.telsaria.studio.ui.app;

import org.json.JSONObject;

public class Country {

    private String name;

    private boolean ruLicenseSupported;

    private String code;

    /**
     * Uses optString and optBoolean, so missing keys yield defaults instead of throwing.
     */
    public Country(JSONObject jsonObj) {
        this.name = jsonObj.optString("name");
        this.ruLicenseSupported = jsonObj.optBoolean("ruLicenseSupported");
        this.code = jsonObj.optString("code");
    }

    public String getName() {
        return name;
    }

    public boolean isRuLicenseSupported() {
        return ruLicenseSupported;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name is what a combo box shows for this item by default.
     */
    @Override
    public String toString() {
        return name;
    }
}
