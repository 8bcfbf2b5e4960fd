/*
 * Drives the data-model tree of a studio project, where entities, views, enums, REST queries and
 * messages paths can be opened, created, copied, removed, or opened in the IDE. Tree items are
 * routed by type: context actions and the "New" popup call the edit, create and copy methods, and
 * those load a design page through appEventSource. Removal first runs dependency checks, then asks
 * for confirmation, then changes the model and posts events plus a local-history commit on the
 * backend bus. @Subscribe handlers refresh the tree and buttons when model events arrive, and they
 * wrap UI work in app.accessSynchronously. A single-thread executor runs the database update that
 * comes before model generation.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.view.EditorBackend;
import com.telsaria.studio.backend.ed.view.ViewNaming;
import com.telsaria.studio.backend.enums.EnumService;
import com.telsaria.studio.backend.listener.EntityListenerClass;
import com.telsaria.studio.backend.plugin.ExtensionPointRegistry;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.DataChangedEvent;
import com.telsaria.studio.common.events.DataRefreshEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.events.EntityPackageChangedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.NavigatorRefreshEvent;
import com.telsaria.studio.common.events.OpenRequestedEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ReloadRequestedEvent;
import com.telsaria.studio.common.events.RestQueryChangedEvent;
import com.telsaria.studio.common.events.RestQueryRemovedEvent;
import com.telsaria.studio.common.events.ViewChangedEvent;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.MainDataStore;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.MessageDialog;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.holder.ComponentHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.TreeExpander;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.ed.restquery.RestQueryDesignPage;
import com.telsaria.studio.ui.ed.screens.ParentScreensSelectWindow;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.enumdesign.EnumDesignPage;
import com.telsaria.studio.ui.listener.ListenerDesignPage;
import com.telsaria.studio.ui.messages.MessagesDesignPage;
import com.telsaria.studio.ui.modelgen.ModelGenerationPage;
import com.telsaria.studio.ui.polymer.template.PolymerComponentPage;
import com.telsaria.studio.ui.sd.conflict.ScreenCreationWindow;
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
 * The tree, backend, selector, preferences, app, model, messages and base button fields used
 * throughout are not declared in this class, so they come from the superclass chain.
 */
public class DataModelNavigatorContent extends AbstractNavigatorContent {

  /**
   * Used only by generateModel, which asks it for the unapplied DDL scripts of a data store.
   */
  final DdlGenerator
     ddlGenerator;
  /**
   * Checked in checkDbAndTables, and only for the main data store. Both of its calls may throw
   * SQLException, which that method turns into an error message.
   */
  private final DbManager dbValidator;
  /**
   * Created disabled in createButtonsLayout. onNavigatorRefresh is the only place that enables it,
   * so the "New" menu stays inert until the first navigator refresh event.
   */
  private PopupButton newPopupButton;
  /**
   * newRestQueryButton stays null when the base projects do not support REST queries, which is why
   * updateVisibility checks it for null.
   */
  private StudioButton newViewButton, newRestQueryButton;
  private StudioButton newScreenButton;
  private StudioButton newPolymerComponentButton;
  private StudioButton newEntityListenerButton;
  private Button generateDbButton;
  private Button generateModelButton;
  private EntityLoader entityService;
  private EnumService enumService;
  private EditorBackend viewFactory;
  private PluginRegistry pluginRegistry;
  /**
   * Supplies the "generate DB" button placed in createGenerateLayout.
   */
  private GenerateDbUpdatesController dbButtonFactory;
  /**
   * createScreen and createPolymerComponent consult checkUnsavedChanges(true) first and stop when
   * it returns false.
   */
  private ProjectStateHandler modificationGuard;
  private ExtensionPointRegistry actionRegistry;
  private ProjectValidator permissionChecker;
  private EntityListenerClass listenerFactory;
  /**
   * Its updateDatabase(false) call runs on the executor when the user accepts the missing-tables
   * dialog in checkDbAndTables.
   */
  private final ProjectManager dbUpdater;
  /**
   * Having a single thread means queued database updates run one at a time, in the order they were
   * submitted. getDescriptorItemIds shuts it down with shutdownNow, so a pending update is dropped
   * and a running one is interrupted.
   */
  private final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("EntitiesNavigatorContentExecutor");

  /**
   * Resolved once in the constructor from the CommonDependencyGroup module. onDoubleClick uses it
   * to build enum file paths, while entities resolve their files through their own module.
   */
  private Module pathResolver;

  /**
   * These captions are built once from message keys. actionsFor decides which of them a node
   * offers, and performAction tells them apart with equals.
   */
  private final Action goBrowserAction;
  private final Action goEditorAction;
  private final Action newViewAction;
  private final Action createScreensAction;
  private final Action createListenerAction;
  private final Action createPolymerComponentAction;
  private final Action createRestQueryAction;

  public DataModelNavigatorContent(Project model,
                                   App app,
                                   DdlGenerator ddlGenerator,
                                   DbManager dbValidator,
                                   PageNavigator pageNavigator,
                                   EventEngine eventBus,
                                   Messages messages,
                                   EntityLoader entityService,
                                   EnumService enumService,
                                   EditorBackend viewFactory,
                                   IdeIntegration fileOpener,
                                   PluginRegistry pluginRegistry,
                                   GenerateDbUpdatesController dbButtonFactory,
                                   ProjectStateHandler modificationGuard,
                                   ExtensionPointRegistry actionRegistry,
                                   ProjectValidator permissionChecker,
                                   EntityListenerClass listenerFactory,
                                   ProjectManager dbUpdater) {
    // Every collaborator is stored before createGenerateLayout and updateVisibility run, because
    // those read dbButtonFactory, actionRegistry and the button fields.
    super(model, app, pageNavigator, eventBus, messages, fileOpener);
    this.ddlGenerator = ddlGenerator;
    this.dbValidator = dbValidator;
    this.appEventSource = pageNavigator;
    this.entityService = entityService;
    this.enumService = enumService;
    this.viewFactory = viewFactory;
    this.pluginRegistry = pluginRegistry;
    this.dbButtonFactory = dbButtonFactory;
    this.modificationGuard = modificationGuard;
    this.actionRegistry = actionRegistry;
    this.permissionChecker = permissionChecker;
    this.listenerFactory = listenerFactory;
    this.dbUpdater = dbUpdater;
    // Stored as a fixed reference, so a module added to the project later is not picked up by this
    // field.
    pathResolver = model.getModule(CommonDependencyGroup.class);
    goBrowserAction = new Action(messages.getMessage("DataModelNavigatorContent.goBrowser"));
    goEditorAction = new Action(messages.getMessage("DataModelNavigatorContent.goEditor"));
    newViewAction = new Action(messages.getMessage("DataModelNavigatorContent.newView"));
    createScreensAction = new Action(messages.getMessage("DataModelNavigatorContent.createScreensButton"));
    createListenerAction = new Action(messages.getMessage("DataModelNavigatorContent.createListenerAction"));
    createPolymerComponentAction = new Action(messages.getMessage("DataModelNavigatorContent.createPolymerUiComponent"));
    createRestQueryAction = new Action(messages.getMessage("DataModelNavigatorContent.createRestQuery"));

    TestIds.setComponentId(tree, "treeEntityNavigator");
    // The style generator receives the navigator itself, so it can query this instance while
    // styling items.
    tree.setItemStyleGenerator(new EntityTreeStyleGenerator(this));
    restoreExpandedState();

    // The generate layout is added below the components that are already present, then
    // updateVisibility hides whatever the project type does not use.
    addComponent(createGenerateLayout());
    // updateVisibility dereferences the buttons built in createButtonsLayout, so it must come
    // after they exist.
    updateVisibility();
  }

  @PostConstruct
  public void createPanel() {
  }

  @PreDestroy
  public void getDescriptorItemIds() {
    backend.unregister(this);
    executor.shutdownNow();
  }

  @Override
  protected List<Action> actionsFor(Object nodeId) {
    if (nodeId instanceof BaseProjectEntityNode) {
      return Collections.emptyList();
    }
    // The entity-specific actions are appended to the list returned here, so that list must accept
    // additions.
    List<Action> myActions = super.actionsFor(nodeId);
    boolean isView = nodeId instanceof ViewItem;
    boolean isEntity = nodeId instanceof EntityItem;
    if (isEntity) {
      Entity entity = ((EntityItem) nodeId).getEntity2();
      // Mapped superclasses never get view or REST query actions, but they can still get the
      // listener action below.
      if (!entity.isMappedSuperclass()) {
        if (entity.isPersistentEntity() || entity.isEmbeddable()) {
          myActions.add(newViewAction);
          // The REST query action needs both base-project support and a web client, which matches
          // the visibility rule for newRestQueryButton.
          if (BaseProjectVersions.supportsRestQueries(model.getBaseProjectsGroup())&&model.isWebClient()) {
            myActions.add(createRestQueryAction);
          }
        }
      }
      if (EntityDesignHelper.supportsListeners(entity)) {
        myActions.add(createListenerAction);
      }
    }
    // canCreateScreen already excludes read-only mode, embeddables, mapped superclasses and
    // abstract classes. For a view node it judges the view's entity.
    if ((isEntity || isView) && canCreateScreen(nodeId)) {
      if (model.isUi()) {
        myActions.add(createScreensAction);
      }
      if (model.isPolymerClient() && !app.isReadOnly()) {
        myActions.add(createPolymerComponentAction);
      }
      // Only entity nodes get the go-to browser and editor actions, which keeps the EntityItem
      // casts in performAction valid.
      if (model.isUi() && isEntity) {
        myActions.add(goBrowserAction);
        myActions.add(goEditorAction);
      }
    }
    return myActions;
  }

  @Override
  protected void performAction(Action action, Object target) {
    if (action.equals(editAction)) {
      if (isSelectable(target)) {
        // openItem(false, ...) opens the existing item instead of creating one.
        openItem(false, target);
      }
    } else if (action.equals(copyAction)) {
      if (isSelectable(target)) {
        if (target instanceof EntityItem) {
          copyEntity();
        } else if (target instanceof ViewItem) {
          copyView();
        } else if (target instanceof EnumItem) {
          copyEnum();
        } else if (target instanceof QueryItem) {
          copyRestQuery();
        }
      }
    } else if (action.equals(removeAction)) {
      if (isSelectable(target)) {
        remove(target);
      }
    } else if (action.equals(ideAction)) {
      // The IDE action uses the same path as a double-click, so it toggles between closing an open
      // design page and opening the file externally.
      onDoubleClick(target);
    } else if (action.equals(goEditorAction)) {
      // The cast holds because actionsFor offers goEditorAction only for EntityItem nodes. The
      // same applies to goBrowserAction.
      Entity entity = ((EntityItem) target).getEntity2();
      final Screen screen = ScreenControllerResolver.findEditor(model.getScreens(), entity);
      openScreen(screen);
    } else if (action.equals(goBrowserAction)) {
      Entity entity = ((EntityItem) target).getEntity2();
      final Screen screen = ScreenControllerResolver.findBrowser(model.getScreens(), entity);
      openScreen(screen);
    } else if (action.equals(newViewAction)) {
      editView(true, tree.getValue());
    } else if (action.equals(createScreensAction)) {
      createScreen();
    } else if (action.equals(createListenerAction)) {
      createListener();
    } else if (action.equals(createPolymerComponentAction)) {
      createPolymerComponent();
    } else if (action.equals(createRestQueryAction)) {
      editRestQuery(true, tree.getValue());
    }
  }

  /**
   * A resolved screen is announced with an OpenScreenEvent on the backend bus. A null result,
   * meaning no standard browser or editor exists for the entity, shows an error instead.
   */
  private void openScreen(Screen screen) {
    if (screen != null)
      backend.post(new OpenScreenEvent(screen));
    else
      app.showError(messages.getMessage("DataModelNavigatorContent.standardScreenNotFound"));
  }

  /**
   * Expands the ancestors first, so the item is visible before it is selected. The item comes from
   * findItemByKey in the superclass chain.
   */
  public void selectView(View view) {
    final Object viewItem = findItemByKey(view);
    TreeExpander.expandPath(tree, viewItem);
    tree.setValue(viewItem);
  }

  public void selectEntity(Entity entity) {
    final Object entityItem = findItemByKey(entity);
    TreeExpander.expandPath(tree, entityItem);
    tree.setValue(entityItem);
  }

  /**
   * Unlike the other select methods, this one reports a miss: it returns false and leaves the tree
   * unchanged when no PathItem has the given path.
   */
  public boolean selectPath(Path entity) {
    final Object pathItem = findItemByPath(entity);
    if (pathItem == null)
      return false;
    TreeExpander.expandPath(tree, pathItem);
    tree.setValue(pathItem);
    return true;
  }

  public void selectEnum(com.telsaria.studio.common.model.Enum enu) {
    final Object enumItem = findItemByKey(enu);
    TreeExpander.expandPath(tree, enumItem);
    tree.setValue(enumItem);
  }

  public void selectRestQuery(ComponentDescriptor query) {
    final Object queryItem = findItemByKey(query);
    TreeExpander.expandPath(tree, queryItem);
    tree.setValue(queryItem);
  }

  @Nullable
  private Object findItemByPath(Path item) {
    for (Object id : tree.getItemIds()) {
      if (id instanceof PathItem && Objects.equals(((PathItem) id).getPath(), item)) {
        return id;
      }
    }
    return null;
  }

  @Override
  protected void clearTreeState() {
    tree.setContainerDataSource(new EntityTreeContainer(model));
  }

  @Override
  protected void expandToItem(Object item) {
    tree.expandItem(item);
  }

  @Override
  protected HorizontalLayout createButtonsLayout() {
    HorizontalLayout hl = super.createButtonsLayout();

    newPopupButton = new PopupButton(messages.get(Messages.Common.NEW));
    newPopupButton.addStyleName("borderless");
    newPopupButton.addStyleName("popup-indicator-less");
    newPopupButton.setIcon(StudioIcon.ADD);
    newPopupButton.setEnabled(false);
    hl.addComponent(newPopupButton, 0);
    VerticalLayout content = new VerticalLayout();
    content.setWidth("100%");
    newPopupButton.setContent(content);

    StudioButton createEntityButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEntity"));
    TestIds.setComponentId(createEntityButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
    createEntityButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    createEntityButton.addStyleName("borderless");
    createEntityButton.setIcon(StudioIcon.ENTITY);
    // The intersection cast makes the lambda Serializable, which Vaadin components need so their
    // listeners can be serialized along with the session.
    createEntityButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      // The current selection decides the package or parent of the new entity. See editEntity for
      // how each node type is turned into a package.
      editEntity(true, tree.getValue());
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(createEntityButton);
    StudioButton createEnumButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.newEnum"));
    createEnumButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    createEnumButton.addStyleName("borderless");
    createEnumButton.setIcon(StudioIcon.ENUM);
    createEnumButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      editEnum(true, tree.getValue());
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(createEnumButton);
    newViewButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.view"));
    TestIds.setComponentId(newViewButton, "ENTITY_NAVIGATOR_NEW_VIEW_BTN");
    newViewButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    newViewButton.addStyleName("borderless");
    newViewButton.setIcon(StudioIcon.VIEW);
    newViewButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      editView(true, tree.getValue());
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(newViewButton);
    // Creates the REST query entry only when the base projects support it. Otherwise
    // newRestQueryButton stays null for the lifetime of this navigator.
    if (BaseProjectVersions.supportsRestQueries(model.getBaseProjectsGroup())) {
      newRestQueryButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.restQuery"));
      newRestQueryButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
      newRestQueryButton.addStyleName("borderless");
      newRestQueryButton.setIcon(StudioIcon.XML);
      newRestQueryButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
        editRestQuery(true, tree.getValue());
        newPopupButton.setPopupVisible(false);
      });
      content.addComponent(newRestQueryButton);
    }
    newScreenButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.screen"));
    newScreenButton.setEnabled(false);
    newScreenButton.setIcon(StudioIcon.XML);
    newScreenButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    newScreenButton.addStyleName("borderless");
    newScreenButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      createScreen();
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(newScreenButton);
    newPolymerComponentButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.polymerComponent"));
    newPolymerComponentButton.setEnabled(false);
    // Visibility is set here as well as in updateVisibility, so the entry is correct even before
    // the first updateVisibility call.
    newPolymerComponentButton.setVisible(model.isPolymerClient());
    newPolymerComponentButton.setIcon(StudioIcon.XML);
    newPolymerComponentButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    newPolymerComponentButton.addStyleName("borderless");
    newPolymerComponentButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      createPolymerComponent();
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(newPolymerComponentButton);
    newEntityListenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
    newEntityListenerButton.setEnabled(false);
    newEntityListenerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
    newEntityListenerButton.addStyleName("borderless");
    newEntityListenerButton.setIcon(StudioIcon.LISTENER);
    newEntityListenerButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
      createListener();
      newPopupButton.setPopupVisible(false);
    });
    content.addComponent(newEntityListenerButton);
    // editButton is created by the superclass and only gets a test id here.
    TestIds.setComponentId(editButton, "ENTITY_NAVIGATOR_EDIT_BTN");
    return hl;
  }

  private Layout createGenerateLayout() {
    // Builds a two-column grid: the DB button sits in column 0, the model button in column 1, and
    // both are 26px high. The grid is wrapped in a vertical layout.
    final GridLayout generateLayout = new GridLayout(2, 1);
    generateLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

    generateDbButton = dbButtonFactory.createButton();
    generateDbButton.setHeight("26px");
    generateDbButton.setWidthUndefined();
    TestIds.setComponentId(generateDbButton, "ENTITY_NAVIGATOR_GENERATE_DB_BTN");
    generateLayout.addComponent(generateDbButton, 0, 0);

    generateModelButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateModelFromDb"));
    generateModelButton.setWidthUndefined();
    generateModelButton.setHeight("26px");
    generateModelButton.setStyleName("link");
    // Read-only mode is checked once, here, so the button does not follow later changes to that
    // flag.
    generateModelButton.setEnabled(!app.isReadOnly());
    generateModelButton.addClickListener(new EntityChooserClickListener(this, app, "6.1.0"));
    generateLayout.addComponent(generateModelButton, 1, 0);

    VerticalLayout unusedMarkersLayout = new VerticalLayout();
    unusedMarkersLayout.addComponent(generateLayout);
    // The wrapping layout is handed to an ExtensionInitListener registered under
    // "entitiesNavigatorAction", the same extension point name that addEntitiesNavigatorActions
    // reads.
    actionRegistry.addExtensionListener("entitiesNavigatorAction", new ExtensionInitListener(this, unusedMarkersLayout));
    return unusedMarkersLayout;
  }

  /**
   * Applies the project-type flags. View, listener, DB and model generation need core; screens
   * need UI; the polymer entry needs a Polymer client; REST queries need both core and a web
   * client. The "New" popup and its entity and enum entries are never hidden here.
   */
  private void updateVisibility() {
    newViewButton.setVisible(model.isCore());
    newScreenButton.setVisible(model.isUi());
    newPolymerComponentButton.setVisible(model.isPolymerClient());
    newEntityListenerButton.setVisible(model.isCore());
    generateDbButton.setVisible(model.isCore());
    generateModelButton.setVisible(model.isCore());
    if (newRestQueryButton != null) {
      newRestQueryButton.setVisible(model.isCore() && model.isWebClient());
    }
  }

  private void createScreen() {
    // Returns quietly when the unsaved-changes check declines, and again below when the selection
    // is neither an entity nor a view.
    if (!modificationGuard.checkUnsavedChanges(true)) {
      return;
    }
    Object obj = tree.getValue();
    Entity entity;
    //Treat ViewEntity selection as selection of corresponding view
    if (obj instanceof EntityItem) {
      entity = ((EntityItem) obj).getEntity2();
    } else if (obj instanceof ViewItem) {
      entity = ((ViewItem) obj).getView().getEntity();
    } else {
      return;
    }

    PageView currentPage = appEventSource.getCurrentPage();
    // Compares entities by FQN rather than by identity, so an open design page blocks screen
    // creation even when it holds a different object for the same entity.
    if (currentPage != null && currentPage instanceof EntityDesignPage &&
        ((EntityDesignPage) currentPage).getOriginalEntity().getFqn().equals(entity.getFqn())) {
      app.showMessage(messages.getMessage("EntityDesignPage.closeTitle"), messages.getMessage("DataModelNavigatorContent.entityPageIsOpen"));
    } else {
      // Uses the selected view when a view node is chosen; for an entity node it falls back to the
      // entity's "_local" view.
      View view = obj instanceof ViewItem ? ((ViewItem) obj).getView() : entity.getView("_local");
      ScreenCreationWindow window = app.getBean(ScreenCreationWindow.class);
      // Tries the web module first, then the desktop module, then the GUI dependency group. When
      // none exists the method returns without any message.
      Module entityModule = model.findModule(WebModule.class);
      if (entityModule == null) {
        entityModule = model.findModule(DesktopModule.class);
      }
      if (entityModule == null) {
        entityModule = model.findModule(GuiDependencyGroup.class);
      }
      if (entityModule == null) return;

      // The window is initialised before the branch below, because the parent-screen dialog
      // receives this window and may show it later.
      window.initTemplateEditor(entityModule, TemplateFactory.createScreen(model, entity, entityModule.getName()), entity, view);
      // Offer the parent's template-based screens first
      if(entity.isReplaceParent()) {
        Set<Screen> usedIn = findTemplateScreens(entity);
        // When matching template screens exist, the selection dialog replaces the direct showPage
        // call, so the window is only shown through that dialog.
        if (!usedIn.isEmpty()) {
          ParentScreensSelectWindow subWindow = new ParentScreensSelectWindow(usedIn, model, entity, app, window);
          app.showDialog(subWindow);
          return;
        }
      }
      appEventSource.showPage(window);
    }
  }

  @Nullable
  @Override
  protected SourceFile findDefaultKey(boolean checkModified) {
    PageView page = appEventSource.getCurrentPage();
    if (page instanceof EntityDesignPage) {
      if (checkModified && ((EntityDesignPage) page).hasUnsavedChanges())
        return null;
      return ((EntityDesignPage) page).getOriginalEntity();
    } else if (page instanceof EnumDesignPage) {
      if (checkModified && ((EnumDesignPage) page).hasUnsavedChanges())
        return null;
      return ((EnumDesignPage) page).getOriginalEnum();
    } else if (page instanceof ViewDesignPage) {
      if (checkModified && ((ViewDesignPage) page).hasUnsavedChanges())
        return null;
      return ((ViewDesignPage) page).getOriginalView();
    } else if (page instanceof RestQueryDesignPage) {
      if (checkModified && ((RestQueryDesignPage) page).hasUnsavedChanges())
        return null;
      return ((RestQueryDesignPage) page).getSavedQuery();
    }
    return null;
}

  /**
   * Collects template-based screens whose id contains "$" plus the parent class name plus ".".
   * Example: a parent class Customer gives the prefix "$Customer.", which matches an id such as
   * "app$Customer.browse". Each project's matches are sorted by id with ObjectUtils.compare, which
   * places null before non-null. The LinkedHashSet keeps the projects in getProjects order and
   * drops duplicates.
   */
  private Set<Screen> findTemplateScreens(Entity entity){
    Set<Screen> result = new LinkedHashSet<>();
    String entityPrefix = "$"+entity.getParent().getClassName()+".";
    model.getProjects().forEach(p -> p.getScreens().stream().filter(s -> s.getId().contains(entityPrefix) && s.isBasedOnTemplate())
            .sorted((screen1, screen2) -> ObjectUtils.compare(screen1.getId(), screen2.getId())).forEach(result::add)
    );
    return result;
  }

  private void createListener() {
    // Assumes the selection is an EntityItem; the listener action and button are only enabled for
    // entity items.
    Entity entity = ((EntityItem) tree.getValue()).getEntity2();
    ListenerDesignPage page = app.getBean(ListenerDesignPage.class);
    final EntityListener list = listenerFactory.createListener("");
    // Derives the names from the entity. Example: entity class Order in namespace shop gives class
    // OrderEntityListener and bean shop_OrderEntityListener.
    list.setClassName(entity.getClassName() + "EntityListener");
    list.setBeanName(model.getNamespace() + "_" + list.getClassName());
    list.setEntityType(entity);
    // The entity type is always set, but a mapped superclass is not added to the entities the
    // listener is used for.
    if (!entity.isMappedSuperclass()) {
      list.getUseForEntities().add(entity);
    }
    page.loadListener(list, true);
    page.setUseForEntities(true);
    appEventSource.showPage(page);
  }

  private void copyEntity() {
    Entity entity = ((EntityItem) tree.getValue()).getEntity2();
    // The dialog receives the entity and the model and carries out the copy itself; this method
    // only shows it.
    EntityCopyDialog copyDialog = new EntityCopyDialog(app, messages.getMessage("CopiedEntityWindow.caption"), model, entity);
    app.showDialog(copyDialog);
  }

  private void copyView() {
    View view = ((ViewItem) tree.getValue()).getView();
    // The copy gets a free name before it is opened as a new item, so saving it does not clash
    // with an existing view name.
    View viewCopy = new View().copyFrom(view);
    viewCopy.setName(nextViewCopyName(view.getName()));
    openView(viewCopy, true);
  }

  /**
   * Tries name + "-copy" first and then appends an increasing counter. Example: "browse" becomes
   * "browse-copy"; if that is taken, "browse-copy1", then "browse-copy2", and so on.
   */
  private String nextViewCopyName(String name) {
    String regularName = name + "-copy";
    String copyName = regularName;
    int i = 1;
    while (viewNameExists(copyName)) {
      copyName = regularName + (i++);
    }
    return copyName;
  }

  private boolean viewNameExists(String copyName) {
    // The name is checked against every view from getAllViews(true), whatever entity it belongs
    // to, so the copy name is unique across views.
    for (View view : model.getAllViews(true)) {
      if (copyName.equals(view.getName())) {
        return true;
      }
    }
    return false;
  }

  private void copyEnum() {
    com.telsaria.studio.common.model.Enum enu = ((EnumItem) tree.getValue()).getEnum();
    com.telsaria.studio.common.model.Enum enuCopy = new com.telsaria.studio.common.model.Enum().copyFrom(enu);
    enuCopy.setClassName(nextEnumCopyName(enu.getClassName()));
    openEnum(enuCopy, true);
  }

  /**
   * Same scheme as for views but with "Copy" and no dash. Example: "Status" becomes "StatusCopy",
   * then "StatusCopy1" if taken. Only the class names in model.getEnums() are compared.
   */
  private String nextEnumCopyName(String name) {
    String regularName = name + "Copy";
    String copyName = regularName;
    int i = 1;
    while (enumNameExists(copyName)) {
      copyName = regularName + (i++);
    }
    return copyName;
  }

  private boolean enumNameExists(String copyName) {
    for (com.telsaria.studio.common.model.Enum enu : model.getEnums()) {
      if (copyName.equals(enu.getClassName())) {
        return true;
      }
    }
    return false;
  }

  private void copyRestQuery() {
    ComponentDescriptor query = ((QueryItem) tree.getValue()).getQuery();
    ComponentDescriptor queryCopy = new ComponentDescriptor().copyFrom(query);
    queryCopy.setName(nextRestQueryCopyName(query.getName()));
    openRestQuery(queryCopy, true);
  }

  /**
   * Same "-copy" plus counter scheme as views. Uniqueness is checked only against the names in
   * model.getRestQueries().
   */
  private String nextRestQueryCopyName(String name) {
    String regularName = name + "-copy";
    String copyName = regularName;
    int i = 1;
    while (restQueryNameExists(copyName)) {
      copyName = regularName + (i++);
    }
    return copyName;
  }

  private boolean restQueryNameExists(String copyName) {
    for (ComponentDescriptor query :model.getRestQueries()) {
      if (copyName.equals(query.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when generation may start now. Stores other than MainDataStore skip both
   * checks. A missing database shows an OK-only notice. Missing required tables offer an update
   * and still return false, because generation then happens later on the executor. A SQLException
   * shows its message and returns false.
   */
  private boolean checkDbAndTables(DataStore dataStore) {
    try {
      if (dataStore instanceof MainDataStore && !dbValidator.databaseExists()) {
        app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
            messages.getMessage("DataModelNavigatorContent.dbNotExist.msg"),
            new String[]{messages.get(Messages.Common.OK)}, null);

        return false;
      }

      if (dataStore instanceof MainDataStore && !dbValidator.requiredTablesExist(model.getProjects())) {
        app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
            messages.getMessage("DataModelNavigatorContent.requiredTableNotExist.msg"),
            new String[]{messages.getMessage("ToolsPanel.updateDb"),
                messages.get(Messages.Common.CANCEL)}, new CloseCallback() {
              @Override
              public void onClose(int state) {
                // State 0 is the first option, the update-database button; any other state,
                // including cancel, does nothing.
                if (state == 0) {
                  // The database update and the model generation are scheduled on this navigator's
                  // executor, not in the dialog callback, and strictly in that order. Generation
                  // runs under UI access and therefore sees the updated tables.
                  executor.execute(new Runnable() {
                    @Override
                    public void run() {
                      dbUpdater.updateDatabase(false);
                      // accessSynchronously runs generateModel under the UI session lock from the
                      // executor thread, after updateDatabase has returned.
                      app.accessSynchronously(() -> generateModel(dataStore));
                    }
                  });
                }

              }
            });

        return false;
      }
    } catch (SQLException e) {
      app.showError("SQLException: " + e.getMessage());

      return false;
    }
    return true;
  }

  private void generateModelIfValid(DataStore dataStore) {
    // In the missing-tables case generation is not abandoned; it can still happen later through
    // the executor task scheduled in checkDbAndTables.
    if (!checkDbAndTables(dataStore))
    {
      return;
    }

    generateModel(dataStore);
  }

  private void generateModel(DataStore dataStore) {
    // Sets the data store on the page before branching, so both the direct path and
    // ConfirmCloseListener see a configured page. An IOException while reading the unapplied
    // scripts shows a message and stops.
    final ModelGenerationPage modelDesigner = app.getBean(ModelGenerationPage.class);

    final Map unappliedScripts;
    try {
      unappliedScripts = ddlGenerator.getUnappliedScripts(dataStore);
    } catch (IOException e) {
      app.showMessage("IOException", e.getMessage());
      return;
    }
    modelDesigner.setDataStore(dataStore);

    // With no unapplied scripts the generation page opens at once. Otherwise an HTML list of the
    // script names, taken from the map keys, is shown with three options, and ConfirmCloseListener
    // handles the choice.
    if (unappliedScripts.isEmpty())
      appEventSource.showPage(modelDesigner);
    else {
      StringBuilder message = new StringBuilder(messages.getMessage("UnappliedScripts.message"));
      message.append("<ul>");
      for (Object scriptName : unappliedScripts.keySet()) {
        message.append("<li>").append(scriptName).append("</li>");
      }
      message.append("</ul>");
      app.showOptionDialog(messages.getMessage("UnappliedScripts.title"),
          message.toString(),
          new String[]{"Show scripts", "Generate model again", "Cancel"},
          new ConfirmCloseListener(this, modelDesigner, unappliedScripts, dataStore));
    }
  }

  private void addEntitiesNavigatorActions(VerticalLayout layout) {
    // The raw cast treats every extension registered under "entitiesNavigatorAction" as an
    // EntitiesNavigatorAction. Null entries are skipped, and each remaining entry becomes a link
    // button that runs through SelectedEntityActionListener.
    List<EntitiesNavigatorAction> actions = (List) pluginRegistry.getExtensions(app, "entitiesNavigatorAction");
    for (EntitiesNavigatorAction action : actions) {
      if (action != null) {
        Button newButton = new StudioButton();
        newButton.setCaption(action.getCaption());
        newButton.setStyleName("link");
        newButton.addClickListener(new SelectedEntityActionListener(this, action));
        layout.addComponent(newButton);
      }
    }
  }

  @Override
  protected void onDoubleClick(Object itemId) {
    // Without an item id, the item of the current editor page is used
    SourceFile expectedItem = findDefaultKey(true);
    if ((itemId instanceof EntityItem) || (itemId == null && expectedItem instanceof Entity)) {
      Entity entity = itemId != null ? ((EntityItem) itemId).getEntity2() : (Entity) expectedItem;
      if (!closeEntityPageIfOpen(entity)) {
        // Entities resolve their reference through their own module, whereas enums go through
        // pathResolver.
        preferences.openFile(entity.getModule().resolvePath(entity.getReference()), 0);
      }
    } else if ((itemId instanceof ViewItem) || (itemId == null && expectedItem instanceof View)) {
      View view = itemId != null ? ((ViewItem) itemId).getView() : (View) expectedItem;
      if (!closeViewIfOpen(view)) {
        ViewConfig viewConfig = view.getViewConfig();
        preferences.openFile(viewConfig.getRealPath(), countViewUsages(view, viewConfig.getRealPath()));
      }
    } else if ((itemId instanceof PathItem) || (itemId == null && selector instanceof MessagesDesignPage))  {
      Path path = itemId != null ? ((PathItem) itemId).getPath() : ((MessagesDesignPage) selector).getMessagesPath();
      if (!closeResourceIfOpen(path)) {
        // A PathItem path is a directory, so the messages file name is resolved inside it.
        preferences.openFile(path.resolve(Messages.getMessagesFileName()), 0);
      }
    } else if ((itemId instanceof EnumItem) || (itemId == null && expectedItem instanceof com.telsaria.studio.common.model.Enum)) {
      com.telsaria.studio.common.model.Enum enumeration = (itemId != null ? ((EnumItem) itemId).getEnum() : (com.telsaria.studio.common.model.Enum) expectedItem);
      if (!closeEnumIfOpen(enumeration)) {
        preferences.openFile(pathResolver.resolvePath(enumeration.getReference()), 0);
      }
    } else if  ((itemId instanceof QueryItem) || (itemId == null && expectedItem instanceof ComponentDescriptor)) {
      ComponentDescriptor query = (itemId != null ? ((QueryItem) itemId).getQuery() : (ComponentDescriptor) expectedItem);
      if (!closeRestQueryIfOpen(query)) {
        RestQueryConfig queryConfig = query.getRestQueryConfig();
        preferences.openFile(queryConfig.getRealPath(), countRestQueryUsages(query, queryConfig.getRealPath()));
      }
    }
  }

  private boolean closeEntityPageIfOpen(Entity entity) {
    // Compares with ==, so only the very object loaded in the open page counts. createScreen, by
    // contrast, matches by FQN.
    if ((selector instanceof EntityDesignPage) && (((EntityDesignPage) selector).getOriginalEntity() == entity)) {
      ((EntityDesignPage) selector).closePage();
      return true;
    }
    return false;
  }

  private boolean closeViewIfOpen(View view) {
    if (selector instanceof ViewDesignPage && ((ViewDesignPage) selector).getOriginalView() == view) {
      ((ViewDesignPage) selector).closePage();
      return true;
    }
    return false;
  }

  private boolean closeResourceIfOpen(Path path) {
    // Paths are compared with Objects.equals, unlike the identity checks used for the other item
    // types.
    if (selector instanceof MessagesDesignPage && Objects.equals(((MessagesDesignPage) selector).getMessagesPath(), path))  {
      ((MessagesDesignPage) selector).closePage();
      return true;
    }
    return false;
  }

  private boolean closeEnumIfOpen(com.telsaria.studio.common.model.Enum enumeration) {
    if ((selector instanceof EnumDesignPage) && (((EnumDesignPage) selector).getOriginalEnum() == enumeration)) {
      ((EnumDesignPage) selector).closePage();
      return true;
    }
    return false;
  }

  private boolean closeRestQueryIfOpen(ComponentDescriptor query) {
    if ((selector instanceof RestQueryDesignPage) && (((RestQueryDesignPage) selector).getSavedQuery() == query)) {
      ((RestQueryDesignPage) selector).closePage();
      return true;
    }
    return false;
  }

  /**
   * Builds one regex with four alternatives for a view tag: class+name or entity+name, each in
   * either attribute order. Any exception, and any null argument, gives 0.
   */
  public static int countViewUsages(View view, Path viewFilePath) {
    if (view == null || viewFilePath == null)
      return 0;

   try {
     String className = view.getEntity().getFqn();
     // Escapes "$" so it matches literally rather than acting as an end anchor. Example:
     // "sales$Order" becomes "sales\$Order".
     String entityClassName = view.getEntity().getName().replace("$", "\\$");
     String viewName = view.getName();

     StringBuilder regex = new StringBuilder();
     // In the format string, %1$s is the entity FQN, %2$s the view name and %3$s the escaped
     // entity name, so each alternative reuses the same arguments.
     regex.append("(<view[^>]+class=\"%1$s\"[^>]+name=\"%2$s\")|")
         .append("(<view[^>]+name=\"%2$s\"[^>]+class=\"%1$s\")|")
         .append("(<view[^>]+entity=\"%3$s\"[^>]+name=\"%2$s\")|")
         .append("(<view[^>]+name=\"%2$s\"[^>]+entity=\"%3$s\")");

     return findMatchingLine(viewFilePath, String.format(regex.toString(), className, viewName, entityClassName));
   } catch (Exception e) {
     return 0;
   }
  }

  /**
   * Builds the REST query version with two alternatives, name and entity in either attribute
   * order. %1$s is the query name and %2$s the escaped entity name. Null arguments and any
   * exception give 0.
   */
  public static int countRestQueryUsages(ComponentDescriptor query, Path queryFilePath) {
    if (query == null || queryFilePath == null)
        return 0;

    try {
      String entityClassName = query.getEntity().getName().replace("$", "\\$");
      String queryName = query.getName();

      StringBuilder regex = new StringBuilder();
      regex.append("(<query[^>]+name=\"%1$s\"[^>]+entity=\"%2$s\")|")
              .append("(<query[^>]+entity=\"%2$s\"[^>]+name=\"%1$s\")");

      return findMatchingLine(queryFilePath, String.format(regex.toString(), queryName, entityClassName));
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  protected void openItem(boolean create, Object itemId) {
    if (itemId instanceof EntityItem) {
      editEntity(create, itemId);
    } else if (itemId instanceof ViewItem) {
      editView(create, itemId);
    } else if (itemId instanceof PathItem) {
      openResource(itemId);
    } else if (itemId instanceof EnumItem) {
      editEnum(create, itemId);
    } else if (itemId instanceof QueryItem) {
      editRestQuery(create, itemId);
    }

  }

  /**
   * Creation is gated by permissionChecker.validate(). Without create, only an EntityItem opens,
   * and any other item is ignored.
   */
  public void editEntity(boolean create, Object item) {
    if (create) {
      if (!permissionChecker.validate()) {
        return;
      }
      final Entity entity;
      Object containerParent;
      // The checks run in this order, so an item matching several types takes the first branch. A
      // category uses its path, an EntityItemSource uses its entity's package path, another
      // NavigatorItem uses its caption, and anything else passes an empty string.
      if (item instanceof CategoryNode) {
        EntityTreeContainer treeContainer = (EntityTreeContainer) tree.getContainerDataSource();
        // Walks up to the root category; the result is not used
        containerParent = treeContainer.getParent(item);
        while (treeContainer.getParent(containerParent) != null) {
          containerParent = treeContainer.getParent(containerParent);
        }
        CategoryNode name = (CategoryNode) item;
        entity = entityService.createEntity(name.getPath());
      } else if (item instanceof EntityItemSource) {
        entity = entityService.createEntity(((EntityItemSource) item).getEntityItem().getPackagePath());
      } else if (item instanceof NavigatorItem) {
        entity = entityService.createEntity(((NavigatorItem) item).getCaption());
      } else {
        entity = entityService.createEntity("");
      }

      // The new entity goes into a modal settings window. EntitySettingsCloseListener receives
      // this navigator for the step after the window closes.
      EntitySettingsWindow dialog = new EntitySettingsWindow(messages, app, entity, model, true);
      dialog.addCloseListener(new EntitySettingsCloseListener(this));
      dialog.setModal(true);
      app.addWindow(dialog);
    } else {
      if (item instanceof EntityItem) {
        openEntity(((EntityItem) item).getEntity2(), false);
      }
    }
  }

  /**
   * With create, it builds a view from the selection. A persistent or embeddable,
   * non-mapped-superclass entity gets a generated name and "_local" as parent. A selected view
   * gets a viewFactory view for the same entity that extends the selected view. Any other case
   * falls back to "new-view" with "_local" as parent and no entity. Without create, only a
   * ViewItem yields a view; openView ignores null.
   */
  public void editView(boolean create, Object itemId) {
    View view = null;
    if (create) {
      if (itemId instanceof EntityItem) {
        Entity entity = ((EntityItem) itemId).getEntity2();
        if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
          view = new View();
          view.setName(ViewNaming.generateName(entity, "view"));
          view.setEntity(entity);
          view.setParentName("_local");
        }
      } else if (itemId instanceof ViewItem) {
        View parent = ((ViewItem) itemId).getView();
        // setName, setEntity and setParentName below overwrite what createView produced, so the
        // selected view becomes the parent.
        view = viewFactory.createView(parent.getEntity());
        view.setName(ViewNaming.generateName(parent.getEntity(), "view"));
        view.setEntity(parent.getEntity());
        view.setParentName(parent.getName());
      }
      if (view == null) {
        view = new View();
        view.setName("new-view");
        view.setParentName("_local");
      }
    } else {
      if (itemId instanceof ViewItem) {
        view = ((ViewItem) itemId).getView();
      }
    }
    openView(view, create);
  }

  private void openResource(Object itemId) {
    if (itemId instanceof PathItem) {
      openResourceFile(((PathItem) itemId).getPath());
    }
  }

  /**
   * Chooses the package the same way editEntity does, in the same type order, but without the
   * permission check. Without create, only an EnumItem yields an enum; openEnum ignores null.
   */
  public void editEnum(boolean create, Object itemId) {
    com.telsaria.studio.common.model.Enum enu = null;
    if (create) {

      if (itemId instanceof CategoryNode) {
        CategoryNode name = (CategoryNode) itemId;
        enu = enumService.createEnum(name.getPath());
      } else if (itemId instanceof EntityItemSource) {
        enu = enumService.createEnum(((EntityItemSource) itemId).getEntityItem().getPackagePath());
      } else if (itemId instanceof NavigatorItem) {
        enu = enumService.createEnum(((NavigatorItem) itemId).getCaption());
      } else {
        enu = enumService.createEnum("");
      }

    } else {
      if (itemId instanceof EnumItem) {
        enu = ((EnumItem) itemId).getEnum();
      }
    }
    openEnum(enu, create);
  }

  /**
   * A suitable entity gets a query with a name generated by EntityDesignHelper. Any other
   * selection, including a view, gets "new-query" with no entity. Without create, only a QueryItem
   * yields a query.
   */
  public void editRestQuery(boolean create, Object itemId) {
    ComponentDescriptor query = null;
    if (create) {

      if (itemId instanceof EntityItem) {
        Entity entity = ((EntityItem) itemId).getEntity2();
        if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
          query = new ComponentDescriptor();
          query.setName(EntityDesignHelper.generateRestQueryName(entity, model));
          query.setEntity(entity);
        }
      }
      if (query == null) {
        query = new ComponentDescriptor();
        query.setName("new-query");
      }
    } else {
      if (itemId instanceof QueryItem) {
        query = ((QueryItem) itemId).getQuery();
      }
    }
    openRestQuery(query, create);
  }

  /**
   * Returns true, after showing a dialog, when removal must be blocked. Names are gathered into
   * lists de-duplicated by toString. The parent and attribute lists are sorted alphabetically,
   * while listeners, screens and primary-key usages keep the order in which they were found.
   */
  private boolean hasEntityDependencies(Entity entity) {
    List<String> parentEntities = new ArrayList<>();
    List<String> attributeEntities = new ArrayList<>();
    for (Entity source : model.getEntities()) {
      // Skipping the entity itself by identity means its own parent link and self-referencing
      // attributes never block removal.
      if (source == entity) {
        continue;
      }

      // Parents and attribute types are matched by class name, not FQN, so entities in different
      // packages with the same class name count as matches.
      if (source.getParent() != null && entity.getClassName().equals(source.getParent().getClassName())) {
        if (!parentEntities.contains(source.toString())) {
          parentEntities.add(source.toString());
        }
      }
      for (EntityAttribute attribute : source.getAllAttributes()) {
        if (attribute.isClass() && entity.getClassName().equals(attribute.getType().getClassName())) {
          if (!attributeEntities.contains(source.toString())) {
            attributeEntities.add(source.toString());
          }
        }
      }
    }
    Set<EntityListener> listeners = new LinkedHashSet<>();
    for (EntityListener listener : model.getEntityListeners()) {
      // Listeners are matched by FQN, so a listener counts only for this exact entity.
      if (listener.getFqnEntityType().equals(entity.getFqn())) {
        listeners.add(listener);
      }
    }
    List<Screen> screensList = ScreenControllerResolver.findScreensUsingEntity(model, entity);

    List<String> primaryKeyPresentations = EntityDesignHelper.findPrimaryKeyUsages(entity, model);

    // Removal is blocked when the entity is a parent of another entity, is an attribute type of
    // another entity, has listeners, has screens with a datasource of another entity, or is
    // referenced as a primary key. The message then lists every category found.
    if (!parentEntities.isEmpty() || !attributeEntities.isEmpty() || !listeners.isEmpty() || isUsedOutsideEntity(screensList, entity) || !primaryKeyPresentations.isEmpty()) {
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
      if (!attributeEntities.isEmpty()) {
        builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInAttribute"));
        builder.append("<ul>");
        Collections.sort(attributeEntities);
        for (String attributeEntity : attributeEntities) {
          builder.append("<li>").append(attributeEntity).append("</li>");
        }
        builder.append("</ul>");
      }
      if (!listeners.isEmpty()) {
        builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInListener"));
        builder.append("<ul>");
        for (EntityListener listener : listeners) {
          builder.append("<li>").append(listener).append("</li>");
        }
        builder.append("</ul>");
      }
      if (!screensList.isEmpty()) {
        builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedInScreen"));
        builder.append("<ul>");
        for (Screen screen : screensList) {
          builder.append("<li>").append(screen).append("</li>");
        }
        builder.append("</ul>");
      }
      if (!primaryKeyPresentations.isEmpty()) {
        builder.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEntity.usedAsPrimaryKey"));
        builder.append("<ul>");
        for (String pkPresentation : primaryKeyPresentations) {
          builder.append("<li>").append(pkPresentation).append("</li>");
        }
        builder.append("</ul>");
      }
      MessageDialog.show(messages,
          messages.getMessage("DataModelNavigatorContent.cannotRemoveEntityTitle"),
          builder.toString());
      return true;
    }

    return false;
  }

  /**
   * Returns true as soon as any datasource of any listed screen has an entity not equal to the
   * given one. Example: removing Order while a screen has datasources for both Order and Customer
   * returns true because of the Customer datasource.
   */
  private boolean isUsedOutsideEntity(List<Screen> screensList, Entity entity) {
    for (Screen screen : screensList) {
      for(Datasource ds : screen.getDatasources()){
        if(!entity.equals(ds.getEntity())){
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Two checks run in order, and the first hit shows its own dialog and returns true. First come
   * child views of the same entity whose parent name is this view's name, skipping a view with the
   * same name. Then come screens with a datasource that uses this entity and view name.
   */
  private boolean hasViewDependencies(View view) {
    Entity parentEntity = view.getEntity();
    boolean used = false;
    for (View child : parentEntity.getViews()) {
      if (view.getName().equals(child.getParentName()) && !view.getName().equals(child.getName())) {
        used = true;
        break;
      }
    }
    if (used) {
      MessageDialog.show(messages,
          messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
          messages.getMessage("DataModelNavigatorContent.cannotRemoveView"));
      return true;
    }
    List<Screen> list = findScreensWithView(view);
    if (!list.isEmpty()) {
      StringBuilder screens = new StringBuilder("<ul>");
      for (Screen screen : list) {
        screens.append("<li>").append(screen.getId()).append("</li>");
      }
      screens.append("</ul>");
      MessageDialog.show(messages,
          messages.getMessage("DataModelNavigatorContent.cannotRemoveViewTitle"),
          messages.format("DataModelNavigatorContent.screensWithViewExists", new Object[]{screens.toString()}));
      return true;
    }
    return false;
  }

  /**
   * Datasources without an entity are skipped. A screen appears once for every matching
   * datasource, so it can appear more than once.
   */
  private List<Screen> findScreensWithView(View view) {
    List<Screen> list = new ArrayList<>();
    for (Screen wm : model.getScreens()) {
      for (Datasource ds : wm.getDatasources()) {
        Entity entity = ds.getEntity();
        if (entity == null) {
          continue;
        }
        if (entity.equals(view.getEntity()) && ds.getViewName().equals(view.getName())) {
          list.add(wm);
        }
      }
    }
    return list;
  }

  @Override
  public void onPageChanged(@Nullable PageView oldPage, @Nullable PageView newPage) {
    selector = newPage;
    boolean updateButtons = false;
    if (oldPage instanceof EntityDesignPage || newPage instanceof EntityDesignPage
        || oldPage instanceof ViewDesignPage || newPage instanceof ViewDesignPage
        || oldPage instanceof MessagesDesignPage || newPage instanceof MessagesDesignPage
        || oldPage instanceof EnumDesignPage || newPage instanceof EnumDesignPage
        || oldPage instanceof RestQueryDesignPage || newPage instanceof RestQueryDesignPage) {
      updateButtons = true;
    }
    if (updateButtons)
      refreshButtonStates();
    if (oldPage == null || oldPage instanceof EntityDesignPage || oldPage instanceof ViewDesignPage
        || oldPage instanceof MessagesDesignPage || oldPage instanceof EnumDesignPage
        || oldPage instanceof RestQueryDesignPage) {
      tree.markAsDirty();
    }
  }

  @Subscribe
  public void onSelectionRefresh(ComponentHolder holder) {
    if (holder.getComponent() instanceof EntityDesignPage || holder.getComponent() instanceof EnumDesignPage) {
      refreshButtonStates();
    }
  }

  @Subscribe
  public void onModelChanged(ProjectChangeEvent event) {
    final ChangeSet propertyChangeSet = event.getChangeSet();
    if (propertyChangeSet.contains("entities") || propertyChangeSet.contains("views")
        || propertyChangeSet.contains("enums") || propertyChangeSet.contains("restQueries")) {
      app.accessSynchronously(() -> {
        restoreExpandedState();
      });
    }
    if (propertyChangeSet.contains("core") || propertyChangeSet.contains("webClient")
        || propertyChangeSet.contains("polymerClient")) {
      app.accessSynchronously(() -> {
        updateVisibility();
      });
    }
  }

  @Subscribe
  public void onNavigatorRefresh(NavigatorRefreshEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
      newPopupButton.setEnabled(true);
    });
  }

  @Subscribe
  public void onEntityEvent(EntityEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
    });
  }

  @Subscribe
  public void onDataRefresh(DataRefreshEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
    });
  }

  @Subscribe
  public void onDataChanged(DataChangedEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
    });
  }

  @Subscribe
  public void onEntityPropertyChanged(EntityChangeEvent event) {
    final ChangeSet propertyChangeSet = event.getChangeSet();
    if (propertyChangeSet.contains("className") || propertyChangeSet.contains("views") ||
        propertyChangeSet.contains("reference") || propertyChangeSet.contains("attributes") ||
        propertyChangeSet.contains("namePattern")) {
      app.accessSynchronously(() -> {
        restoreExpandedState();
      });
    }
  }

  @Subscribe
  public void onEntityPackageChanged(EntityPackageChangedEvent event) {
    if (event.getChangeSet().contains("className") ||
        event.getChangeSet().contains("packageName")) {
      app.accessSynchronously(() -> {
        restoreExpandedState();
      });
    }
  }


  @Subscribe
  public void onViewPropertyChanged(ViewChangedEvent event) {
    final ChangeSet propertyChangeSet = event.getChangeSet();
    if (propertyChangeSet.contains("name") || propertyChangeSet.contains("parentName")
        || event.isCreated()) {
      app.accessSynchronously(() -> {
        restoreExpandedState();
      });
    }
  }

  @Subscribe
  public void onViewRemoved(ViewRemovedEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
    });
  }

  @Subscribe
  public void onRestQueryChanged(RestQueryChangedEvent event) {
    if (event.getChangeSet().contains("name") || event.isCreated()) {
      app.accessSynchronously(() -> {
        restoreExpandedState();
      });
    }
  }

  @Subscribe
  public void onRestQueryRemoved(RestQueryRemovedEvent event) {
    app.accessSynchronously(() -> {
      restoreExpandedState();
    });
  }

  @Subscribe
  public void onOpenRequested(OpenRequestedEvent event) {
    SourceFile item = event.getItem();
      if (item instanceof Entity) {
        selectEntity((Entity) item);
      } else if (item instanceof com.telsaria.studio.common.model.Enum) {
        selectEnum((com.telsaria.studio.common.model.Enum) item);
      } else if (item instanceof View) {
        selectView((View) item);
      } else if (item instanceof ComponentDescriptor) {
        selectRestQuery((ComponentDescriptor) item);
      }
  }

  @Subscribe
  public void onReloadRequested(ReloadRequestedEvent event) {
    restoreExpandedState();
  }

  /**
   * An entity is editable when an id type can be found for it, or when it is embeddable or
   * non-persistent. A persistent entity with no id type is therefore not editable.
   */
  public boolean isEditableEntity(Entity entity) {
    return IdTypeHelper.findIdType(entity) != null || entity.isEmbeddable() || entity.isNonPersistent();
  }

  @Override
  protected boolean isSelectable(Object itemId) {
    boolean result = false;
    if (itemId instanceof BaseProjectEntityNode) {
      result = false;
    } else if (itemId instanceof EntityItem) {
      Entity entity = ((EntityItem) itemId).getEntity2();
      result = (!(selector instanceof EntityDesignPage) ||
          ((EntityDesignPage) selector).getOriginalEntity() != entity)
          && isEditableEntity(entity);
    } else if (itemId instanceof ViewItem) {
      result = !(selector instanceof ViewDesignPage && ((ViewDesignPage) selector).getOriginalView() == ((ViewItem) itemId).getView());
    } else if  (itemId instanceof PathItem)  {
      result = !(selector instanceof MessagesDesignPage && Objects.equals(((MessagesDesignPage) selector).getMessagesPath(), ((PathItem) itemId).getPath()));
    } else if (itemId instanceof EnumItem) {
      if (model.findEnum(((EnumItem) itemId).getEnum().getFqn()) != null) {
        result = !(selector instanceof EnumDesignPage) || ((EnumDesignPage) selector).getOriginalEnum() != ((EnumItem) itemId).getEnum();
      }
    } else if (itemId instanceof QueryItem) {
      result = !(selector instanceof RestQueryDesignPage) || ((RestQueryDesignPage) selector).getSavedQuery() != ((QueryItem) itemId).getQuery();
    }
    return result;
  }

  private void createPolymerComponent() {
    // Mirrors createScreen's gate and selection handling. An entity node uses its "_local" view,
    // and the page is shown only when init returns true.
    if (!modificationGuard.checkUnsavedChanges(true)) {
      return;
    }
    Object obj = tree.getValue();
    //Treat ViewEntity selection as selection of corresponding view
    Entity entity;
    View view;
    if (obj instanceof EntityItem) {
      entity = ((EntityItem) obj).getEntity2();
      view = entity.getView("_local");
    } else if (obj instanceof ViewItem) {
      ViewItem viewItem = (ViewItem) obj;
      entity = viewItem.getView().getEntity();
      view = viewItem.getView();
    } else {
      return;
    }
    PolymerComponentPage page = app.getBean(PolymerComponentPage.class);
    if (page.init("", entity, view)) {
      appEventSource.showPage(page);
    }
  }

  /**
   * Reports whether the item is the one loaded in the current design page. Model objects are
   * compared by identity and paths with Objects.equals; a mismatch of page and item type gives
   * false.
   */
  final boolean isCurrentEditor(Object itemId) {
    if (itemId instanceof EntityItem && (selector instanceof EntityDesignPage)) {
      return ((EntityItem) itemId).getEntity2() == ((EntityDesignPage) selector).getOriginalEntity();
    }
    if (itemId instanceof EnumItem && (selector instanceof EnumDesignPage)) {
      return ((EnumItem) itemId).getEnum() == ((EnumDesignPage) selector).getOriginalEnum();
    }
    if (itemId instanceof ViewItem && (selector instanceof ViewDesignPage)) {
      return ((ViewItem) itemId).getView() == ((ViewDesignPage) selector).getOriginalView();
    }

    if  (itemId instanceof PathItem && (selector instanceof MessagesDesignPage)) {
       return Objects.equals(((PathItem) itemId).getPath(), ((MessagesDesignPage) selector).getMessagesPath());
    }
    if (itemId instanceof QueryItem && (selector instanceof RestQueryDesignPage)) {
        return ((QueryItem) itemId).getQuery() == ((RestQueryDesignPage) selector).getSavedQuery();
    }
    return false;
  }

  private boolean canCreateScreen(Object itemId) {
    // For a view node it judges the entity of the view's parent entity item. Read-only mode blocks
    // creation for every item.
    if (!(itemId instanceof EntityItem) && !(itemId instanceof ViewItem)) {
      return false;
    }
    EntityItem entityItem;
    if (itemId instanceof EntityItem) {
      entityItem = (EntityItem) itemId;
    } else {
      entityItem = ((ViewItem) itemId).getEntityItem();
    }
    Entity entity = entityItem.getEntity2();
    return entity != null && !app.isReadOnly() && !entity.isEmbeddable() && !entity.isMappedSuperclass() && !entity.isAbstractClass();
  }

  /**
   * Only entity items qualify, and read-only mode blocks them as well.
   */
  private boolean canCreateListener(Object itemId) {
    if (!(itemId instanceof EntityItem)) {
      return false;
    }
    EntityItem entityItem = (EntityItem) itemId;
    Entity entity = entityItem.getEntity2();
    return entity != null && !app.isReadOnly() && EntityDesignHelper.supportsListeners(entity);
  }

  @Override
  protected void refreshButtonStates() {
    super.refreshButtonStates();
    Object item = tree.getValue();
    ideButton.setEnabled(ideButton.isEnabled() && !(item instanceof BaseProjectEntityNode));
    removeButton.setEnabled(removeButton.isEnabled() && !(item instanceof PathItem));
    boolean isScreenCreatable = canCreateScreen(item);
    newScreenButton.setEnabled(isScreenCreatable);
    newPolymerComponentButton.setEnabled(isScreenCreatable);
    newEntityListenerButton.setEnabled(canCreateListener(item));
  }

  @Override
  protected void remove(Object itemId) {
    if (itemId instanceof EntityItem) {
      Entity entity = ((EntityItem) itemId).getEntity2();
      if (hasEntityDependencies(entity)) {
        return;
      }
      String confirmMsg = messages.format("DataModelNavigatorContent.removeConfirm", new Object[]{entity.getName()});
      // An imported entity that has a non-blank table gets a different confirmation, one that also
      // names its DDL manipulation table.
      if (entity.isImported() && StringUtils.isNotBlank(entity.getTable())) {
        confirmMsg = messages.format("DataModelNavigatorContent.removeImportedEntityConfirm",
            new Object[]{entity.getName(), entity.getDdlManipulationTable()});
      }

      app.showConfirmDialog(confirmMsg, new EntityCloseListener(this, entity));
    } else if (itemId instanceof ViewItem) {
      View view = ((ViewItem) itemId).getView();
      if (hasViewDependencies(view)) {
        return;
      }
      app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeViewConfirm", new Object[]{view.getName()}),
          new ViewCloseListener(this, view));
    } else if (itemId instanceof EnumItem) {
      com.telsaria.studio.common.model.Enum enumeration = ((EnumItem) itemId).getEnum();
      app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeEnumConfirm", new Object[]{enumeration.getClassName()}),
          new EnumCloseListener(this, enumeration));
    } else if (itemId instanceof QueryItem) {
      ComponentDescriptor query = ((QueryItem) itemId).getQuery();
      app.showConfirmDialog(messages.format("DataModelNavigatorContent.removeRestQueryConfirm", new Object[]{query.getName()}),
            confirmed -> {
              if (confirmed) {
                removeRestQuery(query);
              }
            });
    }
  }

  private void removeEntity(Entity entity) {
    // The change event is built before the model is mutated and published afterwards, after the
    // EntityRemovedEvent. A NewCommitEvent then records the removal in local history with the kind
    // and FQN.
    ProjectChangeEvent changeEvent = new ProjectChangeEvent(model, this);
    model.getEntities().remove(entity);
    backend.post(new EntityRemovedEvent(entity, this));
    changeEvent.publish(backend);
    backend.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"entity", entity.getFqn()})));
  }

  private void removeView(View view) {
    ProjectChangeEvent changeEvent = new ProjectChangeEvent(model, this);
    // The view is removed from its entity's own view list, not from a project-wide list.
    view.getEntity().getViews().remove(view);
    backend.post(new ViewRemovedEvent(view, this));
    changeEvent.publish(backend);
    backend.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"view", view.getReference()})));
  }

  private void removeEnum(com.telsaria.studio.common.model.Enum enumeration) {
    // Blocks removal while any entity attribute has this enum's FQN as its type. Entity names are
    // de-duplicated and sorted, and the message is plain text separated by newlines rather than an
    // HTML list.
    List<String> entityEnums = new ArrayList<>();
    for (Entity entity : model.getEntities()) {
      for (EntityAttribute attribute : entity.getAllAttributes()) {
        if (attribute.isEnum() && attribute.getType().getFqn().equals(enumeration.getFqn())) {
          if (!entityEnums.contains(entity.toString())) {
            entityEnums.add(entity.toString());
          }
        }
      }
    }
    if (!entityEnums.isEmpty()) {
      StringBuilder msg = new StringBuilder();
      msg.append(messages.getMessage("DataModelNavigatorContent.cannotRemoveEnum.usedInAttribute")).append("\n");
      Collections.sort(entityEnums);
      for (String name : entityEnums) {
        msg.append(name).append("\n");
      }
      MessageDialog.show(messages, messages.getMessage("DataModelNavigatorContent.cannotRemoveEnumTitle"), msg.toString());
      return;
    }
    // Unlike the other removals, the removed event is posted before the change event is created
    // and before the model is mutated.
    backend.post(new EnumRemovedEvent(enumeration, this));
    ProjectChangeEvent changeEvent = new ProjectChangeEvent(model, this);
    model.getEnums().remove(enumeration);
    changeEvent.publish(backend);
    backend.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"enum", enumeration.getFqn()})));
  }

  private void removeRestQuery(ComponentDescriptor query) {
    // Follows the same order as removeEntity: change event, model removal, removed event, publish,
    // then the history commit naming the query reference.
    ProjectChangeEvent changeEvent = new ProjectChangeEvent(model, this);
    model.getRestQueries().remove(query);
    backend.post(new RestQueryRemovedEvent(query, this));
    changeEvent.publish(backend);
    backend.post(new NewCommitEvent(messages.format("LocalHistory.removeObject",
            new Object[]{"REST query", query.getReference()})));
  }

  public void openEntity(Entity entity, boolean newItem){
    // Null is ignored. Existing entities are refreshed through entityService.update before
    // loading, while new ones are loaded as they are.
    if(entity!=null) {
      if(!newItem) {
        entityService.update(entity);
      }
      EntityDesignPage page = app.getBean(EntityDesignPage.class);
      page.loadEntity(entity, newItem);
      appEventSource.showPage(page);
    }
  }

  public void openView(View view, boolean newItem) {
    if (view != null) {
      ViewDesignPage page = app.getBean(ViewDesignPage.class);
      // The page is shown only when setView accepts the view; otherwise the current page stays.
      if (page.setView(view, newItem, false))
        appEventSource.showPage(page);
    }
  }

  public void openResourceFile(Path path) {
    if (path != null) {
      MessagesDesignPage page = app.getBean(MessagesDesignPage.class);
      page.setMessagesPath(path);
      appEventSource.showPage(page);
    }
  }

  public void openEnum(com.telsaria.studio.common.model.Enum enu, boolean newItem) {
    // Like openEntity, this refreshes an existing enum through enumService.update before loading
    // it; new enums and null are not refreshed.
    if (enu != null) {
      if(!newItem) {
        enumService.update(enu);
      }
      EnumDesignPage enumPage = app.getBean(EnumDesignPage.class);
      enumPage.setEnum(enu, newItem);
      appEventSource.showPage(enumPage);
    }
  }

  public void openRestQuery(ComponentDescriptor query, boolean newItem) {
    // Loads the query into the REST query design page and shows it; no refresh step happens for
    // existing queries, and null is ignored.
    if (query != null) {
      RestQueryDesignPage page = app.getBean(RestQueryDesignPage.class);
      page.loadQuery(query, newItem);
      appEventSource.showPage(page);
    }
  }

}
