/*
 * Resolves methods annotated with @Install in screen controllers to the framework method they plug
 * into. findInstalledMethodInstallationPoint reads the "to", "subject" and target values from the
 * annotation. It then finds the class of the installation point (a component via the inject
 * scanner, the controller itself, the window or the data context) and picks its add or set method
 * for the subject, caching the result per method. A component id of the form "table.column" falls
 * back to the column class of a table or data grid, whose type getColumnType resolves through the
 * component library's base classes.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class InstalledMethodsUtils {
    public static boolean isInstalledMethod(PsiMethod method) {
        // Both checks must pass: the containing class must be a screen controller and the method
        // must carry @Install.
        if (!CubaWindows.isScreenController(method.getContainingClass())) {
            return false;
        }
        if (!method.hasAnnotation("com.telsaria.cuba.gui.screen.Install")) {
            return false;
        }
        return true;
    }

    public static PsiClass findInstallationPointClass(PsiClass context, Target target, String componentId) {
        Project project = context.getProject();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        // Loaders, containers and components are looked up by component id. CONTROLLER returns the
        // context class itself. FRAME and DATA_CONTEXT resolve by fully qualified name across all
        // scopes, giving null when that class cannot be found. Any other target reaches the final
        // null.
        switch (target) {
            case DATA_LOADER:
            case DATA_CONTAINER:
            case COMPONENT:
                return findComponentClass(context, componentId, target);
            case CONTROLLER:
                return context;
            case FRAME:
                return javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Window", GlobalSearchScope.allScope(project));
            case DATA_CONTEXT:
                return javaPsiFacade.findClass("com.telsaria.cuba.gui.model.DataContext", GlobalSearchScope.allScope(project));
        }
        return null;
    }

    public static PsiMethod findInstalledMethodInstallationPoint(PsiMethod method) {
        // The cached value depends on the method and, when found, on the installation-point class,
        // so edits to either drop the entry. Null results are cached too.
        return CachedValuesManager.getCachedValue(method, () -> {
            if (!isInstalledMethod(method)) {
                return CachedValueProvider.Result.create(null, method);
            }

            PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
            // The annotation is present because isInstalledMethod has just confirmed it.
            assert annotation != null;
            PsiClass containingClass = method.getContainingClass();

            String componentId = AnnotationUtil.getStringAttributeValue(annotation, "to");
            String subject = AnnotationUtil.getStringAttributeValue(annotation, "subject");
            Target target = Target.findFromPsiAnnotation(annotation);

            // A missing target or containing class gives a cached null.
            if (target != null && containingClass != null) {
                PsiClass installationPointClass = findInstallationPointClass(containingClass, target, componentId);
                if (installationPointClass == null) {
                    return CachedValueProvider.Result.create(null, method);
                }

                return CachedValueProvider.Result.create(findMethodBySubject(installationPointClass, subject), method, installationPointClass);
            }

            return CachedValueProvider.Result.create(null, method);
        });
    }

    public static PsiMethod findMethodBySubject(PsiClass aClass, @Nullable String subject) {
        // An empty subject falls back to the value of @InstallSubject on the installation-point
        // class.
        if (StringUtils.isEmpty(subject)) {
            PsiAnnotation ignoreMember = aClass.getAnnotation("com.telsaria.cuba.gui.screen.InstallSubject");
            if (ignoreMember != null) {
                subject = AnnotationUtil.getStringAttributeValue(ignoreMember, "value");
            }
        }
        if (StringUtils.isEmpty(subject)) {
            return null;
        }

        // For example, subject "formatter" becomes "Formatter". addFormatter is tried first, then
        // setFormatter, and inherited methods count. The first match by name is returned.
        subject = StringUtils.capitalize(subject);

        PsiMethod[] addMethods = aClass.findMethodsByName("add" + subject, true);
        if (addMethods.length != 0) {
            return addMethods[0];
        }

        PsiMethod[] setMethods = aClass.findMethodsByName("set" + subject, true);
        if (setMethods.length != 0) {
            return setMethods[0];
        }

        return null;
    }

    public static PsiClass findComponentClass(PsiClass context, String parameter, Target target) {
        Project project = context.getProject();
        GenerateInjectsScanner scanner = GenerateInjectsScanner.getInstance(project);
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

        // Candidates are the objects the inject scanner reports for the controller, filtered by
        // target type and exact path.
        List<InjectableObject> objects = scanner.getInitInfo(context).getObjects();
        return StreamEx.of(objects)
                .filter(p -> target.isCorrespondsToInjectableType(p.getType())) //check if componentType fits for target (dataLoader to dataLoadr, etc.)
                .filter(p -> p.getPath().equals(parameter))                     //check if path equals component parameter.path
                .findFirst()
                .map(p -> {
                    if (p.getType() == InjectableObject.Type.ACTION) {
                        return "com.telsaria.cuba.gui.components.actions.BaseAction";
                    }
                    // Actions map to BaseAction. Other class names lose their generic arguments,
                    // so "Table<Customer>" becomes "Table". If no object matches, or the name does
                    // not resolve (map turns the null into empty), the column lookup runs instead.
                    return p.getClassName().replaceAll("<.*>", "");
                })
                .map(className -> javaPsiFacade.findClass(className, GlobalSearchScope.allScope(project)))
                .orElseGet(() -> findColumnClass(context, objects, parameter, target));
    }

    /**
     * Only applies to components, and the id must split on dots into exactly two parts.
     * "customersTable.name" names a column of "customersTable", while "a.b.c" gives null.
     */
    private static PsiClass findColumnClass(PsiClass context, List<InjectableObject> objects, String parameter, Target target) {
        if (target != Target.COMPONENT)
            return null;

        String[] parameters = parameter.split("\\.");
        if (parameters.length != 2)
            return null;

        parameter = parameters[1];
        Project project = context.getProject();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

        return StreamEx.of(objects)
                .filter(p -> p.getType() == InjectableObject.Type.COMPONENT) //check if the object is a component
                .filter(p -> p.getPath().equals(parameters[0]))              //check if path equals component parameter.path
                .findFirst()
                .map(p -> {
                    // The component's class name is parsed in the controller's context, then
                    // resolved. An unresolved class, or a null column type, ends in null.
                    PsiClassType componentType = (PsiClassType) javaPsiFacade.getElementFactory()
                            .createTypeFromText(p.getClassName(), context);

                    PsiClass resolve = componentType.resolve();
                    if (resolve == null)
                        return null;

                    return getColumnType(project, PsiTypesUtil.getClassType(resolve));
                })
                .map(PsiClassType::resolve)
                .orElse(null);
    }

    /**
     * Chooses the library's base table or data grid class, returning null for any other component
     * class. It takes the return type of the first getColumn method found, including inherited
     * ones, and substitutes the base class's type parameters as bound by the given table type,
     * which yields the concrete column type.
     */
    public static PsiClassType getColumnType(Project project, PsiClassType table) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

        PsiClass tableClass = table.resolve();
        PsiClass baseTable;
        if (componentLibrary.isTable(tableClass)) {
            baseTable = componentLibrary.getTableClass();
        } else if (componentLibrary.isDataGrid(tableClass)) {
            baseTable = componentLibrary.getDataGridClass();
        } else {
            return null;
        }

        PsiMethod[] getColumnMethods = tableClass.findMethodsByName("getColumn", true);
        if (getColumnMethods.length == 0) {
            return null;
        }

        PsiType returnType = getColumnMethods[0].getReturnType();
        PsiSubstitutor dataGridSubstitutor = TypeConversionUtil.getSuperClassSubstitutor(baseTable, tableClass, table.resolveGenerics().getSubstitutor());
        return (PsiClassType) dataGridSubstitutor.substitute(returnType);
    }

    /**
     * Returns false for non-class types and non-interfaces. getAllMethods includes inherited
     * methods, so abstract methods from superinterfaces are counted too.
     */
    public static boolean isFunctionalInterface(PsiType type) {
        PsiClass psiClass = PsiTypesUtil.getPsiClass(type);
        if (psiClass == null) {
            return false;
        }

        if (!psiClass.isInterface()) {
            return false;
        }

        //Exactly one abstract method is expected
        long nonStaticMethodCount = StreamEx.of(psiClass.getAllMethods())
                .filter(x -> x.hasModifierProperty(PsiModifier.ABSTRACT))
                .count();

        if (nonStaticMethodCount != 1)
            return false;

        return true;
    }

    @Nullable
    public static String findComponentId(PsiMethod installedMethod) {
        PsiAnnotation annotation = installedMethod.getAnnotation("com.telsaria.cuba.gui.screen.Install");
        if (annotation != null) {
            return AnnotationUtil.getStringAttributeValue(annotation, "to");
        }
        return null;
    }

    public static boolean isInstallTargetComponentIsRequired(PsiMethod installedMethod) {
        PsiAnnotation annotation = installedMethod.getAnnotation("com.telsaria.cuba.gui.screen.Install");
        // Comparing with Boolean.TRUE treats a null attribute value as not required.
        return annotation != null && AnnotationUtil.getBooleanAttributeValue(annotation, "required") == Boolean.TRUE;
    }
}
