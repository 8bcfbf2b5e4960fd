/*
 * Side panel that shows the project's screens and messages in a tree and drives creating, editing,
 * copying, removing and opening them. The constructor builds the toolbar, the tree with its
 * listeners, and the main/login window link buttons. It registers with the page container to track
 * the active page, and with the event bus to rebuild the tree when screens or project settings
 * change. activeComponent is updated in pageChanged. canEditItem, isItemSelected and
 * activateOpenDesigner compare tree items against it: by identity for screens and by path for
 * message packs.
 */
package com.telsaria.studio.ui.screennavigator;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreensLoadedEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.msg.MessagesDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.event.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

public class ScreensNavigator extends VerticalLayout implements PageContainer.Listener {

    protected Project project;
    protected final App app;
    private PageContainer pageNavigator;
    private EventEngine eventBus;
    ScreenLoader screenService;
    Messages messages;
    private IdeIntegration fileOpener;
    private ProjectState stateTracker;

    /**
     * Item ids are model objects (Module, TreeNode, ScreenNode, MessagesNode) rather than
     * generated keys; its value is the selection that each toolbar listener acts on.
     */
    protected Tree screensTree;
    protected Button addButton;
    protected Button editButton;
    protected Button removeButton;
    protected Button settingsButton;
    /**
     * Page last reported by pageChanged, possibly null; tree items are compared against it to tell
     * which one is being edited.
     */
    Page activeComponent;
    protected Button mainWindowButton;
    protected Button loginWindowButton;

    /**
     * Built once in the constructor; ScreensActionHandler matches the chosen action against these
     * instances with equals.
     */
    final Action editAction;
    final Action copyAction;
    final Action removeAction;
    final Action settingsAction;
    final Action goEntityAction;

    public ScreensNavigator(Project project, App app, PageContainer pageNavigator,
                            EventEngine eventBus, ScreenLoader screenService, Messages messages,
                            IdeIntegration fileOpener, ProjectState stateTracker) {
        this.project = project;
        this.app = app;
        this.pageNavigator = pageNavigator;
        this.eventBus = eventBus;
        this.screenService = screenService;
        this.messages = messages;
        this.fileOpener = fileOpener;
        this.stateTracker = stateTracker;

        pageNavigator.addListener(this);
        eventBus.register(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        editAction = new Action(messages.getMessage(MessageKeys.EDIT));
        copyAction = new Action(messages.getMessage(MessageKeys.COPY));
        removeAction = new Action(messages.getMessage(MessageKeys.REMOVE));
        settingsAction = new Action(messages.getMessage(MessageKeys.SETTINGS));
        goEntityAction = new Action(messages.getMessage("ScreensNavigatorContent.goEntity"));

        createButtons();

        screensTree = new Tree();
        screensTree.setId("treeScreenNavigator");
        screensTree.setSizeFull();
        screensTree.setImmediate(true);
        screensTree.setItemStyleGenerator(new TreeItemStyles(this));
        createTreeListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(screensTree);
        addComponent(panel);
        // Expand ratio 1 gives the tree panel all the vertical space left over by the toolbar and
        // the window-button row.
        setExpandRatio(panel, 1);
        // The window buttons start without captions; updateWindowCaptions sets them later.
        addComponent(createWindowButtons());
    }

    /**
     * Adds the toolbar row first, so it sits above the tree panel. Add is always enabled; edit,
     * remove and settings end up disabled until updateButtonStates runs for a selection.
     */
    private void createButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.addStyleName("navigator-buttons-panel");
        addComponent(buttons);

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.addStyleName("borderless");
        addButton.setIcon(StudioMoon.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new CreateScreenClickListener(this));
        buttons.addComponent(addButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.setId("editScreenBtn");
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioMoon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditClickListener(this));
        buttons.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setId("SCREEN_NAVIGATOR_REMOVE_BTN");
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioMoon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        buttons.addComponent(removeButton);

        settingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS));
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);
        settingsButton.addClickListener(new ShowInEditorClickListener(this));
        buttons.addComponent(settingsButton);
    }

    /**
     * Each caption offers create or edit, depending on whether project.getScreen finds a screen
     * with id "mainWindow" or "loginWindow"; a null result means there is none yet.
     */
    public void updateWindowCaptions() {
        Screen mainWindowScreen = project.getScreen("mainWindow");
        mainWindowButton.setCaption(mainWindowScreen == null ?
                messages.getMessage("ScreensNavigatorContent.createMainWindow") :
                messages.getMessage("ScreensNavigatorContent.editMainWindow"));
        Screen loginWindowScreen = project.getScreen("loginWindow");
        loginWindowButton.setCaption(loginWindowScreen == null ?
                messages.getMessage("ScreensNavigatorContent.createLoginWindow") :
                messages.getMessage("ScreensNavigatorContent.editLoginWindow"));
    }

    /**
     * Builds the bottom row of link buttons; UpdateWindowButtonsRunnable later sets their
     * visibility from the project's base projects group.
     */
    private Layout createWindowButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        mainWindowButton = new StudioButton();
        mainWindowButton.setStyleName("link");
        mainWindowButton.addClickListener(new MainWindowClickListener(this, app, "5.5.0"));
        layout.addComponent(mainWindowButton);
        loginWindowButton = new StudioButton();
        loginWindowButton.setStyleName("link");
        loginWindowButton.addClickListener(new LoginWindowClickListener(this, app, "6.3.0"));
        layout.addComponent(loginWindowButton);
        return layout;
    }

    @PostConstruct
    public void init() {
        refreshTree();
    }

    @Subscribe
    public void onScreenChanged(ScreenChangedEvent event) {
        // Like the other tree-rebuilding handlers here, it passes the work to
        // app.accessSynchronously instead of touching the tree directly; onViewEvent and
        // onFileChanged are the exceptions.
        app.accessSynchronously(new ReloadTask(this));
    }

    private void createTreeListeners() {
        screensTree.addValueChangeListener(new ValueChangeHandler(this));
        screensTree.addItemClickListener(new DoubleClickHandler(this));
        screensTree.addActionHandler(new ScreensActionHandler(this));
    }

    void openFileItem(Object treeItem) {
        if (treeItem instanceof MessagesNode) {
            openFile(((MessagesNode) treeItem).getPath());
        }
    }

    /**
     * A null path opens nothing; otherwise a MessagesDesignPage from app.getBean is pointed at the
     * directory and opened.
     */
    private void openFile(Path file) {
        if (file != null) {
            MessagesDesignPage fileEditor = app.getBean(MessagesDesignPage.class);
            fileEditor.setMsgPackDir(file);
            pageNavigator.openPage(fileEditor);
        }
    }

    /**
     * The caller must pass a ScreenNode, or the cast fails. A name that matches no entity produces
     * a tray message instead of a GoToEntityEvent.
     */
    void showEntity(Object treeItem) {
        String screenId = ((ScreenNode) treeItem).getScreen().getId();
        // Splits on a literal dot and uses the part before the first one as the entity name: id
        // "Order.edit" gives ["Order", "edit"] and looks up "Order", while an id without a dot
        // uses the whole id.
        String[] idParts = screenId.split("\\" + ".");
        Entity entity = EntityDesignHelper.findByName(project.getEntities(), idParts[0]);
        if (entity != null) {
            eventBus.post(new GoToEntityEvent(entity));
        } else {
            app.showTrayMessage(messages.getMessage("ScreensNavigatorContent.entityNotFound"));
        }
    }

    /**
     * Screens are matched with equals here, while activateOpenDesigner and canEditItem compare
     * screens by identity.
     */
    public void selectScreen(Screen screen) {
        Object screenItem = findScreenItem(screen);
        TreeExpander.expandWithParents(screensTree, screenItem);
        screensTree.setValue(screenItem);
    }

    @Nullable
    private Object findScreenItem(Screen screen) {
        for (Object itemId : screensTree.getItemIds()) {
            if (itemId instanceof ScreenNode && ((ScreenNode) itemId).getScreen().equals(screen)) {
                return itemId;
            }
        }
        return null;
    }

    /**
     * Returns false and leaves the tree untouched when no messages node has this path.
     */
    public boolean selectFile(Path file) {
        Object fileItem = findFileItem(file);
        if (fileItem == null) return false;
        TreeExpander.expandWithParents(screensTree, fileItem);
        screensTree.setValue(fileItem);
        return true;
    }

    @Nullable
    private Object findFileItem(Path file) {
        for (Object itemId : screensTree.getItemIds()) {
            // Objects.equals lets a null path match a node whose path is also null.
            if (itemId instanceof MessagesNode && Objects.equals(((MessagesNode) itemId).getPath(), file)) {
                return itemId;
            }
        }
        return null;
    }

    /**
     * Rebuilds the tree model from the project while keeping the expansion state. It records the
     * expanded ids, swaps in a new ScreenTree, then re-expands each recorded id together with its
     * ancestors. Old ids are used as keys into the new container, so this relies on rebuilt nodes
     * being equal to the old ones.
     */
    final void refreshTree() {
        List<Object> expandedItems = new ArrayList<>();
        if (screensTree.getContainerDataSource() != null) {
            for (Object itemId : screensTree.getContainerDataSource().getItemIds()) {
                if (screensTree.isExpanded(itemId)) {
                    expandedItems.add(itemId);
                }
            }
        }

        ScreenTree gridTree = new ScreenTree(project);
        screensTree.setContainerDataSource(gridTree);
        // When nothing was expanded, for example on the first fill, each root and each of its
        // direct children are expanded instead.
        if (!expandedItems.isEmpty()) {
            for (Object itemId : expandedItems) {
                expandToItem(itemId);
            }
        } else {
            for (Object itemId : screensTree.rootItemIds()) {
                for (Object childId : screensTree.getChildren(itemId)) {
                    expandToItem(childId);
                }
            }
        }
    }

    /**
     * Collects the item and its ancestors, then reverses the list so expansion runs from the top
     * down. Example: item C under B under root A gives [C, B, A], reversed to [A, B, C].
     */
    private void expandToItem(Object itemId) {
        List<Object> list = new ArrayList<>();
        list.add(itemId);
        Object parent = screensTree.getParent(itemId);
        while (parent != null) {
            list.add(parent);
            parent = screensTree.getParent(parent);
        }
        Collections.reverse(list);
        for (Object id : list) {
            screensTree.expandItem(id);
        }
    }

    /**
     * With add false, it opens the selected screen; a null selection only shows a tray message,
     * and a non-screen item leaves screen null, so nothing opens. With add true, it creates a
     * screen in a place derived from the selection: a module gets its default location, a folder
     * gets its full name under its root module, a screen gets the folder of its reference file, a
     * messages node gets its parent folder, and no selection gets the Web module. Both modes stop
     * when checkEntitiesLoaded(true) fails.
     */
    public void openItem(boolean add, Object treeItem) {
        if (treeItem == null && !add) {
            app.showTrayMessage(messages.getMessage("ScreensNavigatorContent.noSelection"));
            return;
        }
        if (!stateTracker.checkEntitiesLoaded(true))
            return;

        Screen screen = null;
        if (add) {
            if (treeItem instanceof Module) {
                screen = screenService.create((Module) treeItem);
            } else if (treeItem instanceof TreeNode) {
                ScreenTree tree = (ScreenTree) screensTree.getContainerDataSource();
                // climb up to the root item, which is the module
                Object moduleItem = tree.getParent(treeItem);
                // Example: folder a.b under folder a under module M starts at a, climbs to M, and
                // the screen is created in M with a.b's full name.
                while (tree.getParent(moduleItem) != null) {
                    moduleItem = tree.getParent(moduleItem);
                }
                Module module = (Module) moduleItem;
                TreeNode folderItem = (TreeNode) treeItem;
                screen = screenService.create(module, folderItem.getFullName());
            } else if (treeItem instanceof ScreenNode) {
                ScreenNode screenItem = (ScreenNode) treeItem;
                Screen screenObj = screenItem.getScreen();
                // Reference "com/x/browse.xml" has parent "com/x", which is normalized and used as
                // the package; a bare file name has no parent and gives the empty string.
                Path path = Paths.get(screenObj.getReference()).getParent();
                screen = screenService.create(screenObj.getModule(), path == null ? "" :
                        FileUtils2.normalizePath(path.toString()));
            } else if (treeItem instanceof MessagesNode) {
                MessagesNode messagesItem = (MessagesNode) treeItem;
                // The parent node is the folder that holds the messages pack.
                screen = screenService.create(messagesItem.getModule(), messagesItem.getParentNode().getFullName());
            } else if (treeItem == null) {
                screen = screenService.create(project.getModule(Module.Web.class));
            }
        } else {
            if (treeItem instanceof ScreenNode) {
                ScreenNode screenItem = (ScreenNode) treeItem;
                screen = screenItem.getScreen();
            }
        }

        // screen is still null for unmatched items, and openScreenEditor then does nothing.
        openScreenEditor(screen, add);
    }

    /**
     * Existing screens are loaded, then opened in a ScreenDesignPage; the last setScreen argument
     * is true for screens that have an ancestor. New screens skip loading: a new mainWindow or
     * loginWindow opens directly in the designer, and any other new screen is shown in a
     * NewScreenTypeWindow instead.
     */
    public void openScreenEditor(Screen screen, boolean add) {
        if (screen != null) {
            if (!add || "mainWindow".equals(screen.getId()) || "loginWindow".equals(screen.getId())) {
                ScreenDesignPage screenDesignPage = app.getBean(ScreenDesignPage.class);
                if (!add) {
                    screenService.load(screen);
                }
                screenDesignPage.setScreen(screen, add, screen.getAncestorScreen() != null);
                pageNavigator.openPage(screenDesignPage);
            } else {
                NewScreenTypeWindow dialog = new NewScreenTypeWindow(screen, project, app);
                app.showWindow(dialog);
            }
        }
    }

    /**
     * Modules open their screen config file and messages nodes open their messages file through
     * fileOpener; other items do nothing. For a screen whose designer is active,
     * activateOpenDesigner handles the opening; otherwise the screen's descriptor file is opened.
     */
    void openInEditor(Object treeItem) {
        final Screen currentScreen = currentScreen(true);
        // && binds tighter than ||, so this holds for any ScreenNode, or for a null item while a
        // saved designer screen exists (currentScreen(true) non-null).
        if (treeItem instanceof ScreenNode || treeItem == null && currentScreen != null) {
            Screen screen = treeItem == null ? currentScreen : ((ScreenNode) treeItem).getScreen();
            if (!activateOpenDesigner(screen)) {
                Path descriptor = screen.getModule().getReferencePath(screen.getReference());
                fileOpener.open(descriptor, 0);
            }
        } else if (treeItem instanceof Module) {
            ScreenConfig screenConfig = ((Module) treeItem).getScreenConfig();
            fileOpener.open(screenConfig.getRealPath(), 0);
        } else if (treeItem instanceof MessagesNode) {
            Path messagesFile = ((MessagesNode) treeItem).getMessagesPath();
            fileOpener.open(messagesFile, 0);
        }
    }

    /**
     * Returns true only when the active designer shows this very screen: it applies its edits and
     * opens the screen in the IDE itself, so the caller opens nothing. Screens are compared by
     * identity.
     */
    private boolean activateOpenDesigner(Screen screen) {
        if ((activeComponent instanceof ScreenDesignPage) && ((ScreenDesignPage) activeComponent).getScreen() == screen) {
            ((ScreenDesignPage) activeComponent).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    /**
     * Non-screen items are ignored; the dialog text includes the screen id, and
     * RemoveConfirmListener calls removeScreen only on OK.
     */
    final void confirmRemove(Object screenItem) {
        if (screenItem instanceof ScreenNode) {
            Screen screen = ((ScreenNode) screenItem).getScreen();
            app.showConfirmDialog(messages.getMessage("ScreensNavigatorContent.removeConfirm",
                    screen.getId()), new RemoveConfirmListener(this, screen));
        }
    }

    /**
     * Screens that extend an ancestor are refused with a tray message. Otherwise the copy is only
     * opened in the designer as a new screen; it is not added to the project here.
     */
    final void copyScreen(Object treeItem) {
        if (!(treeItem instanceof ScreenNode)) return;
        Screen oldScreen = ((ScreenNode) treeItem).getScreen();
        if (oldScreen.getAncestorScreen() != null) {
            app.showTrayMessage(messages.getMessage("ScreensNavigatorContent.copyExtScreen"));
            return;
        }
        Screen screen = new Screen().copyFrom(oldScreen);

        String origReference = oldScreen.getReference();
        String copySuffix = uniqueCopyId(oldScreen.getId());

        // Example: id "order.edit" with suffix "copy" becomes "order.edit.copy".
        String newId = oldScreen.getId() + '.' + copySuffix;
        String newReference;
        // Reference "x/order-edit.xml" becomes "x/order-edit-copy.xml"; a reference without ".xml"
        // just gets "-copy" appended.
        if (origReference.endsWith(".xml")) {
            newReference = origReference.replace(".xml", "-" + copySuffix + ".xml");
        } else {
            newReference = origReference + "-" + copySuffix;
        }
        screen.setReference(newReference);
        screen.setId(newId);
        ScreenDesignPage screenDesignPage = app.getBean(ScreenDesignPage.class);
        screenDesignPage.setScreen(screen, true, false);
        pageNavigator.openPage(screenDesignPage);
    }

    /**
     * Tries "copy", then "copy1", "copy2" and so on until prefix.suffix is unused. Example: with
     * order.edit.copy and order.edit.copy1 taken, it checks copy, copy1, copy2 and returns copy2.
     */
    private String uniqueCopyId(String prefix) {
        String baseSuffix = "copy";
        int n = 1;
        String suffix = baseSuffix;
        while (screenIdExists(prefix + "." + suffix)) {
            suffix = baseSuffix + n++;
        }
        return suffix;
    }

    /**
     * Linear scan over all project screens with an exact id comparison.
     */
    private boolean screenIdExists(String screenId) {
        for (Screen screen : project.getScreens()) {
            if (screenId.equals(screen.getId()))
                return true;
        }
        return false;
    }

    /**
     * ScreenRemoveEvent is posted first, while the screen is still in the project. The
     * ProjectChangeEvent is created before the list removal and posted through postIfChanged after
     * it. Captions are refreshed only for mainWindow or loginWindow, and a NewCommitEvent records
     * the removal.
     */
    void removeScreen(Screen screen) {
        eventBus.post(new ScreenRemoveEvent(screen, this));

        // Uses the project reached through the screen's module; this local shadows the field.
        Project project = screen.getModule().getProject();
        ProjectChangeEvent historyAction = new ProjectChangeEvent(project, this);
        project.getScreens().remove(screen);
        historyAction.postIfChanged(eventBus);

        if ("mainWindow".equals(screen.getId()) || "loginWindow".equals(screen.getId())) {
            updateWindowCaptions();
        }

        eventBus.post(new NewCommitEvent(
                messages.getMessage("LocalHistory.removeObject", "screen", screen.toString())));
    }


    /**
     * Button states depend on activeComponent, so they are recomputed only when a screen or
     * messages designer is entered or left.
     */
    @Override
    public void pageChanged(@Nullable Page component, @Nullable Page nextComponent) {
        // Set before updateButtonStates so that canEditItem sees the new page.
        activeComponent = nextComponent;
        if (component instanceof ScreenDesignPage || nextComponent instanceof ScreenDesignPage ||
                component instanceof MessagesDesignPage || nextComponent instanceof MessagesDesignPage) {
            updateButtonStates();
        }
        // Leaving a screen or messages designer repaints the tree, so item styles that depend on
        // isItemSelected are recomputed.
        if (component instanceof ScreenDesignPage || component instanceof MessagesDesignPage) {
            screensTree.markAsDirty();
        }
    }

    /**
     * Edit is enabled when canEditItem allows the selection. Remove also needs edit mode and a
     * non-messages item. Settings needs edit mode and either a screen, module or messages item, or
     * no selection while the current designer's screen has no unsaved changes.
     */
    final void updateButtonStates() {
        Object selectedItem = screensTree.getValue();
        boolean editButtonVisible = canEditItem(selectedItem);
        editButton.setEnabled(editButtonVisible);
        removeButton.setEnabled(!app.isReadOnlyMode() && !(selectedItem instanceof MessagesNode) && editButtonVisible);
        settingsButton.setEnabled(!app.isReadOnlyMode() && ((selectedItem instanceof ScreenNode) || (selectedItem instanceof Module)
                || (selectedItem instanceof MessagesNode) || selectedItem == null && currentScreen(true) != null));
    }

    @Nullable
    private Screen currentScreen(boolean requireSaved) {
        Page currentPage = pageNavigator.getPage();
        if (currentPage != null && (currentPage instanceof ScreenDesignPage)) {
            if (requireSaved && !((ScreenDesignPage) currentPage).notChanged()) {
                return null;
            } else {
                return ((ScreenDesignPage) currentPage).getScreen();
            }
        } else {
            return null;
        }
    }

    /**
     * A screens change rebuilds the tree and captions. A baseProjectsGroup change is handled only
     * otherwise, so an event that changes both skips the window-button update.
     */
    @Subscribe
    public void onProjectEvent(ProjectChangeEvent event) {
        Changes changeSet = event.getChanges();
        if (changeSet.isChanged("screens")) {
            app.accessSynchronously(new RefreshScreensRunnable(this));
        } else if (changeSet.isChanged("baseProjectsGroup")) {
            app.accessSynchronously(new UpdateWindowButtonsRunnable(this, changeSet));
        }
    }

    /**
     * Applying a screen designer can clear its unsaved state, and settings enablement depends on
     * that through currentScreen(true).
     */
    @Subscribe
    public void onViewEvent(ApplyNotificationEvent event) {
        if (event.getPage() instanceof ScreenDesignPage) {
            updateButtonStates();
        }
    }

    @Subscribe
    public void onRefreshEvent(ScreensLoadedEvent event) {
        app.accessSynchronously(new ReloadTreeRunnable(this));
    }

    /**
     * Only changes that move or rename the screen's node (id, reference, module) rebuild the tree.
     */
    @Subscribe
    public void onScreenPropertyChanged(ScreenChangeEvent event) {
        Changes changeSet = event.getChanges();
        if (changeSet.isChanged("id") || changeSet.isChanged("reference") || changeSet.isChanged("module")) {
            app.accessSynchronously(new ReloadTreeOnChangeRunnable(this));
        }
    }

    /**
     * Expands down to the first folder whose full name equals the event's package name without
     * selecting it; an unknown package changes nothing.
     */
    @Subscribe
    public void onFileChanged(ScreensNavigatorPositioningEvent event) {
        for (Object itemId : screensTree.getItemIds()) {
            if (itemId instanceof TreeNode && ((TreeNode) itemId).getFullName().equals(event.getPackageName())) {
                expandToItem(itemId);
                break;
            }
        }
    }

    /**
     * A screen is editable unless it has a broken ancestor or is the very instance open in the
     * active designer. A message pack is editable unless the active messages designer shows the
     * same path. Anything else, including null, is not editable.
     */
    final boolean canEditItem(Object item) {
        if (item instanceof ScreenNode) {
            Screen screen = ((ScreenNode) item).getScreen();
            return !screen.isBrokenAncestor() &&
                    !(activeComponent instanceof ScreenDesignPage && ((ScreenDesignPage) activeComponent).getScreen() == screen);
        } else if (item instanceof MessagesNode) {
            return !(activeComponent instanceof MessagesDesignPage) ||
                    !Objects.equals(((MessagesDesignPage) activeComponent).getMsgPackDir(), ((MessagesNode) item).getPath());
        }
        return false;
    }

    /**
     * Uses the same comparisons as canEditItem, identity for screens and path equality for message
     * packs, but returns true for the item being edited.
     */
    final boolean isItemSelected(Object item) {
        if (item instanceof ScreenNode && activeComponent instanceof ScreenDesignPage) {
            return ((ScreenNode) item).getScreen() == ((ScreenDesignPage) activeComponent).getScreen();
        } else if (item instanceof MessagesNode && activeComponent instanceof MessagesDesignPage) {
            return Objects.equals(((MessagesNode) item).getPath(), ((MessagesDesignPage) activeComponent).getMsgPackDir());

        } else {
            return false;
        }
    }
}
