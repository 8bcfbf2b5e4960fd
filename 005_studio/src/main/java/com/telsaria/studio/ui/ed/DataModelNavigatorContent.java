/*
 * Builds and drives the data-model tree panel: a Vaadin tree whose container groups entities,
 * editable enums and base-project entities into package nodes, and nests views, inheriting views,
 * REST queries and message packs beneath them. Tree actions, a "new" popup and a bottom bar route
 * to designer pages opened through the page container, or to dialogs for copying and removing
 * items. Removal first checks what still references the item, then edits the project model and
 * posts remove, project-change and commit events. Event-bus subscribers rebuild the container
 * under UI access when loads or structural model changes arrive. pageChanged records the current
 * page, which decides edit enablement and the "opened-in-designer" item style. A single-thread
 * executor runs database updates off the UI thread and is shut down in stop.
 */
package com.telsaria.studio.ui.ed;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewHelper;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.ProjectExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.CoreModuleSelectionEvent;
import com.telsaria.studio.common.events.DataModelNavigatorPositioningEvent;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumRemoveEvent;
import com.telsaria.studio.common.events.EnumsLoadedEvent;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestQueriesLoadedEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.events.RestQueryRemoveEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemoveEvent;
import com.telsaria.studio.common.events.ViewsLoadedEvent;
import com.telsaria.studio.common.model.DataModelItem;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.MainDataStore;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InformationDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.EnumCloseHandler;
import com.telsaria.studio.ui.datamodel.PanelExtensionListener;
import com.telsaria.studio.ui.datamodel.ViewCloseHandler;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.ui.entitytree.CloseOptionListener;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.ed.restquery.RestQueryDesignPage;
import com.telsaria.studio.ui.ed.screens.ParentScreensSelectWindow;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.explorer.EntityCloseListener;
import com.telsaria.studio.ui.explorer.EntitySettingsCloseListener;
import com.telsaria.studio.ui.explorer.SelectedEntityActionListener;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.msg.MessagesDesignPage;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
import com.telsaria.studio.ui.util.PackageNode;
import com.telsaria.studio.ui.util.PackageNodes;
import com.telsaria.studio.ui.util.TreeHelper;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Entities tree panel
 */
public class DataModelNavigatorContent extends AbstractNavigatorContent {

    /**
     * Reads the import scripts that already exist for a data store; openGenerationModelPage uses
     * it before showing the model-from-database page.
     */
    public final DdlLoader ddlLoader;
    /**
     * Used only by checkDbState, to test whether the main database exists and whether its required
     * tables are present.
     */
    private final DbManager dbManager;

    /**
     * Popup holding every creation button; it starts disabled and is enabled only in
     * onEntitiesLoaded, so nothing can be created before the entities are loaded.
     */
    private PopupButton newBtn;
    /**
     * Kept as fields so handleVisibility and updateButtons can toggle them after construction.
     */
    private StudioButton createViewButton;
    /**
     * Stays null unless the platform is 6.3 or newer, so every use must check for null first.
     */
    private StudioButton createRestQueryButton;
    private StudioButton createScreenBtn;
    private StudioButton createPolymerBtn;
    private StudioButton createEntityListenerBtn;
    /**
     * Both bottom-bar buttons are created in createBottomLayout and shown only for core projects
     * by handleVisibility.
     */
    private com.vaadin.ui.Button generateDbUpdatesButton;
    private com.vaadin.ui.Button generateModelFromDbBtn;

    private EntityLoader entityLoader;
    private EnumLoader enumLoader;
    private ViewController viewController;
    private PluginsRepository pluginsRepository;
    private GenerateDbUpdatesButtonFactory generateDbUpdatesButtonFactory;
    private ProjectState projectState;
    private ProjectExtensionConstructedListenerHolder projectExtensionPointListenerHolder;

    private SubscriptionUtils subscriptionUtils;

    private EntityListenerLoader listenerLoader;

    private final ProjectControl projectControl;

    /**
     * One worker thread, so database updates requested from checkDbState run one after another and
     * never on the UI thread.
     */
    private final ExecutorService executor = StudioExecutors.newSingleThreadExecutor(
            "EntitiesNavigatorContentExecutor");

    /**
     * The global module resolves an enum's reference to a file path when the enum is opened in the
     * IDE.
     */
    private Module global;

    /**
     * Each action is built once per panel from a message key; doHandleAction compares the clicked
     * action with equals against these same fields, so getTreeActions must add these exact
     * objects.
     */
    private final Action goBrowserAction;
    private final Action goEditorAction;
    private final Action createViewAction;
    private final Action createScreenAction;
    private final Action createListenerAction;
    private final Action createPolymerComponent;
    private final Action createRestQueryAction;

    /**
     * Stores the collaborators, builds the actions, sets up the tree and its style generator,
     * fills the container, and then adds the bottom bar.
     */
    public DataModelNavigatorContent(Project project, App app,
                                     DdlLoader ddlLoader,
                                     DbManager dbManager,
                                     PageContainer pageContainer,
                                     EventEngine eventEngine,
                                     Messages messages,
                                     EntityLoader entityLoader,
                                     EnumLoader enumLoader,
                                     ViewController viewController,
                                     IdeIntegration ide,
                                     PluginsRepository pluginsRepository,
                                     GenerateDbUpdatesButtonFactory generateDbUpdatesButtonFactory,
                                     ProjectState projectState,
                                     ProjectExtensionConstructedListenerHolder projectExtensionPointListenerHolder,
                                     SubscriptionUtils subscriptionUtils,
                                     EntityListenerLoader listenerLoader,
                                     ProjectControl projectControl) {
        super(project, app, pageContainer, eventEngine, messages, ide);

        this.ddlLoader = ddlLoader;
        this.dbManager = dbManager;
        this.pageContainer = pageContainer;
        this.entityLoader = entityLoader;
        this.enumLoader = enumLoader;
        this.viewController = viewController;
        this.pluginsRepository = pluginsRepository;
        this.generateDbUpdatesButtonFactory = generateDbUpdatesButtonFactory;
        this.projectState = projectState;
        this.projectExtensionPointListenerHolder = projectExtensionPointListenerHolder;
        this.subscriptionUtils = subscriptionUtils;
        this.listenerLoader = listenerLoader;
        this.projectControl = projectControl;

        global = project.getModule(Module.Global.class);

        goBrowserAction = new Action(messages.get("DataModelNavigatorContent.goBrowser"));
        goEditorAction = new Action(messages.get("DataModelNavigatorContent.goEditor"));
        createViewAction = new Action(messages.get("DataModelNavigatorContent.newView"));
        createScreenAction = new Action(messages.get("DataModelNavigatorContent.createScreensButton"));
        createListenerAction = new Action(messages.get("DataModelNavigatorContent.createListenerAction"));
        createPolymerComponent = new Action(messages.get("DataModelNavigatorContent.createPolymerUiComponent"));
        createRestQueryAction = new Action(messages.get("DataModelNavigatorContent.createRestQuery"));

        // A fixed debug id lets UI tests locate the tree.
        DebugIdHelper.setDebugId(tree, "treeEntityNavigator");
        // The generator reads currentPage each time an item is rendered, so item styles follow
        // whichever designer is open.
        tree.setItemStyleGenerator(new EntitiesTreeStyleGenerator());

        initContainer();

        Layout bottomLayout = createBottomLayout();
        addComponent(bottomLayout);

        // Must run after createBottomLayout, because it sets the visibility of the two bottom-bar
        // buttons created there, which are still null before that call.
        handleVisibility();
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Unregisters first so no subscriber fires on a disposed panel; shutdownNow then drops queued
     * database updates and interrupts a running one.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        executor.shutdownNow();
    }

    @Override
    protected List<Action> getTreeActions(Object target) {
        // Base-project entities get no actions at all, not even the ones the superclass would
        // offer.
        if (target instanceof BaseEntityWrapper) {
            return Collections.emptyList();
        }

        List<Action> actions = super.getTreeActions(target);

        boolean isView = target instanceof ViewWrapper;
        boolean isEntity = target instanceof EntityWrapper;

        // View and REST-query creation need an entity that is not a mapped superclass and is
        // persistent or embeddable. The REST-query action also needs platform 6.3 or newer and a
        // web client. Example: an embeddable entity in such a project gets both, but no listener
        // action.
        if (isEntity) {
            Entity entity = ((EntityWrapper) target).getEntity();
            if (!entity.isMappedSuperclass()
                    && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                actions.add(createViewAction);

                if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())
                        && project.isWebClient()) {
                    actions.add(createRestQueryAction);
                }
            }
            // Listener creation is offered only for persistent, non-embeddable entities, as
            // decided by the helper.
            if (EntityDesignHelper.isPersistentNotEmbeddableEntity(entity)) {
                actions.add(createListenerAction);
            }
        }

        // Screen actions apply to entities and views that pass isCreateScreensEnabled, so
        // read-only mode and embeddable, mapped-superclass or abstract entities get none of them.
        if ((isEntity || isView) && isCreateScreensEnabled(target)) {
            if (project.isUi()) {
                actions.add(createScreenAction);
            }

            if (project.isPolymerClient() && !app.isReadOnlyMode()) {
                actions.add(createPolymerComponent);
            }

            // Go-to-browser and go-to-editor are added only for entities, which is what lets
            // doHandleAction cast the target to EntityWrapper for them.
            if (project.isUi() && isEntity) {
                actions.add(goBrowserAction);
                actions.add(goEditorAction);
            }
        }

        return actions;
    }

    @Override
    protected void doHandleAction(Action action, Object target) {
        if (action.equals(editAction)) {
            if (isEditEnabled(target))
                openDesigner(false, target);
        } else if (action.equals(copyAction)) {
            if (isEditEnabled(target)) {
                // Copy dispatches on the wrapper type; any other type, such as a messages node,
                // does nothing.
                if (target instanceof EntityWrapper)
                    copyEntity();
                else if (target instanceof ViewWrapper)
                    copyView();
                else if (target instanceof EnumWrapper)
                    copyEnum();
                else if (target instanceof RestQueryWrapper)
                    copyRestQuery();
            }
        } else if (action.equals(removeAction)) {
            if (isEditEnabled(target))
                remove(target);
        } else if (action.equals(ideAction)) {
            openInIDE(target);
        } else if (action.equals(goEditorAction)) {
            // The standard editor or browser is looked up among the project screens by entity; a
            // null result is handled by openAndSelectScreenDesigner.
            Entity entity = ((EntityWrapper) target).getEntity();
            openAndSelectScreenDesigner(ScreenDesignHelper.findStandardEditorByEntityName(project.getScreens(), entity));
        } else if (action.equals(goBrowserAction)) {
            Entity entity = ((EntityWrapper) target).getEntity();
            openAndSelectScreenDesigner(ScreenDesignHelper.findStandardBrowserByEntityName(project.getScreens(), entity));
        } else if (action.equals(createViewAction)) {
            // The create actions use the tree's selected value rather than the action target, so
            // the new item is based on the current selection.
            openViewDesigner(true, tree.getValue());
        } else if (action.equals(createScreenAction)) {
            openTemplateDesigner();
        } else if (action.equals(createListenerAction)) {
            createListener();
        } else if (action.equals(createPolymerComponent)) {
            openPolymerTemplateBrowse();
        } else if (action.equals(createRestQueryAction)) {
            openRestQueryDesigner(true, tree.getValue());
        }
    }

    /**
     * A found screen is reached by posting GoToScreenEvent for another panel to handle; a missing
     * screen only shows a notification.
     */
    private void openAndSelectScreenDesigner(Screen screen) {
        if (screen != null) {
            eventEngine.post(new GoToScreenEvent(screen));
        } else {
            app.showWrapNotification(
                    messages.get("DataModelNavigatorContent.standardScreenNotFound"));
        }
    }

    /**
     * Ancestors are expanded before the value is set so that the selected node is visible, which
     * the next four select methods repeat.
     */
    public void selectView(View view) {
        Object viewWrapper = getWrapper(view);
        TreeHelper.expandItemsRecursivelyUp(tree, viewWrapper);
        tree.setValue(viewWrapper);
    }

    public void selectEntity(Entity entity) {
        Object entityWrapper = getWrapper(entity);
        TreeHelper.expandItemsRecursivelyUp(tree, entityWrapper);
        tree.setValue(entityWrapper);
    }

    /**
     * Returns false and leaves the selection unchanged when no messages node has an equal path.
     */
    public boolean selectMessage(Path msgPath) {

        Object messageWrapper = getMessageWrapper(msgPath);
        if (messageWrapper == null) {
            return false;
        }

        TreeHelper.expandItemsRecursivelyUp(tree, messageWrapper);
        tree.setValue(messageWrapper);

        return true;
    }

    public void selectEnum(com.telsaria.studio.common.model.Enum projectEnum) {
        Object enumWrapper = getWrapper(projectEnum);
        TreeHelper.expandItemsRecursivelyUp(tree, enumWrapper);
        tree.setValue(enumWrapper);
    }

    public void selectRestQuery(RestQuery restQuery) {
        Object queryWrapper = getWrapper(restQuery);
        TreeHelper.expandItemsRecursivelyUp(tree, queryWrapper);
        tree.setValue(queryWrapper);
    }

    @Nullable
    private Object getMessageWrapper(Path msgPath) {
        for (Object obj : tree.getItemIds()) {
            if (obj instanceof MessagesWrapper) {
                Path currMsgPath = ((MessagesWrapper) obj).getPath();
                if (Objects.equals(currMsgPath, msgPath)) {
                    return obj;
                }
            }
        }
        return null;
    }

    @Override
    protected void setTreeContainer() {
        DataModelContainer dataModelContainer = new DataModelContainer(project);
        tree.setContainerDataSource(dataModelContainer);
    }

    @Override
    protected void expandTreeItem(Object itemId) {
        tree.expandItem(itemId);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        newBtn = new PopupButton(messages.get(Messages.Common.NEW));
        newBtn.addStyleName("borderless");
        newBtn.addStyleName("popup-indicator-less");
        newBtn.setIcon(StudioMoon.ADD);
        newBtn.setEnabled(false);
        buttonsLayout.addComponent(newBtn, 0);

        VerticalLayout createContent = new VerticalLayout();
        createContent.setWidth("100%");
        newBtn.setContent(createContent);

        StudioButton createEntityButton = new StudioButton(
                messages.get("DataModelNavigatorContent.newEntity"));
        DebugIdHelper.setDebugId(createEntityButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        createEntityButton.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createEntityButton.addStyleName("borderless");
        createEntityButton.setIcon(StudioMoon.ENTITY);
        // Each creation button performs its action and then closes the popup; creation takes
        // tree.getValue(), so a new entity or enum lands in the selected item's package.
        createEntityButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEntityDesigner(true, tree.getValue());

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createEntityButton);

        StudioButton createEnumButton = new StudioButton(
                messages.get("DataModelNavigatorContent.newEnum"));
        createEnumButton.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createEnumButton.addStyleName("borderless");
        createEnumButton.setIcon(StudioMoon.ENUM);
        createEnumButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEnumDesigner(true, tree.getValue());

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createEnumButton);

        createViewButton = new StudioButton(
                messages.get("DataModelNavigatorContent.view"));
        DebugIdHelper.setDebugId(createViewButton, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        createViewButton.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createViewButton.addStyleName("borderless");
        createViewButton.setIcon(StudioMoon.VIEW);
        createViewButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openViewDesigner(true, tree.getValue());

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createViewButton);

        // The REST-query button exists only on platform 6.3 or newer; on older platforms the field
        // stays null.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            createRestQueryButton = new StudioButton(
                    messages.get("DataModelNavigatorContent.restQuery"));
            createRestQueryButton.setWidth(100F, Sizeable.Unit.PERCENTAGE);
            createRestQueryButton.addStyleName("borderless");
            createRestQueryButton.setIcon(StudioMoon.XML);
            createRestQueryButton.addClickListener((Button.ClickListener & Serializable) event -> {
                openRestQueryDesigner(true, tree.getValue());

                newBtn.setPopupVisible(false);
            });
            createContent.addComponent(createRestQueryButton);
        }

        createScreenBtn = new StudioButton(messages.get("DataModelNavigatorContent.screen"));
        // Screen, Polymer and listener buttons start disabled, and updateButtons enables them
        // according to the current selection.
        createScreenBtn.setEnabled(false);
        createScreenBtn.setIcon(StudioMoon.XML);
        createScreenBtn.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createScreenBtn.addStyleName("borderless");
        createScreenBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            openTemplateDesigner();

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createScreenBtn);

        createPolymerBtn = new StudioButton(messages.get("DataModelNavigatorContent.polymerComponent"));
        createPolymerBtn.setEnabled(false);
        // handleVisibility sets this same visibility again whenever the project flags change.
        createPolymerBtn.setVisible(project.isPolymerClient());
        createPolymerBtn.setIcon(StudioMoon.XML);
        createPolymerBtn.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createPolymerBtn.addStyleName("borderless");
        createPolymerBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            openPolymerTemplateBrowse();

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createPolymerBtn);

        createEntityListenerBtn = new StudioButton(messages.get("MiddlewareNavigatorContent.newEntityListener"));
        createEntityListenerBtn.setEnabled(false);
        createEntityListenerBtn.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        createEntityListenerBtn.addStyleName("borderless");
        createEntityListenerBtn.setIcon(StudioMoon.LISTENER);
        createEntityListenerBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            createListener();

            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createEntityListenerBtn);

        // editBtn comes from the superclass, which therefore must have created it before this
        // point.
        DebugIdHelper.setDebugId(editBtn, "ENTITY_NAVIGATOR_EDIT_BTN");

        return buttonsLayout;
    }

    private Layout createBottomLayout() {
        // A two-column, one-row grid: the database-update button goes in column 0 and the
        // model-from-database link in column 1.
        GridLayout projectActionLayout = new GridLayout(2, 1);
        projectActionLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        generateDbUpdatesButton = generateDbUpdatesButtonFactory.createButton();
        generateDbUpdatesButton.setHeight("26px");
        generateDbUpdatesButton.setWidthUndefined();
        DebugIdHelper.setDebugId(generateDbUpdatesButton, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");

        projectActionLayout.addComponent(generateDbUpdatesButton, 0, 0);

        generateModelFromDbBtn = new StudioButton(messages.get("DataModelNavigatorContent.generateModelFromDb"));
        generateModelFromDbBtn.setWidthUndefined();
        generateModelFromDbBtn.setHeight("26px");
        generateModelFromDbBtn.setStyleName("link");
        // Disabled in read-only mode; the setting is not changed again later.
        generateModelFromDbBtn.setEnabled(!app.isReadOnlyMode());
        // The listener is built with the version "6.1.0"; afterCheckButtonClick is the hook it
        // overrides.
        generateModelFromDbBtn.addClickListener(new PlatformVersionClickListener(app, "6.1.0") {
            @Override
            public void afterCheckButtonClick(Button.ClickEvent event) {
                List<RdbmsStore> allRdbms = DataStore.getAllRdbms(project);
                // One RDBMS store is used directly and several open a selection window whose
                // commit runs the same check; with no RDBMS store the click does nothing.
                if (allRdbms.size() == 1) {
                    checkDbStateAndOpenGenerationModelPage(allRdbms.get(0));
                } else if (allRdbms.size() > 1) {
                    SelectDataStoreWindow selectDataStoreWindow = new SelectDataStoreWindow(app, allRdbms);
                    selectDataStoreWindow.setCommitListener(selectedDataStore -> {
                        checkDbStateAndOpenGenerationModelPage(selectedDataStore);
                    });
                    app.showWindow(selectDataStoreWindow);
                }
            }
        });
        projectActionLayout.addComponent(generateModelFromDbBtn, 1, 0);

        VerticalLayout layout = new VerticalLayout();
        layout.addComponent(projectActionLayout);

        // The vertical layout is passed to a PanelExtensionListener registered under the
        // entitiesNavigatorAction key, the same key addActionsFromPlugins uses to fetch plugin
        // actions.
        projectExtensionPointListenerHolder.addListener("entitiesNavigatorAction",
                new PanelExtensionListener(this, layout));

        return layout;
    }

    private void handleVisibility() {
        // Core-only controls follow project.isCore(); the REST-query button also needs a web
        // client, and it is null-checked because it exists only on platform 6.3 or newer.
        createViewButton.setVisible(project.isCore());
        createScreenBtn.setVisible(project.isUi());
        createPolymerBtn.setVisible(project.isPolymerClient());
        createEntityListenerBtn.setVisible(project.isCore());
        generateDbUpdatesButton.setVisible(project.isCore());
        generateModelFromDbBtn.setVisible(project.isCore());
        if (createRestQueryButton != null) {
            createRestQueryButton.setVisible(project.isCore() && project.isWebClient());
        }
    }

    private void openTemplateDesigner() {
        // Returns early unless the entities are loaded; checkEntitiesLoaded is given true.
        if (!projectState.checkEntitiesLoaded(true)) {
            return;
        }
        Object value = tree.getValue();
        Entity entity;
        // The entity comes from the selected entity or from the selected view's entity; any other
        // selection makes the method do nothing.
        if (value instanceof EntityWrapper) {
            entity = ((EntityWrapper) value).getEntity();
        } else if (value instanceof ViewWrapper) {
            entity = ((ViewWrapper) value).getView().getEntity();
        } else {
            return;
        }

        Page page = pageContainer.getPage();
        // When that same entity, compared by FQN, is open in its design page, only a notification
        // is shown and no template browser is opened.
        if (page != null && page instanceof EntityDesignPage
                && ((EntityDesignPage) page).getEntity().getFqn().equals(entity.getFqn())) {
            app.showWrapNotification(messages.get("EntityDesignPage.closeTitle"),
                    messages.get("DataModelNavigatorContent.entityPageIsOpen"));
        } else {
            // A selected view is used as is; for an entity selection the entity's "_local" view is
            // used.
            View view = (value instanceof ViewWrapper) ? ((ViewWrapper) value).getView() : entity.getView("_local");
            ScreenTemplateBrowse templateBrowse = app.getBean(ScreenTemplateBrowse.class);
            // The module is searched as Web, then Desktop, then Gui; with none of these the method
            // returns without opening anything.
            Module module = project.getModuleOrNull(Module.Web.class);
            if (module == null) {
                module = project.getModuleOrNull(Module.Desktop.class);
            }
            if (module == null) {
                module = project.getModuleOrNull(Module.Gui.class);
            }

            if (module == null)
                return;

            templateBrowse.activate(module,
                    ScreenCreator.generateDefaultScreenPackage(
                            project, entity, module.getName()),
                    entity, view);

            // For an entity that replaces its parent and has template-based parent screens, the
            // selection window receives the template browser and the method returns instead of
            // opening the page directly.
            if (entity.isReplaceParent()) {
                Set<Screen> parentScreens = findParentEntityScreens(entity);
                if (!parentScreens.isEmpty()) {
                    ParentScreensSelectWindow screensSelectWindow = new ParentScreensSelectWindow(parentScreens,
                            project, entity, app, templateBrowse);
                    app.showWindow(screensSelectWindow);
                    return;
                }
            }

            pageContainer.openPage(templateBrowse);
        }
    }

    @Override
    @Nullable
    protected SourceFile getOpenedSource(boolean onlyExists) {
        Page page = pageContainer.getPage();
        if (page instanceof EntityDesignPage) {
            if (onlyExists && ((EntityDesignPage) page).isNew())
                return null;
            return ((EntityDesignPage) page).getEntity();
        } else if (page instanceof EnumDesignPage) {
            if (onlyExists && ((EnumDesignPage) page).isNew())
                return null;
            return ((EnumDesignPage) page).getEnum();
        } else if (page instanceof ViewDesignPage) {
            if (onlyExists && ((ViewDesignPage) page).isNew())
                return null;
            return ((ViewDesignPage) page).getView();
        } else if (page instanceof RestQueryDesignPage) {
            if (onlyExists && ((RestQueryDesignPage) page).isNew()) return null;
            return ((RestQueryDesignPage) page).getRestQuery();
        }
        return null;
    }

    private Set<Screen> findParentEntityScreens(Entity extendedEntity) {
        Set<Screen> result = new LinkedHashSet<>();

        // Screen ids are matched on "$" plus the parent class name plus "."; for example, parent
        // class "Customer" matches ids containing "$Customer.".
        String pattern = "$" + extendedEntity.getParent().getClassName() + ".";

        // Screens are collected from every base project, sorted by id within each project (null
        // ids first with ObjectUtils.compare), and kept in a LinkedHashSet so the order survives
        // and duplicates are dropped.
        project.allBaseProjects().forEach(bp -> {
            bp.getScreens().stream()
                    .filter(s -> s.getId().contains(pattern) && s.isBasedOnTemplate())
                    .sorted((s1, s2) -> ObjectUtils.compare(s1.getId(), s2.getId()))
                    .forEach(result::add);
        });

        return result;
    }

    private void createListener() {
        // Casts the selection to EntityWrapper; the menu action and the button are offered only
        // for entity selections.
        Entity entity = ((EntityWrapper) tree.getValue()).getEntity();

        EntityListenerDesignPage listenerDesignPage = app.getBean(EntityListenerDesignPage.class);
        EntityListener listener = listenerLoader.create("");
        // Names follow the entity. Example: class "Order" in namespace "shop" gives class
        // "OrderEntityListener" and bean "shop_OrderEntityListener".
        listener.setClassName(entity.getClassName() + "EntityListener");
        listener.setBeanName(project.getNamespace() + "_" + listener.getClassName());
        listener.setEntityType(entity);
        // A mapped superclass becomes only the listener's entity type and is not added to the
        // entities the listener is used for.
        if (!entity.isMappedSuperclass()) {
            listener.getUseForEntities().add(entity);
        }
        listenerDesignPage.setListener(listener, true);
        listenerDesignPage.setOpenedFromContextMenu(true);

        pageContainer.openPage(listenerDesignPage);
    }

    private void copyEntity() {
        // Copying an entity is handed entirely to CopiedEntityWindow, which receives the project
        // and the source entity.
        Entity entity = ((EntityWrapper) tree.getValue()).getEntity();

        CopiedEntityWindow copiedEntityWindow = new CopiedEntityWindow(app,
                messages.get("CopiedEntityWindow.caption"), project, entity);
        app.showWindow(copiedEntityWindow);
    }

    private void copyView() {
        View sourceView = ((ViewWrapper) tree.getValue()).getView();

        // The copy is opened as a new view in the designer, so the source view stays unchanged.
        View view = new View().copyFrom(sourceView);

        view.setName(generateViewName(sourceView.getName()));

        designView(view, true);
    }

    private String generateViewName(String sourceName) {
        // Appends "-copy", then "-copy1", "-copy2" and so on until the name is free. Example: with
        // "browse-copy" taken, "browse" yields "browse-copy1".
        String name = sourceName + "-copy";
        int i = 1;
        while (viewNameIsUsed(name)) {
            name = sourceName + "-copy" + i++;
        }
        return name;
    }

    private boolean viewNameIsUsed(String name) {
        // Checks names across project.getViews(true), not only the views of the source entity.
        for (View v : project.getViews(true)) {
            if (name.equals(v.getName())) {
                return true;
            }
        }
        return false;
    }

    private void copyEnum() {
        com.telsaria.studio.common.model.Enum sourceEnum = ((EnumWrapper) tree.getValue()).getEnum();

        // The copy gets a free class name and is opened as a new enum.
        com.telsaria.studio.common.model.Enum aEnum = new com.telsaria.studio.common.model.Enum().copyFrom(sourceEnum);

        aEnum.setClassName(generateClassName(sourceEnum.getClassName()));

        designEnum(aEnum, true);
    }

    private String generateClassName(String sourceName) {
        // Same pattern with "Copy": "Status" becomes "StatusCopy", then "StatusCopy1", and so on.
        String className = sourceName + "Copy";
        int i = 1;
        while (enumNameIsUsed(className)) {
            className = sourceName + "Copy" + i++;
        }
        return className;
    }

    private boolean enumNameIsUsed(String className) {
        // Compares only getClassName, so an enum with that name in any package counts as taken.
        for (com.telsaria.studio.common.model.Enum e : project.getEnums()) {
            if (className.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void copyRestQuery() {
        RestQuery sourceRestQuery = ((RestQueryWrapper) tree.getValue()).getRestQuery();

        RestQuery restQuery = new RestQuery().copyFrom(sourceRestQuery);

        restQuery.setName(generateRestQueryName(sourceRestQuery.getName()));

        designRestQuery(restQuery, true);
    }

    private String generateRestQueryName(String sourceName) {
        // Same scheme as view names, "-copy" then "-copy1" and so on, checked against all project
        // REST queries.
        String name = sourceName + "-copy";
        int i = 1;
        while (restQueryNameIsUsed(name)) {
            name = sourceName + "-copy" + i++;
        }
        return name;
    }

    private boolean restQueryNameIsUsed(String name) {
        for (RestQuery q : project.getRestQueries()) {
            if (name.equals(q.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the page may open at once: for any store other than the main one, or
     * for the main store when its required tables exist. A missing main database, or an
     * SQLException, shows a message and returns false.
     */
    private boolean checkDbState(DataStore selectedDataStore) {
        try {
            if (selectedDataStore instanceof MainDataStore && !dbManager.dbExists()) {
                app.showOptionsDialog(messages.get("ToolsPanel.warning.title"),
                        messages.get("DataModelNavigatorContent.dbNotExist.msg"),
                        new String[]{messages.get(Messages.Common.OK)},
                        null);
                return false;
            }

            if (!(selectedDataStore instanceof MainDataStore)
                    || dbManager.requiredTablesExist(project.allBaseProjects()))
                return true;

            // When tables are missing, the user is offered a database update. Choosing it updates
            // the database on the executor and then opens the page under UI access. This method
            // still returns false, so the caller does not also open the page.
            app.showOptionsDialog(messages.get("ToolsPanel.warning.title"),
                    messages.get("DataModelNavigatorContent.requiredTableNotExist.msg"),
                    new String[]{
                            messages.get("ToolsPanel.updateDb"),
                            messages.get(Messages.Common.CANCEL)},
                    result -> {
                        // Index 0 is the first option, the database update; choosing cancel does
                        // nothing.
                        if (result == 0) {
                            executor.execute(() -> {
                                projectControl.updateDatabase(false);

                                // The page is opened under accessSynchronously because this code
                                // runs on the executor thread, not in a UI request.
                                app.accessSynchronously(() -> openGenerationModelPage(selectedDataStore));
                            });
                        }
                    });
        } catch (SQLException e) {
            app.showWrapNotification("SQLException: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * The entry point for both the bottom-bar click and the data-store selection window.
     */
    public void checkDbStateAndOpenGenerationModelPage(DataStore selectedDataStore) {
        if (!checkDbState(selectedDataStore)) return;
        openGenerationModelPage(selectedDataStore);
    }

    /**
     * An IOException while reading scripts shows a notification, and the page is not opened.
     */
    private void openGenerationModelPage(DataStore selectedDataStore) {
        GenerateModelFromDbPage generateModelFromDbPage = app.getBean(GenerateModelFromDbPage.class);

        Map<String, String> updates;
        try {
            updates = ddlLoader.getExistsImportScripts(selectedDataStore);
        } catch (IOException e) {
            app.showWrapNotification("IOException", e.getMessage());
            return;
        }

        // The store is set on the page before either branch, so the CloseOptionListener receives a
        // page already bound to it.
        generateModelFromDbPage.setDataStore(selectedDataStore);

        // With no existing import scripts the page opens directly; otherwise their keys are listed
        // as HTML and a three-option dialog is handled by CloseOptionListener.
        if (updates.isEmpty()) {
            pageContainer.openPage(generateModelFromDbPage);
        } else {
            StringBuilder msgUnappliedScripts = new StringBuilder(messages.get("UnappliedScripts.message"));
            msgUnappliedScripts.append("<ul>");
            for (String s : updates.keySet()) {
                msgUnappliedScripts.append("<li>").append(s).append("</li>");
            }
            msgUnappliedScripts.append("</ul>");
            app.showOptionsDialog(
                    messages.get("UnappliedScripts.title"),
                    msgUnappliedScripts.toString(),
                    new String[]{
                            "Show scripts",
                            "Generate model again",
                            "Cancel"
                    },
                    new CloseOptionListener(this, generateModelFromDbPage, updates, selectedDataStore));
        }
    }

    public void addActionsFromPlugins(VerticalLayout layout) {
        // The unchecked cast assumes every extension bean under this key is an
        // EntitiesNavigatorAction; null entries are skipped, and each action becomes a link button
        // whose listener gets this panel.
        List<EntitiesNavigatorAction> actions = (List<EntitiesNavigatorAction>) pluginsRepository
                .getExtensionBeans(app, "entitiesNavigatorAction");
        for (EntitiesNavigatorAction action : actions) {
            if (action != null) {
                Button button = new StudioButton();
                button.setCaption(action.getCaption());
                button.setStyleName("link");
                button.addClickListener(new SelectedEntityActionListener(this, action));

                layout.addComponent(button);
            }
        }
    }

    @Override
    protected void openInIDE(Object value) {
        SourceFile openedSource = getOpenedSource(true);
        if (!(value instanceof EntityWrapper) && (value != null || !(openedSource instanceof Entity))) {
            if (!(value instanceof ViewWrapper) && (value != null || !(openedSource instanceof View))) {
                if (!(value instanceof MessagesWrapper) && (value != null || !(currentPage instanceof MessagesDesignPage))) {
                    if (!(value instanceof EnumWrapper) && (value != null || !(openedSource instanceof com.telsaria.studio.common.model.Enum))) {
                        if (value instanceof RestQueryWrapper || (value == null && openedSource instanceof RestQuery)) {
                            // If the query is the one open in its designer, the page applies its
                            // changes and opens the file itself; otherwise the config file opens
                            // at the line found for the query.
                            RestQuery selectedRestQuery = value != null ? ((RestQueryWrapper) value).getRestQuery() : (RestQuery) openedSource;

                            if (!openEditedRestQueryInIde(selectedRestQuery)) {
                                RestQueryConfig restQueryConfig = selectedRestQuery.getRestQueryConfig();
                                ide.open(restQueryConfig.getRealPath(), getLineForIde(selectedRestQuery, restQueryConfig.getRealPath()));
                            }
                        }

                    } else {
                        com.telsaria.studio.common.model.Enum anEnum = value != null ? ((EnumWrapper) value).getEnum() : (com.telsaria.studio.common.model.Enum) openedSource;

                        if (!openEditedEnumInIde(anEnum)) {
                            ide.open(global.getReferencePath(anEnum.getReference()), 0);
                        }
                    }
                } else {
                    // With no selection, the pack directory comes from the open messages page; the
                    // file opened is the default properties file inside it.
                    Path path = value != null ? ((MessagesWrapper) value).getPath()
                            : ((MessagesDesignPage) currentPage).getMsgPackDir();
                    if (!openEditedMsgPackInIde(path)) {
                        ide.open(path.resolve(Messages.getDefaultMsgProperties()), 0);
                    }
                }
            } else {
                // A view not open in its designer opens its config file at the line of its
                // definition, or at 0 when none is found.
                View selectedView = value != null ? ((ViewWrapper) value).getView() : (View) openedSource;

                if (!openEditedViewInIde(selectedView)) {
                    ViewConfig viewConfig = selectedView.getViewConfig();
                    ide.open(viewConfig.getRealPath(), getLineForIde(selectedView, viewConfig.getRealPath()));
                }
            }
        } else {
            Entity entity = value != null ? ((EntityWrapper) value).getEntity() : (Entity) openedSource;

            // An entity is resolved through its own module's reference path, unlike an enum, which
            // uses the global module.
            if (!openEditedEntityInIde(entity)) {
                ide.open(entity.getModule().getReferencePath(entity.getReference()), 0);
            }
        }
    }

    /**
     * Compares by identity, so only the exact instance held by the open page counts; any other
     * instance opens the file directly without applying the page.
     */
    private boolean openEditedEntityInIde(Entity entity) {
        if (currentPage instanceof EntityDesignPage
                && ((EntityDesignPage) currentPage).getEntity() == entity) {
            ((EntityDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    private boolean openEditedViewInIde(View view) {
        if (currentPage instanceof ViewDesignPage
                && ((ViewDesignPage) currentPage).getView() == view) {
            ((ViewDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    /**
     * Paths are compared with Objects.equals, not identity, because a pack is identified by its
     * directory.
     */
    private boolean openEditedMsgPackInIde(Path path) {
        if (currentPage instanceof MessagesDesignPage) {
            Path msgPackDir = ((MessagesDesignPage) currentPage).getMsgPackDir();
            if (Objects.equals(msgPackDir, path)) {
                ((MessagesDesignPage) currentPage).applyAndOpenInIde();
                return true;
            }
        }
        return false;
    }

    private boolean openEditedEnumInIde(com.telsaria.studio.common.model.Enum anEnum) {
        if (currentPage instanceof EnumDesignPage
                && ((EnumDesignPage) currentPage).getEnum() == anEnum) {
            ((EnumDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    private boolean openEditedRestQueryInIde(RestQuery restQuery) {
        if (currentPage instanceof RestQueryDesignPage
                && ((RestQueryDesignPage) currentPage).getRestQuery() == restQuery) {
            ((RestQueryDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    public static int getLineForIde(View selectedView, Path path) {
        // Returns 0 for a null view or path, and also when anything inside throws, for example
        // when the view has no entity.
        if (selectedView == null
                || path == null)
            return 0;
        try {
            String className = selectedView.getEntity().getFqn();
            // "$" in the entity name is escaped because a bare "$" in a regex is an end anchor;
            // the entity FQN and the view name are inserted unescaped.
            String entityName = selectedView.getEntity().getName().replace("$", "\\$");
            String viewName = selectedView.getName();
            //common view definition
            String regex = String.format("(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")|" +
                    "(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")|" +
                    //extended view definition
                    "(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")|" +
                    "(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")", className, viewName, entityName);
            return getLineForIde(path, regex);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getLineForIde(RestQuery restQuery, Path path) {
        // Same approach for query tags: name and entity attributes in either order; nulls and
        // exceptions give 0.
        if (restQuery == null || path == null) {
            return 0;
        }
        try {
            String queryName = restQuery.getName();
            String entityName = restQuery.getEntity().getName().replace("$", "\\$");

            String regex = String.format("(<query[^>]+name=\"%1$s\"[^>]+entity=\"%2$s\")|" +
                    "(<query[^>]+entity=\"%2$s\"[^>]+name=\"%1$s\")", queryName, entityName);
            return getLineForIde(path, regex);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void openDesigner(boolean toCreate, Object value) {
        if (value instanceof EntityWrapper) {
            openEntityDesigner(toCreate, value);
        } else if (value instanceof ViewWrapper) {
            openViewDesigner(toCreate, value);
        } else if (value instanceof MessagesWrapper) {
            openMessagesDesigner(value);
        } else if (value instanceof EnumWrapper) {
            openEnumDesigner(toCreate, value);
        } else if (value instanceof RestQueryWrapper) {
            openRestQueryDesigner(toCreate, value);
        }
    }

    public void openEntityDesigner(boolean toCreate, Object value) {
        // Creation first passes the subscription's entity-count check and stops silently if it
        // fails.
        if (toCreate) {
            boolean checkPassed = subscriptionUtils.checkEntitiesNumberOnEntityCreation();
            if (!checkPassed) {
                return;
            }
            final Entity entity;
            // The new entity's package follows the selection: a package node's full name, the
            // owning entity's package for views and queries, a wrapper's own package, or "" with
            // nothing selected.
            if (value instanceof PackageNode) {
                DataModelContainer dataModelContainer = (DataModelContainer) tree.getContainerDataSource();
                Object item = dataModelContainer.getParent(value);
                while (dataModelContainer.getParent(item) != null) {
                    item = dataModelContainer.getParent(item);
                }
                @SuppressWarnings("unchecked")
                PackageNode<DataModelItem> packageNode = (PackageNode<DataModelItem>) value;
                entity = entityLoader.create(packageNode.getFullName());
            } else if (value instanceof HasEntityWrapper) {
                entity = entityLoader.create(((HasEntityWrapper) value).getEntityWrapper().getPackageName());
            } else if (value instanceof AbstractNavigatorContent.AbstractWrapper) {
                entity = entityLoader.create(((AbstractNavigatorContent.AbstractWrapper) value).getPackageName());
            } else {
                entity = entityLoader.create("");
            }

            // New entities go through a modal settings window whose EntitySettingsCloseListener
            // receives this panel; existing ones open directly in the designer.
            final EntitySettingsWindow entitySettingsWindow = new EntitySettingsWindow(messages, app, entity, project, true);
            entitySettingsWindow.addCloseListener(new EntitySettingsCloseListener(this));
            entitySettingsWindow.setModal(true);
            app.addWindow(entitySettingsWindow);
        } else {
            if (value instanceof EntityWrapper) {
                Entity entity = ((EntityWrapper) value).getEntity();
                designEntity(entity, false);
            }
        }
    }

    public void openViewDesigner(boolean toCreate, Object value) {
        View view = null;
        if (toCreate) {
            // From an entity, a new view extends "_local" with a generated name, but only for
            // persistent or embeddable entities that are not mapped superclasses.
            if (value instanceof EntityWrapper) {
                Entity selected = ((EntityWrapper) value).getEntity();
                if (!selected.isMappedSuperclass()
                        && (selected.isPersistentEntity() || selected.isEmbeddable())) {
                    view = new View();
                    view.setName(ViewHelper.generateNewViewName(selected, "view"));
                    view.setEntity(selected);
                    view.setParentName("_local");
                }
            } else if (value instanceof ViewWrapper) {
                // From a view, the new view starts from viewController.getLocal for that entity,
                // gets a generated name, and extends the selected view.
                View selected = ((ViewWrapper) value).getView();
                view = viewController.getLocal(selected.getEntity());
                view.setName(ViewHelper.generateNewViewName(selected.getEntity(), "view"));
                view.setEntity(selected.getEntity());
                view.setParentName(selected.getName());
            }
            // Any other selection, or an entity that fails the check, gives an unbound view named
            // "new-view" extending "_local".
            if (view == null) {
                view = new View();
                view.setName("new-view");
                view.setParentName("_local");
            }
        } else {
            // For editing, only a view selection yields a view; otherwise view stays null and
            // designView does nothing.
            if (value instanceof ViewWrapper) {
                view = ((ViewWrapper) value).getView();
            }
        }
        designView(view, toCreate);
    }

    private void openMessagesDesigner(Object value) {
        if (value instanceof MessagesWrapper) {
            Path path = ((MessagesWrapper) value).getPath();
            designMessages(path);
        }
    }

    public void openEnumDesigner(boolean toCreate, Object value) {
        com.telsaria.studio.common.model.Enum anEnum = null;
        // Chooses the package exactly as openEntityDesigner does, but without the subscription
        // check or the settings window.
        if (toCreate) {
            if (value instanceof PackageNode) {
                @SuppressWarnings("unchecked")
                PackageNode<DataModelItem> packageNode = (PackageNode<DataModelItem>) value;
                anEnum = enumLoader.create(packageNode.getFullName());
            } else if (value instanceof HasEntityWrapper) {
                anEnum = enumLoader.create(((HasEntityWrapper) value).getEntityWrapper().getPackageName());
            } else if (value instanceof AbstractNavigatorContent.AbstractWrapper) {
                anEnum = enumLoader.create(((AbstractNavigatorContent.AbstractWrapper) value).getPackageName());
            } else {
                anEnum = enumLoader.create("");
            }
        } else {
            if (value instanceof EnumWrapper) {
                anEnum = ((EnumWrapper) value).getEnum();
            }
        }
        designEnum(anEnum, toCreate);
    }

    public void openRestQueryDesigner(boolean toCreate, Object value) {
        RestQuery restQuery = null;

        if (toCreate) {
            // Only an entity selection gives an entity-bound query with a helper-generated name;
            // every other create case, a view selection included, gets an unbound "new-query".
            if (value instanceof EntityWrapper) {
                Entity selected = ((EntityWrapper) value).getEntity();
                if (!selected.isMappedSuperclass()
                        && (selected.isPersistentEntity() || selected.isEmbeddable())) {
                    restQuery = new RestQuery();
                    restQuery.setName(EntityDesignHelper.generateNewQueryName(selected, project));
                    restQuery.setEntity(selected);
                }
            }

            if (restQuery == null) {
                restQuery = new RestQuery();
                restQuery.setName("new-query");
            }
        } else if (value instanceof RestQueryWrapper) {
            restQuery = ((RestQueryWrapper) value).getRestQuery();
        }

        designRestQuery(restQuery, toCreate);
    }

    public void designEntity(Entity entity, boolean toCreate) {
        // A null entity is ignored. Existing entities are loaded before the page receives them;
        // new ones are not.
        if (entity != null) {
            if (!toCreate) {
                entityLoader.load(entity);
            }

            EntityDesignPage page = app.getBean(EntityDesignPage.class);
            page.setEntity(entity, toCreate);

            pageContainer.openPage(page);
        }
    }

    public void designView(View view, boolean toCreate) {
        if (view != null) {
            ViewDesignPage page = app.getBean(ViewDesignPage.class);
            // The page opens only when setView returns true; otherwise the current page stays.
            if (page.setView(view, toCreate, false))
                pageContainer.openPage(page);
        }
    }

    public void designMessages(Path path) {
        // A null path is ignored, matching the other design methods.
        if (path != null) {
            MessagesDesignPage page = app.getBean(MessagesDesignPage.class);
            page.setMsgPackDir(path);
            pageContainer.openPage(page);
        }
    }

    public void designEnum(com.telsaria.studio.common.model.Enum anEnum, boolean toCreate) {
        if (anEnum != null) {
            // Like entities, existing enums are loaded before editing, while new ones go straight
            // to the page.
            if (!toCreate) {
                enumLoader.load(anEnum);
            }

            EnumDesignPage page = app.getBean(EnumDesignPage.class);
            page.setEnum(anEnum, toCreate);

            pageContainer.openPage(page);
        }
    }

    public void designRestQuery(RestQuery restQuery, boolean toCreate) {
        // Unlike entities and enums, a query is passed to its page without a load step.
        if (restQuery != null) {
            RestQueryDesignPage page = app.getBean(RestQueryDesignPage.class);
            page.setRestQuery(restQuery, toCreate);

            pageContainer.openPage(page);
        }
    }

    private boolean isCreateScreensEnabled(Object value) {
        if (!(value instanceof EntityWrapper) && !(value instanceof ViewWrapper))
            return false;

        // A view is judged by its owning entity wrapper, so the same entity rules apply to views.
        EntityWrapper entityWrapper = value instanceof EntityWrapper ? (EntityWrapper) value : ((ViewWrapper) value).getEntityWrapper();

        Entity entity = entityWrapper.getEntity();
        return entity != null && !app.isReadOnlyMode()
                && !entity.isEmbeddable() && !entity.isMappedSuperclass()
                && !entity.isAbstractClass();
    }

    private boolean isCreateListenerEnabled(Object value) {
        // Listener creation needs an entity selection, a writable project and an entity that is
        // persistent and not embeddable.
        if (!(value instanceof EntityWrapper))
            return false;

        Entity entity = ((EntityWrapper) value).getEntity();
        return entity != null && !app.isReadOnlyMode() && EntityDesignHelper.isPersistentNotEmbeddableEntity(entity);
    }

    @Override
    protected void updateButtons() {
        // Each rule ANDs with the superclass's state, so it can only disable buttons, never enable
        // them.
        super.updateButtons();

        Object value = tree.getValue();
        ideBtn.setEnabled(ideBtn.isEnabled() && !(value instanceof BaseEntityWrapper));
        removeBtn.setEnabled(removeBtn.isEnabled() && !(value instanceof MessagesWrapper));

        boolean uiCreationEnabled = isCreateScreensEnabled(value);
        createScreenBtn.setEnabled(uiCreationEnabled);
        createPolymerBtn.setEnabled(uiCreationEnabled);

        createEntityListenerBtn.setEnabled(isCreateListenerEnabled(value));
    }

    @Override
    protected void remove(Object value) {
        if (value instanceof EntityWrapper) {
            final Entity entity = ((EntityWrapper) value).getEntity();
            if (!isUsingEntity(entity)) {
                String msgConfirm = messages.format("DataModelNavigatorContent.removeConfirm", entity.getName());
                // An imported entity with a table gets a message that also names its DDL
                // manipulation table.
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
                    msgConfirm = messages.format("DataModelNavigatorContent.removeImportedEntityConfirm",
                            entity.getName(), entity.getDdlManipulationTable());

                }
                app.showConfirmDialog(msgConfirm, new EntityCloseListener(this, entity));
            }
        } else if (value instanceof ViewWrapper) {
            final View view = ((ViewWrapper) value).getView();
            if (!isUsingView(view)) {
                app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeViewConfirm", view.getName()),
                        new ViewCloseHandler(this, view));
            }
        } else if (value instanceof EnumWrapper) {
            final com.telsaria.studio.common.model.Enum anEnum = ((EnumWrapper) value).getEnum();
            app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeEnumConfirm", anEnum.getClassName()),
                    new EnumCloseHandler(this, anEnum));
        } else if (value instanceof RestQueryWrapper) {
            final RestQuery restQuery = ((RestQueryWrapper) value).getRestQuery();
            app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeRestQueryConfirm", restQuery.getName()),
                    confirmed -> {
                        if (confirmed) {
                            removeRestQuery(restQuery);
                        }
                    });
        }
    }

    public void removeEntity(Entity entity) {
        // The change event is created before the entity list is modified and passed to
        // postIfChanged only afterwards, so it covers the removal.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        project.getEntities().remove(entity);
        eventEngine.post(new EntityRemoveEvent(entity, this));

        projectChangeEvent.postIfChanged(eventEngine);
        // The commit message names the object kind and its FQN for the local history.
        eventEngine.post(new NewCommitEvent(
                messages.format("LocalHistory.removeObject", "entity", entity.getFqn())));
    }

    public void removeView(View view) {
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        view.getEntity().getViews().remove(view);
        eventEngine.post(new ViewRemoveEvent(view, this));

        projectChangeEvent.postIfChanged(eventEngine);
        eventEngine.post(new NewCommitEvent(
                messages.format("LocalHistory.removeObject", "view",
                        view.getReference())));
    }

    public void removeEnum(com.telsaria.studio.common.model.Enum anEnum) {
        // Collects the entities that have an enum attribute with this enum's FQN, each named once.
        List<String> usedInAttribute = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attr : entity.getAllAttributes()) {
                if (attr.isEnum() && attr.getType().getFqn().equals(anEnum.getFqn())) {
                    if (!usedInAttribute.contains(entity.toString())) {
                        usedInAttribute.add(entity.toString());
                    }
                }
            }
        }
        // In use: the sorted entity names are shown one per line in plain text, and nothing is
        // removed.
        if (!usedInAttribute.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute")).append("\n");
            Collections.sort(usedInAttribute);
            for (String s : usedInAttribute) {
                sb.append(s).append("\n");
            }
            InformationDialog.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveEnumTitle"), sb.toString());
        } else {
            // Here the remove event is posted before the change event is created and before the
            // enum leaves the list, the reverse of the entity and view order.
            eventEngine.post(new EnumRemoveEvent(anEnum, this));
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

            project.getEnums().remove(anEnum);

            projectChangeEvent.postIfChanged(eventEngine);
            eventEngine.post(new NewCommitEvent(
                    messages.format("LocalHistory.removeObject", "enum", anEnum.getFqn())));
        }
    }

    private void removeRestQuery(RestQuery restQuery) {
        // Same order as removeEntity: change event first, then the mutation, the remove event, the
        // change post and the commit.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getRestQueries().remove(restQuery);
        eventEngine.post(new RestQueryRemoveEvent(restQuery, this));
        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(
                messages.format("LocalHistory.removeObject", "REST query", restQuery.getReference())));
    }

    private boolean isUsingEntity(Entity entity) {
        // Lists the reasons an entity cannot be removed; returns true after showing them in a
        // dialog, or false when removal may go ahead.
        List<String> usedAsParent = new ArrayList<>();
        List<String> usedInAttribute = new ArrayList<>();

        for (Entity e : project.getEntities()) {
            // The entity itself is skipped, so self-references never block its removal.
            if (e == entity) {
                continue;
            }
            // Subclasses and attribute types are matched by getClassName; listeners are matched by
            // FQN.
            if (e.getParent() != null && entity.getClassName().equals(e.getParent().getClassName()))
                if (!usedAsParent.contains(e.toString())) {
                    usedAsParent.add(e.toString());
                }
            for (EntityAttribute attr : e.getAllAttributes()) {
                if (attr.isClass() && entity.getClassName().equals(attr.getType().getClassName())) {
                    if (!usedInAttribute.contains(e.toString())) {
                        usedInAttribute.add(e.toString());
                    }
                }
            }
        }

        Set<EntityListener> usedInListener = new LinkedHashSet<>();
        for (EntityListener listener : project.getEntityListeners()) {
            if (listener.getFqnEntityType().equals(entity.getFqn())) {
                usedInListener.add(listener);
            }
        }

        List<Screen> usedInScreen = ScreenDesignHelper.getAllUsed(project, entity);

        List<String> usedAsPrimaryKey = EntityDesignHelper.usingAsPrimaryKeyEntities(entity, project);

        // Removal is blocked by any of these: a subclass, an attribute of another entity, an
        // entity listener, a primary-key use, or a screen that also has a datasource for another
        // entity. Other screen uses do not block on their own. They are listed in the dialog only
        // when something else blocks.
        if (usedAsParent.isEmpty() && usedInAttribute.isEmpty() && usedInListener.isEmpty()
                && !isScreensWithSeveralEntity(usedInScreen, entity) && usedAsPrimaryKey.isEmpty()) {
            return false;
        }

        // Builds an HTML dialog with one list per reason; parent and attribute lists are sorted,
        // the others keep their found order.
        StringBuilder sb = new StringBuilder();
        if (!usedAsParent.isEmpty()) {
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedAsParent"));
            sb.append("<ul>");
            Collections.sort(usedAsParent);
            for (String s : usedAsParent) {
                sb.append("<li>").append(s).append("</li>");
            }
            sb.append("</ul>");
        }
        if (!usedInAttribute.isEmpty()) {
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
            sb.append("<ul>");
            Collections.sort(usedInAttribute);
            for (String s : usedInAttribute) {
                sb.append("<li>").append(s).append("</li>");
            }
            sb.append("</ul>");
        }
        if (!usedInListener.isEmpty()) {
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
            sb.append("<ul>");
            for (EntityListener listener : usedInListener) {
                sb.append("<li>").append(listener).append("</li>");
            }
            sb.append("</ul>");
        }
        if (!usedInScreen.isEmpty()) {
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
            sb.append("<ul>");
            for (Screen screen : usedInScreen) {
                sb.append("<li>").append(screen).append("</li>");
            }
            sb.append("</ul>");
        }
        if (!usedAsPrimaryKey.isEmpty()) {
            sb.append(messages.get("DataModelNavigatorContent.cannotRemoveEntity.usedAsPrimaryKey"));
            sb.append("<ul>");
            for (String e : usedAsPrimaryKey) {
                sb.append("<li>").append(e).append("</li>");
            }
            sb.append("</ul>");
        }
        InformationDialog.show(messages, messages.get("DataModelNavigatorContent.cannotRemoveEntityTitle"), sb.toString());

        return true;
    }

    private boolean isScreensWithSeveralEntity(List<Screen> usedInScreen, Entity entity) {
        // Returns true as soon as any using screen has a datasource whose entity is not this one.
        // Example: removing Order while a screen has Order and Customer datasources gives true.
        for (Screen screen : usedInScreen) {
            for (Datasource datasource : screen.getDatasources()) {
                if (!entity.equals(datasource.getEntity())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isUsingView(View view) {
        Entity e = view.getEntity();

        boolean hasChildren = false;
        // A child is another view of the same entity whose parent name equals this view's name; a
        // view naming itself as parent is not counted.
        for (View child : e.getViews()) {
            if (view.getName().equals(child.getParentName()) && !view.getName().equals(child.getName())) {
                hasChildren = true;
                break;
            }
        }
        if (hasChildren) {
            InformationDialog.show(messages,
                    messages.get("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.get("DataModelNavigatorContent.cannotRemoveView"));
            return true;
        } else {
            // With no children, any screen datasource using this entity and view name blocks
            // removal, and the screen ids are listed as HTML.
            List<Screen> screensWithView = getScreensWithView(view);
            if (!screensWithView.isEmpty()) {
                StringBuilder sb = new StringBuilder("<ul>");
                for (Screen screen : screensWithView) {
                    sb.append("<li>").append(screen.getId()).append("</li>");
                }
                sb.append("</ul>");
                InformationDialog.show(messages,
                        messages.get("DataModelNavigatorContent.cannotRemoveViewTitle"),
                        messages.format("DataModelNavigatorContent.screensWithViewExists", sb.toString()));
                return true;
            }
        }

        return false;
    }

    private List<Screen> getScreensWithView(View view) {
        // A screen is added once per matching datasource, and datasources with no entity are
        // skipped.
        List<Screen> result = new ArrayList<>();
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity datasourceEntity = datasource.getEntity();
                if (datasourceEntity != null
                        && datasourceEntity.equals(view.getEntity())
                        && datasource.getViewName().equals(view.getName())) {
                    result.add(screen);
                }
            }
        }
        return result;
    }

    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        // Stored first, because updateButtons, isEditEnabled and the style generator all read
        // currentPage.
        this.currentPage = currPage;

        // Buttons are refreshed only when a design page is being left or entered.
        if (prevPage instanceof EntityDesignPage || currPage instanceof EntityDesignPage
                || prevPage instanceof ViewDesignPage || currPage instanceof ViewDesignPage
                || prevPage instanceof MessagesDesignPage || currPage instanceof MessagesDesignPage
                || prevPage instanceof EnumDesignPage || currPage instanceof EnumDesignPage
                || prevPage instanceof RestQueryDesignPage || currPage instanceof RestQueryDesignPage) {
            updateButtons();
        }

        // Repainting the tree makes the style generator recompute the opened-in-designer marks.
        if (prevPage == null
                || (prevPage instanceof EntityDesignPage)
                || (prevPage instanceof MessagesDesignPage)
                || (prevPage instanceof ViewDesignPage)
                || (prevPage instanceof EnumDesignPage)
                || (prevPage instanceof RestQueryDesignPage)) {
            tree.markAsDirty();
        }
    }

    @Subscribe
    public void onApplyNotification(ApplyNotificationEvent event) {
        if (event.getPage() instanceof EntityDesignPage
                || event.getPage() instanceof EnumDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Changes changes = event.getChanges();

        if (changes.isChanged("entities")
                || changes.isChanged("views")
                || changes.isChanged("enums")
                || changes.isChanged("restQueries")) {
            app.accessSynchronously(this::initContainer);
        }

        // Toggles in project kind change which controls are shown, without rebuilding the tree.
        if (changes.isChanged("core")
                || changes.isChanged("webClient")
                || changes.isChanged("polymerClient")) {
            app.accessSynchronously(this::handleVisibility);
        }
    }

    @Subscribe
    public void onEntitiesLoaded(EntitiesLoadedEvent event) {
        // The only place newBtn is enabled, so creation stays unavailable until entities have
        // loaded.
        app.accessSynchronously(() -> {
            initContainer();
            newBtn.setEnabled(true);
        });
    }

    @Subscribe
    public void onEnumsLoaded(EnumsLoadedEvent event) {
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onViewsLoaded(ViewsLoadedEvent event) {
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onRestQueriesLoaded(RestQueriesLoadedEvent event) {
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onEntityChange(EntityChangeEvent event) {
        Changes changes = event.getChanges();

        // Only changes that alter tree labels or structure rebuild the container; other entity
        // edits leave it as is.
        if (changes.isChanged("className")
                || changes.isChanged("views")
                || changes.isChanged("reference")
                || changes.isChanged("attributes")
                || changes.isChanged("namePattern")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onEnumChange(EnumChangeEvent event) {
        // Only renames and package moves affect an enum's place in the tree.
        if (event.getChanges().isChanged("className")
                || event.getChanges().isChanged("packageName")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onViewChange(ViewChangeEvent event) {
        Changes changes = event.getChanges();

        // A new view, a rename or a change of parent alters where the view sits in the tree.
        if (changes.isChanged("name")
                || changes.isChanged("parentName")
                || event.isNew()) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onViewRemove(ViewRemoveEvent event) {
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onRestQueryChange(RestQueryChangeEvent event) {
        Changes changes = event.getChanges();

        if (changes.isChanged("name")
                || event.isNew()) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onRestQueryRemove(RestQueryRemoveEvent event) {
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onNavigatorPositioning(DataModelNavigatorPositioningEvent event) {
        SourceFile dataModelItem = event.getDataModelItem();
        if (dataModelItem instanceof Entity) {
            selectEntity((Entity) dataModelItem);
        } else if (dataModelItem instanceof com.telsaria.studio.common.model.Enum) {
            selectEnum((com.telsaria.studio.common.model.Enum) dataModelItem);
        } else if (dataModelItem instanceof View) {
            selectView((View) dataModelItem);
        } else if (dataModelItem instanceof RestQuery) {
            selectRestQuery((RestQuery) dataModelItem);
        }
    }

    @Subscribe
    public void onCoreModuleSelection(CoreModuleSelectionEvent event) {
        initContainer();
    }

    public boolean isSupportedEntity(Entity entity) {
        // An entity can be edited when it has an id type, is embeddable, or is not persistent.
        return IdTypeHelper.getIdType(entity) != null
                || entity.isEmbeddable()
                || entity.isNonPersistent();
    }

    @Override
    protected boolean isEditEnabled(Object value) {
        boolean enableEdit = false;
        if (value instanceof BaseEntityWrapper) {
            enableEdit = false;
        } else if (value instanceof EntityWrapper) {
            Entity entity = ((EntityWrapper) value).getEntity();
            enableEdit = (!(currentPage instanceof EntityDesignPage)
                    || ((EntityDesignPage) currentPage).getEntity() != entity)
                    && isSupportedEntity(entity);
        } else if (value instanceof ViewWrapper) {
            enableEdit = !(currentPage instanceof ViewDesignPage)
                    || ((ViewDesignPage) currentPage).getView() != ((ViewWrapper) value).getView();
        } else if (value instanceof MessagesWrapper) {
            enableEdit = !(currentPage instanceof MessagesDesignPage)
                    || !Objects.equals(((MessagesDesignPage) currentPage).getMsgPackDir(), ((MessagesWrapper) value).getPath());
        } else if (value instanceof EnumWrapper) {
            if (project.getEnum(((EnumWrapper) value).getEnum().getFqn()) != null) {
                enableEdit = !(currentPage instanceof EnumDesignPage)
                        || ((EnumDesignPage) currentPage).getEnum() != ((EnumWrapper) value).getEnum();
            }
        } else if (value instanceof RestQueryWrapper) {
            enableEdit = !(currentPage instanceof RestQueryDesignPage)
                    || ((RestQueryDesignPage) currentPage).getRestQuery() != ((RestQueryWrapper) value).getRestQuery();
        }
        return enableEdit;
    }

    private void openPolymerTemplateBrowse() {
        // Like openTemplateDesigner, but the "_local" view stands in for an entity selection, and
        // the page opens only when activate returns true.
        if (!projectState.checkEntitiesLoaded(true)) {
            return;
        }
        Object value = tree.getValue();
        Entity entity;
        View view;
        if (value instanceof EntityWrapper) {
            entity = ((EntityWrapper) value).getEntity();
            view = entity.getView("_local");
        } else if (value instanceof ViewWrapper) {
            ViewWrapper viewWrapper = (ViewWrapper) value;
            entity = viewWrapper.getView().getEntity();
            view = viewWrapper.getView();
        } else {
            return;
        }

        PolymerTemplateBrowse templateBrowse = app.getBean(PolymerTemplateBrowse.class);
        if (templateBrowse.activate("", entity, view)) {
            pageContainer.openPage(templateBrowse);
        }
    }

    /**
     * Tree container built once per setTreeContainer call. It keys views and REST queries by
     * entity FQN, adds base-project entities only when they have views or queries, and keeps only
     * enums with editing support.
     */
    private static class DataModelContainer extends AbstractNavigatorContainer {
        private Project project;
        private List<PackageNode<DataModelItem>> roots = new ArrayList<>();
        private Map<String, List<View>> entityViews = new HashMap<>();
        private Map<String, List<View>> baseEntityViews = new HashMap<>();
        private Map<String, List<RestQuery>> entityQueries = new HashMap<>();

        private DataModelContainer(Project project) {
            this.project = project;

            // A copy of the entity list, reused later as the start of the items that are grouped
            // into packages.
            List<Entity> entities = new ArrayList<>(project.getEntities());
            for (Entity entity : entities) {
                entityViews.put(entity.getFqn(), entity.getViews());
            }

            List<com.telsaria.studio.common.model.Enum> enums = project.getEnums().stream()
                    .filter(com.telsaria.studio.common.model.Enum::isEditingSupport)
                    .collect(Collectors.toList());

            // A set, because one base entity is reached once for every view and query it has.
            Set<Entity> baseEntities = new HashSet<>();

            project.getViews(true).stream()
                    .filter(view -> view.getEntity() instanceof BaseEntity)
                    .forEach(view -> {
                        String entityFqn = view.getEntity().getFqn();
                        List<View> views = baseEntityViews.computeIfAbsent(entityFqn, k -> new ArrayList<>());
                        views.add(view);
                        baseEntities.add(view.getEntity());
                    });


            project.getRestQueries().forEach(restQuery -> {
                Entity entity = restQuery.getEntity();
                if (entity != null) {
                    List<RestQuery> restQueries = entityQueries.computeIfAbsent(entity.getFqn(),
                            s -> new ArrayList<>());
                    restQueries.add(restQuery);
                    if (entity instanceof BaseEntity) {
                        baseEntities.add(entity);
                    }
                }
            });

            // Project entities, enums and base entities are grouped together into the package
            // tree.
            List<DataModelItem> dataModelItems = new ArrayList<>(entities);
            dataModelItems.addAll(enums);
            dataModelItems.addAll(baseEntities);

            // populate packages
            roots = new PackageNodes<>(dataModelItems, true, true).getRoots();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Collection<?> getChildren(Object itemId) {
            // A package node lists its sorted subpackages first, then its sorted items as
            // wrappers, then a messages node.
            if (itemId instanceof PackageNode) {
                PackageNode<DataModelItem> packageNode = (PackageNode<DataModelItem>) itemId;
                List<PackageNode<DataModelItem>> nodes = new ArrayList<>(packageNode.getNodes());
                Collections.sort(nodes);
                List<DataModelItem> files = new ArrayList<>(packageNode.getFiles());
                List<Object> list = new ArrayList<>(nodes);
                files.stream().sorted().forEach(dataModelItem -> {
                    // BaseEntity is tested before Entity because a base entity is also an Entity
                    // and must get the base wrapper.
                    if (dataModelItem instanceof BaseEntity) {
                        list.add(new BaseEntityWrapper((BaseEntity) dataModelItem, packageNode));
                    } else if (dataModelItem instanceof Entity) {
                        list.add(new EntityWrapper((Entity) dataModelItem, packageNode));
                    } else if (dataModelItem instanceof com.telsaria.studio.common.model.Enum) {
                        list.add(new EnumWrapper((com.telsaria.studio.common.model.Enum) dataModelItem, packageNode));
                    }
                });
                // The messages node appears only when the package holds at least one non-base
                // entity; the first such entity's module locates the default properties path, and
                // a null path adds nothing.
                Entity entity = files.stream()
                        .filter(dataModelItem -> dataModelItem instanceof Entity
                                && !(dataModelItem instanceof BaseEntity))
                        .map(dataModelItem -> (Entity) dataModelItem)
                        .findFirst()
                        .orElse(null);

                if (entity != null) {
                    Module module = entity.getModule();
                    Path msgPackDir = Messages.getDefaultPropertiesPath(module, packageNode.getFullName());
                    if (msgPackDir != null) {
                        list.add(new MessagesWrapper(msgPackDir, packageNode));
                    }
                }

                return list;
            } else if (itemId instanceof EntityWrapper) {
                boolean isBaseEntity = itemId instanceof BaseEntityWrapper;
                Entity entity = ((EntityWrapper) itemId).getEntity();

                List<View> views;
                if (isBaseEntity) {
                    views = baseEntityViews.get(entity.getFqn());
                } else {
                    views = entityViews.get(entity.getFqn());
                }

                // A base entity with REST queries but no views gets only its queries.
                if (views == null) {
                    views = Collections.emptyList();
                }

                List<AbstractNavigatorContent.AbstractWrapper> list = new ArrayList<>();
                // System views are hidden. A view sits at entity level when its parent is empty,
                // standard or missing, or not in this list; other views appear nested under their
                // parent. Example: "a" extends "_local" and "b" extends "a", so "b" shows under
                // "a".
                for (View view : views) {
                    if (view.isSystem()) {
                        continue;
                    }

                    if (Strings.isNullOrEmpty(view.getParentName()) ||
                            "_local".equals(view.getParentName()) ||
                            "_minimal".equals(view.getParentName()) ||
                            "_base".equals(view.getParentName()) ||
                            entity.getView(view.getParentName()) == null ||
                            !views.contains(view.getParent())) {
                        list.add(new ViewWrapper(view, (EntityWrapper) itemId, null));
                    }
                }

                // The entity's REST queries follow its views, in project order.
                if (entityQueries.containsKey(entity.getFqn())) {
                    entityQueries.get(entity.getFqn()).forEach(restQuery ->
                            list.add(new RestQueryWrapper(restQuery, (EntityWrapper) itemId)));
                }

                return list;
            } else if (itemId instanceof ViewWrapper) {
                // Each inherited view is wrapped with this wrapper as its parent, which getParent
                // then returns.
                View view = ((ViewWrapper) itemId).getView();
                List<Object> list = new ArrayList<>();
                for (View v : getInheritedViews(view)) {
                    list.add(new ViewWrapper(v, ((ViewWrapper) itemId).getEntityWrapper(), (ViewWrapper) itemId));
                }
                return list;
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getParent(Object itemId) {
            // View and query wrappers are tested before the general wrapper case because they have
            // no package node; a view returns its parent view, or else its entity.
            if (itemId instanceof PackageNode) {
                return ((PackageNode<DataModelItem>) itemId).getParent();
            } else if (itemId instanceof ViewWrapper) {
                if (((ViewWrapper) itemId).getParent() != null) {
                    return ((ViewWrapper) itemId).getParent();
                }
                return ((ViewWrapper) itemId).getEntityWrapper();
            } else if (itemId instanceof RestQueryWrapper) {
                return ((RestQueryWrapper) itemId).getEntityWrapper();
            } else if (itemId instanceof AbstractNavigatorContent.AbstractWrapper) {
                return ((AbstractNavigatorContent.AbstractWrapper) itemId).getPackageNode();
            }
            return null;
        }

        @Override
        public Collection<?> rootItemIds() {
            return roots;
        }

        public boolean areChildrenAllowed(Object itemId) {
            // Unlike hasChildren, a base entity is not treated specially here and goes through
            // entityHasChildren.
            if (itemId instanceof EntityWrapper && entityHasChildren(((EntityWrapper) itemId))) {
                return true;
            } else {
                if (itemId instanceof ViewWrapper && !getInheritedViews(((ViewWrapper) itemId).getView()).isEmpty()) {
                    return true;
                } else if (itemId instanceof PackageNode) {
                    return true;
                }
            }
            return false;
        }

        private Collection<View> getInheritedViews(View view) {
            // Reads the entity's current view list rather than the snapshot maps built in the
            // constructor.
            Entity e = view.getEntity();
            List<View> list = new ArrayList<>();
            for (View child : e.getViews()) {
                if (view.getName().equals(child.getParentName()) && !view.getName().equals(child.getName())) {
                    list.add(child);
                }
            }
            return list;
        }

        @SuppressWarnings("unchecked")
        public boolean isRoot(Object itemId) {
            return itemId instanceof PackageNode &&
                    ((PackageNode<DataModelItem>) itemId).getParent() == null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean hasChildren(Object itemId) {
            // A base entity always reports children, since it is added only when it has views or
            // queries.
            return itemId instanceof BaseEntityWrapper
                    || (itemId instanceof EntityWrapper && entityHasChildren((EntityWrapper) itemId))
                    || (itemId instanceof ViewWrapper && !getInheritedViews(((ViewWrapper) itemId).getView()).isEmpty())
                    || itemId instanceof PackageNode;
        }

        private boolean entityHasChildren(EntityWrapper entityWrapper) {
            Entity entity = entityWrapper.getEntity();
            // True for any REST query on the entity, for more than three views, or for more than
            // two on platforms before 6.7. Example: three views and no queries give no children on
            // 6.7 or newer, but children on older platforms.
            boolean hasQueries = project.getRestQueries().stream()
                    .anyMatch(restQuery -> ObjectUtils.equals(restQuery.getEntity(), entity));
            return hasQueries
                    || entity.getViews().size() > 3
                    || (entity.getViews().size() > 2
                            && !BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup()));
        }
    }

    /**
     * Tree item for a message pack directory; it cannot be copied or removed, and its caption is
     * the default properties file name.
     */
    private static class MessagesWrapper extends AbstractNavigatorContent.AbstractWrapper {
        private Path path;

        private MessagesWrapper(Path path, PackageNode<DataModelItem> packageNode) {
            super(null, packageNode);
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        public Path getDefaultPath() {
            // Joins the pack directory with the default properties file name returned by toString.
            return Paths.get(path.toString(), toString());
        }

        @Override
        public boolean isCopyAllowed() {
            return false;
        }

        @Override
        public boolean isRemoveAllowed() {
            return false;
        }

        /**
         * Equality and hash use only the path, so wrappers for one directory are equal whatever
         * their package node.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            MessagesWrapper that = (MessagesWrapper) obj;
            return path.equals(that.getPath());
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return Messages.getDefaultMsgProperties();
        }
    }

    /**
     * Tree item for a project entity; equality requires the exact same class, so a
     * BaseEntityWrapper never equals an EntityWrapper for the same entity.
     */
    public static class EntityWrapper extends AbstractNavigatorContent.AbstractWrapper {
        private Entity entity;

        private EntityWrapper(Entity entity, PackageNode<DataModelItem> packageNode) {
            super(entity, packageNode);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EntityWrapper that = (EntityWrapper) o;

            if (!entity.equals(that.getEntity())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return entity.hashCode();
        }

        @Override
        public String toString() {
            // An entity with no class name yet is shown as "unnamed".
            return !Strings.isNullOrEmpty(entity.getClassName()) ? entity.getClassName() : "unnamed";
        }
    }

    /**
     * Marks base-project entities; removal is refused here, and getTreeActions and isEditEnabled
     * block the other actions.
     */
    private static class BaseEntityWrapper extends EntityWrapper {

        private BaseEntityWrapper(BaseEntity entity, PackageNode<DataModelItem> packageNode) {
            super(entity, packageNode);
        }

        @Override
        public boolean isRemoveAllowed() {
            return false;
        }
    }

    /**
     * Tree item for a view, created without a package node and linked to its entity wrapper and,
     * when nested, its parent view wrapper.
     */
    private static class ViewWrapper extends AbstractNavigatorContent.AbstractWrapper implements HasEntityWrapper {
        private View view;
        private EntityWrapper entityWrapper;
        private ViewWrapper parent;

        private ViewWrapper(View view, EntityWrapper entityWrapper, ViewWrapper parent) {
            super(view, null);
            this.view = view;
            this.entityWrapper = entityWrapper;
            this.parent = parent;
        }

        public View getView() {
            return view;
        }

        @Override
        public EntityWrapper getEntityWrapper() {
            return entityWrapper;
        }

        public ViewWrapper getParent() {
            return parent;
        }

        /**
         * Equality covers view, entity wrapper and parent, so one view reached along different
         * paths gives distinct tree items; hashCode combines the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ViewWrapper that = (ViewWrapper) o;

            if (entityWrapper != null ? !entityWrapper.equals(that.entityWrapper) : that.entityWrapper != null)
                return false;
            if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
            if (view != null ? !view.equals(that.view) : that.view != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = view != null ? view.hashCode() : 0;
            result = 31 * result + (entityWrapper != null ? entityWrapper.hashCode() : 0);
            result = 31 * result + (parent != null ? parent.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "view : " + view.getName();
        }
    }

    /**
     * Tree item for an enum, shown by its class name.
     */
    private static class EnumWrapper extends AbstractNavigatorContent.AbstractWrapper {
        private com.telsaria.studio.common.model.Enum anEnum;

        private EnumWrapper(com.telsaria.studio.common.model.Enum anEnum, PackageNode<DataModelItem> packageNode) {
            super(anEnum, packageNode);
            this.anEnum = anEnum;
        }

        public com.telsaria.studio.common.model.Enum getEnum() {
            return anEnum;
        }

        public void setEnum(com.telsaria.studio.common.model.Enum anEnum) {
            this.anEnum = anEnum;
        }

        @Override
        public String toString() {
            return anEnum.getClassName();
        }
    }

    /**
     * Tree item for a REST query under its entity, created without a package node.
     */
    private static class RestQueryWrapper extends AbstractNavigatorContent.AbstractWrapper implements HasEntityWrapper {

        private RestQuery restQuery;
        private EntityWrapper entityWrapper;

        protected RestQueryWrapper(RestQuery restQuery, EntityWrapper entityWrapper) {
            super(restQuery, null);
            this.restQuery = restQuery;
            this.entityWrapper = entityWrapper;
        }

        public RestQuery getRestQuery() {
            return restQuery;
        }

        @Override
        public EntityWrapper getEntityWrapper() {
            return entityWrapper;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Adds the inherited equality check on top of the query and entity comparison, and the
            // hash code includes the inherited hash as well.
            if (!super.equals(o)) return false;
            RestQueryWrapper that = (RestQueryWrapper) o;
            return Objects.equals(restQuery, that.restQuery) &&
                    Objects.equals(entityWrapper, that.entityWrapper);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), restQuery, entityWrapper);
        }

        @Override
        public String toString() {
            return "query : " + restQuery.getName();
        }
    }

    /**
     * Lets creation code find a package through the owning entity for items that have no package
     * node.
     */
    private interface HasEntityWrapper {
        EntityWrapper getEntityWrapper();
    }

    /**
     * Gives each tree item a CSS style by kind; base entities always get "entity base-project" and
     * are never marked as opened.
     */
    private class EntitiesTreeStyleGenerator implements com.vaadin.ui.Tree.ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {
            if (itemId instanceof BaseEntityWrapper) {
                return "entity base-project";
            } else if (itemId instanceof EntityWrapper) {
                return processedOpenedStyle("entity", itemId);
            } else if (itemId instanceof EnumWrapper) {
                return processedOpenedStyle("enum", itemId);
            } else if (itemId instanceof ViewWrapper) {
                return processedOpenedStyle("view", itemId);
            } else if (itemId instanceof MessagesWrapper) {
                return processedOpenedStyle("messages", itemId);
            } else if (itemId instanceof RestQueryWrapper) {
                return processedOpenedStyle("rest-query", itemId);
            } else if (itemId instanceof PackageNode) {
                return "package";
            }
            return "";
        }

        private String processedOpenedStyle(String mainStyle, Object itemId) {
            // Example: a view open in its designer gets "view opened-in-designer".
            return isOpened(itemId) ? mainStyle + " " + "opened-in-designer" : mainStyle;
        }
    }

    /**
     * Compares model objects by identity with the open page's object and message paths with
     * Objects.equals; a mismatch between item kind and page kind gives false.
     */
    private boolean isOpened(Object itemId) {
        if (itemId instanceof EntityWrapper
                && currentPage instanceof EntityDesignPage) {
            Entity wrapperEntity = ((EntityWrapper) itemId).entity;
            return wrapperEntity == ((EntityDesignPage) currentPage).getEntity();
        } else if (itemId instanceof EnumWrapper
                && currentPage instanceof EnumDesignPage) {
            com.telsaria.studio.common.model.Enum wrapperEnum = ((EnumWrapper) itemId).anEnum;
            return wrapperEnum == ((EnumDesignPage) currentPage).getEnum();
        } else if (itemId instanceof ViewWrapper
                && currentPage instanceof ViewDesignPage) {
            View wrapperView = ((ViewWrapper) itemId).view;
            return wrapperView == ((ViewDesignPage) currentPage).getView();
        } else if (itemId instanceof MessagesWrapper
                && currentPage instanceof MessagesDesignPage) {
            Path wrapperPath = ((MessagesWrapper) itemId).path;
            return Objects.equals(wrapperPath, ((MessagesDesignPage) currentPage).getMsgPackDir());
        } else if (itemId instanceof RestQueryWrapper
                && currentPage instanceof RestQueryDesignPage) {
            RestQuery wrapperQuery = ((RestQueryWrapper) itemId).restQuery;
            return wrapperQuery == ((RestQueryDesignPage) currentPage).getRestQuery();
        }
        return false;
    }
}
