/*
 * Placeholder screen config whose path and document accessors throw IllegalStateException, so a
 * module that reads its screen config before a real one is set fails at once instead of working
 * with nulls.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class UninitializedScreenConfig extends XmlFile {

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
