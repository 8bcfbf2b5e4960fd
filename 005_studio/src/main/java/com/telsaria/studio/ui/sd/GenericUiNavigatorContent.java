/*
 * Builds and drives a navigator tree of a project's UI modules, showing template-based screens,
 * message packs and main menu configs grouped by module and package, and sends tree actions and
 * toolbar buttons to the matching designer page or to the IDE. ScreensContainer rebuilds the whole
 * tree model from the Project each time initContainer runs, and the wrapper classes give tree
 * items their equality, parent links and captions. Event-bus handlers re-run initContainer inside
 * app.accessSynchronously when screens, menus or module selection change. The currentPage field,
 * kept current by pageChanged, decides which items can be edited, which are styled as opened, and
 * which file the IDE button opens with nothing selected. The @PostConstruct start builds the tree
 * once, and the @PreDestroy stop unregisters the instance from the event engine.
 */
package com.telsaria.studio.ui.sd;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.DesktopModuleSelectionEvent;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.MenuConfigChangeEvent;
import com.telsaria.studio.common.events.MenuConfigLoadedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreensLoadedEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.events.WebModuleSelectionEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.md.MenuDesignPage;
import com.telsaria.studio.ui.msg.MessagesDesignPage;
import com.telsaria.studio.ui.screendesign.RemoveConfirmListener;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
import com.telsaria.studio.ui.util.PackageNode;
import com.telsaria.studio.ui.util.PackageNodes;
import com.telsaria.studio.ui.util.TreeHelper;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class GenericUiNavigatorContent extends AbstractNavigatorContent {

    private ScreenLoader screenLoader;
    private LocMessageLoader messageLoader;
    private MenuConfigLoader menuLoader;

    private ProjectState projectState;

    /**
     * Context action offered only for screens whose id is neither mainWindow nor loginWindow; it
     * posts a GoToEntityEvent for the entity named by the screen id's first dot-separated part.
     */
    private final Action goEntity;

    /**
     * Holds the link buttons that open the web and desktop menu designers; the web button is
     * inserted at index 0 and the desktop one appended, so web stays on the left when both exist.
     */
    private HorizontalLayout bottomLayout;
    private Button openWebMenuBtn;
    private Button openDesktopMenuBtn;

    /**
     * True only while start builds the first tree, so that build skips the automatic expansion of
     * second-level items that initContainer otherwise performs when nothing was expanded.
     */
    private boolean isStart;
    /**
     * Created disabled in createButtonsLayout and enabled only by onScreensLoaded, so the New
     * button does nothing until the first ScreensLoadedEvent arrives.
     */
    private StudioButton newBtn;


    public GenericUiNavigatorContent(Project project, App app, PageContainer pageContainer, EventEngine eventEngine,
                                     ScreenLoader screenLoader, LocMessageLoader messageLoader,
                                     MenuConfigLoader menuLoader, Messages messages, IdeIntegration ide, ProjectState projectState) {
        super(project, app, pageContainer, eventEngine, messages, ide);
        this.screenLoader = screenLoader;
        this.messageLoader = messageLoader;
        this.menuLoader = menuLoader;
        this.projectState = projectState;
        // doHandleAction matches actions with equals, so this single instance must be both the one
        // getTreeActions hands out and the one compared later.
        goEntity = new Action(messages.get("GenericUiNavigatorContent.goEntity"));

        DebugIdHelper.setDebugId(tree, "treeScreenNavigator");
        DebugIdHelper.setDebugId(editBtn, "editScreenBtn");
        DebugIdHelper.setDebugId(removeBtn, "SCREEN_NAVIGATOR_REMOVE_BTN");

        // The generator reads currentPage through isOpened, which is why pageChanged marks the
        // tree dirty when a designer page is entered or left.
        tree.setItemStyleGenerator(new ScreensTreeStyleGenerator());
        // The bottom layout starts empty; its menu buttons appear only when a menu-config or
        // module-selection event calls checkWebButton or checkDesktopButton.
        createBottomLayout();
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        // Extends the inherited button bar; inserting newBtn at index 0 puts it before the
        // inherited buttons.
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        newBtn = new StudioButton(messages.get(Messages.Common.NEW));
        newBtn.addStyleName("borderless");
        newBtn.setIcon(StudioMoon.ADD);
        // The click passes the current tree selection, which may be null; openTemplateDesigner
        // then falls back to the project's web, desktop or gui module. The intersection cast makes
        // the lambda Serializable, as Vaadin listeners kept in the session need to be.
        newBtn.addClickListener((Button.ClickListener & Serializable) event -> openTemplateDesigner(tree.getValue()));
        newBtn.setEnabled(false);
        buttonsLayout.addComponent(newBtn, 0);

        return buttonsLayout;
    }

    private void createBottomLayout() {
        bottomLayout = new HorizontalLayout();
        addComponent(bottomLayout);
    }

    /**
     * Removes the previous web button before deciding again, so repeated events never add a second
     * copy; if the web module or its menu config is gone, the old button is removed and none is
     * added.
     */
    private void checkWebButton() {
        if (openWebMenuBtn != null) {
            bottomLayout.removeComponent(openWebMenuBtn);
        }
        Module.Web web = project.getModuleOrNull(Module.Web.class);
        if (web != null && web.getMenuConfig() != null) {
            openWebMenuBtn = createOpenMenuButton(web, messages.get("GenericUiNavigatorContent.openWebMenu"));
            bottomLayout.addComponent(openWebMenuBtn, 0);
        }
    }

    /**
     * Same replace-then-recreate rule as checkWebButton, but the desktop button is appended at the
     * end of the bottom layout.
     */
    private void checkDesktopButton() {
        if (openDesktopMenuBtn != null) {
            bottomLayout.removeComponent(openDesktopMenuBtn);
        }
        Module.Desktop desktop = project.getModuleOrNull(Module.Desktop.class);
        if (desktop != null && desktop.getMenuConfig() != null) {
            openDesktopMenuBtn = createOpenMenuButton(desktop, messages.get("GenericUiNavigatorContent.openDesktopMenu"));
            bottomLayout.addComponent(openDesktopMenuBtn);
        }
    }

    /**
     * The wrapper is looked up at click time through getWrapper, so the click uses the module's
     * current menu config; the designer opens only when isEditEnabled says this module's menu is
     * not already the current page.
     */
    private Button createOpenMenuButton(Module module, String caption) {
        Button openMenuBtn = new StudioButton();
        openMenuBtn.setCaption(caption);
        openMenuBtn.setStyleName("link");
        openMenuBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            MenuWrapper menuWrapper = (MenuWrapper) getWrapper(module.getMenuConfig());
            if (isEditEnabled(menuWrapper)) {
                openMenuDesigner(module);
            }
        });
        return openMenuBtn;
    }

    /**
     * Derives the target module and a dotted package name from the selected item, then opens the
     * template browser for them. Each selection type supplies both values differently; with no
     * usable selection the project's UI client kind decides, and a project with none of them
     * throws IllegalStateException.
     */
    public void openTemplateDesigner(Object value) {
        Module module;
        String packageName;
        if (value instanceof Module) {
            module = (Module) value;
            packageName = project.getRootPackage() + "." + module.getName();

        } else if (value instanceof PackageNode) {
            //noinspection unchecked
            ScreensContainer screensContainer = (ScreensContainer) tree.getContainerDataSource();
            Object item = screensContainer.getParent(value);
            while (screensContainer.getParent(item) != null) {
                item = screensContainer.getParent(item);
            }
            module = (Module) item;
            //noinspection unchecked
            PackageNode<Screen> node = (PackageNode) value;
            packageName = node.getFullName();

        } else if (value instanceof ScreenWrapper) {
            Screen selected = ((ScreenWrapper) value).getScreen();
            // The package is the folder part of the screen reference, e.g.
            // "com/acme/web/order/order-edit.xml" gives "com/acme/web/order", which the steps
            // below turn into "com.acme.web.order"; a reference with no folder gives an empty
            // package.
            Path path = Paths.get(selected.getReference()).getParent();
            module = selected.getModule();
            packageName = (path == null) ? "" : StudioFiles.toUnix(path.toString());

        } else if (value instanceof MessagesWrapper) {
            MessagesWrapper mw = (MessagesWrapper) value;
            module = mw.getModule();
            packageName = mw.getPackageName();

        } else if (project.isWebClient()) {
            module = project.getModule(Module.Web.class);
            packageName = project.getRootPackage() + "." + "web";

        } else if (project.isDesktopClient()) {
            module = project.getModule(Module.Desktop.class);
            packageName = project.getRootPackage() + "." + "desktop";

        } else if (project.isGui()) {
            module = project.getModule(Module.Gui.class);
            packageName = project.getRootPackage() + "." + "gui";
        } else {
            throw new IllegalStateException("No UI modules in the project");
        }

        // The leading slash is dropped first so "/com/acme" becomes "com.acme" rather than
        // ".com.acme" after the replacement below.
        if (StringUtils.startsWith(packageName, "/")) {
            packageName = packageName.substring(1);
        }
        packageName = StringUtils.replaceChars(packageName, '/', '.');

        // Only a package equal to the module's base package, e.g. "com.acme.web" for a module
        // named "web", is passed through ScreenDesignHelper.addDefaultParentPackage; deeper
        // packages are used as they stand.
        if (Objects.equals(packageName, project.getRootPackage() + "." + module.getName())) {
            packageName = ScreenDesignHelper.addDefaultParentPackage(project, packageName);
        }

        // activate receives the module and package with its last two arguments null, and the same
        // bean is then opened as the current page.
        ScreenTemplateBrowse templateBrowse = app.getBean(ScreenTemplateBrowse.class);
        templateBrowse.activate(module, packageName, null, null);
        pageContainer.openPage(templateBrowse);
    }

    @PostConstruct
    public void start() {
        // The reset sits in finally so an exception from initContainer cannot leave isStart true
        // and make every later rebuild skip its automatic expansion.
        app.accessSynchronously(() -> {
            isStart = true;
            try {
                initContainer();
            } finally {
                isStart = false;
            }
        });
    }

    @Subscribe
    public void onScreensLoaded(ScreensLoadedEvent event) {
        // From the first ScreensLoadedEvent on, the New button is usable; before it, the button
        // stays disabled as created.
        app.accessSynchronously(this::initContainer);
        newBtn.setEnabled(true);
    }

    @Override
    protected List<Action> getTreeActions(Object target) {
        List<Action> actions = new ArrayList<>();
        boolean isScreenWrapper = target instanceof ScreenWrapper;
        boolean isMessagesWrapper = target instanceof MessagesWrapper;
        boolean isMainMenu = target instanceof MenuWrapper;
        if (isScreenWrapper || isMessagesWrapper || isMainMenu)
            actions.add(editAction);

        if (!app.isReadOnlyMode()) {
            if (isScreenWrapper)
                actions.add(removeAction);
            if (isScreenWrapper || target instanceof Module || isMessagesWrapper || isMainMenu)
                actions.add(ideAction);
        }
        if (isScreenWrapper) {
            String screenId = ((ScreenWrapper) target).getScreen().getId();
            // The screen id must be non-null here; the two window screens are excluded from the
            // entity jump.
            if (!screenId.equals("mainWindow") && !screenId.equals("loginWindow")) {
                actions.add(goEntity);
            }
            // Index 1 is always valid here because edit was added first for every screen wrapper.
            actions.add(1, copyAction);
        }
        return actions;
    }

    @Override
    protected void doHandleAction(Action action, Object target) {
        if (action.equals(editAction)) {
            if (isEditEnabled(target)) {
                openDesigner(false, target);
            }

        } else if (action.equals(copyAction)) {
            copy(target);

        } else if (action.equals(removeAction)) {
            if (isEditEnabled(target)) {
                remove(target);
            } else {
                app.showWrapNotification(messages.get("GenericUiNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(ideAction)) {
            openInIDE(target);

        } else if (action.equals(goEntity)) {
            openAndSelectEntityDesigner(target);
        }
    }

    private void openMessagesDesigner(Object value) {
        if (value instanceof MessagesWrapper) {
            Path path = ((MessagesWrapper) value).getPath();
            designMessages(path);
        }
    }

    /**
     * A null path is ignored; otherwise the messages designer bean gets the pack directory before
     * it is opened as a page.
     */
    public void designMessages(Path path) {
        if (path != null) {
            MessagesDesignPage page = app.getBean(MessagesDesignPage.class);
            page.setMsgPackDir(path);
            pageContainer.openPage(page);
        }
    }

    /**
     * The entity name is the screen id up to its first dot, e.g. id "Order.edit" looks up "Order"
     * in project.getEntities(); when none matches, a notification is shown instead of posting
     * GoToEntityEvent.
     */
    private void openAndSelectEntityDesigner(Object target) {
        Screen screen = ((ScreenWrapper) target).getScreen();
        String[] splitId = screen.getId().split("\\.");
        Entity entity = EntityDesignHelper.findByName(project.getEntities(), splitId[0]);
        if (entity != null) {
            eventEngine.post(new GoToEntityEvent(entity));
        } else {
            app.showWrapNotification(messages.get("GenericUiNavigatorContent.entityNotFound"));
        }
    }

    /**
     * Expands every ancestor before setting the value so the selected item is visible in the tree.
     */
    public void selectScreen(Screen screen) {
        Object screenWrapper = getWrapper(screen);
        TreeHelper.expandItemsRecursivelyUp(tree, screenWrapper);
        tree.setValue(screenWrapper);
    }

    /**
     * Returns false when no message item in the tree has an equal path; only items already in the
     * current container are searched.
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

    private void selectMenu(MenuWrapper menuWrapper) {
        TreeHelper.expandItemsRecursivelyUp(tree, menuWrapper);
        tree.setValue(menuWrapper);
    }

    @Nullable
    private Object getMessageWrapper(Path msgPath) {
        // Linear scan over all tree items; Path equality decides the match, so the given path must
        // be built the same way as the wrapper's.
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

    /**
     * Keeps the user's expanded items across a rebuild: it records them from the old container,
     * installs a fresh one and expands the same ids again. This relies on item equality between
     * old and new objects; ScreenWrapper compares by screen and MessagesWrapper by path, so newly
     * built wrappers match the recorded ones.
     */
    @Override
    protected void initContainer() {
        List<Object> expanded = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            //noinspection unchecked
            for (Object itemId : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(itemId)) {
                    expanded.add(itemId);
                }
            }
        }
        setTreeContainer();
        // When nothing was expanded, including the first load, and this is not the start build,
        // the children of every root item are expanded, e.g. with two modules each module's
        // top-level packages open.
        if (!expanded.isEmpty()) {
            for (Object itemId : expanded) {
                tree.expandItem(itemId);
            }

        } else if (!isStart) {
            //noinspection unchecked
            for (Object itemId : tree.rootItemIds()) {
                for (Object childId : tree.getChildren(itemId)) {
                    expandTreeItem(childId);
                }
            }
        }
    }

    @Override
    protected void setTreeContainer() {
        // A fresh container is built from the project on every call; nothing from the previous
        // container is reused.
        ScreensContainer screensContainer = new ScreensContainer(project, messageLoader);
        tree.setContainerDataSource(screensContainer);
    }

    /**
     * A null value shows a "no selection" notification, and nothing opens until the project's
     * entities are loaded; the value must otherwise be a ScreenWrapper because it is cast without
     * a check.
     */
    public void openEditScreenDesigner(@Nullable Object value) {
        if (value == null) {
            app.showWrapNotification(messages.get("GenericUiNavigatorContent.noSelection"));
            return;
        }
        if (!projectState.checkEntitiesLoaded(true)) {
            return;
        }
        Screen screen = ((ScreenWrapper) value).getScreen();
        designScreen(screen);
    }

    /**
     * screenLoader.load runs before setScreen, so the page receives the screen after loading; the
     * third setScreen argument is true only for screens that have an ancestor screen.
     */
    public void designScreen(Screen screen) {
        if (screen != null) {
            ScreenDesignPage page = app.getBean(ScreenDesignPage.class);
            screenLoader.load(screen);
            //noinspection ConstantConditions
            page.setScreen(screen, false, (screen.getAncestorScreen() != null));
            pageContainer.openPage(page);
        }
    }

    @Override
    protected void openDesigner(boolean toCreate, Object value) {
        if (value instanceof ScreenWrapper) {
            openEditScreenDesigner(value);
        } else if (value instanceof MessagesWrapper) {
            openMessagesDesigner(value);
        } else if (value instanceof MenuWrapper) {
            openMenuDesigner(((MenuWrapper) value).getMenuConfig().getModule());
        }
    }


    @Override
    protected void openInIDE(Object value) {
        // With onlyExists true, a new unsaved screen counts as no screen, so with a null value the
        // other branches are tried instead.
        Screen openedScreen = getOpenedSource(true);
        if (value instanceof ScreenWrapper || (value == null && openedScreen != null)) {
            Screen screen = value == null ? openedScreen : ((ScreenWrapper) value).getScreen();
            if (!openEditedScreenInIde(screen)) {
                ide.open(screen.getModule().getReferencePath(screen.getReference()), 0);
            }
        } else if (value instanceof Module) {
            ScreenConfig screenConfig = ((Module) value).getScreenConfig();
            ide.open(screenConfig.getRealPath(), 0);
        } else if (value instanceof MessagesWrapper ||
                (value == null && currentPage instanceof MessagesDesignPage)) {

            Path path = value != null ? ((MessagesWrapper) value).getPath() : ((MessagesDesignPage) currentPage).getMsgPackDir();
            if (!openEditedMsgPackInIde(path)) {
                // The opened file is the default properties file inside the pack directory.
                ide.open(path.resolve(Messages.getDefaultMsgProperties()), 0);
            }
        } else if (value instanceof MenuWrapper || (value == null && currentPage instanceof MenuDesignPage)) {
            MenuConfig menuConfig = (value != null ? ((MenuWrapper) value).getMenuConfig() : ((MenuDesignPage) currentPage).getModule().getMenuConfig());
            if (!openEditedMenuConfigInIde(menuConfig)) {
                ide.open(menuConfig.getRealPath(), 0);
            }
        }
    }

    /**
     * Matches the open screen by identity, not equals, so only the exact Screen object shown in
     * the designer counts.
     */
    private boolean openEditedScreenInIde(Screen screen) {
        if (currentPage instanceof ScreenDesignPage && ((ScreenDesignPage) currentPage).getScreen() == screen) {
            ((ScreenDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    /**
     * The pack directories are compared with Objects.equals, so the path must be built the same
     * way as the page's.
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

    /**
     * Like openEditedScreenInIde, the menu config is matched by identity against the open page's
     * module config.
     */
    private boolean openEditedMenuConfigInIde(MenuConfig menuConfig) {
        if (currentPage instanceof MenuDesignPage && ((MenuDesignPage) currentPage).getModule().getMenuConfig() == menuConfig) {
            ((MenuDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    /**
     * Does nothing until the entities are loaded. The menu is loaded before the page gets the
     * module; the page is opened only when setModule returns true, yet the tree selection moves to
     * the module's menu item in both cases.
     */
    public void openMenuDesigner(Module module) {
        if (!projectState.checkEntitiesLoaded(true)) {
            return;
        }
        menuLoader.load(module);
        MenuDesignPage page = app.getBean(MenuDesignPage.class);
        if (page.setModule(module)) {
            pageContainer.openPage(page);
        }
        MenuWrapper menuWrapper = (MenuWrapper) getWrapper(module.getMenuConfig());
        selectMenu(menuWrapper);
    }

    @Override
    protected void remove(Object value) {
        if (!(value instanceof ScreenWrapper)) {
            return;
        }
        final Screen screen = ((ScreenWrapper) value).getScreen();
        app.showConfirmDialog(
                messages.format("GenericUiNavigatorContent.removeConfirm", screen.getId()),
                new RemoveConfirmListener(this, screen));
    }

    /**
     * Builds an unsaved copy and opens it in the designer; it is not added to the project's screen
     * list here. Example: id "Order.edit" with reference "com/acme/web/order/order-edit.xml" and
     * no screen "Order.edit.copy" gives id "Order.edit.copy" and reference
     * "com/acme/web/order/order-edit-copy.xml"; if that id is taken, the suffix becomes "copy1". A
     * screen with an ancestor keeps its id and only its reference changes.
     */
    private void copy(Object value) {
        if (!(value instanceof ScreenWrapper)) {
            return;
        }

        Screen sourceScreen = ((ScreenWrapper) value).getScreen();
        boolean sameId = sourceScreen.getAncestorScreen() != null;
        Screen screen = new Screen().copyFrom(sourceScreen);
        String reference = sourceScreen.getReference();
        String suffix = generateCopySuffix(sourceScreen.getId());
        String id = sameId ? sourceScreen.getId() : (sourceScreen.getId() + "." + suffix);
        // A reference without ".xml" just gets "-" plus the suffix appended.
        if (reference.endsWith(".xml")) {
            reference = reference.replace(".xml", "-" + suffix + ".xml");
        } else {
            reference = reference + "-" + suffix;
        }
        screen.setReference(reference);
        screen.setId(id);

        ScreenDesignPage page = app.getBean(ScreenDesignPage.class);
        page.setScreen(screen, true, sameId);
        pageContainer.openPage(page);
    }

    /**
     * Tries "copy", then "copy1", "copy2" and so on until sourceId plus "." plus the suffix
     * matches no project screen id; only ids are checked, not references.
     */
    private String generateCopySuffix(String sourceId) {
        String suffix = "copy";
        int i = 1;
        while (idIsUsed(sourceId + "." + suffix)) {
            suffix = "copy" + i++;
        }
        return suffix;
    }

    /**
     * Linear scan of every project screen; the given id is non-null, while screens with a null id
     * simply never match.
     */
    private boolean idIsUsed(String id) {
        for (Screen s : project.getScreens()) {
            if (id.equals(s.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters: ScreenRemoveEvent is posted while the screen is still in the list, and
     * the ProjectChangeEvent is created before the removal and posted only after it through
     * postIfChanged. The project comes from the screen's module rather than the field. When the
     * posted changes include "screens", onProjectChange rebuilds the tree.
     */
    public void removeScreen(Screen screen) {
        eventEngine.post(new ScreenRemoveEvent(screen, this));
        Project project = screen.getModule().getProject();
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getScreens().remove(screen);
        projectChangeEvent.postIfChanged(eventEngine);
        eventEngine.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", "screen", screen.toString())));
    }

    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        currentPage = currPage;
        boolean designerEnteredOrLeft = prevPage instanceof ScreenDesignPage || currPage instanceof ScreenDesignPage
                || prevPage instanceof MessagesDesignPage || currPage instanceof MessagesDesignPage
                || prevPage instanceof MenuDesignPage || currPage instanceof MenuDesignPage;
        if (designerEnteredOrLeft) {
            updateButtons();
        }
        // Item styles depend on currentPage through isOpened. The tree is therefore repainted on
        // the first page and whenever a designer page is entered or left.
        if (prevPage == null || designerEnteredOrLeft) {
            tree.markAsDirty();
        }
    }

    @Override
    protected void updateButtons() {
        Object value = tree.getValue();
        boolean enableEdit = isEditEnabled(value);
        editBtn.setEnabled(enableEdit);
        removeBtn.setEnabled(!app.isReadOnlyMode() && enableEdit && !(value instanceof MessagesWrapper) && !(value instanceof MenuWrapper));
        ideBtn.setEnabled(!app.isReadOnlyMode() && ((value instanceof AbstractWrapper) || value instanceof Module ||
                (value == null && (getOpenedSource(true) != null ||
                        currentPage instanceof MenuDesignPage || currentPage instanceof MessagesDesignPage))));
    }

    @Nullable
    @Override
    protected Screen getOpenedSource(boolean onlyExists) {
        Page page = pageContainer.getPage();
        if (page != null && page instanceof ScreenDesignPage) {
            if (onlyExists && ((ScreenDesignPage) page).isNew())
                return null;
            else
                return ((ScreenDesignPage) page).getScreen();
        }
        return null;
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        if (changes.isChanged("screens")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onApplyNotification(ApplyNotificationEvent event) {
        if (event.getPage() instanceof ScreenDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onMenuConfigLoaded(MenuConfigLoadedEvent event) {
        app.accessSynchronously(() -> {
            initContainer();

            if (event.getModule() instanceof Module.Web)
                checkWebButton();
            else if (event.getModule() instanceof Module.Desktop)
                checkDesktopButton();
        });
    }

    @Subscribe
    public void onWebModuleSelection(WebModuleSelectionEvent event) {
        app.accessSynchronously(() -> {
            initContainer();
            checkWebButton();
        });
    }

    @Subscribe
    public void onDesktopModuleSelection(DesktopModuleSelectionEvent event) {
        app.accessSynchronously(() -> {
            initContainer();
            checkDesktopButton();
        });
    }

    @Subscribe
    public void onScreenChange(ScreenChangeEvent event) {
        Changes changes = event.getChanges();
        if (changes.isChanged("id") || changes.isChanged("reference") || changes.isChanged("module")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onNavigatorPositioning(ScreensNavigatorPositioningEvent event) {
        if (event.getScreen() == null) {
            //noinspection unchecked
            for (Object itemId : tree.getItemIds()) {
                if (itemId instanceof PackageNode && ((PackageNode) itemId).getFullName().equals(event.getPackageName())) {
                    expandTreeItem(itemId);
                    break;
                }
            }
        } else {
            selectScreen(event.getScreen());
        }
    }


    @Subscribe
    public void onMenuConfigChange(MenuConfigChangeEvent event) {
        if (event.getChanges().isChanged("xml")) {
            app.accessSynchronously((this::initContainer));
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected boolean isEditEnabled(Object target) {
        if (target instanceof ScreenWrapper) {
            Screen targetScreen = ((ScreenWrapper) target).getScreen();
            return !targetScreen.isBrokenAncestor()
                    && (!(currentPage instanceof ScreenDesignPage)
                    || ((ScreenDesignPage) currentPage).getScreen() != targetScreen);

        } else if (target instanceof MessagesWrapper) {
            return !(currentPage instanceof MessagesDesignPage)
                    || !Objects.equals(((MessagesDesignPage) currentPage).getMsgPackDir(), ((MessagesWrapper) target).getPath());

        } else if (target instanceof MenuWrapper) {
            return !(currentPage instanceof MenuDesignPage)
                    || ((MenuDesignPage) currentPage).getModule() != ((MenuWrapper) target).menuConfig.getModule();
        }
        return false;
    }

    private Path getMainMessagePackPath(Module module) {
        String mainMessagePack = messageLoader.getMainMessagePack(module);
        return module.getClassPath(mainMessagePack, "");
    }

    /**
     * Snapshot of the project's navigable files, keyed by module and sorted by module description.
     * Because the TreeMap compares descriptions only, two modules with the same description share
     * one entry and the later put replaces the earlier.
     */
    private static class ScreensContainer extends AbstractNavigatorContainer {

        //Module -> PackageNodes
        private Map<Module, PackageNodes<SourceFile>> roots = new TreeMap<>(Comparator.comparing(Module::getDescription));

        private ScreensContainer(Project project, LocMessageLoader messageLoader) {

            // Every module that has any screen gets a list, but only screens based on a template
            // are put into it.
            Map<Module, List<Screen>> moduleScreens = new HashMap<>();
            for (Screen screen : project.getScreens()) {
                List<Screen> screens = moduleScreens.get(screen.getModule());
                if (screens == null) {
                    screens = new ArrayList<>();
                    moduleScreens.put(screen.getModule(), screens);
                }
                if (screen.isBasedOnTemplate()) {
                    screens.add(screen);
                }
            }

            // Modules without a screen config get no entry and never appear in the tree.
            for (Module module : project.getModules()) {
                if (module.getScreenConfig() == null) {
                    continue;
                }

                //Sorted set with comparator which puts Screens before other source files
                TreeSet<SourceFile> files = new TreeSet<>(new SourceFilesComparator());

                List<Screen> screenList = moduleScreens.get(module);
                if (screenList == null) {
                    screenList = new ArrayList<>();
                }

                // Each listed screen with a non-blank messages pack adds a message file for that
                // pack. The TreeSet decides duplicates with its comparator, so several screens
                // sharing one pack yield a single entry.
                screenList.stream()
                        .filter(screen -> StringUtils.isNotBlank(screen.getMessagesPack()))
                        .forEach(screen -> {
                            String packageName = screen.getMessagesPack();
                            Path path = Messages.getDefaultPropertiesPath(module, packageName);

                            if (packageName != null && path != null) {
                                files.add(new MessagesSourceFile(module, path, packageName, false));
                            }
                        });
                files.addAll(screenList);

                // Only web and desktop modules contribute a menu config entry.
                if (module instanceof Module.Web || module instanceof Module.Desktop) {
                    if (module.getMenuConfig() != null) {
                        files.add(module.getMenuConfig());
                    }
                }

                // The main pack is added last; if a screen's pack already has the same reference,
                // the comparator treats them as equal and this main entry is not added, leaving
                // the non-main one.
                String mainMessagePack = messageLoader.getMainMessagePack(module);
                if (mainMessagePack != null) {
                    Path path = Messages.getDefaultPropertiesPath(module, mainMessagePack);
                    MessagesSourceFile messagesSourceFile = new MessagesSourceFile(module, path, mainMessagePack, true);
                    files.add(messagesSourceFile);
                }

                PackageNodes<SourceFile> packageNodes = new PackageNodes<>(files, true, true, module);
                roots.put(module, packageNodes);
            }
        }

        /**
         * Returns the top-level package nodes followed by menu wrappers for menu configs that sit
         * outside any package; those wrappers get a null package node, so getParent returns null
         * for them.
         */
        private Collection<?> allRoots(PackageNodes<SourceFile> packageNodes) {
            List<Object> allRoots = new ArrayList<>(packageNodes.getRoots());
            allRoots.addAll(packageNodes.getRootFiles()
                    .stream()
                    .filter(sourceFile -> sourceFile instanceof MenuConfig)
                    .map(sourceFile -> new MenuWrapper((MenuConfig) sourceFile, null))
                    .collect(Collectors.toList()));
            return allRoots;
        }

        @Override
        public Collection<?> getChildren(Object itemId) {
            if (itemId instanceof Module) {
                PackageNodes<SourceFile> packageNodes = roots.get(itemId);
                return allRoots(packageNodes);
            }

            if (itemId instanceof PackageNode) {

                //noinspection unchecked
                PackageNode<SourceFile> packageNode = (PackageNode) itemId;
                List<PackageNode<SourceFile>> nodes = new ArrayList<>(packageNode.getNodes());
                Collections.sort(nodes);

                List<SourceFile> files = new ArrayList<>(packageNode.getFiles());

                List list = new ArrayList<>(nodes);
                for (SourceFile file : files) {
                    if (file instanceof Screen) {
                        list.add(new ScreenWrapper((Screen) file, packageNode));
                        continue;
                    }
                    if (file instanceof MessagesSourceFile) {
                        MessagesSourceFile messages = (MessagesSourceFile) file;
                        list.add(new MessagesWrapper(messages.getPath(), packageNode, messages.getModule(), messages.isMain()));
                        continue;
                    }
                    if (file instanceof MenuConfig) {
                        list.add(new MenuWrapper((MenuConfig) file, packageNode));
                    }
                }
                //noinspection unchecked
                return list;
            }
            return Collections.emptyList();
        }

        /**
         * Package nodes return their parent or, at the top, their root parent; wrappers return
         * their package node, which is null for root-level menus; modules and anything else return
         * null.
         */
        public Object getParent(Object itemId) {
            if (itemId instanceof PackageNode) {
                //noinspection unchecked
                PackageNode<SourceFile> parentNode = ((PackageNode) itemId).getParent();
                if (parentNode != null) {
                    return parentNode;
                }
                return ((PackageNode) itemId).getRootParent();
            }

            if (itemId instanceof AbstractWrapper) {
                return ((AbstractWrapper) itemId).getPackageNode();
            }
            return null;
        }

        @Override
        public Collection<?> rootItemIds() {

            List<Module> modules = roots.keySet().stream().filter(module -> {
                //noinspection unchecked
                PackageNodes<SourceFile> packageNodes = roots.get(module);
                return !packageNodes.getRoots().isEmpty();

            }).collect(Collectors.toList());

            if (modules.size() == 1) {
                PackageNodes<SourceFile> packageNodes = roots.get(modules.get(0));
                //noinspection unchecked
                return allRoots(packageNodes);
            }

            return modules;
        }

        /**
         * The three wrapper types are leaves; package nodes, modules and any other item may have
         * children.
         */
        public boolean areChildrenAllowed(Object itemId) {
            if (itemId instanceof PackageNode)
                return true;
            if ((itemId instanceof ScreenWrapper) || (itemId instanceof MessagesWrapper) || (itemId instanceof MenuWrapper))
                return false;
            return true;
        }

        /**
         * Only modules count as roots, even when rootItemIds returns package nodes for a
         * single-module project.
         */
        public boolean isRoot(Object itemId) {
            return itemId instanceof Module;
        }

        @Override
        public boolean hasChildren(Object itemId) {
            return (itemId instanceof Module) || (itemId instanceof PackageNode);
        }
    }

    /**
     * Identity is the pack path alone; module and isMain take no part in equals or hashCode. A
     * null source object is passed to the superclass.
     */
    private static class MessagesWrapper extends AbstractWrapper {
        private Path path;
        private Module module;
        private boolean isMain;

        public MessagesWrapper(Path path, PackageNode<SourceFile> packageNode, Module module, boolean isMain) {
            super(null, packageNode);
            this.module = module;
            this.path = path;
            this.isMain = isMain;
        }

        public Path getPath() {
            return path;
        }

        public Module getModule() {
            return module;
        }

        /**
         * Joins the pack directory with the default properties file name.
         */
        public Path getDefaultPath() {
            return Paths.get(path.toString(), Messages.getDefaultMsgProperties());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            MessagesWrapper that = (MessagesWrapper) obj;

            if (!path.equals(that.getPath())) return false;

            return true;
        }


        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            String name = Messages.getDefaultMsgProperties();
            if (isMain) {
                name += " : main message pack";
            }
            return name;
        }
    }

    /**
     * Equality is that of the wrapped screen, so a wrapper built on a later rebuild equals an
     * earlier one for the same screen.
     */
    private static class ScreenWrapper extends AbstractWrapper {
        private Screen screen;

        private ScreenWrapper(Screen screen, PackageNode<SourceFile> packageNode) {
            super(screen, packageNode);
            this.screen = screen;
        }

        public Screen getScreen() {
            return screen;
        }

        @Override
        public String toString() {
            return screen.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScreenWrapper that = (ScreenWrapper) o;

            if (!screen.equals(that.screen)) return false;

            return true;
        }
    }

    private static class MenuWrapper extends AbstractWrapper {

        /**
         * Package-private so isEditEnabled and isOpened can read it directly.
         */
        MenuConfig menuConfig;

        private MenuWrapper(MenuConfig menuConfig, PackageNode packageNode) {
            super(menuConfig, packageNode);
            this.menuConfig = menuConfig;
        }

        private MenuConfig getMenuConfig() {
            return menuConfig;
        }

        @Override
        public String toString() {
            String menuReference = menuConfig.getReference();
            String fileName = StringUtils.substringAfterLast(menuReference, "/");
            if (StringUtils.isBlank(fileName)) {
                fileName = Strings.nullToEmpty(menuReference);
            }
            String name = menuConfig.getModule() instanceof Module.Web ? " : web menu" : " : desktop menu";
            return fileName + name;
        }
    }

    /**
     * Screens and menus share the "screen" style, and either adds "opened-in-designer" when
     * isOpened is true. Modules with no children get "childless"; modules with children and
     * unknown items get an empty style.
     */
    private class ScreensTreeStyleGenerator implements Tree.ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {
            if (itemId instanceof ScreenWrapper)
                return isOpened(itemId) ? "screen opened-in-designer" : "screen";
            if (itemId instanceof PackageNode)
                return "package";
            if (itemId instanceof Module) {
                if (tree.getChildren(itemId).size() == 0) {
                    return "childless";
                }
            }
            if (itemId instanceof MessagesWrapper)
                return isOpened(itemId) ? "messages opened-in-designer" : "messages";
            if (itemId instanceof MenuWrapper)
                return isOpened(itemId) ? "screen opened-in-designer" : "screen";
            return "";
        }
    }

    /**
     * Screens match the open designer by identity, messages by path equality, menus by equals on
     * their modules; any other combination of item and page is not opened.
     */
    private boolean isOpened(Object itemId) {
        if (itemId instanceof ScreenWrapper && (currentPage instanceof ScreenDesignPage)) {
            Screen wrapperScreen = ((ScreenWrapper) itemId).getScreen();
            return wrapperScreen == ((ScreenDesignPage) currentPage).getScreen();
        } else if (itemId instanceof MessagesWrapper && (currentPage instanceof MessagesDesignPage)) {
            Path wrapperPath = ((MessagesWrapper) itemId).getPath();
            return Objects.equals(wrapperPath, ((MessagesDesignPage) currentPage).getMsgPackDir());
        } else if (itemId instanceof MenuWrapper && (currentPage instanceof MenuDesignPage)){
            MenuWrapper menuWrapper = (MenuWrapper) itemId;
            return ((MenuDesignPage) currentPage).getModule().equals(menuWrapper.menuConfig.getModule());
        }
        return false;
    }

    /**
     * Message-pack entry for the tree's file set. The reference turns the dotted package into a
     * folder path, e.g. "com.acme.web" gives "com/acme/web/" followed by the default properties
     * file name; the TreeSet orders and deduplicates these by that reference, while equals and
     * hashCode use path and module.
     */
    private static class MessagesSourceFile implements SourceFile {
        private Module module;
        private Path path;
        private boolean isMain;
        private String reference;

        private MessagesSourceFile(Module module, Path path, String packageName, boolean isMain) {
            this.module = module;
            this.path = path;
            this.isMain = isMain;
            reference = packageName.replaceAll("\\.", "/") + "/" + Messages.getDefaultMsgProperties();
        }

        public Module getModule() {
            return module;
        }

        public boolean isMain() {
            return isMain;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public String getReference() {
            return reference;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessagesSourceFile that = (MessagesSourceFile) o;

            if (path != null ? !path.equals(that.path) : that.path != null) return false;
            return module != null ? module.equals(that.module) : that.module == null;

        }

        @Override
        public int hashCode() {
            int result = path != null ? path.hashCode() : 0;
            result = 31 * result + (module != null ? module.hashCode() : 0);
            return result;
        }
    }

    /**
     * Orders screens first using their own compareTo, then other source files such as menu configs
     * by reference, then message files by reference. Example: {messages, menu, screenB, screenA}
     * sorts as screenA, screenB, menu, messages. Only same-kind files with equal keys compare as
     * 0, and the TreeSet drops such duplicates.
     */
    private static class SourceFilesComparator implements Comparator<SourceFile> {
        @Override
        public int compare(SourceFile o1, SourceFile o2) {
            if (o1 instanceof Screen) {
                if (o2 instanceof Screen) {
                    return ((Screen) o1).compareTo(((Screen) o2));
                }
                return -1;
            }
            if (o1 instanceof MessagesSourceFile) {
                if (o2 instanceof MessagesSourceFile) {
                    return o1.getReference().compareTo(o2.getReference());
                }
                return 1;
            }
            if (o2 instanceof Screen) {
                return 1;
            }
            if (o2 instanceof MessagesSourceFile) {
                return -1;
            }
            return o1.getReference().compareTo(o2.getReference());
        }
    }
}
