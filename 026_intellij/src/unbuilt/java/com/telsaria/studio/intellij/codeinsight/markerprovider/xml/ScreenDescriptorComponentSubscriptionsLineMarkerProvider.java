/*
 * Adds a gutter marker to a component, data container or action tag in a window descriptor when
 * the screen's controller classes have subscription methods for that tag's id. The slow pass hands
 * each tag to collectLineMarkers. That method filters the tag, derives its id through getId and
 * getActionId, and finds the controllers through WindowDescriptorService. It then gathers the
 * matching methods from HandlersUtil across every controller into one marker that navigates to all
 * of them.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenDescriptorComponentSubscriptionsLineMarkerProvider extends XmlTagLineMarkerProvider {

    @Override
    protected void doCollectSlowLineMarker(@NotNull XmlTag xmlTag, Collection<? super LineMarkerInfo<PsiElement>> result) {
        collectLineMarkers(xmlTag, result);
    }

    private void collectLineMarkers(XmlTag xmlTag, Collection<? super LineMarkerInfo<PsiElement>> result) {
        // Tags outside window descriptors, and tags that are not components, data containers or
        // actions, get no marker.
        if (!CubaWindows.isWindowDescriptor(xmlTag)) {
            return;
        }
        if (isNotComponent(xmlTag)) {
            return;
        }
        Project project = xmlTag.getProject();
        WindowDescriptorService windowService = WindowDescriptorService.getInstance(project);
        String id = getId(xmlTag);
        // A null or empty id leaves nothing to match handlers against, for example an action whose
        // parent is not an actions tag.
        if (StringUtils.isEmpty(id)) {
            return;
        }

        List<PsiClass> controllers = windowService.findUiControllerClasses(xmlTag);
        HandlersUtil handlers = HandlersUtil.getInstance(project);

        List<PsiMethod> targets = new ArrayList<>();
        // Methods from all controllers go into one list, so a single marker can lead to handlers
        // in several classes.
        controllers.stream().map(pc -> handlers.findSubscriptionMethods(pc, id)).forEach(targets::addAll);

        if (!targets.isEmpty()) {
            result.add(SimpleLineMarker.create(xmlTag,
                    CubaIcons.SENDER_ICON, "Navigate to event handlers",
                    targets));
        }
    }

    private String getId(XmlTag xmlTag) {
        // Action tags get an id derived from where they sit. Every other tag uses its own id
        // attribute.
        return "action".equals(xmlTag.getLocalName()) ? getActionId(xmlTag) : xmlTag.getAttributeValue("id");
    }

    /**
     * An action under <window><actions> or <fragment><actions> keeps its own id, such as "save".
     * An action under <table id="usersTable"><actions> becomes "usersTable.save". The result is
     * null when the parent is not an actions tag, when there is no grandparent, or when the owning
     * element has no id.
     */
    private String getActionId(XmlTag xmlTag) {
        XmlTag actionsTag = xmlTag.getParentTag();
        if (actionsTag == null || !"actions".equals(actionsTag.getLocalName())) {
            return null;
        }
        XmlTag elementFrameTag = actionsTag.getParentTag();
        if (elementFrameTag == null) {
            return null;
        }
        if ("window".equals(elementFrameTag.getLocalName()) || "fragment".equals(elementFrameTag.getLocalName())) {
            return xmlTag.getAttributeValue("id");
        }
        String elementId = elementFrameTag.getAttributeValue("id");
        if (!StringUtils.isEmpty(elementId)) {
            return elementId + "." + xmlTag.getAttributeValue("id");
        }
        return null;
    }

    /**
     * Uses the full tag name, prefix included, rather than the local name. Returns true only when
     * the name is none of these: a component known to ComponentLibrary, a data container tag, or
     * "action".
     */
    private boolean isNotComponent(XmlTag xmlTag) {
        ComponentLibrary library = ComponentLibrary.getInstance(xmlTag.getProject());
        String name = xmlTag.getName();
        return !library.knownComponent(name)
                && !CubaConstants.DATA_CONTAINERS_TAGS.contains(name)
                && !"action".equals(name);
    }
}
