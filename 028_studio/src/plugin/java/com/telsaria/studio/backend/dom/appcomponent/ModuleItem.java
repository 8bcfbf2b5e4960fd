/*
 * Describes one module of an app component: its name, dependsOn and blocks attributes as unparsed
 * strings, plus artifact and property child lists.
 */
package com.telsaria.studio.backend.dom.appcomponent;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface ModuleItem extends DomElement {

    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("dependsOn")
    GenericAttributeValue<String> getDependsOn();

    @Attribute("blocks")
    GenericAttributeValue<String> getBlocks();

    @SubTagList("artifact")
    List<ArtifactItem> getArtifacts();

    @SubTagList("property")
    List<PropertyItem> getProperties();

    /**
     * Shares the artifact tag name with getArtifacts, so the tag created here appears in that
     * list.
     */
    @SubTagList("artifact")
    ArtifactItem addArtifact();

    @SubTagList("property")
    PropertyItem addProperty();
}
