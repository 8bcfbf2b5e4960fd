/*
 * Builds and acts on the entries of the search list. buildItems fills a Vaadin BeanItemContainer
 * with fixed actions, 'new' entries, project objects read from Project, tool menu items, main menu
 * modules and Gradle task names, then sorts them by type; open turns a chosen SearchResult into an
 * event posted on EventBus, a menu command, a task run or a notification. Task names are fetched
 * on a single background thread into a shared synchronized list, first at init and again on
 * option, build-file and project change events, which reach this instance because the constructor
 * registers it on the event bus. destroy stops the thread and unregisters.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ProjectContext;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.CreateEntityAction;
import com.telsaria.studio.common.event.CreateEntityListenerAction;
import com.telsaria.studio.common.event.CreateEnumAction;
import com.telsaria.studio.common.event.CreatePolymerComponentAction;
import com.telsaria.studio.common.event.CreateRestQueryAction;
import com.telsaria.studio.common.event.CreateScreenAction;
import com.telsaria.studio.common.event.CreateServiceAction;
import com.telsaria.studio.common.event.CreateTransactionListenerAction;
import com.telsaria.studio.common.event.CreateViewAction;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.OpenAppComponentDescriptorEvent;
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
import com.telsaria.studio.common.event.OpenTransactionListenerEvent;
import com.telsaria.studio.common.event.OpenViewEvent;
import com.telsaria.studio.common.event.OptionChanges;
import com.telsaria.studio.common.event.OptionsChangedEvent;
import com.telsaria.studio.common.event.ProjectChangedEvent;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar.MenuItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class SearchManager {
    private App app;
    /**
     * Gradle task names, read by addTaskItems on the caller's thread and replaced by refreshTasks
     * on the executor thread; both sides lock on the list itself so a reader never sees it half
     * replaced.
     */
    private List<String> tasks = Collections.synchronizedList(new ArrayList<>());
    private Project project;
    private ToolsPanel menuProvider;
    /**
     * Supplies the Gradle task names and runs a chosen task.
     */
    private ProjectContext taskRunner;
    private EventBus eventBus;
    private Messages messages;
    /**
     * One worker thread, so refreshes run one at a time in submission order, and the last one
     * submitted leaves its names in the list.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                    .setNameFormat("SearchManagerExecutor")
                    .build()
    );

    public SearchManager(App app, Project project, ToolsPanel menuProvider, ProjectContext taskRunner,
                         EventBus eventBus, Messages messages) {
        this.app = app;
        this.project = project;
        this.menuProvider = menuProvider;
        this.taskRunner = taskRunner;
        this.eventBus = eventBus;
        this.messages = messages;
        // Subscribes the @Subscribe handlers below; destroy undoes this, and until then events
        // keep reaching this instance.
        this.eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        // Until this first refresh finishes, the task list is empty and buildItems lists no tasks.
        refreshTasks();
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow discards refreshes still queued and interrupts one in progress; the listener
        // is unregistered afterwards.
        executor.shutdownNow();
        eventBus.unregister(this);
    }

    private void refreshTasks() {
        executor.submit(() -> {
            // The names are copied before the lock is taken, so the lock is held only for the
            // clear-and-add swap, not during getTaskNames.
            List<String> names = new ArrayList<>(taskRunner.getTaskNames());
            // clear and addAll run under one lock because the synchronized list only makes each
            // call atomic on its own; a reader between the two calls would otherwise see an empty
            // list.
            synchronized (tasks) {
                tasks.clear();
                tasks.addAll(names);
            }
        });
    }

    /**
     * Adds one 'new' entry per creatable kind; the caption is a SearchResult constant that
     * createNewItem later matches to pick the action. Transaction listener, polymer component and
     * REST query entries appear only when the project supports them.
     */
    private void addNewItems(BeanItemContainer<SearchResult> container) {
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.ENTITY));
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.ENUM));
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.ENTITY_LISTENER));
        if(ProjectGroups.supportsTransactionListeners(project.getBaseProjectsGroup())) {
            container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.TRANSACTION_LISTENER));
        }
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.SERVICE));
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.SCREEN));
        container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.VIEW));
        if (project.isPolymerClient()) {
            container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.POLYMER_COMPONENT));
        }
        if (ProjectGroups.supportsRestQueries(project.getBaseProjectsGroup())) {
            container.addItem(new SearchResult(ObjectType.NEW_ITEM, SearchResult.REST_QUERY));
        }
    }

    /**
     * Adds one MAIN_MENU entry for each of the two menu modules the project has; a missing module
     * is skipped.
     */
    private void addModuleItems(BeanItemContainer<SearchResult> container) {
        Module appMenu = project.getModule(ApplicationMenu.class);
        if (appMenu != null) {
            container.addItem(new SearchResult(appMenu));
        }
        Module desktopMenu = project.getModule(DesktopModule.class);
        if (desktopMenu != null) {
            container.addItem(new SearchResult(desktopMenu));
        }
    }

    private void addMenuItems(BeanItemContainer<SearchResult> container) {
        // One MENU entry per item returned by the tools panel; the item object itself is kept so
        // open can run its command.
        for (MenuItem item : menuProvider.getMenuItems()) {
            container.addItem(new SearchResult(item));
        }
    }

    /**
     * Reads under the list's own lock, the same one refreshTasks takes, because iterating a
     * synchronized list is not guarded by the list itself.
     */
    private void addTaskItems(BeanItemContainer<SearchResult> container) {
        synchronized (tasks) {
            for (String s : tasks) {
                // The servePolymer task is never listed.
                if ("servePolymer".equals(s)) continue;
                container.addItem(new SearchResult(s, s, ObjectType.TASK));
            }
        }
    }

    /**
     * Entity entries carry the fully qualified name as id, which open passes to findEntity; the
     * caption falls back to the class name when the entity name is blank.
     */
    private void addEntityItems(BeanItemContainer<SearchResult> container) {
        for (EntityModel entity : project.getEntities()) {
            String name = entity.getName();
            if (StringUtils.isBlank(name)) {
                name = entity.getClassName();
            }
            container.addItem(new SearchResult(name, entity.getFqn(), ObjectType.ENTITY));
            for (View view : entity.getViews()) {
                // The _minimal and _local views are skipped; every other view gets the id 'fqn
                // viewName', e.g. 'com.example.Order order-edit', which open later splits on
                // whitespace.
                if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                    container.addItem(new SearchResult(view.getName(), entity.getFqn() + " " + view.getName(), ObjectType.VIEW));
                }
            }
        }
    }

    private void addScreenItems(BeanItemContainer<SearchResult> container) {
        for (Screen screen : project.getScreens()) {
            // Screens use their id as both caption and search id.
            container.addItem(new SearchResult(screen.getId(), screen.getId(), ObjectType.SCREEN));
        }
    }

    private void addEnumItems(BeanItemContainer<SearchResult> container) {
        for (EnumDescriptor enumDescriptor : project.getEnums()) {
            container.addItem(new SearchResult(enumDescriptor.getClassName(), enumDescriptor.getFqn(), ObjectType.ENUM));
        }
    }

    private void addServiceItems(BeanItemContainer<SearchResult> container) {
        for (Service service : project.getServices()) {
            // Services use their name as both caption and id, the key that findService receives in
            // open.
            container.addItem(new SearchResult(service.getName(), service.getName(), ObjectType.SERVICES));
        }
    }

    private void addEntityListenerItems(BeanItemContainer<SearchResult> container) {
        for (EntityListener entityListener : project.getEntityListeners()) {
            container.addItem(new SearchResult(entityListener.getClassName(), entityListener.getFqn(), ObjectType.ENTITY_LISTENER));
        }
    }

    private void addTransactionListenerItems(BeanItemContainer<SearchResult> container) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            container.addItem(new SearchResult(listener.getClassName(), listener.getFqn(), ObjectType.TRANSACTION_LISTENER));
        }
    }

    private void addPolymerItems(BeanItemContainer<SearchResult> container){
        // Caption is the component name and id its reference, the key open uses with
        // getComponentByReference.
        for(PolymerComponent component : project.getPolymerProject().getComponents()){
            container.addItem(new SearchResult(component.getName(), component.getReference(), ObjectType.POLYMER_COMPONENT));
        }
    }

    private void addRestQueryItems(BeanItemContainer<SearchResult> container) {
        // REST query entries are listed only for project groups that support them, the same
        // condition that guards the 'new' REST query entry.
        if (ProjectGroups.supportsRestQueries(project.getBaseProjectsGroup())) {
            for (NamedItem query : project.getRestQueries()) {
                // The id joins the query's entity FQN and the query name with a space, the layout
                // open expects for REST_QUERY.
                container.addItem(new SearchResult(query.getName(), query.getEntity().getFqn() + " " + query.getName(), ObjectType.REST_QUERY));
            }
        }
    }


    /**
     * Four fixed entries come first, then the groups below; the final sort on the type property
     * orders entries by ObjectType, whose enum values compare in declaration order, so entries end
     * up grouped by kind.
     */
    public BeanItemContainer<SearchResult> buildItems() {
        BeanItemContainer<SearchResult> container = new BeanItemContainer<>(SearchResult.class);
        container.addItem(new SearchResult(ObjectType.PROJECT_PROPERTIES));
        container.addItem(new SearchResult(ObjectType.DB_MANAGER));
        container.addItem(new SearchResult(ObjectType.DEPLOYMENT_SETTINGS));
        container.addItem(new SearchResult(ObjectType.APP_COMPONENT_DESCRIPTOR));
        addNewItems(container);
        addEntityItems(container);
        addScreenItems(container);
        addEnumItems(container);
        addServiceItems(container);
        addEntityListenerItems(container);
        addTransactionListenerItems(container);
        addMenuItems(container);
        addModuleItems(container);
        addTaskItems(container);
        addPolymerItems(container);
        addRestQueryItems(container);
        container.sort(new Object[]{"type"}, new boolean[]{true});
        return container;
    }

    /**
     * Holds only the 'new' entries, in the order addNewItems adds them, with no sort.
     */
    public BeanItemContainer<SearchResult> buildNewItems() {
        BeanItemContainer<SearchResult> container = new BeanItemContainer<>(SearchResult.class);
        addNewItems(container);
        return container;
    }

    @Subscribe
    public void onOptionsChanged(OptionsChangedEvent event) {
        OptionChanges record = event.getChanges();
        // A change to any one of these option names refetches the task names on the background
        // thread; other option changes leave the list as it is.
        if (record.isChanged("baseProjectsGroup")
                || record.isChanged("desktopClient")
                || record.isChanged("portal")
                || record.isChanged("webToolkit")
                || record.isChanged("warBuild")
                || record.isChanged("jelastic")
                || record.isChanged("uberJar")) {

            refreshTasks();
        }
    }

    @Subscribe
    public void onBuildFileChanged(FileChangedEvent event) {
        // The paths are read on each event, so the project's current files are used.
        Path buildGradle = project.getFiles().getBuildGradle();
        Path extraGradle = project.getFiles().getExtraGradle();
        // Only changes to the project's build or extra Gradle file trigger a refresh; all other
        // file changes are ignored.
        if (buildGradle.equals(event.getPath()) || extraGradle.equals(event.getPath())) {
            refreshTasks();
        }
    }

    @Subscribe
    public void onProjectChanged(ProjectChangedEvent event) {
        // Any project change refetches task names, with no check of what changed.
        refreshTasks();
    }

    public void open(SearchResult result) {
        // Each case looks the target up again by id in the current project and posts an event only
        // if it is still found; a stale result whose object is gone does nothing.
        switch (result.getType()) {
            case ENTITY:
                EntityModel entityModel = project.findEntity(result.getId());
                if (entityModel != null) {
                    eventBus.post(new OpenEntityEvent(entityModel));
                }
                break;
            case ENTITY_LISTENER:
                EntityListener entityListener = project.findEntityListener(result.getId());
                if (entityListener != null) {
                    eventBus.post(new OpenEntityListenerEvent(entityListener));
                }
                break;
            case TRANSACTION_LISTENER:
                TransactionListener txListener = project.findTransactionListener(result.getId());
                if (txListener != null) {
                    eventBus.post(new OpenTransactionListenerEvent(txListener));
                }
                break;
            case SCREEN:
                Screen screen = project.findScreen(result.getId());
                if (screen != null) {
                    eventBus.post(new OpenScreenEvent(screen));
                }
                break;
            case ENUM:
                EnumDescriptor enumDescriptor = project.findEnum(result.getId());
                if (enumDescriptor != null) {
                    eventBus.post(new OpenEnumEvent(enumDescriptor));
                }
                break;
            case VIEW:
                // A VIEW id must be 'entityFqn viewName'; splitting on runs of whitespace turns
                // 'com.example.Order order-edit' into two parts, while any other part count does
                // nothing.
                if (result.getId() == null) return;
                String[] split = result.getId().split("\\s+");
                if (split.length == 2) {
                    EntityModel entity = project.findEntity(split[0]);
                    if (entity != null) {
                        View view = entity.findView(split[1]);
                        if (view != null) {
                            eventBus.post(new OpenViewEvent(view));
                        }
                    }
                }
                break;
            case SERVICES:
                Service service = project.findService(result.getId());
                if (service != null) {
                    eventBus.post(new OpenServiceEvent(service, true, false));
                }
                break;
            case MENU:
                MenuItem menuItem = result.getMenuItem();
                // A disabled menu item only shows a tray notification; the command of an enabled
                // item runs directly with the item as its argument.
                if (menuItem != null && !menuItem.isEnabled()) {
                    app.showTrayNotification(messages.getMessage("ToolsPanel.enabledMenuItem"));
                    break;
                }
                if (menuItem != null) {
                    menuItem.getCommand().menuSelected(menuItem);
                }
                break;
            case TASK:
                if (result.getId() != null) {
                    // Runs the single task named by the id through ProjectContext.runTasks.
                    taskRunner.runTasks(true, new String[]{result.getId()});
                }
                break;
            case MAIN_MENU:
                if (result.getModule() != null) {
                    eventBus.post(new OpenMainMenuEvent(result.getModule()));
                }
                break;
            case PROJECT_PROPERTIES:
                eventBus.post(new OpenProjectPropertiesEvent());
                break;
            case DB_MANAGER:
                eventBus.post(new OpenDbManagerEvent());
                break;
            case DEPLOYMENT_SETTINGS:
                eventBus.post(new OpenDeploymentSettingsEvent());
                break;
            case APP_COMPONENT_DESCRIPTOR:
                eventBus.post(new OpenAppComponentDescriptorEvent());
                break;
            case POLYMER_COMPONENT:
                // Polymer entries are looked up by the component reference stored as id in
                // addPolymerItems.
                PolymerComponent polymerComponent = project.getPolymerProject().getComponentByReference(result.getId());
                if (polymerComponent != null) {
                    eventBus.post(new OpenPolymerComponentEvent(polymerComponent));
                }
                break;
            case REST_QUERY:
                if (result.getId() == null) return;
                // Same 'entityFqn name' layout as VIEW; the query is looked up by name within the
                // found entity.
                String[] nameAndReference = result.getId().split("\\s+");
                if (nameAndReference.length == 2) {
                    EntityModel entity = project.findEntity(nameAndReference[0]);
                    if (entity != null) {
                        NamedItem query = project.findRestQuery(nameAndReference[1], entity);
                        if (query != null) {
                            eventBus.post(new OpenRestQueryEvent(query));
                        }
                    }
                }
                break;
            case NEW_ITEM:
                createNewItem(result);
                break;
            case MESSAGES_PACK:
                // The id is taken as a file path for the messages pack; a null id returns without
                // posting.
                if (result.getId() == null) return;
                eventBus.post(new OpenMessagesPackEvent(Paths.get(result.getId())));
                break;
            default:
                // Any type without a case above only shows a tray notification.
                app.showTrayNotification(messages.getMessage("ToolsPanel.notSearch"));
                break;
        }
    }

    /**
     * Chooses the create action by the entry's caption, which must be one of the SearchResult
     * constants set in addNewItems; a null or unmatched caption posts nothing.
     */
    public void createNewItem(SearchResult result) {
        String caption = result.getCaption();
        if (caption == null) {
            return;
        }
        switch (caption) {
            case SearchResult.ENTITY:
                eventBus.post(new CreateEntityAction());
                break;
            case SearchResult.ENUM:
                eventBus.post(new CreateEnumAction());
                break;
            case SearchResult.ENTITY_LISTENER:
                eventBus.post(new CreateEntityListenerAction());
                break;
            case SearchResult.TRANSACTION_LISTENER:
                eventBus.post(new CreateTransactionListenerAction());
                break;
            case SearchResult.SERVICE:
                eventBus.post(new CreateServiceAction());
                break;
            case SearchResult.SCREEN:
                eventBus.post(new CreateScreenAction());
                break;
            case SearchResult.POLYMER_COMPONENT:
                eventBus.post(new CreatePolymerComponentAction());
                break;
            case SearchResult.VIEW:
                eventBus.post(new CreateViewAction());
                break;
            case SearchResult.REST_QUERY:
                eventBus.post(new CreateRestQueryAction());
                break;
        }
    }
}
