/*
 * Callback that is applied to one DOM element and returns a result of type T.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

interface ElementFunction<T> {
    T apply(Element element);
}
