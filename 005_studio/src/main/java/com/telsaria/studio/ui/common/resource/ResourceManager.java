package com.telsaria.studio.ui.common.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads the Studio's bundled resources (license texts, country list, template icons) from the
 * class path. Names are taken from the class path root; a leading "/" is ignored.
 */
public class ResourceManager {

    public String getResourceAsString(String name) throws IOException {
        String path = name.startsWith("/") ? name.substring(1) : name;
        try (InputStream stream = getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("Resource not found: " + name);
            }
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    protected ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ResourceManager.class.getClassLoader();
    }
}
