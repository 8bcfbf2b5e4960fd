/*
 * Pattern condition that accepts an XML element only when CubaWindows reports it as part of a
 * window descriptor. The processing context is ignored.
 */
package com.telsaria.studio.intellij.pattern;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class WindowDescriptorCondition extends PatternCondition<XmlElement> {
    public WindowDescriptorCondition() {
        // The string is the debug name IntelliJ uses for this condition.
        super("2");
    }

    @Override
    public boolean accepts(@NotNull XmlElement xmlElement, ProcessingContext processingContext) {
        return CubaWindows.isWindowDescriptor(xmlElement);
    }
}
