/*
 * Edits one web or desktop module's menu configuration as a drag-and-drop tree, with a properties
 * form for the selected entry. initModule chooses the web or desktop side, copies the module's
 * config into a working copy and builds the page. It then starts in single or composite mode
 * according to how many menu files the module's cuba.menuConfig property lists. rebuildTree
 * mirrors the working root as MenuNode objects, and in composite mode it adds greyed-out items
 * parsed from the menu files of other project components. addMenuItem, moveNode and moveItem
 * change the MenuNode tree and the MenuItem model together. saveChanges writes the working copy
 * back and rewrites the property when the mode changed, and canClose compares the working copy
 * with the last saved state.
 */
package com.telsaria.studio.ui.menudesign;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.config.ConfigProvider;
import com.telsaria.studio.backend.config.DesktopModuleConfigs;
import com.telsaria.studio.backend.config.WebModuleConfigs;
import com.telsaria.studio.backend.MessageStore;
import com.telsaria.studio.backend.menu.MenuConfigStore;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.support.BackendHelper;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.PathUtils;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.EmptyEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ModuleChangedEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.model.ClassMenuItem;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.BeanMenuItem;
import com.telsaria.studio.common.model.components.BaseComponent;
import com.telsaria.studio.common.model.components.ComponentJar;
import com.telsaria.studio.common.model.components.ComponentKind;
import com.telsaria.studio.common.model.components.MenuConfigFile;
import com.telsaria.studio.common.model.components.ProjectComponent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.HistoryEntry;
import com.telsaria.studio.ui.ModuleEditor;
import com.telsaria.studio.ui.PageIdentifiable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.NavigationItem;
import com.telsaria.studio.ui.app.PageContext;
import com.telsaria.studio.ui.common.UiContext;
import com.telsaria.studio.ui.common.UiUtils;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Layout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MenuDesignPage extends AbstractPage implements ModuleEditor, PageIdentifiable {

    public static final String PAGE_ID = "mnu";
    /**
     * Both mode strings are the option group's item ids, and rebuildTree and saveChanges compare
     * the selector's value with these constants using ==, so every mode value must come from these
     * two fields.
     */
    private static final String COMPOSITE_MODE = "Composite mode";
    private static final String SINGLE_MODE = "Single mode";

    private Project project;
    private WebModuleConfigs webModuleConfigs;
    private DesktopModuleConfigs desktopModuleConfigs;
    private UiContext uiContext;
    private MessageStore backendServices;
    private MenuConfigStore menuConfigStore;

    /**
     * Set by onFileChanged before a reload is scheduled and cleared by resetReloadFlag, so further
     * change events for the same file are ignored while a reload is pending.
     */
    private volatile boolean reloadPending;

    private Module module;
    /**
     * The module's own config; it is overwritten from workingConfig only in saveChanges.
     */
    private MenuConfig sourceConfig;
    /**
     * The copy that every tree edit and properties form works on.
     */
    private MenuConfig workingConfig;
    /**
     * Snapshot of the root taken at init and after each save; canClose compares the working root
     * with it alongside the change tracker.
     */
    private MenuItem originalRoot;
    /**
     * Tracks workingConfig and is replaced after each save, so the saved state becomes the new
     * baseline.
     */
    private ChangeTracker changeTracker;

    protected HorizontalSplitPanel splitPanel;

    protected Button removeButton;
    protected Button newButton;

    /**
     * Root of the working config; every MenuItem the page adds or moves is re-parented somewhere
     * beneath it.
     */
    protected MenuItem rootItem;
    protected PropertiesEditor propertiesEditor;
    protected Tree menuTree;
    protected StudioPanel treePanel;
    protected OptionGroup modeSelector;
    /**
     * Root of the displayed MenuNode tree; rebuildTree replaces it, and buildItemMap walks from
     * it.
     */
    protected MenuNode rootNode;

    /**
     * One synthetic parent per other menu file in composite mode; any item whose parent is in this
     * set is shown as inactive.
     */
    private Set<MenuItem> compositeItems;

    private ConfigProvider configProvider;

    /**
     * Set by initModule; it selects the config provider, the component property kind and which
     * jars collectMenuFiles searches.
     */
    private boolean webMode;

    /**
     * The mode that the stored cuba.menuConfig property currently reflects; saveChanges compares
     * the selector against it to decide whether to rewrite the property.
     */
    private String currentMode;

    public MenuDesignPage(PageContext pageContext, App app, Messages messages, UiContext uiContext,
                          MessageStore backendServices, Project project,
                          WebModuleConfigs webModuleConfigs, DesktopModuleConfigs desktopModuleConfigs, MenuConfigStore menuConfigStore,
                          BackendHelper backendHelper) {
        // Only stores collaborators; the page's components are built later by initModule.
        super(app, pageContext, messages, backendHelper);

        this.uiContext = uiContext;
        this.backendServices = backendServices;
        this.project = project;
        this.webModuleConfigs = webModuleConfigs;
        this.desktopModuleConfigs = desktopModuleConfigs;
        this.menuConfigStore = menuConfigStore;
    }

    @Override
    public void publishOpenEvent() {
        eventBus.post(new OpenScreenEvent(this, "menu_page", null, null));
    }

    /**
     * Any module that is neither web nor desktop is rejected with an exception. If cuba.menuConfig
     * yields no values, it returns false after the title and action bars are added but before the
     * tree and split panel are.
     */
    public boolean initModule(Module module) {
        this.module = module;
        if (module instanceof WebModule) {
            webMode = true;
        } else if (module instanceof DesktopModule) {
            webMode = false;
        } else {
            throw new IllegalArgumentException("Unsupported module for menu editing: " + module.getName());
        }

        // workingConfig is a separate MenuConfig filled from the source, so edits stay off
        // sourceConfig until a save.
        sourceConfig = module.getMenuConfig();
        originalRoot = new MenuItem(sourceConfig.getRoot());
        workingConfig = new MenuConfig().copyFrom(sourceConfig);

        changeTracker = new ChangeTracker(workingConfig);

        contentLayout.setMargin(false);
        contentLayout.setSpacing(true);

        addTopComponent(createTitleLayout());
        addTopComponent(createActionsLayout());

        splitPanel = new HorizontalSplitPanel();
        splitPanel.setStyleName("border");
        splitPanel.setSizeFull();
        // With reverse set to true, the 400 pixels are measured from the right edge, so the
        // properties side keeps that width when the page is resized.
        splitPanel.setSplitPosition(400, Sizeable.Unit.PIXELS, true);

        VerticalLayout leftLayout = new VerticalLayout();
        leftLayout.setSpacing(true);
        leftLayout.setMargin(true);

        splitPanel.setFirstComponent(leftLayout);

        modeSelector = new OptionGroup();
        modeSelector.setStyleName("horizontal");
        modeSelector.addItem(COMPOSITE_MODE);
        modeSelector.addItem(SINGLE_MODE);

        leftLayout.addComponent(modeSelector);

        // Must be set before rebuildTree, which builds every node from rootItem.
        rootItem = workingConfig.getRoot();

        // Must be assigned before collectMenuFiles runs inside rebuildTree, because its composite
        // filter reads configProvider.
        this.configProvider = selectConfigSource();
        List<String> configNames = configProvider.getValues("cuba.menuConfig");
        if (configNames.isEmpty()) {
            window.showNotification("cuba.menuConfig property is empty");
            return false;
        }
        // One listed path starts single mode; two or more, for example a base file plus the
        // module's own file, start composite mode.
        if (configNames.size() == 1) {
            this.currentMode = SINGLE_MODE;
        } else if (configNames.size() > 1) {
            this.currentMode = COMPOSITE_MODE;
        }
        // The selection must precede rebuildTree, which reads the selector to decide whether to
        // load other files' items.
        modeSelector.select(currentMode);
        // menuTree does not exist until this call, and treePanel is created just below, so on this
        // first build no old tree is replaced.
        rebuildTree();

        treePanel = new StudioPanel();
        treePanel.addStyleName("menu-tree-panel");
        treePanel.addComponent(menuTree);
        treePanel.setWidth("410px");
        treePanel.setHeight("100%");

        leftLayout.addComponent(treePanel);
        leftLayout.addComponent(createButtonBar());
        leftLayout.setExpandRatio(treePanel, 1);
        leftLayout.setSizeFull();

        contentLayout.addComponent(splitPanel);

        focusTree();

        return true;
    }

    /**
     * Selects the root node when the tree exists; before the tree exists it falls back to focusing
     * the panel.
     */
    private void focusTree() {
        if (menuTree != null) {
            menuTree.focus();

            if (rootNode != null) {
                menuTree.select(rootNode);
            }
        } else if (treePanel != null) {
            treePanel.focus();
        }
    }

    public Module getModule() {
        return module;
    }

    private ConfigProvider selectConfigSource() {
        return webMode ? webModuleConfigs : desktopModuleConfigs;
    }

    /**
     * Reads the component's property for the web kind in web mode and for the desktop kind
     * otherwise.
     */
    private String getProjectProperty(ProjectComponent projectComponent, String propertyName) {
        return webMode ? projectComponent.getProperty(ComponentKind.WEB, propertyName)
                : projectComponent.getProperty(ComponentKind.DESKTOP, propertyName);
    }

    /**
     * Builds a fresh Tree and node hierarchy on every call, then swaps the new tree into the panel
     * in place of the old one. It rebuilds compositeItems from scratch, so items from other files
     * are re-parsed each time composite mode is shown.
     */
    final void rebuildTree() {
        compositeItems = new LinkedHashSet<>();
        Tree oldTree = menuTree;
        menuTree = new Tree();
        menuTree.setStyleName("app-menu");
        menuTree.setSizeFull();
        UiUtils.setDebugId(menuTree, "menuPageTree");
        if (modeSelector.getValue() == COMPOSITE_MODE) {
            loadCompositeItems(compositeItems);
            menuTree.addStyleName("app-menu-composite");
        } else {
            menuTree.removeStyleName("app-menu-composite");
        }

        rootNode = new MenuNode(rootItem, false, MenuItemType.ROOT);
        // Other files' items go in first, so that the module's own items that use insertBefore or
        // insertAfter can find their anchors in buildItemMap.
        for (MenuItem child : compositeItems) {
            child.getSubmenus().forEach(this::insertItem);
        }
        rootItem.getSubmenus().forEach(this::insertItem);
        // Each rebuild adds another ModeChangeListener to the same selector.
        modeSelector.setImmediate(true);
        modeSelector.addValueChangeListener(new ModeChangeListener(this));

        // The intersection cast makes the lambda Serializable, as Vaadin needs for components kept
        // in the session; inactive nodes get the "inactive" style.
        menuTree.setItemStyleGenerator((Tree.ItemStyleGenerator & Serializable) (source, itemId)
                -> ((MenuNode) itemId).inactive ? "inactive" : "active");
        menuTree.setImmediate(true);
        menuTree.addValueChangeListener(new TreeSelectionListener(this));
        // The container is set only after all nodes exist, and expandAll below depends on the item
        // ids it supplies.
        menuTree.setContainerDataSource(new TreeContainer(this));

        expandAll();

        // Only a rebuild after the first has an old tree to replace.
        if (oldTree != null) {
            treePanel.getComponentContainer().replaceComponent(oldTree, menuTree);
        }

        // Dragging is set on each new tree, because the previous tree's drop handler is discarded
        // with it.
        menuTree.setDragMode(Tree.TreeDragMode.NODE);
        menuTree.setDropHandler(new TreeDropHandler(this));
    }

    private void insertItem(MenuItem menuItem) {
        // Items parsed from other menu files have a synthetic composite parent, so this flag is
        // true for them and false for the module's own items.
        boolean inactive = compositeItems.contains(menuItem.getParent());
        // An item with no anchor is simply appended under the root, together with all its
        // submenus.
        if (Strings.isNullOrEmpty(menuItem.getInsertBefore()) && Strings.isNullOrEmpty(menuItem.getInsertAfter())) {
            addNode(menuItem, rootNode, inactive);
            return;
        }

        boolean insertBefore = !Strings.isNullOrEmpty(menuItem.getInsertBefore());
        String key = insertBefore ? menuItem.getInsertBefore() : menuItem.getInsertAfter();

        MenuNode node = new MenuNode(menuItem, inactive, resolveItemType(menuItem));

        // The map is rebuilt for each anchored item, so anchors that earlier insertions just added
        // are also found.
        Map<String, MenuNode> nodeMap = buildItemMap();

        MenuNode parent = nodeMap.get(key);
        if (parent != null) {
            node.parent = parent.parent;
            List<MenuNode> children = parent.parent.children;
            // The node becomes a sibling of its anchor. For example, with root children [a, x, b]
            // and anchor b at index 2, insertBefore places it at 2, giving [a, x, new, b], while
            // insertAfter places it at 3.
            children.add(insertBefore ? children.indexOf(parent) : (children.indexOf(parent) + 1), node);
            menuItem.getSubmenus().forEach(child -> addNode(child, node, inactive));
        } else {
            // An unknown anchor key falls back to appending under the root.
            addNode(menuItem, rootNode, inactive);
        }
    }

    /**
     * Depth-first and recursive; the inactive flag passes unchanged to every descendant.
     */
    private void addNode(MenuItem menuItem, MenuNode parent, boolean inactive) {
        MenuNode node = new MenuNode(menuItem, inactive, resolveItemType(menuItem));

        node.parent = parent;

        parent.children.add(node);
        menuItem.getSubmenus().forEach(child -> addNode(child, node, inactive));
    }

    /**
     * Keys come from MenuNode.getKey. If two nodes share a key, the one visited later in pre-order
     * overwrites the earlier entry.
     */
    private Map<String, MenuNode> buildItemMap() {
        Map<String, MenuNode> nodeMap = new HashMap<>();
        collectNodes(rootNode, nodeMap);
        return nodeMap;
    }

    private void collectNodes(MenuNode start, Map<String, MenuNode> nodeMap) {
        nodeMap.put(start.getKey(), start);
        for (MenuNode child : start.children) {
            collectNodes(child, nodeMap);
        }
    }

    /**
     * The subclass checks come before the separator flag; anything that matches none of them is a
     * plain submenu.
     */
    private MenuItemType resolveItemType(MenuItem menuItem) {
        if (menuItem instanceof ScreenMenuItem) {
            return MenuItemType.SCREEN;
        } else if (menuItem instanceof BeanMenuItem) {
            return MenuItemType.BEAN;
        } else if (menuItem instanceof ClassMenuItem) {
            return MenuItemType.CLASS;
        } else if (menuItem.isSeparator()) {
            return MenuItemType.SEPARATOR;
        } else {
            return MenuItemType.MENU;
        }
    }

    private void expandAll() {
        for (Object itemId : menuTree.getItemIds()) {
            menuTree.expandItem(itemId);
        }
    }

    /**
     * Each file becomes a synthetic parent built from the file's path. Setting each parsed item's
     * parent to it is what makes insertItem mark them inactive.
     */
    private void loadCompositeItems(Set<MenuItem> compositeItems) {
        for (MenuConfigFile menuConfigFile : collectMenuFiles(project).values()) {
            MenuItem parent = new MenuItem(menuConfigFile.getPath());

            List<MenuItem> items = new ArrayList<>();
            menuConfigStore.parseItems(menuConfigFile.getXml(), items);
            parent.setSubmenus(items);
            items.forEach(menuItem -> menuItem.setParent(parent));

            compositeItems.add(parent);
        }
    }

    /**
     * Searches each component's whitespace-separated cuba.menuConfig paths in every web or desktop
     * jar that matches webMode, keeping those files that exist. Results are keyed by the
     * configured path, so a path found in several jars keeps its first insertion position but
     * holds the last match.
     */
    private Map<String, MenuConfigFile> collectMenuFiles(Project project) {
        Map<String, MenuConfigFile> menuFiles = new LinkedHashMap<>();
        for (ProjectComponent projectComponent : project.getComponents()) {
            String menuConfig = getProjectProperty(projectComponent, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(menuConfig)) {
                continue;
            }

            // The split uses any run of whitespace, so the path list may also use tabs or
            // newlines.
            String[] splitPaths = menuConfig.split("\\s+");
            for (String componentPath : splitPaths) {
                for (ComponentJar componentJar : projectComponent.getModules()) {
                    if ((webMode && !componentJar.isWebJar()) || (!webMode && !componentJar.isDesktopJar())) {
                        continue;
                    }

                    Path file = componentJar.resolve(componentPath);
                    if (Files.exists(file)) {
                        Path realPath;
                        try {
                            // toRealPath resolves symbolic links; an IOException is rethrown
                            // unchecked and stops the tree build.
                            realPath = file.toRealPath();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        String checksum = PathUtils.checksum(realPath);
                        MenuConfigFile menuConfigFile = new MenuConfigFile(componentJar, realPath, componentPath, checksum);
                        menuFiles.put(componentPath, menuConfigFile);
                    }
                }
            }
        }

        // The filter depends on the stored mode and not on the selector. Starting from composite
        // mode, with components listing "x.xml y.xml" and the module property listing "x.xml
        // app.xml", only x.xml stays. After switching the selector away from single mode, every
        // file found is kept.
        if (!currentMode.equals(SINGLE_MODE)) {
            menuFiles.keySet().retainAll(configProvider.getValues("cuba.menuConfig"));
        }

        return menuFiles;
    }

    @Override
    public String getCaption() {
        return messages.get("MenuDesignPage.caption");
    }

    /**
     * The properties form is committed first, and a validation failure returns before anything is
     * saved. The event is published only after the config is stored and any property change is
     * written, and currentMode is updated last, after the close-or-refresh step.
     */
    @Override
    protected void saveChanges(boolean close) {
        if (propertiesEditor != null) {
            try {
                propertiesEditor.commit();
            } catch (Validator.InvalidValueException e) {
                window.showError("Validation error", e.getMessage());
                return;
            }
        }

        // The event wraps sourceConfig, which is then updated in place, so listeners see the saved
        // values when it is published.
        EmptyEvent event = new EmptyEvent(sourceConfig, this);

        menuConfigStore.save(workingConfig);

        sourceConfig.copyFrom(workingConfig);

        String newMode = (String) modeSelector.getValue();
        if (newMode != currentMode) {
            String config;
            if (newMode == COMPOSITE_MODE) {
                // A leading '+' appends this file to the menu configs of the base projects
                if (ProjectGroupUtils.supportsAdditiveProperties(project.getBaseProjectsGroup())) {
                    config = "+" + sourceConfig.getPath();
                } else {
                    // The full list is written instead; for example, base projects listing
                    // "base.xml" and own path "app.xml" give "base.xml app.xml".
                    config = Joiner.on(" ").join(getConfigPaths());
                }
            } else {
                // Single mode lists only the module's own file.
                config = sourceConfig.getPath();
            }

            configProvider.setValue("cuba.menuConfig", config, null);
        }

        event.publish(eventBus);

        // A new tracker and root snapshot make the state just saved count as unchanged in
        // canClose.
        changeTracker = new ChangeTracker(workingConfig);
        originalRoot = new MenuItem(workingConfig.getRoot());
        if (close) {
            pageHost.close(false);
        } else {
            refreshAfterSave();
        }
        currentMode = newMode;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    /**
     * Returns true directly only when the window is already closing or nothing has changed. In
     * every other case it shows a dialog, returns false, and leaves any closing to the dialog's
     * callback.
     */
    @Override
    public boolean canClose() {
        if (window.isClosing()) {
            return true;
        }
        
        try {
            if (propertiesEditor != null) {
                propertiesEditor.validate();
            }
        } catch (Validator.InvalidValueException e) {
            window.showOptionDialog(messages.get("MenuDesignPage.closeTitle"), messages.get("MenuDesignPage.errorOnCommit"),
                    new String[] {messages.get("MenuDesignPage.closeDiscard"), messages.get(CommonCaptions.CANCEL)},
                    choice -> {
                        // Option 0 discards the edits and forces the close; Cancel leaves the page
                        // open.
                        if (choice == 0) {
                            pageHost.close(true);
                        }
                    });
            return false;
        }

        changeTracker.update();
        // The page counts as unchanged only when both the tracker and the root comparison agree.
        if (changeTracker.isUnchanged() && originalRoot.equals(workingConfig.getRoot())) {
            return true;
        }

        window.showOptionDialog(messages.get("MenuDesignPage.closeTitle"), messages.get("MenuDesignPage.modified"),
                new String[]{messages.get(CommonCaptions.DONT_SAVE),
                        messages.get(CommonCaptions.SAVE), 
                        messages.get(CommonCaptions.CANCEL)
                },
                choice -> {
                    // 0 is Don't Save, 1 saves without closing, runs afterCommit and then forces
                    // the close, and 2 (Cancel) does nothing.
                    if (choice == 0) {
                        pageHost.close(true);
                    } else if (choice == 1) {
                        saveChanges(false);
                        afterCommit();
                        pageHost.close(true);
                    }
        });
        return false;
    }

    @Override
    public String getMenuPageId() {
        return PAGE_ID;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent e) {
        if (reloadPending) {
            return;
        }
        // Matched by path suffix against the working config's real path; other files are ignored.
        if (e.getPath().endsWith(workingConfig.getRealPath())) {
            this.reloadPending = true;
            // reload runs while holding the UI session lock, since file events can arrive on a
            // non-UI thread.
            window.accessSynchronously(this::reload);
        }
    }

    @Override
    protected void resetReloadFlag(int event) {
        // Clears the flag whatever event code is passed.
        this.reloadPending = false;
    }

    private Layout createButtonBar() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setWidthUndefined();
        horizontalLayout.setSpacing(true);

        newButton = createAddButton(messages.get(CommonCaptions.CREATE));
        UiUtils.setDebugId(newButton, "menuPageNewBtn");
        horizontalLayout.addComponent(newButton);

        removeButton = createDeleteButton(messages.get(CommonCaptions.REMOVE));
        // Stays disabled until updatePropertiesPanel enables it for a removable selection.
        removeButton.setEnabled(false);
        horizontalLayout.addComponent(removeButton);
        return horizontalLayout;
    }

    private Button createDeleteButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidth(65, Sizeable.Unit.PIXELS);
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            MenuNode selected = (MenuNode) menuTree.getValue();
            if (selected != null) {
                // With nothing selected, the click does nothing.
                menuTree.removeItem(selected);
                menuTree.markAsDirtyRecursive();
            }
        });
        return button;
    }

    private Button createAddButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidth(65, Sizeable.Unit.PIXELS);
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            String menuItemTitle = messages.get("CreateItemWindow.caption");
            boolean compositeMode = modeSelector.getValue().equals(COMPOSITE_MODE);
            // True when nothing is selected or the root is selected, meaning the new item would be
            // top level.
            boolean isRootItem = menuTree.getValue() != null
                    && ((MenuNode) menuTree.getValue()).type != MenuItemType.ROOT ? false : true;
            // The dialog gets the inactive ids and the existing item ids, and in composite mode
            // the root flag lets it offer placement relative to items from other files.
            CreateItemWindow createItemWindow = new CreateItemWindow(window, project, module, messages, uiContext, backendServices,
                    this, getInactiveItemIds(), compositeMode && isRootItem, getMenuItemIds(), eventBus);
            createItemWindow.setModal(true);
            createItemWindow.setCaption(menuItemTitle);
            window.addWindow(createItemWindow);
            if (createItemWindow.getFocusField() != null) {
                createItemWindow.getFocusField().focus();
            }
        });
        return button;
    }

    @Nullable
    public MenuNode getSelectedNode() {
        return (MenuNode) menuTree.getValue();
    }

    /**
     * Duplicate identifiers are rejected, except for separators. An item with an anchor is placed
     * next to it, and an anchor missing from the tree means no move happens. Otherwise the
     * selection decides: after a leaf, into a submenu, or into the root.
     */
    public void addMenuItem(MenuItem menuItem) {
        Map<String, MenuNode> nodeMap = buildItemMap();
        if (nodeMap.containsKey(menuItem.getItemIdentifier()) && !menuItem.isSeparator()) {
            window.showNotification(messages.get("MenuDesignPage.menuItemDuplicate"));
            return;
        }

        MenuNode newNode = new MenuNode(menuItem, false, resolveItemType(menuItem));

        if (!Strings.isNullOrEmpty(menuItem.getInsertBefore())) {
            MenuNode itemToInsert = nodeMap.get(menuItem.getInsertBefore());
            if (itemToInsert != null) {
                moveNode(newNode, itemToInsert, InsertPosition.BEFORE);
            }
        } else if (!Strings.isNullOrEmpty(menuItem.getInsertAfter())) {
            MenuNode itemToInsert = nodeMap.get(menuItem.getInsertAfter());
            if (itemToInsert != null) {
                moveNode(newNode, itemToInsert, InsertPosition.AFTER);
            }
        } else {
            MenuNode selectedNode = getSelectedNode();
            if (selectedNode != null && selectedNode.type != MenuItemType.ROOT) {
                // Screen, bean, class and separator entries cannot hold children, so the new node
                // goes after them instead of inside.
                if (selectedNode.type == MenuItemType.SCREEN || selectedNode.type == MenuItemType.BEAN ||
                        selectedNode.type == MenuItemType.CLASS || selectedNode.type == MenuItemType.SEPARATOR) {
                    moveNode(newNode, selectedNode, InsertPosition.AFTER);
                } else {
                    moveNode(newNode, selectedNode, InsertPosition.INTO);
                }
            } else {
                if (menuItem.isSeparator()) {
                    // Separators are not allowed at top level; the exception reaches the caller
                    // before the tree changes.
                    throw new Validator.InvalidValueException("Unable to add separator into main menu");
                }
                moveNode(newNode, rootNode, InsertPosition.INTO);
            }
        }
        menuTree.select(newNode);
        expandToNode(menuTree, newNode);
    }

    /**
     * Walks up through the tree's parents until reaching null, expanding each ancestor so the new
     * node is visible.
     */
    private void expandToNode(Tree tree, MenuNode entry) {
        Object currentNode = entry;
        while (currentNode != null) {
            tree.expandItem(currentNode);
            currentNode = tree.getParent(currentNode);
        }
    }

    /**
     * Builds the explicit path list used when additive properties are unavailable. Base components
     * are listed first, and the module's own path is added last unless an earlier entry already
     * holds it.
     */
    private Set<String> getConfigPaths() {
        Set<String> configPathList = new LinkedHashSet<>();

        List<ProjectComponent> projectComponents = new ArrayList<>(project.getComponents());
        // Comparing o2 before o1 sorts BaseComponent instances to the front; Collections.sort is
        // stable, so the rest keep their project order.
        Collections.sort(projectComponents, (o1, o2) ->
                Boolean.compare(o2 instanceof BaseComponent, o1 instanceof BaseComponent));

        for (ProjectComponent projectComponent : projectComponents) {
            String menuConfig = getProjectProperty(projectComponent, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(menuConfig)) {
                continue;
            }
            String[] splitPaths = menuConfig.split("\\s+");
            Collections.addAll(configPathList, splitPaths);
        }

        configPathList.add(sourceConfig.getPath());
        return configPathList;
    }

    @Subscribe
    public void onRefreshEvent(RefreshEvent refreshEvent) {
        menuTree.markAsDirtyRecursive();
    }

    /**
     * Separators and the root are excluded; these are the keys a new or edited item must not
     * reuse.
     */
    private Set<String> getMenuItemIds() {
        return this.buildItemMap().values().stream()
                .filter(node -> node.type == MenuItemType.SCREEN || node.type == MenuItemType.MENU ||
                        node.type == MenuItemType.BEAN || node.type == MenuItemType.CLASS)
                .map(MenuNode::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Sorted so the dialogs show the anchor choices in alphabetical order.
     */
    private List<String> getInactiveItemIds() {
        return this.buildItemMap().values().stream()
                .filter(node -> node.inactive && node.type != MenuItemType.SEPARATOR)
                .map(MenuNode::getKey)
                .sorted()
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    protected HistoryEntry createHistoryEntry() {
        // Before initModule there is no working config, so the entry has no path.
        return new HistoryEntry(this, workingConfig == null ? null : workingConfig.getRealPath());
    }

    /**
     * Moves a node in the view tree and its item in the model together. INTO appends as the
     * target's last child, while BEFORE and AFTER insert at the target's index plus the position's
     * offset. For example, with an offset of 1 and the target at index 2 of 3 children, the index
     * equals the size and the node is appended.
     */
    private void moveNode(MenuNode draggedItem, MenuNode targetItem, InsertPosition position) {
        boolean dropIntoItem = position == InsertPosition.INTO;
        // Detaching first keeps indexOf(targetItem) correct when the node is being moved within
        // its own sibling list.
        if (draggedItem.parent != null) {
            draggedItem.parent.children.remove(draggedItem);
        }
        List<MenuNode> nodeList = dropIntoItem ? targetItem.children : targetItem.parent.children;
        draggedItem.parent = dropIntoItem ? targetItem : targetItem.parent;

        int insertionIndex = nodeList.indexOf(targetItem) + position.offset;
        if (dropIntoItem || insertionIndex == nodeList.size()) {
            nodeList.add(draggedItem);
        } else {
            nodeList.add(insertionIndex, draggedItem);
        }

        if (draggedItem.item.getParent() != null) {
            draggedItem.item.getParent().getSubmenus().remove(draggedItem.item);
        }

        // Next to another file's items, the model keeps the item directly under the root, and the
        // view position is recorded only as an anchor. The following inactive non-separator
        // sibling is preferred for insertBefore, then the preceding non-separator sibling for
        // insertAfter.
        if (targetItem.inactive) {
            // Items placed among another file's items are anchored by insertBefore/insertAfter
            draggedItem.item.setParent(rootItem);
            rootItem.getSubmenus().add(draggedItem.item);
            List<MenuNode> children = draggedItem.parent.children;
            int index = children.indexOf(draggedItem);
            if (index < children.size() - 1 && children.get(index + 1).inactive && children.get(index + 1).type != MenuItemType.SEPARATOR) {
                draggedItem.item.setInsertBefore(children.get(index + 1).getKey());
                draggedItem.item.setInsertAfter(null);
            } else if (index > 0 && children.get(index - 1).type != MenuItemType.SEPARATOR ) {
                draggedItem.item.setInsertAfter(children.get(index - 1).getKey());
                draggedItem.item.setInsertBefore(null);
            } else {
                window.showError("Insertion error", "Both insertBefore and insertAfter attributes can't be set. Please try another position.");
            }
        } else {
            // Inside the module's own items, position comes from the submenu order itself, so both
            // anchors are cleared.
            draggedItem.item.setInsertBefore(null);
            draggedItem.item.setInsertAfter(null);
            MenuItem parentMenuItem = dropIntoItem ?  targetItem.item : targetItem.item.getParent();
            List<MenuItem> menuItemChildren = parentMenuItem.getSubmenus();
            draggedItem.item.setParent(parentMenuItem);
            int menuItemIndex = menuItemChildren.indexOf(targetItem.item) + position.offset;
            if (dropIntoItem || menuItemIndex == menuItemChildren.size()) {
                menuItemChildren.add(draggedItem.item);
            } else {
                menuItemChildren.add(menuItemIndex, draggedItem.item);
            }
            // A top-level item that is not last takes the insertBefore of the item now after it,
            // so it stays in front of the same foreign anchor.
            if (!dropIntoItem && targetItem.parent.type == MenuItemType.ROOT  && menuItemIndex != menuItemChildren.size() - 1) {
                draggedItem.item.setInsertBefore(menuItemChildren.get(menuItemIndex + 1).getInsertBefore());
            }
        }
        if (dropIntoItem) {
            menuTree.expandItem(targetItem);
        }
    }

    /**
     * Repositions an existing item after its anchor fields change; if the anchor key is not in the
     * tree, the item moves to the end of the root.
     */
    protected void moveItem(MenuItem item, boolean dropBefore) {
        Map<String, MenuNode> nodeMap = buildItemMap();
        MenuNode child = nodeMap.get(item.getItemIdentifier());
        if (child == null) {
            return;
        }

        String targetKey = dropBefore ? item.getInsertBefore() : item.getInsertAfter();
        MenuNode targetItem = nodeMap.get(targetKey);
        if (targetItem != null) {
            moveNode(child, targetItem, dropBefore ? InsertPosition.BEFORE : InsertPosition.AFTER);
        } else {
            moveNode(child, rootNode, InsertPosition.INTO);
        }

        // The anchors are set again afterwards because moveNode clears or replaces them, depending
        // on whether the target was inactive.
        if (dropBefore) {
            item.setInsertBefore(targetKey);
            item.setInsertAfter(null);
        } else {
            item.setInsertAfter(targetKey);
            item.setInsertBefore(null);
        }
        menuTree.markAsDirtyRecursive();
    }

    /**
     * Removes only the model link; the MenuNode stays in the view tree.
     */
    private void detachNode(MenuNode draggedItem) {
        if (draggedItem.item.getParent() != null) {
            draggedItem.item.getParent().getSubmenus().remove(draggedItem.item);
        }
    }

    /**
     * No form is shown for an empty selection, the root, a separator, or an inactive item while in
     * composite mode. In that case removal is allowed only for a selected separator that is
     * active.
     */
    final void updatePropertiesPanel() {
        MenuNode selected = (MenuNode) menuTree.getValue();
        if (selected == null || (selected.inactive && modeSelector.getValue().equals(COMPOSITE_MODE))
                || selected.type == MenuItemType.ROOT || selected.type == MenuItemType.SEPARATOR) {
            if (splitPanel.getSecondComponent() != null) {
                splitPanel.removeComponent(splitPanel.getSecondComponent());
            }
            removeButton.setEnabled((selected != null && !selected.inactive) && selected.type == MenuItemType.SEPARATOR);

            return;
        }
        removeButton.setEnabled(true);
        MenuItem menuItem = selected.item;

        VerticalLayout rightLayout = new VerticalLayout();
        boolean compositeMode = modeSelector.getValue().equals(COMPOSITE_MODE);
        // True when the item sits directly under the working root, which only in composite mode
        // lets its form offer placement among other files' items.
        boolean isRootItem = menuItem.getParent() == rootItem ? true : false;

        if (menuItem instanceof ScreenMenuItem) {
            propertiesEditor = new ScreenItemProps(window, project, module, messages, uiContext, backendServices,
                    (ScreenMenuItem) menuItem, getInactiveItemIds(), compositeMode && isRootItem,
                    getMenuItemIds(), eventBus, false, this);
            UiUtils.setDebugId(propertiesEditor, "menuScreenItemProps");
        } else if (menuItem instanceof BeanMenuItem) {
            propertiesEditor = new BeanItemProps(window, messages,
                    (BeanMenuItem) menuItem, module, getInactiveItemIds(), this);
        } else if (menuItem instanceof ClassMenuItem) {
            propertiesEditor = new ClassItemProps(window, messages,
                    (ClassMenuItem) menuItem, module, getInactiveItemIds(), this);
        } else {
            propertiesEditor = new MenuItemProps(window, project, module, messages,
                    uiContext, backendServices, menuItem, getInactiveItemIds(),
                    compositeMode && isRootItem, getMenuItemIds(), eventBus, false, this);
            UiUtils.setDebugId(propertiesEditor, "menuItemProps");
        }

        // Only ordered-layout forms get a margin; the form is then centred at the top of the
        // right-hand pane.
        if (propertiesEditor instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) propertiesEditor).setMargin(true);
        }
        rightLayout.addComponent(propertiesEditor);
        rightLayout.setComponentAlignment(propertiesEditor, Alignment.TOP_CENTER);
        splitPanel.setSecondComponent(rightLayout);
    }

    @Override
    public void notifyModuleChanged() {
        // No event is posted before initModule has set a module.
        if (module != null) {
            eventBus.post(new ModuleChangedEvent(module));
        }
    }

    @Override
    public boolean canSaveAsNew() {
        // Menu configs cannot be saved under a new name from this page.
        return false;
    }

    @Override
    public NavigationItem createModuleInfo() {
        return new NavigationItem(module);
    }

    @Nullable
    @Override
    protected String getHistoryTitle() {
        // Uses the working config's path, so it must not be called before initModule.
        return messages.format("LocalHistory.applyObject", new Object[]{"menu config", workingConfig.getPath()});
    }
}
