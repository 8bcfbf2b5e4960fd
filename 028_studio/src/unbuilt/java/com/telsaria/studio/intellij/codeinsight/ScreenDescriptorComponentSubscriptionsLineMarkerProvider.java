/*
 * Marks component tags in screen descriptors that have event handlers in a matching UI controller,
 * and on click offers those handler methods. Elements come from the slow pass. Each tag must be in
 * a window descriptor, be a known component, data container or action tag, and have a non-empty
 * id. That id, compound for actions nested in a component, is matched against the component id of
 * each active subscription that EventSubscriptionsScanner reports for the controllers
 * WindowDescriptorService finds. The same lookup is repeated at click time to fill the navigation
 * list.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.codeinsight.events.CubaEventsLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inserts gutter marks to components, event handlers of which are declared in the corresponding screen controller.
 * Calculates {@link EventSubscriptionsScanner#findActiveSubscriptions(PsiClass)} only for @{link UIController} classes,
 * found by {@link WindowDescriptorService#findUiControllerClasses(PsiElement)}.
 *
 */
public class ScreenDescriptorComponentSubscriptionsLineMarkerProvider implements LineMarkerProvider {

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // Returns null so that all markers come from collectSlowLineMarkers, where the controller
        // search runs.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        for (PsiElement element : elements) {
            if (!(element instanceof XmlTag)) {
                continue;
            }

            collectLineMarkers((XmlTag) element, result);
        }
    }

    /**
     * The descriptor, component and id checks all come before any controller or subscription
     * search.
     */
    private void collectLineMarkers(XmlTag xmlTag, Collection result) {
        if (!CubaWindows.isWindowDescriptor(xmlTag)) {
            return;
        }

        if (isNotComponent(xmlTag)) {
            return;
        }
        Project project = xmlTag.getProject();
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);
        EventSubscriptionsScanner scanner = EventSubscriptionsScanner.getInstance(project);

        String id = getId(xmlTag);
        if (StringUtils.isEmpty(id)) {
            return;
        }

        for (PsiClass screenController : windowDescriptorService.findUiControllerClasses(xmlTag)) {
            List<PsiMethod> psiMethods = findSubscriptionMethods(scanner, screenController, id);

            // One marker per tag is enough, so the loop returns at the first controller with a
            // matching handler.
            if (!psiMethods.isEmpty()) {
                result.add(createMarker(xmlTag));
                return;
            }
        }
    }

    /**
     * Action tags get a compound id from getActionId; every other tag uses its own id attribute,
     * which may be null.
     */
    @Nullable
    private String getId(XmlTag componentTag) {
        final String id;

        if ("action".equals(componentTag.getLocalName())) {
            id = getActionId(componentTag);
        } else {
            id = componentTag.getAttributeValue("id");
        }
        return id;
    }

    /**
     * Returns the id that subscriptions use for an action. <window><actions><action id="save"/>
     * gives save, and <table id="users"><actions><action id="create"/> gives users.create. A table
     * without an id, or an action not under an actions tag, gives null.
     */
    @Nullable
    private String getActionId(XmlTag actionTag) {
        XmlTag actionsTag = actionTag.getParentTag();
        if (actionsTag == null || !"actions".equals(actionsTag.getLocalName())) {
            return null;
        }

        XmlTag componentTag = actionsTag.getParentTag();
        if (componentTag == null) {
            return null;
        }

        if ("window".equals(componentTag.getLocalName()) || "fragment".equals(componentTag.getLocalName())) {
            return actionTag.getAttributeValue("id");
        }

        String target = componentTag.getAttributeValue("id");
        if (StringUtils.isEmpty(target)) {
            return null;
        }
        return String.format("%s.%s", target, actionTag.getAttributeValue("id"));
    }


    /**
     * The tooltip is fixed text; the handlers are looked up again only when the icon is clicked.
     */
    @NotNull
    private LineMarkerInfo<XmlTag> createMarker(XmlTag xmlTag) {
        LineMarkerInfo<XmlTag> info = new LineMarkerInfo<>(xmlTag, xmlTag.getTextRange(), CubaEventsLineMarkerProvider.SENDER_ICON,
                4, t -> "Navigate to event handlers",
                (e, elt) -> navigateToHandlers(e, elt), GutterIconRenderer.Alignment.LEFT);
        return info;
    }

    /**
     * Keeps the method from each subscription pair whose component id equals id; callers pass a
     * non-empty id, so equals is never called on null.
     */
    private List<PsiMethod> findSubscriptionMethods(EventSubscriptionsScanner scanner, PsiClass screenController, String id) {
        return StreamEx.of(scanner.findActiveSubscriptions(screenController))
                .filter(pair -> id.equals(pair.second.getComponentId()))
                .map(t -> t.first)
                .toList();
    }

    private void navigateToHandlers(MouseEvent e, XmlTag xmlTag) {
        // The component and id checks are repeated here because this runs on click, separately
        // from collectLineMarkers.
        if (isNotComponent(xmlTag)) {
            return;
        }
        Project project = xmlTag.getProject();
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);
        EventSubscriptionsScanner scanner = EventSubscriptionsScanner.getInstance(project);

        String id = getId(xmlTag);
        if (StringUtils.isEmpty(id)) {
            return;
        }

        // Handlers from all controllers are merged into one list; if none are found, the navigator
        // receives an empty array.
        PsiElementListNavigator.openTargets(e, StreamEx.of(windowDescriptorService.findUiControllerClasses(xmlTag))
                .flatCollection(screenController -> findSubscriptionMethods(scanner, screenController, id))
                .toArray(PsiMethod.EMPTY_ARRAY), "Navigate to Event Handler", "",
                new DefaultPsiElementCellRenderer());
    }

    /**
     * True only when the tag's local name is not a known component, not a data container tag and
     * not action.
     */
    private boolean isNotComponent(XmlTag xmlTag) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(xmlTag.getProject());
        String name = xmlTag.getLocalName();
        return !componentLibrary.knownComponent(name) && !CubaConstants.DATA_CONTAINERS_TAGS.contains(name) && !"action".equals(name);
    }


}
