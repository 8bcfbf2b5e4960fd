/*
 * Pairs a parsed W3C DOM document with the real file system path that goes with it.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public interface DocumentSource {
    Document getDocument();

    Path getRealPath();
}
