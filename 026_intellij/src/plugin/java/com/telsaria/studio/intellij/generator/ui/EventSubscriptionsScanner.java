/*
 * Collects the event subscriptions a screen controller can offer. Each one is a Subscription that
 * pairs an event type with an optional component id and a Target. scanAllSubscriptionsForClass is
 * the entry point: it runs every scan in a fixed order and concatenates their lists. Most scans
 * read the screen's XML descriptor through WindowDescriptorService, parse each declared element's
 * class name into a PSI type and pass it to findAllDeclaredEvents. That method treats a method as
 * an event source when it returns the Subscription type and takes a Consumer of an event class.
 * findActiveSubscriptions works the other way round, reading the handler methods the controller
 * already has.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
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
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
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
     * Fully qualified event class names left out of the controller's own event list;
     * scanControllerEvents compares them with each Subscription's event class name.
     */
    private static final List<String> CONTROLLER_EVENTS_BLACK_LIST = Collections.singletonList(
            "com.telsaria.cuba.gui.components.Window.BeforeCloseEvent");
    private Project project;
    private WindowDescriptorService windowDescriptorService;
    private XmlInheritanceProcessor xmlInheritanceProcessor;
    private JavaPsiFacade javaPsiFacade;
    private GenerateInjectsScanner generateInjectsScanner;

    /**
     * Resolves the project-level services once; callers normally obtain the instance through
     * getInstance rather than calling this constructor.
     */
    public EventSubscriptionsScanner(Project project) {
        this.project = project;
        this.windowDescriptorService = WindowDescriptorService.getInstance(project);
        this.xmlInheritanceProcessor = XmlInheritanceProcessor.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.generateInjectsScanner = GenerateInjectsScanner.getInstance(project);
    }

    public static EventSubscriptionsScanner getInstance(Project project) {
        return ServiceManager.getService(project, EventSubscriptionsScanner.class);
    }

    /**
     * The order of the addAll calls fixes the order of the result: controller events, components,
     * actions, window, data context, containers, loaders, facets, then parent-controller events.
     * No deduplication happens across scans, so one event type can appear once per target.
     */
    public static List<Subscription> scanAllSubscriptionsForClass(PsiClass pc) {

        Project project = pc.getProject();

        EventSubscriptionsScanner eventSubscriptionsScanner = getInstance(project);

        List<Subscription> subscriptions = new ArrayList<>();
        subscriptions.addAll(eventSubscriptionsScanner.scanControllerEvents(pc));
        subscriptions.addAll(eventSubscriptionsScanner.scanComponentsEvents(pc));
        subscriptions.addAll(eventSubscriptionsScanner.scanActionEvents(pc));
        subscriptions.addAll(eventSubscriptionsScanner.scanParentWindowEvents());
        subscriptions.addAll(eventSubscriptionsScanner.scanDataContextEvents());
        subscriptions.addAll(eventSubscriptionsScanner.scanDataContainerEvents(pc));
        subscriptions.addAll(eventSubscriptionsScanner.scanLoaderEvents(pc));
        subscriptions.addAll(eventSubscriptionsScanner.scanFacets(pc));

        // Only fragment controllers get this extra section, which lists events of the controllers
        // of screens that include the fragment.
        if (CubaWindows.isScreenFragmentController(pc)) {

            WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);

            ScreenSearch screenSearch = ScreenSearch.getInstance(project);

            Screen screen = Screen.fromController(pc);

            Set<PsiClass> parentControllers = new HashSet<>();

            // Visits each screen that includes this fragment under its id; returning true keeps
            // the search going, and the Set absorbs controller classes reached through several
            // including screens.
            screenSearch.findIncludersByAlias(screen.getId(), screenEntry -> {
                parentControllers.addAll(
                        windowDescriptorService.findUiControllerClasses(screenEntry));
                return true;
            });

            // Keyed by short event class name, so across all parent controllers only the first
            // subscription added per short name survives, sorted alphabetically; two parents both
            // declaring an InitEvent yield one entry.
            SortedSet<Subscription> parentControllerSubscriptions =
                    new TreeSet<>(Comparator.comparing(Subscription::getEventShortClassName));

            for (PsiClass parentController : parentControllers) {
                List<Subscription> parentControllerEvents = eventSubscriptionsScanner.
                        scanParentControllerEvents(parentController);

                parentControllerSubscriptions.addAll(parentControllerEvents);
            }

            subscriptions.addAll(parentControllerSubscriptions);
        }

        return subscriptions;
    }

    /**
     * Reads the facets section of the (possibly inherited) root tag, keeps objects that have a
     * variable name, sorts them by that name and expands each into its events. Returns an empty
     * list when there is no descriptor, no document or no facets tag.
     */
    private Collection<Subscription> scanFacets(PsiClass pc) {

        XmlFile descriptor = windowDescriptorService.findDescriptor(pc);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        XmlTag facetsTag = getRootSubTag(descriptor, "facets");

        if (facetsTag == null)
            return Collections.emptyList();

        ArrayList<InjectableObject> objects = new ArrayList<>();
        InjectableObjectComponentsProcessor subComponentsProcessor =
                new InjectableObjectComponentsProcessor(project, objects, descriptor.getDocument());
        // The true flag makes the traversal deep, so nested elements are collected too, not just
        // direct children.
        XmlUtil.processXmlElementChildren(facetsTag, subComponentsProcessor, true);

        return StreamEx.of(
                StreamEx.of(objects)
                        .filter(o -> o.getVariableName() != null)
                        .sorted(Comparator.comparing(InjectableObject::getVariableName))
                        .toList()
        ).flatCollection(component -> findComponentEvents(component, pc))
                .toList();
    }

    /**
     * Same traversal as scanFacets but over the layout section. It also uses the columns the
     * processor recorded while walking. Component subscriptions come first, sorted by id, and
     * column subscriptions are appended after them. In each column pair, second is the owning
     * component and first is the column.
     */
    public List<Subscription> scanComponentsEvents(PsiClass controllerClass) {

        XmlFile descriptor = windowDescriptorService.findDescriptor(controllerClass);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        XmlTag layoutTag = getRootSubTag(descriptor, "layout");

        if (layoutTag == null)
            return Collections.emptyList();

        ArrayList<InjectableObject> objects = new ArrayList<>();
        InjectableObjectComponentsProcessor subComponentsProcessor =
                new InjectableObjectComponentsProcessor(project, objects, descriptor.getDocument());
        XmlUtil.processXmlElementChildren(layoutTag, subComponentsProcessor, true);

        // Objects without a variable name are dropped because a component subscription needs an id
        // to target.
        List<InjectableObject> injectableObjects = StreamEx.of(objects)
                .filter(o -> o.getVariableName() != null)
                .toList();

        // Sorting in place relies on StreamEx.toList returning a mutable list; ids like button2
        // then table1 end up in that order.
        injectableObjects.sort(Comparator.comparing(InjectableObject::getVariableName));

        List<Subscription> columnSubscriptions = StreamEx.of(subComponentsProcessor.getColumns())
                .flatCollection(pair ->
                        scanColumnEvents(createType(pair.second.getClassName(), controllerClass),
                                pair.second.getVariableName(),
                                pair.first.getVariableName()))
                .toList();

        return StreamEx.of(injectableObjects)
                .flatCollection(component -> findComponentEvents(component, controllerClass))
                .append(columnSubscriptions)
                .toList();
    }

    /**
     * The controller's own events, with a null component id. distinct keeps the first subscription
     * per event class name, so an event reachable through more than one subscribe method in the
     * class hierarchy is listed once.
     */
    public List<Subscription> scanControllerEvents(PsiClass controllerClass) {
        return StreamEx.of(findAllDeclaredEvents(PsiTypesUtil.getClassType(controllerClass)))
                .map(psiClassType -> new Subscription(psiClassType, null, Target.CONTROLLER))
                .filter(subscription -> !CONTROLLER_EVENTS_BLACK_LIST.contains(subscription.getEventClassName()))
                .distinct(Subscription::getEventClassName)
                .toList();
    }

    /**
     * Unlike scanControllerEvents this neither filters the black list nor deduplicates;
     * scanAllSubscriptionsForClass dedupes through its TreeSet.
     */
    public List<Subscription> scanParentControllerEvents(PsiClass controllerClass) {
        return StreamEx.of(findAllDeclaredEvents(PsiTypesUtil.getClassType(controllerClass)))
                .map(event -> new Subscription(event, null, Target.PARENT_CONTROLLER)
                ).toList();
    }

    /**
     * Finds the events declared on BaseAction and offers every one of them for every action
     * gathered from the descriptor, using the action's path as id; 3 actions and 2 events give 6
     * subscriptions. Returns empty when BaseAction is not on the project's classpath or the
     * descriptor is missing.
     */
    public Collection<Subscription> scanActionEvents(PsiClass controllerClass) {
        final PsiClass actionClass = javaPsiFacade.findClass(
                "com.telsaria.cuba.gui.components.actions.BaseAction", GlobalSearchScope.allScope(project));
        if (actionClass == null) {
            return Collections.emptyList();
        }

        XmlFile descriptor = windowDescriptorService.findDescriptor(controllerClass);
        if (descriptor == null || descriptor.getDocument() == null) {
            return Collections.emptyList();
        }

        // The PsiClass overload returns resolved classes, so any type arguments of the events are
        // dropped here.
        List<PsiClass> actionEvents = findAllDeclaredEvents(actionClass);

        return StreamEx.of(generateInjectsScanner.gatherActions(descriptor))
                .flatCollection(injectableObject ->
                        StreamEx.of(actionEvents)
                                .map(eventClass -> new Subscription(eventClass, injectableObject.getPath(), Target.COMPONENT))
                                .toList()
                ).toList();
    }

    /**
     * Derives the column type from the owning component's type and builds ids of the form
     * owner.column, e.g. customersTable and name give customersTable.name. Returns empty when no
     * column type is found.
     */
    public List<Subscription> scanColumnEvents(PsiClassType type, String containerOwner, String columnId) {
        PsiClassType columnClass = InstalledMethodsUtils.getColumnType(project, type);
        if (columnClass == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(findAllDeclaredEvents(columnClass))
                .map(psiClassType -> new Subscription(psiClassType, containerOwner + "." + columnId, Target.COMPONENT))
                .toList();
    }

    /**
     * Walks every method, inherited ones included, and pairs each recognised event handler with
     * the subscription it represents. A blank or missing component id means the controller itself
     * is the target. Handlers whose event type or target cannot be determined are skipped.
     */
    public List<Pair<PsiMethod, Subscription>> findActiveSubscriptions(PsiClass controllerClass) {
        List<Pair<PsiMethod, Subscription>> result = new ArrayList<>();

        for (PsiMethod method : controllerClass.getAllMethods()) {
            if (!EventsPsiUtils.isEventsReceiverMethod(method)) {
                continue;
            }

            String componentId = StringUtils.trimToNull(EventsPsiUtils.getComponentId(method));

            Target target = componentId == null ? Target.CONTROLLER
                    : EventsPsiUtils.getSubscriptionTarget(method);

            PsiClassType eventType = EventsPsiUtils.getEventType(method);

            if (eventType == null || target == null) {
                continue;
            }

            result.add(new Pair<>(method, new Subscription(eventType, componentId, target)));
        }
        return result;
    }

    /**
     * Uses the root tag the inheritance processor yields for the document, falling back to the
     * file's own root tag when it yields null. Returns the first direct child with the given name,
     * or null.
     */
    @Nullable
    private XmlTag getRootSubTag(XmlFile descriptor, String tagName) {
        XmlTag tagWithInheritedRoot = xmlInheritanceProcessor.getInheritedRootTag(descriptor.getDocument());

        XmlTag rootTag = tagWithInheritedRoot != null ? tagWithInheritedRoot
                : descriptor.getRootTag();

        return rootTag != null ? rootTag.findFirstSubTag(tagName) : null;
    }

    /**
     * Resolves the component's class name in the context of the given element; a name that does
     * not resolve contributes no events.
     */
    private Collection<Subscription> findComponentEvents(InjectableObject component, PsiElement element) {
        PsiClassType type = createType(component.getClassName(), element);
        if (type == null) {
            return Collections.emptyList();
        }
        return StreamEx.of(findAllDeclaredEvents(type))
                .map(psiClassType -> new Subscription(psiClassType, component.getVariableName(), Target.COMPONENT))
                .toList();
    }

    /**
     * Scans all methods of the resolved class, inherited ones included. It keeps those that return
     * the Subscription type and take exactly one Consumer whose single type argument is an event
     * class. Unresolvable types give an empty list. Duplicates are not removed here.
     */
    @NotNull
    public List<PsiClassType> findAllDeclaredEvents(@NotNull PsiClassType aType) {
        List<PsiClassType> types = new ArrayList<>();
        PsiSubstitutor substitutor = getSubstitutor(aType);
        PsiClass psiClass = aType.resolve();
        if (psiClass == null) {
            return Collections.emptyList();
        }
        for (PsiMethod method : psiClass.getAllMethods()) {
            assert method.getContainingClass() != null;
            PsiClass methodReturnClass = EventsPsiUtils.getClass(method.getReturnType());
            if (methodReturnClass == null) {
                continue;
            }
            if (!"com.telsaria.bali.events.Subscription".equals(methodReturnClass.getQualifiedName())) {
                continue;
            }
            // Maps the declaring superclass's type parameters onto aType's arguments, so for
            // Foo<String> an inherited subscribe(Consumer<Ev<V>>) reads as Consumer<Ev<String>>.
            PsiType[] parameterTypes = method.getSignature(TypeConversionUtil.getSuperClassSubstitutor(method.getContainingClass(), psiClass, substitutor)).getParameterTypes();
            if (parameterTypes.length == 1 && parameterTypes[0] instanceof PsiClassType) {
                PsiClassType consumerType = (PsiClassType) parameterTypes[0];
                PsiClass consumerTypeClass = consumerType.resolve();
                if (consumerTypeClass != null
                        && "java.util.function.Consumer".equals(consumerTypeClass.getQualifiedName())
                        && consumerType.getParameterCount() == 1 && consumerType.getParameters()[0] instanceof PsiClassType) {
                    PsiClassType eventType = (PsiClassType) consumerType.getParameters()[0];
                    PsiClass eventClass = eventType.resolve();
                    if (eventClass != null && EventsPsiUtils.isEventClass(eventClass)) {
                        // For a raw input the substitutor was EMPTY, so type variables are still
                        // unbound; erasure turns Ev<V> into plain Ev.
                        if (aType.isRaw()) {
                            eventType = (PsiClassType) TypeConversionUtil.erasure(eventType);
                        }
                        types.add(eventType);
                    }
                }
            }
        }
        return types;
    }

    /**
     * A raw type has no arguments to map, so an empty substitutor leaves declarations as written
     * and the caller erases them afterwards.
     */
    @NotNull
    private PsiSubstitutor getSubstitutor(PsiClassType aType) {
        if (aType.isRaw()) {
            return PsiSubstitutor.EMPTY;
        }
        return aType.resolveGenerics().getSubstitutor();
    }

    /**
     * Builds a class type for the class, reuses the type-based scan and maps results back to
     * classes, dropping any event type that fails to resolve.
     */
    @NotNull
    private List<PsiClass> findAllDeclaredEvents(PsiClass psiClass) {
        return StreamEx.of(findAllDeclaredEvents(javaPsiFacade.getElementFactory().createType(psiClass)))
                .map(PsiClassType::resolve)
                .nonNull()
                .toList();
    }

    /**
     * Events of the Window class, offered with a null id and the FRAME target; empty when the
     * class is not found in the project's scope.
     */
    public Collection<Subscription> scanParentWindowEvents() {
        final PsiClass pc = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Window",
                GlobalSearchScope.allScope(project));
        if (pc == null) {
            return Collections.emptyList();
        }
        return StreamEx.of(findAllDeclaredEvents(pc))
                .map(eventClass -> new Subscription(eventClass, null, Target.FRAME))
                .toList();
    }


    /**
     * Expands every data container in the descriptor into its events, using the container's id and
     * the DATA_CONTAINER target. Containers whose class name does not resolve add nothing.
     */
    public Collection<Subscription> scanDataContainerEvents(PsiClass controllerClass) {

        XmlFile descriptor = windowDescriptorService.findDescriptor(controllerClass);

        return StreamEx.of(windowDescriptorService.gatherDataContainers(descriptor, false))
                .flatCollection(dataContainer -> {
                    PsiClassType type = createType(dataContainer.getClassName(), controllerClass);
                    if (type == null) {
                        return Collections.emptyList();
                    }
                    return StreamEx.of(findAllDeclaredEvents(type))
                            .map(psiClassType -> new Subscription(psiClassType, dataContainer.getVariableName(),
                                    Target.DATA_CONTAINER))
                            .toList();
                })
                .toList();
    }

    /**
     * Same expansion as scanDataContainerEvents, applied to data loaders with the DATA_LOADER
     * target.
     */
    public Collection<Subscription> scanLoaderEvents(PsiClass controllerClass) {

        XmlFile descriptor = windowDescriptorService.findDescriptor(controllerClass);

        return StreamEx.of(windowDescriptorService.gatherDataLoaders(descriptor))
                .flatCollection(dataLoader -> {
                    PsiClassType type = createType(dataLoader.getClassName(), controllerClass);
                    if (type == null) {
                        return Collections.emptyList();
                    }
                    return StreamEx.of(findAllDeclaredEvents(type))
                            .map(psiClassType -> new Subscription(psiClassType, dataLoader.getVariableName(),
                                    Target.DATA_LOADER))
                            .toList();
                })
                .toList();
    }

    /**
     * Parses the name as Java type text in the given context, so names visible from that context
     * resolve. Returns null for non-class types such as int, or for classes that do not resolve.
     */
    @Nullable
    public PsiClassType createType(@NotNull String classFqn, @NotNull PsiElement context) {
        PsiType psiType = javaPsiFacade.getParserFacade().createTypeFromText(classFqn, context);
        if (psiType instanceof PsiClassType && ((PsiClassType) psiType).resolve() != null) {
            return (PsiClassType) psiType;
        }
        return null;
    }

    /**
     * Events of DataContext, offered with a null id and the DATA_CONTEXT target; empty when the
     * class is not found in the project's scope.
     */
    public Collection<Subscription> scanDataContextEvents() {
        PsiClass dataContext = javaPsiFacade.findClass("com.telsaria.cuba.gui.model.DataContext",
                GlobalSearchScope.allScope(project));
        if (dataContext == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(findAllDeclaredEvents(dataContext))
                .map(eventClass -> new Subscription(eventClass, null, Target.DATA_CONTEXT))
                .toList();
    }
}
