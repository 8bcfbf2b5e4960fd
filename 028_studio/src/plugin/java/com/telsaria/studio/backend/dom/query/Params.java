/*
 * Maps a query's params tag and exposes its repeated param child tags as a list in document order.
 */
package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface Params extends DomElement {
    @SubTagList("param")
    List<Param> getParams();
}
