/*
 * Links tags of an XML screen descriptor to controller event handlers. It computes a tag's
 * component path (its id, or owner.id for actions), resolves the tag's Java type, finds the
 * controller methods subscribed to a component, classifies tags into targets and prompts for a
 * missing id. Instance methods rely on the resolver, descriptor service and subscription scanner
 * passed to the constructor, and getInstance fetches that instance as a project service. The
 * static methods work on PSI alone.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.ComponentTypeResolver;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElementFactory;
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

    public HandlersUtil(ComponentTypeResolver componentTypeResolver, WindowDescriptorService windowDescriptorService,
                        Project project, EventSubscriptionsScanner eventSubscriptionsScanner) {
        this.componentTypeResolver = componentTypeResolver;
        this.windowDescriptorService = windowDescriptorService;
        this.project = project;
        this.eventSubscriptionsScanner = eventSubscriptionsScanner;
    }

    public static HandlersUtil getInstance(Project project) {
        return ServiceManager.getService(project, HandlersUtil.class);
    }

    /**
     * Returns true if the tag already has a path or an id was entered and inserted, and false if
     * the dialog was cancelled. For action tags the check goes through getActionPath, so an action
     * whose path cannot be built is also prompted.
     */
    public static boolean setComponentIdIfEmpty(XmlTag tag) {
        if (getComponentPath(tag) == null) {
            String id = Messages.showInputDialog(tag.getProject(),
                    CubaResourceBundle.message("cuba.descriptor.emptyId"), "Enter Component Id", null, null,
                    new IdValidator((XmlFile) tag.getContainingFile()));
            if (id == null)
                return false;
            // The insertion changes PSI, so it runs inside a write command action.
            WriteCommandAction.writeCommandAction(tag.getProject()).run(() ->
                    addAttributeAsFirst(tag, "id", id));
        }
        return true;
    }

    /**
     * Places the new attribute before the current first one, so the id comes first.
     */
    private static void addAttributeAsFirst(XmlTag tag, String name, String value) {
        tag.addBefore(XmlElementFactory.getInstance(tag.getProject()).createAttribute(name, value, tag.getContext()),
                tag.getAttributes().length > 0 ? tag.getAttributes()[0] : null);
    }

    @Nullable
    public PsiClassType getComponentType(XmlFile file, XmlTag tag) {
        // Action tags always get the fixed BaseAction type, whatever their attributes.
        if ("action".equals(tag.getLocalName())) {
            PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
            return elementFactory.createTypeByFQClassName("com.telsaria.cuba.gui.components.actions.BaseAction");
        }

        // Resolution order is component type, then data container, then loader. The first non-null
        // result wins, and null means the tag matched none.
        PsiClassType componentType = componentTypeResolver.getComponentType(tag, file.getDocument());
        if (componentType != null) {
            return componentType;
        }

        PsiClassType containerType = windowDescriptorService.resolveDataContainerType(tag);
        if (containerType != null) {
            return containerType;
        }

        PsiClassType loaderType = windowDescriptorService.resolveDataLoaderType(tag);
        if (loaderType != null) {
            return loaderType;
        }

        PsiClassType datasourceType = windowDescriptorService.resolveDataLoaderType(tag);
        if (datasourceType != null) {
            return datasourceType;
        }
        return null;
    }

    public List<PsiMethod> findSubscriptionMethods(PsiClass controllerClass, String componentId) {
        List<Pair<PsiMethod, Subscription>> subscriptions = eventSubscriptionsScanner.findActiveSubscriptions(controllerClass);
        // componentId must be non-null because equals is called on it. The result keeps only the
        // method half of each matching pair.
        return StreamEx.of(subscriptions).filter(it -> componentId.equals(it.second.getComponentId())).map(it -> it.first).toList();
    }

    public static String getComponentPath(XmlTag tag) {
        if ("action".equals(tag.getLocalName())) {
            return getActionPath((XmlFile) tag.getContainingFile(), tag);
        }
        return tag.getAttributeValue("id");
    }

    /**
     * Example: in window > actions > action id="save" the owner's parent is the root, giving
     * "save". In table id="users" > actions > action id="edit" the result is "users.edit". It
     * returns null if the action has no id or parent, or if the owner's parent has no id.
     */
    public static String getActionPath(XmlFile root, XmlTag action) {
        String actionId = action.getAttributeValue("id");
        XmlTag actionOwner = action.getParentTag();

        if (actionOwner != null && actionId != null) {
            XmlTag actionOwnerOwner = actionOwner.getParentTag();
            if (Objects.equals(root.getRootTag(), actionOwnerOwner)) {
                return actionId;
            } else {
                if (actionOwnerOwner != null) {
                    String actionOwnerId = actionOwnerOwner.getAttributeValue("id");
                    return actionOwnerId != null ? actionOwnerId + "." + actionId : null;
                }
            }
        }

        return null;
    }

    @NotNull
    public static Target getTarget(String localName, ComponentLibrary library) {
        // "loader" maps to DATA_LOADER. A component the library knows, or "action", maps to
        // COMPONENT. Any other name falls through to DATA_CONTAINER.
        return "loader".equals(localName) ? Target.DATA_LOADER :
                (library.knownComponent(localName) || "action".equals(localName)) ? Target.COMPONENT : Target.DATA_CONTAINER;
    }

    /**
     * Validates ids entered in the dialog. checkInput and canClose both reduce to getErrorText
     * returning null, so the dialog cannot close on an invalid id.
     */
    public static class IdValidator implements InputValidatorEx {
        XmlFile containingFile;

        public IdValidator(XmlFile containingFile) {
            this.containingFile = containingFile;
        }

        @Nullable
        @Override
        public String getErrorText(String inputString) {
            XmlTag rootTag = containingFile.getRootTag();
            // The duplicate check runs before the identifier check, so an id that is already used
            // reports "already exists" even when it is also not a valid identifier.
            if (rootTag != null && !CubaXmlUtil.findElements(rootTag, XmlPatterns.xmlTag().withAttributeValue("id", inputString)).isEmpty()) {
                return CubaResourceBundle.message("cuba.descriptor.validation.alreadyExists");
            }
            if (!StringUtil.isJavaIdentifier(inputString)) {
                return CubaResourceBundle.message("cuba.descriptor.validation.javaIdentifier");
            }
            return null;
        }

        @Override
        public boolean checkInput(String inputString) {
            return getErrorText(inputString) == null;
        }

        @Override
        public boolean canClose(String inputString) {
            return checkInput(inputString);
        }
    }
}
