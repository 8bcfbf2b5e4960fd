/*
 * Finds, for a screen-controller method carrying the Install annotation, the method on another
 * class that the handler is plugged into. The annotation's Target picks the class. It is a
 * component, loader or container found among the controller's injectables, the controller itself,
 * or the fixed Window or DataContext type. The "subject" attribute, or else the class-level
 * InstallSubject value, then picks an add- or set- method on that class. A dotted component path
 * falls back to the element type of a facet, table or data grid. The main lookup is cached per
 * method.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class InstalledMethodsUtils {
    /**
     * Both checks must pass: CubaWindows must accept the containing class as a screen controller,
     * and the method must carry Install.
     */
    public static boolean isInstalledMethod(PsiMethod method) {
        PsiClass containingClass = method.getContainingClass();

        if (!CubaWindows.isScreenController(containingClass))
            return false;

        if (!method.hasAnnotation("com.telsaria.cuba.gui.screen.Install"))
            return false;

        return true;
    }

    /**
     * Maps the Target to the class whose method receives the handler; `to` is used only for
     * loader, container and component targets. For FRAME and DATA_CONTEXT the framework type is
     * looked up in all scopes and is null if it cannot be found; any other Target value returns
     * null.
     */
    public static PsiClass findInstallationPointClass(PsiClass installedPrototype, Target target, String to) {
        Project project = installedPrototype.getProject();
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);

        PsiClass pc;
        switch (target) {
            case DATA_LOADER:
            case DATA_CONTAINER:
            case COMPONENT:
                pc = findComponentClass(installedPrototype, to, target);
                break;
            case CONTROLLER:
                pc = installedPrototype;
                break;
            case FRAME:
                pc = psiFacade.findClass("com.telsaria.cuba.gui.components.Window", GlobalSearchScope.allScope(project));
                break;
            case DATA_CONTEXT:
                pc = psiFacade.findClass("com.telsaria.cuba.gui.model.DataContext", GlobalSearchScope.allScope(project));
                break;
            default:
                return null;
        }
        return pc;
    }

    public static PsiMethod findInstalledMethodInstallationPoint(PsiMethod method) {
        // The value is cached on the method itself, and the lambda runs again only after a listed
        // dependency changes.
        return CachedValuesManager.getCachedValue(method,
                () -> {

                    if (!isInstalledMethod(method))
                        return CachedValueProvider.Result.create(null, method);

                    final PsiAnnotation installAnnotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
                    // isInstalledMethod has already checked that Install is present, so the
                    // annotation is non-null here.
                    assert installAnnotation != null;
                    final PsiClass containingClass = method.getContainingClass();
                    final String to = CubaAnnotationUtil.getStringAttributeValue(installAnnotation, "to");
                    final String subject = CubaAnnotationUtil.getStringAttributeValue(installAnnotation, "subject");
                    final Target targetAnnotation = Target.findFromPsiAnnotation(installAnnotation);

                    // A null Target or a null containing class ends the lookup with a cached null.
                    if (targetAnnotation != null && containingClass != null) {

                        final PsiClass pc = findInstallationPointClass(containingClass, targetAnnotation, to);

                        if (pc == null)
                            return CachedValueProvider.Result.create(null, method);

                        // The found class is passed as a dependency too, so editing that class
                        // also drops the cached method.
                        return CachedValueProvider.Result.create(findMethodBySubject(pc, subject), method, pc);
                    }

                    return CachedValueProvider.Result.create(null, method);
                });
    }

    /**
     * Example: the subject "validator" tries addValidator and then setValidator, including
     * inherited methods, and returns the first method of the first name that exists. A null or
     * empty subject falls back to the InstallSubject value on pc; if that is also empty, the
     * result is null.
     */
    public static PsiMethod findMethodBySubject(PsiClass pc, @Nullable String subject) {
        String methodName;

        if (StringUtils.isEmpty(subject)) {
            final PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.screen.InstallSubject");
            if (annotation != null)
                subject = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
        }

        if (StringUtils.isEmpty(subject))
            return null;

        methodName = "add" + StringUtils.capitalize(subject);
        // Passing true also searches superclasses and interfaces; an add- method wins over a set-
        // method.
        PsiMethod[] addMethods = pc.findMethodsByName(methodName, true);
        if (addMethods.length != 0)
            return addMethods[0];

        methodName = "set" + StringUtils.capitalize(subject);
        PsiMethod[] setMethods = pc.findMethodsByName(methodName, true);
        if (setMethods.length != 0)
            return setMethods[0];

        return null;
    }

    /**
     * Collects every method of the controller, inherited ones included, whose Install "to"
     * attribute equals the given value, compared with Objects.equals.
     */
    public static List<PsiMethod> findMethodsByTo(PsiClass controllerClass, String to) {
        return MetadataUtil.ra(() -> StreamEx.of(controllerClass.getAllMethods())
            .filter(method -> method.hasAnnotation("com.telsaria.cuba.gui.screen.Install"))
            .filter(method -> Objects.equals(MetadataUtil.getAnnotationAttribute(method, "com.telsaria.cuba.gui.screen.Install", "to"), to))
            .toList());
    }

    /**
     * Scans the controller's injection info for the first injectable whose type fits the Target
     * and whose path equals `path` exactly, then resolves its class name in all scopes. Finding no
     * injectable, or finding its class missing, both leave the Optional empty and run the
     * nested-element fallback.
     */
    public static PsiClass findComponentClass(PsiClass pc, String path, Target target) {
        Project project = pc.getProject();
        GenerateInjectsScanner generateInjectsScanner = GenerateInjectsScanner.getInstance(project);
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);

        InjectInfo controllerInitInfo = generateInjectsScanner.getInitInfo(pc);

        List<InjectableObject> injectables = controllerInitInfo.getObjects();

        return StreamEx.of(injectables)
                .filter(o -> target.isCorrespondsToInjectableType(o.getType()))
                .filter(o -> o.getPath().equals(path))
                .findFirst()
                .map(o -> {
                    // the Action interface is resolved to its base implementation
                    if ("com.telsaria.cuba.gui.components.Action".equals(o.getClassName())) {
                        return "com.telsaria.cuba.gui.components.actions.BaseAction";
                    }

                    // strip generic parameters from the class name
                    return o.getClassName().replaceAll("<.*>", "");
                })
                .map(className -> psiFacade.findClass(className, GlobalSearchScope.allScope(project)))
                .orElseGet(() -> findNestedElementClass(pc, injectables, path, target));
    }

    /**
     * Handles only COMPONENT paths with exactly one dot. For example, "grid.name" splits into
     * ["grid", "name"]; "grid" is then looked up among COMPONENT and FACET injectables, and its
     * element type is resolved. Any other target or part count returns null.
     */
    private static PsiClass findNestedElementClass(PsiClass pc, List<InjectableObject> injectables, String path, Target target) {
        String componentPath;
        if (target == Target.COMPONENT) {
            String[] parts = path.split("\\.");

            if (parts.length != 2)
                return null;

            componentPath = parts[0];
        } else
            return null;

        Project project = pc.getProject();
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);

        return StreamEx.of(injectables)
                .filter(o -> o.getType() == InjectableObject.Type.COMPONENT || o.getType() == InjectableObject.Type.FACET)
                .filter(o -> o.getPath().equals(componentPath))
                .findFirst()
                .map((o) -> {
                    String className = o.getClassName();
                    // The cast assumes the stored class name parses to a class type; a name that
                    // does not resolve yields null.
                    PsiClassType componentFacetType = (PsiClassType) psiFacade.getElementFactory().createTypeFromText(className, pc);
                    PsiClass componentFacetClass = componentFacetType.resolve();
                    if (componentFacetClass == null)
                        return null;

                    // A null element type leaves the Optional empty, so the resolve step is
                    // skipped and the result is null.
                    PsiClassType elementType = getElementType(project, componentFacetClass);

                    return elementType;
                })
                .map(PsiClassType::resolve)
                .orElse(null);
    }

    /**
     * First tries the facet's actions element type; if that is null, it falls back to the column
     * type of a table or data grid. If neither applies, the result is null.
     */
    public static PsiClassType getElementType(Project project, PsiClass componentFacetClass) {
        PsiClassType knownElementType = getKnownElementType(componentFacetClass);
        if (knownElementType != null)
            return knownElementType;

        return getColumnType(project, PsiTypesUtil.getClassType(componentFacetClass));
    }

    private static PsiClassType getKnownElementType(PsiClass componentFacetClass) {
        // For such a facet, a getActions return type like List<X> has one class-type argument, and
        // X is the element type. A missing method, a non-reference return type or any other
        // argument count gives null.
        if (InheritanceUtil.isInheritor(componentFacetClass, "com.telsaria.cuba.gui.components.ActionsAwareDialogFacet")) {
            PsiMethod[] methods = componentFacetClass.findMethodsByName("getActions", true);
            if (methods.length == 0)
                return null;

            PsiType returnType = methods[0].getReturnType();
            if (!(returnType instanceof PsiClassReferenceType))
                return null;

            PsiType[] parameters = ((PsiClassReferenceType) returnType).getParameters();
            if (parameters.length == 1 && parameters[0] instanceof PsiClassType) {
                return (PsiClassType) parameters[0];
            }
        }

        return null;
    }

    /**
     * Reads the return type of the first getColumn found. It then substitutes the library's base
     * table or data grid type parameters as seen from tableClass, so the column type carries the
     * subclass's type arguments. A class that is neither a table nor a data grid, or that has no
     * getColumn, gives null.
     */
    public static PsiClassType getColumnType(Project project, PsiClassType tableClassType) {
        ComponentLibrary instance = ComponentLibrary.getInstance(project);

        PsiClass tableClass = tableClassType.resolve();
        PsiClass superTableClass;
        if (instance.isTable(tableClass))
            superTableClass = instance.getTableClass();
        else if (instance.isDataGrid(tableClass))
            superTableClass = instance.getDataGridClass();
        else
            return null;

        PsiMethod[] methods = tableClass.findMethodsByName("getColumn", true);
        if (methods.length == 0)
            return null;

        PsiType returnType = methods[0].getReturnType();
        // The cast assumes that getColumn's substituted return type is a class type.
        PsiClassType columnType = (PsiClassType) TypeConversionUtil.getSuperClassSubstitutor(superTableClass,
                tableClass, tableClassType.resolveGenerics().getSubstitutor()).substitute(returnType);
        return columnType;
    }

    /**
     * True only for an interface whose methods, inherited ones included, have exactly one that is
     * abstract, explicitly or implicitly.
     */
    public static boolean isFunctionalInterface(PsiType type) {
        PsiClass psiClass = PsiTypesUtil.getPsiClass(type);
        if (psiClass == null)
            return false;

        if (!psiClass.isInterface())
            return false;

        // Default and static methods do not count as abstract, so one abstract method plus any
        // defaults passes, while zero or two or more fail.
        if(StreamEx.of(psiClass.getAllMethods())
                .filter(m -> m.hasModifierProperty(PsiModifier.ABSTRACT))
                .count() != 1)
            return false;

        return true;
    }

    @Nullable
    public static String findComponentId(PsiMethod method) {
        // Returns the raw "to" value, which may be a dotted path; it is null when there is no
        // Install annotation.
        PsiAnnotation anno = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
        if (anno != null)
            return CubaAnnotationUtil.getStringAttributeValue(anno, "to");

        return null;
    }

    public static boolean isInstallTargetComponentIsRequired(PsiMethod method) {
        PsiAnnotation anno = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
        // A missing annotation, or a required value that does not read as Boolean.TRUE (null
        // included), gives false.
        return anno != null && Boolean.TRUE.equals(CubaAnnotationUtil.getBooleanAttributeValue(anno, "required"));
    }
}
