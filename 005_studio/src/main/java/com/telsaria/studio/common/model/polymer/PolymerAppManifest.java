package com.telsaria.studio.common.model.polymer;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The web app manifest (manifest.json) of a Polymer client, read and written with Gson. The
 * settings window edits the name and the background color; the other members are kept so that
 * writing the manifest back does not drop them.
 */
public class PolymerAppManifest {
    private String name;
    @SerializedName("short_name")
    private String shortName;
    private String description;
    @SerializedName("start_url")
    private String startUrl;
    private String display;
    @SerializedName("theme_color")
    private String themeColor;
    @SerializedName("background_color")
    private String backgroundColor;
    private List<Map<String, String>> icons;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
