/*
 * Exposes a W3C DOM document together with the filesystem path it is tied to.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public interface DocumentSource {

    Document getDocument();

    Path getRealPath();
}
