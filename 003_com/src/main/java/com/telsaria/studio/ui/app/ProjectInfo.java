/*
 * Holds a project's name, code and ruLicenseSupported flag read from a JSON object. toString
 * returns the name, so that is what widgets listing these objects display.
 */
package com.telsaria.studio.ui.app;

import org.json.JSONObject;

public class ProjectInfo {

    private String name;

    private boolean ruLicenseSupported;

    private String code;

    public ProjectInfo(JSONObject json) {
        // optString and optBoolean fall back to an empty string and false when a key is absent, so
        // a sparse object still builds.
        this.name = json.optString("name");
        this.ruLicenseSupported = json.optBoolean("ruLicenseSupported");
        this.code = json.optString("code");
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

    @Override
    public String toString() {
        return name;
    }
}
