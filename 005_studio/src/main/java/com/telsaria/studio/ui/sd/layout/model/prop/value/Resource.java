/*
 * Models a resource reference whose tag name the caller chooses. getPathOrUrl and setPathOrUrl
 * both route through getPropertyName, so they read and write one property. That property's key
 * depends on the tag name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class Resource extends ValueModel {
    public static final String URL = "url";
    public static final String FILE = "file";
    public static final String CLASSPATH = "classpath";
    public static final String THEME = "theme";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String CACHE_TIME = "cacheTime";
    public static final String BUFFER_SIZE = "bufferSize";
    public static final String MIME_TYPE = "mimeType";

    /**
     * These five strings are a separate set of resource kind names, not tag names.
     */
    public static final String URL_RESOURCE = "UrlResource";
    public static final String FILE_RESOURCE = "FileResource";
    public static final String THEME_RESOURCE = "ThemeResource";
    public static final String CLASSPATH_RESOURCE = "ClasspathResource";
    public static final String RELATIVE_PATH_RESOURCE = "RelativeResource";

    public Resource(String xmlName) {
        this.xmlName = xmlName;
    }

    @Override
    protected void readChildren(Element element) {
        // Do nothing
    }

    /**
     * The cast requires the stored value to be a String or null.
     */
    public String getPathOrUrl() {
        return (String) getPropertyValue(getPropertyName());
    }

    public void setPathOrUrl(String value) {
        setPropertyValue(getPropertyName(), value);
    }

    /**
     * Only the tag "url" maps to key "url". Every other tag, for example "file" or "theme", stores
     * its value under "path". xmlName must not be null here.
     */
    private String getPropertyName() {
        return xmlName.equals(URL) ? URL : "path";
    }
}
