/*
 * Builds the data-model navigator panel: a tree of entities, views, enums, REST queries and file
 * paths, with context-menu actions, an "add" popup in the toolbar and a row of database buttons
 * under the tree. User gestures go from getActions/runAction or the toolbar buttons into the
 * edit*, copy* and confirmRemove methods. These either build or look up a model object and open an
 * editor tab or dialog. Removal first checks usages, then changes the project and posts removal,
 * model-change and local-history events. Event-bus subscribers refresh the tree through
 * app.accessSynchronously, and the current tab held in `selection` drives button states,
 * removability and item highlighting.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntitySources;
import com.telsaria.studio.backend.ed.EntityStore;
import com.telsaria.studio.backend.ed.EntityUtils;
import com.telsaria.studio.backend.ed.ddl.DbSchemaChecker;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.views.ViewFactory;
import com.telsaria.studio.backend.ed.views.ViewNames;
import com.telsaria.studio.backend.enums.EnumStore;
import com.telsaria.studio.backend.listener.EntityListenerFactory;
import com.telsaria.studio.backend.permission.EditPermission;
import com.telsaria.studio.backend.platform.DbUpdater;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.backend.plugin.ActionProvider;
import com.telsaria.studio.backend.plugin.ExtensionRegistry;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.sd.ScreenUtils;
import com.telsaria.studio.backend.sd.template.ScreenTemplates;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preferences;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.ChangedProperties;
import com.telsaria.studio.common.events.DataSourceChangeEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.LocalHistoryRecord;
import com.telsaria.studio.common.events.ModelChangeEvent;
import com.telsaria.studio.common.events.ModelRefreshEvent;
import com.telsaria.studio.common.events.ModelReloadEvent;
import com.telsaria.studio.common.events.ObjectSelectedEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.events.RestQueryRemovedEvent;
import com.telsaria.studio.common.events.ScreenOpenEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.events.WorkspaceReadyEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.common.model.DbDataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.common.model.ModelObject;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertiesHolder;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.AttributeItem;
import com.telsaria.studio.ui.Tab;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ConfirmationAction;
import com.telsaria.studio.ui.app.MessageDialogs;
import com.telsaria.studio.ui.app.Workspace;
import com.telsaria.studio.ui.app.WorkspaceGuard;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.Ids;
import com.telsaria.studio.ui.common.events.TabChangeEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.entity.EntityProperties;
import com.telsaria.studio.ui.datamodel.restquery.RestQueryEditor;
import com.telsaria.studio.ui.datamodel.screens.RelatedScreensDialog;
import com.telsaria.studio.ui.datamodel.view.ViewEditor;
import com.telsaria.studio.ui.enums.EnumEditor;
import com.telsaria.studio.ui.files.FileEditor;
import com.telsaria.studio.ui.generation.GenerateModelWindow;
import com.telsaria.studio.ui.listener.EntityListenerEditor;
import com.telsaria.studio.ui.polymer.editor.PolymerComponentEditor;
import com.telsaria.studio.ui.sd.designer.Designer;
import com.telsaria.studio.ui.tree.EntityNode;
import com.telsaria.studio.ui.tree.TreeUtils;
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

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Several members used here are not declared in this class: entityNavigator, selection,
 * fileOpener, messages, eventBus, the base actions (editAction, copyAction, removeAction,
 * designerAction) and the base buttons (editButton, sourceButton, removeButton).
 */
public class DataModelNavigatorContent extends AbstractNavigatorContent {

    /**
     * A private executor for the database update started from checkDbBeforeGenerate. dispose stops
     * it with shutdownNow, which tries to interrupt an update that is still running.
     */
    private final ExecutorService executor = StudioExecutors.newExecutor("EntitiesNavigatorContentExecutor");

    private final DbUpdater dbUpdater;

    /**
     * Used by applyModel to list the DDL scripts that have not been applied. It is
     * package-private, so other classes in this package can read it.
     */
    final DdlGenerator ddlGenerator;
    private final DbSchemaChecker dbSchemaChecker;

    /**
     * Produces the database button placed in column 0 of the grid built by createButtonsLayout.
     */
    private DbButtonFactory dbButtonFactory;

    /**
     * Resolved once in the constructor from ModuleType.class and never reassigned. showInDesigner
     * uses it to find enum source files, while entity source files come from each entity's own
     * module.
     */
    private Module module;

    /**
     * Creates a new entity in a given package for create mode, and reloads an existing entity in
     * editEntity before its editor opens.
     */
    private EntityStore entityFinder;
    private EnumStore enumFinder;
    private ViewFactory viewFactory;
    private EditPermission editPermission;
    private EntityListenerFactory listenerFactory;

    /**
     * openEditor and openDetails return at once when isReady(true) reports that the workspace is
     * not ready.
     */
    private WorkspaceGuard workspaceGuard;
    private ActionProvider actionProvider;
    /**
     * createButtonsLayout registers a listener for the "entitiesNavigatorAction" extension point
     * here.
     */
    private ExtensionRegistry actionRegistry;

    /**
     * These initialisers run right after the superclass constructor returns, so they rely on
     * messages already being set by then. runAction tells the actions apart with equals against
     * these exact instances.
     */
    private final Action goBrowserAction = new Action(messages.getMessage("DataModelNavigatorContent.goBrowser"));
    private final Action goEditorAction = new Action(messages.getMessage("DataModelNavigatorContent.goEditor"));
    private final Action newViewAction = new Action(messages.getMessage("DataModelNavigatorContent.newView"));
    private final Action createScreensAction = new Action(messages.getMessage("DataModelNavigatorContent.createScreensButton"));
    private final Action createListenerAction = new Action(messages.getMessage("DataModelNavigatorContent.createListenerAction"));
    private final Action createPolymerAction = new Action(messages.getMessage("DataModelNavigatorContent.createPolymerUiComponent"));
    private final Action createRestQueryAction = new Action(messages.getMessage("DataModelNavigatorContent.createRestQuery"));

    /**
     * These are kept as fields because later code toggles them. updateButtonStates enables or
     * disables the screen, polymer and listener buttons, onWorkspaceReady enables addPopup, and
     * onModelChanged changes the polymer button's visibility.
     */
    private PopupButton addPopup;
    private StudioButton screenButton;
    private StudioButton polymerButton;
    private StudioButton entityListenerButton;

    public DataModelNavigatorContent(Project project, App app, DdlGenerator ddlGenerator,
                                     DbSchemaChecker dbSchemaChecker, Workspace workspace,
                                     EventEngine eventBus, Messages messages,
                                     EntityStore entityFinder, EnumStore enumFinder,
                                     ViewFactory viewFactory, Preferences preferences,
                                     ActionProvider actionProvider, DbButtonFactory dbButtonFactory, WorkspaceGuard workspaceGuard,
                                     ExtensionRegistry actionRegistry, EditPermission editPermission,
                                     EntityListenerFactory listenerFactory, DbUpdater dbUpdater) {
        // Dependencies are stored first, because refresh and the button row built at the end of
        // the constructor read dbButtonFactory, actionRegistry and project.
        super(project, app, workspace, eventBus, messages, preferences);
        this.ddlGenerator = ddlGenerator;
        this.dbSchemaChecker = dbSchemaChecker;
        this.workspace = workspace;
        this.entityFinder = entityFinder;
        this.enumFinder = enumFinder;
        this.viewFactory = viewFactory;
        this.actionProvider = actionProvider;
        this.dbButtonFactory = dbButtonFactory;
        this.workspaceGuard = workspaceGuard;
        this.actionRegistry = actionRegistry;
        this.editPermission = editPermission;
        this.listenerFactory = listenerFactory;
        this.dbUpdater = dbUpdater;

        // Looked up once here, so a later change to the project's modules is not seen by
        // showInDesigner's enum branch.
        module = project.getModule(ModuleType.class);

        Ids.setId(entityNavigator, "treeEntityNavigator");
        // The style generator receives this navigator itself, so it can query it while the tree is
        // rendered.
        entityNavigator.setItemStyleGenerator(new ItemStyleGenerator(this));

        // The tree is filled before the button row is added, and the button row then follows
        // whatever this layout already holds.
        refresh();

        addComponent(createButtonsLayout());
    }

    @PostConstruct
    public void initialize() {
    }

    /**
     * Unregistering stops the event-bus subscribers below from scheduling refreshes on a disposed
     * component, and shutdownNow stops the database-update executor.
     */
    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
        executor.shutdownNow();
    }

    @Override
    protected List<Action> getActions(Object target) {
        if (target instanceof RootItem) {
            return Collections.emptyList();
        }
        List<Action> as = super.getActions(target);

        boolean isView = target instanceof ViewItem;
        boolean isEntity = target instanceof EntityItem;
        if (isEntity) {
            Entity entity = ((EntityItem) target).getEntity();

            if (!entity.isMappedSuperclass() &&
                    (entity.isPersistentEntity() || entity.isEmbeddable())) {
                as.add(newViewAction);

                // The REST query action is added only when the platform of the base projects group
                // supports REST queries, the same check createToolbar uses for its button.
                if (PlatformFeatures.isRestQueriesSupported(project.getBaseProjectsGroup())) {
                   as.add(createRestQueryAction);
                }
            }
            if (EntityUtils.supportsListeners(entity)) {
                as.add(createListenerAction);
            }
        }

        if ((isEntity || isView) && isEditableItem(target)) {
            as.add(createScreensAction);

            // The polymer action also needs a polymer-client project and an app that is not
            // read-only, on top of the editable-item test.
            if (project.isPolymerClient() && !app.isReadOnly()) {
                as.add(createPolymerAction);
            }
            if (isEntity) {
                as.add(goBrowserAction);
                as.add(goEditorAction);
            }
        }

        return as;
    }

    @Override
    protected void runAction(Action action, Object target) {
        if (action.equals(editAction)) {
            if (canRemoveItem(target)) {
                editItem(false, target);
            }
        } else if (action.equals(copyAction)) {
            if (canRemoveItem(target)) {
                // The copy helpers read the tree's current value rather than the target, so the
                // target is selected first.
                entityNavigator.setValue(target);
                if (target instanceof EntityItem) {
                    copyEntity();
                } else if (target instanceof ViewItem) {
                    copyView();
                } else if (target instanceof EnumItem) {
                    copyEnum();
                } else if (target instanceof RestQueryItem) {
                    copyRestQuery();
                }
            }
        } else if (action.equals(removeAction)) {
            if (canRemoveItem(target)) {
                confirmRemove(target);
            }
        } else if (action.equals(designerAction)) {
            showInDesigner(target);
        } else if (action.equals(goEditorAction)) {
            // getActions offers goEditor and goBrowser only for entity items, so the cast to
            // EntityItem holds for targets reached through the menu.
            Entity entity = ((EntityItem) target).getEntity();
            selectScreen(ScreenUtils.findEditor(project.getScreens(), entity));
        } else if (action.equals(goBrowserAction)) {
            Entity entity = ((EntityItem) target).getEntity();
            selectScreen(ScreenUtils.findBrowser(project.getScreens(), entity));
        } else if (action.equals(newViewAction)) {
            // New view and new REST query use the tree's current value as context, not the clicked
            // target.
            editViewItem(true, entityNavigator.getValue());
        } else if (action.equals(createScreensAction)) {
            openEditor();
        } else if (action.equals(createListenerAction)) {
            // createEntityListener reads the entity from the tree selection, so the target must be
            // selected before it is called.
            entityNavigator.setValue(target);
            createEntityListener();
        } else if (action.equals(createPolymerAction)) {
            openDetails();
        } else if (action.equals(createRestQueryAction)) {
            editRestQueryItem(true, entityNavigator.getValue());
        }
    }

    /**
     * ScreenUtils returns null when no standard screen matches. In that case the user gets a
     * notification instead of a ScreenOpenEvent.
     */
    private void selectScreen(Screen screen) {
        if (screen != null) {
            eventBus.post(new ScreenOpenEvent(screen));
        } else {
            app.showNotification(messages.getMessage("DataModelNavigatorContent.standardScreenNotFound"));
        }
    }

    public void selectView(View view) {
        // findItem maps the model object to its tree item id. The item's parents are expanded
        // before it is selected, so the selected row is visible.
        Object itemId = findItem(view);
        TreeUtils.expandParents(entityNavigator, itemId);
        entityNavigator.setValue(itemId);
    }

    public void selectEntity(Entity entity) {
        Object itemId = findItem(entity);
        TreeUtils.expandParents(entityNavigator, itemId);
        entityNavigator.setValue(itemId);
    }

    /**
     * Returns false and leaves the tree selection unchanged when no PathItem has an equal path.
     */
    public boolean selectPath(Path path) {
        Object itemId = findItemByPath(path);
        if (itemId != null) {
            TreeUtils.expandParents(entityNavigator, itemId);
            entityNavigator.setValue(itemId);
            return true;
        }
        return false;
    }

    public void selectEnum(EnumDescriptor enumDescriptor) {
        Object itemId = findItem(enumDescriptor);
        TreeUtils.expandParents(entityNavigator, itemId);
        entityNavigator.setValue(itemId);
    }

    public void selectRestQuery(RestQuery restQuery) {
        Object itemId = findItem(restQuery);
        TreeUtils.expandParents(entityNavigator, itemId);
        entityNavigator.setValue(itemId);
    }

    /**
     * With force set, it builds a new view. For an entity item, the view gets a generated name,
     * that entity and parent "_local". For a view item, the new view comes from viewFactory for
     * the same entity and inherits from the clicked view. Without force, it edits the clicked
     * view. Any other target leaves view null, and editView then does nothing.
     */
    public void editViewItem(boolean force, Object target) {
        View view = null;
        if (force) { // create new
            if (target instanceof EntityItem) {
                Entity entity = ((EntityItem) target).getEntity();
                if (!entity.isMappedSuperclass() &&
                        (entity.isPersistentEntity() || entity.isEmbeddable())) {
                    view = new View();
                    view.setName(ViewNames.generateName(entity, "view"));
                    view.setEntity(entity);
                    view.setParentName("_local");
                }
            } else if (target instanceof ViewItem) {
                View parentView = ((ViewItem) target).getView();

                // The clicked view becomes the parent. Example: a view "order-view" yields a new
                // view whose parentName is "order-view".
                view = viewFactory.createView(parentView.getEntity());
                view.setName(ViewNames.generateName(parentView.getEntity(), "view"));
                view.setEntity(parentView.getEntity());
                view.setParentName(parentView.getName());
            }
            // Fallback for null targets, other item types and entities that fail the persistence
            // test. The view gets the fixed name "new-view", no entity and parent "_local".
            if (view == null) {
                view = new View();
                view.setName("new-view");
                view.setParentName("_local");
            }
        } else if (target instanceof ViewItem) {
            view = ((ViewItem) target).getView();
        }

        editView(view, force);
    }

    @Nullable
    private Object findItemByPath(Path path) {
        for (Object id : entityNavigator.getItemIds()) {
            if (id instanceof PathItem
                    && Objects.equals(((PathItem) id).getPath(), path)) {
                return id;
            }
        }
        return null;
    }

    @Override
    protected void bindContainer() {
        EntityTreeContainer container = new EntityTreeContainer(project);
        entityNavigator.setContainerDataSource(container);
    }

    @Override
    protected void expandItem(Object item) {
        entityNavigator.expandItem(item);
    }

    @Override
    protected HorizontalLayout createToolbar() {
        HorizontalLayout toolbar = super.createToolbar();

        addPopup = new PopupButton(messages.getMessage(CommonCaptions.ADD));
        addPopup.addStyleName("borderless");
        addPopup.addStyleName("popup-indicator-less");
        addPopup.setIcon(Icons.ADD);
        // Stays disabled until onWorkspaceReady enables it.
        addPopup.setEnabled(false);
        toolbar.addComponent(addPopup, 0);

        VerticalLayout popupButtonLayout = new VerticalLayout();
        popupButtonLayout.setWidth("100%");
        addPopup.setContent(popupButtonLayout);

        StudioButton entityBtn = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEntity"));
        Ids.setId(entityBtn, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        entityBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityBtn.addStyleName("borderless");
        entityBtn.setIcon(Icons.ENTITY);
        entityBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // The current tree value tells editEntityItem which package the new entity goes into.
            editEntityItem(true, entityNavigator.getValue());
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(entityBtn);

        StudioButton enumBtn = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEnum"));
        enumBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
        enumBtn.addStyleName("borderless");
        enumBtn.setIcon(Icons.ENUM);
        enumBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            editEnumItem(true, entityNavigator.getValue());
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(enumBtn);

        StudioButton viewBtn = new StudioButton(messages.getMessage("DataModelNavigatorContent.view"));
        Ids.setId(viewBtn, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        viewBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
        viewBtn.addStyleName("borderless");
        viewBtn.setIcon(Icons.VIEW);
        viewBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            editViewItem(true, entityNavigator.getValue());
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(viewBtn);

        // This button is not kept in a field, so once created it is always enabled. It is created
        // only when REST queries are supported.
        if (PlatformFeatures.isRestQueriesSupported(project.getBaseProjectsGroup())) {
            StudioButton restQueryBtn = new StudioButton(messages.getMessage("DataModelNavigatorContent.restQuery"));
            restQueryBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
            restQueryBtn.addStyleName("borderless");
            restQueryBtn.setIcon(Icons.XML);
            restQueryBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                editRestQueryItem(true, entityNavigator.getValue());
                addPopup.setPopupVisible(false);
            });
            popupButtonLayout.addComponent(restQueryBtn);
        }

        screenButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.screen"));
        // Starts disabled. updateButtonStates enables it when the selection passes isEditableItem.
        screenButton.setEnabled(false);
        screenButton.setIcon(Icons.XML);
        screenButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        screenButton.addStyleName("borderless");
        screenButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEditor();
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(screenButton);

        polymerButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.polymerComponent"));
        polymerButton.setEnabled(false);
        // Visibility follows the project's polymer flag, and onModelChanged updates it when
        // "polymerClient" changes.
        polymerButton.setVisible(project.isPolymerClient());
        polymerButton.setIcon(Icons.XML);
        polymerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        polymerButton.addStyleName("borderless");
        polymerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openDetails();
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(polymerButton);

        entityListenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
        // Enabled only through canCreateListener in updateButtonStates, which ensures
        // createEntityListener finds an EntityItem selected.
        entityListenerButton.setEnabled(false);
        entityListenerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityListenerButton.addStyleName("borderless");
        entityListenerButton.setIcon(Icons.LISTENER);
        entityListenerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            createEntityListener();
            addPopup.setPopupVisible(false);
        });
        popupButtonLayout.addComponent(entityListenerButton);

        Ids.setId(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");

        return toolbar;
    }

    private Layout createButtonsLayout() {
        // A 2x1 grid holds the database button in column 0 and the "generate model from database"
        // link in column 1. The grid is wrapped in a vertical layout so more components can go
        // below it.
        GridLayout gridLayout = new GridLayout(2, 1);
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Button dbButton = dbButtonFactory.createButton();
        dbButton.setHeight("26px");
        dbButton.setWidthUndefined();
        Ids.setId(dbButton, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");
        gridLayout.addComponent(dbButton, 0, 0);

        Button generateModelFromDb = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateModelFromDb"));
        generateModelFromDb.setWidthUndefined();
        generateModelFromDb.setHeight("26px");
        generateModelFromDb.setStyleName("link");
        // Disabled for a read-only app.
        generateModelFromDb.setEnabled(!app.isReadOnly());
        generateModelFromDb.addClickListener(new GenerateModelListener(this, app, "6.1.0"));
        gridLayout.addComponent(generateModelFromDb, 1, 0);

        VerticalLayout v = new VerticalLayout();
        v.addComponent(gridLayout);

        // The extension listener receives the wrapping layout v, so contributed components can be
        // added under the grid.
        actionRegistry.addListener("entitiesNavigatorAction", new EntitiesNavigatorActionListener(this, v));

        return v;
    }

    /**
     * Opens the screen designer for the selected entity, or for a selected view and its entity. It
     * does nothing unless an entity or view item is selected and the workspace is ready.
     */
    private void openEditor() {
        if (!workspaceGuard.isReady(true)) {
            return;
        }

        Entity entity;
        View view = null;
        Object selectedItem = entityNavigator.getValue();
        if (selectedItem instanceof EntityItem) {
            entity = ((EntityItem) selectedItem).getEntity();
        } else if (selectedItem instanceof ViewItem){
            view = ((ViewItem) selectedItem).getView();
            entity = view.getEntity();
        } else {
            return;
        }
        Tab anotherPage = workspace.getCurrentTab();
        // If the current tab already edits the same entity, compared by FQN, only a message is
        // shown and no designer opens.
        if (anotherPage != null && anotherPage instanceof EntityEditor &&
                ((EntityEditor) anotherPage).getEditedObject().getFqn().equals(entity.getFqn())) {
            app.showMessage(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("DataModelNavigatorContent.entityPageIsOpen"));
        } else {
            // When an entity is selected rather than a view, the designer uses the entity's
            // "_local" view.
            if (view == null) {
                view = entity.findView("_local");
            }

            Designer designer = app.getBean(Designer.class);
            // The designer targets the web module and uses the project's default "web" template
            // for this entity.
            designer.init(project.getModule(WebModule.class),
                    ScreenTemplates.getDefaultTemplate(project, entity, "web"),
                    entity, view);

            // For an entity with isReplaceParent set, screens that match its parent are offered in
            // RelatedScreensDialog. With no matches, the designer opens directly, as it does for
            // other entities.
            if (entity.isReplaceParent()) {
                Set<Screen> browsers = findScreensFor(entity);
                if (!browsers.isEmpty()) {
                    RelatedScreensDialog dialog = new RelatedScreensDialog(browsers, project, entity, app, designer);
                    app.openWindow(dialog);
                } else {
                    workspace.openTab(designer);
                }
            } else {
                workspace.openTab(designer);
            }
        }
    }

    @Nullable
    protected ModelElement getSelectedModel(boolean unsavedConfirm) {
        Tab tab = workspace.getCurrentTab();
        if (tab instanceof EntityEditor) {
            if (unsavedConfirm && ((EntityEditor) tab).isModified())
                return null;
            else
                return ((EntityEditor) tab).getEditedObject();
        } else if (tab instanceof EnumEditor) {
            if (unsavedConfirm && ((EnumEditor) tab).isModified())
                return null;
            else
                return ((EnumEditor) tab).getEditedObject();
        } else {
            return null;
        }
    }

    /**
     * Collects template-based screens from all projects whose id contains "$" plus the parent's
     * class name plus ".". Example: a parent class "Customer" matches ids containing "$Customer.".
     * Each project's matches are sorted by id, with null ids first under ObjectUtils.compare. The
     * LinkedHashSet keeps that order across projects and drops duplicates.
     */
    private Set<Screen> findScreensFor(Entity entity) {
        Set<Screen> result = new LinkedHashSet<>();
        String pageNamePart = "$" + entity.getParent().getClassName() + ".";
        project.getAllProjects().forEach(p -> p.getScreens()
                .stream()
                .filter(sc -> sc.getId().contains(pageNamePart)
                        && sc.isBasedOnTemplate())
                .sorted((v1, v2) -> ObjectUtils.compare(v1.getId(), v2.getId()))
                .forEach(result::add));
        return result;
    }

    private void createEntityListener() {
        // Assumes the tree value is an EntityItem. Both callers make sure of this: the menu path
        // selects the target first, and the button is enabled only by canCreateListener.
        Entity entity = ((EntityItem) entityNavigator.getValue()).getEntity();

        EntityListenerEditor editor = app.getBean(EntityListenerEditor.class);
        EntityListener listener = listenerFactory.create("");

        // Names come from the entity and the project namespace. Example: entity class "Order" in
        // namespace "shop" gives class "OrderEntityListener" and bean "shop_OrderEntityListener".
        listener.setClassName(entity.getClassName()+"EntityListener");
        listener.setBeanName(project.getNamespace()+"_"+listener.getClassName());
        listener.setEntityType(entity);

        // A mapped superclass becomes the listener's entity type but is not added to
        // useForEntities.
        if (!entity.isMappedSuperclass()) {
            listener.getUseForEntities().add(entity);
        }

        // The listener is opened in create mode with its entity type locked, so the user cannot
        // retarget it.
        editor.init(listener, true);
        editor.setEntityTypeFixed(true);

        workspace.openTab(editor);

    }

    private void copyEntity() {
        Entity entity = ((EntityItem) entityNavigator.getValue()).getEntity();

        // Unlike views, enums and REST queries, an entity copy is done through a dedicated window
        // instead of opening an editor on a copied object.
        CopyEntityWindow window = new CopyEntityWindow(app, messages.getMessage("CopiedEntityWindow.caption"), project, entity);
        app.openWindow(window);

    }

    private void copyView() {
        View view = ((ViewItem) entityNavigator.getValue()).getView();

        // The copy gets a fresh name that no view uses, and it opens in create mode, so it is
        // stored only if the user saves it in the editor.
        View newView = new View().copyFrom(view);
        newView.setName(uniqueViewName(view.getName()));
        editView(newView, true);
    }

    /**
     * Tries name + "-copy", then "-copy1", "-copy2" and so on until no view has that name.
     * Example: with "order-view-copy" taken, "order-view" yields "order-view-copy1". The check is
     * case-sensitive.
     */
    private String uniqueViewName(String name) {
        String newName = name + "-copy";
        int i = 1;
        while (viewNameExists(newName)) {
            newName = name + "-copy" + i++;
        }
        return newName;
    }

    private boolean viewNameExists(String name) {
        // Searches the views returned by project.getAllViews(true), not only views of the copied
        // view's entity.
        for (View v : project.getAllViews(true)) {
            if (name.equals(v.getName())) {
                return true;
            }
        }
        return false;
    }

    private void copyEnum() {
        EnumDescriptor enumDescriptor = ((EnumItem) entityNavigator.getValue()).getEnum();

        EnumDescriptor newEnum = new EnumDescriptor().copyFrom(enumDescriptor);
        newEnum.setClassName(uniqueEnumName(enumDescriptor.getClassName()));
        editEnum(newEnum, true);
    }

    /**
     * Same scheme as views, but with a "Copy" suffix and no dash. Example: "Status" gives
     * "StatusCopy", then "StatusCopy1" if that is taken. Only the current project's enums are
     * checked.
     */
    private String uniqueEnumName(String name) {
        String newName = name + "Copy";
        int i = 1;
        while (enumNameExists(newName)) {
            newName = name + "Copy" + i++;
        }
        return newName;
    }

    private boolean enumNameExists(String name) {
        for (EnumDescriptor e : project.getEnums()) {
            if (name.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void copyRestQuery() {
        RestQuery oldQuery = ((RestQueryItem) entityNavigator.getValue()).getRestQuery();

        RestQuery newQuery = new RestQuery().copyFrom(oldQuery);
        newQuery.setName(uniqueRestQueryName(oldQuery.getName()));
        editRestQuery(newQuery, true);
    }


    /**
     * Same scheme as uniqueViewName, checked against the current project's REST queries only.
     */
    private String uniqueRestQueryName(String name) {
        String newName = name + "-copy";
        int i = 1;
        while (restQueryNameExists(newName)) {
            newName = name + "-copy" + i++;
        }
        return newName;
    }

    private boolean restQueryNameExists(String name) {
        for (RestQuery rq : project.getRestQueries()) {
            if (name.equals(rq.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when model generation may go ahead. Only DbDataStore targets are checked, and
     * other stores pass at once. If the database does not exist, an OK-only warning is shown. If
     * required tables are absent, the user can update the database. The SQL checks run on the
     * calling thread, and an SQLException becomes a notification and a false result.
     */
    private boolean checkDbBeforeGenerate(DataStores dataStores) {
        try {
            if ((dataStores instanceof DbDataStore) && !dbSchemaChecker.databaseExists()) {
                app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("DataModelNavigatorContent.dbNotExist.msg"),
                        new String[]{messages.getMessage(CommonCaptions.OK)}, null);
                return false;
            } else if ((dataStores instanceof DbDataStore) && !dbSchemaChecker.requiredTablesExist(project.getAllProjects())) {
                app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("DataModelNavigatorContent.requiredTableNotExist.msg"),
                        new String[]{messages.getMessage("ToolsPanel.updateDb"), messages.getMessage(CommonCaptions.CANCEL)},
                        (ConfirmationAction) option -> {
                            if (option == 0) executor.execute(() -> {
                                dbUpdater.updateDatabase(false);
                                app.accessSynchronously(() -> applyModel(dataStores));
                            });
                        });
                // Returns false even when an update is chosen, because the update continues in the
                // background and calls applyModel itself when it finishes.
                return false;
            }
            return true;
        } catch (SQLException e) {
            app.showNotification("SQLException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Goes straight to applyModel when the database checks pass. When the user chooses the
     * database update instead, applyModel is called later from that callback.
     */
    private void generateModel(DataStores dataStores) {
        if (!checkDbBeforeGenerate(dataStores)) {
            return;
        }

        applyModel(dataStores);
    }

    /**
     * Fetches the DDL scripts not yet applied for the data store. An IOException shows a message
     * and stops before the window is configured. With no pending scripts, the model-generation
     * window opens as a tab. Otherwise an HTML list of the map's keys is shown in a three-option
     * dialog, and UnappliedScriptsListener handles the choice using the same window, scripts and
     * data store.
     */
    private void applyModel(DataStores dataStores) {
        GenerateModelWindow window = app.getBean(GenerateModelWindow.class);
        Map sqlDdlFiles;
        try {
            sqlDdlFiles = ddlGenerator.getUnappliedScripts(dataStores);
        } catch (IOException e) {
            app.showMessage("IOException", e.getMessage());
            return;
        }
        window.setDataStore(dataStores);

        if (sqlDdlFiles.isEmpty()) {
            workspace.openTab(window);
        } else {
            StringBuilder builder = new StringBuilder(messages.getMessage("UnappliedScripts.message"));
            builder.append("<ul>");

            // The keys are inserted into the HTML as they are, with no escaping.
            for (Object fqn : sqlDdlFiles.keySet()) {
                builder.append("<li>").append(fqn).append("</li>");
            }

            builder.append("</ul>");
            app.showOptionDialog(messages.getMessage("UnappliedScripts.title"), builder.toString(),
                    new String[]{"Show scripts", "Generate model again", "Cancel"},
                    new UnappliedScriptsListener(this, window, sqlDdlFiles, dataStores));
        }
    }

    /**
     * Adds one link-style button for each non-null action the provider returns for
     * "entitiesNavigatorAction". The clicks are handled by ActionButtonListener.
     */
    private void addEntitiesActions(VerticalLayout v) {
        List<EntitiesNavigatorAction> actions = actionProvider.getActions(app, "entitiesNavigatorAction");

        for (EntitiesNavigatorAction action : actions) {
            if (action != null) {
                Button button = new StudioButton();
                button.setCaption(action.getCaption());
                button.setStyleName("link");
                button.addClickListener(new ActionButtonListener(this, action));
                v.addComponent(button);
            }
        }
    }

    @Override
    protected void showInDesigner(Object target) {
        if (target instanceof EntityItem) {
            Entity entity = ((EntityItem) target).getEntity();
            final Path sourcesRoot = entity.getModule().getSourcePath(entity.getReference());
            fileOpener.open(sourcesRoot, 0);
        } else if (target instanceof ViewItem) {
            View view = ((ViewItem) target).getView();
            ViewConfig config = view.getViewConfig();
            Integer offset = showViewUsages(view, config.getRealPath());
            fileOpener.open(config.getRealPath(), offset);
        } else if (target instanceof PathItem) {
            // PathItem opens getSourcePath(), while openPathEditor and findItemByPath use
            // getPath().
            Path path = ((PathItem) target).getSourcePath();
            fileOpener.open(path, 0);
        } else if (target instanceof EnumItem) {
            EnumDescriptor enumDescriptor = ((EnumItem) target).getEnum();
            final Path sourcesRoot = module.getSourcePath(enumDescriptor.getReference());
            fileOpener.open(sourcesRoot, 0);
        } else if (target instanceof RestQueryItem) {
            RestQuery restQuery = ((RestQueryItem) target).getRestQuery();
            RestQueryConfig config = restQuery.getRestQueryConfig();
            Integer offset = showRestQueryUsages(restQuery, config.getRealPath());
            fileOpener.open(config.getRealPath(), offset);
        } else if (target == null){
            ModelElement element = getSelectedModel(true);
            if (element instanceof Entity) {
                Entity entity = (Entity) element;
                final Path sourcesRoot = entity.getModule().getSourcePath(entity.getReference());
                fileOpener.open(sourcesRoot, 0);
            } else if (element instanceof EnumDescriptor) {
                EnumDescriptor enumDescriptor = (EnumDescriptor) element;
                final Path sourcesRoot = module.getSourcePath(enumDescriptor.getReference());
                fileOpener.open(sourcesRoot, 0);
            } else if (selection instanceof ViewEditor) {
                View view = ((ViewEditor) selection).getEditedObject();
                ViewConfig config = view.getViewConfig();
                Integer offset = showViewUsages(view, config.getRealPath());
                fileOpener.open(config.getRealPath(), offset);
            } else if (selection instanceof FileEditor) {
                Path path = ((FileEditor) selection).getEditedObject();
                // For a file editor, the messages file inside the edited path is opened, not the
                // edited path itself.
                fileOpener.open(path.resolve(Messages.getMessagesFileName()), 0);
            }else if (selection instanceof RestQueryEditor) {
                RestQuery restQuery = ((RestQueryEditor) selection).getEditedObject();
                RestQueryConfig config = restQuery.getRestQueryConfig();
                Integer offset = showRestQueryUsages(restQuery, config.getRealPath());
                fileOpener.open(config.getRealPath(), offset);
            }
        }

    }

    /**
     * Builds a regex for a <view> tag that carries the view name together with either class =
     * entity FQN or entity = entity name, with the attributes in either order. It returns
     * findOffset's result for the config file. A null argument or any exception gives 0, the
     * offset the other branches also pass. Example: entity name "sales$Order" becomes
     * "sales\$Order", so "$" is matched literally and does not act as an end anchor.
     */
    public static int showViewUsages(View view, Path viewConfigPath) {
        if (view != null && viewConfigPath != null) {

            try {
                String oldEntityClassName = view.getEntity().getFqn();
                String shortEntityClassName = view.getEntity().getName().replace("$", "\\$");
                String oldViewName = view.getName();
                // In the format string, %1$s, %2$s and %3$s are positional arguments, so each
                // value can be used twice: FQN, view name and escaped short name.
                String pattern = String.format("(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")|(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")",
                        oldEntityClassName, oldViewName, shortEntityClassName);
                return findOffset(viewConfigPath, pattern);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same approach as showViewUsages for a <query> tag, with name and entity in either order.
     * Only "$" in the entity name is escaped. Null arguments or any exception give 0.
     */
    public static int showRestQueryUsages(RestQuery query, Path config) {
        if (query != null && config != null) {

            try {
                String oldQueryName = query.getName();
                String shortEntityClassName = query.getEntity().getName().replace("$", "\\$");
                String pattern = String.format("(<query[^>]+name=\"%1$s\"[^>]+entity=\"%2$s\")|(<query[^>]+entity=\"%2$s\"[^>]+name=\"%1$s\")",
                        oldQueryName, shortEntityClassName);
                return findOffset(config, pattern);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    protected void editItem(boolean createMode, Object target) {
        if (target instanceof EntityItem) {
            editEntityItem(createMode, target);
        } else if (target instanceof ViewItem) {
            editViewItem(createMode, target);
        } else if (target instanceof PathItem) {
            openPathEditor(target);
        } else if (target instanceof EnumItem) {
            editEnumItem(createMode, target);
        } else if (target instanceof RestQueryItem) {
            editRestQueryItem(createMode, target);
        }
    }

    /**
     * In create mode, it returns early without edit permission. It then creates the entity in a
     * package taken from the context item: an EntityNode's package, a datasource item's parent
     * package, an attribute item's package, or "" for anything else including null. The new entity
     * goes to a modal EntityProperties window. In edit mode, only EntityItem targets open an
     * editor.
     */
    public void editEntityItem(boolean createMode, Object target) {
        if (createMode) {
            if (!editPermission.isEditAllowed()) {
                return;
            }
            Entity entity;
            if (target instanceof EntityNode) {
                EntityTreeContainer container = (EntityTreeContainer) entityNavigator.getContainerDataSource();
                Object root = container.getParent(target);
                while (container.getParent(root) != null) {
                    root = container.getParent(root);
                }
                EntityNode node = (EntityNode) target;
                entity = entityFinder.createEntity(node.getPackageName());
            } else if (target instanceof DatasourceItem) {
                entity = entityFinder.createEntity(((DatasourceItem) target).getParentItem().getPackageName());
            } else if (target instanceof AttributeItem) {
                entity = entityFinder.createEntity(((AttributeItem) target).getPackageName());
            } else {
                entity = entityFinder.createEntity("");
            }

            // The final true passes create mode to the properties window, and DialogCloseListener
            // receives this navigator for when the window closes.
            EntityProperties editorWindow = new EntityProperties(messages, app, entity, project, true);
            editorWindow.addCloseListener(new DialogCloseListener(this));
            editorWindow.setModal(true);
            app.addWindow(editorWindow);
        } else if (target instanceof EntityItem) {
            editEntity(((EntityItem) target).getEntity(), false);
        }
    }

    private void openPathEditor(Object target) {
        if (target instanceof PathItem) {
            openFileEditor(((PathItem) target).getPath());
        }
    }

    /**
     * Picks the package the same way as editEntityItem. In edit mode, any target that is not an
     * EnumItem leaves the descriptor null, and editEnum then ignores it.
     */
    public void editEnumItem(boolean createMode, Object target) {
        EnumDescriptor enumDescriptor = null;
        if (createMode) {
            if (target instanceof EntityNode) {
                EntityNode node = (EntityNode) target;
                enumDescriptor = enumFinder.createEnum(node.getPackageName());
            } else if (target instanceof DatasourceItem) {
                enumDescriptor = enumFinder.createEnum(((DatasourceItem) target).getParentItem().getPackageName());
            } else if (target instanceof AttributeItem) {
                enumDescriptor = enumFinder.createEnum(((AttributeItem) target).getPackageName());
            } else {
                enumDescriptor = enumFinder.createEnum("");
            }
        } else if (target instanceof EnumItem) {
            enumDescriptor = ((EnumItem) target).getEnum();
        }

        editEnum(enumDescriptor, createMode);
    }

    /**
     * For an entity that is not a mapped superclass and is persistent or embeddable, the new query
     * gets a name from EntityUtils.generateRestQueryName and that entity. Any other create target
     * gets "new-query" and no entity. In edit mode, only RestQueryItem targets get past
     * editRestQuery's null check.
     */
    public void editRestQueryItem(boolean createMode, Object target) {
        RestQuery restQuery = null;
        if (createMode) {
            if (target instanceof EntityItem) {
                Entity entity = ((EntityItem) target).getEntity();
                if (!entity.isMappedSuperclass() &&
                        (entity.isPersistentEntity() || entity.isEmbeddable())) {

                    restQuery = new RestQuery();
                    restQuery.setName(EntityUtils.generateRestQueryName(entity, project));
                    restQuery.setEntity(entity);
                }
            }
            if (restQuery == null) {
                restQuery = new RestQuery();
                restQuery.setName("new-query");
            }
        } else if (target instanceof RestQueryItem) {
            restQuery = ((RestQueryItem) target).getRestQuery();
        }

        editRestQuery(restQuery, createMode);
    }

    /**
     * Ignores null. For an existing entity, entityFinder.reload runs first, so the editor starts
     * from the entity's reloaded state rather than from the tree's copy.
     */
    public void editEntity(Entity entity, boolean createMode) {
        if (entity != null) {
            if (!createMode) {
                entityFinder.reload(entity);
            }

            EntityEditor editor = app.getBean(EntityEditor.class);
            editor.init(entity, createMode);

            workspace.openTab(editor);
        }
    }

    /**
     * The tab opens only when ViewEditor.init returns true. On false, nothing is opened.
     */
    public void editView(View view, boolean createMode) {
        if (view != null) {
            ViewEditor editor = app.getBean(ViewEditor.class);
            if (editor.init(view, createMode, false)) {
                workspace.openTab(editor);
            }
        }
    }

    public void openFileEditor(Path path) {
        if (path != null) {
            FileEditor editor = app.getBean(FileEditor.class);
            editor.open(path);
            workspace.openTab(editor);
        }
    }

    /**
     * As in editEntity, existing enums are reloaded before editing and new ones are passed through
     * unchanged.
     */
    public void editEnum(EnumDescriptor enumDescriptor, boolean createMode) {
        if (enumDescriptor != null) {
            if (!createMode) {
                enumFinder.reload(enumDescriptor);
            }

            EnumEditor editor = app.getBean(EnumEditor.class);
            editor.init(enumDescriptor, createMode);

            workspace.openTab(editor);
        }
    }

    public void editRestQuery(RestQuery restQuery, boolean createMode) {
        if (restQuery != null) {
            RestQueryEditor editor = app.getBean(RestQueryEditor.class);
            editor.init(restQuery, createMode);

            workspace.openTab(editor);
        }
    }

    /**
     * True only for an entity item, or a view item's entity, whose entity is non-null, is not
     * embeddable, is not a mapped superclass and is not abstract, and only when the app is not
     * read-only. This gates the screen and polymer actions and buttons.
     */
    private boolean isEditableItem(Object target) {
        if (!(target instanceof EntityItem) && !(target instanceof ViewItem)) {
            return false;
        }
        Entity entity = (target instanceof EntityItem ?
                (EntityItem) target : ((ViewItem) target).getEntityItem()).getEntity();
        return entity != null &&
                !app.isReadOnly() &&
                !entity.isEmbeddable() &&
                !entity.isMappedSuperclass() &&
                !entity.isAbstractClass();
    }

    /**
     * Only entity items qualify. The app must not be read-only, and EntityUtils must report
     * listener support for the entity.
     */
    private boolean canCreateListener(Object target) {
        if (!(target instanceof EntityItem)) {
            return false;
        }

        Entity entity = ((EntityItem) target).getEntity();
        return entity != null && !app.isReadOnly() && EntityUtils.supportsListeners(entity);
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();

        Object vs = entityNavigator.getValue();

        sourceButton.setEnabled(sourceButton.isEnabled() && !(vs instanceof RootItem));
        removeButton.setEnabled(removeButton.isEnabled() && !(vs instanceof PathItem));

        boolean canCreateQueries = isEditableItem(vs);
        screenButton.setEnabled(canCreateQueries);
        polymerButton.setEnabled(canCreateQueries);
        entityListenerButton.setEnabled(canCreateListener(vs));
    }

    @Override
    protected void confirmRemove(Object removeTarget) {
        if (removeTarget instanceof EntityItem) {
            Entity entity = ((EntityItem) removeTarget).getEntity();
            if (!canRemoveEntity(entity)) {
                String message = messages.formatMessage("DataModelNavigatorContent.removeConfirm",
                        new Object[]{entity.getName()});
                // Imported entities with a non-blank table get a message that also names the
                // table.
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
                    message = messages.formatMessage("DataModelNavigatorContent.removeImportedEntityConfirm",
                            new Object[]{entity.getName(), entity.getTable()});
                }

                app.showConfirmDialog(message, new DeleteEntityListener(this, entity));
            }
        } else if (removeTarget instanceof ViewItem) {
            View view = ((ViewItem) removeTarget).getView();
            if (!confirmViewRemoval(view)) {
                app.showConfirmDialog(messages.formatMessage("DataModelNavigatorContent.removeViewConfirm",
                        new Object[]{view.getName()}), new DeleteViewListener(this, view));
            }
        } else if (removeTarget instanceof EnumItem) {
            EnumDescriptor enumDescriptor = ((EnumItem) removeTarget).getEnum();
            app.showConfirmDialog(messages.formatMessage("DataModelNavigatorContent.removeEnumConfirm",
                            new Object[]{enumDescriptor.getClassName()}),
                    new DeleteEnumListener(this, enumDescriptor));
        } else if (removeTarget instanceof RestQueryItem) {
            RestQuery restQuery = ((RestQueryItem) removeTarget).getRestQuery();
            app.showConfirmDialog(messages.formatMessage("DataModelNavigatorContent.removeRestQueryConfirm",
                            new Object[]{restQuery.getName()}),
                    confirmed -> {
                        if (confirmed) {
                            removeRestQuery(restQuery);
                        }
                    });
        }
    }

    private void removeEntity(Entity entity) {
        // The change event is built before the entity leaves the list. The events then go out in a
        // fixed order: EntityRemovedEvent, the model change, then the local-history record.
        ModelChangeEvent change = new ModelChangeEvent(project, this);
        project.getEntities().remove(entity);

        eventBus.post(new EntityRemovedEvent(entity, this));

        change.publish(eventBus);

        eventBus.post(new LocalHistoryRecord(
                messages.formatMessage("LocalHistory.removeObject", new Object[]{"entity", entity.getFqn()})
        ));
    }

    private void removeView(View view) {
        ModelChangeEvent change = new ModelChangeEvent(project, this);
        // Views are held by their entity, so removal edits that entity's view list rather than a
        // project-level list.
        view.getEntity().getViews().remove(view);

        eventBus.post(new ViewRemovedEvent(view, this));

        change.publish(eventBus);

        eventBus.post(new LocalHistoryRecord(
                messages.formatMessage("LocalHistory.removeObject", new Object[]{"view", view.getReference()})
        ));
    }

    private void removeEnum(EnumDescriptor enumDescriptor) {
        // Collects the distinct names of entities that have an enum attribute whose type FQN
        // equals this enum's FQN, checking all attributes. If any are found, it lists them sorted
        // in a dialog and returns without removing. Otherwise EnumRemovedEvent is posted before
        // the enum leaves the project, then the model change and the history record.
        List<String> usedIn = new ArrayList<>();

        for (Entity entity : project.getEntities()) {
            for (Attribute attr : entity.getAllAttributes()) {
                if (attr.isEnum() && attr.getType().getFqn().equals(enumDescriptor.getFqn())) {
                    if (!usedIn.contains(entity.toString())) {
                        usedIn.add(entity.toString());
                    }
                }
            }
        }

        if (!usedIn.isEmpty()) {
            StringBuilder usedInBuilder = new StringBuilder();
            usedInBuilder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute"))
                    .append("\n");

            Collections.sort(usedIn);
            for (String objectName : usedIn) {
                usedInBuilder.append(objectName).append("\n");
            }

            MessageDialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEnumTitle"), usedInBuilder.toString());
            return;
        }

        eventBus.post(new EnumRemovedEvent(enumDescriptor, this));

        ModelChangeEvent change = new ModelChangeEvent(project, this);
        project.getEnums().remove(enumDescriptor);
        change.publish(eventBus);

        eventBus.post(new LocalHistoryRecord(
                messages.formatMessage("LocalHistory.removeObject", new Object[]{"enum", enumDescriptor.getFqn()})
        ));

    }

    /**
     * Same sequence as removeEntity: capture the change, drop the query from the project, post the
     * removal event, publish the change and record local history.
     */
    private void removeRestQuery(RestQuery restQuery) {
        ModelChangeEvent change = new ModelChangeEvent(project, this);
        project.getRestQueries().remove(restQuery);

        eventBus.post(new RestQueryRemovedEvent(restQuery, this));
        change.publish(eventBus);

        eventBus.post(new LocalHistoryRecord(
                messages.formatMessage("LocalHistory.removeObject", new Object[]{"REST query", restQuery.getReference()})
        ));
    }

    /**
     * Returns true when the entity is still in use, after showing a dialog that lists the usages,
     * and false when it may be removed. Parent and attribute usages are matched by class name,
     * listeners by FQN, and screens and primary keys through ScreenUtils and EntityUtils. The
     * entity itself is skipped by identity.
     */
    private boolean canRemoveEntity(Entity entity) {
        List<String> usedAsParentIn = new ArrayList<>();
        List<String> usedInAttr = new ArrayList<>();

        for (Entity e : project.getEntities()) {
            if (e == entity) continue;

            if (e.getParent() != null && entity.getClassName().equals(e.getParent().getClassName())) {
                if (!usedAsParentIn.contains(e.toString())) {
                    usedAsParentIn.add(e.toString());
                }
            }

            for (Attribute attr : e.getAllAttributes()) {
                if (attr.isClass() && entity.getClassName().equals(attr.getType().getClassName())) {
                    if (!usedInAttr.contains(e.toString())) {
                        usedInAttr.add(e.toString());
                    }
                }
            }
        }

        Set<EntityListener> usedInListeners = new LinkedHashSet<>();
        for (EntityListener listener : project.getEntityListeners()) {
            if (listener.getFqnEntityType().equals(entity.getFqn())) {
                usedInListeners.add(listener);
            }
        }

        // The blocking condition uses isEntityUsedByScreens. The message section, however, lists
        // every screen in this list whenever it is non-empty.
        List<Screen> screensOfUsingEntity = ScreenUtils.findScreensUsingEntity(project, entity);

        List<String> usedAsPrimaryKeyIn = EntityUtils.findPrimaryKeyUsages(entity, project);

        //can remove entity if it is not used as parent, in other attributes, in listeners, in screens, as primary key
        if (!usedAsParentIn.isEmpty()
                || !usedInAttr.isEmpty()
                || !usedInListeners.isEmpty()
                || isEntityUsedByScreens(screensOfUsingEntity, entity)
                || !usedAsPrimaryKeyIn.isEmpty()) {
            // Each non-empty usage group becomes a heading followed by an HTML list. Parent and
            // attribute names are sorted, while listeners, screens and primary-key usages keep
            // their found order.
            StringBuilder message = new StringBuilder();

            if (!usedAsParentIn.isEmpty()) {
                message.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsParent"));
                message.append("<ul>");

                Collections.sort(usedAsParentIn);
                for (String objectName : usedAsParentIn) {
                    message.append("<li>").append(objectName).append("</li>");
                }

                message.append("</ul>");
            }

            if (!usedInAttr.isEmpty()) {
                message.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
                message.append("<ul>");

                Collections.sort(usedInAttr);
                for (String objectName : usedInAttr) {
                    message.append("<li>").append(objectName).append("</li>");
                }

                message.append("</ul>");
            }

            if (!usedInListeners.isEmpty()) {
                message.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
                message.append("<ul>");

                for (EntityListener entityListener : usedInListeners) {
                    message.append("<li>").append(entityListener).append("</li>");
                }

                message.append("</ul>");
            }

            if (!screensOfUsingEntity.isEmpty()) {
                message.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
                message.append("<ul>");

                for (Screen screen : screensOfUsingEntity) {
                    message.append("<li>").append(screen).append("</li>");
                }

                message.append("</ul>");
            }

            if (!usedAsPrimaryKeyIn.isEmpty()) {
                message.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsPrimaryKey"));
                message.append("<ul>");

                for (String string : usedAsPrimaryKeyIn) {
                    message.append("<li>").append(string).append("</li>");
                }

                message.append("</ul>");
            }

            MessageDialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEntityTitle"), message.toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true at the first datasource, in any listed screen, whose entity is not equal to the
     * given entity. An empty list, or screens whose datasources all hold this entity, give false.
     */
    private boolean isEntityUsedByScreens(List<Screen> screens, Entity entity) {
        for (Screen screen : screens) {
            for (PropertiesHolder propertiesHolder : screen.getDatasources()) {
                if (!entity.equals(propertiesHolder.getEntity())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true after showing a blocking dialog, false when removal may go ahead. A view is
     * blocked when another view of the same entity, with a different name, uses it as parent. It
     * is also blocked when a screen in the current project has a datasource with this entity and
     * view name.
     */
    private boolean confirmViewRemoval(View view) {
        Entity entity = view.getEntity();

        boolean usedInTree = false;
        for (View ev : entity.getViews()) {
            if (view.getName().equals(ev.getParentName())
                    && !view.getName().equals(ev.getName())) {
                usedInTree = true;
                break;
            }
        }

        if (usedInTree) {
            MessageDialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("DataModelNavigatorContent.cannotRemoveView"));
            return true;
        }

        List<Screen> usedInScreens = findScreensUsingView(view);
        if (!usedInScreens.isEmpty()) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Screen screen : usedInScreens) {
                sb.append("<li>").append(screen.getId()).append("</li>");
            }
            sb.append("</ul>");

            MessageDialogs.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.formatMessage("DataModelNavigatorContent.screensWithViewExists",
                            new Object[]{sb.toString()}));
            return true;
        }

        return false;
    }

    /**
     * A screen is added once for each matching datasource, so it can appear more than once. Only
     * project.getScreens() is searched.
     */
    private List<Screen> findScreensUsingView(View view) {
        List<Screen> usedInScreens = new ArrayList<>();

        for (Screen screen : project.getScreens()) {
            for (PropertiesHolder propertiesHolder : screen.getDatasources()) {
                Entity entity = propertiesHolder.getEntity();
                if (entity != null && entity.equals(view.getEntity())
                        && propertiesHolder.getViewName().equals(view.getName())) {
                    usedInScreens.add(screen);
                }
            }
        }

        return usedInScreens;
    }

    @Override
    public void onSelectionChanged(@Nullable Tab oldSelection, @Nullable Tab newSelection) {
        this.selection = newSelection;
        if ((oldSelection instanceof EntityEditor) || (newSelection instanceof EntityEditor)
                || (oldSelection instanceof ViewEditor) || (newSelection instanceof ViewEditor)
                || (oldSelection instanceof FileEditor) || (newSelection instanceof FileEditor)
                || (oldSelection instanceof EnumEditor) || (newSelection instanceof EnumEditor)
                || (oldSelection instanceof RestQueryEditor) || (newSelection instanceof RestQueryEditor)) {
            updateButtonStates();
        }

        // Marking the tree dirty makes Vaadin send it to the client again when the tab left was
        // null or one of those editors.
        if (oldSelection == null
                || (oldSelection instanceof EntityEditor)
                || (oldSelection instanceof FileEditor)
                || (oldSelection instanceof ViewEditor)
                || (oldSelection instanceof EnumEditor)
                || (oldSelection instanceof RestQueryEditor)) {
            entityNavigator.markAsDirty();
        }
    }

    @Subscribe
    public void onTabChanged(TabChangeEvent event) {
        if ((event.getTab() instanceof EntityEditor) || (event.getTab() instanceof EnumEditor)) {
            updateButtonStates();
        }
    }

    @Subscribe
    public void onModelChanged(ModelChangeEvent event) {
        ChangedProperties changes = event.getChanges();
        if (changes.contains("entities")
                || changes.contains("views")
                || changes.contains("enums")
                || changes.contains("restQueries")) {
            app.accessSynchronously(this::refresh);
        }

        if (changes.contains("polymerClient")){
            app.accessSynchronously(() -> polymerButton.setVisible(project.isPolymerClient()));
        }
    }

    @Subscribe
    public void onWorkspaceReady(WorkspaceReadyEvent event) {
        app.accessSynchronously(() -> {
            refresh();
            addPopup.setEnabled(true);
        });
    }

    @Subscribe
    public void onModelRefresh(ModelRefreshEvent event) {
        app.accessSynchronously(this::refresh);
    }

    @Subscribe
    public void onDataSourceChanged(DataSourceChangeEvent event) {
        app.accessSynchronously(this::refresh);
    }

   @Subscribe
    public void onModelReload(ModelReloadEvent event) {
        app.accessSynchronously(this::refresh);
    }

    @Subscribe
    public void onEntityChanged(EntityChangeEvent event) {
        ChangedProperties props = event.getChanges();
        if (props.contains("className")
                || props.contains("views")
                || props.contains("reference")
                || props.contains("attributes")
                || props.contains("namePattern")) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onEnumChanged(EnumChangeEvent event) {
        if (event.getChanges().contains("className")
                || event.getChanges().contains("packageName")) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onViewChanged(ViewChangeEvent event) {
        ChangedProperties props = event.getChanges();
        if (props.contains("name")
                || props.contains("parentName")
                || event.isCreated()) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        app.accessSynchronously(this::refresh);
    }

    @Subscribe
    public void onRestQueryChanged(RestQueryChangeEvent event) {
        if (event.getChanges().contains("name")
                || event.isCreated()) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onRestQueryRemoved(RestQueryRemovedEvent event) {
        app.accessSynchronously(this::refresh);
    }

    @Subscribe
    public void onObjectSelected(ObjectSelectedEvent event) {
        ModelObject obj = event.getObject();
        if (obj instanceof Entity) {
            selectEntity((Entity) obj);
        } else if (obj instanceof EnumDescriptor) {
            selectEnum((EnumDescriptor) obj);
        } else if (obj instanceof View) {
            selectView((View) obj);
        } else if (obj instanceof RestQuery) {
            selectRestQuery((RestQuery) obj);
        }
    }

    /**
     * True when EntitySources finds a source for the entity, or the entity is embeddable or
     * non-persistent. canRemoveItem uses it for entity items.
     */
    public boolean isEditableEntity(Entity entity) {
        return EntitySources.findSource(entity) != null ||
                entity.isEmbeddable() ||
                entity.isNonPersistent();
    }

    @Override
    protected boolean canRemoveItem(Object item) {
        boolean r = false;
        if (item instanceof RootItem) {
            r = false;
        } else if (item instanceof EntityItem) {
            Entity entity = ((EntityItem) item).getEntity();
            r = !(selection instanceof EntityEditor && ((EntityEditor) selection).getEditedObject() == entity)
                    && isEditableEntity(entity);
        } else if (item instanceof ViewItem) {
            r = !(selection instanceof ViewEditor && ((ViewEditor) selection).getEditedObject() == ((ViewItem) item).getView());
        } else if (item instanceof PathItem) {
            r = !(selection instanceof FileEditor && Objects.equals(((FileEditor) selection).getEditedObject(), ((PathItem) item).getPath()));
        } else if (item instanceof EnumItem) {
            if (project.findEnum(((EnumItem) item).getEnum().getFqn()) != null) {
                r = !(selection instanceof EnumEditor && ((EnumEditor) selection).getEditedObject() == ((EnumItem) item).getEnum());
            } else {
                r = false;
            }
        } else if (item instanceof RestQueryItem) {
            r = !(selection instanceof RestQueryEditor && ((RestQueryEditor) selection).getEditedObject() == ((RestQueryItem) item).getRestQuery());
        }
        return r;
    }

    /**
     * Same selection rules and workspace guard as openEditor, but it opens a polymer component
     * editor with an empty first argument and has no check for an already open entity editor.
     */
    private void openDetails() {
        if (!workspaceGuard.isReady(true)) {
            return;
        }

        Entity entity;
        View view = null;
        Object selectedItem = entityNavigator.getValue();
        if (selectedItem instanceof EntityItem) {
            entity = ((EntityItem) selectedItem).getEntity();
        } else if (selectedItem instanceof ViewItem){
            ViewItem viewItem = (ViewItem) selectedItem;

            entity = viewItem.getView().getEntity();
            view = viewItem.getView();
        } else {
            return;
        }

        PolymerComponentEditor designer = app.getBean(PolymerComponentEditor.class);
        designer.init("", entity, view);

        workspace.openTab(designer);
    }

    /**
     * True when the item's model object is the one the current tab edits. Objects are compared by
     * identity, except paths, which use Objects.equals. Any other pairing gives false.
     */
    final boolean isSelected(Object item) {
        if (item instanceof EntityItem && selection instanceof EntityEditor) {
            return ((EntityItem) item).getEntity() == ((EntityEditor) selection).getEditedObject();
        }

        if (item instanceof EnumItem && selection instanceof EnumEditor) {
            return ((EnumItem) item).getEnum() == ((EnumEditor) selection).getEditedObject();
        }

        if (item instanceof ViewItem && selection instanceof ViewEditor) {
            return ((ViewItem) item).getView() == ((ViewEditor) selection).getEditedObject();
        }

        if (item instanceof PathItem && selection instanceof FileEditor) {
            return Objects.equals(((PathItem) item).getPath(), ((FileEditor) selection).getEditedObject());
        }

        if (item instanceof RestQueryItem && selection instanceof RestQueryEditor) {
            return ((RestQueryItem) item).getRestQuery() == ((RestQueryEditor) selection).getEditedObject();
        }
        return false;
    }

    @Override
    @Nullable
    protected ModelObject getSelectedObject(boolean unsavedConfirm) {
        // Takes the selected object only from entity and enum editor tabs, and returns null for an
        // editor with unsaved changes when unsavedConfirm is true.
        return getSelectedModel(unsavedConfirm);
    }
}
