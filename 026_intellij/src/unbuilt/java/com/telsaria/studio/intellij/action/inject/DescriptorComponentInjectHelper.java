/*
 * Links components declared in a screen XML descriptor to fields of the screen's controller.
 * Controllers come from WindowDescriptorService, and lookup and injection use only the first one
 * returned. A field matches a tag when it is accessible from a child class and the component id
 * ControllerUtil reads from it equals the tag's component path. inject ensures the tag has an id,
 * generates the field in a write command through InjectGenerator, then navigates to the new field
 * or, failing that, to the controller. isSuitableTagForInject decides which tags may be injected
 * at all.
 */
package com.telsaria.studio.intellij.action.inject;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.FacetLibrary;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.inspection.window.JavaIdentifierInspection;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorComponentInjectHelper {

    public static boolean isInjected(XmlFile descriptor, XmlTag tag) {
        return getInjectedField(descriptor, tag) != null;
    }

    @Nullable
    public static PsiField getInjectedField(XmlFile descriptor, XmlTag tag) {
        // The tag is converted to its component path, the same string inject passes on, so lookup
        // and injection agree on identity.
        String componentId = HandlersUtil.getComponentPath(tag);
        return getInjectedField(descriptor, componentId);
    }

    @Nullable
    public static PsiField getInjectedField(XmlFile descriptor, String componentId) {
        List<PsiClass> controllers = getControllers(descriptor);
        if (controllers.isEmpty())
            return null;

        // Only the first controller is searched. getAllFields includes inherited fields, and the
        // first match in that order wins.
        PsiClass ctr = controllers.get(0);

        return Arrays.stream(ctr.getAllFields())
                .filter(f -> InjectInfo.isFieldAccessibleFromChildClass(ctr, f))
                .filter(f -> {
                    String injectedComponentId = ControllerUtil.getComponentId(f);
                    // Fields without a component id are skipped; the id must equal the path
                    // exactly.
                    return injectedComponentId != null && injectedComponentId.equals(componentId);
                })
                .findFirst()
                .orElse(null);
    }

    public static void inject(XmlFile descriptor, String componentId) {
        // When no controller exists, nothing is written and nothing is navigated to.
        PsiClass controller = getController(descriptor);
        if (controller == null)
            return;

        Project project = descriptor.getProject();
        WriteCommandAction.writeCommandAction(project)
                .withName(CubaResourceBundle.message("cuba.injectComponentIntoController.text"))
                .run(() -> {
                    // The component is resolved inside the command. If the path resolves to
                    // nothing, no field is written, but navigation below still goes to the
                    // controller.
                    InjectableObject io = GenerateInjectsScanner.getInstance(project)
                            .findInjectableObjectByPath(descriptor, componentId);

                    if (io == null)
                        return;

                    InjectGenerator generator = InjectGenerator.getInstance(controller);
                    assert generator != null;

                    // Protected fields are generated only when this application-level property is
                    // stored as true; an unset value counts as false.
                    boolean generateProtected = PropertiesComponent.getInstance()
                            .isTrueValue("InjectObjectChooser.createProtectedFields");

                    // A one-element list limits generation to this single component.
                    List<InjectableObject> objects = Collections.singletonList(io);
                    generator.doGenerate(project, null, controller, objects,
                            generateProtected, false);
                });

        // The lookup is repeated after the command, so navigation finds the generated field. When
        // no matching field exists, the controller is opened instead.
        PsiField field = getInjectedField(descriptor, componentId);
        if (field != null) {
            PsiNavigateUtil.navigate(field);
        } else {
            PsiNavigateUtil.navigate(controller);
        }
    }

    public static void inject(XmlFile descriptor, XmlTag tag) {
        // Stops when setComponentIdIfEmpty returns false, so the path is only computed for a tag
        // that has or receives an id.
        if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
            return;
        }

        String componentPath = HandlersUtil.getComponentPath(tag);
        inject(descriptor, componentPath);
    }

    public static List<PsiClass> getControllers(XmlFile descriptorFile) {
        WindowDescriptorService wdService = WindowDescriptorService.getInstance(descriptorFile.getProject());
        return wdService.getAllControllers(descriptorFile);
    }

    @Nullable
    public static PsiClass getController(XmlFile descriptorFile) {
        List<PsiClass> allControllers = getControllers(descriptorFile);
        // The first controller or null, matching the choice that getInjectedField makes.
        return allControllers.isEmpty() ? null : allControllers.get(0);
    }

    public static boolean hasSingleControllerWithInjectionSupported(XmlFile descriptor) {
        List<PsiClass> allControllers = getControllers(descriptor);
        // Exactly one controller is required; zero or several give false, even though the other
        // methods would simply use the first.
        return allControllers.size() == 1 && InjectGenerator.isSupported(allControllers.get(0));
    }

    public static boolean isSuitableTagForInject(XmlTag tag) {
        Project project = tag.getProject();
        String name = tag.getName();

        // A facet tag qualifies only when its name maps to a non-empty class name in FacetLibrary.
        // Facet tags never reach the checks below.
        if (isFacetTag(tag)) {
            return StringUtil.isNotEmpty(FacetLibrary.getInstance(project).getFacetFqn(name));
        }

        GenerateInjectsScanner scanner = GenerateInjectsScanner.getInstance(project);

        // A known component found by the scanner needs a class name and a valid Java identifier.
        // If the scanner returns null, the tag falls through to the name lists.
        if (ComponentLibrary.getInstance(project).knownComponent(name)) {
            InjectableObject component = scanner.getComponent(tag);
            if (component != null) {
                return component.getClassName() != null && JavaIdentifierInspection.validate(tag);
            }
        }

        // Otherwise only data container, datasource, action and loader tags qualify, judged by tag
        // name alone.
        return CubaConstants.DATA_CONTAINERS_TAGS.contains(name)
                || CubaConstants.DATASOURCE_TAGS.contains(name)
                || "action".equals(name)
                || "loader".equals(name);
    }

    public static boolean isFacetTag(@NotNull XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        // Only the direct parent is checked, and a root tag has none, so it is never a facet.
        return parentTag != null && "facets".equals(parentTag.getName());
    }
}
