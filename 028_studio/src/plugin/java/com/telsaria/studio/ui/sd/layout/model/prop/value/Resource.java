/*
 * Models a resource element whose tag name is chosen by the caller. Its location is kept under
 * either the url or the path attribute, depending on that tag name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class Resource extends ValueModel {

    public static final String TYPE = "type";
    public static final String PATH = "path";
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
     * The tag name must not be null, because getPropertyName and toString call equals on it.
     */
    public Resource(String tagName) {
        super();
        xmlName = tagName;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {

    }

    public String getPathOrUrl() {
        return (String) getPropertyValue(getPropertyName());
    }

    public void setPathOrUrl(String value) {
        setPropertyValue(getPropertyName(), value);
    }

    /**
     * Picks the attribute that holds the location: a Resource built with "url" uses url, while any
     * other tag name, such as "file" or "theme", uses path.
     */
    private String getPropertyName() {
        return xmlName.equals(URL) ? URL : PATH;
    }

    @Override
    public String toString() {
        // Shows the tag name with its location; for example, a resource tagged theme whose path is
        // "img/a.png" prints as theme: img/a.png.
        String paramToShow = "path";
        if(xmlName.equals(URL)) {
            paramToShow = "url";
        }
        return xmlName + ": " + getPropertyValue(paramToShow);
    }


}
