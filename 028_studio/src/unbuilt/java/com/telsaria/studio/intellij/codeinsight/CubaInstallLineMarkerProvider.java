/*
 * Puts gutter icons on screen controller methods annotated with
 * com.telsaria.cuba.gui.screen.Install, and each icon navigates to the XML descriptor tags the
 * annotation points at. All the work happens in the slow pass. collectSlowLineMarkers narrows
 * method identifiers down to annotated controller methods that have a non-empty 'to' value and a
 * supported target. findTags gathers the matching tag from each corresponding descriptor file, and
 * createLineMarker turns a non-empty tag list into one navigation marker.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ConstantFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gradle.internal.impldep.com.google.common.base.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaInstallLineMarkerProvider implements LineMarkerProvider {

    private WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // Returning null here leaves every marker to collectSlowLineMarkers, which searches the
        // descriptor files.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        for (PsiElement elt : elements) {
            if (elt instanceof PsiIdentifier) {
                PsiElement parent = elt.getContext();
                // Only identifiers whose direct context is a method are kept, so each marker is
                // anchored on the method's own name.
                if (!(parent instanceof PsiMethod)) {
                    continue;
                }
                PsiMethod method = (PsiMethod) parent;
                PsiClass psiClass = method.getContainingClass();
                if (!CubaWindows.isScreenController(psiClass)) {
                    continue;
                }
                PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
                if (annotation == null) {
                    continue;
                }
                // The 'to' attribute holds the id to look up, and a missing or empty value means
                // there is nothing to navigate to.
                String frameId = CubaAnnotationUtil.getStringAttributeValue(annotation, "to");
                if (StringUtils.isEmpty(frameId)) {
                    continue;
                }
                // When findFromPsiAnnotation yields null the target falls back to COMPONENT, so
                // @Install(to = "table") with no target is looked up as a component.
                Target target = Objects.firstNonNull(Target.findFromPsiAnnotation(annotation), Target.COMPONENT);
                // Only these three targets are searched, and any other target gets no marker.
                if (target != Target.COMPONENT
                        && target != Target.DATA_CONTAINER
                        && target != Target.DATA_LOADER) {
                    continue;
                }
                List<XmlTag> tags = findTags(frameId, target, psiClass);
                if (!tags.isEmpty()) {
                    result.add(createLineMarker(elt, tags, target));
                }
            }
        }
    }

    private LineMarkerInfo createLineMarker(PsiElement anchor, List<XmlTag> tags, Target target) {
        XmlTag firstTag = tags.get(0);
        // The tooltip describes only the first tag, HTML-escaped: a button tag with id ok reads
        // <button id="ok">, and a tag without an id shows null.
        String tagPreview = String.format("&lt;%s id=&quot;%s&quot;&gt;",
                firstTag.getName(), firstTag.getAttributeValue("id"));
        // A target without its own icon falls back to the generic tag icon, and ConstantFunction
        // hands the whole tag list to the icon as its navigation targets.
        return NavigationGutterIconBuilder.create(Objects.firstNonNull(target.getIcon(), AllIcons.Nodes.Tag),
                new ConstantFunction(tags))
                .setTooltipText(tagPreview)
                .setTarget(anchor)
                .setAlignment(GutterIconRenderer.Alignment.RIGHT)
                .createLineMarkerInfo(anchor);
    }

    private List<XmlTag> findTags(String targetId, Target target, PsiClass extensionPoint) {
        final List<XmlTag> tags = new ArrayList<>();
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(extensionPoint.getProject());
        // At most one tag is added per descriptor file, so the list holds one entry for each file
        // in which the id is found under the given target.
        windowDescriptorService.findCorrespondingDescriptors(extensionPoint, xmlFile -> {
            XmlTag xmlTag = descriptorElementSearch.findReferencedElementByTarget(targetId, target, xmlFile);
            if (xmlTag != null) {
                tags.add(xmlTag);
            }
            // The callback returns true whether or not this file yielded a tag.
            return true;
        });
        return tags;
    }
}
