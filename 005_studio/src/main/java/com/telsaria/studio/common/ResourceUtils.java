/*
 * Reads a classpath resource relative to the given class into a string, using the platform default
 * charset and removing every carriage return so line endings become LF.
 */
package com.telsaria.studio.common;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.StringUtils;

public class ResourceUtils {
    public static String getResourceAsString(Class cls, String resourceName) throws IOException {
        try(InputStream stream = cls.getResourceAsStream(resourceName)) {
            try(Reader reader = new InputStreamReader(stream)) {
                return StringUtils.remove(CharStreams.toString(reader), '\r');
            }
        }
    }
}
