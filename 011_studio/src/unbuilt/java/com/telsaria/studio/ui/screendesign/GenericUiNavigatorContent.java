/*
 * Navigator panel that shows the project's screens, message files and menu configurations in a
 * tree, and sends tree actions to the matching editor page. Tree items are ScreenNode, FileNode,
 * MenuNode, module and EntityTreeNode objects. Each refresh builds a new ScreenTreeContainer from
 * the current model to supply them. The field `state` holds the page currently shown. isEditable,
 * updateButtons and isCurrentlySelected compare nodes against it, so an item already open in its
 * editor is not opened again. Event-bus handlers rebuild the tree through app.accessSynchronously
 * when screens, XML or the model change, and re-create the menu link buttons when a menu module
 * changes.
 */
package com.telsaria.studio.ui.screendesign;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.backend.project.ProjectContext;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.events.ItemChangedEvent;
import com.telsaria.studio.common.events.ModelChangedEvent;
import com.telsaria.studio.common.events.ProjectModifiedEvent;
import com.telsaria.studio.common.events.ModelRefreshedEvent;
import com.telsaria.studio.common.events.ModuleEntityChangedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.OpenEntityEvent;
import com.telsaria.studio.common.events.ProjectLoadedEvent;
import com.telsaria.studio.common.events.ScreenRemoveRequest;
import com.telsaria.studio.common.events.XmlChangedEvent;
import com.telsaria.studio.common.events.EntitySnapshot;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.events.ViewActivatedEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.menuitem.MenuEditor;
import com.telsaria.studio.ui.messages.MessagesDesignPage;
import com.telsaria.studio.ui.sd.controller.ControllerEditor;
import com.telsaria.studio.ui.sd.dialogs.TemplateCreateDialog;
import com.telsaria.studio.ui.tree.EntityTreeNode;
import com.telsaria.studio.ui.tree.FilesystemTreeHelper;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

/**
 * Builds on the shared navigator, which supplies the tree, the edit, remove and settings buttons,
 * the enter, add, delete and info actions, and the model, app, controller, context and state used
 * throughout.
 */
public class GenericUiNavigatorContent extends AbstractNavigatorContent {
    private ScreenFactory screenService;
    private EnumService referenceResolver;
    private ProjectContext projectContext;
    /**
     * Asked through canProceed(true) before a screen or menu editor is opened; a false answer
     * stops the open.
     */
    private AppComponentsPanel changeGuard;

    /**
     * Shown in the context menu for screens other than mainWindow and loginWindow, and opens the
     * entity that the screen id names.
     */
    private final Action goEntityAction;

    private HorizontalLayout buttonLayout;
    private Button webMenuButton;
    private Button desktopMenuButton;

    /**
     * True only while the post-construct build runs; refreshTree then skips expanding the first
     * level of nodes.
     */
    private boolean reloading;
    private StudioButton createButton;

    /**
     * Sets debug ids on the inherited tree and buttons and attaches the item style generator; the
     * tree content is filled later by the post-construct refresh.
     */
    public GenericUiNavigatorContent(Project project, App app, PageNavigator navigator,
                                     EventEngine backend, ScreenFactory screenService,
                                     EnumService referenceResolver, ProjectContext projectContext,
                                     Messages messages, EditorNavigator editorNavigator, AppComponentsPanel changeGuard) {
        super(project, app, navigator, backend, messages, editorNavigator);
        this.screenService = screenService;
        this.referenceResolver = referenceResolver;
        this.projectContext = projectContext;
        this.changeGuard = changeGuard;

        goEntityAction = new Action(messages.getMessage("GenericUiNavigatorContent.goEntity"));

        DebugIdHelper.setDebugId(tree, "treeScreenNavigator");
        DebugIdHelper.setDebugId(editButton, "editScreenBtn");
        DebugIdHelper.setDebugId(removeButton, "SCREEN_NAVIGATOR_REMOVE_BTN");


        tree.setItemStyleGenerator(new ItemStyleGenerator(this));
        initTreeListeners();
    }

    @PreDestroy
    public void createPanel() {
        backend.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        createButton = new StudioButton(messages.getMessage(MessageKeys.CREATE));
        createButton.addStyleName("borderless");
        createButton.setIcon(Icons.ADD);
        createButton.addClickListener(event -> createScreenFor(tree.getValue()));
        createButton.setEnabled(false);

        buttonsLayout.addComponent(createButton, 0);

        return buttonsLayout;
    }


    /**
     * Only adds an empty layout; refreshWebMenuButton and refreshDesktopMenuButton later fill it
     * with menu links.
     */
    private void initTreeListeners() {
        // menu button
        buttonLayout = new HorizontalLayout();
        addComponent(buttonLayout);
    }

    /**
     * Removes any earlier web menu link, then inserts a new one at position 0 only when the model
     * has an ApplicationMenu module with a menu config, so the web link comes before the desktop
     * link.
     */
    private void refreshWebMenuButton() {
        if (webMenuButton != null) {
            buttonLayout.removeComponent(webMenuButton);
        }

        ApplicationMenu webMenu = (ApplicationMenu) model.findModule(ApplicationMenu.class);
        if (webMenu != null && webMenu.getMenuConfig() != null) {
            webMenuButton = createOpenMenuButton(webMenu, messages.getMessage("GenericUiNavigatorContent.openWebMenu"));
            buttonLayout.addComponent(webMenuButton, 0);
        }
    }

    /**
     * Same as the web link, but appended at the end, and only for a DesktopModule that has a menu
     * config.
     */
    private void refreshDesktopMenuButton() {
        if (desktopMenuButton != null) {
            buttonLayout.removeComponent(desktopMenuButton);
        }

        DesktopModule desktopMenu = (DesktopModule) model.findModule(DesktopModule.class);
        if (desktopMenu != null && desktopMenu.getMenuConfig() != null) {
            desktopMenuButton = createOpenMenuButton(desktopMenu, messages.getMessage("GenericUiNavigatorContent.openDesktopMenu"));
            buttonLayout.addComponent(desktopMenuButton);
        }
    }

    /**
     * The click looks up the tree node for the module's menu config when the click happens, and
     * opens the menu editor only if that menu is not already open. The intersection cast makes the
     * lambda serializable along with the Vaadin component.
     */
    private Button createOpenMenuButton(Module module, String caption) {
        Button result = new StudioButton();
        result.setCaption(caption);
        result.setStyleName("link");
        result.addClickListener((Button.ClickListener & Serializable) event -> {
            MenuNode node = (MenuNode) findItem(module.getMenuConfig());
            if (isEditable(node)) {
                openMenuModule(module);
            }
        });

        return result;
    }

    /**
     * Works out the module and dotted package for a new screen from the selected tree item, then
     * opens the template dialog with them.
     */
    private void createScreenFor(Object item) {
        Module module;
        String screenPath;
        if (item instanceof Module) {
            module = (Module) item;
            // A module node targets rootPackage.moduleName; for example, root pkg and module web
            // give pkg.web.
            screenPath = model.getRootPackage() + "." + module.getName();
        } else if (item instanceof EntityTreeNode) {
            // For an entity node, climbs the container parents to the top-level ancestor, which is
            // cast to the module, and uses the entity node's own package.
            ScreenTreeContainer container = (ScreenTreeContainer) tree.getContainerDataSource();
            Object parentItem = container.getParent(item);
            while (container.getParent(parentItem) != null) {
                parentItem = container.getParent(parentItem);
            }

            module = (Module) parentItem;
            screenPath = ((EntityTreeNode) item).getPackageName();
        } else if (item instanceof ScreenNode) {
            Screen screen = ((ScreenNode) item).getScreen();
            // A screen node uses the folder of its reference; a reference with no folder has a
            // null parent and gives an empty package.
            Path path = Paths.get(screen.getReference()).getParent();

            module = screen.getModule();
            screenPath = path == null ? "" : FileUtils2.normalizePath(path.toString());
        } else if (item instanceof FileNode) {
            FileNode fileNode = (FileNode) item;

            module = fileNode.getModule();
            screenPath = fileNode.getParentNode().getPackageName();
        } else {
            // default to the web module
            module = model.getModule(ApplicationMenu.class);
            screenPath = model.getRootPackage() + "." + "web";
        }

        // This step and the next strip one leading slash and turn the remaining slashes into dots,
        // so /com/x/ui becomes com.x.ui.
        if (StringUtils.startsWith(screenPath, "/")) {
            screenPath = screenPath.substring(1);
        }

        screenPath = StringUtils.replaceChars(screenPath, '/', '.');

        // When the path is exactly the module's base package, ControllerLookup picks the package
        // to use instead.
        if (Objects.equals(screenPath, model.getRootPackage() + "." + module.getName())) {
            screenPath = ControllerLookup.resolveScreenPackage(model, screenPath);
        }

        // The dialog is fetched from the app on each call and shown as a page; the last two
        // template arguments are passed as null.
        TemplateCreateDialog templateDialog = app.getBean(TemplateCreateDialog.class);
        templateDialog.showTemplate(module, screenPath, null, null);
        controller.showPage(templateDialog);
    }

    /**
     * Runs once after construction. Setting reloading around the build stops refreshTree from
     * auto-expanding, and the finally block clears the flag even if the build throws.
     */
    @PostConstruct
    public void getExpandableItems() {
        reloading = true;
        try {
            refreshTree();
        } finally {
            reloading = false;
        }
    }

    @Subscribe
    public void onProjectLoaded(ProjectLoadedEvent event) {
        app.accessSynchronously(this::refreshTree);
        createButton.setEnabled(true);
    }

    @Override
    protected List<Action> getActions(Object target) {
        List<Action> result = new ArrayList<>();

        boolean isScreen = target instanceof ScreenNode;
        boolean isFile = target instanceof FileNode;
        boolean isMenu = target instanceof MenuNode;

        if (isScreen || isFile || isMenu) {
            result.add(enterAction);
        }

        if (!app.isDevMode()) {
            if (isScreen) {
                result.add(deleteAction);
            }

            if (isScreen || target instanceof Module || isFile || isMenu) {
                result.add(infoAction);
            }
        }

        if (isScreen) {
            String screenId = ((ScreenNode) target).getScreen().getId();
            if (!screenId.equals("mainWindow") && !screenId.equals("loginWindow")) {
                result.add(goEntityAction);
            }

            result.add(1, addAction);
        }

        return result;
    }

    @Override
    protected void handleAction(Action action, Object target) {
        if (action.equals(enterAction)) {
            if (isEditable(target)) {
                openItem(false, target);
            }
        } else if (action.equals(addAction)) {
            duplicateScreen(target);
        } else if (action.equals(deleteAction)) {
            if (isEditable(target)) {
                removeItem(target);
            } else {
                app.showTrayNotification(messages.getMessage("GenericUiNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(infoAction)) {
            configureItem(target);
        } else if (action.equals(goEntityAction)) {
            openEntityEditor(target);
        }
    }

    /**
     * Opens the messages editor for the file node's directory; other item types are ignored.
     */
    private void openFileNode(Object item) {
        if (item instanceof FileNode) {
            FileNode fileNode = (FileNode) item;
            openModuleView(fileNode.getDirectory());
        }
    }

    /**
     * A null directory is ignored; otherwise a messages page from the app is pointed at the
     * directory and shown.
     */
    public void openModuleView(Path moduleDir) {
        if (moduleDir != null) {
            MessagesDesignPage messagesDesignPage = app.getBean(MessagesDesignPage.class);
            messagesDesignPage.setMessagesDir(moduleDir);
            controller.showPage(messagesDesignPage);
        }
    }

    /**
     * Takes the entity name as the part of the screen id before the first dot, so id Order.edit
     * looks up Order; an id without a dot is used whole. No match gives a tray notice.
     */
    private void openEntityEditor(Object target) {
        Screen screen = ((ScreenNode) target).getScreen();
        String[] screenData = screen.getId().split("\\.");
        EntityModel entityModel = DbMetadataService.findEntity(model.getEntities(), screenData[0]);
        if (entityModel != null) {
            backend.post(new OpenEntityEvent(entityModel));
        } else {
            app.showTrayNotification(messages.getMessage("GenericUiNavigatorContent.entityNotFound"));
        }
    }

    /**
     * Expands the path to the screen's node before selecting it, so the selection is visible.
     */
    public void selectScreen(Screen screen) {
        Object screenNode = findItem(screen);
        FilesystemTreeHelper.revealItem(tree, screenNode);

        tree.setValue(screenNode);
    }

    /**
     * Matches file nodes by directory only; returns false and leaves the selection unchanged when
     * none matches.
     */
    public boolean selectScreenByPath(Path refPath) {
        Object value = findNodeByPath(refPath);
        if (value == null)
            return false;

        FilesystemTreeHelper.revealItem(tree, value);
        tree.setValue(value);
        return true;
    }

    private void selectMenu(MenuNode menuNode) {
        FilesystemTreeHelper.revealItem(tree, menuNode);
        tree.setValue(menuNode);
    }

    @Nullable
    private Object findNodeByPath(Path refPath) {
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof FileNode && Objects.equals(((FileNode) itemId).getDirectory(), refPath)) {
                return itemId;
            }
        }
        return null;
    }

    @Override
    protected void refreshTree() {
        List<Object> expandedItems = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object item : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(item)) {
                    expandedItems.add(item);
                }
            }
        }

        clearItems();
        if (!expandedItems.isEmpty()) {
            for (Object item : expandedItems) {
                tree.expandItem(item);
            }

        } else if (!reloading) {
            for (Object root : tree.rootItemIds()) {
                for (Object node : tree.getChildren(root)) {
                    expandToItem(node);
                }
            }
        }
    }

    @Override
    protected void clearItems() {
        // Does not clear the existing container; it builds a fresh one from the current model, so
        // the tree reflects every model change.
        ScreenTreeContainer container = new ScreenTreeContainer(model, referenceResolver);
        tree.setContainerDataSource(container);
    }

    /**
     * A null target shows a notice, and the change guard may refuse to leave the current editor.
     * The target is expected to be a ScreenNode.
     */
    public void editScreen(@Nullable Object target) {
        if (target == null) {
            app.showTrayNotification(messages.getMessage("GenericUiNavigatorContent.noSelection"));
            return;
        }

        if (!changeGuard.canProceed(true))
            return;

        openScreenEditor(((ScreenNode) target).getScreen());
    }

    /**
     * prepareScreen runs before the page opens the screen; the last argument is true when the
     * screen has an ancestor screen.
     */
    public void openScreenEditor(Screen screen) {
        if (screen != null) {
            ScreenDesignPage screenDesign = app.getBean(ScreenDesignPage.class);
            screenService.prepareScreen(screen);
            screenDesign.openScreen(screen, false, screen.getAncestorScreen() != null);

            controller.showPage(screenDesign);
        }
    }

    @Override
    protected void openItem(boolean forceEdit, Object target) {
        if (target instanceof ScreenNode) {
            editScreen(target);
        } else if (target instanceof FileNode) {
            openFileNode(target);
        } else if (target instanceof MenuNode) {
            openMenuModule(((MenuNode) target).getMenuConfig().getModule());
        }
    }

    @Override
    protected void configureItem(Object target) {
        Screen screen = getCurrentScreen(true);
        boolean openCurrentScreen = target instanceof ScreenNode ||
                target == null && screen != null;

        if (openCurrentScreen) {
            Screen targetScreen = target == null ? screen : ((ScreenNode) target).getScreen();

            if (!openScreenPathInEditor(targetScreen)) {
                context.openFile(targetScreen.getModule()
                        .getFilePath(targetScreen.getReference()), 0);
            }

        } else if (target instanceof Module) {
            ScreenConfig screenConfig = ((Module) target).getScreenConfig();
            context.openFile(screenConfig.getRealPath(), 0);

        } else if (target instanceof FileNode) {
            Path messagesPath = ((FileNode) target).getMessagesFile();
            context.openFile(messagesPath, 0);

        } else if (target instanceof MenuNode) {
            context.openFile(((MenuNode) target).menuConfig.getRealPath(), 0);

        } else if (target == null && state instanceof MenuEditor) {
            Module module = ((MenuEditor) state).getModule();
            context.openFile(module.getMenuConfig()
                    .getRealPath(), 0);

        } else if (target == null && state instanceof MessagesDesignPage) {
            Path messagesDir = ((MessagesDesignPage) state).getMessagesDir();
            context.openFile(messagesDir.resolve(Messages.getMessagesFileName()), 0);
        }
    }

    /**
     * Succeeds only when this same screen object is open with its controller tab selected and the
     * controller file lies outside the studio directory; otherwise the caller opens the screen
     * file.
     */
    private boolean openScreenPathInEditor(Screen targetScreen) {
        if (state instanceof ScreenDesignPage && ((ScreenDesignPage) state).getScreen() == targetScreen) {
            TabSheet tabSheet = ((ScreenDesignPage) state).getTabSheet();
            if (tabSheet != null && tabSheet.getSelectedTab() instanceof ControllerEditor) {
                Path screenPath = ((ScreenDesignPage) state).getControllerFile().getPath();
                if (screenPath != null && !screenPath.startsWith(StudioPaths.getStudioDir())) {
                    context.openFile(screenPath, 0);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Once the guard allows it, sets the project context's module first. The menu editor page is
     * shown only if openModule accepts the module, but the tree selection moves to the menu node
     * either way.
     */
    public void openMenuModule(Module module) {
        if (!changeGuard.canProceed(true))
            return;

        projectContext.setModule(module);
        MenuEditor menuEditor = app.getBean(MenuEditor.class);

        if (menuEditor.openModule(module))
            controller.showPage(menuEditor);
        selectMenu((MenuNode) findItem(module.getMenuConfig()));
    }

    @Override
    protected void removeItem(Object item) {
        if (!(item instanceof ScreenNode))
            return;

        Screen screen = ((ScreenNode) item).getScreen();

        app.showConfirmDialog(messages.format("GenericUiNavigatorContent.removeConfirm", new Object[]{screen.getId()}),
                new RemoveConfirmListener(this, screen));
    }

    /**
     * Opens an unsaved copy in the designer with a free id and reference. For example, id
     * orders.edit with orders.edit.copy taken gets suffix copy1, id orders.edit.copy1, and
     * reference orders/edit.xml becomes orders/edit-copy1.xml. A screen with an ancestor keeps its
     * id; only its reference changes.
     */
    private void duplicateScreen(Object item) {
        if (!(item instanceof ScreenNode))
            return;

        Screen screen = ((ScreenNode) item).getScreen();
        boolean editAncestor = screen.getAncestorScreen() != null;

        Screen copy = new Screen().copyFrom(screen);
        String uniqueScreenRef = screen.getReference();
        String copySuffix = uniqueCopySuffix(screen.getId());
        String screenId = editAncestor ? screen.getId() : screen.getId() + "." + copySuffix;
        String reference = uniqueScreenRef.endsWith(".xml")
                ? uniqueScreenRef.replace(".xml", "-" + copySuffix + ".xml")
                : uniqueScreenRef + "-" + copySuffix;

        copy.setReference(reference);
        copy.setId(screenId);

        ScreenDesignPage screenDesign = app.getBean(ScreenDesignPage.class);
        screenDesign.openScreen(copy, true, editAncestor);

        controller.showPage(screenDesign);
    }

    /**
     * Tries copy, then copy1, copy2 and so on, returning the first suffix for which
     * screenId.suffix is not an existing screen id.
     */
    private String uniqueCopySuffix(String screenId) {
        String suffix = "copy";
        int count = 1;

        while (isIdTaken(screenId + "." + suffix)) {
            suffix = "copy" + count++;
        }

        return suffix;
    }

    /**
     * Compares against the id of every screen in the model; the raw cast only changes the list's
     * declared type.
     */
    private boolean isIdTaken(String screenId) {
        for (Screen screen : (List<Screen>) (List) model.getScreens()) {
            if (screenId.equals(screen.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts a removal request, then removes the screen from its project's list. The
     * ProjectModifiedEvent is created before the removal and published after it. Finally it posts
     * a notification naming the removed screen.
     */
    void removeScreen(Screen screen) {
        backend.post(new ScreenRemoveRequest(screen, this));

        // remove screen from model
        Project project = screen.getModule().getProject();
        ProjectModifiedEvent updateEvent = new ProjectModifiedEvent(project, this);
        project.getScreens().remove(screen);
        updateEvent.publish(backend);

        backend.post(new NotificationEvent(messages.format("LocalHistory.removeObject", new Object[]{"screen", screen.toString()})));
    }

    @Override
    public void onStateChanged(@Nullable ViewContent oldState, @Nullable ViewContent newState) {
        state = newState;

        boolean designerEnteredOrLeft = oldState instanceof ScreenDesignPage || newState instanceof ScreenDesignPage ||
                oldState instanceof MessagesDesignPage || newState instanceof MessagesDesignPage ||
                oldState instanceof MenuEditor || newState instanceof MenuEditor;
        if (designerEnteredOrLeft) {
            updateButtons();
        }

        if (oldState == null || designerEnteredOrLeft) {
            tree.markAsDirty();
        }
    }

    @Override
    protected void updateButtons() {
        Object selectedItem = tree.getValue();

        boolean isEditable = isEditable(selectedItem);
        editButton.setEnabled(isEditable);
        removeButton.setEnabled(!app.isDevMode()
                        && isEditable
                        && !(selectedItem instanceof FileNode)
                        && !(selectedItem instanceof MenuNode)
        );
        settingsButton.setEnabled(!app.isDevMode() &&
                (
                        selectedItem instanceof NavigatorItem
                                || selectedItem instanceof Module
                                || (selectedItem == null
                                && (
                                getCurrentScreen(true) != null
                                        || state instanceof MenuEditor
                                        || state instanceof MessagesDesignPage
                        ))
                ));
    }

    @Nullable
    protected Screen getCurrentScreen(boolean ignoreIfNew) {
        ViewContent currentPage = controller.getCurrentPage();
        boolean isScreenDesignOpened = currentPage != null && currentPage instanceof ScreenDesignPage;
        if (isScreenDesignOpened) {
            if (!ignoreIfNew || !((ScreenDesignPage) currentPage).isNew()) {
                return ((ScreenDesignPage) currentPage).getScreen();
            }
        }
        return null;
    }

    @Subscribe
    public void onProjectModified(ProjectModifiedEvent evt) {
        if (evt.getChanges().hasChanged("screens")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onViewActivated(ViewActivatedEvent event) {
        if (event.getView() instanceof ScreenDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onModelChanged(ModelChangedEvent event) {
        app.accessSynchronously(() -> {
            refreshTree();
            if (event.getModule() instanceof ApplicationMenu) {
                refreshWebMenuButton();
            } else if (event.getModule() instanceof DesktopModule) {
                refreshDesktopMenuButton();
            }
        });
    }

    @Subscribe
    public void onModelRefreshed(ModelRefreshedEvent evt) {
        app.accessSynchronously(() -> {
            refreshTree();
            refreshWebMenuButton();
            refreshDesktopMenuButton();
        });
    }

    @Subscribe
    public void onScreenPropertyChanged(ModuleEntityChangedEvent event) {
        EntitySnapshot EntitySnapshot = event.getChanges();
        if (EntitySnapshot.hasChanged("id") || EntitySnapshot.hasChanged("reference") || EntitySnapshot.hasChanged("module")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onScreenSelected(ItemChangedEvent event) {
        if (event.getScreen() == null) {
            for (Object item : tree.getItemIds()) {
                if (item instanceof EntityTreeNode && ((EntityTreeNode) item).getPackageName()
                        .equals(event.getPackageName())) {
                    expandToItem(item);
                    break;
                }
            }

        } else {
            selectScreen(event.getScreen());
        }
    }

    @Subscribe
    public void onXmlChanged(XmlChangedEvent evt) {
        // Rebuilds only when the xml property is among the changes.
        if (evt.getChanges().hasChanged("xml")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Override
    protected boolean isEditable(Object selectedItem) {
        if (selectedItem instanceof ScreenNode) {
            Screen selectedScreen = ((ScreenNode) selectedItem).getScreen();
            boolean isOpened = state instanceof ScreenDesignPage && ((ScreenDesignPage) state).getScreen() == selectedScreen;
            return !selectedScreen.isBrokenAncestor()
                    && !isOpened;
        } else if (selectedItem instanceof FileNode) {
            boolean isOpened = state instanceof MessagesDesignPage
                    && Objects.equals(((MessagesDesignPage) state).getMessagesDir(), ((FileNode) selectedItem).getDirectory());
            return !isOpened;
        } else if (selectedItem instanceof MenuNode) {
            boolean isOpened = (state instanceof MenuEditor
                    && (((MenuEditor) state).getModule() == ((MenuNode) selectedItem).menuConfig.getModule()));
            return !isOpened;
        }
        return false;
    }

    /**
     * Resolves the module's root path through the reference resolver, with an empty relative part.
     */
    private Path resolveModulePath(Module module) {
        return module.resolvePath(referenceResolver.getModuleRoot(module), "");
    }

    /**
     * True when the node is the one open in the current editor. Unlike isEditable, the menu check
     * uses equals instead of identity, and broken ancestors are not considered.
     */
    final boolean isCurrentlySelected(Object item) {
        if (item instanceof ScreenNode && state instanceof ScreenDesignPage) {
            ScreenNode screenNode = (ScreenNode) item;
            return screenNode.getScreen() == ((ScreenDesignPage) state).getScreen();
        }

        if (item instanceof FileNode && state instanceof MessagesDesignPage) {
            FileNode messagesNode = (FileNode) item;
            return Objects.equals(messagesNode.getDirectory(), ((MessagesDesignPage) state).getMessagesDir());
        }

        if (item instanceof MenuNode && state instanceof MenuEditor) {
            MenuNode menuNode = (MenuNode) item;
            return ((MenuEditor) state).getModule().equals(menuNode.menuConfig.getModule());
        }

        return false;
    }

    @Override
    @Nullable
    protected ItemKey resolveKey(boolean ignoreNew) {
        return getCurrentScreen(ignoreNew);
    }
}
