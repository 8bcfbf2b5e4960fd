/*
 * Root element of a queries file; each query child tag maps to a QueryItem, in document order.
 */
package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface Queries extends DomElement {
    @SubTagList("query")
    List<QueryItem> getQueries();
}
