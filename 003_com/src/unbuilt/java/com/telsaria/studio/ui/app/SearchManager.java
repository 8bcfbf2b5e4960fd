/*
 * Builds the list of items a search list offers and opens whichever one the user picks.
 * createSearchItems fills a Vaadin BeanItemContainer from the project model, theme variables, the
 * main menu panel, modules and build task names, then sorts it by type. openItem maps a picked
 * item back to a model object and posts the matching event, runs a task or fires a menu command.
 * Task names are fetched on a background executor into a shared list and fetched again when build
 * settings or Gradle files change or a refresh is requested. The constructor registers with the
 * event bus, init starts the first load and dispose undoes both.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntitySelectedEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ListenerOpenEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.RefreshRequestedEvent;
import com.telsaria.studio.common.events.TransactionListenerSelectedEvent;
import com.telsaria.studio.common.events.ScreenSelectedEvent;
import com.telsaria.studio.common.events.EnumSelectedEvent;
import com.telsaria.studio.common.events.ViewSelectedEvent;
import com.telsaria.studio.common.events.ServiceSelectedEvent;
import com.telsaria.studio.common.events.ModuleSelectedEvent;
import com.telsaria.studio.common.events.ProjectPropertiesEvent;
import com.telsaria.studio.common.events.DbManagerEvent;
import com.telsaria.studio.common.events.DeploymentSettingsEvent;
import com.telsaria.studio.common.events.AppComponentDescriptorEvent;
import com.telsaria.studio.common.events.ThemeVariablesEvent;
import com.telsaria.studio.common.events.AppPropertiesEvent;
import com.telsaria.studio.common.events.PolymerComponentSelectedEvent;
import com.telsaria.studio.common.events.RestQuerySelectedEvent;
import com.telsaria.studio.common.events.MessagesPackEvent;
import com.telsaria.studio.common.events.NewEntityEvent;
import com.telsaria.studio.common.events.NewEnumEvent;
import com.telsaria.studio.common.events.NewEntityListenerEvent;
import com.telsaria.studio.common.events.NewTransactionListenerEvent;
import com.telsaria.studio.common.events.NewServiceEvent;
import com.telsaria.studio.common.events.NewScreenEvent;
import com.telsaria.studio.common.events.NewPolymerComponentEvent;
import com.telsaria.studio.common.events.NewViewEvent;
import com.telsaria.studio.common.events.NewRestQueryEvent;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ServiceDefinition;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class SearchManager {
    private App app;

    /**
     * Shared between the executor thread, which refills it, and callers of createSearchItems,
     * which read it. Both sides hold its own lock. It stays empty until the first reload finishes,
     * so no task items appear before then.
     */
    private List<String> taskNames = Collections.synchronizedList(new ArrayList<>());

    private Project project;
    private ToolsPanel mainMenu;

    private BackendService taskService;
    private EventBus eventBus;
    private Messages messages;
    private ProjectDescriptors themeService;

    /**
     * Runs every task-name fetch off the caller's thread; dispose shuts it down.
     */
    private ExecutorService executor = ExecutorFactory.createExecutor("SearchManagerExecutor");

    public SearchManager(App app, Project project, ToolsPanel mainMenu, BackendService taskService,
                         EventBus eventBus, Messages messages, ProjectDescriptors themeService) {
        this.app = app;
        this.project = project;
        this.mainMenu = mainMenu;
        this.taskService = taskService;
        this.eventBus = eventBus;
        this.messages = messages;
        this.themeService = themeService;

        // Registration happens here, before init, so the @Subscribe handlers below can already
        // trigger reloads.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        // Only submits the fetch; the list may still be empty when the first search items are
        // built.
        reloadTaskNames();
    }

    @PreDestroy
    public void dispose() {
        // shutdownNow also interrupts a fetch in progress, and unregistering stops further events
        // from reaching this object.
        executor.shutdownNow();
        eventBus.unregister(this);
    }

    /**
     * Returns at once; until the submitted fetch completes, readers keep seeing the previous
     * names.
     */
    private void reloadTaskNames() {
        executor.submit(() -> {
            // Names are fetched first, then the list is cleared and refilled under its lock, so a
            // reader holding the lock never sees an empty or partly filled list.
            List<String> names = new ArrayList<>(taskService.getTaskNames());
            synchronized (taskNames) {
                taskNames.clear();
                taskNames.addAll(names);
            }
        });
    }

    /**
     * Each caption doubles as the key that openNewItem switches on, so the strings here and there
     * must match exactly. For example, a core project that supports transaction listeners but not
     * REST queries gets entity, enum, entity listener, transaction listener, service and view. A
     * UI project adds screen, and a Polymer client adds polymer component.
     */
    private void addNewItems(BeanItemContainer<SearchItem> container) {
        container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "entity"));
        container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "enum"));

        if (this.project.isCore()) {
            container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "entity listener"));

            // These two entries depend on the project's base group and are not offered for every
            // core project.
            if (ProjectGroups.supportsTransactionListeners(project.getBaseProjectsGroup())) {
                container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "transaction listener"));
            }

            if (ProjectGroups.supportsRestQueries(project.getBaseProjectsGroup())) {
                container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "REST query"));
            }

            container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "service"));
            container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "view"));
        }

        if (this.project.isUi()) {
            container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "screen"));
        }

        if (this.project.isPolymerClient()) {
            container.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "polymer component"));
        }
    }

    /**
     * Adds one entry per module class present; a project without a web or desktop module gets no
     * entry for it.
     */
    private void addSpecialItems(BeanItemContainer<SearchItem> container) {
        Module webModule = this.project.getModule(WebModule.class);
        if (webModule != null) {
            container.addItem(new SearchItem(webModule));
        }

        Module desktopModule = this.project.getModule(DesktopModule.class);
        if (desktopModule != null) {
            container.addItem(new SearchItem(desktopModule));
        }
    }

    private void addMenuItems(BeanItemContainer<SearchItem> container) {
        for (MenuBar.MenuItem item : mainMenu.getMenuItems()) {
            container.addItem(new SearchItem(item));
        }
    }

    /**
     * Holding the list's lock keeps a concurrent reload from clearing it mid-loop. Each task name
     * is both caption and id, and openItem passes the id to runTasks.
     */
    private void addTaskItems(BeanItemContainer<SearchItem> container) {
        synchronized (taskNames) {
            for (String taskName : taskNames) {
                // the servePolymer task is not offered in search
                if (!"servePolymer".equals(taskName)) {
                    container.addItem(new SearchItem(taskName, taskName, SearchItem.Type.TASK));
                }
            }
        }
    }

    /**
     * A blank entity name falls back to the class name for the caption, while the id is always the
     * fully qualified name that openItem looks up.
     */
    private void addEntityItems(BeanItemContainer<SearchItem> container) {
        for (Entity entity : this.project.getEntities()) {
            String name = entity.getName();
            if (StringUtils.isBlank(name)) {
                name = entity.getClassName();
            }
            container.addItem(new SearchItem(name, entity.getFqn(), SearchItem.Type.ENTITY));

            for (View view : entity.getViews()) {
                if (view.isSystem()) {
                    continue;
                }

                // The view id is the entity FQN, a space, then the view name. openItem splits this
                // on whitespace and acts only when exactly two parts result, so "a.B edit" opens
                // while a view name containing spaces cannot be opened.
                container.addItem(new SearchItem(view.getName(), entity.getFqn() + " " + view.getName(), SearchItem.Type.VIEW));
            }
        }
    }

    /**
     * The screen id serves as both caption and lookup key for getScreen.
     */
    private void addScreenItems(BeanItemContainer<SearchItem> container) {
        for (Screen screen : this.project.getScreens()) {
            container.addItem(new SearchItem(screen.getId(), screen.getId(), SearchItem.Type.SCREEN));
        }
    }

    private void addEnumItems(BeanItemContainer<SearchItem> container) {
        for (Enum enumItem : this.project.getEnums()) {
            container.addItem(new SearchItem(enumItem.getClassName(), enumItem.getFqn(), SearchItem.Type.ENUM));
        }
    }

    private void addServiceItems(BeanItemContainer<SearchItem> container) {
        for (ServiceDefinition service : this.project.getServices()) {
            // The service name serves as both caption and lookup key for getService.
            container.addItem(new SearchItem(service.getName(), service.getName(), SearchItem.Type.SERVICES));
        }
    }

    private void addEntityListenerItems(BeanItemContainer<SearchItem> container) {
        for (EntityListener entityListener : this.project.getEntityListeners()) {
            container.addItem(new SearchItem(entityListener.getClassName(), entityListener.getFqn(), SearchItem.Type.ENTITY_LISTENER));
        }
    }

    private void addTransactionListenerItems(BeanItemContainer<SearchItem> container) {
        for (TransactionListener transactionListener : this.project.getTransactionListeners()) {
            container.addItem(new SearchItem(transactionListener.getClassName(), transactionListener.getFqn(), SearchItem.Type.TRANSACTION_LISTENER));
        }
    }

    /**
     * The component reference is the id that openItem passes to getComponentByReference.
     */
    private void addPolymerComponentItems(BeanItemContainer<SearchItem> container) {
        for (PolymerComponent component : this.project.getPolymerProject().getComponents()) {
            container.addItem(new SearchItem(component.getName(), component.getReference(), SearchItem.Type.POLYMER_COMPONENT));
        }
    }

    /**
     * Uses the same support check as the "REST query" creation entry. The id follows the view
     * format, entity FQN plus a space plus the query name, and is parsed the same way when opened.
     */
    private void addRestQueryItems(BeanItemContainer<SearchItem> container) {
        if (ProjectGroups.supportsRestQueries(project.getBaseProjectsGroup())) {
            for (ComponentDescriptor restQuery : project.getRestQueries()) {
                container.addItem(new SearchItem(restQuery.getName(), restQuery.getEntity().getFqn() + " " + restQuery.getName(), SearchItem.Type.REST_QUERY));
            }
        }
    }

    /**
     * The order of the add calls does not decide the final order, because the container is sorted
     * by type at the end. Core-only entries, such as the DB manager and deployment settings, are
     * added only for core projects. Each theme variable becomes its own item carrying that
     * variable as its caption.
     */
    public BeanItemContainer<SearchItem> createSearchItems() {
        BeanItemContainer<SearchItem> container = new BeanItemContainer<>(SearchItem.class);

        container.addItem(new SearchItem(SearchItem.Type.PROJECT_PROPERTIES));

        if (this.project.isCore()) {
            container.addItem(new SearchItem(SearchItem.Type.DB_MANAGER));
            container.addItem(new SearchItem(SearchItem.Type.DEPLOYMENT_SETTINGS));
        }

        container.addItem(new SearchItem(SearchItem.Type.APP_COMPONENT_DESCRIPTOR));
        container.addItem(new SearchItem(SearchItem.Type.APP_PROPERTIES));

        Collection<String> variables = themeService.getThemeVariables();
        for (String s : variables) {
            container.addItem(new SearchItem(SearchItem.Type.THEME_VARIABLES, s));
        }

        addNewItems(container);
        addEntityItems(container);
        addScreenItems(container);
        addEnumItems(container);
        addServiceItems(container);
        addEntityListenerItems(container);
        addTransactionListenerItems(container);
        addMenuItems(container);
        addSpecialItems(container);
        addTaskItems(container);
        addPolymerComponentItems(container);
        addRestQueryItems(container);

        // Sorts ascending on the SearchItem bean property named "type".
        container.sort(new Object[]{"type"}, new boolean[]{true});

        return container;
    }

    /**
     * Gives only the creation entries, with the same project-dependent set that createSearchItems
     * includes.
     */
    public BeanItemContainer<SearchItem> createNewItems() {
        BeanItemContainer<SearchItem> container = new BeanItemContainer<>(SearchItem.class);

        addNewItems(container);

        return container;
    }

    @Subscribe
    public void onSettingsChanged(ProjectChangedEvent event) {
        ChangeSet changeSet = event.getChanges();

        // Only changes to these keys can alter the available build tasks; any other project
        // setting change leaves the cached names alone.
        if (changeSet.contains("baseProjectsGroup")
                || changeSet.contains("core")
                || changeSet.contains("gui")
                || changeSet.contains("webClient")
                || changeSet.contains("desktopClient")
                || changeSet.contains("portal")
                || changeSet.contains("webToolkit")
                || changeSet.contains("warBuild")
                || changeSet.contains("jelastic")
                || changeSet.contains("uberJar")
        ) {
            reloadTaskNames();
        }
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Path.equals compares paths as written, so the event's file must use the same form as the
        // descriptor's paths to trigger a reload.
        Path buildGradle = project.getDescriptor().getBuildGradle();
        Path extraGradle = project.getDescriptor().getExtraGradle();

        if (buildGradle.equals(event.getFile()) || extraGradle.equals(event.getFile())) {
            reloadTaskNames();
        }
    }

    @Subscribe
    public void onRefreshRequested(RefreshRequestedEvent event) {
        reloadTaskNames();
    }

    /**
     * Most cases look the item's id up in the project again and post an event only when the object
     * still exists. An item whose object was deleted since the list was built does nothing.
     */
    public void openItem(SearchItem item) {
        switch (item.getType()) {
            case ENTITY:
                Entity entity = this.project.getEntity(item.getId());
                if (entity != null) {
                    this.eventBus.post(new EntitySelectedEvent(entity));
                }

                break;

            case ENTITY_LISTENER:
                EntityListener entityListener = this.project.getEntityListener(item.getId());
                if (entityListener != null) {
                    this.eventBus.post(new ListenerOpenEvent(entityListener));
                }

                break;

            case TRANSACTION_LISTENER:
                TransactionListener transactionListener = this.project.getTransactionListener(item.getId());
                if (transactionListener != null) {
                    this.eventBus.post(new TransactionListenerSelectedEvent(transactionListener));
                }

                break;

            case SCREEN:
                Screen screen = this.project.getScreen(item.getId());
                if (screen != null) {
                    this.eventBus.post(new ScreenSelectedEvent(screen));
                }

                break;

            case ENUM:
                Enum enumItem = this.project.getEnum(item.getId());
                if (enumItem != null) {
                    this.eventBus.post(new EnumSelectedEvent(enumItem));
                }

                break;

            case VIEW:
                // A null id ends the call before split, which would otherwise throw.
                if (item.getId() == null) {
                    return;
                }

                String[] properties = item.getId().split("\\s+");
                if (properties.length == 2) {
                    Entity itemEntity = project.getEntity(properties[0]);
                    if (itemEntity != null) {
                        View view = itemEntity.getView(properties[1]);
                        if (view != null) {
                            this.eventBus.post(new ViewSelectedEvent(view));
                        }
                    }
                }

                break;

            case SERVICES:
                ServiceDefinition service = this.project.getService(item.getId());
                if (service != null) {
                    this.eventBus.post(new ServiceSelectedEvent(service, true, false));
                }

                break;

            case MENU:
                MenuBar.MenuItem menuItem = item.getMenuItem();
                // A disabled menu item shows a warning and stops; a null menu item is passed over
                // without any message.
                if (menuItem != null && !menuItem.isEnabled()) {
                    app.showWarning(messages.getMessage("ToolsPanel.enabledMenuItem"));
                    return;
                }

                if (menuItem != null) {
                    menuItem.getCommand().menuSelected(menuItem);
                }

                break;

            case TASK:
                if (item.getId() != null) {
                    // Runs only the single task named by the id.
                    taskService.runTasks(true, new String[]{item.getId()});
                }

                break;

            case MAIN_MENU:
                if (item.getModule() != null) {
                    eventBus.post(new ModuleSelectedEvent(item.getModule()));
                }

                break;
            case PROJECT_PROPERTIES:
                eventBus.post(new ProjectPropertiesEvent());

                break;
            case DB_MANAGER:
                eventBus.post(new DbManagerEvent());

                break;
            case DEPLOYMENT_SETTINGS:
                eventBus.post(new DeploymentSettingsEvent());

                break;
            case APP_COMPONENT_DESCRIPTOR:
                eventBus.post(new AppComponentDescriptorEvent());

                break;
            case THEME_VARIABLES:
                // Theme variable items carry the variable in the caption, not in the id.
                eventBus.post(new ThemeVariablesEvent(item.getCaption()));

                break;
            case APP_PROPERTIES:
                eventBus.post(new AppPropertiesEvent());

                break;

            case POLYMER_COMPONENT:
                // The lookup is by the reference stored as the id when the item was built.
                PolymerComponent component = this.project.getPolymerProject().getComponentByReference(item.getId());
                if (component != null) {
                    eventBus.post(new PolymerComponentSelectedEvent(component));
                }

                break;

            case REST_QUERY:
                if (item.getId() == null) {
                    return;
                }

                String[] query = item.getId().split("\\s+");
                if (query.length == 2) {
                    Entity restQueryEntity = project.getEntity(query[0]);
                    if (restQueryEntity != null) {
                        // The query is resolved within the entity from the first part, so both
                        // parts must still exist in the project.
                        ComponentDescriptor restQuery = project.getRestQuery(query[1], restQueryEntity);
                        if (restQuery != null) {
                            this.eventBus.post(new RestQuerySelectedEvent(restQuery));
                        }
                    }
                }

                break;

            case NEW_ITEM:
                openNewItem(item);
                break;

            // The id is read as a file path. None of the builders in this class create items of
            // this type.
            case MESSAGES_PACK:
                if (item.getId() == null) {
                    return;
                }

                this.eventBus.post(new MessagesPackEvent(Paths.get(item.getId())));

                break;

            // Any type without a case of its own, which the builders here do not produce, falls
            // through to a warning.
            default:
                app.showWarning(messages.getMessage("ToolsPanel.notSearch"));
                break;
        }
    }

    /**
     * A null caption returns at once, and a caption not listed below, such as an item that is not
     * a creation entry, posts nothing.
     */
    public void openNewItem(SearchItem item) {
        String caption = item.getCaption();
        if (caption == null) {
            return;
        }

        switch (caption) {
            case "entity":
                this.eventBus.post(new NewEntityEvent());
                break;

            case "enum":
                this.eventBus.post(new NewEnumEvent());
                break;

            case "entity listener":
                this.eventBus.post(new NewEntityListenerEvent());
                break;

            case "transaction listener":
                this.eventBus.post(new NewTransactionListenerEvent());
                break;

            case "service":
                this.eventBus.post(new NewServiceEvent());
                break;

            case "screen":
                this.eventBus.post(new NewScreenEvent());
                break;

            case "polymer component":
                this.eventBus.post(new NewPolymerComponentEvent());
                break;

            case "view":
                this.eventBus.post(new NewViewEvent());
                break;

            case "REST query":
                this.eventBus.post(new NewRestQueryEvent());
                break;

            default:
                break;
        }
    }
}
