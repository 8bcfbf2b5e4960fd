/*
 * Names shared by the Polymer loading and building code: file names, the component tag, a
 * descriptor key and component suffixes.
 */
package com.telsaria.studio.backend.polymer;

public class PolymerConstants {
    public static final String HTML_EXTENSION = ".html";
    public static final String DOM_MODULE = "dom-module";
    public static final String POLYMER_JSON = "polymer.json";
    public static final String BOWER_JSON = "bower.json";
    public static final String MANIFEST_JSON = "manifest.json";
    public static final String INDEX_HTML = "index.html";
    public static final String BASE_PATH = "basePath";

    /**
     * Appended after the namespace and a hyphen, these form the shell and menu component names.
     */
    public static final String SHELL = "shell";
    public static final String MENU = "menu";
}
