/*
 * Maps a query's jpql tag and exposes its text content as a string.
 */
package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.DomElement;

public interface Jpql extends DomElement {
    String getValue();
}
