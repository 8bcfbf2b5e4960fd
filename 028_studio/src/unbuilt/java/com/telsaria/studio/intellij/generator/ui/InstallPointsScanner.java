/*
 * Finds install points, which are public void methods named set… or add… that take exactly one
 * functional-interface argument. It searches the screen controller, the components, columns,
 * actions, data containers and loaders declared in the screen's XML descriptor, and a few
 * framework base types. Every scan resolves a PsiClassType and hands it to findInstallPoints,
 * which keys the points by subject and records the target and the component id. Column points are
 * then narrowed per owner kind, Table or DataGrid, and for Tables some parameter types are swapped
 * for known Function types. removeOccupiedInstalls takes a gathered list and drops the points that
 * the controller's @Install methods already fill.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds install points for any UI element (Window own methods,
 * clicks on components, subscriptions on datas containers, etc.)
 * Gets {@link InstallPoint}s from class.
 */
public class InstallPointsScanner {

    /**
     * matches() must cover the whole name: one or more capitals after "set", then letters or
     * digits, and the lookbehind rejects names ending in "Listener". So setFormatter matches,
     * while setup and setClickListener do not.
     */
    private static final Pattern SETTER_PATTERN = Pattern.compile("set[A-Z]+\\p{Alnum}*(?<!Listener)");
    /**
     * Same shape for adders: addClickHandler matches, addClickListener does not.
     */
    private static final Pattern ADD_PATTERN = Pattern.compile("add[A-Z]+\\p{Alnum}*(?<!Listener)");

    /**
     * Set once in the constructor; the scan methods only read these services.
     */
    private Project project;
    private JavaPsiFacade javaPsiFacade;
    private WindowDescriptorService windowDescriptorService;
    private XmlInheritanceProcessor xmlInheritanceProcessor;
    private GenerateInjectsScanner generateInjectsScanner;

    public InstallPointsScanner(Project project,
                                JavaPsiFacade javaPsiFacade,
                                WindowDescriptorService windowDescriptorService,
                                XmlInheritanceProcessor xmlInheritanceProcessor,
                                GenerateInjectsScanner generateInjectsScanner) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;
        this.windowDescriptorService = windowDescriptorService;
        this.xmlInheritanceProcessor = xmlInheritanceProcessor;
        this.generateInjectsScanner = generateInjectsScanner;
    }

    /**
     * The scanner is a project-level service, so callers share one instance per project.
     */
    public static InstallPointsScanner getInstance(Project project) {
        return ServiceManager.getService(project, InstallPointsScanner.class);
    }

    public Collection<InstallPoint> scanControllerInstallPoints(PsiClass pc) {
        // Controller points carry no component id, which removeOccupiedInstalls matches against an
        // @Install with no "to" value.
        return findInstallPoints(PsiTypesUtil.getClassType(pc), Target.CONTROLLER, null);
    }

    public List<InstallPoint> findInstallPoints(PsiClassType type, Target target,
                                                @Nullable String componentId) {
        // Keyed by subject, so each subject yields at most one point; a later method with the same
        // subject replaces an earlier one unless the earlier one is repeatable.
        Map<String, InstallPoint> points = new HashMap<>();
        // Maps the resolved class's type parameters to the arguments given in type, for use when
        // substituting inherited method signatures below.
        PsiSubstitutor substitutor = type.resolveGenerics().getSubstitutor();
        PsiClass pc = type.resolve();
        // A type that does not resolve to a class has no methods to scan, so the result is empty.
        if (pc == null) {
            return Collections.emptyList();
        }

        // getAllMethods includes inherited methods, so supertype setters and adders are found too.
        for (PsiMethod method : pc.getAllMethods()) {
            assert method.getContainingClass() != null;

            // Keeps only public methods that return void; anything else is not an install point.
            if (!Objects.equals(method.getReturnType(), PsiType.VOID)
                    || !method.getModifierList().hasModifierProperty("public")) {
                continue;
            }

            String methodName = StringUtils.defaultString(method.getName());
            boolean isSetter = SETTER_PATTERN.matcher(methodName).matches();
            boolean isAdder = ADD_PATTERN.matcher(methodName).matches();

            if (!isSetter && !isAdder) {
                continue;
            }
            // Install methods take exactly one argument, the callback.
            if (method.getParameterList().getParametersCount() != 1) {
                continue;
            }
            // Gets substition of concrete parameter type
            PsiType parameterType = method.getSignature(
                    TypeConversionUtil.getSuperClassSubstitutor(
                            method.getContainingClass(),
                            pc, substitutor)).getParameterTypes()[0];
            // The parameter type was computed with the containing class's type parameters mapped
            // through the scanned type, so an inherited setFoo(Consumer<T>) seen on
            // Table<Customer> gives Consumer<Customer>. Non-functional parameters are skipped.
            if (!InstalledMethodsUtils.isFunctionalInterface(parameterType)) {
                continue;
            }

            // erasure is fix for raw declared types
            if (type.isRaw()) {
                // Raw scanned types get the erased parameter type rather than one that still
                // mentions unsubstituted type parameters.
                parameterType = TypeConversionUtil.erasure(parameterType);
            }

            // Both prefixes are three characters long, so setFormatter gives "formatter" and
            // addClickHandler gives "clickHandler", and setX and addX share the subject "x".
            String subject = StringUtils.uncapitalize(methodName.substring(3));
            // do not replace install points
            // that are already marked as repeatable
            InstallPoint point = points.get(subject);
            // The adder flag is passed in the constructor slot that fixInstallPointIfNeeded fills
            // from isRepeatable, so a subject stored by an add… method is kept over a later set…
            // method with the same subject.
            if (point != null && point.isRepeatable()) {
                continue;
            }
            points.put(subject,
                    new InstallPoint(subject, (PsiClassType) parameterType, target, isImplicitSubject(pc, subject), isAdder, componentId));
        }

        // HashMap values come back in no defined order.
        return new ArrayList<>(points.values());
    }

    /**
     * Walks from pc up the superclass chain and stops at the nearest class that carries
     * InstallSubject. The result is true only when that annotation's literal value equals subject;
     * a missing annotation or a non-literal value gives false.
     */
    private boolean isImplicitSubject(PsiClass pc,
                                      String subject) {
        PsiAnnotation implicitSubjectAnnotation = null;
        while (implicitSubjectAnnotation == null && pc != null) {
            implicitSubjectAnnotation = pc.getAnnotation("com.telsaria.cuba.gui.screen.InstallSubject");
            pc = pc.getSuperClass();
        }

        if (implicitSubjectAnnotation != null) {
            PsiAnnotationMemberValue valueAttributeValue = implicitSubjectAnnotation.findAttributeValue("value");
            if (valueAttributeValue instanceof PsiLiteralExpression) {
                return Objects.equals(subject, ((PsiLiteralExpression) valueAttributeValue).getValue());
            }
        }
        return false;
    }

    public List<InstallPoint> scanComponentsInstallPoints(PsiClass pc) {
        // With no descriptor or no parsed document there are no components to scan.
        XmlFile file = windowDescriptorService.findDescriptor(pc);
        if (file == null || file.getDocument() == null) {
            return Collections.emptyList();
        }

        // Prefers the root tag that getRootTag resolves through XML inheritance, so components
        // from a parent descriptor are included.
        XmlTag rootTag = getRootTag(file);
        if (rootTag == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> components = new ArrayList<>();

        // The processor fills components as it walks the tags and separately records (column,
        // owner) pairs for getColumns.
        InstallPointComponentProcessor processor = new InstallPointComponentProcessor(project, components, file.getDocument());

        XmlUtil.processXmlElementChildren(rootTag, processor, true);

        // Components without variable can not be accessed from java, so
        // we skip them
        List<InjectableObject> variableComponents = StreamEx.of(components)
                .filter(it -> it.getVariableName() != null)
                .toList();

        // In each pair, second is the owning component and first is the column, giving ids like
        // "customersTable.name"; the owner's class name is resolved in the controller's context.
        List<InstallPoint> columnInstallPoints = StreamEx.of(processor.getColumns())
                .flatCollection(columnComponentPair ->
                        scanColumnInstallPoints(
                                createType(columnComponentPair.second.getClassName(), pc),
                                columnComponentPair.second.getVariableName(),
                                columnComponentPair.first.getVariableName()
                        ))
                .toList();

        // Component points come first, followed by the column points.
        return StreamEx.of(variableComponents)
                .flatCollection(it -> findComponentInstallPoints(it, pc))
                .append(columnInstallPoints)
                .toList();
    }

    private Collection<InstallPoint> findComponentInstallPoints(InjectableObject object, PsiElement element) {
        // A component whose class name does not resolve contributes no points.
        PsiClassType classType = createType(object.getClassName(), element);
        if (classType == null) {
            return Collections.emptyList();
        }

        return findInstallPoints(
                classType,
                Target.COMPONENT,
                object.getVariableName());
    }

    @Nullable
    private PsiClassType createType(@NotNull String classFqn, @NotNull PsiElement context) {
        // Parses the text as a Java type in the given context and returns it only when it is a
        // class type that resolves, otherwise null.
        PsiType type = javaPsiFacade.getParserFacade().createTypeFromText(classFqn, context);
        if (type instanceof PsiClassType) {
            PsiClass aClass = ((PsiClassType) type).resolve();
            if (aClass != null) {
                return (PsiClassType) type;
            }
        }

        return null;
    }

    private XmlTag getRootTag(XmlFile file) {
        // Falls back to the file's plain root tag when the inheritance processor gives none.
        XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(file.getDocument());
        if (rootTag == null) {
            rootTag = file.getRootTag();
        }
        return rootTag;
    }
    public Collection<InstallPoint> scanActionInstallPoints(PsiClass pc) {
        // Without BaseAction resolvable in the project there is no action type to scan.
        PsiClass baseActionClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.actions.BaseAction", GlobalSearchScope.allScope(project));
        if (baseActionClass == null) {
            return Collections.emptyList();
        }
        XmlFile file = windowDescriptorService.findDescriptor(pc);
        if (file == null || file.getDocument() == null) {
            return Collections.emptyList();
        }

        //get all directly defined actions for target elements
        List<DefinedElement> definedActions = generateInjectsScanner.gatherActions(file);
        // Every defined action gets BaseAction's install points, with the action's path as the
        // component id.
        return StreamEx.of(definedActions).flatCollection(actionElement -> findInstallPoints(baseActionClass,
                Target.COMPONENT, actionElement.getPath()))
                .toList();
    }

    public Collection<InstallPoint> scanParentWindowInstallPoints() {
        PsiClass parentFrame = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Window", GlobalSearchScope.allScope(project));
        if (parentFrame != null) {
           // Parent window points use Target.FRAME and no component id.
           return findInstallPoints(parentFrame, Target.FRAME, null);
        }
        return Collections.emptyList();
    }

    public Collection<InstallPoint> scanParentControllerInstallPoints() {
        PsiClass parentController = javaPsiFacade.findClass("com.telsaria.cuba.gui.screen.Screen", GlobalSearchScope.allScope(project));
        if (parentController != null) {
            // Install points inherited from the Screen base class, with no component id.
            return findInstallPoints(parentController, Target.PARENT_CONTROLLER, null);
        }
        return Collections.emptyList();
    }

    public Collection<InstallPoint> scanDataContextInstallPoints() {
        PsiClass dataContextClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.model.DataContext", GlobalSearchScope.allScope(project));
        if (dataContextClass == null) {
            return Collections.emptyList();
        }
        // Data context points have no component id, like controller points.
        return findInstallPoints(dataContextClass, Target.DATA_CONTEXT, null);
    }

    private List<InstallPoint> findInstallPoints(PsiClass pc, Target target, String componentId) {
        // Convenience overload that scans the class through its class type.
        return findInstallPoints(PsiTypesUtil.getClassType(pc), target, componentId);
    }

    public Collection<InstallPoint> scanDataContainerInstallPoints(PsiClass pc) {
        XmlFile file = windowDescriptorService.findDescriptor(pc);
        List<DefinedElement> dataContainers = windowDescriptorService.gatherDataContainers(file);
        return StreamEx.of(dataContainers)
                .flatCollection(dataContainer -> {
                    // Each container's declared class is resolved in the controller's context;
                    // unresolvable ones are skipped, and the container variable becomes the
                    // component id.
                    PsiClassType classType = createType(dataContainer.getClassName(), pc);
                    if (classType == null) {
                        return Collections.emptyList();
                    }
                    return findInstallPoints(
                            classType,
                            Target.DATA_CONTAINER,
                            dataContainer.getVariableName());
                })
                .toList();
    }

    public Collection<InstallPoint> scanLoaderInstallPoints(PsiClass pc) {
        XmlFile file = windowDescriptorService.findDescriptor(pc);
        List<DefinedElement> loaders = windowDescriptorService.gatherDataLoaders(file);
        return StreamEx.of(loaders)
                .flatCollection(loader -> {
                    // Loaders are handled the same way as data containers, under
                    // Target.DATA_LOADER.
                    PsiClassType classType = createType(loader.getClassName(), pc);
                    if (classType == null) {
                        return Collections.emptyList();
                    }
                    return findInstallPoints(
                            classType,
                            Target.DATA_LOADER,
                            loader.getVariableName());
                })
                .toList();
    }

    /**
     * Removes install points that are already occupied by @Install methods of the controller.
     * Repeatable install points are kept.
     * @param pc screen controller class
     * @param installs to be filtered
     * @return install points that are not occupied
     */
    public List<InstallPoint> removeOccupiedInstalls(PsiClass pc,
                                                     List<InstallPoint> installs) {
        // Works on a copy, so the caller's list is not changed.
        List<InstallPoint> result = new ArrayList<>(installs);
        for (PsiMethod method : pc.getMethods()) {
            PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
            if (annotation != null) {
                // stripToNull turns a blank "to" into null, which matches points that have no
                // component id, such as controller points.
                String to = StringUtils.stripToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "to"));
                String subject = StringUtils.stripToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "subject"));
                // A point is removed only if it is non-repeatable and matches "to", the target and
                // the subject, where a missing subject matches the implicit one. For example,
                // @Install(to="customersTable", subject="formatter") removes that table's
                // non-repeatable formatter point.
                Target target = Target.findFromPsiAnnotation(annotation);
                // if explicit annotation subject is not declared -> then we should use subject of @InstallSubject annotation
                result.removeIf(point ->
                        !point.isRepeatable()
                        && Objects.equals(point.getComponentId(), to)
                        && (Objects.equals(point.getSubject(), subject) || (subject == null && point.isImplicitSubject()))
                        && Objects.equals(point.getTarget(), target));
            }
        }
        // Repeatable points always survive, so several @Install methods can target one adder.
        return result;
    }

    public List<InstallPoint> scanColumnInstallPoints(PsiClassType owner,
                                                      String ownerFieldName,
                                                      String varName) {
        // The column type is derived from the owner type; an owner with none yields no points.
        PsiClassType columnType = InstalledMethodsUtils.getColumnType(project, owner);
        if (columnType == null) {
            return Collections.emptyList();
        }
        // Column points use "owner.column" as the component id, for example "customersTable.name".
        return filterAndFixColumnInstallPoints(
                owner,
                columnType,
                findInstallPoints(
                        columnType, Target.COMPONENT, ownerFieldName + "." + varName)
        );
    }

    private List<InstallPoint> filterAndFixColumnInstallPoints(PsiClassType owner,
                                                               PsiClassType column,
                                                               List<InstallPoint> columnInstallPoints) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

        // the actual type of the entity (if present)
        PsiClassType columnEntityType = getColumnEntityType(column);

        // For Tables, only ALLOWED_SUBJECTS are kept, and when an entity type is known the
        // generator and formatter types are replaced.
        if (componentLibrary.isTable(owner.resolve())) {
            columnInstallPoints = StreamEx.of(columnInstallPoints)
                    .filter(point -> HardcodedColumnInstallPoints.Table.ALLOWED_SUBJECTS.contains(point.getSubject()))
                    .map(point ->
                            columnEntityType == null ? point : HardcodedColumnInstallPoints.Table.fixInstallPointIfNeeded(point, columnEntityType)
                    )
                    .toList();
        } else if (componentLibrary.isDataGrid(owner.resolve())) {
            // DataGrid columns are only filtered, and owners of any other kind pass through
            // unchanged.
            columnInstallPoints = StreamEx.of(columnInstallPoints)
                    .filter(point -> HardcodedColumnInstallPoints.DataGrid.ALLOWED_SUBJECTS.contains(point.getSubject()))
                    .toList();
        }

        return columnInstallPoints;
    }

    @Nullable
    private PsiClassType getColumnEntityType(PsiClassType columnType) {
        // Scans every type argument and keeps the last one whose class implements an entity, or
        // null if none does.
        PsiClassType columnEntityType = null;
        for (PsiType type : columnType.getParameters()) {
            if (type instanceof PsiClassType
                    && MetadataUtil.implementsEntity(((PsiClassType) type).resolve())) {
                columnEntityType = (PsiClassType) type;
            }
        }
        return columnEntityType;
    }

    /**
     * These install points cannot generally be found by traversing the DataGrid or Table columns.
     * <p>
     * Column install points are therefore limited to the subjects listed in ALLOWED_SUBJECTS,
     * and for some Table subjects the functional type is replaced with a known one.
     */
    interface HardcodedColumnInstallPoints {

        interface Table {

            /**
             * Subject names shared by ALLOWED_SUBJECTS and the replacement checks below.
             */
            String COLUMN_GENERATOR = "columnGenerator";
            String FORMATTER = "formatter";

            List<String> ALLOWED_SUBJECTS = Arrays.asList(FORMATTER, COLUMN_GENERATOR, "valueProvider");

            /**
             * Replaces the type of column generator and formatter install points
             * with the matching {@code java.util.function.Function} type.
             */
            static InstallPoint fixInstallPointIfNeeded(InstallPoint installPoint,
                                                        PsiClassType entityType) {
                // If the entity class, Function, Component, Object or String cannot be resolved,
                // the point is returned unchanged.
                PsiClass entityClass = entityType.resolve();
                if (entityClass == null) {
                    return installPoint;
                }
                JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(entityClass.getProject());
                GlobalSearchScope allScope = GlobalSearchScope.allScope(entityClass.getProject());
                PsiClass functionClass = javaPsiFacade.findClass("java.util.function.Function", allScope);
                if (functionClass == null) {
                    return installPoint;
                }

                PsiClassType subjectType = null;
                // columnGenerator becomes Function<entity, Component>, for example
                // Function<Customer, Component>.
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
                    // formatter becomes Function<Object, String>, whatever the entity type.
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

                // Other allowed subjects, such as valueProvider, leave subjectType null and keep
                // their scanned type.
                if (subjectType != null) {
                    // Builds a new point with the same fields as the original and only the type
                    // replaced.
                    return new InstallPoint(
                            installPoint.getSubject(),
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

        interface DataGrid {

            /**
             * DataGrid column subjects get no type replacement.
             */
            List<String> ALLOWED_SUBJECTS = Arrays.asList("descriptionProvider", "editFieldGenerator", "styleProvider");

        }

    }

}
