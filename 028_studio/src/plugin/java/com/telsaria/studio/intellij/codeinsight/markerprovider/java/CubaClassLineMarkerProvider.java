/*
 * Puts an XML file-type gutter icon on the name of each screen controller class whose window
 * descriptor has a root tag. doCollectSlowLineMarkers picks class-name identifiers out of the
 * batch. collectMarkerFromClass drops non-controllers and system controllers, then looks up the
 * descriptor. createClassMarker builds the marker, taking its tooltip and click navigation from
 * the one shared XmlDescriptorMarkerType.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.codeinsight.XmlDescriptorMarkerType;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.xml.XmlFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CubaClassLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * One instance serves every marker this provider builds, supplying both the tooltip and the
     * navigation handler.
     */
    private XmlDescriptorMarkerType xmlDescriptorMarkerType = new XmlDescriptorMarkerType();

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            if (element instanceof PsiIdentifier) {
                PsiElement parent = element.getParent();
                // Only identifiers whose parent is a class are class names. Type parameters are
                // also PsiClass in the IntelliJ PSI, so they are excluded to keep a marker off
                // names like T in a generic declaration.
                if (parent instanceof PsiClass && !(parent instanceof PsiTypeParameter)) {
                    collectMarkerFromClass(result, (PsiClass) parent);
                }
            }
        }
    }

    private void collectMarkerFromClass(Collection info, PsiClass psiClass) {
        // The checks are ordered from cheapest to costliest, so the descriptor lookup runs only
        // for controllers that are not system controllers.
        if (!CubaWindows.isScreenController(psiClass)) {
            return;
        }

        if (ControllerUtil.isSystemControllerClass(psiClass)) {
            return;
        }

        XmlFile xmlFile = WindowDescriptorService.getInstance(psiClass.getProject()).findDescriptor(psiClass);
        // A descriptor that resolves but has no root tag, such as an empty XML file, gets no
        // marker.
        if (xmlFile != null && xmlFile.getRootTag() != null) {
            info.add(createClassMarker(psiClass));
        }
    }

    private LineMarkerInfo createClassMarker(PsiClass psiClass) {
        PsiElement nameIdentifier = psiClass.getNameIdentifier();
        // The class name identifier is the anchor, with the whole class as a fallback when there
        // is no name identifier.
        PsiElement element = nameIdentifier != null ? nameIdentifier : psiClass;

        MarkerType markerType = xmlDescriptorMarkerType;
        return new LineMarkerInfo<>(element, element.getTextRange(), AllIcons.FileTypes.Xml,
                11, markerType.getTooltip(), markerType.getNavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
    }
}
