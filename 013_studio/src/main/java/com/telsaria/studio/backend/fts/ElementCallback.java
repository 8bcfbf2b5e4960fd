/*
 * Single-method callback that takes a DOM Element and returns a result of type T.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

interface ElementCallback<T> {
    T apply(Element element);
}
