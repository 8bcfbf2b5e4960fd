/*
 * A navigator panel that lists a project's screens, messages folders and menu configs in a tree
 * and sends tree actions to the screen, messages or menu designer page, or to the IDE. The tree
 * container is rebuilt from the project model by restoreExpandedState on project, screen, XML,
 * menu and module events, mostly inside app.accessSynchronously. The field selector holds the page
 * now shown, and isSelectable, isSelected, refreshButtonStates and onDoubleClick all read it, so
 * onPageChanged updates it before recomputing buttons. Screen removal goes through a confirmation
 * whose ScreenCloseCallback calls removeScreen back on this panel.
 */
package com.telsaria.studio.ui.screendesigner;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.registry.ScreenRegistry;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.DesktopModuleChangedEvent;
import com.telsaria.studio.common.events.EntitySelectedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.MenuChangedEvent;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ProjectOpenedEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.events.ScreenRemovingEvent;
import com.telsaria.studio.common.events.WebModuleChangedEvent;
import com.telsaria.studio.common.events.XmlChangedEvent;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.holder.ComponentHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.TreeExpander;
import com.telsaria.studio.ui.md.MenuDesignPage;
import com.telsaria.studio.ui.messages.MessagesDesignPage;
import com.telsaria.studio.ui.sd.conflict.ScreenCreationWindow;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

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

public class GenericUiNavigatorContent extends AbstractNavigatorContent {

    private ScreenFactory screenService;
    /**
     * Given to each new ScreenTree when the container is rebuilt.
     */
    private DataService pathResolver;
    private ScreenRegistry screenRegistry;
    /**
     * Consulted before opening the screen or menu designer; checkBaseSources(true) returning false
     * cancels the open.
     */
    private ProjectStateHandler dirtyGuard;

    private final Action goEntityAction;
    private HorizontalLayout buttonLayout;
    private Button webMenuButton;
    private Button desktopMenuButton;
    /**
     * True only while the post-construct rebuild runs, so restoreExpandedState skips its default
     * expansion then.
     */
    private boolean refreshing;
    private StudioButton newScreenButton;

    public GenericUiNavigatorContent(Project project,
                                     App app,
                                     PageNavigator pageNavigator,
                                     com.telsaria.studio.backend.EventEngine eventBus,
                                     ScreenFactory screenService,
                                     DataService pathResolver,
                                     ScreenRegistry screenRegistry,
                                     Messages messages,
                                     IdeIntegration fileOpener,
                                     ProjectStateHandler dirtyGuard) {
        super(project, app, pageNavigator, eventBus, messages, fileOpener);

        this.screenService = screenService;
        this.pathResolver = pathResolver;
        this.screenRegistry = screenRegistry;
        this.dirtyGuard = dirtyGuard;

        // Offered only for screens whose id is neither mainWindow nor loginWindow.
        goEntityAction = new Action(messages.getMessage("GenericUiNavigatorContent.goEntity"));

        // Component ids that tests use to locate the tree and its buttons.
        TestIds.setComponentId(tree, "treeScreenNavigator");
        TestIds.setComponentId(editButton, "editScreenBtn");
        TestIds.setComponentId(removeButton, "SCREEN_NAVIGATOR_REMOVE_BTN");

        tree.setItemStyleGenerator(new TreeItemStyleGenerator(this));

        // Adds the separate layout that holds the open-menu link buttons.
        createLayout();
    }

    /**
     * Unregisters this panel from backend when the bean is destroyed, so its handlers stop
     * receiving events.
     */
    @PreDestroy
    public void createPanel() {
        backend.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonLayout = super.createButtonsLayout();

        newScreenButton = new StudioButton(messages.get(Messages.Common.NEW));
        newScreenButton.addStyleName("borderless");
        newScreenButton.setIcon(StudioIcon.ADD);

        // The intersection cast makes the lambda serializable for Vaadin session state. The click
        // creates a screen relative to the current tree selection, which may be null.
        newScreenButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Object selected = tree.getValue();

            createScreen(selected);
        });
        // Stays disabled until onProjectOpened enables it.
        newScreenButton.setEnabled(false);

        // Index 0 places New before the inherited buttons.
        buttonLayout.addComponent(newScreenButton, 0);

        return buttonLayout;
    }

    private void createLayout() {
        buttonLayout = new HorizontalLayout();
        addComponent(buttonLayout);
    }

    /**
     * The old link is removed first. A new one goes to the front only when the project has a web
     * module with a menu config.
     */
    private void refreshWebMenuButton() {
        if (webMenuButton != null) {
            buttonLayout.removeComponent(webMenuButton);
        }

        WebModule webModule = model.findModule(WebModule.class);
        if (webModule != null && webModule.getMenuConfig() != null) {
            webMenuButton = createOpenMenuButton(webModule, messages.getMessage("GenericUiNavigatorContent.openWebMenu"));
            buttonLayout.addComponent(webMenuButton, 0);
        }
    }

    /**
     * Same as the web variant, but the desktop link is appended at the end of the layout.
     */
    private void refreshDesktopMenuButton() {
        if (desktopMenuButton != null) {
            buttonLayout.removeComponent(desktopMenuButton);
        }

        DesktopModule desktopModule = model.findModule(DesktopModule.class);
        if (desktopModule != null && desktopModule.getMenuConfig() != null) {
            desktopMenuButton = createOpenMenuButton(desktopModule, messages.getMessage("GenericUiNavigatorContent.openDesktopMenu"));
            buttonLayout.addComponent(desktopMenuButton);
        }
    }

    /**
     * captionKey already holds resolved caption text. On click, if no tree item matches the
     * module's menu config, isSelectable(null) is false and nothing opens. The same happens when
     * that menu is already shown in the menu designer.
     */
    private Button createOpenMenuButton(Module module, String captionKey) {
        Button button = new StudioButton();
        button.setCaption(captionKey);
        button.setStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            MenuConfigItem selected = (MenuConfigItem) findItemByKey(module.getMenuConfig());
            if (isSelectable(selected)) {
                openMenu(module);
            }
        });

        return button;
    }

    /**
     * Derives the module and a dotted package from the selection, then shows the screen creation
     * window. A null or unrecognised selection falls back to the web, desktop or GUI module in
     * that order, and throws IllegalStateException when the project has none of them.
     */
    public void createScreen(Object selected) {
        Module module;
        String path;

        if (selected instanceof Module) {
            module = (Module) selected;
            path = model.getRootPackage() + "." + module.getName();

        } else if (selected instanceof CategoryNode) {
            ScreenTree container = (ScreenTree) tree.getContainerDataSource();
            Object containerItemId = selected;
            Object parent = container.getParent(containerItemId);

            // walk up to the module at the root of the tree
            while (container.getParent(parent) != null) {
                parent = container.getParent(parent);
            }
            // The loop stops at an item whose parent is null, that is a root, and that root is
            // taken as the Module.
            module = (Module) parent;
            path = ((CategoryNode) selected).getPath();

        } else if (selected instanceof ScreenItem) {
            Screen screen = ((ScreenItem) selected).getScreen();
            // The reference's parent directory, e.g. com/acme/web/foo.xml gives com/acme/web. A
            // reference with no directory gives an empty package.
            Path parentPath = Paths.get(screen.getReference()).getParent();
            module = screen.getModule();
            path = parentPath == null ? "" : StudioFiles.normalizePath(parentPath.toString());

        } else if (selected instanceof MessagesNode) {
            MessagesNode messagesNode = (MessagesNode) selected;
            module = messagesNode.getModule();
            path = messagesNode.getPathString();

        } else if (model.isWebClient()) {
            module = model.getModule(WebModule.class);
            path = model.getRootPackage() + "." + "web";

        } else if (model.isDesktopClient()) {
            module = model.getModule(DesktopModule.class);
            path = model.getRootPackage() + "." + "desktop";

        } else if (model.isGui()) {
            module = model.getModule(GuiDependencyGroup.class);
            path = model.getRootPackage() + "." + "gui";

        } else {
            throw new IllegalStateException("No UI modules in the project");
        }

        // Category and screen paths may be slash-separated: a leading slash is dropped and the
        // rest becomes dotted, so /com/acme/web turns into com.acme.web.
        if (StringUtils.startsWith(path, "/")) {
            path = path.substring(1);
        }
        path = StringUtils.replaceChars(path, '/', '.');

        // Only the module's own root package, e.g. root com.acme with module name x giving
        // com.acme.x, is handed to ScreenControllerResolver to choose the package.
        if (Objects.equals(path, model.getRootPackage() + "." + module.getName())) {
            path = ScreenControllerResolver.resolvePackage(model, path);
        }

        ScreenCreationWindow dialog = app.getBean(ScreenCreationWindow.class);
        dialog.initTemplateEditor(module, path, null, null);
        appEventSource.showPage(dialog);
    }

    /**
     * Runs once after injection and builds the tree under the session lock. refreshing is set so
     * the rebuild skips default expansion, and the finally block clears it even if the rebuild
     * throws.
     */
    @PostConstruct
    public void getDescriptorItemIds() {
        app.accessSynchronously(() -> {
            refreshing = true;
            try {
                restoreExpandedState();
            } finally {
                refreshing = false;
            }
        });
    }

    /**
     * Rebuilds the tree for the opened project, then enables the New button.
     */
    @Subscribe
    public void onProjectOpened(ProjectOpenedEvent event) {
        app.accessSynchronously(this::restoreExpandedState);
        newScreenButton.setEnabled(true);
    }

    /**
     * Builds the context menu in display order: edit for screens, messages and menus; in writable
     * mode, remove for screens and IDE for screens, modules, messages and menus; go-to-entity for
     * screens except mainWindow and loginWindow. Copy is inserted at index 1, right after edit,
     * which is always first for screens. For example, a writable ordinary screen gets edit, copy,
     * remove, IDE, go-to-entity.
     */
    @Override
    protected List<Action> actionsFor(Object selected) {
        List<Action> actions = new ArrayList<>();

        boolean isScreen = selected instanceof ScreenItem;
        boolean isMessages = selected instanceof MessagesNode;
        boolean isMenu = selected instanceof MenuConfigItem;

        if (isScreen || isMessages || isMenu) {
            actions.add(editAction);
        }

        if (!app.isReadOnlyMode()) {
            if (isScreen) {
                actions.add(removeAction);
            }

            if (isScreen || selected instanceof Module || isMessages || isMenu) {
                actions.add(ideAction);
            }
        }

        if (isScreen) {
            String screenId = ((ScreenItem) selected).getScreen().getId();
            if (!screenId.equals("mainWindow")
                    && !screenId.equals("loginWindow")) {
                actions.add(goEntityAction);
            }
            actions.add(1, copyAction);
        }

        return actions;
    }

    /**
     * The IDE action reuses onDoubleClick. Edit and remove first check isSelectable, so an item
     * already shown in its designer is neither reopened nor removed.
     */
    @Override
    protected void performAction(Action action, Object itemId) {
        if (action.equals(editAction)) {
            if (isSelectable(itemId)) {
                openItem(false, itemId);
            }

        } else if (action.equals(copyAction)) {
            duplicateScreen(itemId);

        } else if (action.equals(removeAction)) {
            if (isSelectable(itemId)) {
                remove(itemId);
            } else {
                // The screen is open in the designer, so the user is asked to close it first.
                app.showMessage(messages.getMessage("GenericUiNavigatorContent.closeDesigner"));
            }

        } else if (action.equals(ideAction)) {
            onDoubleClick(itemId);

        } else if (action.equals(goEntityAction)) {
            showEntity(itemId);
        }
    }

    /**
     * Only messages nodes open here; other values are ignored.
     */
    private void openPathItem(Object value) {
        if (value instanceof MessagesNode) {
            Path path = ((MessagesNode) value).getPath();
            openPathEditor(path);
        }
    }

    /**
     * A null path does nothing; otherwise a MessagesDesignPage bean is fetched from app, given the
     * path and shown.
     */
    public void openPathEditor(Path path) {
        if (path != null) {
            MessagesDesignPage pathEditor = app.getBean(MessagesDesignPage.class);
            pathEditor.setMessagesPath(path);
            appEventSource.showPage(pathEditor);
        }
    }

    private void showEntity(Object value) {
        ScreenItem screenItem = (ScreenItem) value;
        // The screen id up to the first dot names the entity, e.g. Order.edit gives Order. An id
        // without dots is used whole.
        String[] split = screenItem.getScreen().getId().split("\\.");

        Entity entity = EntityDesignHelper.findEntity(model.getEntities(), split[0]);
        if (entity != null) {
            backend.post(new EntitySelectedEvent(entity));
        } else {
            app.showMessage(messages.getMessage("GenericUiNavigatorContent.entityNotFound"));
        }
    }

    /**
     * Uses findItemByKey, then expands the tree down to the item and selects it.
     */
    public void selectScreen(Screen screen) {
        Object itemId = findItemByKey(screen);
        TreeExpander.expandPath(tree, itemId);
        tree.setValue(itemId);
    }

    /**
     * Returns false and leaves the tree untouched when no messages node has that path.
     */
    public boolean selectPath(Path path) {
        Object itemId = findPathItem(path);
        if (itemId == null) {
            return false;
        }
        TreeExpander.expandPath(tree, itemId);
        tree.setValue(itemId);
        return true;
    }

    private void selectMenu(MenuConfigItem descriptorItem) {
        TreeExpander.expandPath(tree, descriptorItem);
        tree.setValue(descriptorItem);
    }

    /**
     * A linear scan over all tree items comparing paths with equals; returns null when none
     * matches.
     */
    @Nullable
    private Object findPathItem(Path path) {
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof MessagesNode && Objects.equals(((MessagesNode) itemId).getPath(), path)) {
                return itemId;
            }
        }
        return null;
    }

    /**
     * Keeps expansion across a rebuild: the ids expanded in the old container are collected,
     * clearTreeState swaps in a fresh ScreenTree, and the same ids are expanded again, which takes
     * effect for new items equal to the old ones. When nothing was expanded and refreshing is
     * false, the tree expands to every child of each root item.
     */
    @Override
    protected void restoreExpandedState() {
        List<Object> expandedIds = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id)) {
                    expandedIds.add(id);
                }
            }
        }

        clearTreeState();
        if (!expandedIds.isEmpty()) {
            for (Object id : expandedIds) {
                tree.expandItem(id);
            }
        } else if (!refreshing) {
            for (Object id : tree.rootItemIds()) {
                for (Object child : tree.getChildren(id)) {
                    expandToItem(child);
                }
            }
        }
    }

    @Override
    protected void clearTreeState() {
        ScreenTree container = new ScreenTree(model, pathResolver);
        tree.setContainerDataSource(container);
    }

    /**
     * A null value shows a no-selection message, and a false checkBaseSources(true) cancels.
     * Otherwise value must be a ScreenItem.
     */
    public void editScreen(@Nullable Object value) {
        if (value == null) {
            app.showMessage(messages.getMessage("GenericUiNavigatorContent.noSelection"));
            return;
        }
        if (!dirtyGuard.checkBaseSources(true)) {
            return;
        }
        Screen screen = ((ScreenItem) value).getScreen();
        openScreenDesigner(screen);
    }

    /**
     * prepareScreen runs before openScreen. The last argument is true when the screen has an
     * ancestor screen.
     */
    public void openScreenDesigner(Screen screen) {
        if (screen != null) {
            ScreenDesignPage designer = app.getBean(ScreenDesignPage.class);
            screenService.prepareScreen(screen);
            designer.openScreen(screen, false, screen.getAncestorScreen() != null);
            appEventSource.showPage(designer);
        }
    }

    @Override
    protected void openItem(boolean source, Object value) {
        if (value instanceof ScreenItem) {
            editScreen(value);

        } else if (value instanceof MessagesNode) {
            openPathItem(value);

        } else if (value instanceof MenuConfigItem) {
            Module module = ((MenuConfigItem) value).getMenuConfig().getModule();
            openMenu(module);
        }
    }

    /**
     * A null value means act on the page now shown. When the item is already open in its designer,
     * that page's openInIde is called; otherwise the backing file is opened through preferences.
     * getCurrentScreen(true) yields null for a designer with unsaved changes, so a null value then
     * does nothing for screens.
     */
    @Override
    protected void onDoubleClick(Object value) {
        Screen currentScreen = getCurrentScreen(true);

        if (value instanceof ScreenItem
                || (value == null && currentScreen != null)) {
            Screen screen = value == null ? currentScreen : ((ScreenItem) value).getScreen();
            if (!closeDesignerIfOpen(screen)) {
                Module module = screen.getModule();
                Path anchorPath = module.resolveReference(screen.getReference());
                preferences.openFile(anchorPath, 0);
            }

        } else if (value instanceof Module) {
            ScreenConfig screenConfig = ((Module) value).getScreenConfig();
            preferences.openFile(screenConfig.getRealPath(), 0);

        } else if (value instanceof MessagesNode
                || (value == null && selector instanceof MessagesDesignPage)) {
            Path path = value == null ? ((MessagesDesignPage) selector).getMessagesPath() : ((MessagesNode) value).getPath();
            if (!closePathIfOpen(path)) {
                // Messages nodes hold a directory, so the messages file name is appended before
                // opening.
                path = path.resolve(Messages.getMessagesFileName());
                preferences.openFile(path, 0);
            }

        } else if (value instanceof MenuConfigItem
                || (value == null && selector instanceof MenuDesignPage)) {
            MenuConfig menuConfig = value != null ? ((MenuConfigItem) value).getMenuConfig()
                    : ((MenuDesignPage) selector).getModule().getMenuConfig();
            if (!closeMenuIfOpen(menuConfig)) {
                preferences.openFile(menuConfig.getRealPath(), 0);
            }
        }
    }

    /**
     * Returns true, after calling openInIde on the page, only when the shown screen designer holds
     * this exact screen instance.
     */
    private boolean closeDesignerIfOpen(Screen screen) {
        if (selector instanceof ScreenDesignPage
                && ((ScreenDesignPage) selector).getSourceScreen() == screen) {
            ((ScreenDesignPage) selector).openInIde();
            return true;
        }
        return false;
    }

    /**
     * Returns true, after calling openInIde, when the shown messages designer has an equal path.
     */
    private boolean closePathIfOpen(Path path) {
        if (selector instanceof MessagesDesignPage
                && Objects.equals(((MessagesDesignPage) selector).getMessagesPath(), path)) {
            ((MessagesDesignPage) selector).openInIde();
            return true;
        }
        return false;
    }

    /**
     * Returns true, after calling openInIde, when the shown menu designer's module holds this same
     * MenuConfig instance.
     */
    private boolean closeMenuIfOpen(MenuConfig menuConfig) {
        if (selector instanceof MenuDesignPage
                && ((MenuDesignPage) selector).getModule().getMenuConfig() == menuConfig) {
            ((MenuDesignPage) selector).openInIde();
            return true;
        }
        return false;
    }

    /**
     * A false checkBaseSources(true) aborts. The registry refreshes the module before the designer
     * loads it, and the page is shown only if loadModule returns true. The tree item for the menu
     * is selected either way.
     */
    public void openMenu(Module module) {
        if (!dirtyGuard.checkBaseSources(true)) {
            return;
        }
        screenRegistry.refreshModule(module);

        MenuDesignPage menuDesigner = app.getBean(MenuDesignPage.class);
        if (menuDesigner.loadModule(module)) {
            appEventSource.showPage(menuDesigner);
        }

        MenuConfigItem item = (MenuConfigItem) findItemByKey(module.getMenuConfig());
        selectMenu(item);
    }

    /**
     * Only screens can be removed. The project changes only when the confirmation closes with save
     * set.
     */
    @Override
    protected void remove(Object selected) {
        if (!(selected instanceof ScreenItem)) {
            return;
        }

        Screen screen = ((ScreenItem) selected).getScreen();

        app.showConfirmation(messages.getMessage("GenericUiNavigatorContent.removeConfirm", screen.getId()), new ScreenCloseCallback(this, screen));
    }

    /**
     * Builds a copy and opens it in the screen designer rather than adding it to the project here.
     * A plain screen gets a new id and file: id orders with reference a/orders.xml becomes
     * orders.copy with a/orders-copy.xml. An extended screen keeps its id, and only its reference
     * changes.
     */
    private void duplicateScreen(Object itemId) {
        if (!(itemId instanceof ScreenItem)) {
            return;
        }

        Screen selectedScreen = ((ScreenItem) itemId).getScreen();
        boolean isDuplicateExtended = selectedScreen.getAncestorScreen() != null;

        Screen newScreen = new Screen().copyFrom(selectedScreen);

        String reference = selectedScreen.getReference();
        String copyId = findFreeCopyId(selectedScreen.getId());
        String newId = isDuplicateExtended ? selectedScreen.getId() : selectedScreen.getId() + "." + copyId;
        String newReference;
        if (reference.endsWith(".xml")) {
            newReference = reference.replace(".xml", "-" + copyId + ".xml");
        } else {
            // A reference without .xml gets the suffix appended, e.g. a/orders becomes
            // a/orders-copy.
            newReference = reference + "-" + copyId;
        }
        newScreen.setReference(newReference);
        newScreen.setId(newId);

        ScreenDesignPage designer = app.getBean(ScreenDesignPage.class);
        designer.openScreen(newScreen, true, isDuplicateExtended);
        appEventSource.showPage(designer);
    }

    /**
     * Tries copy, then copy1, copy2 and so on until screenId plus a dot plus the candidate matches
     * no screen id in the model. With orders.copy taken, copy1 is returned.
     */
    private String findFreeCopyId(String screenId) {
        String copyId = "copy";
        int i = 1;
        while (hasScreenId(screenId + "." + copyId)) {
            copyId = "copy" + (i++);
        }
        return copyId;
    }

    /**
     * A linear scan over the model's screens comparing ids with equals.
     */
    private boolean hasScreenId(String screenName) {
        for (Screen screen : model.getScreens()) {
            if (screenName.equals(screen.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters here. ScreenRemovingEvent is posted while the screen is still in the project.
     * The change event is created before the list changes and fired after it. A local history
     * commit message follows.
     */
    void removeScreen(Screen screen) {
        backend.post(new ScreenRemovingEvent(screen, this));

        Project project = screen.getModule().getProject();
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        project.getScreens().remove(screen);

        event.fire(backend);
        backend.post(new NewCommitEvent(messages.getMessage("LocalHistory.removeObject", "screen", screen.toString())));
    }

    /**
     * selector is set first because refreshButtonStates reads it. Buttons are recomputed only when
     * a screen, messages or menu designer is entered or left. The tree is also marked dirty on the
     * first page change, when previous is null.
     */
    @Override
    public void onPageChanged(@Nullable PageView previous, @Nullable PageView current) {
        selector = current;
        boolean designerEnteredOrLeft = previous instanceof ScreenDesignPage || current instanceof ScreenDesignPage
                || previous instanceof MessagesDesignPage || current instanceof MessagesDesignPage
                || previous instanceof MenuDesignPage || current instanceof MenuDesignPage;
        if (designerEnteredOrLeft) {
            refreshButtonStates();
        }
        if (previous == null || designerEnteredOrLeft)
            tree.markAsDirty();
    }

    /**
     * Edit follows isSelectable. Remove also needs writable mode and a screen item, since messages
     * and menu items are excluded. IDE is enabled for any navigator item or module, or, with no
     * selection, when a page onDoubleClick can act on is shown.
     */
    @Override
    protected void refreshButtonStates() {
        Object value = tree.getValue();

        boolean isSelectable = isSelectable(value);
        editButton.setEnabled(isSelectable);
        removeButton.setEnabled(!app.isReadOnlyMode() && isSelectable
                && !(value instanceof MessagesNode)
                && !(value instanceof MenuConfigItem));
        ideButton.setEnabled(!app.isReadOnlyMode()
                && (value instanceof NavigatorItem || value instanceof Module || (value == null
                && (getCurrentScreen(true) != null
                || selector instanceof MenuDesignPage
                || selector instanceof MessagesDesignPage))));
    }

    /**
     * Returns the shown screen designer's source screen. Returns null when another page is shown,
     * or when ignoreUnsaved is true and the designer has unsaved changes.
     */
    @Nullable
    protected Screen getCurrentScreen(boolean ignoreUnsaved) {
        PageView current = appEventSource.getCurrentPage();
        if (current != null && current instanceof ScreenDesignPage) {
            if (ignoreUnsaved && ((ScreenDesignPage) current).hasUnsavedChanges()) {
                return null;
            } else {
                return ((ScreenDesignPage) current).getSourceScreen();
            }
        } else {
            return null;
        }
    }

    /**
     * Only change sets that include screens rebuild the tree.
     */
    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        if (event.getChanges().contains("screens")) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    /**
     * Recomputes buttons only when the holder's component is a screen designer page.
     */
    @Subscribe
    public void onComponentHolderChanged(ComponentHolder holder) {
        if (holder.getComponent() instanceof ScreenDesignPage) {
            refreshButtonStates();
        }
    }

    /**
     * Rebuilds the tree, then refreshes whichever menu link matches the type of the module in the
     * event.
     */
    @Subscribe
    public void onWebModuleChanged(WebModuleChangedEvent event) {
        app.accessSynchronously(() -> {
            restoreExpandedState();

            if (event.getModule() instanceof WebModule) {
                refreshWebMenuButton();
            } else if (event.getModule() instanceof DesktopModule) {
                refreshDesktopMenuButton();
            }
        });
    }

    /**
     * Rebuilds the tree and refreshes only the web menu link.
     */
    @Subscribe
    public void onMenuChanged(MenuChangedEvent event) {
        app.accessSynchronously(() -> {
            restoreExpandedState();
            refreshWebMenuButton();
        });
    }

    @Subscribe
    public void onDesktopModuleChanged(DesktopModuleChangedEvent event) {
        app.accessSynchronously(() -> {
            restoreExpandedState();
            refreshDesktopMenuButton();
        });
    }

    /**
     * Changes to other screen properties leave the tree as it is.
     */
    @Subscribe
    public void onScreenChanged(ScreenChangedEvent event) {
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("id") || changeSet.contains("reference") || changeSet.contains("module")) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    /**
     * Without a path, expands to the first category whose path equals the event's category path
     * and stops there. With a path, opens the messages editor for that path.
     */
    @Subscribe
    public void onNotification(NotificationEvent2 event) {
        if (event.getPath() == null) {
            for (Object item : tree.getItemIds()) {
                if (item instanceof CategoryNode
                        && ((CategoryNode) item).getPath().equals(event.getCategoryPath())) {
                    expandToItem(item);
                    return;
                }
            }
        } else {
            openPathEditor(event.getPath());
        }
    }

    /**
     * Only change sets containing xml rebuild the tree.
     */
    @Subscribe
    public void onXmlChanged(XmlChangedEvent event) {
        if (event.getChanges().contains("xml")) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    /**
     * An item is selectable unless the shown designer already displays it. A screen with a broken
     * ancestor never is, and neither is any other type, null included. Menus are compared by
     * module identity.
     */
    @Override
    protected boolean isSelectable(Object value) {
        if (value instanceof ScreenItem) {
            Screen screen = ((ScreenItem) value).getScreen();
            return !screen.isBrokenAncestor()
                    && (!(selector instanceof ScreenDesignPage)
                    || ((ScreenDesignPage) selector).getSourceScreen() != screen);
        } else if (value instanceof MessagesNode) {
            return !(selector instanceof MessagesDesignPage)
                    || !Objects.equals(((MessagesDesignPage) selector).getMessagesPath(), ((MessagesNode) value).getPath());
        } else if (value instanceof MenuConfigItem) {
            return !(selector instanceof MenuDesignPage)
                    || ((MenuDesignPage) selector).getModule() != ((MenuConfigItem) value).menuConfig.getModule();
        }
        return false;
    }

    private Path menuPath(Module module) {
        String dirPath = pathResolver.getModuleDir(module);
        return module.resolvePath(dirPath, "");
    }

    /**
     * True when the shown designer displays this item: the same screen instance, an equal messages
     * path, or an equal module for a menu.
     */
    final boolean isSelected(Object itemId) {
        if (itemId instanceof ScreenItem
                && selector instanceof ScreenDesignPage) {
            ScreenDesignPage designer = (ScreenDesignPage) selector;
            Screen selected = ((ScreenItem) itemId).getScreen();
            return selected == designer.getSourceScreen();

        } else if (itemId instanceof MessagesNode
                && selector instanceof MessagesDesignPage) {
            MessagesDesignPage pathEditor = (MessagesDesignPage) selector;
            MessagesNode messagesPath = (MessagesNode) itemId;
            return Objects.equals(messagesPath.getPath(), pathEditor.getMessagesPath());

        } else if (itemId instanceof MenuConfigItem
                && selector instanceof MenuDesignPage) {
            MenuConfigItem menu = (MenuConfigItem) itemId;
            MenuDesignPage menuDesigner = (MenuDesignPage) selector;
            return menuDesigner.getModule().equals(menu.menuConfig.getModule());
        }
        return false;
    }

    /**
     * The default key is the current screen, with ignoreUnsaved passed through.
     */
    @Nullable
    @Override
    protected SourceFile findDefaultKey(boolean ignoreUnsaved) {
        return getCurrentScreen(ignoreUnsaved);
    }
}
