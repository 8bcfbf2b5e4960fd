/*
 * XmlConfig built with nulls whose path, real path and document getters all throw
 * IllegalStateException, so code reading a screen config before a real one is set fails at once
 * rather than getting null.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class UninitializedScreenConfig extends XmlConfig {

    public UninitializedScreenConfig() {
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
