/*
 * Placeholder XmlFile that a module can hold in place of a real screen config. Calls to
 * getRealPath, getPath or getDocument throw IllegalStateException instead of returning nulls.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class EmptyScreenConfig extends XmlFile {
    public EmptyScreenConfig() {
        super(null, null, null);
    }

    @Override
    public Path getRealPath() {
        throw new IllegalStateException("ScreenConfig is not initialized");
    }

    @Override
    public String getPath() {
        throw new IllegalStateException("ScreenConfig is not initialized");
    }

    @Override
    public Document getDocument() {
        throw new IllegalStateException("ScreenConfig is not initialized");
    }
}
