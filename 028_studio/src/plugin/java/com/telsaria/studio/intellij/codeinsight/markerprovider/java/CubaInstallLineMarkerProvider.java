/*
 * Adds gutter markers to screen controller methods annotated with Install, linking the method name
 * to the descriptor tags its "to" attribute names. Each identifier whose context is a method
 * passes a chain of checks: the class is a controller, the annotation exists, "to" is non-empty,
 * and the target is a component, data container or data loader. findTags collects one matching tag
 * from each descriptor that WindowDescriptorService reports for the controller. createLineMarker
 * then builds one navigation marker that offers all of those tags.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ConstantFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CubaInstallLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * Shared by every lookup to find, in one descriptor, the element with a given id and target.
     */
    private WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            if (!(element instanceof PsiIdentifier)) {
                continue;
            }

            PsiElement parent = element.getContext();
            if (!(parent instanceof PsiMethod)) {
                continue;
            }

            PsiMethod method = (PsiMethod) parent;
            PsiClass pc = method.getContainingClass();

            if (!CubaWindows.isScreenController(pc)) {
                continue;
            }

            PsiAnnotation installAnnotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
            if (installAnnotation == null) {
                continue;
            }

            String to = CubaAnnotationUtil.getStringAttributeValue(installAnnotation, "to");
            // An Install without a non-empty "to" names no element, so it is skipped.
            if (StringUtils.isEmpty(to)) {
                continue;
            }

            // When no target can be read from the annotation, COMPONENT is assumed.
            Target target = StudioUtils.firstNonNull(Target.findFromPsiAnnotation(installAnnotation), Target.COMPONENT);
            // Other targets are not resolved to descriptor tags here, so they get no marker.
            if (target != Target.COMPONENT && target != Target.DATA_CONTAINER && target != Target.DATA_LOADER) {
                continue;
            }

            List<XmlTag> correspondingTags = findTags(to, target, pc);
            // A marker is added only if at least one descriptor contains the referenced element.
            if (!correspondingTags.isEmpty()) {
                result.add(createLineMarker(element, correspondingTags, target));
            }
        }
    }

    /**
     * Only the first tag feeds the tooltip, but navigation offers every tag in the list. The icon
     * falls back to a generic tag icon when the target has none.
     */
    private LineMarkerInfo<PsiElement> createLineMarker(PsiElement element, List<XmlTag> tags, Target target) {
        XmlTag tag = tags.get(0);
        String tooltip = String.format("&lt;%s id=&quot;%s&quot;&gt;",
                tag.getName(), tag.getAttributeValue("id"));
        return NavigationGutterIconBuilder
                .create(StudioUtils.firstNonNull(target.getIcon(), AllIcons.Nodes.Tag), new ConstantFunction<>(tags))
                .setTooltipText(tooltip)
                .setTarget(element)
                .setAlignment(GutterIconRenderer.Alignment.RIGHT)
                .createLineMarkerInfo(element);
    }

    /**
     * Returns the matching tags from every descriptor of the controller, one per descriptor at
     * most, or an empty list when none match.
     */
    private List<XmlTag> findTags(String componentId, Target target, PsiClass pc) {
        ArrayList<XmlTag> correspondingTags = new ArrayList<>();
        WindowDescriptorService.getInstance(pc.getProject())
                .findCorrespondingDescriptors(pc, (XmlFile xmlFile) -> {
                    XmlTag tag = descriptorElementSearch.findReferencedElementByTarget(componentId, target, xmlFile);
                    if (tag != null)
                        correspondingTags.add(tag);
                    // Always returning true means the callback never asks the descriptor walk to
                    // stop early, so every descriptor is searched.
                    return true;
                });
        return correspondingTags;
    }
}
