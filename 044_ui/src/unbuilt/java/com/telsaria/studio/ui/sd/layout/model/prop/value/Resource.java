/*
 * Models a resource element whose tag name is passed in, so one class serves every resource kind;
 * setPathOrUrl and getPathOrUrl map the location to the url attribute for url elements and to path
 * otherwise.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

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

    public Resource(String name) {
        this.xmlName = name;
    }

    @Override
    protected void readChildren(XmlTag rootTag) {

    }

    public String getPathOrUrl() {
        return getPropertyValue(getPropertyName());

    }

    public void setPathOrUrl(String pathOrUrl) {
        setPropertyValue(getPropertyName(), pathOrUrl);
    }

    private String getPropertyName() {
        // For example new Resource("theme") keeps its location under "path" and new
        // Resource("url") under "url"; xmlName must be non-null here.
        return xmlName.equals(URL) ? URL : "path";
    }
}
