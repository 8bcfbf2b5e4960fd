/*
 * Shows the project's data model (entities, views, enums and module files) as a tree, and turns
 * the user's tree actions and toolbar clicks into design pages, dialogs and model edits. The
 * constructor builds the context actions, fills the tree through reloadData and adds the bottom
 * button row. getActions decides what a node offers and handleAction routes the choice to the
 * open, copy, remove or configure methods, which build pages with app.create and show them with
 * navigator.open. Removal first runs a usage check that explains any blocker in a dialog, then
 * asks for confirmation. Event-bus subscribers rebuild the tree when entities, views or enums
 * change, and selectionChanged stores the active page in parentContent, which the editability and
 * open-item checks read.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.deploy.ThemeDeployer;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.ParentEntityFinder;
import com.telsaria.studio.backend.entity.db.DbStatus;
import com.telsaria.studio.backend.entity.db.ModelGenerator;
import com.telsaria.studio.backend.entity.view.ModelBackend;
import com.telsaria.studio.backend.entity.view.NameGenerator;
import com.telsaria.studio.backend.enums.EnumService;
import com.telsaria.studio.backend.listener.EntityListenerFactory;
import com.telsaria.studio.backend.lock.LockChecker;
import com.telsaria.studio.backend.plugin.ActionRegistrar;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.sd.ScreenRegistry;
import com.telsaria.studio.backend.sd.template.TemplateGenerator;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.event.ChangeTracker;
import com.telsaria.studio.common.event.DesignerReadyEvent;
import com.telsaria.studio.common.event.EntitiesChangedEvent;
import com.telsaria.studio.common.event.EntityChangedEvent;
import com.telsaria.studio.common.event.EntityRemovedEvent;
import com.telsaria.studio.common.event.EnumChangedEvent;
import com.telsaria.studio.common.event.EnumRemovedEvent;
import com.telsaria.studio.common.event.HistoryEvent;
import com.telsaria.studio.common.event.OpenScreenEvent;
import com.telsaria.studio.common.event.ViewCommitEvent;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.event.ViewsChangedEvent;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.DbDataStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.ModelItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.DialogConfirmer;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.common.event.WarningEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.entity.EntityPropertiesDialog;
import com.telsaria.studio.ui.datamodel.screen.ScreenReplaceDialog;
import com.telsaria.studio.ui.view.properties.ViewDesignPage;
import com.telsaria.studio.ui.editor.FileEditor;
import com.telsaria.studio.ui.enums.EnumDesignPage;
import com.telsaria.studio.ui.generation.UnappliedScriptsDialog;
import com.telsaria.studio.ui.entitylistener.EntityListenerDesignPage;
import com.telsaria.studio.ui.polymer.component.NewComponentDialog;
import com.telsaria.studio.ui.sd.template.ScreenTemplateWindow;
import com.telsaria.studio.ui.tree.PackageNode;
import com.telsaria.studio.ui.tree.TreeHelper;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * The tree, model, app, backend, messages, preferences, parentContent and the
 * edit/add/remove/settings actions and buttons used here are not declared in this class, so they
 * come from AbstractNavigatorContent.
 */
public class DataModelNavigatorContent extends AbstractNavigatorContent {

    /**
     * Used by generateModel, which gets back a map from script name to a list of strings; an empty
     * map lets generation go on to the unapplied-scripts dialog.
     */
    final ModelGenerator generator;
    /**
     * Read only by checkEntityPrerequisites, which asks first whether the database exists and then
     * whether the modules' required tables are there.
     */
    private final DbStatus dbStatus;

    /**
     * Created disabled in createButtonsLayout; onDesignerReady is the only place that enables it.
     */
    private PopupButton addPopup;
    /**
     * Enabled by updateButtons only while the selection passes isEditableEntity.
     */
    private StudioButton screenButton;
    private StudioButton viewButton;
    /**
     * Its visibility follows model.isPolymerClient() when built and again whenever onModelChanged
     * sees the polymerClient property change.
     */
    private StudioButton polymerButton;

    private EntityService entityService;
    private EnumService enumService;

    /**
     * Supplies the new view when a view is derived from a selected view in openView.
     */
    private ModelBackend viewFactory;

    private ActionRegistry actionRegistry;

    /**
     * Supplies the generate-updates button placed in the first cell of the bottom layout.
     */
    private DbUpdateGenerator dbButtonFactory;

    /**
     * check(true) must return true before openEntityOrView or openDesigner does anything.
     */
    private DialogConfirmer dialogConfirmer;

    private ActionRegistrar actionRegistrar;

    /**
     * Gates only the creation of new entities in openEntity.
     */
    private LockChecker lockChecker;

    private EntityListenerFactory entityListenerFactory;

    /**
     * deploy(false) runs on contentExecutor when required tables are missing and the user picks
     * the first choice in the warning.
     */
    private final ThemeDeployer dbUpdater;

    /**
     * A single thread, so deploy tasks queued from repeated clicks run one after another and never
     * at the same time; initTreeListeners shuts it down with shutdownNow.
     */
    private final ExecutorService contentExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("EntitiesNavigatorContentExecutor").build());
    /**
     * Resolved once in the constructor; configureItem uses it to turn an enum's reference into a
     * file path.
     */
    private ProjectModule enumLocator;

    /**
     * Built once per instance with localized captions; handleAction matches by equals, so
     * getActions must offer these same instances.
     */
    private final Action browseAction;
    private final Action goEditorAction;
    private final Action newViewAction;
    private final Action createScreensAction;
    private final Action createListenerAction;
    private final Action createPolymerAction;

    public DataModelNavigatorContent(Project project,
                                     App app,
                                     ModelGenerator generator,
                                     DbStatus dbStatus,
                                     AppNavigator navigator,
                                     StudioEventBus backend,
                                     Messages messages,
                                     EntityService entityService,
                                     EnumService enumService,
                                     ModelBackend viewFactory,
                                     Configuration preferences,
                                     ActionRegistry actionRegistry,
                                     DbUpdateGenerator dbButtonFactory,
                                     DialogConfirmer dialogConfirmer,
                                     ActionRegistrar actionRegistrar,
                                     LockChecker lockChecker,
                                     EntityListenerFactory entityListenerFactory,
                                     ThemeDeployer dbUpdater) {
        // The superclass must be set up first because tree, model and messages are used further
        // down in this constructor.
        super(project, app, navigator, backend, messages, preferences);
        this.generator = generator;
        this.dbStatus = dbStatus;
        this.navigator = navigator;
        this.entityService = entityService;
        this.enumService = enumService;
        this.viewFactory = viewFactory;
        this.actionRegistry = actionRegistry;
        this.dbButtonFactory = dbButtonFactory;
        this.dialogConfirmer = dialogConfirmer;
        this.actionRegistrar = actionRegistrar;
        this.lockChecker = lockChecker;
        this.entityListenerFactory = entityListenerFactory;
        this.dbUpdater = dbUpdater;
        // Taken from the project at construction time; later changes to the project's modules are
        // not picked up here.
        enumLocator = project.get(BaseProjectModule.class);

        browseAction = new Action(messages.getMessage("DataModelNavigatorContent.goBrowser"));
        goEditorAction = new Action(messages.getMessage("DataModelNavigatorContent.goEditor"));
        newViewAction = new Action(messages.getMessage("DataModelNavigatorContent.newView"));
        createScreensAction = new Action(messages.getMessage("DataModelNavigatorContent.createScreensButton"));
        createListenerAction = new Action(messages.getMessage("DataModelNavigatorContent.createListenerAction"));
        createPolymerAction = new Action(messages.getMessage("DataModelNavigatorContent.createPolymerUiComponent"));

        // The tree is registered under a fixed id, and the style generator gets this instance so
        // it can consult it while styling items.
        ComponentRegistry.register(tree, "treeEntityNavigator");
        tree.setItemStyleGenerator(new NavigatorStyleGenerator(this));
        // Fills the tree once before the first user action; later refreshes come from the
        // event-bus handlers.
        refreshTree();

        // createBottomLayout also registers the extension layout with actionRegistrar, so it must
        // run only once per instance.
        addComponent(createBottomLayout());
    }

    @PostConstruct
    public void getContentItems() {
    }

    @PreDestroy
    public void initTreeListeners() {
        backend.unregister(this);
        contentExecutor.shutdownNow();
    }

    /**
     * Builds the context menu from the target's type: entity and view nodes get extra items on top
     * of the inherited ones, and extended entity nodes get none at all.
     */
    @Override
    protected List<Action> getActions(Object target) {
        if (target instanceof ExtendedEntityNode) {
            // Returning here skips even the inherited edit/add/remove/settings actions.
            return Collections.emptyList();
        }

        // The list returned by the superclass is extended in place, so it has to be mutable.
        List<Action> actions = super.getActions(target);

        boolean isView = target instanceof ViewTreeItem;
        boolean isEntity = target instanceof EntityNode;

        if (isEntity) {
            Entity entity = ((EntityNode) target).getEntity();
            // Same condition that openView uses to build a view from an entity node, so the menu
            // item never leads to an empty page for mapped superclasses.
            if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                actions.add(newViewAction);
            }
            if (EntityHelper.canHaveListener(entity)) {
                actions.add(createListenerAction);
            }
        }

        // For a view node isEditableEntity checks the view's owning entity, so views of generated,
        // abstract, embeddable or mapped-superclass entities get no screen actions.
        if ((isEntity || isView) && isEditableEntity(target)) {
            actions.add(createScreensAction);
            // The polymer item additionally needs a polymer client in the model.
            if (model.isPolymerClient() && !app.isLocked()) {
                actions.add(createPolymerAction);
            }
            // Browser and editor screens are looked up per entity, so these two items are not
            // offered for view nodes.
            if (isEntity) {
                actions.add(browseAction);
                actions.add(goEditorAction);
            }
        }
        return actions;
    }

    /**
     * Edit, add and remove are guarded by isEditable, so nothing happens for the item that is open
     * in the active page; settings and the entity-specific actions are not guarded here.
     */
    @Override
    protected void handleAction(Action action, Object target) {
        if (action.equals(editAction)) {
            if (isEditable(target)) {
                openItem(false, target);
            }
        } else if (action.equals(addAction)) {
            if (isEditable(target)) {
                if (target instanceof EntityNode) {
                    // The copy methods cast tree.getValue() rather than the target, so they depend
                    // on the selected node being the same node the action was raised for.
                    copyEntity();
                } else if (target instanceof ViewTreeItem) {
                    copyView();
                } else if (target instanceof EnumNode) {
                    copyEnum();
                }
            }
        } else if (action.equals(removeAction)) {
            if (isEditable(target)) {
                removeItem(target);
            }
        } else if (action.equals(settingsAction)) {
            configureItem(target);
        } else if (action.equals(goEditorAction)) {
            // The cast is valid because getActions offers goEditorAction and browseAction only for
            // EntityNode targets.
            Entity entity = ((EntityNode) target).getEntity();
            // A missing standard screen comes back as null, which openScreen turns into an error
            // message.
            openScreen(ScreenRegistry.findEditorScreen(model.getScreens(), entity));
        } else if (action.equals(browseAction)) {
            Entity entity = ((EntityNode) target).getEntity();
            openScreen(ScreenRegistry.findBrowserScreen(model.getScreens(), entity));
        } else if (action.equals(newViewAction)) {
            // Uses the tree selection as the base for the new view, which is the entity node the
            // menu was opened on.
            openView(true, tree.getValue());
        } else if (action.equals(createScreensAction)) {
            openEntityOrView();
        } else if (action.equals(createListenerAction)) {
            createEntityListener();
        } else if (action.equals(createPolymerAction)) {
            openDesigner();
        }
    }

    /**
     * The screen is opened indirectly by posting an event on the bus; this method does not open it
     * itself.
     */
    private void openScreen(Screen screen) {
        if (screen != null) {
            backend.post(new OpenScreenEvent(screen));
        } else {
            app.showError(messages.getMessage("DataModelNavigatorContent.standardScreenNotFound"));
        }
    }

    /**
     * Looks up the tree item for the model object, makes it visible through TreeHelper, then
     * selects it.
     */
    public void selectView(View view) {
        Object item = findItem((ItemModel) view);
        TreeHelper.select(tree, item);
        tree.setValue(item);
    }

    public void selectEntity(Entity entity) {
        Object item = findItem((ItemModel) entity);
        TreeHelper.select(tree, item);
        tree.setValue(item);
    }

    /**
     * Returns false and leaves the selection alone when no module file node has the given path.
     */
    public boolean selectPath(Path path) {
        Object item = findPathItem(path);
        if (item == null) {
            return false;
        }

        TreeHelper.select(tree, item);
        tree.setValue(item);
        return true;
    }

    public void selectEnum(EnumModel enumModel) {
        Object item = findItem((ItemModel) enumModel);
        TreeHelper.select(tree, item);
        tree.setValue(item);
    }

    /**
     * Linear scan over every item id; the first module file node whose path equals the argument
     * wins, and Objects.equals lets a null path match a null path.
     */
    @Nullable
    private Object findPathItem(Path path) {
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof ModuleFileNode
                    && Objects.equals(((ModuleFileNode) itemId).getPath(), path)) {
                return itemId;
            }
        }
        return null;
    }

    /**
     * A fresh provider is built from the current model each time, replacing the whole container
     * rather than patching items.
     */
    @Override
    protected void reloadData() {
        EntityTreeProvider provider = new EntityTreeProvider(model);
        tree.setContainerDataSource(provider);
    }

    /**
     * Expands only the given item itself; no ancestors are walked.
     */
    @Override
    protected void expandParents(Object item) {
        tree.expandItem(item);
    }

    /**
     * Extends the inherited toolbar with an add popup that holds the new entity, enum, view,
     * screen and polymer component buttons.
     */
    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout layout = super.createButtonsLayout();

        addPopup = new PopupButton(messages.getMessage(MessageKeys.ADD_CAPTION));
        addPopup.addStyleName("borderless");
        addPopup.addStyleName("popup-indicator-less");
        addPopup.setIcon(ButtonIcon.ADD);
        // Stays disabled until onDesignerReady, so nothing can be created before the designer has
        // loaded.
        addPopup.setEnabled(false);
        // Index 0 puts the popup before the inherited buttons.
        layout.addComponent(addPopup, 0);

        VerticalLayout popupLayout = new VerticalLayout();
        popupLayout.setWidthUndefined();
        addPopup.setContent(popupLayout);

        StudioButton button = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEntity"));
        ComponentRegistry.register(button, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        button.setWidth(100, Sizeable.Unit.PERCENTAGE);
        button.addStyleName("borderless");
        button.setIcon(ButtonIcon.ENTITY);
        // The intersection cast makes the lambda Serializable, as Vaadin needs for listeners kept
        // in its component tree; each click uses the tree selection at click time, then closes the
        // popup.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            openEntity(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(button);

        StudioButton enumButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEnum"));
        enumButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        enumButton.addStyleName("borderless");
        enumButton.setIcon(ButtonIcon.ENUM);
        enumButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEnum(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(enumButton);

        viewButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.view"));
        ComponentRegistry.register(viewButton, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        viewButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        viewButton.addStyleName("borderless");
        viewButton.setIcon(ButtonIcon.VIEW);
        viewButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openView(true, tree.getValue());
            addPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(viewButton);

        screenButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.screen"));
        // Starts disabled; updateButtons turns it on for editable entity or view selections.
        screenButton.setEnabled(false);
        screenButton.setIcon(ButtonIcon.XML);
        screenButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        screenButton.addStyleName("borderless");
        screenButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEntityOrView();
            addPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(screenButton);

        polymerButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.polymerComponent"));
        polymerButton.setEnabled(false);
        // Hidden, not just disabled, when the model has no polymer client.
        polymerButton.setVisible(model.isPolymerClient());
        polymerButton.setIcon(ButtonIcon.XML);
        polymerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        polymerButton.addStyleName("borderless");
        polymerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openDesigner();
            addPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(polymerButton);

        // The inherited edit button gets a fixed id so it can be found by that id.
        ComponentRegistry.register(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");

        return layout;
    }

    /**
     * A 2x1 grid: the DB update button sits in column 0 and the generate-model link in column 1,
     * wrapped in a vertical layout that extensions can add to.
     */
    private Layout createBottomLayout() {
        GridLayout layout = new GridLayout(2, 1);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Button button = dbButtonFactory.createGenerateUpdatesButton();
        button.setHeight("26px");
        button.setWidthUndefined();
        ComponentRegistry.register(button, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");
        layout.addComponent(button, 0, 0);

        Button genButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateModelFromDb"));
        genButton.setWidthUndefined();
        genButton.setHeight("26px");
        genButton.setStyleName("link");
        // Enabled state is set once from the lock state at build time; nothing in this class
        // updates it afterwards.
        genButton.setEnabled(!app.isLocked());
        genButton.addClickListener((Button.ClickListener & Serializable) event -> {
            List<DataStore> dataStoreList = DataStore.getAll(model);
            // Exactly one data store skips the chooser; with zero or two or more stores the
            // chooser is shown, and its choice goes through the same prerequisite check.
            if (dataStoreList.size() == 1) {
                generateModelIfAllowed(dataStoreList.get(0));
            } else {
                DataStoreChooser chooser = new DataStoreChooser(app, dataStoreList);
                chooser.setListener(this::generateModelIfAllowed);
                app.show(chooser);
            }
        });
        layout.addComponent(genButton, 1, 0);

        VerticalLayout extensionLayout = new VerticalLayout();
        extensionLayout.addComponent(layout);
        // Registered under the same key that addExtensionButtons uses to fetch extension actions.
        actionRegistrar.register("entitiesNavigatorAction", new NavigatorItem(this, extensionLayout));
        return extensionLayout;
    }

    /**
     * Opens the screen template window for the selected entity, or for the entity of the selected
     * view; any other selection returns silently.
     */
    private void openEntityOrView() {
        if (!dialogConfirmer.check(true)) {
            return;
        }

        Object value = tree.getValue();
        Entity entity;
        if (value instanceof EntityNode) {
            entity = ((EntityNode) value).getEntity();
        } else if (value instanceof ViewTreeItem) {
            entity = ((ViewTreeItem) value).getView().getEntity();
        } else {
            return;
        }

        // Entities are compared by fully qualified name, so an open page for the same entity
        // blocks screen creation even if it holds a different object.
        ActiveView activeView = navigator.getActiveView();
        if (activeView != null && activeView instanceof EntityPersister
                && ((EntityPersister) activeView).getEntity().getFqn().equals(entity.getFqn())) {
            app.showNotification(
                    messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("DataModelNavigatorContent.entityPageIsOpen")
            );
        } else {
            // A selected view is used as is; for an entity node its "_local" view is used.
            View view = (value instanceof ViewTreeItem) ? ((ViewTreeItem) value).getView() : entity.findView("_local");
            ScreenTemplateWindow window = app.create(ScreenTemplateWindow.class);
            window.bindProperties(model.get(BaseProjectsGroupModel.class),
                    TemplateGenerator.generate(model, entity, "web"), entity, view);

            // For an entity marked to replace its parent, existing template screens of the parent
            // go to ScreenReplaceDialog, which receives the window; returning skips opening it
            // here.
            if (entity.isReplaceParent()) {
                Set<Screen> screens = findTemplateScreens(entity);
                if (!screens.isEmpty()) {
                    ScreenReplaceDialog dialog = new ScreenReplaceDialog(screens, model, entity, app, window);
                    app.show(dialog);
                    return;
                }
            }
            navigator.open(window);
        }
    }

    /**
     * Returns the entity or enum of the active design page; with checkSaved true a page that
     * reports itself saved yields null, so only unsaved work is returned.
     */
    @Nullable
    protected ModelItem getEditableSelection(boolean checkSaved) {
        ActiveView activeView = navigator.getActiveView();
        if (activeView instanceof EntityPersister) {
            if (checkSaved && ((EntityPersister)activeView).isSaved()) {
                return null;
            }
            return ((EntityPersister)activeView).getEntity();
        } else if (activeView instanceof EnumDesignPage) {
            if (checkSaved && ((EnumDesignPage) activeView).isSaved()) {
                return null;
            }
            return ((EnumDesignPage) activeView).getEnum();
        }
        return null;
    }

    /**
     * Collects the template-based screens of the entity's parent; a non-null parent is required
     * because its class name is read directly.
     */
    private Set<Screen> findTemplateScreens(Entity entity) {
        Set<Screen> screens = new LinkedHashSet<>();
        // template-based screens of the parent entity
        String idSuffix = "$" + entity.getParent().getClassName() + ".";
        // Screens are sorted by id within each module, and the LinkedHashSet keeps that
        // module-by-module order while dropping a screen seen twice. For example, a parent class
        // Customer gives the suffix "$Customer." and matches an id like "app$Customer.browse".
        model.getModules().forEach(n -> n.getScreens().stream()
                .filter(x -> x.getId().contains(idSuffix) && x.isBasedOnTemplate())
                .sorted((x, x1) -> ObjectUtils.compare(x.getId(), x1.getId()))
                .forEach(screens::add)
        );
        return screens;
    }

    /**
     * Only offered for entity nodes, so the cast of the selection holds. Names are derived from
     * the entity: namespace "app" and entity class "Order" give class "OrderEntityListener" and
     * bean "app_OrderEntityListener".
     */
    private void createEntityListener() {
        Entity entity = ((EntityNode) tree.getValue()).getEntity();
        EntityListenerDesignPage page = app.create(EntityListenerDesignPage.class);
        EntityListener listener = entityListenerFactory.create("");
        listener.setClassName(entity.getClassName() + "EntityListener");
        listener.setBeanName(model.getNamespace() + "_" + listener.getClassName());
        listener.setEntityType(entity);
        // A mapped superclass becomes the listener's type but is not added to the entities the
        // listener is used for.
        if (!entity.isMappedSuperclass()) {
            listener.getUseForEntities().add(entity);
        }

        page.setListener(listener, true);
        // Marks the new listener page so its changes can be thrown away if the user leaves it
        // unsaved.
        page.setDiscardChanges(true);
        navigator.open(page);
    }

    /**
     * Copying an entity goes through a dialog instead of opening a prefilled page as views and
     * enums do.
     */
    private void copyEntity() {
        EntityNode node = (EntityNode) tree.getValue();
        Entity entity = node.getEntity();
        EntityCopyDialog dialog = new EntityCopyDialog(app, messages.getMessage("CopiedEntityWindow.caption"), model, entity);
        app.show(dialog);
    }

    /**
     * The copy gets a name no other view in the model uses and opens as a new view, leaving the
     * source untouched.
     */
    private void copyView() {
        ViewTreeItem node = (ViewTreeItem) tree.getValue();
        View view = node.getView();
        View copiedView = new View().copyFrom(view);

        String newViewName = uniqueViewName(view.getName());
        copiedView.setName(newViewName);

        showViewPage(copiedView, true);
    }

    /**
     * Tries "name-copy" first, then "name-copy1", "name-copy2" and so on. For example, with
     * "order-view-copy" taken, "order-view" becomes "order-view-copy1".
     */
    private String uniqueViewName(String name) {
        String newViewName = name + "-copy";
        int copyNumber = 1;

        while (viewNameExists(newViewName)) {
            newViewName = name + "-copy" + copyNumber++;
        }

        return newViewName;
    }

    /**
     * Checks names across all views of the model, not just views of one entity, so a copy never
     * repeats any view's name.
     */
    private boolean viewNameExists(String name) {
        for (View view : model.getViews()) {
            if (name.equals(view.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like copyView but renames by simple class name with a "Copy" suffix and no dash.
     */
    private void copyEnum() {
        EnumNode node = (EnumNode) tree.getValue();
        EnumModel enumModel = node.getEnum();
        EnumModel copiedEnum = new EnumModel().copyFrom(enumModel);

        String newEnumName = uniqueEnumName(enumModel.getClassName());
        copiedEnum.setClassName(newEnumName);

        showEnumPage(copiedEnum, true);
    }

    /**
     * "Status" becomes "StatusCopy", then "StatusCopy1", "StatusCopy2" while earlier names are
     * taken; the counter starts at 1 and goes up after each try.
     */
    private String uniqueEnumName(String name) {
        String newViewName = name + "Copy";
        int copyNumber = 1;

        while (enumNameExists(newViewName)) {
            newViewName = name + "Copy" + copyNumber++;
        }

        return newViewName;
    }

    /**
     * Compares simple class names only, so an enum with the same class name in another package
     * also counts as taken.
     */
    private boolean enumNameExists(String name) {
        for (EnumModel enumModel : model.getEnums()) {
            if (name.equals(enumModel.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only DB-backed stores are checked; any other store passes straight through. Both warnings
     * return false, so the caller stops, and generation may then resume from the dialog callback.
     */
    private boolean checkEntityPrerequisites(DataStore dataStore) {
        try {
            if (dataStore instanceof DbDataStore && !dbStatus.exists()) {
                app.showChoice(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("DataModelNavigatorContent.dbNotExist.msg"),
                        new String[]{messages.getMessage(MessageKeys.CONFIGURE_DB)}, null);
                return false;
            }

            if (dataStore instanceof DbDataStore && !dbStatus.hasRequiredTables(model.getModules())) {
                app.showChoice(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("DataModelNavigatorContent.requiredTableNotExist.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.updateDb"),
                                messages.getMessage(MessageKeys.CREATE_BUTTON)},
                        choice -> {
                            // Only the first choice starts any work: the deploy runs on the
                            // background executor so the UI thread is not blocked.
                            if (choice == 0) {
                                contentExecutor.execute(() -> {
                                    dbUpdater.deploy(false);
                                    // generateModel builds UI components, so it is handed back
                                    // through app.accessSynchronously after the deploy finishes on
                                    // the executor thread.
                                    app.accessSynchronously(() -> generateModel(dataStore));
                                });
                            }
                        });
                return false;
            }
        } catch (SQLException e) {
            // A database error during the checks is reported with its message and counts as a
            // failed check.
            app.showError("SQLException: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The single entry point for both the direct path and the chooser callback, so every
     * generation request goes through the prerequisite check.
     */
    private void generateModelIfAllowed(DataStore dataStore) {
        if (!checkEntityPrerequisites(dataStore)) {
            return;
        }

        generateModel(dataStore);
    }

    /**
     * The dialog is created before generation; on an IOException it is dropped and a notification
     * shows the message instead.
     */
    private void generateModel(DataStore dataStore) {
        UnappliedScriptsDialog dialog = app.create(UnappliedScriptsDialog.class);
        Map<String, List<String>> errorsScripts;
        try {
            errorsScripts = generator.generate(dataStore);
        } catch (IOException e) {
            app.showNotification("IOException", e.getMessage());
            return;
        }

        dialog.setDataStore(dataStore);
        // An empty error map opens the dialog directly; otherwise the script names go into an HTML
        // list, e.g. keys "a.sql" and "b.sql" give "<ul><li>a.sql</li><li>b.sql</li></ul>", and
        // the user picks one of three choices.
        if (errorsScripts.isEmpty()) {
            navigator.open(dialog);
        } else {
            StringBuilder message = new StringBuilder(messages.getMessage("UnappliedScripts.message"));
            message.append("<ul>");
            for (String scriptName : errorsScripts.keySet()) {
                message.append("<li>").append(scriptName).append("</li>");
            }
            message.append("</ul>");

            app.showChoice(messages.getMessage("UnappliedScripts.title"), message.toString(),
                    new String[]{"Show scripts", "Generate model again", "Cancel"},
                    new GenerateScriptsListener(this, dialog, errorsScripts, dataStore)
            );
        }
    }

    /**
     * Adds one link button per non-null extension action registered for this navigator; null
     * entries are skipped.
     */
    private void addExtensionButtons(VerticalLayout layout) {
        List<EntitiesNavigatorAction> actions = actionRegistry.getActions(app, "entitiesNavigatorAction");

        for (EntitiesNavigatorAction action : actions) {
            if (action != null) {
                Button button = new StudioButton();
                button.setCaption(action.getCaption());
                button.setStyleName("link");
                button.addClickListener(new ExtensionActionListener(this, action));
                layout.addComponent(button);
            }
        }
    }

    /**
     * Opens the file behind a node through preferences.openFile at a given line; only views get a
     * line other than 0, found by findViewLine.
     */
    @Override
    protected void configureItem(Object node) {
        if (node instanceof EntityNode) {
            Entity entity = ((EntityNode) node).getEntity();
            preferences.openFile(entity.getModule().getPath(entity.getReference()), 0);

        } else if (node instanceof ViewTreeItem) {
            View view = ((ViewTreeItem) node).getView();
            ViewConfigFile configFile = view.getViewConfig();
            preferences.openFile(configFile.getRealPath(), findViewLine(view, configFile.getRealPath()));

        } else if (node instanceof ModuleFileNode) {
            Path path = ((ModuleFileNode) node).getFilePath();
            preferences.openFile(path, 0);

        } else if (node instanceof EnumNode) {
            EnumModel enumModel = ((EnumNode) node).getEnum();
            preferences.openFile(enumLocator.getPath(enumModel.getReference()), 0);

        } else if (node == null) {
            // With no node, falls back to the active page: an unsaved entity or enum page first,
            // then a view design page or a file editor kept in parentContent.
            ModelItem type = getEditableSelection(true);
            if (type instanceof Entity) {
                Entity entity = (Entity) type;
                preferences.openFile(entity.getModule().getPath(entity.getReference()), 0);
            } else if (type instanceof EnumModel) {
                EnumModel enumModel = (EnumModel) type;
                preferences.openFile(enumLocator.getPath(enumModel.getReference()), 0);
            } else if (parentContent instanceof ViewDesignPage) {
                View view = ((ViewDesignPage) parentContent).getOriginal();
                ViewConfigFile configFile = view.getViewConfig();
                preferences.openFile(configFile.getRealPath(), findViewLine(view, configFile.getRealPath()));
            } else if (parentContent instanceof FileEditor){
                Path path = ((FileEditor) parentContent).getPath();
                // For a file editor, the default messages file name is resolved against the
                // editor's path and that file is opened.
                preferences.openFile(path.resolve(Messages.getDefaultFileName()), 0);
            }
        }
    }

    /**
     * Finds the zero-based line where the view's XML tag starts in the file; any failure or a
     * missing tag gives 0, the start of the file.
     */
    private int findViewLine(View view, Path file) {
        if (view == null || file == null) {
            return 0;
        }
        try {
            String content = FileContents.read(file);
            if (!content.isEmpty()) {
                String viewClass = view.getEntity().getFqn();
                // A "$" in the entity name is escaped because the name goes into the regular
                // expression as is.
                String entityName = view.getEntity().getName().replace("$", "\\$");
                String viewName = view.getName();
                // The four alternatives accept class or entity together with name, in either
                // attribute order; "[^>]+" also crosses line breaks, so a match can span several
                // lines and has to be found line by line below.
                String viewPattern = String.format("(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")"
                                + "|(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")"
                                + "|(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")"
                                + "|(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")",
                        viewClass, viewName, entityName);
                Pattern viewTagPattern = Pattern.compile(viewPattern);
                Matcher matcher = viewTagPattern.matcher(content);
                if (matcher.find()) {
                    // The matched text is split on "\n" so each tag line can be looked for in the
                    // file's own lines.
                    List<String> viewTagLines = Arrays.asList(matcher.group().split("\n"));
                    List<String> fileLines = FileContents.readLines(file);

                    // index of the first file line of the current run of matching tag lines
                    int firstMatchLine = -1;

                    Iterator<String> viewTagIterator = viewTagLines.iterator();

                    for (int i = 0; i < fileLines.size() && viewTagIterator.hasNext(); i++) {
                        final String line = fileLines.get(i);
                        // A carriage return left at the end of a split tag line is removed so that
                        // files with CRLF line endings still match.
                        if (line.contains(viewTagIterator.next().replaceAll("(\\r)", ""))) {
                            if (firstMatchLine == -1) {
                                firstMatchLine = i;
                            }
                        } else {
                            // break match: the line after the run's first line is tried again
                            if (firstMatchLine != -1) {
                                // Going back to the run's first line means the loop's i++ retries
                                // from the line right after it, so an overlapping run is not
                                // missed.
                                i = firstMatchLine;
                            }
                            firstMatchLine = -1;
                            // restart matching from the first line of the view tag
                            viewTagIterator = viewTagLines.iterator();
                        }
                    }
                    // The iterator is exhausted only after every tag line matched consecutive
                    // file lines; the run's first line is then returned. For example, a two-line
                    // tag found at file lines 12 and 13 returns 12.
                    if (!viewTagIterator.hasNext()) {
                        // Math.max keeps the result at 0 or above even if the run index was never
                        // set.
                        return Math.max(firstMatchLine, 0);
                    }
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * Routes by node type; package and other nodes open nothing here.
     */
    @Override
    protected void openItem(boolean newItem, Object node) {
        if (node instanceof EntityNode) {
            openEntity(newItem, node);
        } else if (node instanceof ViewTreeItem) {
            openView(newItem, node);
        } else if (node instanceof ModuleFileNode) {
            openPathEditor(node);
        } else if (node instanceof EnumNode) {
            openEnum(newItem, node);
        }
    }

    /**
     * For a new entity the lock must allow it, and the entity is prepared from the name of the
     * package or data node under the selection, or from "" when nothing fits; without newItem only
     * entity nodes open a page.
     */
    public void openEntity(boolean newItem, Object node) {
        if (newItem) {
            if (!lockChecker.isAllowed()) {
                return;
            }

            Entity entity;
            if (node instanceof PackageNode) {
                EntityTreeProvider containerDataSource = (EntityTreeProvider) tree.getContainerDataSource();
                for (Object parent = containerDataSource.getParent(node); containerDataSource.getParent(parent) != null;
                     parent = containerDataSource.getParent(parent)) {
                }
                PackageNode packageNode = (PackageNode) node;
                entity = entityService.getEntity(packageNode.getName());
            } else if (node instanceof EntityNode) {
                entity = entityService.getEntity(((EntityNode) node).getDataNode().getName());
            } else if (node instanceof ViewTreeItem) {
                entity = entityService.getEntity(((ViewTreeItem) node).getEntityNode().getDataNode().getName());
            } else if (node instanceof ModuleFileNode) {
                entity = entityService.getEntity(((ModuleFileNode) node).getDataNode().getName());
            } else {
                entity = entityService.getEntity("");
            }
            // The properties dialog is modal and reloads the panel when closed, so the tree shows
            // the new entity.
            EntityPropertiesDialog dialog = new EntityPropertiesDialog(messages, app, entity, model, true);
            dialog.addCloseListener(new ReloadOnCloseListener(this));
            dialog.setModal(true);
            app.addWindow(dialog);

        } else if (node instanceof EntityNode) {
            showEntityPage(((EntityNode) node).getEntity(), false);
        }
    }

    /**
     * Builds the view to edit: from an entity node a fresh view extending "_local", from a view
     * node a view extending the selected one, and otherwise a "new-view" with no entity.
     */
    public void openView(boolean newItem, Object node) {
        View view = null;
        if (newItem) {
            if (node instanceof EntityNode) {
                Entity entity = ((EntityNode) node).getEntity();
                // Entities that cannot have views leave view null, so the "new-view" fallback
                // below applies.
                if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                    view = new View();
                    view.setName(NameGenerator.generate(entity, "view"));
                    view.setEntity(entity);
                    view.setParentName("_local");
                }
            } else if (node instanceof ViewTreeItem) {
                View parentView = ((ViewTreeItem) node).getView();
                view = viewFactory.create(parentView.getEntity());

                view.setName(NameGenerator.generate(parentView.getEntity(), "view"));
                view.setEntity(parentView.getEntity());
                view.setParentName(parentView.getName());
            }
            // Covers new views started from any other node type or from an entity that cannot have
            // views.
            if (view == null) {
                view = new View();
                view.setName("new-view");
                view.setParentName("_local");
            }
        } else if (node instanceof ViewTreeItem) {
            view = ((ViewTreeItem) node).getView();
        }
        // When view is still null, as for an existing item that is not a view node, showViewPage
        // does nothing.
        showViewPage(view, newItem);
    }

    private void openPathEditor(Object node) {
        if (node instanceof ModuleFileNode) {
            openFileEditor(((ModuleFileNode) node).getPath());
        }
    }

    /**
     * A new enum is placed in the selected package, in the package of the selected enum, or in ""
     * when neither is selected.
     */
    public void openEnum(boolean newItem, Object node) {
        EnumModel enumModel = null;
        if (newItem) {
            if (node instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) node;
                enumModel = enumService.create(packageNode.getName());
            } else if (node instanceof EnumNode) {
                EnumModel selectedEnum = ((EnumNode) node).getEnum();
                enumModel = enumService.create(selectedEnum.getPackageName());
            } else {
                enumModel = enumService.create("");
            }
        } else if (node instanceof EnumNode) {
            enumModel = ((EnumNode) node).getEnum();
        }
        showEnumPage(enumModel, newItem);
    }

    /**
     * An existing entity is marked changed before its page opens; a null entity opens nothing.
     */
    public void showEntityPage(Entity entity, boolean newItem) {
        if (entity != null) {
            if (!newItem) {
                entityService.markChanged(entity);
            }

            EntityPersister entityPersister = app.create(EntityPersister.class);
            entityPersister.init(entity, newItem);
            navigator.open(entityPersister);
        }
    }

    public void showViewPage(View view, boolean isNew) {
        if (view != null) {
            ViewDesignPage page = app.create(ViewDesignPage.class);
            // The page is opened only if loadView accepts the view; otherwise nothing happens.
            if (page.loadView(view, isNew, false)) {
                navigator.open(page);
            }
        }
    }

    private void openFileEditor(Path path) {
        if (path != null) {
            FileEditor editor = app.create(FileEditor.class);
            editor.init(path);
            navigator.open(editor);
        }
    }

    /**
     * Same pattern as showEntityPage: existing enums are marked changed, and a null enum opens
     * nothing.
     */
    public void showEnumPage(EnumModel enumModel, boolean isNew) {
        if (enumModel != null) {
            if (!isNew) {
                enumService.markChanged(enumModel);
            }

            EnumDesignPage enumPersister = app.create(EnumDesignPage.class);
            enumPersister.init(enumModel, isNew);
            navigator.open(enumPersister);
        }
    }

    /**
     * For a view node the owning entity node decides. The entity must exist and be concrete, not
     * embeddable, not a mapped superclass and not generated, with the app unlocked.
     */
    private boolean isEditableEntity(Object node) {
        if (!(node instanceof EntityNode) && !(node instanceof ViewTreeItem)) {
            return false;
        }

        EntityNode entityTreeNode = node instanceof EntityNode ? (EntityNode) node : ((ViewTreeItem) node).getEntityNode();
        Entity entity = entityTreeNode.getEntity();

        return entity != null
                && !app.isLocked()
                && !entity.isEmbeddable()
                && !entity.isMappedSuperclass()
                && !EntityHelper.isGenerated(entity)
                && !entity.isAbstractClass();
    }

    /**
     * The inherited logic runs first; these lines can only turn a button off, since each new state
     * is ANDed with the current one.
     */
    @Override
    protected void updateButtons() {
        super.updateButtons();

        Object value = tree.getValue();
        settingsButton.setEnabled(settingsButton.isEnabled() && !(value instanceof ExtendedEntityNode));
        removeButton.setEnabled(removeButton.isEnabled() && !(value instanceof ModuleFileNode));

        // The screen and polymer buttons share one test, so they switch on and off together.
        boolean isEditableEntity = isEditableEntity(value);
        screenButton.setEnabled(isEditableEntity);
        polymerButton.setEnabled(isEditableEntity);
    }

    /**
     * Entities and views are checked for usages first, and a blocking usage is shown in its own
     * dialog without a confirmation; enums go straight to confirmation and are checked in
     * removeEnum.
     */
    @Override
    protected void removeItem(Object node) {
        if (node instanceof EntityNode) {
            Entity entity = ((EntityNode) node).getEntity();
            if (!isEntityInUse(entity)) {
                String confirmMsg = messages.getMessage("DataModelNavigatorContent.removeConfirm", new Object[]{entity.getName()});
                // Imported entities with a table name get a message that also names the table.
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
                    confirmMsg = messages.getMessage("DataModelNavigatorContent.removeImportedEntityConfirm",
                            new Object[]{entity.getName(), entity.getTable()});
                }
                app.confirm(confirmMsg, new EntityRemoveConfirmer(this, entity));
            }
        } else if (node instanceof ViewTreeItem) {
            View view = ((ViewTreeItem) node).getView();
            if (!isViewInUse(view)) {
                app.confirm(
                        messages.getMessage("DataModelNavigatorContent.removeViewConfirm", new Object[]{view.getName()}),
                        new ViewCloseListener(this, view));
            }
        } else if (node instanceof EnumNode) {
            EnumModel enumModel = ((EnumNode) node).getEnum();
            app.confirm(messages.getMessage("DataModelNavigatorContent.removeEnumConfirm",
                    new Object[]{enumModel.getClassName()}), new EnumRemoveConfirmer(this, enumModel));
        }
    }

    /**
     * The lock holder is opened before the entity leaves the model and committed after the removal
     * event; the history entry is posted last.
     */
    private void removeEntity(Entity entity) {
        AppLockHolder lockHolder = new AppLockHolder(model, this);
        model.getEntities().remove(entity);
        backend.post(new EntityRemovedEvent(entity, this));
        lockHolder.commit(backend);

        backend.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"entity", entity.getFqn()})));
    }

    private void removeView(View view) {
        AppLockHolder lockHolder = new AppLockHolder(model, this);

        model.getViews().remove(view);
        // The view is removed from both the model's list and its entity's list, so neither keeps a
        // stale reference.
        view.getEntity().getViews().remove(view);

        backend.post(new ViewRemovedEvent(view, this));
        lockHolder.commit(backend);
        backend.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"view", view.getReference()})));
    }

    /**
     * Blocks removal while any entity has an enum attribute of this enum's simple class name,
     * listing each such entity once in sorted order.
     */
    private void removeEnum(EnumModel enumModel) {
        List<String> usages = new ArrayList<>();
        for (Entity entity : model.getEntities()) {
            for (Attribute attribute : entity.getAllAttributes()) {
                if (attribute.isEnum() && attribute.getType().getClassName().equals(enumModel.getClassName())) {
                    if (!usages.contains(entity.toString())) {
                        usages.add(entity.toString());
                    }
                }
            }
        }

        if (!usages.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Entries are joined with newlines here, while the entity checks below build HTML
            // lists.
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute")).append("\n");
            Collections.sort(usages);
            for (String attributeName : usages) {
                builder.append(attributeName).append("\n");
            }

            Dialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEnumTitle"), builder.toString());
            return;
        }

        // Unlike removeEntity, the removal event is posted before the enum leaves the model.
        backend.post(new EnumRemovedEvent(enumModel, this));

        AppLockHolder lockHolder = new AppLockHolder(model, this);
        model.getEnums().remove(enumModel);
        lockHolder.commit(backend);

        backend.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject",
                new Object[]{"enum", enumModel.getFqn()})));
    }

    /**
     * Returns true, after showing a dialog with the sorted reasons, when the entity is a parent of
     * another entity, is the type of another entity's attribute, has listeners, is referenced by
     * primary keys, or has screens with datasources of other entities. The entity itself is
     * skipped while scanning.
     */
    private boolean isEntityInUse(Entity toRemove) {
        // Both lists hold entity strings and skip repeats through contains, so an entity with two
        // matching attributes is listed once.
        List<String> parents = new ArrayList<>();
        List<String> attributeUsages = new ArrayList<>();
        for (Entity entity : model.getEntities()) {
            if (entity == toRemove) {
                continue;
            }
            // Parents are compared by class name only, not by package.
            if (entity.getParent() != null && toRemove.getClassName().equals(entity.getParent().getClassName())) {
                if (!parents.contains(entity.toString())) {
                    parents.add(entity.toString());
                }
            }

            for (Attribute attribute : entity.getAllAttributes()) {
                if (attribute.isClass() && toRemove.getClassName().equals(attribute.getType().getClassName())) {
                    if (!attributeUsages.contains(entity.toString())) {
                        attributeUsages.add(entity.toString());
                    }
                }
            }
        }

        // Listeners are matched on their entity type's fully qualified name; the LinkedHashSet
        // keeps model order without repeats.
        Set<EntityListener> entityListeners = new LinkedHashSet<>();
        for (EntityListener entityListener : model.getEntityListeners()) {
            if (entityListener.getFqnEntityType().equals(toRemove.getFqn())) {
                entityListeners.add(entityListener);
            }
        }

        List<Screen> screens = ScreenRegistry.findScreensFor(model, toRemove);
        List<String> primaryKeyUsages = EntityHelper.findPrimaryKeyUsages(toRemove, model);

        // Screens alone block removal only when one of them has a datasource for another entity;
        // an entity whose only usages are screens over itself returns false and shows no dialog.
        if (parents.isEmpty() && attributeUsages.isEmpty() && entityListeners.isEmpty() && !isUsedByOtherEntity(screens, toRemove) && primaryKeyUsages.isEmpty()) {
            return false;
        }

        StringBuilder builder = new StringBuilder();
        if (!parents.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsParent"));
            builder.append("<ul>");
            Collections.sort(parents);
            for (String parent : parents) {
                builder.append("<li>").append(parent).append("</li>");
            }
            builder.append("</ul>");
        }

        if (!attributeUsages.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
            builder.append("<ul>");
            Collections.sort(attributeUsages);
            for (String attributeUsage : attributeUsages) {
                builder.append("<li>").append(attributeUsage).append("</li>");
            }
            builder.append("</ul>");
        }

        if (!entityListeners.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
            builder.append("<ul>");
            for (EntityListener entityListener : entityListeners) {
                builder.append("<li>").append(entityListener).append("</li>");
            }
            builder.append("</ul>");
        }

        // Once removal is blocked for another reason, every screen for the entity is listed,
        // including screens that use only this entity.
        if (!screens.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
            builder.append("<ul>");
            for (Screen screen : screens) {
                builder.append("<li>").append(screen).append("</li>");
            }
            builder.append("</ul>");
        }

        if (!primaryKeyUsages.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsPrimaryKey"));
            builder.append("<ul>");
            for (String primaryKeyUsage : primaryKeyUsages) {
                builder.append("<li>").append(primaryKeyUsage).append("</li>");
            }
            builder.append("</ul>");
        }

        Dialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEntityTitle"), builder.toString());
        return true;
    }

    /**
     * Returns true at the first datasource whose entity is not the given one; a datasource with no
     * entity also counts, since equals(null) is false.
     */
    private boolean isUsedByOtherEntity(List<Screen> screens, Entity entity) {
        for (Screen screen : screens) {
            for (Datasource datasource : screen.getDatasources()) {
                if (!entity.equals(datasource.getEntity())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blocks removal when a view of the same entity extends this one, or when a screen datasource
     * uses it; each case shows its own dialog and returns true.
     */
    private boolean isViewInUse(View view) {
        Entity entity = view.getEntity();

        boolean viewIsUsed = false;
        for (View v : entity.getViews()) {
            // The name check on v skips the view itself, so a view whose parent name is its own
            // name does not block its own removal.
            if (view.getName().equals(v.getParentName()) && !view.getName().equals(v.getName())) {
                viewIsUsed = true;
                break;
            }
        }
        if (viewIsUsed) {
            Dialogs.show(messages,
                    messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("DataModelNavigatorContent.cannotRemoveView"));
            return true;
        }

        List<Screen> screens = findScreensUsingView(view);
        if (!screens.isEmpty()) {
            StringBuilder builder = new StringBuilder("<ul>");
            for (Screen screen : screens) {
                builder.append("<li>").append(screen.getId()).append("</li>");
            }
            builder.append("</ul>");

            Dialogs.show(messages,
                    messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("DataModelNavigatorContent.screensWithViewExists", new Object[]{builder.toString()}));
            return true;
        }
        return false;
    }

    /**
     * A screen is added once per matching datasource, so a screen with two datasources using the
     * view appears twice.
     */
    private List<Screen> findScreensUsingView(View view) {
        List<Screen> screens = new ArrayList<>();
        for (Screen screen : model.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity entity = datasource.getEntity();
                if (entity != null && entity.equals(view.getEntity())
                        && datasource.getViewName().equals(view.getName())) {
                    screens.add(screen);
                }
            }
        }
        return screens;
    }

    @Override
    public void selectionChanged(@Nullable ActiveView previous, @Nullable ActiveView current) {
        // Stored first, because updateButtons and the editability checks read parentContent.
        parentContent = current;

        // Buttons are refreshed only when a design page or file editor is left or entered, as
        // those are the pages that change which item is editable.
        if (previous instanceof EntityPersister
                || current instanceof EntityPersister
                || previous instanceof ViewDesignPage
                || current instanceof ViewDesignPage
                || previous instanceof FileEditor
                || current instanceof FileEditor
                || previous instanceof EnumDesignPage
                || current instanceof EnumDesignPage) {
            updateButtons();
        }

        // Marking the tree dirty lets items styled as open be redrawn after that page closes.
        if (previous == null || previous instanceof EntityPersister || previous instanceof FileEditor
                || previous instanceof ViewDesignPage || previous instanceof EnumDesignPage) {
            tree.markAsDirty();
        }
    }

    @Subscribe
    public void onSelectionEvent(WarningEvent event) {
        // Only warnings from entity or enum pages can change which items are editable, so only
        // those refresh the buttons.
        if (event.getPage() instanceof EntityPersister || event.getPage() instanceof EnumDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onModelChanged(final AppLockHolder holder) {
        ChangeTracker changes = holder.getChanges();

        // Only changes to the entities, views or enums collections rebuild the tree; all UI
        // updates from bus handlers go through app.accessSynchronously.
        if (changes.isChanged("entities") || changes.isChanged("views") || changes.isChanged("enums")) {
            app.accessSynchronously(this::refreshTree);
        }
        if (changes.isChanged("polymerClient")) {
            app.accessSynchronously(() -> polymerButton.setVisible(model.isPolymerClient()));
        }

    }

    @Subscribe
    public void onDesignerReady(final DesignerReadyEvent event) {
        // The tree is rebuilt and the add popup enabled together, once the designer is ready.
        app.accessSynchronously(() -> {
            refreshTree();
            addPopup.setEnabled(true);
        });
    }

    @Subscribe
    public void onEntitiesChanged(EntitiesChangedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onViewsChanged(ViewsChangedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {
        // Only changes to properties that affect how the entity shows in the tree trigger a
        // rebuild.
        ChangeTracker changes = event.getChanges();
        if (changes.isChanged("className")
                || changes.isChanged("views")
                || changes.isChanged("reference")
                || changes.isChanged("attributes")
                || changes.isChanged("namePattern")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onEnumChanged(EnumChangedEvent event) {
        if (event.getChanges().isChanged("className")
                || event.getChanges().isChanged("packageName")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onViewChanged(ViewCommitEvent event) {
        ChangeTracker changes = event.getChanges();
        if (changes.isChanged("name") || changes.isChanged("parentName") || event.isRenamed()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * True when the entity has a parent, is embeddable or is generated, and is either not a meta
     * class or has no root entity. For example, a generated meta class with a root gives false.
     */
    public boolean isEntityEditable(Entity entity) {
        boolean generated = EntityHelper.isGenerated(entity);
        Entity rootEntity = EntityHelper.findRoot(entity);

        return (ParentEntityFinder.findParent(entity) != null || entity.isEmbeddable()
                || generated) && (!entity.isMetaClass() || rootEntity == null);
    }

    /**
     * The item that is open in the active page is not editable, and neither is an extended entity
     * node; an enum also has to be found in the model by its fully qualified name.
     */
    @Override
    protected boolean isEditable(Object node) {
        Entity entity;
        boolean editable = false;
        if (node instanceof ExtendedEntityNode) {
            editable = false;
        } else if (node instanceof EntityNode) {
            entity = ((EntityNode) node).getEntity();
            editable = (!(parentContent instanceof EntityPersister) ||
                    ((EntityPersister) parentContent).getEntity() != entity) && isEntityEditable(entity);
        } else if (node instanceof ViewTreeItem) {
            editable = !(parentContent instanceof ViewDesignPage) || ((ViewDesignPage) parentContent).getOriginal()
                    != ((ViewTreeItem) node).getView();
        } else if (node instanceof ModuleFileNode) {
            editable = !(parentContent instanceof FileEditor) || !Objects.equals(((FileEditor) parentContent).getPath(),
                    ((ModuleFileNode) node).getPath());
        } else if (node instanceof EnumNode) {
            if (model.getEnum(((EnumNode) node).getEnum().getFqn()) != null) {
                editable = !(parentContent instanceof EnumDesignPage) ||
                        ((EnumDesignPage) parentContent).getEnum() != ((EnumNode) node).getEnum();
            }
        }

        return editable;
    }

    /**
     * Opens the new-component dialog for the selected entity or view; the selected view is null
     * when an entity node is chosen.
     */
    private void openDesigner() {
        if (!dialogConfirmer.check(true)) {
            return;
        }

        View selectedView = null;
        Entity entity;
        Object value = tree.getValue();
        if (value instanceof EntityNode) {
            entity = ((EntityNode) value).getEntity();

        } else if (value instanceof ViewTreeItem) {
            ViewTreeItem treeItem = (ViewTreeItem) value;
            entity = treeItem.getView().getEntity();
            selectedView = treeItem.getView();
        } else {
            return;
        }

        NewComponentDialog dialog = app.create(NewComponentDialog.class);
        dialog.init("", entity, selectedView);
        navigator.open(dialog);
    }

    /**
     * Entities, enums and views are matched by identity against the active page; module files by
     * equal paths.
     */
    final boolean isCurrentlyOpen(Object node) {
        if (node instanceof EntityNode && parentContent instanceof EntityPersister) {
            return ((EntityNode) node).getEntity() == ((EntityPersister) parentContent).getEntity();
        } else if (node instanceof EnumNode && parentContent instanceof EnumDesignPage) {
            return ((EnumNode) node).getEnum() == ((EnumDesignPage) parentContent).getEnum();
        } else if (node instanceof ViewTreeItem && parentContent instanceof ViewDesignPage) {
            return ((ViewTreeItem) node).getView() == ((ViewDesignPage) parentContent).getOriginal();
        } else if (node instanceof ModuleFileNode && parentContent instanceof FileEditor) {
            return Objects.equals(((ModuleFileNode) node).getPath(), ((FileEditor) parentContent).getPath());
        }
        return false;
    }

    /**
     * Delegates to getEditableSelection, so only an entity or enum design page yields a model.
     */
    @Nullable
    @Override
    protected ItemModel createModel(boolean checkSaved) {
        return getEditableSelection(checkSaved);
    }
}
