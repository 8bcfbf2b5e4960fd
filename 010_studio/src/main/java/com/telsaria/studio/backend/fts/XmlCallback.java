/*
 * One edit applied to the entities container element, returning its result.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

interface XmlCallback<T> {
    T apply(Element root);
}
