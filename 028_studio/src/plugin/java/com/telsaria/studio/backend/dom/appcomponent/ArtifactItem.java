/*
 * Maps one artifact tag of a module onto typed attribute accessors.
 */
package com.telsaria.studio.backend.dom.appcomponent;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface ArtifactItem extends DomElement {

    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("configuration")
    GenericAttributeValue<String> getConfiguration();

    @Attribute("classifier")
    GenericAttributeValue<String> getClassifier();

    @Attribute("ext")
    GenericAttributeValue<String> getExt();

    /**
     * Kept as a String rather than a Boolean, so its text is passed through without true/false
     * conversion.
     */
    @Attribute("skipIfExists")
    GenericAttributeValue<String> getSkipIfExists();

    /**
     * Boolean attributes are converted by the DOM layer, so getValue yields null when the
     * attribute is absent.
     */
    @Attribute("appJar")
    GenericAttributeValue<Boolean> getAppJar();

    @Attribute("library")
    GenericAttributeValue<Boolean> getLibrary();
}
