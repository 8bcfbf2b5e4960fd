/*
 * Gives access to an XML DOM document and its file path.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public interface CubaConfig {

    Document getDocument();

    Path getRealPath();

}
