/*
 * Keeps the container of search entries that SearchWindow offers, and keeps it in step with the
 * project through event-bus subscriptions. Each category of entry is rebuilt by
 * replaceItemsOfType, which works under the project's app lock. It drops every entry of one
 * ItemType, runs a loader that adds the current ones, and re-sorts the container by type. Gradle
 * task entries are fetched on a private single-thread executor, off the calling thread, and then
 * applied under the same lock. init must run after construction to fill the fixed and initial
 * entries, and shutdown stops the executor.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskManager;
import com.telsaria.studio.common.event.ChangeSet;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.event.EntityFqnChangedEvent;
import com.telsaria.studio.common.event.EnumFqnChangedEvent;
import com.telsaria.studio.common.event.ExtendScreenCommand;
import com.telsaria.studio.common.event.FileChangedEvent2;
import com.telsaria.studio.common.event.ModelChangedEvent;
import com.telsaria.studio.common.event.ModelRefreshEvent;
import com.telsaria.studio.common.event.ScreenChangedEvent;
import com.telsaria.studio.common.event.ServiceChange;
import com.telsaria.studio.common.event.ServicesChangedEvent;
import com.telsaria.studio.common.event.TasksRequestedEvent;
import com.telsaria.studio.common.event.ViewCreationState;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.MenuBar;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class SearchManager {

    /**
     * Uses each AppMenuItem as its own item id; AppMenuItem does not override equals, so every new
     * instance is a distinct entry.
     */
    private final BeanItemContainer<AppMenuItem> items;
    private Project project;
    private ToolsPanel mainScreen;
    private TaskManager taskManager;
    private EventBus eventBus;
    /**
     * One worker thread, so task reloads run one at a time in submission order and the last one
     * queued decides the final task list.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("SearchManagerExecutor").build());

    public SearchManager(Project project, ToolsPanel mainScreen, TaskManager taskManager, EventBus eventBus) {
        this.project = project;
        this.mainScreen = mainScreen;
        this.taskManager = taskManager;
        this.eventBus = eventBus;

        // Registers the @Subscribe methods below, so change events start arriving from here on.
        eventBus.register(this);

        //noinspection unchecked
        this.items = new BeanItemContainer(AppMenuItem.class);
    }

    /**
     * Fills the fixed entries and the categories available at start. Entity, screen, enum and
     * service entries are not loaded here; they appear only once a matching change event arrives.
     * Task entries arrive later, from the executor.
     */
    @PostConstruct
    public void init() {
        addNewItems();
        items.addItem(new AppMenuItem(ItemType.PROJECT_PROPERTIES));
        items.addItem(new AppMenuItem(ItemType.DB_MANAGER));
        addListenerItems();
        reloadTasks();
        addMenuItems();
        addMainMenuItems();
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts a task reload in progress and drops any queued ones.
        executor.shutdownNow();
    }

    private void reloadTasks() {
        // Fetches tasks on the executor so the caller is not blocked; the container update inside
        // addTaskItems still takes the app lock.
        executor.execute(() -> {
            Set<String> tasks = taskManager.getTasks();
            addTaskItems(tasks);
        });
    }

    private void addNewItems() {
        // Captions must equal the AppMenuItem TYPE_ constants, since SearchWindow.handleNewItem
        // dispatches on them.
        project.getAppLock().runWithLock(() -> {
            items.addItem(new AppMenuItem(ItemType.NEW_ITEM, "entity"));
            items.addItem(new AppMenuItem(ItemType.NEW_ITEM, "enum"));
            items.addItem(new AppMenuItem(ItemType.NEW_ITEM, "listener"));
            items.addItem(new AppMenuItem(ItemType.NEW_ITEM, "service"));
            items.addItem(new AppMenuItem(ItemType.NEW_ITEM, "screen"));
        });
    }

    private void addMainMenuItems() {
        replaceItemsOfType(ItemType.MAIN_MENU, () -> {
            // One main-menu entry is added for each module found by VaadinDependencies and
            // DesktopDependencies; a missing module simply adds nothing.
            Module vaadinModule = project.getModule(VaadinDependencies.class);
            if (vaadinModule != null) {
                items.addItem(new AppMenuItem(vaadinModule));
            }

            Module desktopModule = project.getModule(DesktopDependencies.class);
            if (desktopModule != null) {
                items.addItem(new AppMenuItem(desktopModule));
            }
        } );
    }

    private void addMenuItems() {
        replaceItemsOfType(ItemType.MENU, () -> {
            // Mirrors the menu items ToolsPanel manages, wrapping each so that selecting the entry
            // runs that menu item.
            List<MenuBar.MenuItem> menuItems = mainScreen.getManagedMenuItems();
            for (MenuBar.MenuItem menuItem : menuItems) {
                items.addItem(new AppMenuItem(menuItem));
            }
        });
    }

    /**
     * Runs under the project's app lock, so other code holding that lock sees removal, reloading
     * and sorting as one step. Sorting on the type property orders entries by ItemType declaration
     * order, because enums compare by ordinal. For example, ENTITY entries come before SCREEN
     * entries, and DB_MANAGER ends the list.
     */
    private void replaceItemsOfType(ItemType type, Runnable runnable) {
        project.getAppLock().runWithLock(() -> {
            // Matching entries are collected into a list first so the container is not changed
            // while its ids are being streamed.
            List<AppMenuItem> itemsToRemove = items.getItemIds().stream()
                    .filter(i -> type == i.getType()).collect(Collectors.toList());
            for (AppMenuItem item : itemsToRemove) {
                items.removeItem(item);
            }

            runnable.run();

            items.sort(new Object[]{"type"}, new boolean[]{true});
        });
    }

    private void addTaskItems(Set<String> tasks) {
        replaceItemsOfType(ItemType.TASK, () -> {
            for (String task : tasks) {
                // The task name serves as both caption and id; SearchWindow passes the id to
                // TaskManager.runTasks.
                items.addItem(new AppMenuItem(task, task, ItemType.TASK));
            }
        });
    }

    private void addEntityItems() {
        replaceItemsOfType(ItemType.ENTITY, () -> {
            List<Entity> entities = project.getEntities();
            for (Entity entity : entities) {
                String entityName = entity.getName();
                // Entities without a name are listed under their class name.
                if (StringUtils.isBlank(entityName)) {
                    entityName = entity.getClassName();
                }

                items.addItem(new AppMenuItem(entityName, entity.getFqn(), ItemType.ENTITY));

                List<ViewDescriptor> views = entity.getViews();
                for (ViewDescriptor view : views) {
                    // Views named _minimal or _local are left out.
                    if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                        // VIEW ids are the entity fqn and the view name joined by one space, e.g.
                        // a.b.Order order-edit, which SearchWindow splits back on whitespace.
                        items.addItem(new AppMenuItem(view.getName(), entity.getFqn() + " " + view.getName(), ItemType.VIEW));
                    }
                }
            }
        });
    }

    private void addScreenItems() {
        replaceItemsOfType(ItemType.SCREEN, () -> {
            Set<Screen> screens = project.getScreens();
            for (Screen screen : screens) {
                items.addItem(new AppMenuItem(screen.getId(), screen.getId(), ItemType.SCREEN));
            }
        });
    }

    private void addEnumItems() {
        replaceItemsOfType(ItemType.ENUM, () -> {
            List<EnumDefinition> enums = project.getEnums();
            for (EnumDefinition anEnum : enums) {
                items.addItem(new AppMenuItem(anEnum.getClassName(), anEnum.getFqn(), ItemType.ENUM));
            }
        });
    }

    private void addServiceItems() {
        replaceItemsOfType(ItemType.SERVICES, () -> {
            List<ServiceDescriptor> services = project.getServices();
            for (ServiceDescriptor service : services) {
                items.addItem(new AppMenuItem(service.getName(), service.getName(), ItemType.SERVICES));
            }
        });
    }

    private void addListenerItems() {
        replaceItemsOfType(ItemType.LISTENER, () -> {
            List<EntityListener> entityListeners = project.getEntityListeners();
            for (EntityListener listener : entityListeners) {
                items.addItem(new AppMenuItem(listener.getClassName(), listener.getFqn(), ItemType.LISTENER));
            }
        });
    }

    public BeanItemContainer<AppMenuItem> getItems() {
        return items;
    }

    /**
     * Reacts to a change set by reloading only the categories whose keys it names. One event can
     * trigger several reloads; for example, desktopClient rebuilds the main-menu entries and also
     * refetches tasks.
     */
    @Subscribe
    public void onProjectUpdate(EntityListenerHistoryAction e) {
        ChangeSet changes = e.getChanges();

        if (changes.contains("views") || changes.contains("entities")) {
            addEntityItems();
        }
        if (changes.contains("screens")) {
            addScreenItems();
        }
        if (changes.contains("enums")) {
            addEnumItems();
        }
        if (changes.contains("services")) {
            addServiceItems();
        }
        if (changes.contains("entityListeners")) {
            addListenerItems();
        }
        // Either of these keys rebuilds the MENU entries from ToolsPanel's current menu items.
        if (changes.contains("ideEclipse") || changes.contains("ideIdea")) {
            addMenuItems();
        }

        if (changes.contains("desktopClient")) {
            addMainMenuItems();
        }

        // Each of these keys triggers a fresh task fetch on the executor.
        if (changes.contains("baseProjectsGroup")
                || changes.contains("desktopClient")
                || changes.contains("portal")
                || changes.contains("webToolkit")
                || changes.contains("warBuild")
                || changes.contains("jelastic")) {
            reloadTasks();
        }
    }

    /**
     * A general model change rebuilds entity and enum entries only.
     */
    @Subscribe
    public void onModelChangedBasic(ModelChangedEvent event) {
        addEntityItems();
        addEnumItems();
    }

    @Subscribe
    public void onScreensChanged(ScreenChangedEvent event) {
        addScreenItems();
    }

    @Subscribe
    public void onServicesChanged(ServicesChangedEvent event) {
        addServiceItems();
    }

    /**
     * This handler and the ones below reload one category only when the change set names the field
     * that appears in its entries. Here that field is fqn, which is the id of the entity entries.
     */
    @Subscribe
    public void onEntityFqnChanged(EntityFqnChangedEvent event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("fqn")) {
            addEntityItems();
        }
    }

    @Subscribe
    public void onScreenIdChanged(ExtendScreenCommand event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("id")) {
            addScreenItems();
        }
    }

    @Subscribe
    public void onEntityNameChanged(ViewCreationState event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("name")) {
            addEntityItems();
        }
    }

    @Subscribe
    public void onListenerFqnChanged(ModelRefreshEvent event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("fqn")) {
            addListenerItems();
        }
    }

    @Subscribe
    public void onEnumFqnChanged(EnumFqnChangedEvent event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("fqn")) {
            addEnumItems();
        }
    }

    @Subscribe
    public void onServiceNameChanged(ServiceChange event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("name")) {
            addServiceItems();
        }
    }

    /**
     * Task entries reload only when the changed file is the build or extra Gradle file;
     * Path.equals compares paths as given, without resolving or normalizing them.
     */
    @Subscribe
    public void onGradleFileChanged(FileChangedEvent2 e) {
        Path buildGradle = project.getPaths().getBuildGradle();
        Path extraGradle = project.getPaths().getExtraGradle();
        if (buildGradle.equals(e.getPath()) || extraGradle.equals(e.getPath())) {
            reloadTasks();
        }
    }

    @Subscribe
    public void onTasksRequested(TasksRequestedEvent e) {
        reloadTasks();
    }
}
