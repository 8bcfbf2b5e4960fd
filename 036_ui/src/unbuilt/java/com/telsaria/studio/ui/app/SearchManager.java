/*
 * Builds the entries for the universal search box and keeps a cached list of build task names up
 * to date. Task names are loaded on a single background thread, first at init and again whenever
 * the manager hears of a relevant settings change, a change to the build or extra Gradle file, or
 * a model refresh. The manager registers with the event bus in its constructor to receive these
 * events. createItems combines fixed actions, "new" actions, project model objects, menu items and
 * the cached task names into one container sorted by item type. destroy stops the loader thread
 * and unregisters from the bus.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskManager;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ModelRefreshedEvent;
import com.telsaria.studio.common.model.AppModuleType;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class SearchManager {
    private Project project;
    private MenuProvider menuProvider;
    /**
     * Written by the executor thread and read by createItems. The list only guards single calls,
     * so the bulk replacement and the iteration also take its lock explicitly. It stays empty
     * until the first background load finishes, so a search opened before then has no task
     * entries.
     */
    private List<String> taskNames = Collections.synchronizedList(new ArrayList<>());
    private TaskManager taskManager;
    private EventBus eventBus;

    /**
     * With one thread, refreshes run strictly in submission order, and each replaces the whole
     * list, so the most recently submitted load is the one that remains.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                                                                         .setNameFormat("SearchManagerExecutor").build());


    public SearchManager(Project project, MenuProvider menuProvider, TaskManager taskManager, EventBus eventBus) {
        this.project = project;
        this.menuProvider = menuProvider;
        this.taskManager = taskManager;
        this.eventBus = eventBus;

        // Events can arrive before init runs; each handler only queues a reload, so early events
        // just add loads to the queue.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        refreshTaskNames();
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a load in progress and discards any queued ones.
        executor.shutdownNow();
        eventBus.unregister(this);
    }

    private void refreshTaskNames() {
        // An exception from getTaskNames is kept in the discarded Future and never reaches the
        // lock, so a failed load leaves the previous names in place.
        executor.submit(() -> {
            // The names are fetched first and swapped in under the list's lock, so a reader never
            // sees an empty or partial list.
            List<String> names = new ArrayList<>(taskManager.getTaskNames());
            synchronized (taskNames) {
                taskNames.clear();
                taskNames.addAll(names);
            }
        });
    }

    private void addNewItems(BeanItemContainer<SearchItem> container) {
        // SearchWindow.handleNewItem dispatches these entries by exact caption, so every caption
        // here must match one of its cases, spelling and spaces included.
        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "entity"));
        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "enum"));
        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "entity listener"));
        // The transaction-listener entry is offered only when the project's base group supports
        // transaction listeners, and the polymer entry below only for a polymer client.
        if (ProjectGroupUtils.supportsTransactionListeners(project.getBaseProjectsGroup())) {
            container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "transaction listener"));
        }

        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "service"));
        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "screen"));
        container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "view"));

        if (project.isPolymerClient()) {
            container.addItem(new SearchItem(SearchItemType.NEW_ITEM, "polymer component"));
        }
    }

    private void addModelItems(BeanItemContainer<SearchItem> container) {
        Module baseProjectsGroupModule = project.getModule(BaseProjectsGroupModel.class);
        // Either module may be absent from the project; a missing one simply adds no entry.
        if (baseProjectsGroupModule != null) {
            container.addItem(new SearchItem(baseProjectsGroupModule));
        }

        Module appModule = project.getModule(AppModuleType.class);
        if (appModule != null) {
            container.addItem(new SearchItem(appModule));
        }
    }

    private void addMenuItems(BeanItemContainer<SearchItem> container) {
        for (MenuBar.MenuItem menuItem : menuProvider.getMenuItems()) {
            container.addItem(new SearchItem(menuItem));
        }
    }

    private void addTaskItems(BeanItemContainer<SearchItem> container) {
        // The lock is held for the whole loop so that a concurrent refresh cannot clear or refill
        // the list mid-iteration, which would otherwise risk a ConcurrentModificationException.
        synchronized (taskNames) {
            for (String taskName : taskNames) {
                // servePolymer is not offered as a search item
                if ("servePolymer".equals(taskName)) {
                    continue;
                }
                // The task name serves as both values, so SearchWindow can run the task straight
                // from the item.
                container.addItem(new SearchItem(taskName, taskName, SearchItemType.TASK));
            }
        }
    }

    private void addEntityItems(BeanItemContainer<SearchItem> container) {
        for (Entity entity : project.getEntities()) {
            String id = entity.getName();
            // An entity with a blank name is listed under its class name, while its fqn remains
            // the value used to find it again.
            if (StringUtils.isBlank(id)) {
                id = entity.getClassName();
            }
            container.addItem(new SearchItem(id, entity.getFqn(), SearchItemType.ENTITY));
            for (View view : entity.getViews()) {
                // The "_minimal" and "_local" views are not listed. The lookup value is the entity
                // fqn, a space, then the view name. For example, "com.acme.Customer browse" is
                // split back into entity and view by SearchWindow.
                if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                    container.addItem(new SearchItem(view.getName(),
                            entity.getFqn() + " " + view.getName(), SearchItemType.VIEW));
                }
            }
        }
    }

    private void addScreenItems(BeanItemContainer<SearchItem> container) {
        for (Screen screen : project.getScreens()) {
            container.addItem(new SearchItem(screen.getId(), screen.getId(), SearchItemType.SCREEN));
        }
    }

    private void addEnumItems(BeanItemContainer<SearchItem> container) {
        for (EnumModel enumModel : project.getEnums()) {
            container.addItem(new SearchItem(enumModel.getClassName(), enumModel.getFqn(), SearchItemType.ENUM));
        }
    }

    private void addServiceItems(BeanItemContainer<SearchItem> container) {
        for (Service service : project.getServices()) {
            container.addItem(new SearchItem(service.getName(), service.getName(), SearchItemType.SERVICES));
        }
    }

    private void addEntityListenerItems(BeanItemContainer<SearchItem> container) {
        for (EntityListener listener : project.getEntityListeners()) {
            container.addItem(new SearchItem(listener.getClassName(), listener.getFqn(), SearchItemType.ENTITY_LISTENER));
        }
    }

    private void addTransactionListenerItems(BeanItemContainer<SearchItem> container) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            container.addItem(new SearchItem(listener.getClassName(),
                    listener.getFqn(), SearchItemType.TRANSACTION_LISTENER));
        }
    }

    private void addPolymerItems(BeanItemContainer<SearchItem> container) {
        // Each component's reference is stored as its lookup value, which SearchWindow passes to
        // getComponentByReference.
        for (PolymerComponent polymerComponent : project.getPolymerProject().getComponents()) {
            container.addItem(new SearchItem(polymerComponent.getName(),
                    polymerComponent.getReference(), SearchItemType.POLYMER_COMPONENT));
        }
    }

    public BeanItemContainer<SearchItem> createItems() {
        BeanItemContainer<SearchItem> container = new BeanItemContainer<>(SearchItem.class);
        // These four actions are added on every call, whatever the project contains.
        container.addItem(new SearchItem(SearchItemType.PROJECT_PROPERTIES));
        container.addItem(new SearchItem(SearchItemType.DB_MANAGER));
        container.addItem(new SearchItem(SearchItemType.DEPLOYMENT_SETTINGS));
        container.addItem(new SearchItem(SearchItemType.APP_COMPONENT_DESCRIPTOR));

        addNewItems(container);
        addEntityItems(container);
        addScreenItems(container);
        addEnumItems(container);
        addServiceItems(container);
        addEntityListenerItems(container);
        addTransactionListenerItems(container);
        addMenuItems(container);
        addModelItems(container);
        addTaskItems(container);
        addPolymerItems(container);

        // The sort is ascending on the items' type property only, so entries of the same kind
        // appear together in the dropdown.
        container.sort(new Object[]{"type",}, new boolean[]{true,});

        return container;
    }

    @Subscribe
    public void onSettingsChanged(AppLockHolder appLockHolder) {
        ChangeTracker changeTracker = appLockHolder.getChanges();

        // A change to any one of these seven settings triggers a reload; changes to other settings
        // leave the cached names as they are.
        if (changeTracker.isChanged("baseProjectsGroup") || changeTracker.isChanged("desktopClient") || changeTracker.isChanged("portal") || changeTracker.isChanged("webToolkit")
                || changeTracker.isChanged("warBuild") || changeTracker.isChanged("jelastic") || changeTracker.isChanged("uberJar")) {
            refreshTaskNames();
        }
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        Path buildGradle = project.getProjectFiles().getBuildGradle();
        Path extraGradle = project.getProjectFiles().getExtraGradle();

        // Paths are matched with Path.equals, so the event path must have the same form as the
        // project's paths (for example, both absolute) to trigger a reload.
        if (buildGradle.equals(event.getPath()) || extraGradle.equals(event.getPath())) {
            refreshTaskNames();
        }
    }

    @Subscribe
    public void onModelRefreshed(ModelRefreshedEvent event) {
        // Every model refresh reloads the task names unconditionally.
        refreshTaskNames();
    }
}
