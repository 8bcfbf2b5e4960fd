/*
 * Links screen descriptor XML components to fields in the screen's controller class and generates
 * those fields on demand. Lookups take the first controller that WindowDescriptorService returns
 * for the descriptor. They then scan all of its fields, including inherited ones a subclass can
 * access, for one whose component id equals the requested id or tag path. Both inject methods run
 * an InjectGenerator inside one named write command, repeat the lookup, and move the caret to the
 * new field, or to the controller when none matches. The remaining predicates decide whether a tag
 * is eligible: a single supported controller, a known component or data tag, or a child of a
 * facets element.
 */
package com.telsaria.studio.intellij.action.inject;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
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

    /**
     * True when the controller already has a field bound to this tag's component path, as found by
     * getInjectedField below.
     */
    public static boolean isInjected(XmlFile xmlFile, XmlTag tag) {
        return getInjectedField(xmlFile, tag) != null;
    }

    @Nullable
    public static PsiField getInjectedField(XmlFile xmlFile, XmlTag tag) {
        // The tag's component path is the value that ControllerUtil.getComponentId must return for
        // a field to match.
        String fieldFqn = HandlersUtil.getComponentPath(tag);
        // Only the first controller in the list is searched.
        PsiClass pc = getControllers(xmlFile).get(0);
        // getAllFields includes inherited fields, and the accessibility filter drops those a
        // subclass cannot see; findFirst returns the first match in that order, or null if there
        // is none.
        return Arrays.stream(pc.getAllFields())
                .filter(field -> InjectInfo.isFieldAccessibleFromChildClass(pc, field))
                .filter(field -> {
                    String injectId = ControllerUtil.getComponentId(field);
                    // Fields with no component id yield null and are skipped.
                    return injectId != null && injectId.equals(fieldFqn);
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Same search, keyed by an explicit component id; returns null when the descriptor has no
     * controller.
     */
    @Nullable
    public static PsiField getInjectedField(XmlFile descriptor, String componentId) {
        List<PsiClass> controllers = getControllers(descriptor);
        if (controllers.isEmpty())
            return null;

        PsiClass ctr = controllers.get(0);

        return Arrays.stream(ctr.getAllFields())
                .filter(f -> InjectInfo.isFieldAccessibleFromChildClass(ctr, f))
                .filter(f -> {
                    String injectedComponentId = ControllerUtil.getComponentId(f);
                    return injectedComponentId != null && injectedComponentId.equals(componentId);
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Injects the component with the given id into the descriptor's first controller and does
     * nothing when there is no controller.
     */
    public static void inject(XmlFile descriptor, String componentId) {
        List<PsiClass> controllers = getControllers(descriptor);
        if (controllers.isEmpty())
            return;
        PsiClass controller = controllers.get(0);

        Project project = descriptor.getProject();
        // Wrapping generation in a named write command gives PSI edits the write access they
        // require and makes them one undoable step.
        WriteCommandAction.writeCommandAction(project)
                .withName(CubaResourceBundle.message("cuba.injectComponentIntoController.text"))
                .run(() -> {
                    InjectableObject io = GenerateInjectsScanner.getInstance(project)
                            .findInjectableObjectByPath(descriptor, componentId);

                    // When the scanner cannot resolve the id, no field is generated, and the
                    // navigation below then lands on the controller.
                    if (io == null)
                        return;

                    InjectGenerator generator = InjectGenerator.getInstance(controller);
                    assert generator != null;

                    // An application-level stored flag is read on each call and passed as
                    // doGenerate's fifth argument.
                    boolean generateProtected = PropertiesComponent.getInstance()
                            .isTrueValue("InjectObjectChooser.createProtectedFields");

                    List<InjectableObject> objects = Collections.singletonList(io);
                    generator.doGenerate(project, null, controller, objects,
                            generateProtected, false);
                });

        // The lookup runs after the write command has finished, so it can see the newly generated
        // field.
        PsiField field = getInjectedField(descriptor, componentId);
        if (field != null) {
            PsiNavigateUtil.navigate(field);
        } else {
            PsiNavigateUtil.navigate(controller);
        }
    }

    /**
     * Returns without changes when HandlersUtil.setComponentIdIfEmpty returns false; otherwise the
     * tag's component path is used both for generation and for the lookup afterwards.
     */
    public static void inject(XmlFile element, XmlTag tag, Project project) {
        if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
            return;
        }

        PsiClass controller = getController(element);
        WriteCommandAction.writeCommandAction(project).withName(CubaResourceBundle.message("cuba.injectComponentIntoController.text")).run(() -> {
            InjectableObject object = GenerateInjectsScanner.getInstance(project).findInjectableObjectByPath(element, HandlersUtil.getComponentPath(tag));
            InjectGenerator genInjects = InjectGenerator.getInstance(controller);
            assert genInjects != null;
            boolean createProtectedFields = PropertiesComponent.getInstance()
                    .isTrueValue("InjectObjectChooser.createProtectedFields");
            genInjects.doGenerate(project, null, controller,
                    Collections.singletonList(object), createProtectedFields, false);
        });
        // Navigation falls back to the controller class when no field matches the tag path.
        PsiField field = getInjectedField(element, tag);
        PsiNavigateUtil.navigate(field != null ? field : controller);
    }

    /**
     * Every caller in this class uses only index 0 of this list;
     * hasSingleControllerWithInjectionSupported also checks its size.
     */
    public static List<PsiClass> getControllers(XmlFile source) {
        return WindowDescriptorService.getInstance(source.getProject()).getAllControllers(source);
    }

    private static PsiClass getController(XmlFile source) {
        return getControllers(source).get(0);
    }


    /**
     * Requires exactly one controller and a language-specific InjectGenerator registered for it.
     */
    public static boolean hasSingleControllerWithInjectionSupported(XmlFile source) {
        List<PsiClass> controllers = getControllers(source);
        return controllers.size() == 1
                && InjectGenerator.isSupported(controllers.get(0));
    }

    /**
     * For a tag the component library knows, a scanner result decides: it is known only if the
     * component has a class name. With no scanner result, or an unknown tag, data container,
     * datasource, action and loader tags still count as known.
     */
    public static boolean isKnownComponent(XmlTag tag) {
        Project project = tag.getProject();
        String localTagName = tag.getLocalName();
        GenerateInjectsScanner injectsScanner = GenerateInjectsScanner.getInstance(project);
        if (ComponentLibrary.getInstance(project).knownComponent(localTagName)) {
            InjectableObject component = injectsScanner.getComponent(tag);
            if (component != null) {
                return component.getClassName() != null;
            }
        }
        return CubaConstants.DATA_CONTAINERS_TAGS.contains(localTagName) ||
                CubaConstants.DATASOURCE_TAGS.contains(localTagName) ||
                "action".equals(localTagName) ||
                "loader".equals(localTagName);
    }

    /**
     * True only for direct children of an element named facets; a root tag has no parent and
     * returns false.
     */
    public static boolean isFacetTag(@NotNull XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        return parentTag != null && "facets".equals(parentTag.getName());
    }
}
