/*
 * Collects index keys from an XML screen-registration file as NanoXml streams through it. A screen
 * element turns on capture, and its id, class and template attributes are stored. Once that
 * element's attributes are done, an alias key is appended to the caller's list, plus a normalized
 * path key when a template was given. The stored values are then reset so the next screen element
 * starts empty.
 */
package com.telsaria.studio.intellij.indexing.screen;

import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.util.xml.NanoXmlUtil;

import java.util.List;

class ScreenFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {
    /**
     * Owned by the caller; keys are only appended to it, never cleared.
     */
    private final List<String> keys;

    /**
     * Set when a screen element starts; attributes are captured only while it is set.
     */
    private boolean isScreen;

    private String alias;
    private String path;
    private String className;

    public ScreenFileKeyParser(List<String> keys) {
        this.keys = keys;
        isScreen = false;
    }

    @Override
    public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
        if ("screen".equals(name)) {
            isScreen = true;
        }
    }

    @Override
    public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
        if (!isScreen || value == null || value.isEmpty()) {
            return;
        }

        if ("id".equals(key)) {
            alias = value;
        } else if ("class".equals(key)) {
            className = value;
        } else if ("template".equals(key)) {
            path = value;
        }
    }

    @Override
    public void elementAttributesProcessed(String name, String nsPrefix, String nsURI) {
        // A screen needs an id plus a class or a template. Without these nothing is added and the
        // captured values are not reset here.
        if (isScreen && alias != null && (className != null || path != null)) {
            keys.add(ScreenIndex.getAliasKey(alias));
            if (path != null) {
                // Normalizing before building the key keeps index keys in the same form that path
                // lookups normalize to.
                path = NamingUtil.normalizePath(path);
                keys.add(ScreenIndex.getPathKey(path));
            }

            isScreen = false;
            alias = null;
            path = null;
            className = null;
        }
    }
}
