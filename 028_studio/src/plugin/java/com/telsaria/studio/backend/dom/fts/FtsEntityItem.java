/*
 * Describes one entity entry: a class attribute, a Boolean show flag, and separate include and
 * exclude child lists.
 */
package com.telsaria.studio.backend.dom.fts;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface FtsEntityItem extends DomElement {

    @Attribute("class")
    GenericAttributeValue<String> getEntityClass();

    @Attribute("show")
    GenericAttributeValue<Boolean> getShow();

    @SubTagList("include")
    List<FtsIncludeItem> getIncludes();

    /**
     * Exclude tags reuse FtsIncludeItem, so both kinds carry the same name and re attributes and
     * differ only by tag name.
     */
    @SubTagList("exclude")
    List<FtsIncludeItem> getExcludes();

    @SubTagList("include")
    FtsIncludeItem addInclude();

    @SubTagList("exclude")
    FtsIncludeItem addExclude();
}
