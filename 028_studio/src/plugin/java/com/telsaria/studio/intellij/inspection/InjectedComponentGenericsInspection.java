/*
 * Reports injected screen controller fields whose declared type is raw while the screen's XML
 * descriptor binds them to a generic component. checkFile picks out the screen controller classes
 * in a file, and inspectScreenController loads each one's XML descriptor and gathers its
 * components once. inspectField then passes each field through a chain of filters and compares the
 * field type with the component's class name parsed as a type. Each mismatch becomes a problem
 * with a quick fix that changes the field type. The problems are collected in one shared list.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.inspection.fix.ChangeFieldTypeFix;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InjectedComponentGenericsInspection extends LocalInspectionTool {

    /**
     * One searcher per inspection instance, reused for every field to map a component id to its
     * XML tag in the descriptor.
     */
    private final WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    @Nullable
    @Override
    public ProblemDescriptor[] checkFile(@NotNull PsiFile file,
                                         @NotNull InspectionManager manager,
                                         boolean isOnTheFly) {
        // When PlatformVersion.platform_6_0_plus is false for the project, null is returned, which
        // reports no problems at all.
        if (!PlatformVersion.platform_6_0_plus(manager.getProject())) {
            return null;
        }

        // Only files that own PSI classes can hold a controller; any other file yields no
        // problems.
        if (!(file instanceof PsiClassOwner)) {
            return null;
        }

        // Filled by inspectScreenController, which appends one entry per mismatching field across
        // all controller classes in the file.
        List<ProblemDescriptor> problemDescriptors = new ArrayList<>(0);
        PsiClass[] classes = ((PsiClassOwner) file).getClasses();
        for (PsiClass pc : classes) {
            if (CubaWindows.isScreenController(pc)) {
                inspectScreenController(pc, manager, problemDescriptors);
            }
        }
        // An empty result is returned as null, matching the early exits above.
        return problemDescriptors.isEmpty() ? null :
                problemDescriptors.toArray(new ProblemDescriptor[problemDescriptors.size()]);
    }

    private void inspectScreenController(PsiClass screenController,
                                         InspectionManager manager,
                                         List<ProblemDescriptor> problemDescriptors) {
        WindowDescriptorService ds = WindowDescriptorService.getInstance(screenController.getProject());
        XmlFile descriptor = ds.findDescriptor(screenController);
        // A controller without a descriptor has no components to compare against, so its fields
        // are skipped.
        if (descriptor == null) {
            return;
        }

        Project project = descriptor.getProject();
        // Gathered once per controller and shared by every field check below.
        List<InjectableObject> components = GenerateInjectsScanner.getInstance(project)
                .gatherComponents(descriptor);

        PsiField[] fields = screenController.getFields();
        for (PsiField field : fields) {
            ProblemDescriptor problemDescriptor = inspectField(project, descriptor, field, manager, components);
            if (problemDescriptor != null) {
                problemDescriptors.add(problemDescriptor);
            }
        }
    }

    @Nullable
    private ProblemDescriptor inspectField(Project project,
                                           XmlFile descriptor,
                                           PsiField field,
                                           InspectionManager manager,
                                           List<InjectableObject> components) {
        // Fields not bound to a component id, and injections of any other kind, are left alone.
        String componentId = ControllerUtil.getComponentId(field);
        if (componentId == null)
            return null;

        InjectableObject.Type type = ControllerUtil.getInjectableType(field);
        if (type != InjectableObject.Type.COMPONENT)
            return null;

        // only fields declared with a raw (non-parameterized) type are checked
        PsiClassType fieldType = getFieldType(field);
        // getFieldType also returns null for non-class types such as primitives and arrays, so
        // those are skipped too.
        if (fieldType == null || fieldType.getParameterCount() > 0)
            return null;

        XmlTag componentElement = descriptorElementSearch.findReferencedElement(componentId, type, descriptor);
        // An id with no matching element in the descriptor gives nothing to compare, so no warning
        // is raised.
        if (componentElement == null)
            return null;

        // The XML tag name decides genericity; a raw field bound to a non-generic component is
        // fine.
        if (!ComponentLibrary.getInstance(project).isGenericComponent(componentElement.getName()))
            return null;

        // The first injectable whose path equals the id wins; any later duplicates are ignored.
        InjectableObject component = StreamEx.of(components)
                .findFirst(injObj -> injObj.getPath().equals(componentId))
                .orElse(null);
        if (component == null)
            return null;

        // Parsed with the field as context, so names resolve as they would in the controller's
        // source. Because fieldType has no parameters at this point, the two types are equal only
        // when the component's class name also carries none.
        PsiClassType targetType = (PsiClassType) JavaPsiFacade.getInstance(project).getParserFacade()
                .createTypeFromText(component.getClassName(), field);

        if (!targetType.equals(fieldType)) {
            return raiseWarning(field, targetType.getPresentableText(), component.getClassName(),
                    targetType.getParameters()[0].getCanonicalText(), manager);
        }

        return null;
    }

    @Nullable
    private PsiClassType getFieldType(PsiField field) {
        PsiType type = field.getType();
        if (type instanceof PsiClassType) {
            return ((PsiClassType) type);
        }
        return null;
    }

    /**
     * Builds one problem from the bundle message, filled with the expected type's short form, and
     * offers a fix that rewrites the field type to the component's full class name.
     */
    private ProblemDescriptor raiseWarning(PsiField field,
                                           String rawObjectType,
                                           String targetType,
                                           String typeParameter,
                                           InspectionManager manager) {
        String message = CubaResourceBundle.messageWithCubaPrefix(
                "cuba.inspections.injectedTableGenerics.message",
                rawObjectType);

        ChangeFieldTypeFix fix = new ChangeFieldTypeFix(field, rawObjectType, targetType, null);

        return manager.createProblemDescriptor(
                getElementToHighlight(field),
                message,
                false,
                new LocalQuickFix[] {fix},
                ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    /**
     * Highlights only the type part of the declaration when it exists, otherwise the whole field.
     */
    private PsiElement getElementToHighlight(PsiField field) {
        PsiTypeElement typeElement = field.getTypeElement();
        if (typeElement != null) {
            return typeElement;
        }
        return field;
    }
}
