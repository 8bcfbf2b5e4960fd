/*
 * Shows a project's data model as a tree of entities, views, enums, REST queries and message
 * files, and turns tree selections, context-menu actions and toolbar buttons into editor pages
 * opened through the page controller. Create, copy and open requests are routed by the type of the
 * selected tree item to helpers that build or fetch a model object and load it into the matching
 * design page. Removal first checks for references and asks for confirmation, then changes the
 * project model and posts events on the backend bus. Bus subscribers rebuild the tree through
 * app.accessSynchronously when relevant properties change. onPageChanged keeps the inherited state
 * field pointing at the current page, so editability, button and style checks can compare tree
 * items against the item being edited.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.StudioBackend;
import com.telsaria.studio.backend.access.ActionGuard;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityKeys;
import com.telsaria.studio.backend.entity.EntityProvider;
import com.telsaria.studio.backend.entity.db.DbChecker;
import com.telsaria.studio.backend.entity.db.DbModelGenerator;
import com.telsaria.studio.backend.entity.view.ViewFactory;
import com.telsaria.studio.backend.entity.view.ViewNameGenerator;
import com.telsaria.studio.backend.enums.EnumProvider;
import com.telsaria.studio.backend.listener.EntityListenerFactory;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.backend.platform.ServerManager;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.sd.template.ScreenGenerator;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.DataChangedEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EntitySnapshot;
import com.telsaria.studio.common.events.EnumChangedEvent;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.ModelItemsChangedEvent;
import com.telsaria.studio.common.events.NamedItemChangedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.ProjectReloadedEvent;
import com.telsaria.studio.common.events.RestQueryRemovedEvent;
import com.telsaria.studio.common.events.SelectItemEvent;
import com.telsaria.studio.common.events.TreeRefreshEvent;
import com.telsaria.studio.common.events.ViewCommitEvent;
import com.telsaria.studio.common.events.ViewDeleteEvent;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DbEntityMarker;
import com.telsaria.studio.common.model.EntityListenerModel;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SelectableModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.events.ModelChangedEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.entity.EntitySettingsWindow;
import com.telsaria.studio.ui.datamodel.rest.RestQueryPage;
import com.telsaria.studio.ui.ed.screens.ParentScreensSelectWindow;
import com.telsaria.studio.ui.viewproperties.ViewDesignPage;
import com.telsaria.studio.ui.generatemodel.GenerateModelPage;
import com.telsaria.studio.ui.enumdesign.EnumDesignPage;
import com.telsaria.studio.ui.listener.EntityListenerPage;
import com.telsaria.studio.ui.messages.MessagesEditor;
import com.telsaria.studio.ui.polymer.component.PolymerComponentPage;
import com.telsaria.studio.ui.sd.dialogs.TemplateCreateDialog;
import com.telsaria.studio.ui.tree.FilesystemTreeHelper;
import com.telsaria.studio.ui.tree.PackageItem;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Navigator panel for the data model, built on AbstractNavigatorContent, which supplies the tree,
 * the state page field, the enter, copy, delete and info actions and the edit, IDE and remove
 * buttons used here without being declared.
 */
public class DataModelNavigatorContent extends AbstractNavigatorContent {

    /**
     * Context-menu actions, created once in the constructor from localized captions; getActions
     * offers them per item type and handleAction matches the chosen one with equals.
     */
    private final Action browserAction;
    private final Action editorAction;
    private final Action newViewAction;
    private final Action createScreensAction;
    private final Action createListenerAction;
    private final Action createPolymerAction;
    private final Action createRestQueryAction;

    /**
     * addPopup starts disabled and is enabled only in onProjectReloaded; screenButton and
     * polymerButton are enabled per selection in updateButtons.
     */
    private PopupButton addPopup;
    private StudioButton screenButton;
    private StudioButton polymerButton;

    /**
     * Single worker thread, used here only by the update-database choice in checkDataStore;
     * destroy calls shutdownNow, which interrupts a running task and drops queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("EntitiesNavigatorContentExecutor").build());

    /**
     * Produces the unapplied-script map that generateModel inspects before it shows
     * GenerateModelPage.
     */
    final DbModelGenerator dbModelGenerator;

    /**
     * Queried in checkDataStore for database availability and required tables; its SQLException
     * ends up as a tray notification.
     */
    private final DbChecker dbChecker;

    private EntityProvider entityProvider;
    private EnumProvider enumProvider;
    private ViewFactory viewFactory;
    private PluginManager pluginManager;
    private DbUpdateGenerator dbUpdateGenerator;
    private AppComponentsPanel appComponentsPanel;
    private ActionRegistry actionRegistry;
    private ActionGuard actionGuard;
    private EntityListenerFactory listenerFactory;
    /**
     * Its running flag is set to false before the model is regenerated after a database update
     * choice.
     */
    private final ServerManager serverManager;
    /**
     * The project's CoreModuleDependencies item, resolved once in the constructor; configureItem
     * uses it to turn enum references into files.
     */
    private Module module;

    /**
     * Stores the collaborators, builds the context-menu actions, sets up the tree and adds the
     * bottom bar; refreshTree already runs here, so the tree is populated before the panel is
     * first shown.
     */
    public DataModelNavigatorContent(Project project, App app, DbModelGenerator dbModelGenerator, DbChecker dbChecker,
                                     PageNavigator controller, StudioBackend backend, Messages messages,
                                     EntityProvider entityProvider, EnumProvider enumProvider, ViewFactory viewFactory,
                                     EditorNavigator navigator, PluginManager pluginManager,
                                     DbUpdateGenerator dbUpdateGenerator, AppComponentsPanel appComponentsPanel,
                                     ActionRegistry actionRegistry, ActionGuard actionGuard, EntityListenerFactory listenerFactory,
                                     ServerManager serverManager) {
        super(project, app, controller, backend, messages, navigator);
        this.dbModelGenerator = dbModelGenerator;
        this.dbChecker = dbChecker;
        this.controller = controller;
        this.entityProvider = entityProvider;
        this.enumProvider = enumProvider;
        this.viewFactory = viewFactory;
        this.pluginManager = pluginManager;
        this.dbUpdateGenerator = dbUpdateGenerator;
        this.appComponentsPanel = appComponentsPanel;
        this.actionRegistry = actionRegistry;
        this.actionGuard = actionGuard;
        this.listenerFactory = listenerFactory;
        this.serverManager = serverManager;
        this.module = project.getItem(CoreModuleDependencies.class);

        // Each caption comes from messages, so the menu text follows the loaded message bundle
        // while the Action objects stay the same for the lifetime of the panel.
        browserAction = new Action(messages.get("DataModelNavigatorContent.goBrowser"));
        editorAction = new Action(messages.get("DataModelNavigatorContent.goEditor"));
        newViewAction = new Action(messages.get("DataModelNavigatorContent.newView"));
        createScreensAction = new Action(messages.get("DataModelNavigatorContent.createScreensButton"));
        createListenerAction = new Action(messages.get("DataModelNavigatorContent.createListenerAction"));
        createPolymerAction = new Action(messages.get("DataModelNavigatorContent.createPolymerUiComponent"));
        createRestQueryAction = new Action(messages.get("DataModelNavigatorContent.createRestQuery"));

        // The style generator receives this navigator and is installed before refreshTree, so the
        // first fill of the tree already renders with it.
        ComponentIds.setId(tree, "treeEntityNavigator");
        tree.setItemStyleGenerator(new ItemStyleGenerator(this));
        refreshTree();

        // The bottom bar with the database buttons and plugin area is added after the tree.
        addComponent(createBottomLayout());
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        backend.unregister(this);
        executor.shutdownNow();
    }

    /**
     * Builds the context menu for a tree item. Category nodes get an empty list, not even the
     * inherited actions. An entity gets new-view, plus REST query when the base project group
     * supports REST, only if it is not a mapped superclass and is persistent or embeddable;
     * listener creation depends on EntityHelper.canHaveListeners. Screen actions need
     * canCreateScreen to accept the entity or view. Example: an embeddable entity gets new-view
     * but no screen actions, because canCreateScreen rejects embeddables.
     */
    @Override
    protected List<Action> getActions(Object event) {
        if (event instanceof CategoryNode) {
            return Collections.emptyList();
        }
        List<Action> actions = super.getActions(event);
        boolean isView = event instanceof ViewItem;
        boolean isEntity = event instanceof EntityItem;
        if (isEntity) {
            EntityModel entity = ((EntityItem) event).getValue();

            if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                actions.add(newViewAction);
                if (PlatformFeatures.isRestSupported(model.getBaseProjectsGroup())) {
                    actions.add(createRestQueryAction);
                }
            }
            if (EntityHelper.canHaveListeners(entity))
                actions.add(createListenerAction);
        }
        if ((isEntity || isView) && canCreateScreen(event)) {
            actions.add(createScreensAction);
            // The polymer action additionally needs a polymer client project and is hidden in dev
            // mode.
            if (model.isPolymerClient() && !app.isDevMode()) {
                actions.add(createPolymerAction);
            }
            // Browse-screen and edit-screen lookups need an entity, so view items get only the
            // create actions.
            if (isEntity) {
                actions.add(browserAction);
                actions.add(editorAction);
            }
        }
        return actions;
    }

    /**
     * Dispatches a menu action. Enter, copy and delete run only when isEditable approves the item,
     * so an item already open in its design page is not reopened, copied or deleted from the menu.
     * Copy selects the item in the tree first, because the copy helpers read tree.getValue()
     * rather than the event.
     */
    @Override
    protected void handleAction(Action action, Object event) {
        if (action.equals(enterAction)) {
            if (isEditable(event))
                openItem(false, event);
        } else if (action.equals(copyAction)) {
            if (isEditable(event)) {
                tree.setValue(event);
                if (event instanceof EntityItem) {
                    copyEntity();
                } else if (event instanceof ViewItem) {
                    copyView();
                } else if (event instanceof EnumItem) {
                    copyEnum();
                } else if (event instanceof RestQueryItem) {
                    copyRestQuery();
                }
            }
        } else if (action.equals(deleteAction)) {
            if (isEditable(event))
                removeItem(event);
        } else if (action.equals(infoAction)) {
            configureItem(event);
        } else if (action.equals(editorAction)) {
            // The cast relies on getActions offering editorAction and browserAction only for
            // EntityItem events.
            EntityModel entity = ((EntityItem) event).getValue();
            openScreen(ControllerLookup.findEditorScreen(model.getScreens(), entity));
        } else if (action.equals(browserAction)) {
            EntityModel entity = ((EntityItem) event).getValue();
            openScreen(ControllerLookup.findBrowserScreen(model.getScreens(), entity));
        } else if (action.equals(newViewAction)) {
            // Uses tree.getValue() instead of the event argument, so the new view is based on
            // whatever item is currently selected in the tree.
            createView(true, tree.getValue());
        } else if (action.equals(createScreensAction)) {
            createScreens();
        } else if (action.equals(createListenerAction)) {
            // createListener reads the entity from tree.getValue(), so the clicked item is
            // selected first.
            tree.setValue(event);
            createListener();
        } else if (action.equals(createPolymerAction)) {
            createPolymerComponent();
        } else if (action.equals(createRestQueryAction)) {
            createRestQuery(true, tree.getValue());
        }
    }

    /**
     * A null screen means ControllerLookup found no standard browser or editor screen for the
     * entity; the user then gets a tray notification instead of an OpenScreenEvent.
     */
    private void openScreen(Screen screen) {
        if (screen != null) {
            backend.post(new OpenScreenEvent(screen));
        } else {
            app.showTrayNotification(messages.get("DataModelNavigatorContent.standardScreenNotFound"));
        }
    }

    /**
     * Looks up the tree item for the model object, lets FilesystemTreeHelper select it, then makes
     * it the tree value; the other select methods follow the same three steps.
     */
    public void selectView(View view) {
        Object viewItem = findItem(view);
        FilesystemTreeHelper.select(tree, viewItem);
        tree.setValue(viewItem);
    }

    public void selectEntity(EntityModel entity) {
        Object entityItem = findItem(entity);
        FilesystemTreeHelper.select(tree, entityItem);
        tree.setValue(entityItem);
    }

    /**
     * Unlike the other select methods, returns false and leaves the tree untouched when no
     * messages item matches the path.
     */
    public boolean selectPath(Path path) {
        Object entityItem = findPathItem(path);
        if (entityItem == null)
            return false;
        FilesystemTreeHelper.select(tree, entityItem);
        tree.setValue(entityItem);
        return true;
    }

    public void selectEnum(EnumDescriptor descriptor) {
        Object entityItem = findItem(descriptor);
        FilesystemTreeHelper.select(tree, entityItem);
        tree.setValue(entityItem);
    }

    public void selectRestQuery(NamedItem query) {
        Object queryItem = findItem(query);
        FilesystemTreeHelper.select(tree, queryItem);
        tree.setValue(queryItem);
    }

    /**
     * Scans all tree item ids, comparing only MessagesItem values against the path with
     * Objects.equals; returns the first match, or null when none matches.
     */
    @Nullable
    private Object findPathItem(Path path) {
        for (Object i : tree.getItemIds()) {
            if (i instanceof MessagesItem) {
                if (Objects.equals(((MessagesItem) i).getValue(), path)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the whole container with a new EntityTreeContainer built from the current model
     * instead of removing items one by one.
     */
    @Override
    protected void clearItems() {
        EntityTreeContainer treeData = new EntityTreeContainer(model);
        tree.setContainerDataSource(treeData);
    }

    /**
     * Expands only the given item; its ancestors are not expanded here.
     */
    @Override
    protected void expandToItem(Object item) {
        tree.expandItem(item);
    }

    /**
     * Puts the Add popup first in the inherited button row (index 0). Its vertical menu holds
     * create entries for entity, enum, view, optionally REST query, screen and polymer component;
     * each click acts on the current tree selection and then closes the popup.
     */
    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        addPopup = new PopupButton(messages.get(MessageKeys.ADD_CAPTION));
        addPopup.addStyleName("borderless");
        addPopup.addStyleName("popup-indicator-less");
        addPopup.setIcon(Icons.ADD);
        // Kept disabled until the first ProjectReloadedEvent, so nothing can be created from this
        // menu before then.
        addPopup.setEnabled(false);
        buttonsLayout.addComponent(addPopup, 0);

        VerticalLayout createLayout = new VerticalLayout();
        createLayout.setWidth("100%");
        addPopup.setContent(createLayout);

        Button createEntityBtn = new StudioButton(messages.get("DataModelNavigatorContent.newEntity"));
        ComponentIds.setId(createEntityBtn, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        createEntityBtn.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        createEntityBtn.addStyleName("borderless");
        createEntityBtn.setIcon(Icons.ENTITY);
        // The intersection cast makes the lambda Serializable, which Vaadin needs for components
        // it keeps in the session; the other click handlers below use the same cast.
        createEntityBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            createEntity(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        createLayout.addComponent(createEntityBtn);

        Button createEnumBtn = new StudioButton(messages.get("DataModelNavigatorContent.newEnum"));
        createEnumBtn.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        createEnumBtn.addStyleName("borderless");
        createEnumBtn.setIcon(Icons.ENUM);
        createEnumBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            createEnum(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        createLayout.addComponent(createEnumBtn);

        Button createViewBtn = new StudioButton(messages.get("DataModelNavigatorContent.view"));
        ComponentIds.setId(createViewBtn, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        createViewBtn.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        createViewBtn.addStyleName("borderless");
        createViewBtn.setIcon(Icons.VIEW);
        createViewBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            createView(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        createLayout.addComponent(createViewBtn);

        // Whether the REST query entry exists is decided once, when the layout is built.
        if (PlatformFeatures.isRestSupported(model.getBaseProjectsGroup())) {
            Button createRestQueryBtn = new StudioButton(messages.get("DataModelNavigatorContent.restQuery"));
            createRestQueryBtn.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            createRestQueryBtn.addStyleName("borderless");
            createRestQueryBtn.setIcon(Icons.XML);
            createRestQueryBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                createRestQuery(true, tree.getValue());
                addPopup.setPopupVisible(false);
            });
            createLayout.addComponent(createRestQueryBtn);
        }

        // Starts disabled; updateButtons enables it together with the polymer entry whenever
        // canCreateScreen accepts the selection.
        screenButton = new StudioButton(messages.get("DataModelNavigatorContent.screen"));
        screenButton.setEnabled(false);
        screenButton.setIcon(Icons.XML);
        screenButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        screenButton.addStyleName("borderless");
        screenButton.addClickListener((Button.ClickListener & Serializable) event -> {
            createScreens();
            addPopup.setPopupVisible(false);
        });
        createLayout.addComponent(screenButton);

        polymerButton = new StudioButton(messages.get("DataModelNavigatorContent.polymerComponent"));
        polymerButton.setEnabled(false);
        // Visibility follows the project's polymer client flag here and is updated again by
        // onModelChanged when polymerClient changes.
        polymerButton.setVisible(model.isPolymerClient());
        polymerButton.setIcon(Icons.XML);
        polymerButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        polymerButton.addStyleName("borderless");
        polymerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            createPolymerComponent();
            addPopup.setPopupVisible(false);
        });
        createLayout.addComponent(polymerButton);

        ComponentIds.setId(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");

        return buttonsLayout;
    }

    /**
     * Builds a two-column, one-row grid: column 0 holds the database update button supplied by
     * dbUpdateGenerator, column 1 the generate-model link. The grid is wrapped in a vertical
     * panel, and that panel is registered with actionRegistry under entitiesNavigatorAction
     * together with a PanelExtensionListener that receives it.
     */
    private Layout createBottomLayout() {
        GridLayout grid = new GridLayout(2, 1);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Button btn = dbUpdateGenerator.createUpdatesButton();
        btn.setHeight("26px");
        btn.setWidthUndefined();
        ComponentIds.setId(btn, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");
        grid.addComponent(btn, 0, 0);

        btn = new StudioButton(messages.get("DataModelNavigatorContent.generateModelFromDb"));
        btn.setWidthUndefined();
        btn.setHeight("26px");
        btn.setStyleName("link");
        // The generate-model link is disabled in dev mode; its enabled state is fixed when the bar
        // is built.
        btn.setEnabled(!app.isDevMode());
        btn.addClickListener(new GenerateModelListener(this, app, "6.1.0"));
        grid.addComponent(btn, 1, 0);

        VerticalLayout panel = new VerticalLayout();
        panel.addComponent(grid);
        actionRegistry.register("entitiesNavigatorAction", new PanelExtensionListener(this, panel));

        return panel;
    }

    /**
     * Resolves the entity from the selected entity or view item and returns silently for anything
     * else, or when appComponentsPanel.confirmLeave refuses. If that entity is open in
     * EntityDesignPage, only a notification is shown. Otherwise a TemplateCreateDialog is filled
     * with a web template and a view, and for a replace-parent entity whose parent already has
     * template screens the user first picks parent screens in ParentScreensSelectWindow.
     */
    private void createScreens() {
        if (!appComponentsPanel.confirmLeave(true)) return;

        Object event = tree.getValue();
        EntityModel entity;

        if (event instanceof EntityItem) {
            entity = ((EntityItem) event).getValue();
        } else if (event instanceof ViewItem) {
            entity = ((ViewItem) event).getValue().getEntity();
        } else {
            return;
        }

        ViewContent currentPage = controller.getCurrentPage();
        // The open entity is recognised by fully qualified name, not by object identity.
        if (currentPage != null && currentPage instanceof EntityDesignPage
                && ((EntityDesignPage) currentPage).getEditedItem().getFqn().equals(entity.getFqn())) {
            app.showTrayNotificationWithDescription(
                    messages.get("EntityDesignPage.closeTitle"),
                    messages.get("DataModelNavigatorContent.entityPageIsOpen"));
        } else {
            // A selected view is used as is; for an entity selection its _local view is passed.
            View view = (event instanceof ViewItem) ? ((ViewItem) event).getValue() : entity.findView("_local");

            TemplateCreateDialog screenPage = app.getBean(TemplateCreateDialog.class);
            screenPage.showTemplate(model.getItem(ApplicationMenu.class), ScreenGenerator.createTemplate(model, entity, "web"), entity, view);
            // When parent template screens exist, the selection window is shown and the return
            // skips controller.showPage, so the dialog is shown only from that window.
            if (entity.isReplaceParent()) {
                Set<Screen> screens = findTemplateScreens(entity);
                if (!screens.isEmpty()) {
                    ParentScreensSelectWindow window = new ParentScreensSelectWindow(screens, model, entity, app, screenPage);
                    app.showDialog(window);
                    return;
                }
            }
            controller.showPage(screenPage);
        }
    }

    /**
     * Returns the item edited on the current page, only for entity and enum design pages; any
     * other page gives null. With withCare set, a page whose item has been renamed also gives
     * null, so callers get nothing rather than an item whose name changed on that page.
     */
    @Nullable
    protected SelectableModel getSelectedModel(boolean withCare) {
        ViewContent page = controller.getCurrentPage();
        if (page instanceof EntityDesignPage) {
            if (withCare && ((EntityDesignPage) page).isRenamed())
                return null;
            return ((EntityDesignPage) page).getEditedItem();
        } else if (page instanceof EnumDesignPage) {
            if (withCare && ((EnumDesignPage) page).isRenamed())
                return null;
            return ((EnumDesignPage) page).getEditedItem();
        }
        return null;
    }

    /**
     * Collects template-based screens from every project whose id contains "$" + parent class name
     * + "."; for parent class Customer the prefix is $Customer., which matches an id like
     * x$Customer.browse. Each project's matches are sorted by id and appended to a LinkedHashSet,
     * so order is per project and repeats are dropped. Needs a non-null parent; createScreens
     * calls it only for replace-parent entities.
     */
    private Set<Screen> findTemplateScreens(EntityModel entity) {
        Set<Screen> screens = new LinkedHashSet<>();
        String prefix = "$" + entity.getParent().getClassName() + ".";
        model.getAllProjects().forEach(n ->
                n.getScreens().stream()
                        .filter(screen -> screen.getId().contains(prefix) && screen.isBasedOnTemplate())
                        .sorted((o1, o2) -> ObjectUtils.compare(o1.getId(), o2.getId()))
                        .forEach(screen -> screens.add(screen)));
        return screens;
    }

    /**
     * Builds a new listener for the selected entity. The class name is the entity class name plus
     * EntityListener and the bean name is namespace + "_" + that; namespace app and entity Order
     * give OrderEntityListener and app_OrderEntityListener. A mapped superclass becomes the entity
     * type but is not added to the use-for list. The page loads the listener as new and its
     * use-for-entities control is disabled before it is shown.
     */
    private void createListener() {
        EntityModel target = ((EntityItem) tree.getValue()).getValue();

        EntityListenerPage page = app.getBean(EntityListenerPage.class);
        EntityListenerModel listener = listenerFactory.create("");
        listener.setClassName(target.getClassName() + "EntityListener");
        listener.setBeanName(model.getNamespace() + "_" + listener.getClassName());
        listener.setEntityType(target);
        if (!target.isMappedSuperclass())
            listener.getUseForEntities().add(target);
        page.load(listener, true);
        page.disableUseForEntities(true);
        controller.showPage(page);
    }

    /**
     * Entity copying is handed to CopyEntityDialog; unlike views, enums and queries, no copy name
     * is chosen here.
     */
    private void copyEntity() {
        EntityModel entity = ((EntityItem) tree.getValue()).getValue();
        CopyEntityDialog copyEntity = new CopyEntityDialog(app, messages.get("CopiedEntityWindow.caption"), model, entity);
        app.showDialog(copyEntity);
    }

    /**
     * The copy gets a unique name and is opened as new; this method does not add it to
     * model.getViews().
     */
    private void copyView() {
        View view = ((ViewItem) tree.getValue()).getValue();
        View newView = new View().copyFrom(view);
        newView.setName(uniqueViewName(view.getName()));
        openView(newView, true);
    }

    /**
     * Tries name-copy, then name-copy1, name-copy2 and so on until viewNameExists is false; with
     * browse-copy and browse-copy1 taken, browse-copy2 is returned. Names are compared against
     * every view in the model, whatever its entity.
     */
    private String uniqueViewName(String name) {
        final String copy = "-copy";
        String viewName = name + copy;
        int i = 1;
        while (viewNameExists(viewName)) {
            viewName = name + copy + (i++);
        }
        return viewName;
    }

    private boolean viewNameExists(String name) {
        for (View view : model.getViews()) {
            if (name.equals(view.getName()))
                return true;
        }
        return false;
    }

    private void copyEnum() {
        EnumDescriptor enumItem = ((EnumItem) tree.getValue()).getValue();
        EnumDescriptor copy = new EnumDescriptor().copyFrom(enumItem);
        copy.setClassName(uniqueEnumName(enumItem.getClassName()));
        openEnum(copy, true);
    }

    /**
     * Same scheme with a Copy suffix and no separator: Status gives StatusCopy, then StatusCopy1
     * and so on; uniqueness is checked by class name only across model.getEnums().
     */
    private String uniqueEnumName(String name) {
        final String copy = "Copy";
        String enumName = name + copy;
        int i = 1;
        while (enumNameExists(enumName)) {
            enumName = name + copy + (i++);
        }
        return enumName;
    }

    private boolean enumNameExists(String name) {
        for (EnumDescriptor enumItem : model.getEnums()) {
            if (name.equals(enumItem.getClassName()))
                return true;
        }
        return false;
    }

    private void copyRestQuery() {
        NamedItem query = ((RestQueryItem) tree.getValue()).getValue();
        NamedItem newQuery = new NamedItem().copyFrom(query);
        newQuery.setName(uniqueRestQueryName(query.getName()));
        openRestQuery(newQuery, true);
    }

    /**
     * Same -copy, -copy1, ... scheme as views, checked against model.getRestQueries().
     */
    private String uniqueRestQueryName(String name) {
        final String copy = "-copy";
        String queryName = name + copy;
        int i = 1;
        while (restQueryNameExists(queryName)) {
            queryName = name + copy + (i++);
        }
        return queryName;
    }

    private boolean restQueryNameExists(String name) {
        for (NamedItem item : model.getRestQueries()) {
            if (name.equals(item.getName()))
                return true;
        }
        return false;
    }

    /**
     * Returns true only when generation can start now; stores that are not DbEntityMarker skip
     * both checks. A missing database shows a single generate-DB option with no callback; missing
     * required tables offer update or cancel. An SQLException from either check is shown as a tray
     * notification and counts as failure.
     */
    private boolean checkDataStore(DataStore dataStore) {
        try {
            if (dataStore instanceof DbEntityMarker && !dbChecker.isDbAvailable()) {
                app.showOptionsDialog(messages.get("ToolsPanel.warning.title"), messages.get("DataModelNavigatorContent.dbNotExist.msg"),
                        new String[]{messages.get(MessageKeys.GENERATE_DB)}, null);
                return false;
            }
            if (dataStore instanceof DbEntityMarker && !dbChecker.hasRequiredTables(model.getAllProjects())) {
                app.showOptionsDialog(messages.get("ToolsPanel.warning.title"), messages.get("DataModelNavigatorContent.requiredTableNotExist.msg"),
                        new String[]{messages.get("ToolsPanel.updateDb"), messages.get(MessageKeys.CANCEL)}, choice -> {
                            // Choice 0 is the update option. The work leaves the UI thread on the
                            // executor, stops the server and then re-enters the UI with
                            // accessSynchronously, which Vaadin needs before a worker thread may
                            // touch components.
                            if (choice == 0) {
                                executor.execute(() -> {
                                    serverManager.setRunning(false);
                                    app.accessSynchronously(() -> generateModel(dataStore));
                                });
                            }
                        });
                return false;
            }
            return true;
        } catch (SQLException e) {
            app.showTrayNotification("SQLException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pairs the checks with generation; when checkDataStore returns false, either nothing happens
     * or the dialog callback schedules generation itself.
     */
    private void checkAndGenerate(DataStore dataStore) {
        if (!checkDataStore(dataStore))
            return;
        generateModel(dataStore);
    }

    /**
     * Runs dbModelGenerator.generate, which returns unapplied scripts keyed by file name. An
     * IOException ends with a notification and no page. With no unapplied scripts
     * GenerateModelPage is shown directly; otherwise an HTML list of the file names is shown with
     * three options, handled by UnappliedScriptsListener, which receives the page, the scripts and
     * the data store.
     */
    private void generateModel(DataStore dataStore) {
        GenerateModelPage page = app.getBean(GenerateModelPage.class);
        Map<String, String> unappliedScripts;
        try {
            unappliedScripts = dbModelGenerator.generate(dataStore);
        } catch (IOException e) {
            app.showTrayNotificationWithDescription("IOException", e.getMessage());
            return;
        }
        // The data store is set before either branch, so the page has it whether it is shown now
        // or later from the listener.
        page.setDataStore(dataStore);
        if (unappliedScripts.isEmpty()) {
            controller.showPage(page);
        } else {
            StringBuilder msg = new StringBuilder(messages.get("UnappliedScripts.message"));
            msg.append("<ul>");
            for (String fileName : unappliedScripts.keySet())
                msg.append("<li>").append(fileName).append("</li>");
            msg.append("</ul>");
            app.showOptionsDialog(messages.get("UnappliedScripts.title"), msg.toString(), new String[]{
                    "Show scripts", "Generate model again", "Cancel"
            }, new UnappliedScriptsListener(this, page, unappliedScripts, dataStore));
        }
    }

    /**
     * Adds one link button per plugin extension registered under entitiesNavigatorAction,
     * captioned by the extension and wired to PluginActionClickListener; null entries from
     * pluginManager are skipped.
     */
    private void addPluginButtons(VerticalLayout panel) {
        for (EntitiesNavigatorAction action : pluginManager.getExtensions(app, "entitiesNavigatorAction")) {
            if (action != null) {
                Button btn = new StudioButton();
                btn.setCaption(action.getCaption());
                btn.setStyleName("link");
                btn.addClickListener(new PluginActionClickListener(this, action));
                panel.addComponent(btn);
            }
        }
    }

    @Override
    protected void configureItem(Object event) {
        if (event instanceof EntityItem) {
            EntityModel entity = ((EntityItem) event).getValue();
            context.openInEditor(entity.getModule().getFile(entity.getReference()), 0);
        } else if (event instanceof ViewItem) {
            View view = ((ViewItem) event).getValue();
            ViewConfig viewConfig = view.getViewConfig();
            context.openInEditor(viewConfig.getRealPath(), findViewLine(view, viewConfig.getRealPath()));
        } else if (event instanceof MessagesItem) {
            Path fileReference = ((MessagesItem) event).getFile();
            context.openInEditor(fileReference, 0);
        } else if (event instanceof EnumItem) {
            EnumDescriptor descriptor = ((EnumItem) event).getValue();
            // Enum files are resolved through the core module field, while entities use their own
            // module.
            context.openInEditor(module.getFile(descriptor.getReference()), 0);
        } else if (event instanceof RestQueryItem) {
            NamedItem query = ((RestQueryItem) event).getValue();
            RestQueryConfig restQueryConfig = query.getRestQueryConfig();
            context.openInEditor(restQueryConfig.getRealPath(), findQueryLine(query, restQueryConfig.getRealPath()));
        } else if (event == null) {
            SelectableModel item = getSelectedModel(true);
            if (item instanceof EntityModel) {
                EntityModel entity = (EntityModel) item;
                context.openInEditor(entity.getModule().getFile(entity.getReference()), 0);
            } else if (item instanceof EnumDescriptor) {
                EnumDescriptor descriptor = (EnumDescriptor) item;
                context.openInEditor(module.getFile(descriptor.getReference()), 0);
            } else if (state instanceof ViewDesignPage) {
                View view = ((ViewDesignPage) state).getEditedItem();
                ViewConfig viewConfig = view.getViewConfig();
                context.openInEditor(viewConfig.getRealPath(), findViewLine(view, viewConfig.getRealPath()));
            } else if (state instanceof MessagesEditor) {
                Path fileReference = ((MessagesEditor) state).getEditedItem();
                // The messages editor edits a directory, so the main messages file name is
                // resolved inside it.
                context.openInEditor(fileReference.resolve(Messages.getMainMessagesFileName()), 0);
            } else if (state instanceof RestQueryPage) {
                NamedItem query = ((RestQueryPage) state).getEditedItem();
                RestQueryConfig restQueryConfig = query.getRestQueryConfig();
                context.openInEditor(restQueryConfig.getRealPath(), findQueryLine(query, restQueryConfig.getRealPath()));
            }
        }
    }

    /**
     * Returns the line of the view declaration in an XML file, or 0 when an argument is null or
     * anything throws. The pattern accepts class= (fully qualified name) or entity= (entity name)
     * before or after name=, within one <view ...> tag. A $ in the entity name is escaped because
     * the name becomes part of a regular expression.
     */
    public static int findViewLine(View view, Path file) {
        if (view == null || file == null) return 0;
        try {
            String className = view.getEntity().getFqn();
            String entityName = view.getEntity().getName().replace("$", "\\$");
            String viewName = view.getName();
            String regex = String.format("(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")|" +
                            "(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")",
                    className, viewName, entityName);
            return findPatternLine(file, regex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same search for a <query ...> tag, with name= and entity= in either order; null arguments or
     * any exception give 0.
     */
    public static int findQueryLine(NamedItem query, Path file) {
        if (query == null || file == null) return 0;
        try {
            String queryName = query.getName();
            String entityName = query.getEntity().getName().replace("$", "\\$");
            String regex = String.format("(<query[^>]+name=\"%1$s\"[^>]+entity=\"%2$s\")|(<query[^>]+entity=\"%2$s\"[^>]+name=\"%1$s\")",
                    queryName, entityName);
            return findPatternLine(file, regex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Open requests for message items ignore the create flag; unknown item types do nothing.
     */
    @Override
    protected void openItem(boolean create, Object event) {
        if (event instanceof EntityItem) {
            createEntity(create, event);
        } else if (event instanceof ViewItem) {
            createView(create, event);
        } else if (event instanceof MessagesItem) {
            openResource(event);
        } else if (event instanceof EnumItem) {
            createEnum(create, event);
        } else if (event instanceof RestQueryItem) {
            createRestQuery(create, event);
        }
    }

    /**
     * With create false, only an entity item does anything: it opens in EntityDesignPage. With
     * create true, and only when actionGuard allows it, entityProvider supplies a new entity in
     * the package of the selected item, and a modal EntitySettingsWindow shows it;
     * EntityWindowCloseListener handles what follows the window.
     */
    public void createEntity(boolean create, Object event) {
        if (create) {
            if (!actionGuard.isAllowed())
                return;

            EntityModel entity;
            if (event instanceof PackageItem) {
                EntityTreeContainer treeData = (EntityTreeContainer) tree.getContainerDataSource();
                Object parentItem = treeData.getParent(event);
                while (treeData.getParent(parentItem) != null) {
                    parentItem = treeData.getParent(parentItem);
                }

                PackageItem group = ((PackageItem) event);
                // A package item supplies its own package name; the next branches take the package
                // from the owning entity or package item.
                entity = entityProvider.getEntity(group.getPackageName());
            } else if (event instanceof EntityItem) {
                entity = entityProvider.getEntity(((EntityItem) event).getPackageItem().getPackageName());
            } else if (event instanceof ViewItem) {
                entity = entityProvider.getEntity(((ViewItem) event).getEntityItem().getPackageItem().getPackageName());
            } else if (event instanceof MessagesItem) {
                entity = entityProvider.getEntity(((MessagesItem) event).getPackageItem().getPackageName());
            } else {
                entity = entityProvider.getEntity("");
            }
            EntitySettingsWindow settingsWindow = new EntitySettingsWindow(messages, app, entity, model, true);
            settingsWindow.addCloseListener(new EntityWindowCloseListener(this));
            settingsWindow.setModal(true);
            app.addWindow(settingsWindow);
        } else {
            if (event instanceof EntityItem) {
                EntityModel entity = ((EntityItem) event).getValue();
                openEntity(entity, false);
            }
        }
    }

    /**
     * Create mode derives a new view: from a persistent or embeddable entity that is not a mapped
     * superclass, with a generated name and _local as parent; from a view, a factory-made view of
     * the same entity that extends the selected one. Any other selection falls back to an
     * entity-less new-view extending _local. Open mode accepts only view items; otherwise view
     * stays null and openView does nothing.
     */
    public void createView(boolean create, Object event) {
        View view = null;

        if (create) {
            if (event instanceof EntityItem) {
                EntityModel entity = ((EntityItem) event).getValue();

                if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                    view = new View();
                    view.setName(ViewNameGenerator.generate(entity, "view"));
                    view.setEntity(entity);
                    view.setParentName("_local");
                }
            } else if (event instanceof ViewItem) {
                View parent = ((ViewItem) event).getValue();
                view = viewFactory.createView(parent.getEntity());
                view.setName(ViewNameGenerator.generate(parent.getEntity(), "view"));
                view.setEntity(parent.getEntity());
                view.setParentName(parent.getName());
            }

            if (view == null) {
                view = new View();
                view.setName("new-view");
                view.setParentName("_local");
            }
        } else {
            if (event instanceof ViewItem) {
                view = ((ViewItem) event).getValue();
            }
        }

        openView(view, create);
    }

    private void openResource(Object event) {
        if (event instanceof MessagesItem) {
            Path fileReference = ((MessagesItem) event).getValue();
            openMessages(fileReference);
        }
    }

    /**
     * Create mode gets a new descriptor from enumProvider in the package of the selected package
     * or enum; open mode needs an EnumItem, otherwise the descriptor stays null and openEnum
     * ignores it.
     */
    public void createEnum(boolean create, Object event) {
        EnumDescriptor enumDescriptor = null;

        if (create) {
            if (event instanceof PackageItem) {
                PackageItem group = ((PackageItem) event);
                enumDescriptor = enumProvider.getEnum(group.getPackageName());
            } else if (event instanceof EnumItem) {
                EnumDescriptor parent = ((EnumItem) event).getValue();
                enumDescriptor = enumProvider.getEnum(parent.getPackageName());
            } else {
                enumDescriptor = enumProvider.getEnum("");
            }
        } else {
            if (event instanceof EnumItem) {
                enumDescriptor = ((EnumItem) event).getValue();
            }
        }

        openEnum(enumDescriptor, create);
    }

    /**
     * A new query is tied to the selected entity when it passes the same persistent-or-embeddable
     * test as views, named by EntityHelper.generateQueryName; otherwise it is an entity-less query
     * named new-query. Open mode works only for a RestQueryItem.
     */
    public void createRestQuery(boolean create, Object event) {
        NamedItem query = null;
        if (create) {
            if (event instanceof EntityItem) {
                EntityModel entity = ((EntityItem) event).getValue();

                if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                    query = new NamedItem();
                    query.setName(EntityHelper.generateQueryName(entity, model));
                    query.setEntity(entity);
                }
            }

            if (query == null) {
                query = new NamedItem();
                query.setName("new-query");
            }
        } else {
            if (event instanceof RestQueryItem) {
                query = ((RestQueryItem) event).getValue();
            }
        }
        openRestQuery(query, create);
    }

    /**
     * Existing entities are refreshed through entityProvider before loading, new ones are not;
     * null is ignored.
     */
    public void openEntity(EntityModel entity, boolean isNew) {
        if (entity != null) {
            if (!isNew) {
                entityProvider.refresh(entity);
            }
            EntityDesignPage entityPage = app.getBean(EntityDesignPage.class);
            entityPage.load(entity, isNew);
            controller.showPage(entityPage);
        }
    }

    /**
     * The page is shown only when loadView returns true; false leaves the current page in place.
     */
    public void openView(View view, boolean isNew) {
        if (view != null) {
            ViewDesignPage viewPage = app.getBean(ViewDesignPage.class);
            if (viewPage.loadView(view, isNew, false)) {
                controller.showPage(viewPage);
            }
        }
    }

    /**
     * The path is the messages directory, not a single file.
     */
    public void openMessages(Path path) {
        if (path != null) {
            MessagesEditor messagesEditor = app.getBean(MessagesEditor.class);
            messagesEditor.setMessagesDir(path);
            controller.showPage(messagesEditor);
        }
    }

    public void openEnum(EnumDescriptor descriptor, boolean isNew) {
        if (descriptor != null) {
            if (!isNew) {
                enumProvider.refresh(descriptor);
            }
            EnumDesignPage page = app.getBean(EnumDesignPage.class);
            page.loadEnum(descriptor, isNew);
            controller.showPage(page);
        }
    }

    public void openRestQuery(NamedItem query, boolean isNew) {
        if (query != null) {
            RestQueryPage queryPage = app.getBean(RestQueryPage.class);
            queryPage.loadQuery(query, isNew);
            controller.showPage(queryPage);
        }
    }

    /**
     * True only outside dev mode, for entity or view items whose entity is non-null, not
     * embeddable, not a mapped superclass and not abstract. For a view item the entity comes from
     * its parent EntityItem, not from the view. A view of an abstract entity therefore gives
     * false.
     */
    private boolean canCreateScreen(Object item) {
        if (item instanceof EntityItem || item instanceof ViewItem) {
            EntityModel entity = ((item instanceof EntityItem) ? (EntityItem) item : ((ViewItem) item).getEntityItem()).getValue();
            return entity != null && !app.isDevMode() && !entity.isEmbeddable() && !entity.isMappedSuperclass() && !entity.isAbstractClass();
        }
        return false;
    }

    /**
     * Only narrows the inherited states: the IDE button turns off for category nodes and the
     * remove button for message items, and neither is turned on here. The screen and polymer
     * entries follow canCreateScreen for the current selection.
     */
    @Override
    protected void updateButtons() {
        super.updateButtons();
        Object event = tree.getValue();
        ideButton.setEnabled(ideButton.isEnabled() && !(event instanceof CategoryNode));
        removeButton.setEnabled(removeButton.isEnabled() && !(event instanceof MessagesItem));
        boolean enableScreenEditor = canCreateScreen(event);
        screenButton.setEnabled(enableScreenEditor);
        polymerButton.setEnabled(enableScreenEditor);
    }

    /**
     * Entities and views first pass a usage check that shows its own dialog and blocks removal.
     * Enums and REST queries go straight to confirmation; the enum usage check runs only after
     * confirming, in removeEnum. Message items and other types do nothing.
     */
    @Override
    protected void removeItem(Object event) {
        if (event instanceof EntityItem) {
            EntityModel entity = ((EntityItem) event).getValue();

            if (!isEntityInUse(entity)) {
                String confirageMessage = messages.get("DataModelNavigatorContent.removeConfirm", entity.getName());
                // Imported entities that have a table get a confirmation text that also names the
                // table.
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable()))
                    confirageMessage = messages.get("DataModelNavigatorContent.removeImportedEntityConfirm", entity.getName(), entity.getTable());
                app.showConfirmDialog(confirageMessage, new EntityRemoveListener(this, entity));
            }
        } else if (event instanceof ViewItem) {
            View view = ((ViewItem) event).getValue();

            if (!isViewInUse(view)) {
                app.showConfirmDialog(messages.get("DataModelNavigatorContent.removeViewConfirm", view.getName()), new ViewCloseHandler(this, view));
            }
        } else if (event instanceof EnumItem) {
            EnumDescriptor enumItem = ((EnumItem) event).getValue();

            app.showConfirmDialog(messages.get("DataModelNavigatorContent.removeEnumConfirm", enumItem.getClassName()), new EnumCloseHandler(this, enumItem));

        } else if (event instanceof RestQueryItem) {
            NamedItem query = ((RestQueryItem) event).getValue();

            app.showConfirmDialog(messages.get("DataModelNavigatorContent.removeRestQueryConfirm", query.getName()), confirmed -> {
                if (confirmed) {
                    removeRestQuery(query);
                }
            });

        }
    }

    /**
     * The change event is built from the model before the removal and fired after it, and
     * onModelChanged reacts to it when entities changed; EntityRemovedEvent is posted in between.
     */
    private void removeEntity(EntityModel entity) {
        ProjectChangedEvent trigger = new ProjectChangedEvent(model, this);
        model.getEntities().remove(entity);
        backend.post(new EntityRemovedEvent(entity, this));
        trigger.fire(backend);
        backend.post(new NotificationEvent(messages.get("LocalHistory.removeObject", "entity", entity.getFqn())));
    }

    private void removeView(View view) {
        ProjectChangedEvent trigger = new ProjectChangedEvent(model, this);
        model.getViews().remove(view);
        // The view is removed from both the project list and its entity's own list.
        view.getEntity().getViews().remove(view);
        backend.post(new ViewDeleteEvent(view, this));
        trigger.fire(backend);
        backend.post(new NotificationEvent(messages.get("LocalHistory.removeObject", "view", view.getReference())));
    }

    /**
     * Refuses removal while any entity has an enum attribute whose type class name equals the
     * descriptor's, listing those entities once each, sorted, with lines joined by newlines rather
     * than HTML. Otherwise EnumRemovedEvent is posted before the change event is built, unlike the
     * other removals, and the enum is removed, the change fired and a notification posted.
     */
    private void removeEnum(EnumDescriptor descriptor) {
        List<String> usedEntities = new ArrayList<>();
        for (EntityModel entity : model.getEntities()) {
            for (Attribute attribute : entity.getAllAttributes()) {
                if (attribute.isEnum()
                        && attribute.getType().getClassName().equals(descriptor.getClassName())) {
                    if (!usedEntities.contains(entity.toString())) {
                        usedEntities.add(entity.toString());
                    }
                }
            }
        }

        if (!usedEntities.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append(messages.get("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute")).append("\n");
            Collections.sort(usedEntities);
            for (String entityName : usedEntities) {
                message.append(entityName).append("\n");
            }

            Dialogs.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveEnumTitle"), message.toString());
            return;
        }

        backend.post(new EnumRemovedEvent(descriptor, this));
        ProjectChangedEvent trigger = new ProjectChangedEvent(model, this);
        model.getEnums().remove(descriptor);
        trigger.fire(backend);
        backend.post(new NotificationEvent(messages.get("LocalHistory.removeObject", "enum", descriptor.getFqn())));
    }

    private void removeRestQuery(NamedItem query) {
        ProjectChangedEvent trigger = new ProjectChangedEvent(model, this);
        model.getRestQueries().remove(query);
        backend.post(new RestQueryRemovedEvent(query, this));
        trigger.fire(backend);
        backend.post(new NotificationEvent(messages.get("LocalHistory.removeObject", "REST query", query.getReference())));
    }

    /**
     * Returns true after showing one dialog that lists every blocking reason: entities naming this
     * one as parent, entities with attributes of this type, listeners bound to its FQN, related
     * screens reported by isUsedByScreens, and entities using it in a primary key. The entity
     * itself is skipped, so a self-reference does not block removal.
     */
    private boolean isEntityInUse(EntityModel entity) {
        // find entities in which the specified entity is used as a parent
        List<String> usedEntities = new ArrayList<>();
        // find entities with attributes of this entity type
        List<String> entitiesUsedInAttribute = new ArrayList<>();
        for (EntityModel e : model.getEntities()) {
            if (e == entity)
                continue;
            // Parent and attribute matches compare class names, not identity or FQN; each using
            // entity is listed once.
            if (e.getParent() != null && entity.getClassName().equals(e.getParent().getClassName())) {
                if (!usedEntities.contains(e.toString())) {
                    usedEntities.add(e.toString());
                }
            }
            for (Attribute a : e.getAllAttributes()) {
                if (a.isClass() && entity.getClassName().equals(a.getType().getClassName())) {
                    if (!entitiesUsedInAttribute.contains(e.toString())) {
                        entitiesUsedInAttribute.add(e.toString());
                    }
                }
            }
        }

        // find entity listeners that use the specified entity
        Set<EntityListenerModel> entityListeners = new LinkedHashSet<>();
        for (EntityListenerModel listener : model.getEntityListeners()) {
            // Listeners are matched by the fully qualified name of their entity type.
            if (listener.getFqnEntityType().equals(entity.getFqn())) {
                entityListeners.add(listener);
            }
        }

        // find related screens
        List<Screen> screens = ControllerLookup.findScreensFor(model, entity);
        List<String> primaryKeyEntities = EntityHelper.findPrimaryKeyUsages(entity, model);

        if (!usedEntities.isEmpty() || !entityListeners.isEmpty()
                || isUsedByScreens(screens, entity) || !primaryKeyEntities.isEmpty()
                || !entitiesUsedInAttribute.isEmpty()) {
            StringBuilder message = new StringBuilder();
            if (!usedEntities.isEmpty()) {
                message.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedAsParent"));
                message.append("<ul>");
                Collections.sort(usedEntities);
                for (String entityName : usedEntities) {
                    message.append("<li>").append(entityName).append("</li>");
                }
                message.append("</ul>");
            }
            if (!entitiesUsedInAttribute.isEmpty()) {
                message.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
                message.append("<ul>");
                Collections.sort(entitiesUsedInAttribute);
                for (String entityName : entitiesUsedInAttribute) {
                    message.append("<li>").append(entityName).append("</li>");
                }
                message.append("</ul>");
            }
            if (!entityListeners.isEmpty()) {
                message.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
                message.append("<ul>");
                for (EntityListenerModel e : entityListeners) {
                    message.append("<li>").append(e).append("</li>");
                }
                message.append("</ul>");
            }
            if (!screens.isEmpty()) {
                message.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
                message.append("<ul>");
                for (Screen s : screens) {
                    message.append("<li>").append(s).append("</li>");
                }
                message.append("</ul>");
            }
            if (!primaryKeyEntities.isEmpty()) {
                message.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedAsPrimaryKey"));
                message.append("<ul>");
                for (String e : primaryKeyEntities) {
                    message.append("<li>").append(e).append("</li>");
                }
                message.append("</ul>");
            }

            Dialogs.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveEntityTitle"), message.toString());
            return true;
        }
        return false;
    }

    private boolean isUsedByScreens(List<Screen> screens, EntityModel targetEntity) {
        for (Screen screen : screens) {
            for (Datasource ds : screen.getDatasources()) {
                if (!targetEntity.equals(ds.getEntity())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blocks removal with its own dialog in two cases: another view of the same entity names this
     * view as parent (a view whose parent name is its own is ignored), or some screen's datasource
     * uses this entity with this view name. Returns false only when neither applies.
     */
    private boolean isViewInUse(View view) {
        EntityModel entity = view.getEntity();

        boolean find = false;
        for (View nextView : entity.getViews()) {
            if (view.getName().equals(nextView.getParentName()) && !view.getName().equals(nextView.getName())) {
                find = true;
                break;
            }
        }
        if (find) {
            Dialogs.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.get("DataModelNavigatorContent.cannotRemoveView"));
            return true;
        }

        List<Screen> screens = findScreensWithView(view);

        if (!screens.isEmpty()) {
            StringBuilder screensInfo = new StringBuilder("<ul>");
            for (Screen screen : screens) {
                screensInfo.append("<li>").append(screen.getId()).append("</li>");
            }
            screensInfo.append("</ul>");
            Dialogs.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.get("DataModelNavigatorContent.screensWithViewExists", screensInfo.toString()));
            return true;
        }

        return false;
    }

    /**
     * A screen is added once for every matching datasource, so two such datasources list it twice;
     * datasources without an entity are skipped.
     */
    private List<Screen> findScreensWithView(View view) {
        List<Screen> screensWithView = new ArrayList<>();

        for (Screen screen : model.getScreens()) {
            for (Datasource ds : screen.getDatasources()) {
                EntityModel dsEntity = ds.getEntity();
                if (dsEntity != null && dsEntity.equals(view.getEntity()) && ds.getViewName().equals(view.getName())) {
                    screensWithView.add(screen);
                }
            }
        }
        return screensWithView;
    }

    /**
     * Records the new page in state, which isEditable, isOpenedIn and configureItem compare
     * against. Buttons are recomputed when either page is one of the five editor pages, and the
     * tree is marked dirty when there was no previous page or it was one of them, so it repaints
     * with the style generator given this navigator.
     */
    @Override
    public void onPageChanged(@Nullable ViewContent oldPage, @Nullable ViewContent newPage) {
        state = newPage;
        if ((oldPage instanceof EntityDesignPage) || (newPage instanceof EntityDesignPage)
                || (oldPage instanceof ViewDesignPage) || (newPage instanceof ViewDesignPage)
                || (oldPage instanceof MessagesEditor) || (newPage instanceof MessagesEditor)
                || (oldPage instanceof EnumDesignPage) || (newPage instanceof EnumDesignPage)
                || (oldPage instanceof RestQueryPage) || (newPage instanceof RestQueryPage)) {
            updateButtons();
        }
        if (oldPage == null || (oldPage instanceof EntityDesignPage) || (oldPage instanceof MessagesEditor)
                || (oldPage instanceof ViewDesignPage) || (oldPage instanceof EnumDesignPage)
                || (oldPage instanceof RestQueryPage)) {
            tree.markAsDirty();
        }
    }

    /**
     * Entity and enum page edits can change the renamed state read by getSelectedModel, so buttons
     * are recomputed.
     */
    @Subscribe
    public void onUiModelChanged(ModelChangedEvent event) {
        if ((event.getPage() instanceof EntityDesignPage) || (event.getPage() instanceof EnumDesignPage)) {
            updateButtons();
        }
    }

    /**
     * Refreshes the tree only when entities, views, enums or restQueries changed; a polymerClient
     * change just toggles the polymer entry. Both go through accessSynchronously because bus
     * events can arrive off the UI thread.
     */
    @Subscribe
    public void onModelChanged(ProjectChangedEvent event) {
        EntitySnapshot diff = event.getChanges();
        if (diff.isChanged("entities")
                || diff.isChanged("views")
                || diff.isChanged("enums")
                || diff.isChanged("restQueries")) {
            app.accessSynchronously(this::refreshTree);
        }
        if (diff.isChanged("polymerClient")) {
            app.accessSynchronously(() -> polymerButton.setVisible(model.isPolymerClient()));
        }
    }

    /**
     * The first reload also enables the Add popup, which stays disabled until then.
     */
    @Subscribe
    public void onProjectReloaded(ProjectReloadedEvent event) {
        app.accessSynchronously(() -> {
            refreshTree();
            addPopup.setEnabled(true);
        });
    }

    /**
     * This handler and the next ones for data, model items, deleted views and removed REST queries
     * refresh unconditionally.
     */
    @Subscribe
    public void onTreeRefresh(TreeRefreshEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onDataChanged(DataChangedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onModelItemsChanged(ModelItemsChangedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * Only className, views, reference, attributes and namePattern changes rebuild the tree; other
     * entity edits leave it as it is.
     */
    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {
        EntitySnapshot diff = event.getChanges();
        if (diff.isChanged("className")
                || diff.isChanged("views")
                || diff.isChanged("reference")
                || diff.isChanged("attributes")
                || diff.isChanged("namePattern")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    /**
     * Enum changes matter only when the class or package name changes.
     */
    @Subscribe
    public void onEnumChanged(EnumChangedEvent event) {
        if (event.getChanges().isChanged("className") ||
                event.getChanges().isChanged("packageName")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    /**
     * A view commit rebuilds the tree when its name or parent changed, or when the event reports a
     * structure change.
     */
    @Subscribe
    public void onViewCommit(ViewCommitEvent event) {
        EntitySnapshot diff = event.getChanges();
        if (diff.isChanged("name") || diff.isChanged("parentName") || event.isStructureChanged()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onViewDeleted(ViewDeleteEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * Same rule for named items: a name change or structure change.
     */
    @Subscribe
    public void onNamedItemChanged(NamedItemChangedEvent event) {
        if (event.getChanges().isChanged("name") || event.isStructureChanged()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onRestQueryRemoved(RestQueryRemovedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * The local model shadows the project field here. NamedItem is checked last; any other ItemKey
     * is ignored.
     */
    @Subscribe
    public void onSelectItem(SelectItemEvent event) {
        ItemKey model = event.getItem();
        if (model instanceof EntityModel) {
            selectEntity((EntityModel) model);
        } else if (model instanceof EnumDescriptor) {
            selectEnum((EnumDescriptor) model);
        } else if (model instanceof View) {
            selectView((View) model);
        } else if (model instanceof NamedItem) {
            selectRestQuery((NamedItem) model);
        }
    }

    /**
     * Editable when the entity has an id attribute, is embeddable or is joined, and also is not a
     * meta class unless findBaseEntity returns null. A meta class with an id and a base entity is
     * therefore not editable.
     */
    public boolean isEditableEntity(EntityModel entity) {
        boolean isJoined = EntityHelper.isJoined(entity);
        EntityModel baseEntity = EntityHelper.findBaseEntity(entity);
        return (EntityKeys.findIdAttribute(entity) != null || entity.isEmbeddable() || isJoined)
                && (!entity.isMetaClass() || baseEntity == null);
    }

    /**
     * Decides whether enter, copy and delete apply. Category nodes never; other items only when
     * they are not the object edited on the current page, compared by identity. Entities must also
     * pass isEditableEntity, and enums count only if the model still has an enum with that FQN.
     * Unknown item types give false.
     */
    @Override
    protected boolean isEditable(Object item) {
        boolean open = false;
        if (item instanceof CategoryNode) {
            open = false;
        } else if (item instanceof EntityItem) {
            EntityModel entity = ((EntityItem) item).getValue();
            open = (!(state instanceof EntityDesignPage) || ((EntityDesignPage) state).getEditedItem() != entity) && isEditableEntity(entity);
        } else if (item instanceof ViewItem) {
            open = !(state instanceof ViewDesignPage) || ((ViewDesignPage) state).getEditedItem() != ((ViewItem) item).getValue();
        } else if (item instanceof MessagesItem) {
            open = !(state instanceof MessagesEditor) || ((MessagesEditor) state).getEditedItem() != ((MessagesItem) item).getValue();
        } else if (item instanceof EnumItem) {
            EnumDescriptor descriptor = model.getEnumByFqn(((EnumItem) item).getValue().getFqn());
            if (descriptor != null) {
                open = !(state instanceof EnumDesignPage) || ((EnumDesignPage) state).getEditedItem() != ((EnumItem) item).getValue();
            }
        } else if (item instanceof RestQueryItem) {
            open = !(state instanceof RestQueryPage) || ((RestQueryPage) state).getEditedItem() != ((RestQueryItem) item).getValue();
        }
        return open;
    }

    /**
     * Works like createScreens without the open-entity check: an entity selection passes a null
     * view, a view selection passes the view and its entity.
     */
    private void createPolymerComponent() {
        if (!appComponentsPanel.confirmLeave(true)) return;

        View view = null;
        Object event = tree.getValue();
        EntityModel entity;

        if (event instanceof EntityItem) {
            entity = ((EntityItem) event).getValue();
        } else if (event instanceof ViewItem) {
            ViewItem eventView = ((ViewItem) event);
            entity = eventView.getValue().getEntity();
            view = eventView.getValue();
        } else {
            return;
        }

        PolymerComponentPage screenPage = app.getBean(PolymerComponentPage.class);
        screenPage.browse("", entity, view);
        controller.showPage(screenPage);
    }

    /**
     * True when the item's value is the very object edited on the current page; message paths
     * compare with Objects.equals, since equal paths can be distinct objects.
     */
    final boolean isOpenedIn(Object item) {
        if ((item instanceof EntityItem) && (state instanceof EntityDesignPage)) {
            return ((EntityItem) item).getValue() == ((EntityDesignPage) state).getEditedItem();
        } else if ((item instanceof EnumItem) && (state instanceof EnumDesignPage)) {
            return ((EnumItem) item).getValue() == ((EnumDesignPage) state).getEditedItem();
        } else if ((item instanceof ViewItem) && (state instanceof ViewDesignPage)) {
            return ((ViewItem) item).getValue() == ((ViewDesignPage) state).getEditedItem();
        } else if ((item instanceof MessagesItem) && (state instanceof MessagesEditor)) {
            return Objects.equals(((MessagesItem) item).getValue(), ((MessagesEditor) state).getEditedItem());
        } else if ((item instanceof RestQueryItem) && (state instanceof RestQueryPage)) {
            return ((RestQueryItem) item).getValue() == ((RestQueryPage) state).getEditedItem();
        }
        return false;
    }

    /**
     * With withCare set, a renamed item on its design page gives null, as in getSelectedModel.
     */
    @Override
    @Nullable
    protected ItemKey resolveKey(boolean withCare) {
        return getSelectedModel(withCare);
    }
}
