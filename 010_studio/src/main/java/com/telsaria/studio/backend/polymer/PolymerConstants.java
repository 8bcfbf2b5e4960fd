/*
 * String constants for the Polymer client: the HTML file suffix and module tag, the names of the
 * client's descriptor and entry files, and keys for reading values out of JSON descriptors.
 */
package com.telsaria.studio.backend.polymer;

public class PolymerConstants {

    public static final String HTML_EXTENSION = ".html";
    public static final String DOM_MODULE_TAG = "dom-module";

    public static final String POLYMER_JSON = "polymer.json";
    public static final String BOWER_JSON = "bower.json";
    public static final String PACKAGE_JSON = "package.json";
    public static final String MANIFEST_JSON = "manifest.json";
    public static final String INDEX_HTML = "index.html";

    public static final String BASE_PATH_KEY = "basePath";
    public static final String MENU_KEY = "menu";
    public static final String POLYMER_KEY = "polymer";
    public static final String IRON_LAZY_PAGES_KEY = "iron-lazy-pages";
}
