/*
 * Shared string constants for Polymer front-end generation: the HTML file suffix, the dom-module
 * tag, three JSON file names and two component names.
 */
package com.telsaria.studio.backend.polymer;

public class PolymerResources {
    public static final String HTML_EXTENSION = ".html";
    public static final String DOM_MODULE_TAG = "dom-module";

    public static final String POLYMER_JSON_FILE = "polymer.json";
    public static final String BOWER_JSON_FILE = "bower.json";
    public static final String MANIFEST_JSON_FILE = "manifest.json";

    public static final String SHELL_NAME = "shell";
    public static final String MENU_NAME = "menu";
}
