/*
 * Maps one database tag under the excludes settings, listing its item child tags as excluded
 * scripts in document order.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface Database extends DomElement {
    @SubTagList("item")
    List<ExcludedScript> getExcludedScripts();
}
