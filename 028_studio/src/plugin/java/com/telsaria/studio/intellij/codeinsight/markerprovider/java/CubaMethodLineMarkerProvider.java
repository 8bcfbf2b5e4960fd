/*
 * Marks controller methods that the screen descriptor names as handlers: button, field and column
 * action invokes, timers, and column or field generators. For each method-name identifier,
 * collectMarkerFromMethod first classifies the signature with CubaWindows checks, then requires a
 * screen controller with a descriptor. For each category that fits, it asks that category's marker
 * type whether any descriptor element invokes the method by name. A method that fits several
 * categories can get several markers, one per category with matches.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.codeinsight.MatchingDescriptorTagMarkerType;
import com.telsaria.studio.intellij.codeinsight.MatchingTagsSearch;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaMethodLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * The searches are built once per provider; each one backs one marker type below, which also
     * supplies the tooltip and navigation.
     */
    private MatchingTagsSearch buttonActionInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("invoke");
    private MatchingTagsSearch fieldActionLinkInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("linkInvoke");
    private MatchingTagsSearch generatorInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("generator");
    private MatchingTagsSearch onTimerInvokeSearch = MatchingTagsSearch.createOnTimerSearch();

    private MatchingDescriptorTagMarkerType invokingMethodMarkerType =
            new MatchingDescriptorTagMarkerType("BUTTON_ACTION_INVOKE", buttonActionInvokeSearch);
    private MatchingDescriptorTagMarkerType invokingMethodMarkerTypeForField =
            new MatchingDescriptorTagMarkerType("FIELD_ACTION_LINK_INVOKE", fieldActionLinkInvokeSearch);
    private MatchingDescriptorTagMarkerType generatorMethodMarkerType =
            new MatchingDescriptorTagMarkerType("FIELD_ACTION_GENERATOR", generatorInvokeSearch);
    private MatchingDescriptorTagMarkerType onTimerMethodMarkerType =
            new MatchingDescriptorTagMarkerType("TIMER_INVOKE", onTimerInvokeSearch);

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            if (element instanceof PsiIdentifier) {
                PsiElement parent = element.getParent();
                if (parent instanceof PsiMethod) {
                    collectMarkerFromMethod(result, (PsiMethod) parent);
                }
            }
        }
    }

    /**
     * Adds one marker when the given marker type finds at least one descriptor element that
     * invokes this method's name in this file.
     */
    private void collectMarkerFromMethod(Collection result, PsiMethod method, XmlFile file, MatchingDescriptorTagMarkerType markerType) {
        String methodName = method.getName();
        if (!markerType.findInvokingElements(methodName, file).isEmpty()) {
            LineMarkerInfo marker = createInvokerMarker(method, markerType);
            if (marker != null) {
                result.add(marker);
            }
        }
    }

    private void collectMarkerFromMethod(Collection result, PsiMethod method) {
        // Any of the three invoke-handler shapes counts as an action handler; together they share
        // the two action searches below.
        boolean actionHandler = CubaWindows.isCompliantAsInvokeHandler(method)
                || CubaWindows.isCompliantAsFieldLinkInvokeHandler(method)
                || CubaWindows.isCompliantAsColumnLinkInvokeHandler(method);

        boolean hasOnTimer = CubaWindows.isCompliantAsOnTimerHandler(method);

        boolean hasGenerator = CubaWindows.isCompliantAsColumnGeneratorHandler(method)
                || CubaWindows.isCompliantAsFieldGeneratorHandler(method);

        // Signature checks come first, so methods that fit no handler shape never trigger a
        // controller or descriptor lookup.
        if (!actionHandler && !hasOnTimer && !hasGenerator) {
            return;
        }

        PsiClass pc = method.getContainingClass();
        if (!CubaWindows.isScreenController(pc)) {
            return;
        }

        // Without a descriptor there are no invoking elements to match, so no markers are made.
        XmlFile descriptorFile = WindowDescriptorService.getInstance(pc.getProject()).findDescriptor(pc);
        if (descriptorFile == null) {
            return;
        }

        if (actionHandler) {
            // An action handler is checked against both the button and the field-link searches, so
            // it can receive two separate markers.
            collectMarkerFromMethod(result, method, descriptorFile, invokingMethodMarkerType);
            collectMarkerFromMethod(result, method, descriptorFile, invokingMethodMarkerTypeForField);
        }
        if (hasOnTimer) {
            collectMarkerFromMethod(result, method, descriptorFile, onTimerMethodMarkerType);
        }
        if (hasGenerator) {
            collectMarkerFromMethod(result, method, descriptorFile, generatorMethodMarkerType);
        }
    }

    /**
     * Returns null when the method has no name identifier to attach to; the caller then adds
     * nothing.
     */
    @Nullable
    private LineMarkerInfo createInvokerMarker(PsiMethod method, MarkerType markerType) {
        PsiIdentifier identifier = method.getNameIdentifier();
        if (identifier == null) {
            return null;
        }
        return new LineMarkerInfo<>(identifier,
                identifier.getTextRange(),
                AllIcons.Actions.Undo,
                11,
                markerType.getTooltip(),
                markerType.getNavigationHandler(),
                GutterIconRenderer.Alignment.RIGHT);
    }
}
