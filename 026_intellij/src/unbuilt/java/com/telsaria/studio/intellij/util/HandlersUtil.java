/*
 * Works out how elements of a screen XML descriptor are addressed from controller code. It gives
 * each tag a dotted component path, offers to set a missing id, resolves the Java type the tag
 * stands for, finds handler methods subscribed to a path, and classifies the tag as a component,
 * data container or data loader. getInstance fetches the per-project service. Its resolvers and
 * searches are looked up once in the constructor and are used by the instance methods. Path
 * helpers are static and build on one another: getComponentPath dispatches to the action, tab and
 * studio-element rules, and falls back to the bare id.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.ComponentTypeResolver;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.FacetLibrary;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HandlersUtil {

    private final ComponentTypeResolver componentTypeResolver;
    private final WindowDescriptorService windowDescriptorService;
    private Project project;
    private EventSubscriptionsScanner eventSubscriptionsScanner;
    private StudioComponentSearch studioComponentSearch;

    /**
     * Looks up every collaborator once for the given project, so the instance methods do not
     * repeat the lookups.
     */
    public HandlersUtil(Project project) {
        this.project = project;
        this.componentTypeResolver = ComponentTypeResolver.getInstance(project);
        this.windowDescriptorService = WindowDescriptorService.getInstance(project);
        this.eventSubscriptionsScanner = EventSubscriptionsScanner.getInstance(project);
        this.studioComponentSearch = StudioComponentSearch.getInstance(project);
    }

    /**
     * Returns the project-level service registered for this class; the service is built through
     * the constructor above.
     */
    public static HandlersUtil getInstance(Project project) {
        return ServiceManager.getService(project, HandlersUtil.class);
    }

    /**
     * Returns false only when the user cancels a prompt. For an action, the owner reached through
     * getActionParent must get an id before the action itself. For example, an action inside a
     * table's actions block asks for the table id first, because without it getActionPath cannot
     * build "tableId.actionId". An action whose owner is the window needs no owner id.
     */
    public static boolean setComponentIdIfEmpty(XmlTag tag) {
        if ("action".equals(tag.getLocalName())) {
            XmlTag actionParent = getActionParent(tag);
            if (actionParent != null && !actionParent.getName().equals("window")) {
                if (!setComponentIdIfEmpty(actionParent)) {
                    return false;
                }
            }
        }

        // The prompt appears only when no path can be built. A tag that has an id but whose owner
        // lacks one is also treated as having no path.
        String componentPath = getComponentPath(tag);
        if (componentPath == null) {
            String componentId = Messages.showInputDialog(tag.getProject(),
                    CubaResourceBundle.message("cuba.descriptor.emptyId"), "Enter Component Id for " + tag.getName(),
                    null, null, new IdValidator((XmlFile) tag.getContainingFile()));
            // A null from the dialog means the user cancelled; the tag is left unchanged.
            if (componentId == null) {
                return false;
            }
            // The PSI edit runs inside a write command action, because IntelliJ allows PSI changes
            // only under a write action.
            WriteCommandAction.writeCommandAction(tag.getProject()).run(() -> {
                addAttributeAsFirst(tag, "id", componentId);
            });
        }
        return true;
    }

    /**
     * Inserts the new attribute before the current first attribute so that it comes first. When
     * the tag has no attributes, the anchor is null and placement is left to addBefore.
     */
    private static void addAttributeAsFirst(XmlTag tag, String name, String value) {
        tag.addBefore(
                XmlElementFactory.getInstance(tag.getProject()).createAttribute(name, value, tag.getContext()),
                tag.getAttributes().length > 0 ? tag.getAttributes()[0] : null
        );
    }

    @Nullable
    public PsiClassType getComponentType(XmlFile file, XmlTag tag) {
        // An action that is not bound to a dialog facet resolves to its declared action type, or
        // to BaseAction when none is found. An action that is bound to a dialog facet falls
        // through to the general resolvers below.
        if ("action".equals(tag.getLocalName()) && componentTypeResolver.findDialogFacetByAction(tag) == null) {
            PsiClassType actionType = componentTypeResolver.getActionType(tag, file.getDocument());
            if (actionType != null) {
                return actionType;
            } else {
                return JavaPsiFacade.getElementFactory(project).createTypeByFQClassName("com.telsaria.cuba.gui.components.actions.BaseAction");
            }
        }
        // The resolvers run in a fixed order: component, data container, data loader, facet. The
        // first non-null type wins, and null is returned when none of them recognizes the tag.
        PsiClassType componentType = componentTypeResolver.getComponentType(tag, file.getDocument());
        if (componentType != null) {
            return componentType;
        }
        PsiClassType dataContainerType = windowDescriptorService.resolveDataContainerType(tag);
        if (dataContainerType != null) {
            return dataContainerType;
        }
        PsiClassType dataLoaderType = windowDescriptorService.resolveDataLoaderType(tag);
        if (dataLoaderType != null) {
            return dataLoaderType;
        }
        PsiClassType facetType = windowDescriptorService.resolveFacetType(file, tag);
        if (facetType != null) {
            return facetType;
        }
        return null;
    }

    /**
     * Keeps the active subscriptions of the class whose component id equals componentPath exactly,
     * and returns the subscribed methods (the first element of each pair). A null componentPath
     * throws.
     */
    public List<PsiMethod> findSubscriptionMethods(PsiClass clazz, String componentPath) {
        return StreamEx.of(eventSubscriptionsScanner.findActiveSubscriptions(clazz))
                .filter(it -> componentPath.equals(it.second.getComponentId()))
                .map(it -> it.first)
                .toList();
    }

    @Nullable
    public static String getComponentPath(XmlTag tag) {
        // Actions and tabs use their own path rules. For other tags, the studio-element path
        // ("ownerId.elementId") is tried before the plain id attribute.
        if ("action".equals(tag.getLocalName())) {
            return getActionPath((XmlFile) tag.getContainingFile(), tag);
        }
        if ("tab".equals(tag.getLocalName())) {
            return getTabPath(tag);
        }
        String studioElementPath = getStudioElementPath(tag);
        if (studioElementPath != null) {
            return studioElementPath;
        }
        return tag.getAttributeValue("id");
    }

    /**
     * Builds "ownerId.elementId" for a studio element nested in a component or facet. If the
     * parent is recognized as a studio elements container, the lookup steps up one more level to
     * reach the owner. For example, an element with id "e" under a container inside a component
     * with id "c" yields "c.e". Returns null if the tag is not a studio element, or if the element
     * or its owner has no id.
     */
    @Nullable
    public static String getStudioElementPath(XmlTag tag) {
        StudioComponentSearch studioComponentSearch = StudioComponentSearch.getInstance(tag.getProject());
        if (studioComponentSearch.findStudioElementByTag(tag) == null) {
            return null;
        }
        String elementId = tag.getAttributeValue("id");
        if (elementId == null) {
            return null;
        }
        XmlTag ancestorTag = tag.getParentTag();
        if (ancestorTag == null) {
            return null;
        }
        if (studioComponentSearch.findStudioElementsByTag(ancestorTag) != null) {
            ancestorTag = ancestorTag.getParentTag();
        }
        if (ancestorTag == null) {
            return null;
        }
        if (studioComponentSearch.findStudioComponentByTag(ancestorTag) != null ||
                studioComponentSearch.findStudioFacetByTag(ancestorTag) != null) {
            String ancestorId = ancestorTag.getAttributeValue("id");
            if (ancestorId != null) {
                return ancestorId + "." + elementId;
            }
        }
        return null;
    }

    /**
     * The owner of an action is its grandparent, since actions sit in a wrapper tag. When the
     * owner is the root tag of the file, the path is the bare action id, for example "save".
     * Otherwise it is "ownerId.actionId", for example "table.edit". Returns null when the owner
     * has no id.
     */
    public static String getActionPath(XmlFile file, XmlTag tag) {
        String actionId = tag.getAttributeValue("id");
        XmlTag actionParent = getActionParent(tag);
        if (actionParent == null) {
            return null;
        }
        if (actionId == null) {
            return null;
        }
        if (Objects.equals(file.getRootTag(), actionParent)) {
            return actionId;
        }
        String parentPath = actionParent.getAttributeValue("id");
        if (parentPath != null) {
            return String.format("%s.%s", parentPath, actionId);
        }
        return null;
    }

    @Nullable
    public static String getTabPath(XmlTag tag) {
        String tabId = tag.getAttributeValue("id");
        XmlTag parentTag = tag.getParentTag();
        if (tabId != null && parentTag != null &&
                ("tabSheet".equals(parentTag.getLocalName()) || "accordion".equals(parentTag.getLocalName()))) {
            String parentId = parentTag.getAttributeValue("id");
            if (parentId != null) {
                return String.format("%s.%s", parentId, tabId);
            }
            return tabId;
        }
        return null;
    }

    @Nullable
    private static XmlTag getActionParent(XmlTag tag) {
        XmlTag parent = tag.getParentTag();
        if (parent != null) {
            return parent.getParentTag();
        }
        return null;
    }

    @NotNull
    public Target getTarget(XmlTag tag) {
        String name = tag.getName();
        if ("loader".equals(name)) {
            return Target.DATA_LOADER;
        }
        if (ComponentLibrary.getInstance(project).knownComponent(name) ||
                "action".equals(name) ||
                FacetLibrary.getInstance(project).knownFacet(name) ||
                studioComponentSearch.findStudioElementByTag(tag) != null) {
            return Target.COMPONENT;
        } else {
            return Target.DATA_CONTAINER;
        }
    }
}
