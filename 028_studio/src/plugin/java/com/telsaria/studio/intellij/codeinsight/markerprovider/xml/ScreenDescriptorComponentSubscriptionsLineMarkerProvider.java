/*
 * Adds a gutter marker to component, data container and action tags in a screen descriptor when a
 * UI controller class for that descriptor has subscription methods for the tag's id, and lets the
 * user jump to those methods. doCollectSlowLineMarkers passes each XmlTag to collectLineMarkers,
 * which checks the tag kind, derives the id with getId and searches the controllers from
 * WindowDescriptorService through HandlersUtil. The marker sits on the tag's name token. On click,
 * navigateToHandlers recomputes the tag and id from that token and gathers handlers from all
 * controllers.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.util.XmlUtil;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenDescriptorComponentSubscriptionsLineMarkerProvider extends CubaLineMarkerProvider {

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            if (element instanceof XmlTag) {
                collectLineMarkers(((XmlTag) element), result);
            }
        }
    }

    private void collectLineMarkers(XmlTag tag, Collection result) {
        // Tags outside a window descriptor, and tags that are not components, data containers or
        // actions, get no marker.
        if (!CubaWindows.isWindowDescriptor(tag) || isNotComponent(tag)) {
            return;
        }

        Project project = tag.getProject();
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(project);
        // An empty or null id means no subscription can match the tag, so no controller lookup is
        // done.
        String id = getId(tag);
        if (StringUtils.isEmpty(id)) {
            return;
        }

        List<PsiClass> uiControllerClasses = descriptorService.findUiControllerClasses(tag);
        HandlersUtil handlersUtil = HandlersUtil.getInstance(project);

        // The method returns after the first controller with matching methods, so a tag gets at
        // most one marker even if several controllers subscribe to it.
        for (PsiClass controllerClass : uiControllerClasses) {
            Collection<? extends PsiMethod> subscriptionMethods = handlersUtil.findSubscriptionMethods(controllerClass, id);
            if (!subscriptionMethods.isEmpty()) {
                LineMarkerInfo<XmlToken> lineMarkerInfo = createMarker(tag);
                if (lineMarkerInfo != null) {
                    result.add(lineMarkerInfo);
                }
                return;
            }
        }
    }

    private String getId(XmlTag parent) {
        String id;
        // Action tags get an id qualified by their owner, while every other tag uses its plain id
        // attribute.
        if ("action".equals(parent.getLocalName())) {
            id = getActionId(parent);
        } else {
            id = parent.getAttributeValue("id");
        }
        return id;
    }

    @Nullable
    private String getActionId(XmlTag tag) {
        // Only an action whose parent is an actions tag gets an id; otherwise null is returned and
        // the caller skips the tag.
        XmlTag actionsTag = tag.getParentTag();
        if (actionsTag != null && "actions".equals(actionsTag.getLocalName())) {
            XmlTag rootTag = actionsTag.getParentTag();
            if (rootTag != null) {
                // Actions declared directly under a window or fragment keep their own id, e.g.
                // "save". Under any other owner the owner's id is the prefix, e.g. table
                // "customersTable" with action "create" gives "customersTable.create". An owner
                // without an id yields null.
                if ("window".equals(rootTag.getLocalName()) || "fragment".equals(rootTag.getLocalName())) {
                    return tag.getAttributeValue("id");
                }

                String parentId = rootTag.getAttributeValue("id");
                if (!StringUtils.isEmpty(parentId)) {
                    return parentId + "." + tag.getAttributeValue("id");
                }
            }
        }

        return null;
    }

    @Nullable
    private LineMarkerInfo<XmlToken> createMarker(XmlTag tag) {
        // The marker is anchored on the tag's name token rather than the whole tag; if no such
        // token exists, no marker is made.
        XmlToken tagNameToken = XmlUtil.getTokenOfType(tag, XmlTokenType.XML_NAME);
        if (tagNameToken == null) {
            return null;
        }

        return new LineMarkerInfo<>(
                tagNameToken,
                tagNameToken.getTextRange(),
                CubaIcons.SENDER_ICON,
                4,
                t -> "Navigate to event handlers",
                this::navigateToHandlers,
                GutterIconRenderer.Alignment.LEFT);
    }

    /**
     * The tag is found again from the clicked token and the handlers are searched anew, so the
     * list reflects the code at click time.
     */
    private void navigateToHandlers(MouseEvent e, XmlToken element) {
        XmlTag tag = PsiTreeUtil.getParentOfType(element, XmlTag.class);

        if (tag == null || isNotComponent(tag)) {
            return;
        }

        Project project = tag.getProject();
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(project);
        String id = getId(tag);

        if (StringUtils.isEmpty(id)) {
            return;
        }

        HandlersUtil handlersUtil = HandlersUtil.getInstance(project);

        List<PsiClass> controllerClasses = descriptorService.findUiControllerClasses(tag);

        // Unlike marker collection, which stops at the first matching controller, this gathers
        // subscription methods from every controller into one array.
        PsiMethod[] allHandlers = StreamEx.of(controllerClasses)
                .flatCollection(aClass -> handlersUtil.findSubscriptionMethods(aClass, id))
                .toArray(PsiMethod.EMPTY_ARRAY);

        PsiElementListNavigator.openTargets(e,
                allHandlers,
                "Navigate to Event Handler",
                "",
                new DefaultPsiElementCellRenderer());
    }

    /**
     * A tag counts as a component if ComponentLibrary knows its name, if it is listed in
     * DATA_CONTAINERS_TAGS, or if it is an action tag.
     */
    private boolean isNotComponent(XmlTag tag) {
        ComponentLibrary instance = ComponentLibrary.getInstance(tag.getProject());
        String tagName = tag.getLocalName();
        return !instance.knownComponent(tagName)
                && !CubaConstants.DATA_CONTAINERS_TAGS.contains(tagName)
                && !"action".equals(tagName);
    }

}
