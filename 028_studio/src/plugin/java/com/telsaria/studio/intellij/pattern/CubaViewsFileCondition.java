/*
 * Element-pattern condition that accepts an XML element only when CubaViews.inViewFile reports it
 * as lying in a view file; the processing context is ignored.
 */
package com.telsaria.studio.intellij.pattern;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class CubaViewsFileCondition extends PatternCondition<XmlElement> {

    public CubaViewsFileCondition() {
        super("1");
    }

    @Override
    public boolean accepts(@NotNull XmlElement xmlElement, ProcessingContext processingContext) {
        return CubaViews.inViewFile(xmlElement);
    }
}
