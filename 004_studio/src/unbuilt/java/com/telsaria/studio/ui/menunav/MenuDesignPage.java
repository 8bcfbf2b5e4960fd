/*
 * Edits a module's menu configuration as a Vaadin tree. loadModule picks the web or desktop config
 * source from the module type, copies the module's config into an editable copy and builds the
 * split layout. rebuildTree turns the edited root into BaseMenuInfo nodes; in composite mode it
 * also adds the parsed menu files of every matching artifact, and those nodes are read-only.
 * moveItem carries out every insert and move and keeps the display nodes and the MenuItem model in
 * step, including their insertBefore/insertAfter anchors. setSavedState writes the edited config
 * back and rewrites cuba.menuConfig when the mode changed; isClosable compares against snapshots
 * taken at load or at the last save.
 */
package com.telsaria.studio.ui.menunav;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.config.ConfigSource;
import com.telsaria.studio.backend.config.DesktopConfigSource;
import com.telsaria.studio.backend.config.WebConfigSource;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.menu.MenuConfigParser;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.common.changes.ChangeSet;
import com.telsaria.studio.common.changes.ConfigWriter;
import com.telsaria.studio.common.changes.ContextHelpEvent;
import com.telsaria.studio.common.changes.FileChangedEvent2;
import com.telsaria.studio.common.changes.ModuleReloadEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.artifact.ArtifactGroup;
import com.telsaria.studio.common.model.artifact.ArtifactJar;
import com.telsaria.studio.common.model.artifact.MenuFile;
import com.telsaria.studio.common.model.artifact.ModuleKind;
import com.telsaria.studio.common.model.artifact.ModuleArtifact;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ReopenablePage;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Layout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.ItemStyleGenerator;
import com.vaadin.ui.Tree.TreeDragMode;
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

/**
 * Page state is only usable after loadModule returned true; before that the tree, selector and
 * configs are null.
 */
public class MenuDesignPage extends AbstractPage implements ReopenablePage {

    public static final String ID = "mnu";
    /**
     * These constants are both the option ids of modeSelector and the values compared against its
     * current value and against lastMode.
     */
    private static final String COMPOSITE_MODE = "Composite mode";
    private static final String SINGLE_MODE = "Single mode";

    private Project project;

    private EventEngine eventBus;
    private WebConfigSource webConfigSource;
    private DesktopConfigSource desktopConfigSource;
    private LocMessageEditor windowFactory;
    private MessageService moduleLoader;
    private MenuConfigParser menuParser;

    /**
     * Set when an external change to the edited file is being handled and cleared in
     * onExternalChoice; volatile because the event handler and the UI callback may run on
     * different threads.
     */
    private volatile boolean refreshing;

    private Module module;
    /**
     * The module's own config instance, overwritten in place with the edited copy on save.
     */
    private MenuConfig originalConfig;
    /**
     * Working copy that all tree edits and editors modify; originalConfig stays untouched until
     * setSavedState.
     */
    private MenuConfig editedConfig;
    /**
     * Copy of the root taken at load or save, compared with equals in isClosable to detect
     * structural edits that the change set does not cover.
     */
    private MenuItem originalRoot;
    private ChangeSet changeTracker;

    protected HorizontalSplitPanel splitPanel;
    protected Button removeButton;
    protected Button createButton;
    protected MenuItem rootItem;
    protected ItemEditor itemEditor;
    protected Tree menuTree;
    protected StudioPanel treePanel;
    protected OptionGroup modeSelector;
    protected BaseMenuInfo rootNode;

    /**
     * One pseudo-root MenuItem per collected menu file, empty in single mode; an item whose parent
     * is in this set is shown read-only.
     */
    private Set<MenuItem> pendingItems;
    private ConfigSource configSource;
    private boolean webMode;
    /**
     * Mode as of the last load or save; decides whether saving must rewrite cuba.menuConfig and
     * whether collectMenuFiles filters by the current property value.
     */
    private String lastMode;

    public MenuDesignPage(PageNavigator pageNavigator, App app, Messages messages, LocMessageEditor windowFactory,
                          MessageService moduleLoader, Project project, EventEngine eventBus, WebConfigSource webConfigSource,
                          DesktopConfigSource desktopConfigSource, MenuConfigParser menuParser,
                          BackendContext backendContext) {
        super(app, pageNavigator, messages, backendContext);
        this.windowFactory = windowFactory;
        this.moduleLoader = moduleLoader;
        this.project = project;
        this.eventBus = eventBus;
        this.webConfigSource = webConfigSource;
        this.desktopConfigSource = desktopConfigSource;
        this.menuParser = menuParser;
        // Registration lets the @Subscribe handlers receive file and model events; close undoes
        // it.
        eventBus.register(this);
    }

    @Override
    public void onShow() {
        eventBus.post(new ContextHelpEvent(this, "menu_page", null, null));
    }

    /**
     * Returns false when cuba.menuConfig has no value; by then the OK and Apply buttons and the
     * left layout already exist, but the split panel is not added to the content. Throws for
     * modules that are neither Vaadin nor desktop dependencies.
     */
    public boolean loadModule(Module module) {
        this.module = module;

        if (module instanceof VaadinDependencies) {
            webMode = true;
        } else if (module instanceof DesktopDependencies) {
            webMode = false;
        } else {
            throw new IllegalArgumentException("Unsupported module for menu editing: " + module.getName());
        }

        this.originalConfig = module.getMenuConfig();
        // Snapshot of the root before any edit, so later tree changes can be detected by equals.
        this.originalRoot = new MenuItem(originalConfig.getRoot());
        this.editedConfig = new MenuConfig().copyFrom(originalConfig);
        this.changeTracker = new ChangeSet(editedConfig);

        contentLayout.setMargin(false);
        contentLayout.setSpacing(true);

        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());

        splitPanel = new HorizontalSplitPanel();
        splitPanel.setStyleName("border");
        splitPanel.setSizeFull();
        // With reverse set to true the 400 px are measured from the second region, so the
        // right-hand editor pane keeps a fixed width.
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

        rootItem = editedConfig.getRoot();

        configSource = selectConfigSource();
        // The number of listed files picks the starting mode: one entry such as "menu.xml" gives
        // single mode, two entries such as "a.xml b.xml" give composite mode.
        List<String> values = configSource.getValues("cuba.menuConfig");
        if (values.isEmpty()) {
            app.showTrayMessage("cuba.menuConfig property is empty");
            return false;
        } else if (values.size() == 1) {
            lastMode = SINGLE_MODE;
        } else if (values.size() > 1) {
            lastMode = COMPOSITE_MODE;
        }
        // Must be selected before rebuildTree, which reads the selector's value to decide whether
        // foreign menu files are loaded.
        modeSelector.select(lastMode);

        rebuildTree();

        treePanel = new StudioPanel();
        treePanel.addStyleName("menu-tree-panel");
        // menuTree was created by rebuildTree above; later rebuilds swap the tree inside this
        // panel rather than re-adding it.
        treePanel.addComponent(menuTree);
        treePanel.setWidth("410px");

        treePanel.setHeight("100%");

        leftLayout.addComponent(treePanel);
        leftLayout.addComponent(createToolbar());
        leftLayout.setExpandRatio(treePanel, 1);
        leftLayout.setSizeFull();

        contentLayout.addComponent(splitPanel);

        focusTree();

        return true;
    }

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

    private ConfigSource selectConfigSource() {
        return webMode ? webConfigSource : desktopConfigSource;
    }

    private String readProperty(ArtifactGroup group, String propertyName) {
        return webMode ? group.getAppProperty(ModuleKind.WEB, propertyName)
                : group.getAppProperty(ModuleKind.DESKTOP, propertyName);
    }

    /**
     * Builds a fresh Tree and node structure on every call. On the first call oldTree is null, so
     * nothing is replaced in the panel; later calls exchange the old tree component for the new
     * one.
     */
    final void rebuildTree() {
        pendingItems = new LinkedHashSet<>();

        Tree oldTree = menuTree;

        menuTree = new Tree();
        menuTree.setStyleName("app-menu");
        menuTree.setSizeFull();
        ComponentIds.setId(menuTree, "menuPageTree");

        // Only composite mode collects the other menu files; in single mode pendingItems stays
        // empty and no node becomes read-only.
        if (modeSelector.getValue() == COMPOSITE_MODE) {
            loadMenuItems(pendingItems);
            menuTree.addStyleName("app-menu-composite");
        } else {
            menuTree.removeStyleName("app-menu-composite");
        }

        rootNode = new BaseMenuInfo(rootItem, false, MenuItemType2.ROOT);

        // Foreign items are placed first so that items of the edited file can anchor to their ids
        // through placeSubmenu's lookup.
        for (MenuItem item : pendingItems) {
            item.getSubmenus().forEach(this::placeSubmenu);
        }
        rootItem.getSubmenus().forEach(this::placeSubmenu);

        modeSelector.setImmediate(true);
        modeSelector.addValueChangeListener(new ModeChangeListener(this));

        // The intersection cast makes the lambda Serializable, which Vaadin needs for components
        // stored in the session.
        menuTree.setItemStyleGenerator((ItemStyleGenerator & Serializable) (tree, o) -> {
            BaseMenuInfo node = (BaseMenuInfo) o;
            return node.readOnly ? "inactive" : "active";
        });

        menuTree.setImmediate(true);
        menuTree.addValueChangeListener(new TreeSelectionListener(this));
        menuTree.setContainerDataSource(new TreeContainer(this));
        // Runs after the container is set, since expandAll walks the container's item ids.
        expandAll();

        if (oldTree != null) {
            treePanel.getComponentContainer().replaceComponent(oldTree, menuTree);
        }

        // set D&D handlers
        menuTree.setDragMode(TreeDragMode.NODE);
        menuTree.setDropHandler(new TreeDropHandler(this));
    }

    /**
     * Places one top-level item of a menu file next to its anchor. insertBefore wins when both
     * anchors are set. The anchor is looked up in a fresh index of the nodes placed so far, so an
     * anchor placed later or absent is not found and the item is appended to the root instead.
     * Example: anchor at index 2 of its parent's children, insertBefore puts the node at 2 and
     * shifts the anchor to 3, insertAfter puts it at 3.
     */
    private void placeSubmenu(MenuItem item) {
        // Read-only only when the direct parent is one of the file pseudo-roots, which is the case
        // for top-level items of collected files but not for children of rootItem.
        boolean readOnly = pendingItems.contains(item.getParent());

        String insertId;
        boolean before;
        if (!Strings.isNullOrEmpty(item.getInsertBefore())) {
            before = true;
            insertId = item.getInsertBefore();
        } else if (!Strings.isNullOrEmpty(item.getInsertAfter())) {
            before = false;
            insertId = item.getInsertAfter();
        } else {
            before = false;
            insertId = null;
        }

        if (insertId == null) {
            addSubmenu(item, rootNode, readOnly);

        } else {
            BaseMenuInfo node = new BaseMenuInfo(item, readOnly, itemType(item));
            BaseMenuInfo ref = indexItems().get(insertId);
            if (ref != null) {
                node.parent = ref.parent;
                List<BaseMenuInfo> parentNodeSubmenus = ref.parent.children;
                int index = parentNodeSubmenus.indexOf(ref);
                parentNodeSubmenus.add(before ? index : index + 1, node);
                // Children go under the new node and inherit its read-only flag; their own anchors
                // are ignored.
                item.getSubmenus().forEach(innerItem -> addSubmenu(innerItem, node, readOnly));
            } else {
                addSubmenu(item, rootNode, readOnly);
            }
        }
    }

    /**
     * Recursive depth-first copy of an item subtree into nodes, appended in model order.
     */
    private void addSubmenu(MenuItem item, BaseMenuInfo parentNode, boolean readOnly) {
        BaseMenuInfo node = new BaseMenuInfo(item, readOnly, itemType(item));
        node.parent = parentNode;
        parentNode.children.add(node);

        for (MenuItem innerItem : item.getSubmenus()) {
            addSubmenu(innerItem, node, readOnly);
        }
    }

    /**
     * Rebuilt from rootNode on each call, so it always reflects the current tree but costs a full
     * walk; with duplicate ids the node visited later in preorder overwrites the earlier entry.
     */
    private Map<String, BaseMenuInfo> indexItems() {
        Map<String, BaseMenuInfo> map = new HashMap<>();
        indexTree(rootNode, map);
        return map;
    }

    private void indexTree(BaseMenuInfo rootNode, Map<String, BaseMenuInfo> map) {
        map.put(rootNode.getId(), rootNode);

        for (BaseMenuInfo subMenuItem : rootNode.children) {
            indexTree(subMenuItem, map);
        }
    }

    /**
     * A ScreenMenuItem is SCREEN even if it reports being a separator, since that check comes
     * first.
     */
    private MenuItemType2 itemType(MenuItem item) {
        if (item instanceof ScreenMenuItem) {
            return MenuItemType2.SCREEN;
        }
        return item.isSeparator() ? MenuItemType2.SEPARATOR : MenuItemType2.MENU;
    }

    private void expandAll() {
        for (Object itemId : menuTree.getItemIds()) {
            menuTree.expandItem(itemId);
        }
    }

    /**
     * Each collected file becomes a pseudo-root whose parsed items point back to it; placeSubmenu
     * uses that parent link to mark those items read-only.
     */
    private void loadMenuItems(Set<MenuItem> pendingItems) {
        // collect all menu config files
        Map<String, MenuFile> menuFiles = collectMenuFiles(project);

        for (MenuFile menuFile : menuFiles.values()) {
            MenuItem rootNode = new MenuItem(menuFile.getPath());

            List<MenuItem> items = new ArrayList<>();

            menuParser.parse(menuFile.getXml(), items);
            rootNode.setSubmenus(items);
            items.forEach(item -> item.setParent(rootNode));

            pendingItems.add(rootNode);
        }
    }

    /**
     * Maps each configured menu path to the file found for it in a web or desktop jar, depending
     * on webMode. If the same path exists in several jars or groups, the last one read replaces
     * the content, while the LinkedHashMap keeps the key at its first insertion position. Failure
     * to resolve the real path is rethrown unchecked.
     */
    private Map<String, MenuFile> collectMenuFiles(Project project) {
        Map<String, MenuFile> result = new LinkedHashMap<>();

        for (ArtifactGroup group : project.getArtifactGroups()) {
            String menuPaths = readProperty(group, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(menuPaths)) {
                continue;
            }
            // Entries are separated by any whitespace, so "a.xml  b.xml" yields two paths.
            for (String menuPath : menuPaths.split("\\s+")) {
                for (ArtifactJar aj : group.getModules()) {
                    if ((webMode && !aj.isWebJar()) || (!webMode && !aj.isDesktopJar())) {
                        continue;
                    }

                    Path res = aj.resolve(menuPath);
                    if (Files.exists(res)) {
                        Path realPath;
                        try {
                            realPath = res.toRealPath();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        String text = FileUtils.readText(realPath);
                        result.put(menuPath, new MenuFile(aj, realPath, menuPath, text));
                    }
                }
            }
        }

        // Unless the saved mode is single, only paths still listed in the current config source
        // value are kept.
        if (!lastMode.equals(SINGLE_MODE)) {
            List<String> actualNames = configSource.getValues("cuba.menuConfig");
            result.keySet().retainAll(actualNames);
        }
        return result;
    }

    @Override
    public void close() {
        eventBus.unregister(this);
        super.close();
    }

    @Override
    public String getTitle() {
        return messages.getMessage("MenuDesignPage.caption");
    }

    /**
     * Commits the open editor first; a validation error aborts the whole save, so nothing is
     * written for invalid input.
     */
    @Override
    protected void setSavedState(boolean state) {
        if (itemEditor != null) {
            try {
                itemEditor.commit();
            } catch (InvalidValueException e) {
                app.showTrayMessageWithDescription("Validation error", e.getMessage());
                return;
            }
        }

        // Created while originalConfig still holds the previous contents, before the copyFrom
        // below.
        ConfigWriter configWriter = new ConfigWriter(originalConfig, this);

        menuParser.write(editedConfig);
        originalConfig.copyFrom(editedConfig);

        String mode = (String) modeSelector.getValue();
        // The property is only rewritten when the mode differs from the last saved one: composite
        // stores all collected names joined with single spaces, single stores just this config's
        // path.
        if (mode != lastMode) {
            if (mode == COMPOSITE_MODE) {
                Set<String> newVal = collectConfigNames();
                configSource.setProperty("cuba.menuConfig", Joiner.on(" ").join(newVal), null);
            } else {
                String newVal = originalConfig.getPath();
                configSource.setProperty("cuba.menuConfig", newVal, null);
            }
        }

        configWriter.write(eventBus);
        // New baselines make isClosable compare against what was just saved.
        changeTracker = new ChangeSet(editedConfig);
        originalRoot = new MenuItem(editedConfig.getRoot());
        // true closes the page after saving; false keeps it open and shows the not-saved warning.
        if (state)
            pageNavigator.closePage(false);
        else
            showNotSavedWarning();

        // Updated last so that the mode comparison above sees the previous value.
        lastMode = mode;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    /**
     * Returns true only when there is nothing to lose; otherwise it opens a dialog, returns false,
     * and the dialog callback closes the page itself. Choice indexes follow the order of the
     * button captions.
     */
    @Override
    public boolean isClosable() {
        if (app.isReadOnlyMode()) {
            return true;
        }

        try {
            if (itemEditor != null) {
                // A failing refresh means the editor holds invalid input; only discarding or
                // cancelling is offered then.
                itemEditor.refresh();
            }
        } catch (InvalidValueException e) {
            app.showOptionsDialog(
                    messages.getMessage("MenuDesignPage.closeTitle"),
                    messages.getMessage("MenuDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("MenuDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    choice -> {
                        if (choice == 0) {
                            pageNavigator.closePage(true);
                        }
                    });

            return false;
        }

        // Refreshes the change set before asking whether anything changed.
        changeTracker.update();

        boolean treeModified = !originalRoot.equals(editedConfig.getRoot());

        if (changeTracker.isUnchanged() && !treeModified) {
            return true;
        }

        app.showOptionsDialog(
                messages.getMessage("MenuDesignPage.closeTitle"),
                messages.getMessage("MenuDesignPage.modified"),
                new String[]{
                        messages.getMessage(MessageKeys.DISCARD),
                        messages.getMessage(MessageKeys.SAVE),
                        messages.getMessage(MessageKeys.CANCEL)
                },
                choice -> {
                    if (choice == 0) {
                        pageNavigator.closePage(true);
                    } else if (choice == 1) {
                        // Saving from the dialog writes the config, then runs the page's save,
                        // then closes without asking again.
                        setSavedState(false);
                        save();
                        pageNavigator.closePage(true);
                    }
                });

        return false;
    }

    @Override
    public String getText() {
        return "mnu";
    }

    /**
     * Ignores events while a previous change is still being handled. Path.endsWith compares whole
     * trailing name elements, so only the edited file matches. The UI work runs under the session
     * lock through accessSynchronously.
     */
    @Subscribe
    public void onFileChanged(FileChangedEvent2 event) {
        if (refreshing) {
            return;
        }

        if (event.getPath().endsWith(editedConfig.getRealPath())) {
            refreshing = true;

            app.accessSynchronously(this::onExternalChange);
        }
    }

    /**
     * Clears the flag once the user answered, so the next change of the file is handled again.
     */
    @Override
    protected void onExternalChoice(int choice) {
        refreshing = false;
    }

    private Layout createToolbar() {
        HorizontalLayout controlsLayout = new HorizontalLayout();
        controlsLayout.setWidthUndefined();
        controlsLayout.setSpacing(true);

        createButton = createCreateButton(messages.getMessage(MessageKeys.CREATE));
        ComponentIds.setId(createButton, "menuPageNewBtn");
        controlsLayout.addComponent(createButton);

        removeButton = createRemoveButton(messages.getMessage(MessageKeys.REMOVE));
        // Stays disabled until updateDetailPane finds a removable selection.
        removeButton.setEnabled(false);
        controlsLayout.addComponent(removeButton);

        return controlsLayout;
    }

    private Button createRemoveButton(String caption) {
        Button b = new StudioButton(caption);
        b.setWidth(65, Sizeable.Unit.PIXELS);
        b.addClickListener((ClickListener & Serializable) this::onRemoveClick);
        return b;
    }

    private Button createCreateButton(String caption) {
        Button b = new StudioButton(caption);
        b.setWidth(65, Sizeable.Unit.PIXELS);
        b.addClickListener((ClickListener & Serializable) this::onCreateClick);
        return b;
    }

    /**
     * The tree's value is the selected BaseMenuInfo node, or null when nothing is selected.
     */
    @Nullable
    public BaseMenuInfo getSelectedItem() {
        return (BaseMenuInfo) menuTree.getValue();
    }

    /**
     * Adds a new item, rejecting duplicate ids except for separators. An explicit anchor takes
     * priority over the tree selection; when the anchor id is not in the tree, moveItem is not
     * called. Without an anchor, nothing or the root selected means the main menu, a screen or
     * separator selected means right after it, and a menu selected means inside it.
     */
    public void addItem(MenuItem item) {
        Map<String, BaseMenuInfo> indexedTree = indexItems();

        if (indexedTree.containsKey(item.getId()) && !item.isSeparator()) {
            app.showTrayMessage(messages.getMessage("MenuDesignPage.menuItemDuplicate"));
            return;
        }

        BaseMenuInfo itemNode = new BaseMenuInfo(item, false, itemType(item));

        BaseMenuInfo selectedNode;
        if (!Strings.isNullOrEmpty(item.getInsertBefore())) {
            selectedNode = indexedTree.get(item.getInsertBefore());
            if (selectedNode != null) {
                moveItem(itemNode, selectedNode, InsertPosition.BEFORE);
            }
        } else if (!Strings.isNullOrEmpty(item.getInsertAfter())) {
            selectedNode = indexedTree.get(item.getInsertAfter());
            if (selectedNode != null) {
                moveItem(itemNode, selectedNode, InsertPosition.AFTER);
            }
        } else {
            // Try to find desired root item via menuTree selection
            selectedNode = getSelectedItem();
            if (selectedNode == null || selectedNode.type == MenuItemType2.ROOT) {
                if (item.isSeparator()) {
                    // Separators are refused at main-menu level; the exception propagates to the
                    // caller.
                    throw new InvalidValueException("Unable to add separator into main menu");
                }
                moveItem(itemNode, rootNode, InsertPosition.INTO);
            } else {
                if (selectedNode.type == MenuItemType2.SCREEN || selectedNode.type == MenuItemType2.SEPARATOR) {
                    moveItem(itemNode, selectedNode, InsertPosition.AFTER);
                } else {
                    moveItem(itemNode, selectedNode, InsertPosition.INTO);
                }
            }
        }

        // Selecting and expanding the path keeps the new item visible in the tree.
        menuTree.select(itemNode);
        expandToItem(menuTree, itemNode);
    }

    /**
     * Expands from the item up through each tree parent until the top, where getParent returns
     * null.
     */
    private void expandToItem(Tree menuTree, BaseMenuInfo item) {
        Object current = item;
        while (current != null) {
            menuTree.expandItem(current);
            current = menuTree.getParent(current);
        }
    }

    /**
     * Collects every configured menu path for a composite cuba.menuConfig value. Groups that are
     * ModuleArtifact come first, since the comparator orders true before false, and the stable
     * sort keeps the rest in their order. The LinkedHashSet drops repeats but keeps first
     * positions. Example: groups listing "a.xml b.xml" and "b.xml" with this config at c.xml give
     * a.xml, b.xml, c.xml.
     */
    private Set<String> collectConfigNames() {
        Set<String> newSet = new LinkedHashSet<>();

        List<ArtifactGroup> gList = new ArrayList<>(project.getArtifactGroups());
        Collections.sort(gList, (o1, o2) ->
                Boolean.compare(o2 instanceof ModuleArtifact, o1 instanceof ModuleArtifact));
        for (ArtifactGroup group : gList) {
            String menuPaths = readProperty(group, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(menuPaths)) {
                continue;
            }
            Collections.addAll(newSet, menuPaths.split("\\s+"));
        }

        // This config's own path is always included, at the end unless already listed.
        newSet.add(originalConfig.getPath());

        return newSet;
    }

    /**
     * Only repaints the tree; the node structure is left as is.
     */
    @Subscribe
    public void onModelChanged(ModuleChangedEvent event) {
        menuTree.markAsDirtyRecursive();
    }

    /**
     * Ids of screens and menus across the whole tree, root and separators excluded.
     */
    private Set<String> screenAndMenuIds() {
        return indexItems().values().stream()
                .filter(node -> node.type == MenuItemType2.SCREEN || node.type == MenuItemType2.MENU)
                .map(BaseMenuInfo::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Sorted ids of read-only, non-separator nodes, which come only from other files; empty in
     * single mode.
     */
    private List<String> visibleIds() {
        return indexItems().values().stream()
                .filter(item -> item.readOnly && item.type != MenuItemType2.SEPARATOR)
                .map(BaseMenuInfo::getId)
                .sorted()
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // Null until loadModule has set the edited config.
        return editedConfig == null ? null : editedConfig.getRealPath();
    }

    /**
     * Moves or inserts a node in both structures: the display tree (parent and children lists) and
     * the MenuItem model. Works for new nodes, whose node parent and item parent are null, as well
     * as for existing ones. With INTO the node is appended as the last child of the target.
     */
    private void moveItem(BaseMenuInfo itemNode, BaseMenuInfo selectedNode, InsertPosition position) {
        boolean into = (position == InsertPosition.INTO);

        // detach the node from its old parent node
        if (itemNode.parent != null) {
            itemNode.parent.children.remove(itemNode);
        }

        // INTO uses the target's own children; BEFORE and AFTER use the target's siblings.
        List<BaseMenuInfo> parentSubmenus = into ? selectedNode.children : selectedNode.parent.children;
        itemNode.parent = into ? selectedNode : selectedNode.parent;
        int index = parentSubmenus.indexOf(selectedNode) + position.offset;
        // When the computed index equals the list size, such as after the last sibling, add(index,
        // ...) is replaced by a plain append.
        if (!into && index != parentSubmenus.size()) {
            parentSubmenus.add(index, itemNode);
        } else {
            parentSubmenus.add(itemNode);
        }

        // The model item leaves its old parent before being added again, so it is never listed
        // twice.
        if (itemNode.item.getParent() != null) {
            itemNode.item.getParent().getSubmenus().remove(itemNode.item);
        }

        // A target from another file cannot hold this item, so the item goes into this config's
        // main menu and gets an anchor instead. It prefers insertBefore a following read-only
        // non-separator sibling, otherwise insertAfter a preceding non-separator. Example:
        // siblings [p, new, q] with q read-only gives insertBefore q. If neither fits, a message
        // is shown, but the item stays in the main menu.
        if (selectedNode.readOnly) {
            itemNode.item.setParent(rootItem);

            rootItem.getSubmenus().add(itemNode.item);

            // anchor the item to a neighbouring node
            List<BaseMenuInfo> siblings = itemNode.parent.children;
            int i = siblings.indexOf(itemNode);
            if (i < siblings.size() - 1 && siblings.get(i + 1).readOnly &&
                    siblings.get(i + 1).type != MenuItemType2.SEPARATOR) {
                itemNode.item.setInsertBefore(siblings.get(i + 1).getId());
                itemNode.item.setInsertAfter(null);
            } else if (i > 0 && siblings.get(i - 1).type != MenuItemType2.SEPARATOR) {
                itemNode.item.setInsertAfter(siblings.get(i - 1).getId());
                itemNode.item.setInsertBefore(null);
            } else {
                app.showTrayMessageWithDescription("Insertion error", "Both insertBefore and insertAfter attributes can't " +
                        "be set. Please try another position.");
            }
        } else {
            // Inside the edited file the position is kept by list order, so both anchors are
            // cleared.
            itemNode.item.setInsertBefore(null);
            itemNode.item.setInsertAfter(null);

            // The model parent follows the same rule as the node parent: the target itself for
            // INTO, otherwise the target's parent.
            MenuItem parent = into ? selectedNode.item : selectedNode.item.getParent();
            List<MenuItem> parentItems = parent.getSubmenus();
            itemNode.item.setParent(parent);
            index = parentItems.indexOf(selectedNode.item) + position.offset;
            if (!into && index != parentItems.size()) {
                parentItems.add(index, itemNode.item);
            } else {
                parentItems.add(itemNode.item);
            }

            // in the main menu take over the insertBefore anchor of the following item
            if (!into && selectedNode.parent.type == MenuItemType2.ROOT && index != parentItems.size() - 1) {
                itemNode.item.setInsertBefore(parentItems.get(index + 1).getInsertBefore());
            }
        }

        if (into) {
            menuTree.expandItem(selectedNode);
        }
    }

    /**
     * Repositions an existing node according to its own anchor after it was edited. The anchor id
     * is read before moveItem, which clears or rewrites anchors, and is set back afterwards. An
     * unknown anchor sends the node to the end of the root; an item not in the tree is ignored.
     */
    protected void placeItem(MenuItem item, boolean before) {
        Map<String, BaseMenuInfo> indexedTree = indexItems();
        BaseMenuInfo itemNode = indexedTree.get(item.getId());
        if (itemNode == null) {
            return;
        }

        String insertId;
        InsertPosition position;

        if (before) {
            insertId = item.getInsertBefore();
            position = InsertPosition.BEFORE;
        } else {
            insertId = item.getInsertAfter();
            position = InsertPosition.AFTER;
        }

        BaseMenuInfo selectedNode = indexedTree.get(insertId);

        if (selectedNode != null) {
            moveItem(itemNode, selectedNode, position);
        } else {
            moveItem(itemNode, this.rootNode, InsertPosition.INTO);
        }

        if (before) {
            item.setInsertBefore(insertId);
            item.setInsertAfter(null);
        } else {
            item.setInsertAfter(insertId);
            item.setInsertBefore(null);
        }

        menuTree.markAsDirtyRecursive();
    }


    /**
     * Removes only the model item from its parent; the display node is left in place.
     */
    private void detachItem(BaseMenuInfo item) {
        if (item.item.getParent() != null) {
            item.item.getParent().getSubmenus().remove(item.item);
        }
    }

    /**
     * Shows an editor for the selected item in the right pane. No editor for nothing selected, the
     * root, separators, or read-only nodes in composite mode; then the pane is emptied and removal
     * is allowed only for an editable separator. Each call builds a new editor, replacing
     * itemEditor.
     */
    final void updateDetailPane() {
        BaseMenuInfo selectedNode = (BaseMenuInfo) menuTree.getValue();
        // if selected menu config readOnly and composite mode enabled OR point to root node OR separator
        if (selectedNode == null ||
                (selectedNode.readOnly && modeSelector.getValue().equals(COMPOSITE_MODE)) ||
                selectedNode.type == MenuItemType2.ROOT ||
                selectedNode.type == MenuItemType2.SEPARATOR) {
            if (splitPanel.getSecondComponent() != null) {
                splitPanel.removeComponent(splitPanel.getSecondComponent());
            }
            removeButton.setEnabled(selectedNode != null && !selectedNode.readOnly && selectedNode.type == MenuItemType2.SEPARATOR);
            return;
        }
        removeButton.setEnabled(true);
        final MenuItem menuItem = selectedNode.item;

        VerticalLayout wrapper = new VerticalLayout();

        // True when the item sits directly in this config's main menu; combined with composite
        // mode it is passed to the editors.
        boolean mainMenu = menuItem.getParent() == rootItem;
        boolean composite = modeSelector.getValue().equals(COMPOSITE_MODE);

        // Screen items get the screen editor, all other items get MenuItemEditor2.
        if (menuItem instanceof ScreenMenuItem) {
            itemEditor = new MenuItemEditor(app, project, module, messages, windowFactory, moduleLoader, (ScreenMenuItem) menuItem, visibleIds(), composite && mainMenu,
                    screenAndMenuIds(), eventBus, false, this);
            ComponentIds.setId((VerticalLayout) itemEditor, "menuScreenItemProps");
        } else {
            itemEditor = new MenuItemEditor2(app, module, messages, windowFactory, moduleLoader, menuItem, visibleIds(), composite && mainMenu,
                    screenAndMenuIds(), eventBus, false, this);
            ComponentIds.setId((VerticalLayout) itemEditor, "menuItemProps");
        }

        wrapper.addComponent((Layout) itemEditor);
        wrapper.setComponentAlignment((Layout) itemEditor, Alignment.TOP_CENTER);
        splitPanel.setSecondComponent(wrapper);
    }

    @Override
    public void reload() {
        // Nothing is posted before a module was loaded.
        if (module != null) {
            eventBus.post(new ModuleReloadEvent(module));
        }
    }

    @Override
    public boolean isDirty() {
        // Always false; unsaved changes are detected in isClosable instead.
        return false;
    }

    @Override
    @Nullable
    protected String getSourceName() {
        return messages.getMessage("LocalHistory.applyObject", "menu config", editedConfig.getPath());
    }

    /**
     * Opens a modal window for a new item. It uses the same composite-and-main-menu rule as the
     * editors, where main menu means nothing or the root selected.
     */
    private void onCreateClick(ClickEvent clickEvent) {
        String caption = messages.getMessage("CreateItemWindow.caption");

        boolean composite = modeSelector.getValue().equals(COMPOSITE_MODE);
        boolean mainMenu = menuTree.getValue() == null || ((BaseMenuInfo) menuTree.getValue()).type == MenuItemType2.ROOT;
        CreateMenuItemWindow w = new CreateMenuItemWindow(app, project, module, messages, windowFactory, moduleLoader, this,
                visibleIds(), composite && mainMenu, screenAndMenuIds(), eventBus);

        w.setModal(true);
        w.setCaption(caption);
        app.addWindow(w);

        // Focus goes to the add button only when the window provides one.
        if (w.getAddButton() != null) {
            w.getAddButton().focus();
        }
    }

    /**
     * Does nothing without a selection; otherwise removes the node through the tree and repaints
     * it.
     */
    private void onRemoveClick(ClickEvent clickEvent) {
        BaseMenuInfo itemNode = (BaseMenuInfo) menuTree.getValue();
        if (itemNode != null) {
            menuTree.removeItem(itemNode);

            menuTree.markAsDirtyRecursive();
        }
    }
}
