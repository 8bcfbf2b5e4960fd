/*
 * Holds one resource reference whose element name is the resource type given to the constructor,
 * such as "url" or "file". It has no child models, and its location is kept as an ordinary
 * property.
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

    public static final String URL_RESOURCE = "UrlResource";
    public static final String FILE_RESOURCE = "FileResource";
    public static final String THEME_RESOURCE = "ThemeResource";
    public static final String CLASSPATH_RESOURCE = "ClasspathResource";
    public static final String RELATIVE_PATH_RESOURCE = "RelativeResource";

    /**
     * The type string becomes the XML element name and also decides, through getPropertyName,
     * which attribute holds the location.
     */
    public Resource(String resourceType) {
        this.xmlName = resourceType;
    }

    @Override
    protected void readChildren(Element element) {
    }

    public String getPathOrUrl() {
        return getPropertyValue(getPropertyName());
    }

    public void setPathOrUrl(String pathOrUrl) {
        setPropertyValue(getPropertyName(), pathOrUrl);
    }

    private String getPropertyName() {
        // Only the "url" type stores its location under "url"; any other type, e.g. new
        // Resource("file") with setPathOrUrl("a.png"), stores it under "path" and writes
        // path="a.png".
        return this.xmlName.equals(URL) ? URL : "path";
    }
}
