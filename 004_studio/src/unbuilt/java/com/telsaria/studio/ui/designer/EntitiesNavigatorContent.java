/*
 * Builds the designer's side panel: a tree of the project's entities, views and files, a toolbar
 * above it and a grid of generation buttons below it. Each refresh rebuilds the tree from the
 * project while keeping what was expanded and selected. The selected item decides which buttons
 * are enabled and which editor page, dialog or removal flow a click starts. The panel listens for
 * page switches and for bus events, so edits made elsewhere cause a tree reload (run through
 * app.accessSynchronously) or a button update. Generating a model from a database checks the
 * schema first, and it may run a schema sync on a one-thread executor that shutdown stops.
 */
package com.telsaria.studio.ui.designer;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.entity.EntityAttributes;
import com.telsaria.studio.backend.entity.EntityFinder;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.db.DatabaseInspector;
import com.telsaria.studio.backend.entity.db.ModelGenerator;
import com.telsaria.studio.backend.entity.views.MetaDataProvider;
import com.telsaria.studio.backend.entity.views.NameGenerator;
import com.telsaria.studio.backend.entity.views.ViewSource;
import com.telsaria.studio.backend.entity.views.ViewStore;
import com.telsaria.studio.backend.lookup.EntityLookup;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.backend.listeners.EntityListenerService;
import com.telsaria.studio.backend.schema.DatabaseController;
import com.telsaria.studio.backend.screens.ControllerUtils;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.EntityModifiedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.NavigatorRefreshEvent;
import com.telsaria.studio.common.events.ScreenOpenEvent;
import com.telsaria.studio.common.events.ViewCreationState;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TableDataStore;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.MessageWindow;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateTracker;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.events.ViewEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.entitylisteners.EntityListenerDesigner;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.ui.fileeditor.FileEditorWindow;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.util.TreeNode;
import com.telsaria.studio.ui.ed.screens.ParentScreensSelectWindow;
import com.telsaria.studio.ui.screens.ScreenPresenter;
import com.telsaria.studio.ui.view.design.ViewDesignPage;
import com.vaadin.event.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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

/**
 * Tree item ids are holder objects: MetaClassHolder for an entity, ViewHolder for a view,
 * PathHolder for a file, plus TreeNode items. Most methods below branch on which of these types
 * the tree's value is.
 */
public class EntitiesNavigatorContent extends VerticalLayout implements PageChangeListener {

    protected final App app;
    /**
     * Last active page reported by onActiveChanged. isEditable compares tree items against it, so
     * button state follows whichever editor is in front.
     */
    protected PageView currentPage;
    protected Tree entityTree;
    /**
     * Context-menu actions whose captions are read from messages once, in the constructor. They
     * stay package-visible because helper classes that receive this panel live in the same
     * package.
     */
    final Action editAction;
    final Action newAction;
    final Action deleteAction;
    final Action ideAction;
    final Action goBrowserAction;
    final Action goEditorAction;
    final Action newViewAction;
    final Action createScreensAction;
    final Action createListenerAction;
    /**
     * Every toolbar button is created disabled in createToolbar. updateButtons sets edit, delete,
     * IDE and new-view from the current selection.
     */
    protected Button newEntityButton;
    protected Button newViewButton;
    protected Button editButton;
    protected Button deleteButton;
    protected Button ideButton;
    /**
     * Sits in the bottom grid rather than the toolbar, but updateButtons drives it too, through
     * canCreateScreens.
     */
    protected Button createScreensButton;
    final ModelGenerator modelGenerator;
    Project project;
    /**
     * Opens pages and reports which page is active. The constructor registers this panel as its
     * page-change listener.
     */
    PageNavigator windowManager;

    /**
     * A single worker thread, so submitted schema syncs run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService contentExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("EntitiesNavigatorContentExecutor").build());

    private EventEngine eventBus;
    private Messages messages;
    private EntityFinder entityLookup;
    private MetaDataProvider viewFactory;
    private FileOpener editorOpener;
    private PluginManager pluginManager;
    private DbButtonProvider dbButtonProvider;
    private ProjectStateTracker sessionGuard;
    private ViewStore scriptBuilder;
    private ActionRegistry actionRegistry;
    /**
     * Only its isValid result is used, as a gate before the create-entity dialog in
     * showEntityDialog.
     */
    private ProjectValidator treeContainerProvider;
    private EntityListenerService entityDescriptorFactory;
    private EntityLookup sessionStore;
    /**
     * Answers whether the database exists and whether it holds the modules' required tables, for
     * checkSchemaReady.
     */
    private final DatabaseInspector dbChecker;
    private final DatabaseController dbSyncService;

    /**
     * Stores the collaborators, then builds the UI in this order: toolbar, tree with its
     * listeners, a panel around the tree, the first refresh, then the bottom grid. refreshTree
     * returns early while entityTree is null, so it only fills the tree once the tree has been
     * created.
     */
    public EntitiesNavigatorContent(Project project, App app,
                                    ModelGenerator modelGenerator,
                                    DatabaseInspector dbChecker,
                                    PageNavigator windowManager,
                                    EventEngine eventBus,
                                    Messages messages,
                                    EntityFinder entityFinder,
                                    MetaDataProvider viewFactory,
                                    FileOpener editorOpener,
                                    PluginManager pluginManager,
                                    DbButtonProvider dbButtonProvider,
                                    ProjectStateTracker sessionGuard,
                                    ViewStore scriptBuilder,
                                    ActionRegistry actionRegistry,
                                    ProjectValidator treeContainerProvider,
                                    EntityListenerService entityDescriptorFactory,
                                    DatabaseController dbSyncService,
                                    EntityLookup sessionStore) {
        super();

        this.project = project;
        this.app = app;
        this.modelGenerator = modelGenerator;
        this.dbChecker = dbChecker;
        this.windowManager = windowManager;
        this.eventBus = eventBus;
        this.messages = messages;
        this.entityLookup = entityFinder;
        this.viewFactory = viewFactory;
        this.editorOpener = editorOpener;
        this.pluginManager = pluginManager;
        this.dbButtonProvider = dbButtonProvider;
        this.sessionGuard = sessionGuard;
        this.scriptBuilder = scriptBuilder;
        this.actionRegistry = actionRegistry;
        this.treeContainerProvider = treeContainerProvider;
        this.entityDescriptorFactory = entityDescriptorFactory;
        this.dbSyncService = dbSyncService;
        this.sessionStore = sessionStore;

        editAction = new Action(messages.getMessage(MessageKeys.EDIT));
        newAction = new Action(messages.getMessage(MessageKeys.NEW));
        deleteAction = new Action(messages.getMessage(MessageKeys.DELETE));
        ideAction = new Action(messages.getMessage(MessageKeys.IDE));
        goBrowserAction = new Action(messages.getMessage("EntitiesNavigatorContent.goBrowser"));
        goEditorAction = new Action(messages.getMessage("EntitiesNavigatorContent.goEditor"));
        newViewAction = new Action(messages.getMessage("EntitiesNavigatorContent.newView"));
        createScreensAction = new Action(messages.getMessage("EntitiesNavigatorContent.createScreensButton"));
        createListenerAction = new Action(messages.getMessage("EntitiesNavigatorContent.createListenerAction"));

        // From here on, page switches and the @Subscribe handlers below can reach this panel.
        windowManager.addListener(this);
        eventBus.register(this);

        setSizeFull();
        // MarginInfo takes top, right, bottom and left, so the only margin is at the bottom.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        addComponent(createToolbar());

        entityTree = new Tree();
        entityTree.setSizeFull();
        ComponentIds.setId(entityTree, "treeEntityNavigator");
        // Immediate mode sends selection changes to the server at once, so button state can follow
        // each click.
        entityTree.setImmediate(true);

        addListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(entityTree);

        addComponent(panel);
        // Ratio 1 gives the tree panel all spare height, while the toolbar and bottom grid keep
        // their natural size.
        setExpandRatio(panel, 1);

        // The tree starts with nothing expanded, so this first fill opens every top-level item.
        refreshTree();

        addComponent(createBottomLayout());
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Runs when the managing container destroys this bean. shutdownNow interrupts a running sync
     * and drops queued ones, so their follow-up model generation never starts.
     */
    @PreDestroy
    public void shutdown() {
        contentExecutor.shutdownNow();
    }

    /**
     * Value changes, item clicks and context-menu actions on the tree each go to a helper that
     * receives this panel.
     */
    private void addListeners() {
        entityTree.addValueChangeListener(new DesignerValueChangeListener(this));
        entityTree.addItemClickListener(new TreeDoubleClickListener(this));
        entityTree.addActionHandler(new TreeActionHandler(this));
    }

    /**
     * A null screen shows a tray notice instead of posting, so ScreenOpenEvent is only posted with
     * a screen.
     */
    private void openScreen(Screen screen) {
        if (screen != null)
            eventBus.post(new ScreenOpenEvent(screen));
        else
            app.showTrayMessage(messages.getMessage("EntitiesNavigatorContent.standardScreenNotFound"));
    }

    /**
     * Expands the items above the match so it is visible, then makes it the tree's value. Setting
     * the value fires the tree's value-change listener.
     */
    public void selectView(ViewDescriptor view) {
        Object itemId = findViewItem(view);
        TreeExpander.expandWithParents(entityTree, itemId);
        entityTree.setValue(itemId);
    }

    /**
     * Linear scan over every item id. It matches by the view's equals and returns the first match,
     * or null.
     */
    @Nullable
    private Object findViewItem(ViewDescriptor view) {
        for (Object itemId : entityTree.getItemIds()) {
            if (itemId instanceof ViewHolder
                    && ((ViewHolder) itemId).getView().equals(view))
                return itemId;
        }
        return null;
    }

    public void selectEntity(Entity entity) {
        Object itemId = findEntityItem(entity);
        TreeExpander.expandWithParents(entityTree, itemId);
        entityTree.setValue(itemId);
    }

    /**
     * Unlike selectView and selectEntity, this reports whether a matching file item exists, and it
     * only touches the tree when one does.
     */
    public boolean selectPath(Path path) {
        Object itemId = findPathItem(path);
        if (itemId == null) {
            return false;
        } else {
            TreeExpander.expandWithParents(entityTree, itemId);
            entityTree.setValue(itemId);
            return true;
        }
    }

    /**
     * Objects.equals lets a null path match an item whose path is also null.
     */
    @Nullable
    private Object findPathItem(Path path) {
        for (Object itemId : entityTree.getItemIds()) {
            if (itemId instanceof PathHolder
                    && Objects.equals(((PathHolder) itemId).getPath(), path))
                return itemId;
        }
        return null;
    }

    /**
     * Linear scan comparing each entity item's entity with equals. The first match wins; with no
     * match the result is null.
     */
    @Nullable
    private Object findEntityItem(Entity entity) {
        for (Object itemId : entityTree.getItemIds()) {
            if (itemId instanceof MetaClassHolder
                    && ((MetaClassHolder) itemId).getMetaClass().equals(entity))
                return itemId;
        }
        return null;
    }

    /**
     * Rebuilds the tree from the current project and restores the expanded items and the selection
     * by id. Restoring only has an effect when the new container holds items equal to the saved
     * ids.
     */
    final void refreshTree() {
        if (entityTree == null)
            return;

        // save expanded state and selection

        List<Object> expandedIds = new ArrayList<>();

        // Only expanded ids are recorded. Collapsed items need nothing, because a fresh container
        // starts collapsed.
        if (entityTree.getContainerDataSource() != null) {
            Collection<?> itemIds = entityTree.getContainerDataSource().getItemIds();
            for (Object itemId : itemIds) {
                if (entityTree.isExpanded(itemId))
                    expandedIds.add(itemId);
            }
        }

        // Read before the container is swapped, because setting a new container clears the tree's
        // value.
        Object selectedValue = entityTree.getValue();

        // now refresh

        EntityTreeContainer treeContainer = new EntityTreeContainer(project);
        entityTree.setContainerDataSource(treeContainer);
        entityTree.setItemStyleGenerator(new EntityTreeStyleGenerator(this));

        // restore expanded state and selection

        if (!expandedIds.isEmpty()) {
            for (Object expandItemId : expandedIds) {
                // Gathers the item and its ancestors, then reverses the list so expansion runs
                // from the top down. Example: C under B under root A gives [C, B, A], reversed to
                // [A, B, C], and A opens first.
                List<Object> parents = new ArrayList<>();
                parents.add(expandItemId);

                Object nextParent = entityTree.getParent(expandItemId);
                while (nextParent != null) {
                    parents.add(nextParent);
                    nextParent = entityTree.getParent(nextParent);
                }
                Collections.reverse(parents);

                for (Object itemId : parents) {
                    entityTree.expandItem(itemId);
                }
            }
        } else {
            // Nothing was expanded before, as on the first fill, so every top-level item is opened
            // instead.
            for (Object rootId : entityTree.rootItemIds()) {
                entityTree.expandItem(rootId);
            }
        }

        // The restored selection is also expanded, not only selected, so its children show.
        if (selectedValue != null) {
            entityTree.expandItem(selectedValue);
            entityTree.select(selectedValue);
        }
    }

    /**
     * Builds five toolbar buttons. Each click goes to a helper listener that receives this panel,
     * and enabled state is left to updateButtons.
     */
    private Layout createToolbar() {
        HorizontalLayout toolbar = new HorizontalLayout();
        toolbar.addStyleName("navigator-buttons-panel");

        newEntityButton = new StudioButton(messages.getMessage("EntitiesNavigatorContent.newEntity"));
        ComponentIds.setId(newEntityButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        newEntityButton.setStyleName("navigator-add");
        newEntityButton.addStyleName("borderless");
        newEntityButton.setIcon(ButtonIcons.ADD);
        newEntityButton.setEnabled(false);
        newEntityButton.addClickListener(new CreateEntityClickListener(this));
        toolbar.addComponent(newEntityButton);

        newViewButton = new StudioButton(messages.getMessage("EntitiesNavigatorContent.newView"));
        ComponentIds.setId(newViewButton, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        newViewButton.setStyleName("navigator-add");
        newViewButton.setIcon(ButtonIcons.ADD);
        newViewButton.addStyleName("borderless");
        newViewButton.setEnabled(false);
        newViewButton.addClickListener(new CreateViewClickListener(this));
        toolbar.addComponent(newViewButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        ComponentIds.setId(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");
        editButton.setStyleName("navigator-edit");
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcons.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new OpenSelectedClickListener(this));
        toolbar.addComponent(editButton);

        deleteButton = new StudioButton(messages.getMessage(MessageKeys.DELETE));
        deleteButton.setEnabled(! app.isReadOnlyMode());
        deleteButton.setStyleName("navigator-delete");
        deleteButton.addStyleName("borderless");
        deleteButton.setIcon(ButtonIcons.REMOVE);
        // Whatever the read-only mode, the button ends up disabled here. updateButtons later
        // includes read-only mode in its state.
        deleteButton.setEnabled(false);
        deleteButton.addClickListener(new DeleteSelectedClickListener(this));
        toolbar.addComponent(deleteButton);

        ideButton = new StudioButton(messages.getMessage(MessageKeys.IDE));
        ideButton.setEnabled(! app.isReadOnlyMode());
        ideButton.setStyleName("navigator-ide");
        ideButton.addStyleName("borderless");
        ideButton.setIcon(FontAwesome.GEARS);
        // As with delete, the final state here is disabled until updateButtons runs for a
        // selection.
        ideButton.setEnabled(false);
        ideButton.addClickListener(new RenameSelectedClickListener(this));
        toolbar.addComponent(ideButton);

        return toolbar;
    }

    /**
     * A 2x2 grid filled as column, row. The create-screens link takes the first free cell (0,0),
     * the database button from dbButtonProvider goes to (0,1) and the generate-model link to
     * (1,1), so cell (1,0) stays empty.
     */
    private Layout createBottomLayout() {
        GridLayout bottomLayout = new GridLayout(2, 2);
        bottomLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        createScreensButton = new StudioButton(messages.getMessage("EntitiesNavigatorContent.createScreensButton"));
        createScreensButton.setWidthUndefined();
        createScreensButton.setHeight("26px");
        ComponentIds.setId(createScreensButton, "ENTITY_NAVIGATOR_CREATE_SCREENS_BTN");
        createScreensButton.setStyleName("link");
        createScreensButton.setEnabled(false);
        createScreensButton.addClickListener(this::onCreateScreensClicked);
        bottomLayout.addComponent(createScreensButton);

        Button generateDbButton = dbButtonProvider.createButton();
        generateDbButton.setHeight("26px");
        generateDbButton.setWidthUndefined();
        ComponentIds.setId(generateDbButton, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");

        bottomLayout.addComponent(generateDbButton, 0, 1);

        Button generateButton = new StudioButton(messages.getMessage("EntitiesNavigatorContent.generateModelFromDb"));
        generateButton.setWidthUndefined();
        generateButton.setHeight("26px");
        generateButton.setStyleName("link");
        // Set once at build time from read-only mode; updateButtons never changes it.
        generateButton.setEnabled(! app.isReadOnlyMode());
        generateButton.addClickListener(this::generateModelFromDb);
        bottomLayout.addComponent(generateButton, 1, 1);

        // The grid is wrapped in a vertical layout that can take more buttons below it.
        // ReloadCallback receives this layout and is registered under the same key that
        // addPluginActions passes to pluginManager.getActions.
        VerticalLayout buttonsPanel = new VerticalLayout();
        buttonsPanel.addComponent(bottomLayout);

        actionRegistry.register("entitiesNavigatorAction", new ReloadCallback(this, buttonsPanel));

        return buttonsPanel;
    }

    /**
     * Opens the screen presenter for the selected entity, or for the entity of the selected view.
     * It stops silently when the project is not ready or the selection is anything else. When the
     * active page already designs an entity with the same FQN, only a tray notice is shown.
     */
    final void editSelected() {
        if (! sessionGuard.checkProjectReady(true)) {
            return;
        }

        Object source = entityTree.getValue();

        Entity entity;
        if (source instanceof MetaClassHolder) {
            entity = ((MetaClassHolder) source).getMetaClass();
        } else if (source instanceof ViewHolder) {
            entity = ((ViewHolder) source).getView().getEntity();
        } else {
            return;
        }

        PageView activeTab = windowManager.getActivePage();
        if (activeTab != null
                && activeTab instanceof EntityDesignPage
                && ((EntityDesignPage) activeTab).getEntity().getFqn().equals(entity.getFqn())) {
            app.showTrayMessageWithDescription(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("EntitiesNavigatorContent.entityPageIsOpen"));
        } else {
            ScreenPresenter screenPresenter = app.getBean(ScreenPresenter.class);
            // A selected view is passed on as is. For an entity item, the entity's view named
            // _local is used.
            screenPresenter.setup(entity,
                    source instanceof ViewHolder ?
                            ((ViewHolder) source).getView() :
                            entity.getView("_local"));

            // For an entity that replaces its parent and has matching template screens, a
            // selection window holding the presenter takes over, and the page is not opened
            // directly.
            if (entity.isReplaceParent()) {
                Set<Screen> screens = findReplaceableScreens(entity);
                if (!screens.isEmpty()) {
                    ParentScreensSelectWindow selectWindow =
                            new ParentScreensSelectWindow(screens, project, entity, app, screenPresenter);
                    app.showWindow(selectWindow);
                    return;
                }
            }

            windowManager.openPage(screenPresenter);
        }
    }

    /**
     * Returns the entity of the active page when that page is an entity design page, otherwise
     * null. With checkOpenForEdit, a page with unsaved changes also gives null, so callers see no
     * current entity.
     */
    @Nullable
    private Entity currentEntity(boolean checkOpenForEdit) {
        PageView activeTab = windowManager.getActivePage();
        if (activeTab != null
                && activeTab instanceof EntityDesignPage) {
            if (checkOpenForEdit && ((EntityDesignPage) activeTab).isDirty())
                return null;
            return ((EntityDesignPage) activeTab).getEntity();
        }
        return null;
    }

    /**
     * Collects template-based screens whose id contains "$" + parent class name + ".". Example:
     * parent class Order gives "$Order.", which matches an id such as x$Order.edit. Screens are
     * sorted by id within each module, modules keep their order, and the LinkedHashSet keeps that
     * order while dropping duplicates.
     */
    private Set<Screen> findReplaceableScreens(Entity entity) {
        Set<Screen> screens = new LinkedHashSet<>();
        String expectedScreenId = "$" + entity.getParent().getClassName() + ".";
        project.getModules().forEach(module ->
                module.getScreens().stream()
                        .filter(s -> s.getId().contains(expectedScreenId) && s.isBasedOnTemplate())
                        .sorted((o1, o2) -> ObjectUtils.compare(o1.getId(), o2.getId()))
                        .forEach(screens::add));
        return screens;
    }

    /**
     * Expects the tree value to be an entity item; the cast throws otherwise. It builds a new
     * listener named after the entity and opens it in the designer in new mode. Example: class
     * Customer in namespace shop gives class CustomerEntityListener and bean
     * shop_CustomerEntityListener.
     */
    final void createEntityListener() {
        Entity entity = ((MetaClassHolder) entityTree.getValue()).getMetaClass();
        EntityListenerDesigner designer =  app.getBean(EntityListenerDesigner.class);
        EntityListener entityListener = entityDescriptorFactory.createListener("");
        entityListener.setClassName(entity.getClassName() + "EntityListener");
        entityListener.setBeanName(project.getNamespace() + "_" + entityListener.getClassName());
        entityListener.setEntityType(entity);
        // A mapped superclass only becomes the listener's entity type. It is not added to the
        // entities the listener is used for.
        if(!entity.isMappedSuperclass())
            entityListener.getUseForEntities().add(entity);
        designer.open(entityListener, true);
        designer.setNewMode(true);
        windowManager.openPage(designer);
    }


    /**
     * Expects an entity item as the tree value. The copy window receives the project and the
     * entity, and it does the copying.
     */
    final void copyEntity() {
        Entity entity = ((MetaClassHolder) entityTree.getValue()).getMetaClass();

        EntityCopyWindow copyWindow = new EntityCopyWindow(
                app, messages.getMessage("CopiedEntityWindow.caption"), project, entity);
        app.showWindow(copyWindow);
    }

    /**
     * Expects a view item. The copy is a new descriptor filled from the original and given a free
     * name. It goes to openViewEditor with true, the same value showViewDialog passes for newly
     * created views.
     */
    final void copyView() {
        ViewDescriptor viewDescriptor = ((ViewHolder) entityTree.getValue()).getView();

        ViewDescriptor copy = new ViewDescriptor()
                .copyFrom(viewDescriptor);
        copy.setName(generateCopyName(viewDescriptor.getName()));

        openViewEditor(copy, true);
    }

    /**
     * Tries name-copy, then name-copy1, name-copy2 and so on. Example: if orderView-copy is taken
     * and orderView-copy1 is free, the result is orderView-copy1.
     */
    private String generateCopyName(String originalName) {
        //suggest the first new name which checks all conditions
        String postfix = "-copy";
        String suggestedName = originalName + postfix;
        int counter = 1;
        while (viewNameExists(suggestedName)) {
            suggestedName = originalName + postfix + counter++;
        }

        return suggestedName;
    }

    /**
     * A case-sensitive match against every view in the project, whatever entity the view belongs
     * to.
     */
    private boolean viewNameExists(String name) {
        for (ViewDescriptor view : project.getViews()) {
            if (name.equals(view.getName()))
                return true;
        }
        return false;
    }

    /**
     * Only a TableDataStore is checked; any other store counts as ready. A missing database gives
     * an OK-only warning. A database without the modules' required tables gives an
     * update-or-cancel dialog. Both cases return false so the caller does not generate now; the
     * update choice starts generation later by itself. An SQLException from either check shows in
     * a tray message and returns false.
     */
    private boolean checkSchemaReady(DataStore dataStore) {
        try {

            if (dataStore instanceof TableDataStore && !dbChecker.dbExists()) {
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("EntitiesNavigatorContent.dbNotExist.msg"),
                        new String[]{messages.getMessage(MessageKeys.OK)},
                        null
                );
                return false;
            } else if (dataStore instanceof TableDataStore && !dbChecker.hasRequiredTables(project.getModules())) {
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("EntitiesNavigatorContent.requiredTableNotExist.msg"),
                        new String[]{messages.getMessage("ToolsPanel.updateDb"), messages.getMessage(MessageKeys.CANCEL)},
                        choice -> {
                            // Choice 0 is the first option, "update DB". The schema sync then runs
                            // on the single-thread executor, and model generation is handed to the
                            // UI under its lock, so generation always starts after the sync has
                            // returned. Cancel does nothing more.
                            if (choice == 0) {
                                contentExecutor.submit(() -> {
                                    dbSyncService.syncSchema(false);
                                    app.accessSynchronously(() -> generateModel(dataStore));
                                });
                            }
                        }
                );
                return false;
            }

            return true;

        } catch (SQLException e){
            app.showTrayMessage("SQLException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Both the single-store case and the store selection window come through here, so generation
     * always runs after the schema check passes.
     */
    private void generateModelChecked(DataStore dataStore) {
        if(! checkSchemaReady(dataStore))
            return;
        generateModel(dataStore);
    }

    /**
     * Asks modelGenerator for scripts for the store, and treats the keys of the returned map as
     * script names. An IOException stops here with a tray message. With no unapplied scripts, the
     * generation page opens at once. Otherwise a three-option dialog lists the keys, and
     * ViewCloseHandler acts on the choice using the page, the map and the store.
     */
    private void generateModel(DataStore dataStore) {
        GenerateModelFromDbPage generatePage = app.getBean(GenerateModelFromDbPage.class);
        Map unappliedAdded;

        try {
             unappliedAdded = modelGenerator.generateScripts(dataStore);
        } catch (IOException e) {
            app.showTrayMessageWithDescription("IOException", e.getMessage());
            return;
        }

        // Set before branching, so the page has its store whether it opens here or later from the
        // dialog handler.
        generatePage.setDataStore(dataStore);

        if (unappliedAdded.isEmpty()) {
            windowManager.openPage(generatePage);
        } else {
            // Builds the dialog text as an HTML list. Example: keys k1 and k2 give the message
            // followed by <ul><li>k1</li><li>k2</li></ul>.
            StringBuilder sb = new StringBuilder(this.messages.getMessage("UnappliedScripts.message"));
            sb.append("<ul>");
            for (String unappliedAddedString : (Set<String>) unappliedAdded.keySet()) {
                sb.append("<li>").append(unappliedAddedString).append("</li>");
            }
            sb.append("</ul>");

            app.showOptionsDialog(
                    this.messages.getMessage("UnappliedScripts.title"),
                    sb.toString(),
                    new String[]{"Show scripts", "Generate model again", "Cancel"},
                    new ViewCloseHandler(this, generatePage, unappliedAdded, dataStore)
            );
        }

    }

    /**
     * Adds one link button per plugin action below the grid. Null entries in the returned list are
     * skipped.
     */
    private void addPluginActions(VerticalLayout buttonsPanel) {
        List<EntitiesNavigatorAction> actions = pluginManager.getActions(app, "entitiesNavigatorAction");
        for (EntitiesNavigatorAction action : actions) {
            if (action != null) {
                Button button = new StudioButton();
                button.setCaption(action.getCaption());
                button.setStyleName("link");
                button.addClickListener(new NavigatorActionClickListener(this, action));
                buttonsPanel.addComponent(button);
            }
        }
    }

    private void openSelected(Object source) {
        if (source instanceof MetaClassHolder) {
            Entity entity = ((MetaClassHolder) source).getMetaClass();
            // The entity's reference is resolved against its module to get the file path.
            Path path = entity.getModule().resolve(entity.getReference());

            editorOpener.open(path, 0);
        } else if (source instanceof ViewHolder) {
            ViewDescriptor view = ((ViewHolder) source).getView();

            ViewConfig viewConfig = view.getViewConfig();
            int line = findLineNumber(view, viewConfig.getRealPath());

            editorOpener.open(viewConfig.getRealPath(), line);
        } else if (source instanceof PathHolder) {
            Path path = ((PathHolder) source).getFilePath();
            editorOpener.open(path, 0);
        } else {
            Entity entity = currentEntity(true);

            if (source == null && entity != null) {
                Path path = entity.getModule().resolve(entity.getReference());
                editorOpener.open(path, 0);
            }
        }
    }

    /**
     * Finds where this view's formatted XML sits inside the file on disk. Each file line must
     * contain the next expected source line as a substring. A mismatch clears the start and
     * restarts the match from the first source line, at the file line after the cleared start. The
     * result is the 0-based index in the file's
     * line list where a full run began. Example: source lines [a, b] and file lines [x, a, b, y].
     * Index 0 misses, index 1 starts the run, index 2 continues it, and at index 3 the source is
     * used up, so the result is 1. A run that ends on the last file line is reported by the check
     * after the loop. A missing
     * view, a missing path, an empty file, no generated source or any exception all give 0.
     */
    private int findLineNumber(ViewDescriptor view, Path path) {
        if (view != null && path != null) {

            try {
                List<String> lines = FileUtils.readLines(path);

                if (!lines.isEmpty()) {
                    ViewSource viewSource = scriptBuilder.getViewSource(
                            view,
                            view.getEntity().getFqn(),
                            view.getEntity().getName(),
                            view.getName());
                    if (viewSource == null)
                        return 0;

                    // The generated view XML is formatted and split on newlines, and each piece is
                    // matched as a substring of one file line. This lets a file line carry extra
                    // text, such as deeper indentation.
                    String source = XmlUtils.format(viewSource.getSource(), project);
                    List<String> sourceLines = Arrays.asList(source.split("\n"));

                    int lineNumber = -1;
                    Iterator<String> iterator = sourceLines.iterator();
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);

                        // Only reached once a run has matched every source line, so lineNumber
                        // then holds the run's start, not -1.
                        if (!iterator.hasNext()) {
                            return lineNumber;
                        }

                        if (line.contains(iterator.next())) {
                            // -1 means "no run started yet".
                            if (lineNumber == -1) {
                                lineNumber = i;
                            }
                        } else {
                            if (lineNumber != -1) {
                                // Going back to the run's start means the loop's i++ resumes at
                                // the line after it, so overlapping candidate runs are still
                                // tried.
                                i = lineNumber;
                            }
                            lineNumber = -1;
                            iterator = sourceLines.iterator();
                        }
                    }
                    if (!iterator.hasNext() && lineNumber != -1) {
                        return lineNumber;
                    }
                }
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * In create mode, nothing happens when treeContainerProvider.isValid() is false. Otherwise it
     * finds an entity from the name of the selected item's holder and shows a modal settings
     * window; EditorWindowCloseHandler receives the close. Outside create mode, only an entity
     * item is acted on, and its editor opens with readOnly false.
     */
    public void showEntityDialog(boolean createMode, Object item) {
        if (createMode) {
            if (! treeContainerProvider.isValid()) {
                return;
            }

            Entity entity;
            if (item instanceof TreeNode) {
                EntityTreeContainer containerDataSource = (EntityTreeContainer) entityTree.getContainerDataSource();
                Object parentItemId = containerDataSource.getParent(item);

                while (containerDataSource.getParent(parentItemId) != null) {
                    parentItemId = containerDataSource.getParent(parentItemId);
                }

                TreeNode packageNode = (TreeNode) item;
                entity = entityLookup.findEntity(packageNode.getFullName());
            } else if (item instanceof MetaClassHolder) {
                entity = entityLookup.findEntity(((MetaClassHolder) item).getHolder().getFullName());
            } else if (item instanceof ViewHolder) {
                // A view item's holder is its entity item, so its holder in turn gives the name
                // used for the lookup.
                entity = entityLookup.findEntity(((ViewHolder) item).getHolder().getHolder().getFullName());
            } else if (item instanceof PathHolder) {
                entity = entityLookup.findEntity(((PathHolder) item).getHolder().getFullName());
            } else {
                entity = entityLookup.findEntity("");
            }

            EntitySettingsWindow settingsWindow = new EntitySettingsWindow(messages, app, entity, project, true);
            settingsWindow.addCloseListener(new EditorWindowCloseHandler(this));
            settingsWindow.setModal(true);
            app.addWindow(settingsWindow);

        } else {
            if (item instanceof MetaClassHolder) {
                Entity entity = ((MetaClassHolder) item).getMetaClass();
                openEntityEditor(entity, false);
            }
        }
    }

    /**
     * Creating from an entity item makes a descriptor named by NameGenerator, with parent _local.
     * Creating from a view item asks viewFactory for a descriptor of the same entity and makes the
     * selected view its parent. Outside create mode, only a view item opens, in its editor. Other
     * items do nothing.
     */
    final void showViewDialog(boolean createMode, Object source) {
        if (createMode) {
            if (source instanceof MetaClassHolder) {
                Entity entity = ((MetaClassHolder) source).getMetaClass();
                ViewDescriptor viewDescriptor = new ViewDescriptor();
                viewDescriptor.setName(NameGenerator.generateName(entity, "view"));
                viewDescriptor.setEntity(entity);
                viewDescriptor.setParentName("_local");

                openViewEditor(viewDescriptor, true);
            } else if (source instanceof ViewHolder) {
                ViewDescriptor baseViewDescriptor = ((ViewHolder) source).getView();
                ViewDescriptor viewDescriptor = viewFactory.createView(baseViewDescriptor.getEntity());
                viewDescriptor.setName(NameGenerator.generateName(baseViewDescriptor.getEntity(), "view"));
                viewDescriptor.setEntity(baseViewDescriptor.getEntity());
                viewDescriptor.setParentName(baseViewDescriptor.getName());
                openViewEditor(viewDescriptor, true);
            }
        } else {
            if (source instanceof ViewHolder) {
                ViewDescriptor view = ((ViewHolder) source).getView();
                openViewEditor(view, false);
            }
        }
    }

    private void editPathItem(Object source) {
        if (source instanceof PathHolder)
            openPathEditor(((PathHolder) source).getPath());
    }

    /**
     * A null entity is ignored. When the entity opens for editing, entityLookup.release is called
     * before the page is set up.
     */
    public void openEntityEditor(Entity entity, boolean readOnly) {
        if (entity != null) {
            if (!readOnly) {
                entityLookup.release(entity);
            }
            EntityDesignPage entityDesignPage = app.getBean(EntityDesignPage.class);
            entityDesignPage.open(entity, readOnly);
            windowManager.openPage(entityDesignPage);
        }
    }

    /**
     * A null view is ignored. Otherwise the page from app.getBean starts editing with the given
     * view and flag, and then it is opened.
     */
    public void openViewEditor(ViewDescriptor view, boolean readOnly) {
        if (view != null) {
            ViewDesignPage viewDesignPage = app.getBean(ViewDesignPage.class);
            viewDesignPage.startEditing(view, readOnly);
            windowManager.openPage(viewDesignPage);
        }
    }

    /**
     * A null path is ignored. Otherwise the editor page from app.getBean receives the path before
     * it is opened.
     */
    private void openPathEditor(Path path) {
        if (path != null) {
            FileEditorWindow fileEditorWindow = app.getBean(FileEditorWindow.class);
            fileEditorWindow.setPath(path);
            windowManager.openPage(fileEditorWindow);
        }
    }

    /**
     * True only for an entity or view item whose entity is present, outside read-only mode, and
     * whose entity is not embeddable, not a mapped superclass, not a system entity and not
     * abstract. For a view item, the entity comes from the holder, not from the view.
     */
    private boolean canCreateScreens(Object value) {
        if (value instanceof MetaClassHolder || value instanceof ViewHolder) {
            Entity selectedEntity = (value instanceof MetaClassHolder ?
                    ((MetaClassHolder) value).getMetaClass() :
                    ((ViewHolder) value).getHolder().getMetaClass());

            return selectedEntity != null
                    && !app.isReadOnlyMode()
                    && !selectedEntity.isEmbeddable()
                    && !selectedEntity.isMappedSuperclass()
                    && !EntityUtils.isSystemEntity(selectedEntity)
                    && !selectedEntity.isAbstractClass();
        }

        return false;
    }

    /**
     * Recomputes button state from the selection and the active page. Edit needs isEditable.
     * Delete also needs non-read-only mode and a selection that is not a file item. IDE needs
     * non-read-only mode and an entity, view or file item, or no selection while a clean entity
     * design page is active.
     */
    final void updateButtons() {
        Object selected = entityTree.getValue();

        boolean editable = isEditable(selected);
        editButton.setEnabled(editable);

        deleteButton.setEnabled(! app.isReadOnlyMode() && editable && !(selected instanceof PathHolder));

        ideButton.setEnabled(! app.isReadOnlyMode() &&
                (selected instanceof MetaClassHolder || selected instanceof ViewHolder || selected instanceof PathHolder || (selected == null && currentEntity(true) != null)));
        createScreensButton.setEnabled(canCreateScreens(selected));

        // New view is enabled for any view item, or for an entity item that is not a mapped
        // superclass and is persistent or embeddable.
        newViewButton.setEnabled(selected instanceof ViewHolder ||
                (selected instanceof MetaClassHolder
                        && !((MetaClassHolder) selected).getMetaClass().isMappedSuperclass()
                        && (((MetaClassHolder) selected).getMetaClass().isPersistentEntity()
                        || ((MetaClassHolder) selected).getMetaClass().isEmbeddable())
                ));
    }

    /**
     * Acts on entity and view items only. A blocked removal has already shown its reasons inside
     * hasEntityUsages or isViewInUse, so nothing more happens. Otherwise a confirm dialog is
     * shown, and its listener performs the removal. An imported entity with a non-blank table gets
     * a message that also names the table.
     */
    private void removeSelected(Object source) {
        if (source instanceof MetaClassHolder) {
            Entity entity = ((MetaClassHolder) source).getMetaClass();
            if (!hasEntityUsages(entity)) {
                String message = null;
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
                    message = messages.getMessage("EntitiesNavigatorContent.removeImportedEntityConfirm",
                            new Object[]{entity.getName(), entity.getTable()});
                } else {
                    message = messages.getMessage("EntitiesNavigatorContent.removeConfirm", new Object[]{entity.getName()});
                }
                app.showConfirmDialog(message, new EntityEditCloseListener(this, entity));
            }
        } else if (source instanceof ViewHolder) {
            ViewDescriptor view = ((ViewHolder) source).getView();
            if (!isViewInUse(view)) {
                app.showConfirmDialog(messages.getMessage("EntitiesNavigatorContent.removeViewConfirm", new Object[]{view.getName()}), new ViewEditCloseListener(this, view));
            }
        }
    }

    /**
     * The entity leaves the project's list before EntityRemovedEvent is posted, so subscribers
     * already see the project without it. The history entry is posted last.
     */
    private void removeEntity(Entity entity) {
        EntityListenerHistoryAction action = new EntityListenerHistoryAction(project, this);
        project.getEntities().remove(entity);
        eventBus.post(new EntityRemovedEvent(entity, this));
        action.apply(eventBus);
        eventBus.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"entity", entity.getFqn()})));
    }

    /**
     * The view is removed from both the project's list and the entity's own list before
     * ViewRemovedEvent is posted. onViewRemoved in this class subscribes to that event and reloads
     * the tree.
     */
    private void removeView(ViewDescriptor view) {
        EntityListenerHistoryAction action = new EntityListenerHistoryAction(project, this);
        project.getViews().remove(view);
        view.getEntity().getViews().remove(view);
        eventBus.post(new ViewRemovedEvent(view, this));
        action.apply(eventBus);
        eventBus.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"view", view.getReference()})));
    }

    /**
     * Shows the reasons and returns true when the entity must not be removed. Only these block
     * removal: being a parent of another entity, being the type of another entity's attribute,
     * being the type of a listener, or being used by a screen that also has a datasource of
     * another entity.
     */
    private boolean hasEntityUsages(Entity entity) {
        List<String> parentUsages = new ArrayList<>();
        List<String> attributeUsages = new ArrayList<>();
        for (Entity e : project.getEntities()) {
            if (e == entity)
                continue;
            if (e.getParent() != null && entity.getClassName().equals(e.getParent().getClassName()) &&
                    !parentUsages.contains(e.toString())) {
                parentUsages.add(e.toString());
            }
            for (Attribute attribute : e.getAllAttributes()) {
                if (attribute.isClass() && entity.getClassName().equals(attribute.getType().getClassName()) &&
                        !attributeUsages.contains((e.toString()))) {
                    attributeUsages.add(e.toString());
                }
            }
        }
        Set<EntityListener> listenerUsages = new LinkedHashSet<>();
        for (EntityListener listener : project.getEntityListeners()) {
            if (listener.getFqnEntityType().equals(entity.getFqn())) {
                listenerUsages.add(listener);
            }
        }
        // Screens block removal only when one of them has a datasource for another entity. Once
        // removal is blocked for any reason, every screen using the entity is listed.
        List<Screen> screenEntityUsages = ControllerUtils.findScreensUsingEntity(project, entity);
        if (!parentUsages.isEmpty() || !attributeUsages.isEmpty() || !listenerUsages.isEmpty() || screensUseOtherEntity(screenEntityUsages, entity)) {
            StringBuilder sb = new StringBuilder();
            if (!parentUsages.isEmpty()) {
                sb.append(messages.getMessage("EntitiesNavigatorContent.cannotRemoveEntity.usedAsParent"));
                sb.append("<ul>");
                // Parent and attribute usages are sorted alphabetically; listener usages keep the
                // project's order.
                Collections.sort(parentUsages);
                for (String parentUsage : parentUsages) {
                    sb.append("<li>").append(parentUsage).append("</li>");
                }
                sb.append("</ul>");
            }
            if (!attributeUsages.isEmpty()) {
                sb.append(messages.getMessage("EntitiesNavigatorContent.cannotRemoveEntity.usedInAttribute"));
                sb.append("<ul>");
                Collections.sort(attributeUsages);
                for (String attributeUsage : attributeUsages) {
                    sb.append("<li>").append(attributeUsage).append("</li>");
                }
                sb.append("</ul>");
            }
            if (!listenerUsages.isEmpty()) {
                sb.append(messages.getMessage("EntitiesNavigatorContent.cannotRemoveEntity.usedInListener"));
                sb.append("<ul>");
                for (EntityListener listenerUsage : listenerUsages) {
                    sb.append("<li>").append(listenerUsage).append("</li>");
                }
                sb.append("</ul>");
            }
            if (!screenEntityUsages.isEmpty()) {
                sb.append(messages.getMessage("EntitiesNavigatorContent.cannotRemoveEntity.usedInScreen"));
                sb.append("<ul>");
                for (Screen screenEntityUsage : screenEntityUsages) {
                    sb.append("<li>").append(screenEntityUsage).append("</li>");
                }
                sb.append("</ul>");
            }
            MessageWindow.show(messages, messages.getMessage("EntitiesNavigatorContent.cannotRemoveEntityTitle"), sb.toString());
            return true;
        }
        return false;
    }

    /**
     * True as soon as any datasource of any given screen has an entity not equal to this one, a
     * null entity included. Example: a screen with Order and Customer datasources, checked for
     * Order, gives true.
     */
    private boolean screensUseOtherEntity(List<Screen> screens, Entity entity) {
        for (Screen screen : screens) {
            for (Datasource datasource : screen.getDatasources()) {
                if (!entity.equals(datasource.getEntity()))
                    return true;
            }
        }
        return false;
    }

    /**
     * First check: another view of the same entity names this view as its parent. Views with the
     * same name are skipped, which leaves out the view itself. Second check: a screen datasource
     * for this entity uses this view's name. Either check shows its own message and returns true.
     */
    private boolean isViewInUse(ViewDescriptor view) {
        Entity entity = view.getEntity();
        boolean inUse = false;

        for(ViewDescriptor v : entity.getViews()) {
            if (view.getName().equals(v.getParentName()) && !view.getName().equals(v.getName())) {
                inUse = true;
                break;
            }
        }

        if (inUse) {
            MessageWindow.show(messages,
                    messages.getMessage("EntitiesNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("EntitiesNavigatorContent.cannotRemoveView"));
            return true;
        }

        List<Screen> screens = findScreensUsingView(view);
        if (!screens.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<ul>");
            for (Screen screen : screens) {
                sb.append("<li>").append(screen.getId()).append("</li>");
            }
            sb.append("</ul>");
            MessageWindow.show(messages,
                    messages.getMessage("EntitiesNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("EntitiesNavigatorContent.screensWithViewExists", new Object[]{sb.toString()}));
            return true;
        }

        return false;
    }

    /**
     * Searches project.getScreens(). A screen is added once per matching datasource, so a screen
     * with two matching datasources appears twice.
     */
    private List<Screen> findScreensUsingView(ViewDescriptor view) {
        List<Screen> screens = new ArrayList<>();
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity entity = datasource.getEntity();
                if (entity != null && entity.equals(view.getEntity()) && datasource.getViewName().equals(view.getName())) {
                    screens.add(screen);
                }
            }
        }
        return screens;
    }

    /**
     * Buttons are recomputed only when an entity, view or file editor page is entered or left,
     * because only those pages feed isEditable and the IDE button's check.
     */
    @Override
    public void onActiveChanged(@Nullable PageView oldValue, @Nullable PageView value) {
        currentPage = value;

        if (oldValue instanceof EntityDesignPage ||
                value instanceof EntityDesignPage ||
                oldValue instanceof ViewDesignPage ||
                value instanceof ViewDesignPage ||
                oldValue instanceof FileEditorWindow ||
                value instanceof FileEditorWindow) {
            updateButtons();
        }

        // Leaving one of those pages marks the tree dirty, so Vaadin repaints it and item styles
        // are generated again.
        if (oldValue instanceof EntityDesignPage ||
                oldValue instanceof FileEditorWindow ||
                oldValue instanceof ViewDesignPage) {
            entityTree.markAsDirty();
        }
    }

    /**
     * The IDE button depends on the entity page's dirty flag through currentEntity(true), so
     * events from that page refresh the buttons.
     */
    @Subscribe
    public void onEditorEvent(ViewEvent event) {
        if (event.getSource() instanceof EntityDesignPage) {
            updateButtons();
        }
    }

    /**
     * Only history actions whose changes include entities or views reload the tree. Like every
     * reload below, it runs through app.accessSynchronously.
     */
    @Subscribe
    public void onEntitiesOrViewsChanged(EntityListenerHistoryAction event) {
        if (event.getChanges().contains("entities")
                || event.getChanges().contains("views")) {
            app.accessSynchronously(new ReloadAfterSaveTask(this));
        }
    }

    @Subscribe
    public void onNavigatorRefresh(NavigatorRefreshEvent event) {
        // Every refresh request reloads, with no filtering on the event.
        app.accessSynchronously(new ReloadAndEnableTask(this));
    }

    @Subscribe
    public void onEntityModified(EntityModifiedEvent event) {
        // Only these change keys on an entity trigger a reload; any other change to an entity
        // leaves the tree as it is.
        ChangeSet changes = event.getChanges();
        if (changes.contains("className")
                || changes.contains("views")
                || changes.contains("reference")
                || changes.contains("attributes")
                || changes.contains("namePattern")) {
            app.accessSynchronously(new ReloadAfterDeleteTask(this));
        }
    }

    @Subscribe
    public void onViewModified(ViewCreationState event) {
        ChangeSet changes = event.getChanges();
        // A new view, a rename or a parent change triggers a reload. Other view edits do not.
        if (changes.contains("name")
                || changes.contains("parentName")
                || event.isNew()) {
            app.accessSynchronously(new ReloadAfterCopyTask(this));
        }
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        app.accessSynchronously(new ReloadAfterRenameTask(this));
    }

    /**
     * Editable when the entity has an id attribute, is embeddable or is a system entity, and in
     * addition is not a meta class or has no meta parent. Example: a meta class with a meta parent
     * is never editable, whatever its id.
     */
    public boolean canEditEntity(Entity entity) {
        boolean isSystem = EntityUtils.isSystemEntity(entity);
        Entity metaParent = EntityUtils.getMetaParent(entity);

        return (EntityAttributes.getIdAttribute(entity) != null || entity.isEmbeddable() || isSystem) &&
                (!entity.isMetaClass() || metaParent == null);
    }

    /**
     * An item is editable unless it is exactly what the active page has open. Entities and views
     * are compared by identity (views against the page's original view), and files by
     * Objects.equals on paths. Entities must also pass canEditEntity. Any other item, null
     * included, gives false.
     */
    private boolean isEditable(Object item) {
        boolean editable = false;

        if (item instanceof MetaClassHolder) {
            //noinspection ConstantConditions
            Entity entity = ((MetaClassHolder) item).getMetaClass();
            editable = (!(currentPage instanceof EntityDesignPage) ||
                    ((EntityDesignPage) currentPage).getEntity() != entity)
                    && canEditEntity(entity);
        } else if (item instanceof ViewHolder) {
            editable = !(currentPage instanceof ViewDesignPage) ||
                    ((ViewDesignPage) currentPage).getOriginalView() != ((ViewHolder) item).getView();
        } else if (item instanceof PathHolder) {
            editable = !(currentPage instanceof FileEditorWindow) ||
                    !Objects.equals(((FileEditorWindow) currentPage).getPath(), ((PathHolder) item).getPath());
        }

        return editable;
    }

    private boolean isCurrentlyOpen(Object item) {
        return item instanceof MetaClassHolder && currentPage instanceof EntityDesignPage ?
                ((MetaClassHolder) item).getMetaClass() == ((EntityDesignPage) currentPage).getEntity() :
                item instanceof ViewHolder && currentPage instanceof ViewDesignPage ?
                        ((ViewHolder) item).getView() == ((ViewDesignPage) currentPage).getOriginalView() :
                        item instanceof PathHolder && currentPage instanceof FileEditorWindow ?
                                Objects.equals(((PathHolder) item).getPath(), ((FileEditorWindow) currentPage).getPath()) :
                                false;
    }

    /**
     * Exactly one data store goes straight to the checked generation. Zero or several open a
     * selection window, and its choice runs the same checked path.
     */
    private void generateModelFromDb(Button.ClickEvent clickEvent) {
        List<DataStore> dataStores = DataStore.getDataStores(project);

        if (dataStores.size() == 1) {
            generateModelChecked(dataStores.get(0));
        } else {
            DataStoreSelectWindow dataStoreSelectWindow = new DataStoreSelectWindow(app, dataStores);
            dataStoreSelectWindow.setSelectionHandler(this::generateModelChecked);
            app.showWindow(dataStoreSelectWindow);
        }
    }

    /**
     * Creating screens runs the same flow as editSelected: the screen presenter is set up for the
     * selected entity or view.
     */
    private void onCreateScreensClicked(Button.ClickEvent clickEvent) {
        editSelected();
    }
}
