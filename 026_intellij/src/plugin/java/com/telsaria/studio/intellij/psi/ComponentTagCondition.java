/*
 * Accepts an XML tag when its local name, without namespace prefix, is one of the project's known
 * component tags or is column.
 */
package com.telsaria.studio.intellij.psi;

import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

class ComponentTagCondition extends PatternCondition<XmlTag> {

    ComponentTagCondition(String debugMethodName) {
        super(debugMethodName);
    }

    @Override
    public boolean accepts(@NotNull XmlTag xmlTag, ProcessingContext processingContext) {
        return ComponentLibrary.getInstance(xmlTag.getProject()).getKnownComponentTags().contains(xmlTag.getLocalName())
                || "column".equals(xmlTag.getLocalName());
    }

}
