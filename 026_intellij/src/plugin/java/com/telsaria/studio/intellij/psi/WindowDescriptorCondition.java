/*
 * Accepts an XML file only when CubaWindows reports it as a window descriptor; the processing
 * context is ignored.
 */
package com.telsaria.studio.intellij.psi;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

class WindowDescriptorCondition extends PatternCondition<XmlFile> {

    WindowDescriptorCondition(String debugMethodName) {
        super(debugMethodName);
    }

    @Override
    public boolean accepts(@NotNull XmlFile xmlFile, ProcessingContext processingContext) {
        return CubaWindows.isWindowDescriptor(xmlFile);
    }

}
