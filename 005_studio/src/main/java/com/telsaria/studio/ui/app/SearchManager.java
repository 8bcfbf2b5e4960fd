/*
 * Builds the list of everything the studio search box can offer for the current project and turns
 * the item a user picks into an action. initSearchItems fills a Vaadin BeanItemContainer with
 * fixed destinations, theme entries, "new item" entries, project model objects, tools-panel menu
 * entries and Gradle task names, then sorts them by type. processSearchItem reverses that
 * encoding: it reads the item's type and id, looks the object up in the project again, and posts a
 * navigation or creation event to the event engine, or runs a menu command or Gradle task
 * directly. Gradle task names are fetched on a private single-thread executor into a synchronized
 * list. That list is refilled by start and by the three @Subscribe handlers, and read under the
 * same lock while the search list is built.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.pm.ThemeManager.ThemeInfo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToAppComponentDescriptorEvent;
import com.telsaria.studio.common.events.GoToAppPropertiesSourceEvent;
import com.telsaria.studio.common.events.GoToDbManager;
import com.telsaria.studio.common.events.GoToDeploymentSettingsEvent;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.GoToEntityListenerEvent;
import com.telsaria.studio.common.events.GoToEnumEvent;
import com.telsaria.studio.common.events.GoToMainMenuEvent;
import com.telsaria.studio.common.events.GoToMessagesPackEvent;
import com.telsaria.studio.common.events.GoToPolymerComponentEvent;
import com.telsaria.studio.common.events.GoToProjectProperties;
import com.telsaria.studio.common.events.GoToRestQueryEvent;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.common.events.GoToServiceEvent;
import com.telsaria.studio.common.events.GoToThemeVariablesEvent;
import com.telsaria.studio.common.events.GoToTransactionListenerEvent;
import com.telsaria.studio.common.events.GoToViewEvent;
import com.telsaria.studio.common.events.NewEntityEvent;
import com.telsaria.studio.common.events.NewEntityListenerEvent;
import com.telsaria.studio.common.events.NewEnumEvent;
import com.telsaria.studio.common.events.NewPolymerComponentEvent;
import com.telsaria.studio.common.events.NewRestQueryEvent;
import com.telsaria.studio.common.events.NewScreenEvent;
import com.telsaria.studio.common.events.NewServiceEvent;
import com.telsaria.studio.common.events.NewTransactionListenerEvent;
import com.telsaria.studio.common.events.NewViewEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ThemeExtensionCreatedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar;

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
     * Shared between the executor thread, which replaces its contents, and the caller of
     * initSearchItems, which iterates it. Both sides hold the list's own monitor, so a reader
     * never sees a half-finished clear-and-add. Until the first fetch completes the list is empty,
     * and a search list built then has no task entries.
     */
    private List<String> gradleScriptTasks = Collections.synchronizedList(new ArrayList<>());

    private Project project;

    private ToolsPanel toolsPanel;
    private ScriptRunner scriptRunner;
    private EventEngine eventEngine;
    private Messages msg;
    private ThemeManager themeManager;

    /**
     * Only one thread, so refills run one at a time in the order they were submitted. The most
     * recently requested fetch is therefore the last to write the list.
     */
    private ExecutorService executor = StudioExecutors.newSingleThreadExecutor("SearchManagerExecutor");

    public SearchManager(App app, Project project, ToolsPanel toolsPanel, ScriptRunner scriptRunner,
                         EventEngine eventEngine, Messages msg, ThemeManager themeManager) {
        this.app = app;
        this.project = project;
        this.toolsPanel = toolsPanel;
        this.scriptRunner = scriptRunner;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.themeManager = themeManager;

        // Registration is what lets onProjectChange, onFileChange and onThemeExtensionCreatedEvent
        // receive events; it lasts until stop unregisters this object.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
        // Task names are loaded asynchronously, so start returns at once and the first search may
        // still lack them.
        fillGradleTasks();
    }

    @PreDestroy
    public void stop() {
        // shutdownNow interrupts a fetch in progress and drops queued ones. After unregistering,
        // later project or file events no longer trigger refills.
        executor.shutdownNow();
        eventEngine.unregister(this);
    }

    private void fillGradleTasks() {
        executor.submit(() -> {
            // The possibly slow query runs outside the lock and is copied first. Readers are
            // blocked only for the short swap below, not for the whole script evaluation.
            List<String> tasks = new ArrayList<>(scriptRunner.getGradleScriptTasks());
            synchronized (gradleScriptTasks) {
                gradleScriptTasks.clear();
                gradleScriptTasks.addAll(tasks);
            }
        });
    }

    /**
     * The captions added here are matched literally in processNewItem, so a caption changed in one
     * place must change in the other. Entries depend on project flags and platform version. For
     * example, a core project on a 6.3 base group gets "REST query" but not "transaction
     * listener", which needs 6.4 or later.
     */
    private void initBeansSearchForNewProjectItem(BeanItemContainer<SearchItem> searchItems) {
        searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "entity"));
        searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "enum"));
        if (project.isCore()) {
            searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "entity listener"));
            if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
                searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "transaction listener"));
            }
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "REST query"));
            }
            searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "service"));
            searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "view"));
        }
        if (project.isUi()) {
            searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "screen"));
        }
        if (project.isPolymerClient()) {
            searchItems.addItem(new SearchItem(SearchItem.Type.NEW_ITEM, "polymer component"));
        }
    }

    private void initMainMenuItems(BeanItemContainer<SearchItem> searchItems) {
        // A search entry is added only for modules the project actually has; getModuleOrNull
        // returns null for a missing one.
        Module web = project.getModuleOrNull(Module.Web.class);
        if (web != null) {
            searchItems.addItem(new SearchItem(web));
        }
        Module desktop = project.getModuleOrNull(Module.Desktop.class);
        if (desktop != null) {
            searchItems.addItem(new SearchItem(desktop));
        }
    }

    /**
     * Each tools-panel menu item keeps its MenuItem, so selecting it later can run that item's own
     * command.
     */
    private void initMenuItems(BeanItemContainer<SearchItem> searchItems) {
        for (MenuBar.MenuItem menuItem : toolsPanel.getMenuItems()) {
            searchItems.addItem(new SearchItem(menuItem));
        }
    }

    private void initGradleTasksItem(BeanItemContainer<SearchItem> searchItems) {
        synchronized (gradleScriptTasks) {
            for (String task : gradleScriptTasks) {
                // The "servePolymer" task is never offered in search, even though it stays in the
                // task list.
                if ("servePolymer".equals(task)) continue;
                // The task name serves as both caption and id, and the TASK case passes the id
                // straight to the script runner.
                searchItems.addItem(new SearchItem(task, task, SearchItem.Type.TASK));
            }
        }
    }

    /**
     * The entity id is its fully qualified name, which is what project.getEntity is later called
     * with. If the entity name is blank, the class name is shown as the caption instead.
     */
    private void initEntityAndViewItems(BeanItemContainer<SearchItem> searchItems) {
        for (Entity entity : project.getEntities()) {
            String entityCaption = entity.getName();
            if (StringUtils.isBlank(entityCaption)) {
                entityCaption = entity.getClassName();
            }
            searchItems.addItem(new SearchItem(entityCaption, entity.getFqn(), SearchItem.Type.ENTITY));
            for (View view : entity.getViews()) {
                // System views are left out, so only views defined in the project appear.
                if (view.isSystem()) continue;
                // A view id packs two keys separated by a single space: entity FQN, then view
                // name. The VIEW case splits it again on whitespace.
                searchItems.addItem(new SearchItem(view.getName(), entity.getFqn() + " " + view.getName(), SearchItem.Type.VIEW));
            }
        }
    }

    private void initScreenItems(BeanItemContainer<SearchItem> searchItems) {
        for (Screen screen : project.getScreens()) {
            // Screen id doubles as caption and as the key for project.getScreen.
            searchItems.addItem(new SearchItem(screen.getId(), screen.getId(), SearchItem.Type.SCREEN));
        }
    }

    private void initEnumItems(BeanItemContainer<SearchItem> searchItems) {
        for (com.telsaria.studio.common.model.Enum projectEnum : project.getEnums()) {
            searchItems.addItem(new SearchItem(projectEnum.getClassName(), projectEnum.getFqn(), SearchItem.Type.ENUM));
        }
    }

    private void initServiceItems(BeanItemContainer<SearchItem> searchItems) {
        for (Service service : project.getServices()) {
            // The service name doubles as caption and lookup key for project.getService.
            searchItems.addItem(new SearchItem(service.getName(), service.getName(), SearchItem.Type.SERVICES));
        }
    }

    private void initEntityListenerItems(BeanItemContainer<SearchItem> searchItems) {
        for (EntityListener listener : project.getEntityListeners()) {
            searchItems.addItem(new SearchItem(listener.getClassName(), listener.getFqn(), SearchItem.Type.ENTITY_LISTENER));
        }
    }

    private void initTransactionListenerItems(BeanItemContainer<SearchItem> searchItems) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            searchItems.addItem(new SearchItem(listener.getClassName(), listener.getFqn(), SearchItem.Type.TRANSACTION_LISTENER));
        }
    }

    private void initPolymerItems(BeanItemContainer<SearchItem> searchItems) {
        for (PolymerComponent component : project.getPolymerProject().getComponents()) {
            // The component's reference, not its name, is stored as id, because the lookup uses
            // getComponentByReference.
            searchItems.addItem(new SearchItem(component.getName(), component.getReference(), SearchItem.Type.POLYMER_COMPONENT));
        }
    }

    private void initRestQueryItems(BeanItemContainer<SearchItem> searchItems) {
        // Uses the same 6.3-or-later gate as the "REST query" new-item entry, so older projects
        // show neither.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            for (RestQuery restQuery : project.getRestQueries()) {
                // The id is built like a view id, entity FQN plus space plus query name, and
                // decoded the same way in the REST_QUERY case.
                searchItems.addItem(new SearchItem(restQuery.getName(), restQuery.getEntity().getFqn() +
                        " " + restQuery.getName(), SearchItem.Type.REST_QUERY));
            }
        }
    }

    public BeanItemContainer<SearchItem> initSearchItems() {
        BeanItemContainer<SearchItem> searchItems = new BeanItemContainer<>(SearchItem.class);

        // Project properties are offered for every project. Database manager and deployment
        // settings appear only for core projects.
        searchItems.addItem(new SearchItem(SearchItem.Type.PROJECT_PROPERTIES));

        if (project.isCore()) {
            searchItems.addItem(new SearchItem(SearchItem.Type.DB_MANAGER));
            searchItems.addItem(new SearchItem(SearchItem.Type.DEPLOYMENT_SETTINGS));
        }
        searchItems.addItem(new SearchItem(SearchItem.Type.APP_COMPONENT_DESCRIPTOR));
        searchItems.addItem(new SearchItem(SearchItem.Type.APP_PROPERTIES));

        for (ThemeInfo themeInfo : themeManager.getHaloBasedThemes()) {
            // The theme name goes into the caption and the base theme name into the id. The
            // THEME_VARIABLES case rebuilds a ThemeInfo from exactly these two fields.
            searchItems.addItem(new SearchItem(themeInfo.getThemeName(), themeInfo.getBaseThemeName(), SearchItem.Type.THEME_VARIABLES));
        }

        initBeansSearchForNewProjectItem(searchItems);
        initEntityAndViewItems(searchItems);
        initScreenItems(searchItems);
        initEnumItems(searchItems);
        initServiceItems(searchItems);
        initEntityListenerItems(searchItems);
        initTransactionListenerItems(searchItems);
        initMenuItems(searchItems);
        initMainMenuItems(searchItems);
        initGradleTasksItem(searchItems);
        initPolymerItems(searchItems);
        initRestQueryItems(searchItems);

        // The items are added in an arbitrary order and then sorted ascending on the bean property
        // "type". Items therefore end up grouped by type, whatever order the helpers ran in.
        searchItems.sort(new Object[]{"type"}, new boolean[]{true});
        return searchItems;
    }

    /**
     * Holds only the "new item" entries, under the same project and version rules as the full
     * search list.
     */
    public BeanItemContainer<SearchItem> initNewItems() {
        BeanItemContainer<SearchItem> searchItems = new BeanItemContainer<>(SearchItem.class);
        initBeansSearchForNewProjectItem(searchItems);
        return searchItems;
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // The cached task list is refreshed only when one of the listed project settings changes.
        // Any other change leaves the cached names in place.
        Changes changes = event.getChanges();
        if (changes.isChanged("baseProjectsGroup") ||
                changes.isChanged("core") ||
                changes.isChanged("gui") ||
                changes.isChanged("webClient") ||
                changes.isChanged("desktopClient") ||
                changes.isChanged("portal") ||
                changes.isChanged("webToolkit") ||
                changes.isChanged("warBuild") ||
                changes.isChanged("jelastic") ||
                changes.isChanged("uberJar")) {
            fillGradleTasks();
        }
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        Path buildGradle = project.files().getBuildGradle();
        Path extraGradle = project.files().getExtraGradle();
        // Uses exact Path equality, so only an event path in the same form as the project's build
        // or extra Gradle file path triggers a refresh.
        if (buildGradle.equals(event.getPath()) || extraGradle.equals(event.getPath())) {
            fillGradleTasks();
        }
    }

    @Subscribe
    public void onThemeExtensionCreatedEvent(ThemeExtensionCreatedEvent event) {
        // Every theme extension creation event triggers a reload, without checking what the event
        // contains.
        fillGradleTasks();
    }

    /**
     * Each case decodes the id the way the matching init method encoded it. An object that no
     * longer exists in the project, such as an entity deleted since the list was built, yields
     * null and nothing is posted.
     */
    public void processSearchItem(SearchItem searchItem) {
        switch (searchItem.getType()) {
            case ENTITY: {
                Entity entity = project.getEntity(searchItem.getId());
                if (entity != null) {
                    eventEngine.post(new GoToEntityEvent(entity));
                }
                break;
            }
            case ENTITY_LISTENER: {
                EntityListener entityListener = project.getEntityListener(searchItem.getId());
                if (entityListener != null) {
                    eventEngine.post(new GoToEntityListenerEvent(entityListener));
                }
                break;
            }
            case TRANSACTION_LISTENER: {
                TransactionListener transactionListener = project.getTransactionListener(searchItem.getId());
                if (transactionListener != null) {
                    eventEngine.post(new GoToTransactionListenerEvent(transactionListener));
                }
                break;
            }
            case SCREEN: {
                Screen screen = project.getScreen(searchItem.getId());
                if (screen != null) {
                    eventEngine.post(new GoToScreenEvent(screen));
                }
                break;
            }
            case ENUM: {
                com.telsaria.studio.common.model.Enum projectEnum = project.getEnum(searchItem.getId());
                if (projectEnum != null) {
                    eventEngine.post(new GoToEnumEvent(projectEnum));
                }
                break;
            }
            case VIEW: {
                // A null id would make split fail, so the case stops here. Example:
                // "com.acme.Order order-edit" splits into "com.acme.Order" and "order-edit". The
                // entity is looked up by the first part and the view by the second. Any id that
                // does not split into exactly two parts is ignored silently.
                if (searchItem.getId() == null) break;
                String[] splitId = searchItem.getId().split("\\s+");
                if (splitId.length == 2) {
                    Entity entityForView = project.getEntity(splitId[0]);
                    if (entityForView != null) {
                        View view = entityForView.getView(splitId[1]);
                        if (view != null) {
                            eventEngine.post(new GoToViewEvent(view));
                        }
                    }
                }
                break;
            }
            case SERVICES: {
                Service service = project.getService(searchItem.getId());
                if (service != null) {
                    eventEngine.post(new GoToServiceEvent(service, true, false));
                }
                break;
            }
            case MENU:
                MenuBar.MenuItem menuItem = searchItem.getMenuItem();
                // A disabled menu item is not run; the user gets a notification instead. An
                // enabled one has its own command invoked with itself as argument.
                if (menuItem != null && !menuItem.isEnabled()) {
                    app.showWrapNotification(msg.get("ToolsPanel.enabledMenuItem"));
                    break;
                }
                if (menuItem != null) {
                    menuItem.getCommand().menuSelected(menuItem);
                }
                break;
            case TASK: {
                if (searchItem.getId() != null) {
                    // Runs the single named task through the script runner, passing true as the
                    // flag.
                    scriptRunner.runGradleTask(true, new String[]{searchItem.getId()});
                }
                break;
            }
            case MAIN_MENU:
                if (searchItem.getModule() != null) {
                    eventEngine.post(new GoToMainMenuEvent(searchItem.getModule()));
                }
                break;
            case PROJECT_PROPERTIES:
                eventEngine.post(new GoToProjectProperties());
                break;
            case DB_MANAGER:
                eventEngine.post(new GoToDbManager());
                break;
            case DEPLOYMENT_SETTINGS:
                eventEngine.post(new GoToDeploymentSettingsEvent());
                break;
            case APP_COMPONENT_DESCRIPTOR:
                eventEngine.post(new GoToAppComponentDescriptorEvent());
                break;
            case THEME_VARIABLES:
                // Rebuilds the theme description from what initSearchItems stored: the theme name
                // from the caption and the base theme name from the id.
                ThemeInfo themeInfo = new ThemeInfo(searchItem.getCaption(), searchItem.getId());
                eventEngine.post(new GoToThemeVariablesEvent(themeInfo));
                break;
            case APP_PROPERTIES:
                eventEngine.post(new GoToAppPropertiesSourceEvent());
                break;
            case POLYMER_COMPONENT: {
                PolymerComponent component = project.getPolymerProject().getComponentByReference(searchItem.getId());
                if (component != null) {
                    eventEngine.post(new GoToPolymerComponentEvent(component));
                }
                break;
            }
            case REST_QUERY: {
                if (searchItem.getId() == null) break;
                // Uses the same two-part whitespace split as VIEW. The second part is the query
                // name, resolved against the entity found from the first part.
                String[] splitQueryId = searchItem.getId().split("\\s+");
                if (splitQueryId.length == 2) {
                    Entity entityForQuery = project.getEntity(splitQueryId[0]);
                    if (entityForQuery != null) {
                        RestQuery restQuery = project.getRestQuery(splitQueryId[1], entityForQuery);
                        if (restQuery != null) {
                            eventEngine.post(new GoToRestQueryEvent(restQuery));
                        }
                    }
                }
                break;
            }
            case NEW_ITEM:
                // The action depends on the caption, not on the id.
                processNewItem(searchItem);
                break;
            case MESSAGES_PACK:
                if (searchItem.getId() == null) break;
                // The id is treated as a file system path to the messages pack. Items of this type
                // are not created by initSearchItems.
                eventEngine.post(new GoToMessagesPackEvent(Paths.get(searchItem.getId())));
                break;
            default:
                // Any type without its own case, for example a type added to SearchItem later,
                // only produces a notification.
                app.showWrapNotification(msg.get("ToolsPanel.notSearch"));
                break;
        }
    }

    public void processNewItem(SearchItem searchItem) {
        // A null caption returns at once, because switching on a null String throws. An unknown
        // caption falls through the switch and posts nothing.
        String caption = searchItem.getCaption();
        if (caption == null) {
            return;
        }
        switch (caption) {
            case "entity":
                eventEngine.post(new NewEntityEvent());
                break;
            case "enum":
                eventEngine.post(new NewEnumEvent());
                break;
            case "entity listener":
                eventEngine.post(new NewEntityListenerEvent());
                break;
            case "transaction listener":
                eventEngine.post(new NewTransactionListenerEvent());
                break;
            case "service":
                eventEngine.post(new NewServiceEvent());
                break;
            case "screen":
                eventEngine.post(new NewScreenEvent());
                break;
            case "polymer component":
                eventEngine.post(new NewPolymerComponentEvent());
                break;
            case "view":
                eventEngine.post(new NewViewEvent());
                break;
            case "REST query":
                eventEngine.post(new NewRestQueryEvent());
                break;
        }
    }
}
