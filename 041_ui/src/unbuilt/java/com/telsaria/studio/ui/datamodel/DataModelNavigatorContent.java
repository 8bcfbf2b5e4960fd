/*
 * Shows the project's data model as a tree of packages, entities, views, enums and file paths, and
 * turns tree selections into editors, dialogs and file openings. The constructor builds the
 * context actions, fills the tree and adds a bottom bar for database and model generation.
 * buildActions and updateActionState decide what the selected node allows; handleAction and the
 * New popup buttons dispatch to the open and copy helpers. Removal runs usage checks before a
 * confirm dialog, then publishes model events. Event-bus subscribers rebuild the tree through
 * appUi.accessSynchronously, and currentEditor, updated in onEditorChanged, decides which nodes
 * can be selected.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.access.EditAccess;
import com.telsaria.studio.backend.entity.EntityMetadata;
import com.telsaria.studio.backend.entity.EntitySources;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.db.DbMetadata;
import com.telsaria.studio.backend.entity.db.ModelUpdater;
import com.telsaria.studio.backend.entity.views.ViewBuilder;
import com.telsaria.studio.backend.entity.views.ViewNames;
import com.telsaria.studio.backend.enums.EnumService;
import com.telsaria.studio.backend.listener.EntityListenerFactory;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.sd.StandardScreens;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.backend.sync.DbSynchronizer;
import com.telsaria.studio.common.CommonMessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.events.ModelChange;
import com.telsaria.studio.common.events.ModelUpdatedEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.PackageChangedEvent;
import com.telsaria.studio.common.events.ProjectReloadedEvent;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.events.ViewRenamedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumDef;
import com.telsaria.studio.common.model.ModelBase;
import com.telsaria.studio.common.model.ModelItem;
import com.telsaria.studio.common.model.ModelSource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ReferenceResolver;
import com.telsaria.studio.common.model.ResolverService;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewTemplate;
import com.telsaria.studio.ui.Editor;
import com.telsaria.studio.ui.NavigatorContent;
import com.telsaria.studio.ui.app.AccessChecker;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.DialogResultListener;
import com.telsaria.studio.ui.app.MessageDialogs;
import com.telsaria.studio.ui.app.UiContext;
import com.telsaria.studio.ui.common.ComponentUtils;
import com.telsaria.studio.ui.common.TemplateIcon;
import com.telsaria.studio.ui.common.events.EditorEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.entity.EntityDialog;
import com.telsaria.studio.ui.datamodel.replaceparent.ReplaceParentDialog;
import com.telsaria.studio.ui.datamodel.view.ViewEditor;
import com.telsaria.studio.ui.enums.EnumEditor;
import com.telsaria.studio.ui.file.FileEditor;
import com.telsaria.studio.ui.generation.GenerateModelDialog;
import com.telsaria.studio.ui.listener.ListenerEditor;
import com.telsaria.studio.ui.polymer.component.CreateScreenDialog;
import com.telsaria.studio.ui.sd.generator.ScreensGeneratorEditor;
import com.telsaria.studio.ui.tree.PackageNode;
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
 * The tree, appUi, eventBus, fileOpener, currentEditor and the edit, copy, remove and goTo actions
 * and buttons are not declared here, so they come from NavigatorContent; the overrides below hook
 * into its selection and action handling.
 */
public class DataModelNavigatorContent extends NavigatorContent {

    /**
     * Package-private rather than private; in this class only generateModel reads it, to find
     * unapplied scripts for a model source.
     */
    final ModelUpdater modelUpdater;
    private final DbMetadata dbMetadata;
    /**
     * The New popup holding the entity, enum, view, screen and polymer buttons; it is created
     * disabled and in this class only onReloaded enables it.
     */
    private PopupButton actionsPopup;
    /**
     * Enabled and disabled in updateActionState from the current tree selection.
     */
    private StudioButton screenButton;
    private StudioButton viewButton;
    /**
     * Its visibility follows project.isPolymerClient(), both when built and when a ModelChange
     * names polymerClient.
     */
    private StudioButton polymerButton;
    private EntityMetadata entityService;
    private EnumService enumService;
    private ViewBuilder viewService;
    private ActionRegistry actionRegistry;
    private DbButtonFactory dbButtonFactory;
    private AccessChecker accessChecker;
    private PluginRegistry pluginRegistry;
    private EditAccess editAccess;
    private EntityListenerFactory entityListenerFactory;
    private final DbSynchronizer dbSynchronizer;
    /**
     * One worker thread, so database updates requested from checkDatabase run one at a time in the
     * order they were submitted; shutdown() stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("EntitiesNavigatorContentExecutor")
                    .build()
    );
    /**
     * Taken from the project's services in the constructor and used to turn an enum's reference
     * into a file path in goToObject.
     */
    private ReferenceResolver referenceResolver;
    /**
     * Each Action is built once with its localized caption; handleAction matches by equals against
     * these same instances, so buildActions must hand out these objects and not new ones.
     */
    private final Action goBrowserAction;
    private final Action goEditorAction;
    private final Action newViewAction;
    private final Action createScreensAction;
    private final Action createListenerAction;
    private final Action createPolymerAction;

    public DataModelNavigatorContent(Project project, App app, ModelUpdater updater, DbMetadata dbMetadata,
                                     UiContext context, StudioEventBus eventBus,
                                     Messages messages,
                                     EntityMetadata entityService,
                                     EnumService enumService,
                                     ViewBuilder viewService,
                                     Settings settings,
                                     ActionRegistry actionRegistry,
                                     DbButtonFactory dbButtonFactory,
                                     AccessChecker accessChecker,
                                     PluginRegistry pluginRegistry,
                                     EditAccess editAccess,
                                     EntityListenerFactory entityListenerFactory,
                                     DbSynchronizer dbSynchronizer) {
        super(project, app, context, eventBus, messages, settings);

        this.modelUpdater = updater;
        this.dbMetadata = dbMetadata;
        this.context = context;
        this.entityService = entityService;
        this.enumService = enumService;
        this.viewService = viewService;
        this.actionRegistry = actionRegistry;
        this.dbButtonFactory = dbButtonFactory;
        this.accessChecker = accessChecker;
        this.pluginRegistry = pluginRegistry;
        this.editAccess = editAccess;
        this.entityListenerFactory = entityListenerFactory;
        this.dbSynchronizer = dbSynchronizer;
        // Looked up once, so a ResolverService the project replaces later is not picked up here.
        referenceResolver = project.getService(ResolverService.class);

        // The six entity and view actions share the DataModelNavigatorContent message prefix;
        // buildActions decides per node which of them appear.
        goBrowserAction = new Action(messages.getMessage("DataModelNavigatorContent.goBrowser"));
        goEditorAction = new Action(messages.getMessage("DataModelNavigatorContent.goEditor"));
        newViewAction = new Action(messages.getMessage("DataModelNavigatorContent.newView"));
        createScreensAction = new Action(messages.getMessage("DataModelNavigatorContent.createScreensButton"));
        createListenerAction = new Action(messages.getMessage("DataModelNavigatorContent.createListenerAction"));
        createPolymerAction = new Action(messages.getMessage("DataModelNavigatorContent.createPolymerUiComponent"));

        // Debug ids like this one give the tree and buttons stable identifiers in the rendered
        // page.
        ComponentUtils.setDebugId(tree, "treeEntityNavigator");
        // The style generator is given this navigator so it can ask about the nodes it styles.
        tree.setItemStyleGenerator(new ItemStyleGenerator(this));
        // Fills the tree once at construction; after that the event handlers at the end of the
        // class call refreshTree.
        refreshTree();
        // The bottom bar is added after the tree content, so it sits below it.
        addComponent(createBottomLayout());
    }

    @PostConstruct
    public void initialize() {
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a database update still running and drops queued ones, so the
        // model generation that would follow such an update does not happen.
        executor.shutdownNow();
    }

    @Override
    protected List<Action> buildActions(Object object) {
        // Starts from the superclass list and appends, so inherited actions come first. Example:
        // an editable entity that supports listeners, in a polymer project that is not read-only,
        // gains newView, createListener, createScreens, createPolymer, goBrowser and goEditor.
        List<Action> actions = super.buildActions(object);

        boolean isView = object instanceof ViewNode;
        boolean isEntity = object instanceof EntityNode;
        if (isEntity) {
            actions.add(newViewAction);
            if (EntityUtils.supportsListeners(((EntityNode) object).getEntity())) {
                actions.add(createListenerAction);
            }
        }
        // A view node receives only the screen actions and only when its entity passes
        // canEditObject; enum and path nodes keep just the inherited actions.
        if ((isEntity || isView) && canEditObject(object)) {
            actions.add(createScreensAction);

            if (project.isPolymerClient() && !appUi.isReadOnly()) {
                actions.add(createPolymerAction);
            }
            if (isEntity) {
                actions.add(goBrowserAction);
                actions.add(goEditorAction);
            }
        }
        return actions;
    }

    @Override
    protected void handleAction(Action action, Object object) {
        // Edit, copy and remove are ignored when canSelect refuses the node, for example when it
        // is already open in the current editor.
        if (action.equals(editAction)) {
            if (canSelect(object)) {
                editObject(false, object);
            }
        } else if (action.equals(copyAction)) {
            if (canSelect(object)) {
                // Copy has a branch for each copyable node type; other node types do nothing.
                if (object instanceof EntityNode) {
                    copyEntity((EntityNode) object);
                } else if (object instanceof ViewNode) {
                    copyView();
                } else if (object instanceof EnumNode) {
                    copyEnum();
                }
            }
        } else if (action.equals(removeAction)) {
            if (canSelect(object)) {
                confirmRemove(object);
            }
        } else if (action.equals(goToAction)) {
            goToObject(object);
        } else if (action.equals(goEditorAction)) {
            // The EntityNode cast holds because buildActions offers goEditor and goBrowser only
            // for entity nodes.
            Entity entity = ((EntityNode) object).getEntity();
            onScreenChanged(StandardScreens.findEditor(project.getScreens(), entity));
        } else if (action.equals(goBrowserAction)) {
            Entity entity = ((EntityNode) object).getEntity();
            onScreenChanged(StandardScreens.findBrowser(project.getScreens(), entity));
        } else if (action.equals(newViewAction)) {
            // Uses the tree's current selection rather than the node passed in; both are normally
            // the node the menu was opened on.
            openViewDialog(true, tree.getValue());
        } else if (action.equals(createScreensAction)) {
            // openEntityEditor and openScreenDesigner below also read the tree selection
            // themselves instead of taking the node.
            openEntityEditor();
        } else if (action.equals(createListenerAction)) {
            createEntityListener((EntityNode) object);
        } else if (action.equals(createPolymerAction)) {
            openScreenDesigner();
        }
    }

    /**
     * A null screen means StandardScreens found no matching standard editor or browser, so a
     * notification is shown instead of publishing.
     */
    private void onScreenChanged(Screen screen) {
        if (screen != null) {
            eventBus.publish(new OpenScreenEvent(screen));
        } else {
            appUi.showNotification(messages.getMessage("DataModelNavigatorContent.standardScreenNotFound"));
        }
    }

    public void selectView(View view) {
        // uniqueViewNode maps the model object to its tree item; the parents are expanded first so
        // the selected item is visible.
        Object item = uniqueViewNode(view);
        TreeUtils.expandParents(tree, item);
        tree.setValue(item);
    }

    public void selectEntity(Entity entity) {
        Object item = uniqueViewNode(entity);
        TreeUtils.expandParents(tree, item);
        tree.setValue(item);
    }

    /**
     * Returns false and leaves the selection unchanged when no path node matches.
     */
    public boolean selectPath(Path path) {
        Object item = findItemByPath(path);
        if (item == null) {
            return false;
        }
        TreeUtils.expandParents(tree, item);
        tree.setValue(item);
        return true;
    }

    public void selectEnum(EnumDef enumDef) {
        Object item = uniqueViewNode(enumDef);
        TreeUtils.expandParents(tree, item);
        tree.setValue(item);
    }

    @Nullable
    private Object findItemByPath(Path path) {
        // Linear scan over every item id; the first PathNode whose path is equal wins, and
        // Objects.equals lets a null path match a node with a null path.
        for (Object object : tree.getItemIds()) {
            if (object instanceof PathNode) {
                if (Objects.equals(((PathNode) object).getPath(), path)) {
                    return object;
                }
            }
        }
        return null;
    }

    @Override
    protected void updateContainer() {
        // Builds a fresh container from the current project on each call and swaps it in, so no
        // tree items survive from the previous build.
        NavigatorContainer container = new NavigatorContainer(project);
        tree.setContainerDataSource(container);
    }

    @Override
    protected void expandItem(Object object) {
        tree.expandItem(object);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        // Extends the superclass buttons; the New popup is inserted at index 0 so it comes before
        // them.
        HorizontalLayout layout = super.createButtonsLayout();

        actionsPopup = new PopupButton(messages.getMessage(CommonMessageKeys.NEW));
        actionsPopup.addStyleName("borderless");
        actionsPopup.addStyleName("popup-indicator-less");
        actionsPopup.setIcon(TemplateIcon.ADD);
        // Disabled until onReloaded enables it.
        actionsPopup.setEnabled(false);
        layout.addComponent(actionsPopup, 0);

        VerticalLayout popupLayout = new VerticalLayout();
        // Fixed width so the popup items line up.
        popupLayout.setWidth("166px");
        actionsPopup.setContent(popupLayout);

        StudioButton entityAction = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEntity"));
        ComponentUtils.setDebugId(entityAction, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        entityAction.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityAction.addStyleName("borderless");
        entityAction.setIcon(TemplateIcon.ENTITY);
        // The intersection cast makes the lambda serializable, which Vaadin needs for listeners
        // kept in a serializable session.
        entityAction.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The current selection decides the package of the new entity; the popup is hidden
            // after the dialog opens.
            openEntityDialog(true, tree.getValue());
            actionsPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(entityAction);

        StudioButton enumAction = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEnum"));
        enumAction.setWidth(100, Sizeable.Unit.PERCENTAGE);
        enumAction.addStyleName("borderless");
        enumAction.setIcon(TemplateIcon.ENUM);
        enumAction.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            openEnumDialog(true, tree.getValue());
            actionsPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(enumAction);

        viewButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.view"));
        ComponentUtils.setDebugId(viewButton, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
        viewButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        viewButton.addStyleName("borderless");
        viewButton.setIcon(TemplateIcon.VIEW);
        // The view, screen and polymer buttons start disabled and are switched by
        // updateActionState to match the selection.
        viewButton.setEnabled(false);
        viewButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            openViewDialog(true, tree.getValue());
            actionsPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(viewButton);

        screenButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.screen"));
        screenButton.setEnabled(false);
        screenButton.setIcon(TemplateIcon.XML);
        screenButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        screenButton.addStyleName("borderless");
        screenButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            openEntityEditor();
            actionsPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(screenButton);

        polymerButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.polymerComponent"));
        polymerButton.setEnabled(false);
        // Hidden outright for projects without a polymer client, not just disabled.
        polymerButton.setVisible(project.isPolymerClient());
        polymerButton.setIcon(TemplateIcon.XML);
        polymerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        polymerButton.addStyleName("borderless");
        polymerButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            openScreenDesigner();
            actionsPopup.setPopupVisible(false);
        });
        popupLayout.addComponent(polymerButton);

        // editButton comes from the superclass; only its debug id is set here.
        ComponentUtils.setDebugId(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");
        return layout;
    }

    private Layout createBottomLayout() {
        // Two columns, one row: the database button goes in column 0 and the model generation link
        // in column 1.
        GridLayout layout = new GridLayout(2, 1);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // The database button comes fully built from DbButtonFactory; only its size and debug id
        // are set here.
        Button generateDbBtn = dbButtonFactory.createButton();
        generateDbBtn.setHeight("26px");
        generateDbBtn.setWidthUndefined();
        ComponentUtils.setDebugId(generateDbBtn, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");
        layout.addComponent(generateDbBtn, 0, 0);

        Button generateModelBtn = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateModelFromDb"));
        generateModelBtn.setWidthUndefined();
        generateModelBtn.setHeight("26px");
        generateModelBtn.setStyleName("link");
        // Read-only state is read once here; the button is not updated if it changes later.
        generateModelBtn.setEnabled(!appUi.isReadOnly());
        generateModelBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            List<ModelSource> sources = ModelSource.getSources(project);
            // Exactly one source goes straight to generation; any other count, zero included,
            // opens ModelSelectionDialog, whose choice goes to the same generateModelIfAllowed.
            if (sources.size() == 1) {
                generateModelIfAllowed(sources.get(0));
            } else {
                ModelSelectionDialog dialog = new ModelSelectionDialog(appUi, sources);
                dialog.setSelectHandler(this::generateModelIfAllowed);
                appUi.showWindow(dialog);
            }
        });
        layout.addComponent(generateModelBtn, 1, 0);

        // The grid is wrapped in a vertical layout so plugin buttons can be stacked below it.
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(layout);
        // Registers for the same extension point key that addPluginActions queries.
        pluginRegistry.addListener("entitiesNavigatorAction", new ActionsLayoutCallback(this, verticalLayout));
        return verticalLayout;
    }

    private void openEntityEditor() {
        // Stops silently when the access check fails.
        if (!accessChecker.checkAccess(true)) return;

        Entity entity;
        Object item = tree.getValue();
        // Only entity and view selections lead anywhere; for a view, screens are generated for the
        // view's entity.
        if (item instanceof EntityNode) {
            entity = ((EntityNode) item).getEntity();
        } else if (item instanceof ViewNode) {
            entity = ((ViewNode) item).getView().getEntity();
        } else {
            return;
        }
        Editor workspace = context.getCurrentEditor();
        // Matched by fully qualified name, so an open EntityEditor for the same entity blocks
        // generation even when it holds a different Entity instance.
        if (workspace != null && workspace instanceof EntityEditor && ((EntityEditor) workspace).getItem().getFqn().equals(entity.getFqn())) {
            appUi.showMessage(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("DataModelNavigatorContent.entityPageIsOpen"));
        } else {
            // The selected view is used as is; starting from an entity falls back to its view
            // named "_local".
            View view = item instanceof ViewNode ? ((ViewNode) item).getView() : entity.getView("_local");
            ScreensGeneratorEditor entityDialog = appUi.getBean(ScreensGeneratorEditor.class);
            // The editor is set up before the replace-parent check so that ReplaceParentDialog can
            // receive it ready to use.
            entityDialog.init(project.getService(ViewTemplate.class), TemplateFactory.createTemplate(project, entity, "web"), entity, view);

            // When the entity replaces its parent and template-based screens of the parent exist,
            // the dialog is shown and, in this method, the editor is not opened; the dialog is
            // handed it.
            if (entity.isReplaceParent()) {
                Set<Screen> screenAttachedEntity = findScreensForEntity(entity);
                if (!screenAttachedEntity.isEmpty()) {
                    ReplaceParentDialog replaceParentDialog = new ReplaceParentDialog(screenAttachedEntity, project, entity, appUi, entityDialog);
                    appUi.showWindow(replaceParentDialog);
                    return;
                }
            }
            context.openEditor(entityDialog);
        }
    }

    @Nullable
    protected ModelItem findSelectedModel(boolean checkDirty) {
        Editor workspace = context.getCurrentEditor();
        if (workspace instanceof EntityEditor) {
            if (!checkDirty || !((EntityEditor) workspace).isModified()) {
                return ((EntityEditor) workspace).getItem();
            }
        } else if (workspace instanceof EnumEditor) {
            if (!checkDirty || !((EnumEditor) workspace).isModified()) {
                return ((EnumEditor) workspace).getItem();
            }
        }
        return null;
    }

    private Set<Screen> findScreensForEntity(Entity entity) {
        // LinkedHashSet keeps insertion order and drops a screen added twice.
        Set<Screen> screensForEntity = new LinkedHashSet<>();
        // Requires the entity to have a parent. Example: parent class "Customer" gives
        // "$Customer.", which matches a screen id such as "app$Customer.browse" when the screen is
        // template based.
        String entityNameWithDollar = "$" + entity.getParent().getClassName() + ".";
        // Screens are sorted by id within each module, with modules in project order;
        // ObjectUtils.compare puts null ids first instead of throwing.
        project.getModules().forEach(module ->
                module.getScreens().stream()
                        .filter(screen -> screen.getId().contains(entityNameWithDollar) && screen.isBasedOnTemplate())
                        .sorted((o1, o2) -> ObjectUtils.compare(o1.getId(), o2.getId()))
                        .forEach(screensForEntity::add)
        );
        return screensForEntity;
    }

    private void createEntityListener() {
        // Requires the tree selection to be an EntityNode; the cast throws otherwise.
        createEntityListener((EntityNode) tree.getValue());
    }

    private void createEntityListener(EntityNode entityNode) {
        Entity entity = entityNode.getEntity();
        ListenerEditor editor = appUi.getBean(ListenerEditor.class);
        // Example: entity class "Order" in a project with namespace "shop" gives class
        // "OrderEntityListener" and bean name "shop_OrderEntityListener".
        EntityListener entityListener = entityListenerFactory.createListener("");
        entityListener.setClassName(entity.getClassName() + "EntityListener");
        entityListener.setBeanName(project.getNamespace() + "_" + entityListener.getClassName());
        entityListener.setEntityType(entity);
        // A mapped superclass becomes the listener's entity type but is not added to the entities
        // the listener is used for.
        if (!entity.isMappedSuperclass()) {
            entityListener.getUseForEntities().add(entity);
        }
        editor.setListener(entityListener, true);
        // The editor is marked modified so the new listener shows as unsaved until the editor
        // saves it.
        editor.setModified(true);
        context.openEditor(editor);
    }

    private void copyEntity() {
        // Requires the tree selection to be an EntityNode.
        copyEntity((EntityNode) tree.getValue());
    }

    private void copyEntity(EntityNode entityNode) {
        Entity entity = entityNode.getEntity();
        // CopyEntityWindow does the copying; nothing is added to the project here.
        CopyEntityWindow copyEntityWindow = new CopyEntityWindow(appUi, messages.getMessage("CopiedEntityWindow.caption"), project, entity);
        appUi.showWindow(copyEntityWindow);
    }

    private void copyView() {
        // Requires the tree selection to be a ViewNode. The copy is not added to the project here;
        // it opens in ViewEditor as a new view.
        View view = ((ViewNode) tree.getValue()).getView();
        View copiedView = new View().copyFrom(view);
        copiedView.setName(uniqueViewName(view.getName()));
        openViewEditor(copiedView, true);
    }

    private String uniqueViewName(String viewName) {
        // Example: for "browse", tries "browse-copy", then "browse-copy1", "browse-copy2" and so
        // on until a name is free.
        String newName = viewName + "-copy";
        int suffix = 1;
        // Names are checked against every view in the project, not only the views of the same
        // entity.
        while (viewNameExists(newName)) {
            newName = viewName + "-copy" + (suffix++);
        }
        return newName;
    }

    private boolean viewNameExists(String viewName) {
        for (View view : project.getViews()) {
            // Exact, case-sensitive comparison; the argument is never null here, so views with
            // null names compare as false rather than throwing.
            if (viewName.equals(view.getName())) {
                return true;
            }
        }
        return false;
    }

    private void copyEnum() {
        // Requires the tree selection to be an EnumNode; the copy opens as a new enum and is not
        // added to the project here.
        EnumDef enumDef = ((EnumNode) tree.getValue()).getEnumDef();
        EnumDef copyEnum = new EnumDef().copyFrom(enumDef);
        copyEnum.setClassName(uniqueEnumName(enumDef.getClassName()));
        openEnumEditor(copyEnum, true);
    }

    private String uniqueEnumName(String enumName) {
        // No separator here, unlike views. Example: "Status" tries "StatusCopy", then
        // "StatusCopy1", "StatusCopy2".
        String newName = enumName + "Copy";
        int suffix = 1;
        while (enumNameExists(newName)) {
            newName = enumName + "Copy" + (suffix++);
        }
        return newName;
    }

    private boolean enumNameExists(String enumName) {
        for (EnumDef enumDef : project.getEnums()) {
            // Matches on getClassName only, across all of the project's enums.
            if (enumName.equals(enumDef.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkDatabase(ModelSource modelSource) {
        // Only DbTable sources are checked; any other source returns true at once.
        try {
            if (modelSource instanceof DbTable) {
                // Without a database the user just gets a warning with an OK button, and
                // generation stops.
                if (!dbMetadata.databaseExists()) {
                    appUi.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"), messages.getMessage("DataModelNavigatorContent.dbNotExist.msg"), new String[]{messages.getMessage(CommonMessageKeys.OK)}, null);
                    return false;
                }
            }
            if (modelSource instanceof DbTable) {
                // When required tables are missing, the user may update the database first; this
                // method returns false at once either way, and generation happens later on the
                // worker thread's callback.
                if (!dbMetadata.requiredTablesExist(project.getModules())) {
                    appUi.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                            messages.getMessage("DataModelNavigatorContent.requiredTableNotExist.msg"),
                            new String[]{messages.getMessage("ToolsPanel.updateDb"), messages.getMessage(CommonMessageKeys.CANCEL)}, (DialogResultListener) result -> {
                                // Result 0 is the first button, the update choice; cancel closes
                                // without action.
                                if (result == 0) {
                                    executor.submit(() -> {
                                        try {
                                            // Runs on the executor thread so the UI is not blocked
                                            // during the update.
                                            dbSynchronizer.updateDatabase(false);
                                            // Back on the UI through accessSynchronously because
                                            // this code runs on the worker thread; generateModel
                                            // is called directly, skipping a second database
                                            // check.
                                            appUi.accessSynchronously(() -> generateModel(modelSource));
                                        } catch (Exception e) {
                                            // Any failure of the update or generation is shown as
                                            // a notification with the exception message.
                                            appUi.accessSynchronously(() -> appUi.showNotification("Exception: " + e.getMessage()));
                                        }
                                    });
                                }
                            });
                    return false;
                }
            }
        } catch (SQLException e) {
            // A SQLException from either check is reported and generation is skipped.
            appUi.showNotification("SQLException: " + e.getMessage());
            return false;
        }
        return true;
    }

    private void generateModelIfAllowed(ModelSource modelSource) {
        // checkDatabase shows its own message or dialog whenever it returns false.
        if (!checkDatabase(modelSource)) return;
        generateModel(modelSource);
    }

    private void generateModel(ModelSource modelSource) {
        // The dialog bean is fetched first so it can go either to the editor area or to the
        // unapplied-scripts handler.
        GenerateModelDialog generateDialog = appUi.getBean(GenerateModelDialog.class);
        Map<String, ?> skipped;

        try {
            skipped = modelUpdater.findUnappliedScripts(modelSource);
        } catch (IOException e) {
            // An IOException while looking for scripts stops generation with a message and opens
            // nothing.
            appUi.showMessage("IOException", e.getMessage());
            return;
        }

        // The source is set before branching so the dialog is ready whichever path opens it.
        generateDialog.setSource(modelSource);
        // With no unapplied scripts the generation dialog opens at once; otherwise the user first
        // sees the list of skipped keys.
        if (skipped.isEmpty()) {
            context.openEditor(generateDialog);
        } else {
            StringBuilder builder = new StringBuilder(messages.getMessage("UnappliedScripts.message"));
            builder.append("<ul>");
            // Each key of the skipped map becomes one HTML list item, in the map's iteration
            // order.
            for (String entity : skipped.keySet()) {
                builder.append("<li>").append(entity).append("</li>");
            }
            builder.append("</ul>");
            appUi.showOptionDialog(messages.getMessage("UnappliedScripts.title"), builder.toString(),
                    new String[]{"Show scripts", "Generate model again", "Cancel"},
                    new UnappliedScriptsHandler(this, generateDialog, skipped, modelSource));
        }
    }

    private void addPluginActions(VerticalLayout actionsLayout) {
        // Queries the same extension point key as the listener registered in createBottomLayout.
        final List<EntitiesNavigatorAction> actions = actionRegistry.getActions(appUi, "entitiesNavigatorAction");
        for (EntitiesNavigatorAction action : actions) {
            // Null entries in the registry's list are skipped.
            if (action != null) {
                Button actionButton = new StudioButton();
                actionButton.setCaption(action.getCaption());
                actionButton.setStyleName("link");
                // Each plugin action gets a link-style button whose listener holds both this
                // navigator and the action.
                actionButton.addClickListener(new ActionClickListener(this, action));
                actionsLayout.addComponent(actionButton);
            }
        }
    }

    @Override
    protected void goToObject(Object item) {
        if (item instanceof EntityNode) {
            Entity entity = ((EntityNode) item).getEntity();
            // The entity's module resolves its reference to a file path.
            fileOpener.openFile(entity.getModule().resolve(entity.getReference()), 0);
        } else if (item instanceof ViewNode) {
            View view = ((ViewNode) item).getView();
            ViewConfig viewConfig = view.getViewConfig();
            // View definitions share a file with other views, so findViewLine locates the
            // declaration of this one.
            fileOpener.openFile(viewConfig.getRealPath(), findViewLine(view, viewConfig.getRealPath()));
        } else if (item instanceof PathNode) {
            // Uses getFilePath here, while findItemByPath, openFileObject and canSelect use
            // getPath.
            Path path = ((PathNode) item).getFilePath();
            fileOpener.openFile(path, 0);
        } else if (item instanceof EnumNode) {
            EnumDef enumDef = ((EnumNode) item).getEnumDef();
            fileOpener.openFile(referenceResolver.resolve(enumDef.getReference()), 0);
        } else if (item == null) {
            // checkDirty is true, so an entity or enum editor with unsaved changes yields null;
            // since it is neither a ViewEditor nor a FileEditor, nothing is opened then.
            ModelItem selectedModel = findSelectedModel(true);
            if (selectedModel instanceof Entity) {
                Entity entity = (Entity) selectedModel;
                fileOpener.openFile(entity.getModule().resolve(entity.getReference()), 0);
            } else if (selectedModel instanceof EnumDef) {
                EnumDef enumDef = (EnumDef) selectedModel;
                fileOpener.openFile(referenceResolver.resolve(enumDef.getReference()), 0);
            } else if (currentEditor instanceof ViewEditor) {
                View view = ((ViewEditor) currentEditor).getItem();
                ViewConfig viewConfig = view.getViewConfig();
                fileOpener.openFile(viewConfig.getRealPath(), findViewLine(view, viewConfig.getRealPath()));
            } else if (currentEditor instanceof FileEditor) {
                Path path = ((FileEditor) currentEditor).getItem();
                // For a file editor, opens the default messages file resolved inside the editor's
                // path.
                fileOpener.openFile(path.resolve(Messages.getDefaultFileName()), 0);
            }
        }
    }

    private int findViewLine(View view, Path path) {
        // Returns a 0-based line index of the view declaration, or 0 whenever the view, the file
        // or a match is missing or anything throws.
        if (view == null || path == null)
            return 0;

        try {
            String viewContent = StudioFiles.readText(path);
            // An empty file skips the search and returns 0.
            if (!viewContent.isEmpty()) {
                String fqnEntity = view.getEntity().getFqn();
                // The entity name is escaped so its "$" is matched literally rather than as an
                // end-of-input anchor.
                String nameEntity = view.getEntity().getName().replace("$", "\\$");
                String viewName = view.getName();

                // Four alternatives cover a view tag naming the entity by class or by entity
                // attribute, with that attribute before or after name; [^>]+ cannot cross a '>'
                // but can cross newlines, so a match may span several lines.
                final Pattern pattern = Pattern.compile(String.format(
                        "(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")" +
                        "|(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")|(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")",
                        fqnEntity, viewName, nameEntity));

                final Matcher matcher = pattern.matcher(viewContent);
                if (matcher.find()) {
                    final String found = matcher.group();

                    // The matched text is split into lines so each fragment can be found in
                    // successive file lines.
                    final List<String> foundStrings = Arrays.asList(found.split("\n"));
                    Iterator<String> foundIter = foundStrings.iterator();
                    List<String> strings = StudioFiles.readLines(path);

                    // line holds the first file line of the run of fragments matched so far, or -1
                    // when no run is open.
                    int line = -1;
                    for (int i = 0; i < strings.size() && foundIter.hasNext(); i++) {
                        String str = strings.get(i);

                        // Carriage returns are stripped because splitting CRLF text on "\n" leaves
                        // a trailing "\r" on each fragment.
                        if (str.contains(foundIter.next().replaceAll("(\\r)", ""))) {
                            if (line == -1) {
                                line = i;
                            }
                        } else {
                            if (line != -1) {
                                i = line;
                            }
                            line = -1;
                            foundIter = foundStrings.iterator();
                        }
                    }
                    if (!foundIter.hasNext())
                        return Math.max(line, 0);
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    @Override
    protected void editObject(boolean addNew, Object item) {
        // Other node types, such as packages, are ignored.
        if (item instanceof EntityNode) {
            openEntityDialog(addNew, item);
        } else if (item instanceof ViewNode) {
            openViewDialog(addNew, item);
        } else if (item instanceof PathNode) {
            // Path nodes always open the file editor, even when addNew is true.
            openFileObject(item);
        } else if (item instanceof EnumNode) {
            openEnumDialog(addNew, item);
        }
    }

    public void openEntityDialog(boolean addNew, Object item) {
        if (addNew) {
            // A new entity needs edit access; editing an existing one skips this check.
            if (!editAccess.checkEditable())
                return;
            Entity entity;
            if (item instanceof PackageNode) {
                NavigatorContainer container = (NavigatorContainer) tree.getContainerDataSource();
                // walks up to the root package; the result is not used
                for (Object parent = container.getParent(item); container.getParent(parent) != null; parent = container.getParent(parent)) {
                }
                PackageNode packageNode = (PackageNode) item;
                // The new entity's package comes from the selection: the package itself, or the
                // package of the selected entity, of a view's entity or of a path node.
                entity = entityService.createEntity(packageNode.getPackageName());
            } else if (item instanceof EntityNode) {
                entity = entityService.createEntity(((EntityNode) item).getPackageNode().getPackageName());
            } else if (item instanceof ViewNode) {
                entity = entityService.createEntity(((ViewNode) item).getEntityNode().getPackageNode().getPackageName());
            } else if (item instanceof PathNode) {
                entity = entityService.createEntity(((PathNode) item).getPackageNode().getPackageName());
            } else {
                // Nothing usable selected gives an entity with an empty package name.
                entity = entityService.createEntity("");
            }
            EntityDialog entityDialog = new EntityDialog(messages, appUi, entity, project, true);
            // Modal dialog with a close listener bound to this navigator.
            entityDialog.addCloseListener(new EditorCloseListener(this));
            entityDialog.setModal(true);
            appUi.addWindow(entityDialog);
        } else {
            if (item instanceof EntityNode) {
                EntityNode entityNode = ((EntityNode) item);
                // Existing entities open in EntityEditor with isEditable false, which makes
                // openEntityEditorPage reload the entity first.
                openEntityEditorPage(entityNode.getEntity(), false);
            }
        }
    }

    private void openViewDialog(boolean addNew, Object item) {
        if (addNew) {
            if (item instanceof EntityNode) {
                // Under an entity, the new view extends "_local" and gets a name from
                // ViewNames.uniqueName that is unique for that entity.
                Entity entity = ((EntityNode) item).getEntity();
                View view = new View();
                view.setName(ViewNames.uniqueName(entity, "view"));
                view.setEntity(entity);
                view.setParentName("_local");
                openViewEditor(view, true);
            } else if (item instanceof ViewNode) {
                View parentViewNode = ((ViewNode) item).getView();
                // Under a view, the new view is created for the same entity and names the selected
                // view as its parent, so it extends it.
                View view = viewService.createView(parentViewNode.getEntity());
                view.setName(ViewNames.uniqueName(parentViewNode.getEntity(), "view"));
                view.setEntity(parentViewNode.getEntity());
                view.setParentName(parentViewNode.getName());
                openViewEditor(view, true);
            }
        } else {
            // Only view nodes open an existing view; other nodes do nothing.
            if (item instanceof ViewNode) {
                ViewNode viewNode = ((ViewNode) item);
                openViewEditor(viewNode.getView(), false);
            }
        }
    }

    private void openFileObject(Object item) {
        if (item instanceof PathNode) {
            Path path = ((PathNode) item).getPath();
            openFileEditor(path);
        }
    }

    public void openEnumDialog(boolean addNew, Object item) {
        // Stays null when an existing enum is requested for a node that is not an EnumNode;
        // openEnumEditor then does nothing.
        EnumDef enumDef = null;
        if (addNew) {
            if (item instanceof PackageNode) {
                PackageNode packageNode = ((PackageNode) item);
                // A new enum is placed in the selected package or next to the selected enum, else
                // in the empty package.
                enumDef = enumService.createEnum(packageNode.getPackageName());
            } else if (item instanceof EnumNode) {
                EnumDef parentEnum = ((EnumNode) item).getEnumDef();
                enumDef = enumService.createEnum(parentEnum.getPackageName());
            } else {
                enumDef = enumService.createEnum("");
            }
        } else {
            if (item instanceof EnumNode) {
                enumDef = ((EnumNode) item).getEnumDef();
            }
        }
        openEnumEditor(enumDef, addNew);
    }

    public void openEntityEditorPage(Entity entity, boolean isEditable) {
        if (entity != null) {
            // Reload is called only for entities opened with isEditable false.
            if (!isEditable) entityService.reload(entity);
            EntityEditor editor = appUi.getBean(EntityEditor.class);
            editor.setEntity(entity, isEditable);
            context.openEditor(editor);
        }
    }

    public void openViewEditor(View view, boolean isNew) {
        // A null view is ignored.
        if (view != null) {
            ViewEditor viewEditor = appUi.getBean(ViewEditor.class);
            viewEditor.setView(view, isNew);
            context.openEditor(viewEditor);
        }
    }

    private void openFileEditor(Path path) {
        // A null path is ignored.
        if (path != null) {
            FileEditor fileEditor = appUi.getBean(FileEditor.class);
            fileEditor.setPath(path);
            context.openEditor(fileEditor);
        }
    }

    public void openEnumEditor(EnumDef enumDef, boolean isNew) {
        if (enumDef != null) {
            // Only existing enums are reloaded; a new one is passed to the editor as built.
            if (!isNew) {
                enumService.reload(enumDef);
            }
            EnumEditor enumEditor = appUi.getBean(EnumEditor.class);
            enumEditor.setEnum(enumDef, isNew);
            context.openEditor(enumEditor);
        }
    }

    private boolean canEditObject(Object object) {
        // Gates screen generation; only entity and view nodes can pass.
        if (!(object instanceof EntityNode) && !(object instanceof ViewNode)) {
            return false;
        }
        // For a view node the entity comes from its parent EntityNode, not from the view itself.
        Entity entity = (object instanceof EntityNode ? (EntityNode) object : ((ViewNode) object).getEntityNode()).getEntity();
        // Example: an abstract entity, a mapped superclass, an embeddable, a descendant entity or
        // any entity in read-only mode all give false.
        return entity != null && !appUi.isReadOnly() && !entity.isEmbeddable() && !entity.isMappedSuperclass()
                && !EntityUtils.isDescendant(entity) && !entity.isAbstractClass();
    }

    @Override
    protected void updateActionState() {
        // The superclass sets the base states first; this method only narrows or adds to them.
        super.updateActionState();

        Object item = tree.getValue();
        // Path nodes can never be removed from this navigator, whatever the superclass decided.
        removeButton.setEnabled(removeButton.isEnabled() && !(item instanceof PathNode));

        boolean isEnabled = canEditObject(item);
        // Requires createButtonsLayout to have built these buttons first.
        screenButton.setEnabled(isEnabled);
        polymerButton.setEnabled(isEnabled);
        // Example: a mapped superclass entity disables the view button; a persistent or embeddable
        // entity, or any view node, enables it.
        viewButton.setEnabled((item instanceof ViewNode)
                || (item instanceof EntityNode && !((EntityNode) item).getEntity().isMappedSuperclass()
                && (((EntityNode) item).getEntity().isPersistentEntity() || ((EntityNode) item).getEntity().isEmbeddable())));
    }

    @Override
    protected void confirmRemove(Object item) {
        // Entity and view removals run their usage checks before the confirm dialog; each check
        // shows its own message when it blocks.
        if (item instanceof EntityNode) {
            Entity entity = ((EntityNode) item).getEntity();
            if (!isRemovalBlocked(entity)) {
                String message = messages.formatMessage("DataModelNavigatorContent.removeConfirm", entity.getName());
                // An imported entity with a non-blank table uses a confirm message that also names
                // the table.
                if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
                    message = messages.formatMessage("DataModelNavigatorContent.removeImportedEntityConfirm", entity.getName(), entity.getTable());
                }
                appUi.showConfirmDialog(message, new RemoveEntityConfirm(this, entity));
            }
        } else if (item instanceof ViewNode) {
            View view = ((ViewNode) item).getView();
            if (!isViewRemovalBlocked(view)) {
                appUi.showConfirmDialog(messages.formatMessage("DataModelNavigatorContent.removeViewConfirm", view.getName()),
                        new RemoveViewConfirm(this, view));
            }
        } else if (item instanceof EnumNode) {
            // Enums are confirmed right away; their usage check runs in removeEnum after the user
            // confirms.
            EnumDef enumDef = ((EnumNode) item).getEnumDef();
            appUi.showConfirmDialog(messages.formatMessage("DataModelNavigatorContent.removeEnumConfirm", enumDef.getClassName()),
                    new RemoveEnumConfirm(this, enumDef));
        }
    }

    private void removeEntity(Entity entity) {
        // Order: the ModelChange is created before the entity leaves the project list, then
        // EntityRemovedEvent, then the ModelChange, then a local-history entry.
        ModelChange modelChange = new ModelChange(project, this);
        project.getEntities().remove(entity);
        eventBus.publish(new EntityRemovedEvent(entity, this));
        modelChange.publish(eventBus);

        eventBus.publish(new LocalHistoryEvent(messages.formatMessage("LocalHistory.removeObject", "entity", entity.getFqn())));
    }

    private void removeView(View view) {
        ModelChange modelChange = new ModelChange(project, this);
        // The view is removed from both the project list and its entity's list so the two stay in
        // step.
        project.getViews().remove(view);
        view.getEntity().getViews().remove(view);
        eventBus.publish(new ViewRemovedEvent(view, this));
        modelChange.publish(eventBus);

        // The history entry names the view by its reference rather than by a fully qualified name.
        eventBus.publish(new LocalHistoryEvent(messages.formatMessage("LocalHistory.removeObject", "view", view.getReference())));
    }

    private void removeEnum(EnumDef enumDef) {
        List<String> attributes = new ArrayList<>();
        // Collects each entity's text once, for any of its attributes typed with an enum whose
        // class name equals this enum's.
        for (Entity entity : project.getEntities()) {
            for (Attribute attribute : entity.getAllAttributes()) {
                if (attribute.isEnum()
                        && attribute.getType().getClassName().equals(enumDef.getClassName())
                        && !attributes.contains(entity.toString())) {
                    attributes.add(entity.toString());
                }
            }
        }
        // Any use blocks removal and lists the using entities, sorted, one per line.
        if (!attributes.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute")).append("\n");
            Collections.sort(attributes);
            for (String attribute : attributes) {
                builder.append(attribute).append("\n");
            }
            MessageDialogs.showMessage(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEnumTitle"), builder.toString());
        } else {
            // Unlike entities and views, the removal event is published before the ModelChange is
            // created and before the enum leaves the project list.
            eventBus.publish(new EnumRemovedEvent(enumDef, this));

            ModelChange modelChange = new ModelChange(project, this);
            project.getEnums().remove(enumDef);
            modelChange.publish(eventBus);

            eventBus.publish(new LocalHistoryEvent(messages.formatMessage("LocalHistory.removeObject", "enum", enumDef.getFqn())));
        }
    }

    /**
     * Shows a message and returns true when the entity is still in use. The checks are: another
     * entity extends it, another entity has an attribute of its type, a listener is bound to its
     * fully qualified name, or a screen's datasources match the test below.
     */
    private boolean isRemovalBlocked(Entity entity) {
        // Both lists hold toString values, so duplicates are checked by text and the lists can be
        // sorted for display.
        List<String> parentEntities = new ArrayList<>();
        List<String> entities = new ArrayList<>();
        for (Entity anotherEntity : project.getEntities()) {
            // Skips the entity itself, so an attribute referring to its own entity does not block
            // removal.
            if (anotherEntity == entity) continue;
            if (anotherEntity.getParent() != null) {
                // A subclass is found by comparing the parent's class name with this entity's
                // class name.
                if (entity.getClassName().equals(anotherEntity.getParent().getClassName()) && !parentEntities.contains(anotherEntity.toString())) {
                    parentEntities.add(anotherEntity.toString());
                }
            }
            for (Attribute attribute : anotherEntity.getAllAttributes()) {
                // Only class-typed attributes count; the match is on the attribute type's class
                // name.
                if (attribute.isClass() && entity.getClassName().equals(attribute.getType().getClassName())
                        && !entities.contains(anotherEntity.toString())) {
                    entities.add(anotherEntity.toString());
                }
            }
        }

        // LinkedHashSet keeps the project's listener order and drops duplicates.
        Set<EntityListener> listeners = new LinkedHashSet<>();
        for (EntityListener entityListener : project.getEntityListeners()) {
            // Listeners are matched on the fully qualified entity name.
            if (entityListener.getFqnEntityType().equals(entity.getFqn())) {
                listeners.add(entityListener);
            }
        }

        List<Screen> screenList = StandardScreens.findScreens(project, entity);

        // Removal is allowed only when all four checks find nothing.
        if (parentEntities.isEmpty() && entities.isEmpty() && listeners.isEmpty() && !isUsedByScreens(screenList, entity)) {
            return false;
        }

        StringBuilder builder = new StringBuilder();
        if (!parentEntities.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsParent"));
            builder.append("<ul>");
            Collections.sort(parentEntities);
            for (String parentEntity : parentEntities) {
                builder.append("<li>").append(parentEntity).append("</li>");
            }
            builder.append("</ul>");
        }
        if (!entities.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
            builder.append("<ul>");
            Collections.sort(entities);
            for (String entityItem : entities) {
                builder.append("<li>").append(entityItem).append("</li>");
            }
            builder.append("</ul>");
        }
        if (!listeners.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
            builder.append("<ul>");
            for (EntityListener entityListener : listeners) {
                builder.append("<li>").append(entityListener).append("</li>");
            }
            builder.append("</ul>");
        }
        // The screens are listed whenever the list is non-empty, even when isUsedByScreens found
        // nothing and another check caused the block.
        if (!screenList.isEmpty()) {
            builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
            builder.append("<ul>");
            for (Screen screen : screenList) {
                builder.append("<li>").append(screen).append("</li>");
            }
            builder.append("</ul>");
        }

        MessageDialogs.showMessage(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEntityTitle"), builder.toString());
        return true;
    }

    private boolean isUsedByScreens(List<Screen> screens, Entity entity) {
        // Returns true on the first datasource whose entity is not this entity, a null entity
        // included. Example: a screen with datasources for Order and Customer blocks removing
        // Order; one whose datasources are all Order does not.
        for (Screen screen : screens) {
            for (Datasource datasource : screen.getDatasources()) {
                if (!entity.equals(datasource.getEntity()))
                    return true;
            }
        }
        return false;
    }

    private boolean isViewRemovalBlocked(View view) {
        Entity entity = view.getEntity();
        boolean isDescendant = false;
        // Only the entity's own views are searched for children; a view naming itself as parent is
        // ignored.
        for (View anotherView : entity.getViews()) {
            if (view.getName().equals(anotherView.getParentName()) && !view.getName().equals(anotherView.getName())) {
                isDescendant = true;
                break;
            }
        }
        if (isDescendant) {
            MessageDialogs.showMessage(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.getMessage("DataModelNavigatorContent.cannotRemoveView"));
            return true;
        }
        // Views with children are refused before screens are looked up.
        List<Screen> screenList = findScreensUsingView(view);
        if (!screenList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("<ul>");
            for (Screen screen : screenList) {
                // Blocking screens are listed by id.
                builder.append("<li>").append(screen.getId()).append("</li>");
            }
            builder.append("</ul>");
            MessageDialogs.showMessage(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
                    messages.formatMessage("DataModelNavigatorContent.screensWithViewExists", builder.toString()));
            return true;
        }
        return false;
    }

    private List<Screen> findScreensUsingView(View view) {
        List<Screen> screens = new ArrayList<>();
        // A screen is added once per matching datasource, so it can appear more than once in the
        // list.
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity entity = datasource.getEntity();
                // A match needs the same entity and the same view name; datasources without an
                // entity are skipped.
                if (entity != null && entity.equals(view.getEntity()) && datasource.getViewName().equals(view.getName())) {
                    screens.add(screen);
                }
            }
        }
        return screens;
    }

    @Override
    public void onEditorChanged(@Nullable Editor oldEditor, @Nullable Editor newEditor) {
        // Stored first because canSelect, isCurrentEditor and goToObject read currentEditor.
        currentEditor = newEditor;
        // Only entity, view, file and enum editors affect this navigator's actions, on either side
        // of the switch.
        boolean shouldUpdateTree = false;
        if (oldEditor instanceof EntityEditor || newEditor instanceof EntityEditor) {
            shouldUpdateTree = true;
        }
        if (oldEditor instanceof ViewEditor || newEditor instanceof ViewEditor) {
            shouldUpdateTree = true;
        }
        if (oldEditor instanceof FileEditor || newEditor instanceof FileEditor) {
            shouldUpdateTree = true;
        }
        if (oldEditor instanceof EnumEditor || newEditor instanceof EnumEditor) {
            shouldUpdateTree = true;
        }
        if (shouldUpdateTree) {
            updateActionState();
        }
        // The tree is marked for repaint only when the closed editor was one of those four types,
        // so item styles are recomputed.
        if (oldEditor instanceof EntityEditor
                || oldEditor instanceof FileEditor
                || oldEditor instanceof ViewEditor
                || oldEditor instanceof EnumEditor) {
            tree.markAsDirty();
        }
    }

    @Subscribe
    public void onEventFired(final EditorEvent event) {
        Editor editor = event.getEditor();
        // Only entity and enum editor events matter, since findSelectedModel looks only at those
        // two editor types.
        if (editor instanceof EntityEditor || editor instanceof EnumEditor) {
            updateActionState();
        }
    }

    @Subscribe
    public void onEntitiesChanged(final ModelChange event) {
        final ChangeSet changeSet = event.getChanges();
        // Refresh only for changes to entities, views or enums; other keys in the change set are
        // ignored.
        if (changeSet.contains("entities")
                || changeSet.contains("views")
                || changeSet.contains("enums")) {
            // UI work goes through accessSynchronously because bus events may arrive on threads
            // other than the UI's.
            appUi.accessSynchronously(this::refreshTree);
        }
        if (changeSet.contains("polymerClient")) {
            appUi.accessSynchronously(() -> polymerButton.setVisible(project.isPolymerClient()));
        }
    }

    @Subscribe
    public void onReloaded(final ProjectReloadedEvent event) {
        appUi.accessSynchronously(() -> {
            refreshTree();
            // The New popup becomes usable only after the project has been reloaded.
            actionsPopup.setEnabled(true);
        });
    }

    @Subscribe
    public void onUpdated(final ModelUpdatedEvent event) {
        appUi.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onEntityChanged(final EntityChangedEvent event) {
        final ChangeSet changeSet = event.getChanges();
        // Refreshes for entity changes that affect naming, views, references or attributes.
        if (changeSet.contains("className")
                || changeSet.contains("views")
                || changeSet.contains("reference")
                || changeSet.contains("attributes")
                || changeSet.contains("namePattern")) {
            appUi.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onClassChanged(final PackageChangedEvent event) {
        if (event.getChanges().contains("className")
                || event.getChanges().contains("packageName")) {
            appUi.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onScreenChanged(final ViewRenamedEvent event) {
        final ChangeSet changeSet = event.getChanges();
        // A newly created view also triggers a refresh, even when the change set names neither
        // field.
        if (changeSet.contains("name") || changeSet.contains("parentName") || event.isCreated()) {
            appUi.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onViewRefresh(final ViewRemovedEvent event) {
        appUi.accessSynchronously(this::refreshTree);
    }

    public boolean isEditable(Entity entity) {
        boolean isDescendant = EntityUtils.isDescendant(entity);
        Entity metaParent = EntityUtils.getMetaParent(entity);
        // Example: an entity with a source file is editable unless it is a meta class that also
        // has a meta parent; embeddable and descendant entities qualify even without a source.
        return (EntitySources.findSource(entity) != null || entity.isEmbeddable() || isDescendant)
                && !(entity.isMetaClass() && metaParent != null);
    }

    @Override
    protected boolean canSelect(Object value) {
        boolean canSelect = false;
        if (value instanceof EntityNode) {
            Entity entity = ((EntityNode) value).getEntity();
            // Entities are compared by identity with the open editor's item, and must also pass
            // isEditable.
            canSelect = (!(currentEditor instanceof EntityEditor) || ((EntityEditor) currentEditor).getItem() != entity) && isEditable(entity);
        } else if (value instanceof ViewNode) {
            canSelect = !(currentEditor instanceof ViewEditor) || ((ViewEditor) currentEditor).getItem() != ((ViewNode) value).getView();
        } else if (value instanceof PathNode) {
            // Paths are compared with Objects.equals rather than identity.
            canSelect = !(currentEditor instanceof FileEditor) || !Objects.equals(((FileEditor) currentEditor).getItem(), ((PathNode) value).getPath());
        } else if (value instanceof EnumNode && project.findEnum(((EnumNode) value).getEnumDef().getFqn()) != null) {
            canSelect = !(currentEditor instanceof EnumEditor) || ((EnumEditor) currentEditor).getItem() != ((EnumNode) value).getEnumDef();
        }
        // Any other node type, packages included, gives false.
        return canSelect;
    }

    private void openScreenDesigner() {
        // Same access gate and selection rules as openEntityEditor.
        if (!accessChecker.checkAccess(true)) return;

        Entity entity;
        View excludeView = null;
        Object item = tree.getValue();
        if (item instanceof EntityNode) {
            entity = ((EntityNode) item).getEntity();
        } else if (item instanceof ViewNode) {
            ViewNode viewNode = (ViewNode) item;
            entity = viewNode.getView().getEntity();
            // When started from a view, that view is passed to the dialog as the one to exclude.
            excludeView = viewNode.getView();
        } else {
            return;
        }

        CreateScreenDialog screenDialog = appUi.getBean(CreateScreenDialog.class);
        screenDialog.init("", entity, excludeView);
        context.openEditor(screenDialog);
    }

    final boolean isCurrentEditor(Object object) {
        // Model objects are compared by identity, so an equal but distinct instance is not treated
        // as current.
        if ((object instanceof EntityNode) && (currentEditor instanceof EntityEditor)) {
            return ((EntityNode) object).getEntity() == ((EntityEditor) currentEditor).getItem();
        }
        if ((object instanceof EnumNode) && (currentEditor instanceof EnumEditor)) {
            return ((EnumNode) object).getEnumDef() == ((EnumEditor) currentEditor).getItem();
        }
        if (object instanceof ViewNode && currentEditor instanceof ViewEditor) {
            return ((ViewNode) object).getView() == ((ViewEditor) currentEditor).getItem();
        }
        if (object instanceof PathNode && currentEditor instanceof FileEditor) {
            // Paths are compared with Objects.equals, unlike the model objects above.
            return Objects.equals(((PathNode) object).getPath(), ((FileEditor) currentEditor).getItem());
        }
        return false;
    }

    @Override
    @Nullable
    protected ModelBase getSelectedItem(boolean ignoreEdit) {
        // ignoreEdit is passed on as checkDirty, so true makes an editor with unsaved changes
        // yield null.
        return findSelectedModel(ignoreEdit);
    }
}
