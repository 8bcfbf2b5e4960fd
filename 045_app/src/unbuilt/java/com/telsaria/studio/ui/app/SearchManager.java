/*
 * Builds the searchable list of project elements, tool menu entries, build tasks and creation
 * shortcuts in a Vaadin container, and turns a chosen entry into an action, mostly by posting an
 * event on the shared bus. buildAllItems gathers entries from the project model, the tools panel
 * and a cached list of task names, then sorts them by type. openItem and createNewItem dispatch on
 * an item's type or caption. The task names are loaded from TaskService on a background executor
 * and reloaded when project options, the Gradle scripts or the model change. The constructor
 * registers with the event bus, and destroy stops the executor and unregisters, so the subscriber
 * methods are live between the two.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskService;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.backend.platform.PlatformVersions;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ModelChangedEvent;
import com.telsaria.studio.common.event.NewEntityEvent;
import com.telsaria.studio.common.event.NewEntityListenerEvent;
import com.telsaria.studio.common.event.NewEnumEvent;
import com.telsaria.studio.common.event.NewPolymerComponentEvent;
import com.telsaria.studio.common.event.NewRestQueryEvent;
import com.telsaria.studio.common.event.NewScreenEvent;
import com.telsaria.studio.common.event.NewServiceEvent;
import com.telsaria.studio.common.event.NewTransactionListenerEvent;
import com.telsaria.studio.common.event.NewViewEvent;
import com.telsaria.studio.common.event.OpenAppComponentDescriptorEvent;
import com.telsaria.studio.common.event.OpenAppPropertiesEvent;
import com.telsaria.studio.common.event.OpenDbManagerEvent;
import com.telsaria.studio.common.event.OpenDeploymentSettingsEvent;
import com.telsaria.studio.common.event.OpenEntityEvent;
import com.telsaria.studio.common.event.OpenEntityListenerEvent;
import com.telsaria.studio.common.event.OpenEnumEvent;
import com.telsaria.studio.common.event.OpenMainMenuEvent;
import com.telsaria.studio.common.event.OpenMessagesPackEvent;
import com.telsaria.studio.common.event.OpenPolymerComponentEvent;
import com.telsaria.studio.common.event.OpenProjectPropertiesEvent;
import com.telsaria.studio.common.event.OpenRestQueryEvent;
import com.telsaria.studio.common.event.OpenScreenEvent;
import com.telsaria.studio.common.event.OpenServiceEvent;
import com.telsaria.studio.common.event.OpenThemeVariablesEvent;
import com.telsaria.studio.common.event.OpenTransactionListenerEvent;
import com.telsaria.studio.common.event.OpenViewEvent;
import com.telsaria.studio.common.event.ProjectOptionsChangedEvent;
import com.telsaria.studio.common.event.PropertyChanges;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar.MenuItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class SearchManager {

    private App app;
    /**
     * Shared between the executor thread that refills it and the thread that reads it in addTasks.
     * Both sides lock on the list itself, because the synchronized wrapper alone covers neither
     * iteration nor a clear followed by addAll.
     */
    private List<String> taskNames = Collections.synchronizedList(new ArrayList<>());
    private com.telsaria.studio.common.model.Project project;
    /**
     * Supplies the entries for addMenuItems; a MENU result later runs that entry's own command.
     */
    private ToolsPanel menuSource;
    private TaskService taskService;
    private EventBus eventBus;
    private com.telsaria.studio.common.Messages messages;
    private PlatformFeatures features;

    /**
     * Runs task-name loads off the caller's thread; shut down in destroy.
     */
    ExecutorService executor = ExecutorFactory.newExecutor("SearchManagerExecutor");

    public SearchManager(App app, com.telsaria.studio.common.model.Project project, ToolsPanel menuItems, TaskService taskService,
                         EventBus eventBus, com.telsaria.studio.common.Messages messages, PlatformFeatures features) {
        this.app = app;
        this.project = project;
        this.menuSource = menuItems;
        this.taskService = taskService;
        this.eventBus = eventBus;
        this.messages = messages;
        this.features = features;
        // Registering in the constructor, before initialize runs, means option, file and model
        // events reach the subscriber methods as soon as the object exists.
        eventBus.register(this);
    }

    @PostConstruct
    public void initialize() {
        // Starts the first asynchronous load; until it completes, addTasks finds an empty list and
        // a search shows no tasks.
        reloadTasks();
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a running load and discards queued ones.
        executor.shutdownNow();
        eventBus.unregister(this);
    }

    /**
     * Runs on the executor, so the caller returns before the task names are loaded. The list is
     * cleared and refilled under its lock, so a build never lists fewer tasks or none.
     */
    private void reloadTasks() {
        executor.submit(() -> {
            // The service call happens outside the lock, so the lock is held only for the swap and
            // addTasks is not kept waiting on the service.
            List<String> names = new ArrayList<>(taskService.getTaskNames());
            synchronized (taskNames) {
                taskNames.clear();
                taskNames.addAll(names);
            }
        });
    }

    /**
     * The captions added here are the exact strings createNewItem switches on, so renaming one
     * here without changing it there leaves that shortcut doing nothing.
     */
    private void addNewItems(BeanItemContainer<SearchItem> beans) {
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "entity"));
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "enum"));
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "entity listener"));
        // The transaction listener and REST query shortcuts depend on the base projects group, and
        // the Polymer one on the project being a Polymer client.
        if (PlatformVersions.supportsTransactionListeners(project.getBaseProjectsGroup())) {
            beans.addItem(new SearchItem(ItemType.NEW_ITEM, "transaction listener"));
        }
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "service"));
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "screen"));
        beans.addItem(new SearchItem(ItemType.NEW_ITEM, "view"));
        if (project.isPolymerClient()) {
            beans.addItem(new SearchItem(ItemType.NEW_ITEM, "polymer component"));
        }
        if (PlatformVersions.supportsRestQueries(project.getBaseProjectsGroup())) {
            beans.addItem(new SearchItem(ItemType.NEW_ITEM, "REST query"));
        }
    }

    /**
     * Adds one entry for each of the web and desktop modules that the project has; a project with
     * neither adds nothing.
     */
    private void addCustomItems(BeanItemContainer<SearchItem> beans) {
        Module module = project.findModule(WebModule.class);
        if (module != null) {
            beans.addItem(new SearchItem(module));
        }
        module = project.findModule(DesktopModule.class);
        if (module != null) {
            beans.addItem(new SearchItem(module));
        }
    }

    private void addMenuItems(BeanItemContainer<SearchItem> beans) {
        for (MenuItem item : menuSource.getManagedMenuItems()) {
            beans.addItem(new SearchItem(item));
        }
    }

    /**
     * Takes the same lock that reloadTasks holds while swapping, so it sees either the whole old
     * list or the whole new one, never a half-cleared list. Each name is both caption and id, and
     * openItem passes the id to runTasks.
     */
    private void addTasks(BeanItemContainer<SearchItem> beans) {
        synchronized (taskNames) {
            for (String task : taskNames) {
                // servePolymer is never offered as a search result
                if ("servePolymer".equals(task)) continue;
                beans.addItem(new SearchItem(task, task, ItemType.TASK));
            }
        }
    }

    private void addEntities(BeanItemContainer<SearchItem> beans) {
        for (Entity entity : project.getEntities()) {
            String name = entity.getName();
            // For an entity with a blank name the class name becomes the caption; the id is still
            // the fully qualified name, which openItem resolves with findEntity.
            if (StringUtils.isBlank(name)) {
                name = entity.getClassName();
            }
            beans.addItem(new SearchItem(name, entity.getFqn(), ItemType.ENTITY));
            for (View view : entity.getViews()) {
                // System views are skipped. Other views get an id of entity FQN, a space and the
                // view name, for example "com.x.Order" and "order-edit" give "com.x.Order
                // order-edit", which openItem splits back into two parts.
                if (view.isSystem()) continue;
                beans.addItem(new SearchItem(view.getName(), entity.getFqn() + " " + view.getName(), ItemType.VIEW));
            }
        }
    }

    private void addScreens(BeanItemContainer<SearchItem> beans) {
        for (Screen screen : project.getScreens()) {
            // The screen id serves as both caption and lookup key for findScreen.
            beans.addItem(new SearchItem(screen.getId(), screen.getId(), ItemType.SCREEN));
        }
    }

    private void addEnums(BeanItemContainer<SearchItem> beans) {
        for (Enum e : project.getEnums()) {
            beans.addItem(new SearchItem(e.getClassName(), e.getFqn(), ItemType.ENUM));
        }
    }

    private void addServices(BeanItemContainer<SearchItem> beans) {
        for (Service service : project.getServices()) {
            // The service name is both caption and id; openItem resolves it with findService.
            beans.addItem(new SearchItem(service.getName(), service.getName(), ItemType.SERVICES));
        }
    }

    private void addEntityListeners(BeanItemContainer<SearchItem> beans) {
        for (EntityListener listener : project.getEntityListeners()) {
            beans.addItem(new SearchItem(listener.getClassName(), listener.getFqn(), ItemType.ENTITY_LISTENER));
        }
    }

    private void addTransactionListeners(BeanItemContainer<SearchItem> beans) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            beans.addItem(new SearchItem(listener.getClassName(), listener.getFqn(), ItemType.TRANSACTION_LISTENER));
        }
    }

    private void addPolymerComponents(BeanItemContainer<SearchItem> beans) {
        // Components are keyed by their reference, which openItem passes to
        // getComponentByReference.
        for (PolymerComponent component : project.getPolymerProject().getComponents()) {
            beans.addItem(new SearchItem(component.getName(), component.getReference(), ItemType.POLYMER_COMPONENT));
        }
    }

    private void addRestQueries(BeanItemContainer<SearchItem> beans) {
        // Uses the same support check as the REST query shortcut in addNewItems. The id joins
        // entity FQN and query name with a space and is split again in openItem.
        if (PlatformVersions.supportsRestQueries(project.getBaseProjectsGroup())) {
            for (RestQuery restQuery : project.getRestQueries()) {
                beans.addItem(new SearchItem(restQuery.getName(), restQuery.getEntity().getFqn() + " " + restQuery.getName(), ItemType.REST_QUERY));
            }
        }
    }

    /**
     * Creates a new container on each call, so entries reflect the project and cached task names
     * at that moment. The five fixed entries come first, and theme variables are added only when
     * the "halo" feature is present.
     */
    public BeanItemContainer<SearchItem> buildAllItems() {
        BeanItemContainer<SearchItem> beans = new BeanItemContainer<>(SearchItem.class);
        beans.addItem(new SearchItem(ItemType.PROJECT_PROPERTIES));
        beans.addItem(new SearchItem(ItemType.DB_MANAGER));
        beans.addItem(new SearchItem(ItemType.DEPLOYMENT_SETTINGS));
        beans.addItem(new SearchItem(ItemType.APP_COMPONENT_DESCRIPTOR));
        beans.addItem(new SearchItem(ItemType.APP_PROPERTIES));
        if (features.has("halo")) {
            beans.addItem(new SearchItem(ItemType.THEME_VARIABLES));
        }
        addNewItems(beans);
        addEntities(beans);
        addScreens(beans);
        addEnums(beans);
        addServices(beans);
        addEntityListeners(beans);
        addTransactionListeners(beans);
        addMenuItems(beans);
        addCustomItems(beans);
        addTasks(beans);
        addPolymerComponents(beans);
        addRestQueries(beans);
        // Sorts ascending by the type property, so results of one kind end up next to each other
        // whatever order the add methods ran in.
        beans.sort(new Object[]{"type"}, new boolean[]{true});

        return beans;
    }

    /**
     * Holds only the creation shortcuts, filtered by the same checks as in the full search.
     */
    public BeanItemContainer<SearchItem> buildNewItems() {
        BeanItemContainer<SearchItem> beans = new BeanItemContainer<>(SearchItem.class);
        addNewItems(beans);
        return beans;
    }

    @Subscribe
    public void onOptionsChanged(ProjectOptionsChangedEvent event){
        PropertyChanges configuration = event.getChanges();
        // Only these seven option keys trigger a reload; any other option change keeps the cached
        // task names.
        if (configuration.isChanged("baseProjectsGroup") || configuration.isChanged("desktopClient") ||
                configuration.isChanged("portal") || configuration.isChanged("webToolkit") ||
                configuration.isChanged("warBuild") || configuration.isChanged("jelastic") || configuration.isChanged("uberJar"))
            reloadTasks();
    }

    @Subscribe
    public void onBuildFileChanged(FileChangedEvent event) {
        Path buildGradle = project.getFiles().getBuildGradle();
        Path extraGradle = project.getFiles().getExtraGradle();
        // Reloads only when the changed path equals the build script or the extra Gradle script.
        // Path.equals compares the paths as written without touching the file system, so a
        // differently written path to the same file does not match.
        if (buildGradle.equals(event.getPath()) || extraGradle.equals(event.getPath()))
            reloadTasks();
    }

    @Subscribe
    public void onModelChanged(ModelChangedEvent event) {
        // Every model change reloads, without checking what changed.
        reloadTasks();
    }

    public void openItem(SearchItem item) {
        // Most branches look the element up again by id and post an open event only if it is
        // found, so a result for something removed after the list was built does nothing.
        switch (item.getType()) {
            case ENTITY: {
                Entity entity = project.findEntity(item.getId());
                if (entity != null)
                    eventBus.post(new OpenEntityEvent(entity));
                break;
            }
            case ENTITY_LISTENER: {
                EntityListener listener = project.findEntityListener(item.getId());
                if (listener != null)
                    eventBus.post(new OpenEntityListenerEvent(listener));
                break;
            }
            case TRANSACTION_LISTENER: {
                TransactionListener listener = project.findTransactionListener(item.getId());
                if (listener != null)
                    eventBus.post(new OpenTransactionListenerEvent(listener));
                break;
            }
            case SCREEN: {
                Screen screen = project.findScreen(item.getId());
                if (screen != null)
                    eventBus.post(new OpenScreenEvent(screen));
                break;
            }
            case ENUM: {
                Enum e = project.findEnum(item.getId());
                if (e != null)
                    eventBus.post(new OpenEnumEvent(e));
                break;
            }
            case VIEW: {
                if (item.getId() == null)
                    break;
                // Splits on whitespace and needs exactly two parts; an id with more or fewer, such
                // as one whose view name contains a space, is ignored silently.
                String[] params = item.getId().split("\\s+");
                if (params.length == 2) {
                    Entity entity = project.findEntity(params[0]);
                    if (entity != null) {
                        View view = entity.findView(params[1]);
                        if (view != null)
                            eventBus.post(new OpenViewEvent(view));
                    }
                }
                break;
            }
            case SERVICES: {
                Service service = project.findService(item.getId());
                if (service != null)
                    eventBus.post(new OpenServiceEvent(service, true, false));
                break;
            }
            case MENU: {
                MenuItem menuItem = item.getMenuItem();
                // A disabled menu entry is not run; the user gets a tray notification instead. A
                // null menu item does nothing.
                if (menuItem != null && !menuItem.isEnabled()) {
                    app.showTrayNotification(messages.getMessage("ToolsPanel.enabledMenuItem"));
                    break;
                }
                if (menuItem != null)
                    menuItem.getCommand().menuSelected(menuItem);
                break;
            }
            case TASK: {
                // Runs the one task whose name is the item's id; a null id does nothing.
                if (item.getId() != null)
                    taskService.runTasks(true, new String[]{item.getId()});
                break;
            }
            case MAIN_MENU: {
                if (item.getModule() != null)
                    eventBus.post(new OpenMainMenuEvent(item.getModule()));
                break;
            }
            case PROJECT_PROPERTIES: {
                eventBus.post(new OpenProjectPropertiesEvent());
                break;
            }
            case DB_MANAGER: {
                eventBus.post(new OpenDbManagerEvent());
                break;
            }
            case DEPLOYMENT_SETTINGS: {
                eventBus.post(new OpenDeploymentSettingsEvent());
                break;
            }
            case APP_COMPONENT_DESCRIPTOR: {
                eventBus.post(new OpenAppComponentDescriptorEvent());
                break;
            }
            case THEME_VARIABLES: {
                eventBus.post(new OpenThemeVariablesEvent());
                break;
            }
            case APP_PROPERTIES: {
                eventBus.post(new OpenAppPropertiesEvent());
                break;
            }
            case POLYMER_COMPONENT: {
                // Resolves the component by the reference stored as the id in
                // addPolymerComponents.
                PolymerComponent component = project.getPolymerProject().getComponentByReference(
                        item.getId());
                if (component != null)
                    eventBus.post(new OpenPolymerComponentEvent(component));
                break;
            }
            case REST_QUERY: {
                if (item.getId() == null)
                    break;
                // Uses the same two-part split as views; the second part is the query name, looked
                // up within the entity found from the first part.
                String[] params = item.getId().split("\\s+");
                if (params.length == 2) {
                    Entity entity = project.findEntity(params[0]);
                    if (entity != null) {
                        RestQuery restQuery = project.findRestQuery(params[1], entity);
                        if (restQuery != null)
                            eventBus.post(new OpenRestQueryEvent(restQuery));
                    }
                }
                break;
            }
            case NEW_ITEM: {
                createNewItem(item);
                break;
            }
            case MESSAGES_PACK: {
                if (item.getId() == null) break;
                // The id is turned into a Path as given, without resolving it against the project.
                eventBus.post(new OpenMessagesPackEvent(Paths.get(item.getId())));
                break;
            }
            default: {
                // Any type without a branch above shows a tray message instead of performing an
                // action.
                app.showTrayNotification(messages.getMessage("ToolsPanel.notSearch"));
                break;
            }
        }
    }

    /**
     * Matches the caption against the exact strings from addNewItems; a null or unmatched caption
     * posts nothing. The match is case sensitive, so "REST query" must keep its capitals in both
     * places.
     */
    public void createNewItem(SearchItem item) {
        String caption = item.getCaption();
        if (caption == null) return;
        switch (caption) {
            case "entity": {
                eventBus.post(new NewEntityEvent());
                break;
            }
            case "enum": {
                eventBus.post(new NewEnumEvent());
                break;
            }
            case "entity listener": {
                eventBus.post(new NewEntityListenerEvent());
                break;
            }
            case "transaction listener": {
                eventBus.post(new NewTransactionListenerEvent());
                break;
            }
            case "service": {
                eventBus.post(new NewServiceEvent());
                break;
            }
            case "screen": {
                eventBus.post(new NewScreenEvent());
                break;
            }
            case "polymer component": {
                eventBus.post(new NewPolymerComponentEvent());
                break;
            }
            case "view": {
                eventBus.post(new NewViewEvent());
                break;
            }
            case "REST query": {
                eventBus.post(new NewRestQueryEvent());
                break;
            }
        }
    }
}
