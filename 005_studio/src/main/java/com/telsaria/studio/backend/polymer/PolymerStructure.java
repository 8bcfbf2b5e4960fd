/*
 * Shared names for the Polymer client layout: file extensions, the dom-module tag, descriptor and
 * manifest file names and a few fixed identifiers, plus case-insensitive extension checks.
 */
package com.telsaria.studio.backend.polymer;

public class PolymerStructure {

    public static final String HTML_EXT = ".html";
    public static final String TS_EXT = ".ts";
    public static final String TSX_EXT = ".tsx";
    public static final String DOM_MODULE = "dom-module";
    public static final String APP_DESCRIPTOR = "polymer.json";
    public static final String BOWER_DESCRIPTOR = "bower.json";
    public static final String PACKAGE_JSON = "package.json";
    public static final String MANIFEST = "manifest.json";
    public static final String INDEX = "index.html";
    public static final String BASE_PATH_PROP_NAME = "basePath";
    public static final String MENU_SUFFIX = "menu";

    /**
     * Key looked up in the bower dependencies to derive the Polymer version.
     */
    public static final String POLYMER_PACKAGE = "polymer";
    public static final String DEFAULT_PAGES_COMPONENT = "iron-lazy-pages";

    /**
     * Lower-cases first, so "Index.HTML" counts as HTML.
     */
    public static boolean isHtml(String fileName){
        return fileName.toLowerCase().endsWith(HTML_EXT);
    }

    /**
     * Files ending in ".tsx" count as TypeScript too, and so does ".d.ts", since only the ending
     * is checked.
     */
    public static boolean isTs(String fileName){
        return fileName.toLowerCase().endsWith(TS_EXT) || fileName.toLowerCase().endsWith(TSX_EXT);
    }
}
