/*
 * Registers ScreenDescriptorComponentMetaData for XML tags that act as components in a screen
 * descriptor file. A tag qualifies when its local name is a known component tag from the project's
 * component library or is column, it has an id or property attribute, and its containing file
 * passes the window descriptor check. The three conditions are chained on one tag pattern, and the
 * file check is reached only through the inFile condition.
 */
package com.telsaria.studio.intellij.psi;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.XmlFilePattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.filters.position.PatternFilter;
import com.intellij.psi.meta.MetaDataContributor;
import com.intellij.psi.meta.MetaDataRegistrar;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class StudioMetaDataContributor implements MetaDataContributor {
    /**
     * Accepts XML files that CubaWindows.isWindowDescriptor recognises; it is used only by the
     * inFile condition below.
     */
    private static final XmlFilePattern isCubaDescriptor = XmlPatterns.xmlFile().with(new PatternCondition<XmlFile>("isCubaDescriptor") {
        @Override
        public boolean accepts(@NotNull XmlFile xmlFile, ProcessingContext processingContext) {
            return CubaWindows.isWindowDescriptor(xmlFile);
        }
    });

    private static final XmlTagPattern isCubaComponent = XmlPatterns.xmlTag()
            .with(new PatternCondition<XmlTag>("isDescriptorElement") {
                @Override
                public boolean accepts(@NotNull XmlTag xmlTag, ProcessingContext processingContext) {
                    // The known tags are looked up from the tag's own project, so each project's
                    // component library applies.
                    return ComponentLibrary.getInstance(xmlTag.getProject()).getKnownComponentTags().contains(xmlTag.getLocalName())
                            || "column".equals(xmlTag.getLocalName());
                }
            })
            .withAnyAttribute("id", "property")
            // PsiElementPattern.inFile(isCubaDescriptor), which kotlin-compiler's PsiElementPattern lacks
            .with(new PatternCondition<XmlTag>("inFile") {
                @Override
                public boolean accepts(@NotNull XmlTag xmlTag, ProcessingContext processingContext) {
                    // The tag's containing file is tested against the file pattern with the same
                    // processing context.
                    return isCubaDescriptor.accepts(xmlTag.getContainingFile(), processingContext);
                }
            });

    @Override
    public void contributeMetaData(MetaDataRegistrar registrar) {
        // The registrar gets the class rather than an instance, so
        // ScreenDescriptorComponentMetaData relies on its implicit no-argument constructor.
        registrar.registerMetaData(new PatternFilter((ElementPattern) isCubaComponent), ScreenDescriptorComponentMetaData.class);
    }
}
