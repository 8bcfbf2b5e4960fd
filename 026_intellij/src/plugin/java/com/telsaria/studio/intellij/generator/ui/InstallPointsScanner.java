/*
 * Finds install points, which are public void methods named set… or add… that take one
 * functional-interface argument, on screen controllers, windows, screens, data contexts, layout
 * components, table columns, actions, facets, data containers and loaders. Most scan methods find
 * the screen's XML descriptor, collect the objects it declares, resolve their class names to PSI
 * types and pass each one to findInstallPoints, which walks every method of the resolved class.
 * Column points are also narrowed by the nested hardcoded subject lists. removeOccupiedInstalls
 * then drops points that an @Install method in the controller already covers.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.CommonClassNames;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.MethodSignatureBackedByPsiMethod;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallPointsScanner {

    /**
     * Subject names used for column install points; the same literals appear again in the nested
     * HardcodedColumnInstallPoints lists.
     */
    public static String COLUMN_GENERATOR = "columnGenerator";
    public static String FORMATTER = "formatter";
    public static String VALUE_PROVIDER = "valueProvider";
    public static String DESCRIPTION_PROVIDER = "descriptionProvider";
    public static String EDIT_FIELD_GENERATOR = "editFieldGenerator";
    public static String STYLE_PROVIDER = "styleProvider";

    /**
     * Must match the whole method name: "set", an upper-case letter, then letters or digits, and
     * not ending in "Listener". setFormatter matches, setup fails on the lower-case "u", and
     * setItemClickListener is rejected by the lookbehind.
     */
    private static final Pattern SETTER_PATTERN = Pattern.compile("set[A-Z]+\\p{Alnum}*(?<!Listener)");
    /**
     * Same rule for adders: addValidator matches, while addValueChangeListener is excluded by the
     * trailing "Listener" check.
     */
    private static final Pattern ADD_PATTERN = Pattern.compile("add[A-Z]+\\p{Alnum}*(?<!Listener)");

    private Project project;

    private JavaPsiFacade javaPsiFacade;

    private WindowDescriptorService windowDescriptorService;

    private XmlInheritanceProcessor xmlInheritanceProcessor;

    private GenerateInjectsScanner generateInjectsScanner;

    /**
     * Looks up the project-level services once, so each scan reuses them instead of fetching them
     * again.
     */
    public InstallPointsScanner(Project project) {
        this.project = project;
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.windowDescriptorService = WindowDescriptorService.getInstance(project);
        this.xmlInheritanceProcessor = XmlInheritanceProcessor.getInstance(project);
        this.generateInjectsScanner = GenerateInjectsScanner.getInstance(project);
    }

    /**
     * The scanner is itself a project service, so callers share one instance per project.
     */
    public static InstallPointsScanner getInstance(Project project) {
        return ServiceManager.getService(project, InstallPointsScanner.class);
    }

    /**
     * Returns the nearest ancestor whose name is in CubaWindows.TABLE_TAGS, or null when the walk
     * passes the root. The search starts at the parent, so a table tag passed in is never returned
     * as its own result.
     */
    @Nullable
    public static XmlTag findTableTag(XmlTag tag) {
        XmlTag parent = tag.getParentTag();
        while (parent != null && !CubaWindows.TABLE_TAGS.contains(parent.getName())) {
            parent = parent.getParentTag();
        }
        return parent;
    }

    /**
     * Scans the controller's own class type with no type arguments; controller points carry no
     * object id.
     */
    public Collection<InstallPoint> scanControllerInstallPoints(PsiClass psiClass) {
        return findInstallPoints(
                PsiTypesUtil.getClassType(psiClass),
                Target.CONTROLLER, null);
    }

    /**
     * Builds one install point per property name. Results come from HashMap values, so their order
     * is not defined. An unresolvable type yields an empty list.
     */
    public List<InstallPoint> findInstallPoints(PsiClassType type, Target target, @Nullable String objectId) {
        Map<String, InstallPoint> installPoints = new HashMap<>();

        // Parameter types of inherited methods are resolved with the substitutor of their declaring class

        PsiSubstitutor substitutor = type.resolveGenerics().getSubstitutor();
        // Both the substitutor and the class come from the same type, so type arguments such as
        // Foo<String> can be carried into inherited signatures.
        PsiClass aClass = type.resolve();

        if (aClass == null)
            return Collections.emptyList();

        // getAllMethods includes inherited methods, so the same property can turn up more than
        // once; the map below decides which entry survives.
        for (PsiMethod method : aClass.getAllMethods()) {
            assert method.getContainingClass() != null;

            // Only public, non-deprecated methods that return void can be install sites.
            if (method.hasAnnotation(CommonClassNames.JAVA_LANG_DEPRECATED)
                    || !Objects.equals(method.getReturnType(), PsiType.VOID)
                    || !method.getModifierList().hasModifierProperty(PsiModifier.PUBLIC)) {
                continue;
            }

            String methodName = StringUtils.defaultString(method.getName());

            boolean isSetter = SETTER_PATTERN.matcher(methodName).matches();
            boolean isAdder = ADD_PATTERN.matcher(methodName).matches();

            // Exactly one parameter is required, so a two-argument setter is skipped even when its
            // name matches.
            if ((isSetter || isAdder)
                    && method.getParameterList().getParametersCount() == 1) {

                PsiClass baseClass = method.getContainingClass();

                // Maps the declaring class's type parameters onto aClass's arguments. With Base<T>
                // declaring setFoo(Consumer<T>) and the scanned type Sub<String> extending
                // Base<T>, the parameter type becomes Consumer<String>.
                PsiSubstitutor classSubstitutor = TypeConversionUtil.getSuperClassSubstitutor(baseClass, aClass, substitutor);
                MethodSignature signature = MethodSignatureBackedByPsiMethod.create(method, classSubstitutor, false);
                PsiType[] parameterTypes = signature.getParameterTypes();

                // Only functional-interface parameters count; plain value setters such as one
                // taking a String are skipped here.
                PsiType parameterType = parameterTypes[0];
                if (!InstalledMethodsUtils.isFunctionalInterface(parameterType)) {
                    continue;
                }

                // "set" and "add" are both three characters, so one cut serves both.
                // setStyleProvider gives "StyleProvider" and then the property "styleProvider";
                // addValidator gives "validator".
                String subject = methodName.substring(3);
                String property = StringUtils.uncapitalize(subject);

                // An adder point, once stored, is never replaced. If a setter for the same
                // property is stored first, a later adder overwrites it, so the adder wins in
                // either order. Between two setters, the one met last wins.
                InstallPoint existed = installPoints.get(property);
                if (existed != null && existed.isRepeatable()) {
                    continue;
                }

                // Marks whether the class hierarchy names this property as the default subject,
                // which lets an @Install with no subject match it.
                boolean implicitSubject = isImplicitSubject(aClass, property);

                // isAdder is passed as the repeatable flag, so adder points are the repeatable
                // ones.
                InstallPoint md = new InstallPoint(
                        methodName,
                        property,
                        type,
                        (PsiClassType) parameterType,
                        target,
                        implicitSubject,
                        isAdder,
                        objectId);

                installPoints.put(property, md);
            }
        }

        return new ArrayList<>(installPoints.values());
    }

    /**
     * Walks the superclass chain and stops at the first class carrying the InstallSubject
     * annotation; annotations further up are not consulted. Only a literal value is compared, so
     * any other kind of value expression makes the result false.
     */
    private boolean isImplicitSubject(PsiClass baseClass, String property) {
        PsiAnnotation annotation = null;

        while (annotation == null && baseClass != null) {
            annotation = baseClass.getAnnotation("com.telsaria.cuba.gui.screen.InstallSubject");

            baseClass = baseClass.getSuperClass();
        }

        if (annotation != null) {
            PsiAnnotationMemberValue value = annotation.findAttributeValue("value");
            if (value instanceof PsiLiteralExpression) {
                return Objects.equals(property, ((PsiLiteralExpression) value).getValue());
            }
        }

        return false;
    }

    /**
     * Reads the layout section of the screen descriptor. Component points come first in the
     * result, followed by column points. A missing descriptor, document or layout tag gives an
     * empty list.
     */
    public List<InstallPoint> scanComponentsInstallPoints(PsiClass controller) {
        XmlFile descriptor = windowDescriptorService.findDescriptor(controller);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        XmlTag layout = getRootSubTag(descriptor, "layout");
        if (layout == null) {
            return Collections.emptyList();
        }
        List<InjectableObject> injectableObjects = new ArrayList<>();
        // The processor fills injectableObjects and also records table/column pairs, which
        // getColumns returns afterwards.
        InjectableObjectComponentsProcessor processor = new InjectableObjectComponentsProcessor(project,
                injectableObjects, descriptor.getDocument());
        // The deep flag makes the walk descend into nested containers, not just the layout's
        // direct children.
        XmlUtil.processXmlElementChildren(layout, processor, true);

        // Components without a variable name, which presumably means no id, cannot be addressed by
        // an install, so they are dropped.
        List<InjectableObject> componentsInjectables =
                StreamEx.of(injectableObjects)
                        .filter(it -> it.getVariableName() != null)
                        .toList();

        // In each pair, the second element supplies the table's class and name and the first
        // supplies the column's name. These become the owner type and the "table.column" id.
        List<InstallPoint> columnInstalls = StreamEx.of(processor.getColumns())
                .flatCollection(columnPair -> {
                    PsiClassType columnType = createType(columnPair.second.getClassName(), controller);
                    return scanColumnInstallPoints(columnType, columnPair.second.getVariableName(),
                            columnPair.first.getVariableName());
                })
                .toList();

        return StreamEx.of(componentsInjectables)
                .flatCollection(injectable -> findComponentInstallPoints(injectable, controller))
                .append(columnInstalls)
                .toList();
    }

    /**
     * A component whose class name does not resolve adds nothing. The injectable's path becomes
     * the install point's component id.
     */
    private Collection<InstallPoint> findComponentInstallPoints(InjectableObject injectable, PsiElement element) {
        PsiClassType wrapperClassType = createType(injectable.getClassName(), element);
        if (wrapperClassType == null) {
            return Collections.emptyList();
        }
        return findInstallPoints(wrapperClassType, Target.COMPONENT, injectable.getPath());
    }

    @Nullable
    private PsiClassType createType(@NotNull String classFqn, @NotNull PsiElement context) {
        PsiType type = javaPsiFacade.getParserFacade().createTypeFromText(classFqn, context);
        if (type instanceof PsiClassType && ((PsiClassType) type).resolve() != null) {
            return (PsiClassType) type;
        }
        return null;
    }

    @Nullable
    private XmlTag getRootSubTag(XmlFile descriptor, String subTag) {
        XmlTag inheritedRootTag = xmlInheritanceProcessor.getInheritedRootTag(descriptor.getDocument());
        XmlTag rootTag = inheritedRootTag != null ? inheritedRootTag : descriptor.getRootTag();
        return rootTag != null ? rootTag.findFirstSubTag(subTag) : null;
    }

    /**
     * Without the BaseAction class in scope there is nothing to scan, so the result is empty.
     * Actions declared as the generic Action type are scanned against BaseAction's methods. Any
     * other class name is parsed with BaseAction as context.
     */
    public Collection<InstallPoint> scanActionInstallPoints(PsiClass controller) {
        PsiClass baseActionClass =
                javaPsiFacade.findClass("com.telsaria.cuba.gui.components.actions.BaseAction",
                        GlobalSearchScope.allScope(project));

        if (baseActionClass == null) {
            return Collections.emptyList();
        }

        XmlFile descriptor = windowDescriptorService.findDescriptor(controller);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(generateInjectsScanner.gatherActions(descriptor))
                .flatCollection(injectable -> {
                    PsiClassType actionType;
                    if (injectable.getClassName().equals("com.telsaria.cuba.gui.components.Action")) {
                        actionType = javaPsiFacade.getElementFactory().createType(baseActionClass);
                    } else {
                        actionType = (PsiClassType) javaPsiFacade.getParserFacade().createTypeFromText(
                                injectable.getClassName(), baseActionClass);
                    }
                    // Actions use the COMPONENT target, keyed by the injectable's path like layout
                    // components.
                    return findInstallPoints(actionType, Target.COMPONENT, injectable.getPath());
                })
                .toList();
    }

    /**
     * Scans the framework Window type once per screen as the FRAME target; it is empty when the
     * class is not on the project's classpath.
     */
    public Collection<InstallPoint> scanParentWindowInstallPoints() {
        PsiClass windowClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Window",
                GlobalSearchScope.allScope(project));
        if (windowClass != null) {
            return findInstallPoints(windowClass, Target.FRAME, null);
        }
        return Collections.emptyList();
    }

    /**
     * Same approach for the base Screen class, with the PARENT_CONTROLLER target.
     */
    public Collection<InstallPoint> scanParentControllerInstallPoints() {
        PsiClass screenClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.screen.Screen",
                GlobalSearchScope.allScope(project));
        if (screenClass != null) {
            return findInstallPoints(screenClass, Target.PARENT_CONTROLLER, null);
        }
        return Collections.emptyList();
    }

    /**
     * DataContext points carry no object id because a screen has a single data context.
     */
    public Collection<InstallPoint> scanDataContextInstallPoints() {
        PsiClass dataContextClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.model.DataContext",
                GlobalSearchScope.allScope(project));
        if (dataContextClass == null) {
            return Collections.emptyList();
        }
        return findInstallPoints(dataContextClass, Target.DATA_CONTEXT, null);
    }

    /**
     * Adapts a class to its raw type so the fixed framework types share the main scan.
     */
    private List<InstallPoint> findInstallPoints(PsiClass baseClass, Target target, String objectId) {
        return findInstallPoints(
                PsiTypesUtil.getClassType(baseClass),
                target, objectId);
    }

    /**
     * Unlike layout components, data containers are keyed by variable name rather than path. Types
     * that do not resolve contribute nothing.
     */
    public Collection<InstallPoint> scanDataContainerInstallPoints(PsiClass controller) {
        XmlFile descriptor = windowDescriptorService.findDescriptor(controller);
        List<InjectableObject> containers = windowDescriptorService.gatherDataContainers(descriptor, false);

        return StreamEx.of(containers)
                .flatCollection(injectable -> {
                    PsiClassType containerType = createType(injectable.getClassName(), controller);
                    if (containerType == null) {
                        return Collections.emptyList();
                    }

                    return findInstallPoints(containerType, Target.DATA_CONTAINER, injectable.getVariableName());
                })
                .toList();
    }

    /**
     * Same as the container scan, but over the descriptor's data loaders with the DATA_LOADER
     * target.
     */
    public Collection<InstallPoint> scanLoaderInstallPoints(PsiClass controller) {
        XmlFile descriptor = windowDescriptorService.findDescriptor(controller);
        List<InjectableObject> loaders = windowDescriptorService.gatherDataLoaders(descriptor);

        return StreamEx.of(loaders)
                .flatCollection(injectable -> {
                    PsiClassType loaderType = createType(injectable.getClassName(), controller);
                    if (loaderType == null) {
                        return Collections.emptyList();
                    }

                    return findInstallPoints(loaderType, Target.DATA_LOADER, injectable.getVariableName());
                })
                .toList();
    }

    /**
     * Works on a copy, so the caller's list is not changed. Only methods declared directly in the
     * controller are checked.
     */
    public List<InstallPoint> removeOccupiedInstalls(PsiClass screenController, List<InstallPoint> installPoints) {
        List<InstallPoint> result = new ArrayList<>(installPoints);

        PsiMethod[] methods = screenController.getMethods();
        for (PsiMethod method : methods) {
            PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
            if (annotation != null) {
                // Blank or missing attributes become null. A controller-level point has a null
                // component id, so an @Install without "to" can match it.
                String to = StringUtils.stripToNull(
                        CubaAnnotationUtil.getStringAttributeValue(annotation, "to"));
                String subject = StringUtils.stripToNull(
                        CubaAnnotationUtil.getStringAttributeValue(annotation, "subject"));
                Target target = Target.findFromPsiAnnotation(annotation);

                // A point is removed when its id, target and subject all match. When subject is
                // null, a point with an implicit subject also matches, so @Install(to =
                // "ordersTable") removes the point whose type names it as its default subject.
                // Repeatable points are never removed, since several methods may install into
                // them.
                result.removeIf(installPoint ->
                        !installPoint.isRepeatable()
                                && Objects.equals(installPoint.getComponentId(), to)
                                && (Objects.equals(installPoint.getSubject(), subject)
                                || subject == null && installPoint.isImplicitSubject())
                                && Objects.equals(installPoint.getTarget(), target));
            }
        }

        return result;
    }

    /**
     * Asks InstalledMethodsUtils for the column type of the given table type. The id joins both
     * names, for example "customersTable.name".
     */
    public List<InstallPoint> scanColumnInstallPoints(PsiClassType tableType,
                                                      String tableName, String columnName) {
        PsiClassType columnType = InstalledMethodsUtils.getColumnType(project, tableType);
        if (columnType == null) {
            return Collections.emptyList();
        }

        List<InstallPoint> installPoints = findInstallPoints(columnType,
                Target.COMPONENT,
                tableName + "." + columnName);

        return filterAndFixColumnInstallPoints(tableType, columnType, installPoints);
    }

    /**
     * Table columns keep only the allowed Table subjects, and their types are corrected when an
     * entity type argument is found. DataGrid columns keep only the DataGrid subjects. Any other
     * table type passes through unchanged.
     */
    private List<InstallPoint> filterAndFixColumnInstallPoints(PsiClassType tableType, PsiClassType columnType,
                                                               List<InstallPoint> installPoints) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

        PsiClassType columnEntityType = getColumnEntityType(columnType);

        // resolve() is called once for each check.
        if (componentLibrary.isTable(tableType.resolve())) {
            installPoints = StreamEx.of(installPoints)
                    .filter(installPoint -> HardcodedColumnInstallPoints.Table.ALLOWED_SUBJECTS.contains(installPoint.getSubject()))
                    .map(installPoint -> {
                        if (columnEntityType == null) {
                            return installPoint;
                        }
                        return HardcodedColumnInstallPoints.Table.fixInstallPointIfNeeded(installPoint, columnEntityType);
                    })
                    .toList();
        } else if (componentLibrary.isDataGrid(tableType.resolve())) {
            installPoints = StreamEx.of(installPoints)
                    .filter(installPoint -> HardcodedColumnInstallPoints.DataGrid.ALLOWED_SUBJECTS.contains(installPoint.getSubject()))
                    .toList();
        }

        return installPoints;
    }

    /**
     * Scans the column type's arguments for one whose class implements the entity contract. If
     * several match, the last one wins; if none match, the result is null.
     */
    @Nullable
    private PsiClassType getColumnEntityType(PsiClassType columnType) {
        PsiClassType entityType = null;
        for (PsiType parameter : columnType.getParameters()) {
            if (parameter instanceof PsiClassType) {
                PsiClass psiClass = ((PsiClassType) parameter).resolve();
                if (MetadataUtil.implementsEntity(psiClass)) {
                    entityType = (PsiClassType) parameter;
                }
            }
        }
        return entityType;
    }

    /**
     * Works like the layout scan but over the descriptor's facets section, with no column
     * handling.
     */
    public Collection<InstallPoint> scanFacetInstallPoints(PsiClass controller) {
        XmlFile descriptor = windowDescriptorService.findDescriptor(controller);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        XmlTag facets = getRootSubTag(descriptor, "facets");
        if (facets == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> injectableObjects = new ArrayList<>();
        XmlUtil.processXmlElementChildren(facets,
                new InjectableObjectComponentsProcessor(project, injectableObjects, descriptor.getDocument()), true);

        // Facets are sorted by variable name before scanning, so their points come out in that
        // name order.
        List<InjectableObject> facetsInjectables =
                StreamEx.of(injectableObjects)
                        .filter(it -> it.getVariableName() != null)
                        .sorted(Comparator.comparing(InjectableObject::getVariableName))
                        .toList();

        return StreamEx.of(facetsInjectables)
                .flatCollection(injectable -> findComponentInstallPoints(injectable, controller))
                .toList();
    }

    /**
     * These install points cannot generally be found by traversing the DataGrid or Table columns.
     * <p>
     * Column install points are therefore limited to the subjects listed in ALLOWED_SUBJECTS,
     * and for some Table subjects the functional type is replaced with a known one.
     */
    interface HardcodedColumnInstallPoints {

        /**
         * Constants and type corrections for columns of the Table component.
         */
        interface Table {

            String COLUMN_GENERATOR = "columnGenerator";
            String FORMATTER = "formatter";

            /**
             * valueProvider is allowed but has no type correction below, so its type is kept as
             * scanned.
             */
            List<String> ALLOWED_SUBJECTS = Arrays.asList(FORMATTER, COLUMN_GENERATOR, "valueProvider");

            /**
             * Replaces the type of column generator and formatter install points
             * with the matching {@code java.util.function.Function} type.
             */
            static InstallPoint fixInstallPointIfNeeded(InstallPoint installPoint,
                                                        PsiClassType entityType) {
                // When the entity class cannot be resolved, there is nothing to build, so the
                // point is returned unchanged.
                PsiClass entityClass = entityType.resolve();
                if (entityClass == null) {
                    return installPoint;
                }
                JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(entityClass.getProject());
                GlobalSearchScope allScope = GlobalSearchScope.allScope(entityClass.getProject());
                // If java.util.function.Function is not on the classpath, no replacement type can
                // be built.
                PsiClass functionClass = javaPsiFacade.findClass("java.util.function.Function", allScope);
                if (functionClass == null) {
                    return installPoint;
                }

                PsiClassType subjectType = null;
                // For the column generator the new type is Function<entity, Component>, for
                // example Function<Customer, Component> when the column's entity argument is
                // Customer.
                if (COLUMN_GENERATOR.equals(installPoint.getSubject())) {
                    PsiClass componentClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", allScope);
                    if (componentClass == null) {
                        return installPoint;
                    }
                    subjectType = javaPsiFacade.getElementFactory()
                            .createType(
                                    functionClass,
                                    entityType,
                                    PsiTypesUtil.getClassType(componentClass));
                } else if (FORMATTER.equals(installPoint.getSubject())) {
                    // The formatter gets Function<Object, String>, whatever the entity type is.
                    PsiClass objectClass = javaPsiFacade.findClass("java.lang.Object", allScope);
                    PsiClass stringClass = javaPsiFacade.findClass("java.lang.String", allScope);
                    if (objectClass == null || stringClass == null) {
                        return installPoint;
                    }
                    subjectType = javaPsiFacade.getElementFactory()
                            .createType(
                                    functionClass,
                                    PsiTypesUtil.getClassType(objectClass),
                                    PsiTypesUtil.getClassType(stringClass)
                            );
                }

                // A subject other than the two above leaves subjectType null, so the original
                // point is returned.
                if (subjectType != null) {
                    // Copies every other field.
                    return new InstallPoint(
                            installPoint.getInstallSiteName(),
                            installPoint.getSubject(),
                            installPoint.getOwnerType(),
                            subjectType,
                            installPoint.getTarget(),
                            installPoint.isImplicitSubject(),
                            installPoint.isRepeatable(),
                            installPoint.getComponentId()
                    );
                }

                return installPoint;
            }

        }

        /**
         * The DataGrid list only filters; DataGrid column points get no type correction.
         */
        interface DataGrid {

            List<String> ALLOWED_SUBJECTS = Arrays.asList("descriptionProvider", "editFieldGenerator", "styleProvider");

        }

    }

}
