/*
 * Collects the event subscriptions a screen controller could handle and the ones its handler
 * methods already implement. Each scan method looks at one kind of event source (the controller
 * itself, components and actions in the screen XML descriptor, the host window, the data context,
 * data containers and loaders) and turns every event type found into a Subscription tagged with a
 * Target and, where the source has an id, that id. All scans rest on
 * findAllDeclaredEvents(PsiClassType), which walks a type's methods for ones returning the events
 * Subscription type and taking a single Consumer of an event class. scanAllSubscriptionsForClass
 * runs every scan in a fixed order and, for fragment controllers, adds events of the controllers
 * that include the fragment; findActiveSubscriptions works in reverse, reading existing receiver
 * methods.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.codeinsight.events.EventsPsiUtils;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.MethodSignature;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventSubscriptionsScanner {

    /**
     * Events matched here by fully qualified class name are dropped from scanControllerEvents
     * only; parent-controller scans keep them.
     */
    private static final List<String> CONTROLLER_EVENTS_BLACK_LIST = Arrays.asList(
            "com.telsaria.cuba.gui.components.Window.BeforeCloseEvent");

    /**
     * Collaborators set once by the constructor and shared by every scan; the project also gives
     * the search scope for class lookups.
     */
    private Project project;
    private WindowDescriptorService windowDescriptorService;
    private XmlInheritanceProcessor xmlInheritanceProcessor;
    private JavaPsiFacade javaPsiFacade;
    private GenerateInjectsScanner generateInjectsScanner;

    public EventSubscriptionsScanner(Project project,
                                     WindowDescriptorService windowDescriptorService,
                                     XmlInheritanceProcessor xmlInheritanceProcessor,
                                     JavaPsiFacade javaPsiFacade,
                                     GenerateInjectsScanner generateInjectsScanner) {
        this.project = project;
        this.windowDescriptorService = windowDescriptorService;
        this.xmlInheritanceProcessor = xmlInheritanceProcessor;
        this.javaPsiFacade = javaPsiFacade;
        this.generateInjectsScanner = generateInjectsScanner;
    }

    /**
     * Static entry points obtain the scanner as a project-level service rather than constructing
     * it.
     */
    public static EventSubscriptionsScanner getInstance(Project project) {
        return ServiceManager.getService(project, EventSubscriptionsScanner.class);
    }

    /**
     * Result order is controller, components, actions, host window, data context, data containers,
     * loaders, then parent-controller events; nothing is deduplicated across these groups.
     */
    public static List<Subscription> scanAllSubscriptionsForClass(PsiClass controllerClass) {
        Project project = controllerClass.getProject();
        EventSubscriptionsScanner scanner = getInstance(project);

        List<Subscription> result = new ArrayList<>();

        result.addAll(scanner.scanControllerEvents(controllerClass));
        result.addAll(scanner.scanComponentsEvents(controllerClass));
        result.addAll(scanner.scanActionEvents(controllerClass));
        result.addAll(scanner.scanParentWindowEvents());
        result.addAll(scanner.scanDataContextEvents());
        result.addAll(scanner.scanDataContainerEvents(controllerClass));
        result.addAll(scanner.scanLoaderEvents(controllerClass));

        if (CubaWindows.isScreenFragmentController(controllerClass)) {
            WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);
            ScreenSearch screenSearch = ScreenSearch.getInstance(project);

            Screen scr = Screen.fromController(controllerClass);
            Set<PsiClass> parentControllers = new HashSet<>();
            // The callback returns true so the search goes on over every includer; controllers are
            // gathered in a set so one reached through several includers is scanned once.
            screenSearch.findIncludersByAlias(scr.getId(), parentWindow -> {
                parentControllers.addAll(windowDescriptorService.findUiControllerClasses(parentWindow));
                return true;
            });
            // Keyed on the short event class name, so the set both sorts alphabetically and
            // collapses same-named events: if two parent controllers both expose an event with one
            // short name, only the first added survives.
            SortedSet<Subscription> parentEvents = new TreeSet<>(Comparator.comparing(Subscription::getEventShortClassName));
            for (PsiClass parentController : parentControllers) {
                parentEvents.addAll(scanner.scanParentControllerEvents(parentController));
            }
            result.addAll(parentEvents);
        }

        return result;
    }

    /**
     * Returns an empty list when the controller has no descriptor, the descriptor has no document,
     * or no root tag can be found.
     */
    public List<Subscription> scanComponentsEvents(PsiClass controller) {
        XmlFile xmlFile = windowDescriptorService.findDescriptor(controller);
        if (xmlFile == null || xmlFile.getDocument() == null)
            return Collections.emptyList();
        XmlTag rootTag = getRootTag(xmlFile);
        if (rootTag == null)
            return Collections.emptyList();

        List<InjectableObject> components = new ArrayList<>();
        XmlUtil.processXmlElementChildren(
                rootTag,
                new InjectableObjectComponentsProcessor(
                        project,
                        components,
                        xmlFile.getDocument()), true);
        // Components without a variable name are dropped before sorting, because comparing a null
        // name by natural order on the next line would throw NullPointerException.
        components = StreamEx.of(components)
                .filter(component -> component.getVariableName() != null)
                .toList();
        // Sorting by variable name orders the output by component id, with each component's events
        // kept together.
        components.sort(Comparator.comparing(InjectableObject::getVariableName));
        return StreamEx.of(components)
                .flatCollection(component -> findComponentEvents(component, controller))
                .toList();
    }

    /**
     * distinct keeps the first Subscription per event class name, so an event type reached through
     * more than one method appears once.
     */
    public List<Subscription> scanControllerEvents(PsiClass controllerClass) {
        PsiClassType controllerClassType = PsiTypesUtil.getClassType(controllerClass);
        return StreamEx.of(findAllDeclaredEvents(controllerClassType))
                    .map(e -> new Subscription(e, null, Target.CONTROLLER))
                    .filter(e -> !CONTROLLER_EVENTS_BLACK_LIST.contains(e.getEventClassName()))
                    .distinct(Subscription::getEventClassName)
                    .toList();
    }

    /**
     * Unlike scanControllerEvents, no blacklist and no deduplication here; the caller's TreeSet
     * merges duplicates across parent controllers.
     */
    public List<Subscription> scanParentControllerEvents(PsiClass controllerClass) {
        PsiClassType controllerClassType = PsiTypesUtil.getClassType(controllerClass);
        return StreamEx.of(findAllDeclaredEvents(controllerClassType))
                .map(e -> new Subscription(e, null, Target.PARENT_CONTROLLER))
                .toList();
    }

    /**
     * Action events are read once from BaseAction and paired with every action in the descriptor:
     * 3 actions and 2 events give 6 subscriptions, grouped by action.
     */
    public Collection<Subscription> scanActionEvents(PsiClass controller) {
        PsiClass actionClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.actions.BaseAction", GlobalSearchScope.allScope(project));
        if (actionClass == null) {
            return Collections.emptyList();
        }

        XmlFile xmlFile = windowDescriptorService.findDescriptor(controller);
        if (xmlFile == null || xmlFile.getDocument() == null) {
            return Collections.emptyList();
        }

        List<PsiClass> actionEvents = findAllDeclaredEvents(actionClass);

        List<InjectableObject> actions = generateInjectsScanner.gatherActions(xmlFile);

        // Actions are identified by their path rather than a variable name, and use the COMPONENT
        // target.
        return StreamEx.of(actions)
                .flatCollection(action -> StreamEx.of(actionEvents)
                        .map(e -> new Subscription(e, action.getPath(), Target.COMPONENT))
                        .toList())
                .toList();
    }

    /**
     * Scans every method including inherited ones; a blank component id is trimmed to null and
     * means a CONTROLLER subscription, otherwise the target comes from the method, and methods
     * whose event type or target cannot be determined are skipped.
     */
    public List<Pair<PsiMethod, Subscription>> findActiveSubscriptions(PsiClass clazz) {
        List<Pair<PsiMethod, Subscription>> result = new ArrayList<>();

        for (PsiMethod method : clazz.getAllMethods()) {
            if (EventsPsiUtils.isEventsReceiverMethod(method)) {
                String componentId = StringUtils.trimToNull(EventsPsiUtils.getComponentId(method));
                Target target = componentId != null ? EventsPsiUtils.getSubscriptionTarget(method) : Target.CONTROLLER;
                PsiClassType eventType = EventsPsiUtils.getEventType(method);
                if (eventType == null || target == null) {
                    continue;
                }

                result.add(new Pair<>(method, new Subscription(eventType, componentId, target)));
            }
        }

        return  result;
    }

    /**
     * Prefers the root tag merged through descriptor inheritance, falling back to the file's own
     * root tag when none is produced.
     */
    private XmlTag getRootTag(XmlFile xmlFile) {
        XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(xmlFile.getDocument());
        return rootTag != null ? rootTag : xmlFile.getRootTag();
    }

    /**
     * The component's class name is resolved in the controller's context; an unresolvable name
     * yields no events instead of an error.
     */
    private Collection<Subscription> findComponentEvents(InjectableObject component, PsiElement context) {
        PsiClassType componentType = createType(component.getClassName(), context);

        if (componentType == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(findAllDeclaredEvents(componentType))
                .map(t -> new Subscription(t, component.getVariableName(), Target.COMPONENT))
                .toList();
    }

    @NotNull
    public List<PsiClassType> findAllDeclaredEvents(@NotNull final PsiClassType type) {
        List<PsiClassType> list = new ArrayList<>();
        // Substitutor for the type's own generic arguments, empty for a raw type, used below to
        // make inherited method signatures concrete.
        final PsiSubstitutor substitutor = getSubstitutor(type);
        final PsiClass currentClass = type.resolve();
        if (currentClass == null) return Collections.emptyList();
        for (PsiMethod method : currentClass.getAllMethods()) {
            // The containing class is needed to build the superclass substitutor two steps below.
            assert method.getContainingClass() != null;
            PsiClass subscriptionClass = EventsPsiUtils.getClass(method.getReturnType());
            // Only methods whose return type resolves to exactly
            // com.telsaria.bali.events.Subscription count as event registration methods.
            if (subscriptionClass == null || !"com.telsaria.bali.events.Subscription".equals(subscriptionClass.getQualifiedName())) {
                continue;
            }
            // Maps the declaring superclass's type parameters onto the scanned type: for Foo<Bar>
            // whose superclass declares a method taking Consumer<SomeEvent<T>>, with T bound to
            // Bar, the parameter comes out as Consumer<SomeEvent<Bar>>.
            MethodSignature signature = method.getSignature(TypeConversionUtil.getSuperClassSubstitutor(method.getContainingClass(), currentClass, substitutor));
            final PsiType[] parameterTypes = signature.getParameterTypes();
            if (parameterTypes.length != 1 || !(parameterTypes[0] instanceof PsiClassType)) {
                continue;
            }
            PsiClassType handlerClassType = (PsiClassType) parameterTypes[0];
            PsiClass handlerClass = handlerClassType.resolve();
            // A wildcard argument such as Consumer<? super X> is not a PsiClassType, so such
            // methods are skipped here.
            if (handlerClass == null
                    || !"java.util.function.Consumer".equals(handlerClass.getQualifiedName())
                    || handlerClassType.getParameterCount() != 1
                    || !(handlerClassType.getParameters()[0] instanceof PsiClassType)) {
                continue;
            }
            PsiClassType componentEventType = (PsiClassType) handlerClassType.getParameters()[0];
            PsiClass componentEventClass = componentEventType.resolve();
            if (componentEventClass == null || !EventsPsiUtils.isEventClass(componentEventClass)) {
                continue;
            }
            // For a raw owner type the event type is erased, so a raw component yields raw events.
            if (type.isRaw()) {
                componentEventType = (PsiClassType) TypeConversionUtil.erasure(componentEventType);
            }
            list.add(componentEventType);
        }
        // The list can hold the same event type more than once when several methods register it.
        return list;
    }

    @NotNull
    private PsiSubstitutor getSubstitutor(final PsiClassType psiType) {
        if (psiType.isRaw()) {
            return PsiSubstitutor.EMPTY;
        }
        return psiType.resolveGenerics().getSubstitutor();
    }

    /**
     * Builds a class type from the PsiClass, collects its event types and keeps only those that
     * resolve to a class.
     */
    @NotNull
    private List<PsiClass> findAllDeclaredEvents(PsiClass parentWindow) {
        List<PsiClassType> componentEvents = findAllDeclaredEvents(javaPsiFacade.getElementFactory().createType(parentWindow));
        return StreamEx.of(componentEvents)
                .map(PsiClassType::resolve)
                .nonNull()
                .toList();
    }

    /**
     * Host window events have no component id; empty when the Window class is not found in the
     * project scope.
     */
    public Collection<Subscription> scanParentWindowEvents() {
        PsiClass windowClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Window", GlobalSearchScope.allScope(project));
        if (windowClass == null) {
            return Collections.emptyList();
        }
        return StreamEx.of(findAllDeclaredEvents(windowClass))
                .map(e -> new Subscription(e, null, Target.FRAME))
                .toList();
    }

    /**
     * Each data container's class name is resolved in the controller's context, containers whose
     * type does not resolve are skipped, and events are tagged with the container's variable name.
     */
    public Collection<Subscription> scanDataContainerEvents(PsiClass controller) {
        XmlFile windowXml = windowDescriptorService.findDescriptor(controller);
        return StreamEx.of(windowDescriptorService.gatherDataContainers(windowXml))
                .flatCollection((InjectableObject dataContainer) -> {
                    PsiClassType componentType = createType(dataContainer.getClassName(), controller);

                    if (componentType == null) {
                        return Collections.emptyList();
                    }

                    return StreamEx.of(findAllDeclaredEvents(componentType))
                            .map(t -> new Subscription(t, dataContainer.getVariableName(), Target.DATA_CONTAINER))
                            .toList();
                })
                .toList();

    }

    /**
     * Same scheme as data containers, applied to the data loaders from the descriptor with the
     * DATA_LOADER target.
     */
    public Collection<Subscription> scanLoaderEvents(PsiClass controller) {
        XmlFile windowXml = windowDescriptorService.findDescriptor(controller);
        return StreamEx.of(windowDescriptorService.gatherDataLoaders(windowXml))
                .flatCollection((InjectableObject loader) -> {
                    PsiClassType componentType = createType(loader.getClassName(), controller);

                    if (componentType == null) {
                        return Collections.emptyList();
                    }

                    return StreamEx.of(findAllDeclaredEvents(componentType))
                            .map(t -> new Subscription(t, loader.getVariableName(), Target.DATA_LOADER))
                            .toList();
                })
                .toList();
    }

    /**
     * Returns the parsed type only when it is a class type that resolves, so callers can skip
     * unknown or misspelled class names by checking for null.
     */
    @Nullable
    private PsiClassType createType(@NotNull String classFqn, @NotNull PsiElement context) {
        PsiType componentType = javaPsiFacade.getParserFacade().createTypeFromText(classFqn, context);
        if (componentType instanceof PsiClassType && ((PsiClassType) componentType).resolve() != null) {
            return (PsiClassType) componentType;
        }
        return null;
    }

    /**
     * Data context events carry no component id; empty when the DataContext class is not found in
     * the project scope.
     */
    public Collection<Subscription> scanDataContextEvents() {
        PsiClass dataContextClass = javaPsiFacade.findClass(
                "com.telsaria.cuba.gui.model.DataContext",
                GlobalSearchScope.allScope(project));
        if (dataContextClass == null) {
            return Collections.emptyList();
        }
        List<PsiClass> dataContextsEvents = findAllDeclaredEvents(dataContextClass);
        return StreamEx.of(dataContextsEvents)
                .map(dce -> new Subscription(dce, null, Target.DATA_CONTEXT))
                .toList();
    }
}
