package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The base of the inspections of screen controllers: each builds its own visitor, which looks up
 * the elements the controller names in the controller's descriptors.
 */
public abstract class CubaScreenControllerInspectionTool extends LocalInspectionTool {
    protected final WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    /**
     * The first element that the search finds in one of the controller's descriptors, or null.
     */
    @Nullable
    protected XmlTag findElementInCorrespondingDescriptors(PsiClass controller, Function<XmlFile, XmlTag> search) {
        XmlTag[] found = new XmlTag[1];
        WindowDescriptorService.getInstance(controller.getProject()).findCorrespondingDescriptors(controller, descriptor -> {
            found[0] = search.apply(descriptor);
            return found[0] == null;
        });
        return found[0];
    }
}
