/*
 * Edits one module's menu configuration in a Vaadin page. setModule makes a full copy of the
 * module's MenuConfig and builds a tree of MenuTreeItem wrappers from that copy's root. In
 * composite mode the tree also holds the top-level menus of base projects' menu files, marked
 * inherited. The add button, delete button, drag-and-drop and the properties panels all change
 * structure through insertRelative or MenuContainer.removeItem. These keep the wrapper tree and
 * the MenuItem hierarchy in step, and use insertBefore/insertAfter attributes to place own items
 * among inherited ones. apply writes the edited copy back into the module's config, rewrites the
 * cuba.menuConfig property when the mode changed, and resets the baseline that confirmBeforeClose
 * uses to detect unsaved edits.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.md.MenuXmlParser;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToMainMenuEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.MenuConfigChangeEvent;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseMenuConfig;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MenuDesignPage extends AbstractPage implements ReopenPage, PageHistory {

    /**
     * Page name that getName returns.
     */
    public final static String NAME = "mnu";

    /**
     * The two mode labels serve as both item ids and values of menuModeOptionGroup. initTree and
     * apply compare the selected value with these constants by identity, so the option group must
     * be filled with these exact instances.
     */
    private final static String COMPOSITE_MODE = "Composite mode";
    private final static String SINGLE_MODE = "Single mode";

    // ----- injected -----

    private Project project;

    // ---- end ----

    private WebAppPropertiesLoader webAppPropertiesLoader;
    /**
     * Exactly one of the two loaders is used, chosen by isWeb in getAppPropertiesLoader.
     */
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;

    private LocMessageEditor messageEditor;
    private LocMessageLoader messageLoader;
    private MenuXmlParser menuXmlParser;

    // ----- state -----

    private volatile boolean fileChangeProcessing;

    private Module module;
    /**
     * The module's own config. It is overwritten only in apply, by copying editedMenuConfig into
     * it.
     */
    private MenuConfig menuConfig;
    /**
     * Working copy that every tree edit changes. It is only written back to menuConfig on apply.
     */
    private MenuConfig editedMenuConfig;
    /**
     * Snapshot of the root taken in setModule and after each apply. confirmBeforeClose compares it
     * with the edited root, together with editedMenuConfigChanges, to decide whether anything is
     * unsaved.
     */
    private MenuItem root;
    private Changes editedMenuConfigChanges;

    protected HorizontalSplitPanel split;

    protected Button deleteButton;

    protected Button addButton;

    /**
     * Root MenuItem of the edited copy. Every non-inherited top-level item is a submenu of it,
     * including items moved next to inherited entries.
     */
    protected MenuItem mainMenuItem;

    /**
     * Panel for the currently selected item. It is replaced on each selection, and apply and
     * confirmBeforeClose commit or validate it.
     */
    protected ItemPropertiesPanel propertiesPanel;

    protected Tree tree;

    protected StudioPanel treePanel;

    protected OptionGroup menuModeOptionGroup;

    /**
     * Wrapper of mainMenuItem and the only root the tree container reports. It is rebuilt from
     * scratch by each initTree call.
     */
    protected MenuTreeItem rootTreeItem;

    /**
     * One synthetic root MenuItem per base menu file. It is filled only in composite mode and used
     * to tell inherited items from own ones.
     */
    private Set<MenuItem> inheritedMenuRoots;

    private AbstractAppPropertiesLoader appPropertiesLoader;

    private boolean isWeb;

    /**
     * Mode that the saved cuba.menuConfig property reflects. apply compares it with the selected
     * mode to decide whether the property must be rewritten, and getBaseMenuConfigsPaths uses it
     * to decide whether to filter base configs.
     */
    private String prevMode;

    // -------------------

    public MenuDesignPage(PageContainer pageContainer, App app, Messages msg,
                          LocMessageEditor messageEditor, LocMessageLoader messageLoader,
                          Project project, WebAppPropertiesLoader webAppPropertiesLoader,
                          DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                          MenuXmlParser menuXmlParser, StatManager statManager) {
        // Only stores collaborators; no components exist until setModule runs.
        super(app, pageContainer, msg, statManager);
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.project = project;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.menuXmlParser = menuXmlParser;
    }

    @Override
    public void opened() {

        // Sets the help context to the menu topic each time the page is shown.
        eventEngine.post(new HelpContextChangeEvent(this, "menu_page", null, null));
    }

    /**
     * Sets a module.
     *
     * @param module module
     * @return true if the properties were correctly loaded
     */
    public boolean setModule(Module module) {
        this.module = module;
        // Only web and desktop modules are supported. isWeb then picks both the properties loader
        // and the property scope that base projects are read with.
        if (module instanceof Module.Web) {
            isWeb = true;
        } else if (module instanceof Module.Desktop) {
            isWeb = false;
        } else {
            throw new IllegalArgumentException("Unsupported module for menu editing: " + module.getName());
        }

        menuConfig = module.getMenuConfig();

        // Snapshot used later by confirmBeforeClose to detect edits.
        root = new MenuItem(menuConfig.getRoot());

        // make a full copy
        editedMenuConfig = new MenuConfig().copyFrom(menuConfig);
        // remember what we change to detect unsaved edits
        editedMenuConfigChanges = new Changes(editedMenuConfig);

        content.setMargin(false);
        content.setSpacing(true);

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        split = new HorizontalSplitPanel();
        split.setStyleName("border");
        split.setSizeFull();
        // With the reverse flag the 400 pixels are counted from the right, so the properties side
        // gets the fixed width and the tree side takes the rest.
        split.setSplitPosition(400, Sizeable.Unit.PIXELS, true);

        VerticalLayout left = new VerticalLayout();
        left.setSpacing(true);
        left.setMargin(true);
        split.setFirstComponent(left);

        menuModeOptionGroup = new OptionGroup();
        menuModeOptionGroup.setStyleName("horizontal");
        menuModeOptionGroup.addItem(COMPOSITE_MODE);
        menuModeOptionGroup.addItem(SINGLE_MODE);
        left.addComponent(menuModeOptionGroup);

        // Must be set before initTree, which wraps this item as the tree root.
        mainMenuItem = editedMenuConfig.getRoot();

        appPropertiesLoader = getAppPropertiesLoader();
        // The number of configured menu files decides the starting mode. For example, one name
        // gives single mode and two names give composite mode. An empty list aborts with false
        // after the caption buttons and option group were already added.
        List<String> menuConfigsNames = appPropertiesLoader.getProperties("cuba.menuConfig");
        if (menuConfigsNames.isEmpty()) {
            app.showWrapNotification("cuba.menuConfig property is empty");
            return false;
        }
        if (menuConfigsNames.size() == 1) prevMode = SINGLE_MODE;
        else if (menuConfigsNames.size() > 1) prevMode = COMPOSITE_MODE;
        // The mode must be selected before initTree reads it, and prevMode must be set before
        // getBaseMenuConfigsPaths reads it.
        menuModeOptionGroup.select(prevMode);

        // treePanel does not exist yet at this point. On this first call initTree only builds the
        // tree, and the next lines put it into the panel.
        initTree();

        treePanel = new StudioPanel();
        treePanel.addStyleName("menu-tree-panel");
        treePanel.addComponent(tree);
        treePanel.setWidth("410px");
        treePanel.setHeight("100%");
        left.addComponent(treePanel);

        left.addComponent(createButtonsPanels());
        left.setExpandRatio(treePanel, 1);

        left.setSizeFull();

        content.addComponent(split);

        // Selecting the root here fires the tree value listener, which leaves the properties side
        // empty and the delete button disabled.
        openingFocus();

        return true;
    }

    private void openingFocus() {
        // openingFocus prefers the tree and its root node, and falls back to focusing the panel
        // when no tree exists.
        if (tree != null) {
            tree.focus();
            if (rootTreeItem != null)
                tree.select(rootTreeItem);
        } else {
            if (treePanel != null)
                treePanel.focus();
        }
    }

    public Module getModule() {
        return module;
    }

    private AbstractAppPropertiesLoader getAppPropertiesLoader() {
        return isWeb ? webAppPropertiesLoader : desktopAppPropertiesLoader;
    }

    /**
     * Reads the given key from a base project in the WEB or DESKTOP scope, matching the module
     * being edited.
     */
    private String getAppProperties(BaseProject project, String key) {
        return isWeb ? project.getProperty((BaseProject.PropertyScope.WEB), key)
                : project.getProperty(BaseProject.PropertyScope.DESKTOP, key);
    }

    /**
     * initTree rebuilds the whole wrapper tree and a new Tree component from mainMenuItem and, in
     * composite mode, the base menu files. It runs once from setModule and again on every mode
     * switch.
     */
    private void initTree() {
        inheritedMenuRoots = new LinkedHashSet<>();
        // The previous component is kept so it can be swapped out of treePanel in place.
        Tree old = tree;
        tree = new Tree();
        tree.setStyleName("app-menu");
        tree.setSizeFull();
        DebugIdHelper.setDebugId(tree, "menuPageTree");

        if (menuModeOptionGroup.getValue() == COMPOSITE_MODE) {
            collectBaseMenuItems(inheritedMenuRoots);
            tree.addStyleName("app-menu-composite");
        } else {
            tree.removeStyleName("app-menu-composite");
        }

        rootTreeItem = new MenuTreeItem(mainMenuItem, false, MenuItemType.ROOT);
        // Inherited items are placed before own ones, so that own items whose
        // insertBefore/insertAfter names an inherited item can find it in the tree.
        for (MenuItem imr : inheritedMenuRoots) {
            imr.getSubmenus().forEach(this::handleInsertAttributes);
        }
        mainMenuItem.getSubmenus().forEach(this::handleInsertAttributes);

        // A new mode listener is added on each rebuild. MenuModeChangeListener removes itself
        // before calling initTree, so only one listener is registered at a time.
        menuModeOptionGroup.setImmediate(true);
        menuModeOptionGroup.addValueChangeListener(new MenuModeChangeListener());

        tree.setItemStyleGenerator((Tree.ItemStyleGenerator & Serializable) (source, itemId) -> {
            MenuTreeItem menuItem = ((MenuTreeItem) itemId);
            return menuItem.inherited ? "inactive" : "active";
        });
        tree.setImmediate(true);
        tree.addValueChangeListener(new ItemsTreeValueChangeListener());
        tree.setContainerDataSource(new MenuContainer());
        expandTree();
        // Only a rebuild replaces a component. On the first call treePanel is null and setModule
        // adds the tree itself.
        if (old != null)
            treePanel.getComponentContainer().replaceComponent(old, tree);

        // The drop handler's accept criterion decides on the server which of these node drags may
        // land.
        tree.setDragMode(Tree.TreeDragMode.NODE);
        tree.setDropHandler(new MenuDropHandler());
    }

    /**
     * Places one top-level item. Items without insert attributes are appended under the root.
     * Otherwise insertBefore wins over insertAfter, and the new wrapper goes right beside the
     * referenced node under that node's parent. For example, with insertAfter "x" and x at index 2
     * of menu m, the item lands at index 3 of m. An unknown reference falls back to appending
     * under the root. Submenus keep their source order, and their own insert attributes are not
     * read.
     */
    private void handleInsertAttributes(MenuItem menuItem) {
        // True only for direct children of a synthetic base root, since own top-level items have
        // mainMenuItem as parent.
        boolean inherited = inheritedMenuRoots.contains(menuItem.getParent());
        if (Strings.isNullOrEmpty(menuItem.getInsertBefore())
                && Strings.isNullOrEmpty(menuItem.getInsertAfter())) {
            addToItemTreeRecursively(menuItem, rootTreeItem, inherited);
            return;
        }

        boolean before;
        String refItemId;
        if (!Strings.isNullOrEmpty(menuItem.getInsertBefore())) {
            before = true;
            refItemId = menuItem.getInsertBefore();
        } else {
            before = false;
            refItemId = menuItem.getInsertAfter();
        }

        MenuTreeItem newTreeItem = new MenuTreeItem(menuItem, inherited, getType(menuItem));
        Map<String, MenuTreeItem> allItems = getAllTreeItem();
        MenuTreeItem refItem = allItems.get(refItemId);
        if (refItem != null) {
            newTreeItem.parent = refItem.parent;
            List<MenuTreeItem> siblings = refItem.parent.children;
            int index = before ? siblings.indexOf(refItem) : siblings.indexOf(refItem) + 1;
            siblings.add(index, newTreeItem);
            menuItem.getSubmenus().forEach(sm -> addToItemTreeRecursively(sm, newTreeItem, inherited));
        } else {
            addToItemTreeRecursively(menuItem, rootTreeItem, inherited);
        }
    }

    /**
     * Appends the wrapper to the end of the parent's children and recurses depth-first. The
     * inherited flag is copied unchanged to the whole subtree.
     */
    private void addToItemTreeRecursively(MenuItem menuItem, MenuTreeItem parent, boolean inherited) {
        MenuTreeItem newTreeItem = new MenuTreeItem(menuItem, inherited, getType(menuItem));
        newTreeItem.parent = parent;
        parent.children.add(newTreeItem);
        menuItem.getSubmenus().forEach(sm -> addToItemTreeRecursively(sm, newTreeItem, inherited));
    }

    /**
     * Builds a fresh id-to-wrapper map on each call, root included. If two nodes share an id, the
     * one visited later in the preorder walk replaces the earlier one.
     */
    private Map<String, MenuTreeItem> getAllTreeItem() {
        Map<String, MenuTreeItem> allItems = new HashMap<>();
        walkTree(rootTreeItem, allItems);
        return allItems;
    }

    private void walkTree(MenuTreeItem item, Map<String, MenuTreeItem> map) {
        map.put(item.getId(), item);
        for (MenuTreeItem child : item.children) {
            walkTree(child, map);
        }
    }

    /**
     * Subclass checks come first, so the separator flag only matters for plain MenuItem instances.
     * Anything else counts as a MENU group.
     */
    private MenuItemType getType(MenuItem menuItem) {
        if (menuItem instanceof MenuScreenItem) {
            return MenuItemType.SCREEN;
        } else if (menuItem instanceof MenuBeanItem) {
            return MenuItemType.BEAN;
        } else if (menuItem instanceof MenuClassItem) {
            return MenuItemType.CLASS;
        } else if (menuItem.isSeparator()) {
            return MenuItemType.SEPARATOR;
        } else {
            return MenuItemType.MENU;
        }
    }

    private void expandTree() {
        for (Object id : tree.getItemIds()) {
            tree.expandItem(id);
        }
    }

    /**
     * Wraps each base menu file in a synthetic root built from its path. Setting that root as the
     * parent of the parsed items is what lets handleInsertAttributes mark them as inherited.
     */
    private void collectBaseMenuItems(Set<MenuItem> menuItems) {
        Map<String, BaseMenuConfig> menuConfigs = getBaseMenuConfigsPaths(project);

        for (BaseMenuConfig config : menuConfigs.values()) {
            MenuItem root = new MenuItem(config.getPath());
            List<MenuItem> items = new ArrayList<>();

            menuXmlParser.collectBaseMenuItems(config.getXml(), items);
            root.setSubmenus(items);
            items.forEach(i -> i.setParent(root));
            menuItems.add(root);
        }
    }

    /**
     * Maps each menu file name to its parsed contents, across all base projects and only from
     * modules of the matching jar kind. The property value is split on whitespace, so "a.xml
     * b.xml" yields two names. A name found in several places keeps its first position in the
     * LinkedHashMap, but the last found file replaces the earlier one.
     */
    private Map<String, BaseMenuConfig> getBaseMenuConfigsPaths(Project project) {
        Map<String, BaseMenuConfig> menuConfigs = new LinkedHashMap<>();

        for (BaseProject baseProject : project.allBaseProjects()) {
            String baseMenuConfigParam = getAppProperties(baseProject, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(baseMenuConfigParam)) {
                continue;
            }

            String[] configNames = baseMenuConfigParam.split("\\s+");
            for (String configName : configNames) {
                for (BaseModule baseModule : baseProject.getModules()) {
                    if (isWeb && !baseModule.isWebJar() ||
                            !isWeb && !baseModule.isDesktopJar()) {
                        continue;
                    }

                    Path menuConfigPath = baseModule.getReferencePath(configName);
                    // Names that do not resolve to an existing file are skipped silently. A
                    // failure to resolve the real path is rethrown unchecked.
                    if (Files.exists(menuConfigPath)) {
                        Path realPath;
                        try {
                            realPath = menuConfigPath.toRealPath();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        String xml = StudioFiles.readString(realPath);
                        BaseMenuConfig baseMenuConfig = new BaseMenuConfig(baseModule, realPath, configName, xml);
                        menuConfigs.put(configName, baseMenuConfig);
                    }
                }
            }
        }

        // Unless the saved mode is single, only names also listed in the module's own
        // cuba.menuConfig property are kept.
        if (!prevMode.equals(SINGLE_MODE))
            menuConfigs.keySet().retainAll(appPropertiesLoader.getProperties("cuba.menuConfig"));

        return menuConfigs;
    }

    @Override
    public String getPageCaption() {
        return msg.get("MenuDesignPage.caption");
    }

    /**
     * Validation comes first. If the properties panel fails to commit, a notification is shown and
     * nothing is written or posted.
     */
    @Override
    protected void apply(boolean close) {
        if (propertiesPanel != null) {
            try {
                propertiesPanel.commit();
            } catch (Validator.InvalidValueException e) {
                app.showWrapNotification("Validation error", e.getMessage());
                return;
            }
        }

        // The event is built from menuConfig before that config is overwritten by the copy below.
        MenuConfigChangeEvent changeEvent = new MenuConfigChangeEvent(menuConfig, this);
        // Runs on the edited copy before it is copied into the module's config.
        menuXmlParser.treeToXml(editedMenuConfig);
        menuConfig.copyFrom(editedMenuConfig);

        String currentMode = (String) menuModeOptionGroup.getValue();
        // The property is written only when the mode changed since the last save. For example,
        // switching to composite on platform 6.3 or later with path "web-menu.xml" stores
        // "+web-menu.xml". On older platforms it stores the space-joined list from getMenuConfigs,
        // and single mode stores just the own path.
        if (currentMode != prevMode) {
            String menuConfigValue;
            if (currentMode == COMPOSITE_MODE) {
                if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                    menuConfigValue = "+" + menuConfig.getPath();
                } else {
                    menuConfigValue = Joiner.on(" ").join(getMenuConfigs());
                }
            } else {
                menuConfigValue = menuConfig.getPath();
            }
            appPropertiesLoader.setPropertyAndSave("cuba.menuConfig", menuConfigValue, null);
        }

        changeEvent.postIfChanged(eventEngine);
        // Resets the unsaved-edit baseline, so that confirmBeforeClose treats the just-saved state
        // as clean.
        editedMenuConfigChanges = new Changes(editedMenuConfig);
        root = new MenuItem(editedMenuConfig.getRoot());

        if (close) {
            pageContainer.closePage(false);
        } else {
            showApplyNotification();
        }
        // Updated last, so the comparison above always sees the mode that was saved before.
        prevMode = currentMode;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    /**
     * Returns true only in read-only mode or when nothing changed. In every other case it opens a
     * dialog and returns false, and the dialog callback closes the page itself.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        }

        try {
            if (propertiesPanel != null) {
                propertiesPanel.validate();
            }
        } catch (Validator.InvalidValueException e) {
            app.showOptionsDialog(msg.get("MenuDesignPage.closeTitle"),
                    msg.get("MenuDesignPage.errorOnCommit"),
                    new String[]{
                            msg.get("MenuDesignPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)
                    }, result -> {
                        // Option 0 is the discard choice. Any other choice leaves the page open.
                        if (result == 0) {
                            pageContainer.closePage(true);
                        }
                    });

            return false;
        }

        editedMenuConfigChanges.collect();

        if (editedMenuConfigChanges.isEmpty()
                && root.equals(editedMenuConfig.getRoot())) {
            return true;
        }

        app.showOptionsDialog(msg.get("MenuDesignPage.closeTitle"),
                msg.get("MenuDesignPage.modified"),
                new String[]{
                        msg.get(Messages.Common.DONT_SAVE),
                        msg.get(Messages.Common.SAVE),
                        msg.get(Messages.Common.CANCEL)
                }, result -> {
                    // Option indices follow the array order: 0 discard, 1 save then close, 2
                    // cancel.
                    if (result == 0) {
                        pageContainer.closePage(true);
                    } else if (result == 1) {
                        apply(false);
                        commitLocalChanges();

                        pageContainer.closePage(true);
                    }
                });

        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // Keeps at most one external-change dialog open. The flag is cleared in
        // beforeCloseExternalChangeDialog.
        if (fileChangeProcessing) {
            return;
        }

        // Matches by path suffix against the edited file's real path. The dialog is then shown
        // while holding the UI lock, because the event may arrive off the UI thread.
        if (event.getPath().endsWith(editedMenuConfig.getRealPath())) {
            fileChangeProcessing = true;
            app.accessSynchronously(this::showExternalChangeDialog);
        }
    }

    @Override
    protected void beforeCloseExternalChangeDialog(int result) {
        fileChangeProcessing = false;
    }

    // Buttons panel

    private Layout createButtonsPanels() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidthUndefined();
        buttonsLayout.setSpacing(true);

        addButton = createAddAttributeButton(msg.get(Messages.Common.NEW));
        DebugIdHelper.setDebugId(addButton, "menuPageNewBtn");
        buttonsLayout.addComponent(addButton);

        deleteButton = createDeleteAttributeButton(msg.get(Messages.Common.DELETE));
        // Starts disabled. onTreeValueChange enables it depending on the selection.
        deleteButton.setEnabled(false);
        buttonsLayout.addComponent(deleteButton);

        return buttonsLayout;
    }

    private Button createDeleteAttributeButton(String caption) {
        Button deleteButton = new StudioButton(caption);
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        // Tree.removeItem delegates to MenuContainer.removeItem, which unlinks the wrapper and its
        // MenuItem together with everything beneath them. The root is refused.
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> {
            MenuTreeItem selected = (MenuTreeItem) tree.getValue();
            if (selected != null) {
                tree.removeItem(selected);
                tree.markAsDirtyRecursive();
            }
        });
        return deleteButton;
    }

    private Button createAddAttributeButton(String caption) {
        Button addButton = new StudioButton(caption);
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        addButton.addClickListener((Button.ClickListener & Serializable) event -> {
            String windowCaption = msg.get("CreateItemWindow.caption");
            boolean compositeMode = menuModeOptionGroup.getValue().equals(COMPOSITE_MODE);
            // Top level means nothing is selected or the root is selected. Only in composite mode
            // does that matter to the create window.
            boolean topLevel = tree.getValue() == null ||
                    ((MenuTreeItem) tree.getValue()).type == MenuItemType.ROOT;
            CreateItemWindow createAttributeWindow = new CreateItemWindow(
                    app, project, module, msg, messageEditor, messageLoader, this,
                    getInheritedItemsIds(), compositeMode && topLevel,
                    getTreeElements(), eventEngine);
            createAttributeWindow.setModal(true);
            createAttributeWindow.setCaption(windowCaption);

            app.addWindow(createAttributeWindow);

            if (createAttributeWindow.getPropertiesPanel() != null) {
                createAttributeWindow.getPropertiesPanel().focus();
            }
        });

        return addButton;
    }

    @Nullable
    public MenuTreeItem getSelectedItem() {
        return (MenuTreeItem) tree.getValue();
    }

    /**
     * Adds a newly created item. A duplicate identifier is rejected, but separators are exempt
     * because they may repeat. Placement is chosen in this order: insertBefore, insertAfter, the
     * current selection, then the root. An insert reference that is not found leaves the wrapper
     * unattached.
     */
    public void addMenuItem(MenuItem item) {
        Map<String, MenuTreeItem> allItems = getAllTreeItem();
        if (allItems.containsKey(item.getItemIdentifier()) && !item.isSeparator()) {
            app.showWrapNotification(msg.get("MenuDesignPage.menuItemDuplicate"));
        } else {
            MenuTreeItem newTreeItem = new MenuTreeItem(item, false, getType(item));

            if (!Strings.isNullOrEmpty(item.getInsertBefore())) {
                MenuTreeItem refTreeItem = allItems.get(item.getInsertBefore());
                if (refTreeItem != null) {
                    insertRelative(newTreeItem, refTreeItem, InsertRelation.BEFORE);
                }
            } else if (!Strings.isNullOrEmpty(item.getInsertAfter())) {
                MenuTreeItem refTreeItem = allItems.get(item.getInsertAfter());
                if (refTreeItem != null) {
                    insertRelative(newTreeItem, refTreeItem, InsertRelation.AFTER);
                }
            } else {
                MenuTreeItem selected = getSelectedItem();
                // A selected group receives the item as its last child. A selected leaf or
                // separator gets the item placed right after it.
                if (selected != null && selected.type != MenuItemType.ROOT) {
                    if (selected.type != MenuItemType.SCREEN && selected.type != MenuItemType.BEAN &&
                            selected.type != MenuItemType.CLASS && selected.type != MenuItemType.SEPARATOR) {
                        insertRelative(newTreeItem, selected, InsertRelation.INTO);
                    } else {
                        insertRelative(newTreeItem, selected, InsertRelation.AFTER);
                    }
                } else {
                    // Separators may not be top-level items of the main menu, and the exception
                    // reports this to the caller.
                    if (item.isSeparator()) {
                        throw new Validator.InvalidValueException("Unable to add separator into main menu");
                    }
                    insertRelative(newTreeItem, rootTreeItem, InsertRelation.INTO);
                }
            }
            // Selecting the new node opens its properties panel through the tree value listener.
            tree.select(newTreeItem);
            expandAncestors(tree, newTreeItem);
        }
    }

    /**
     * Walks up through the container's parent links until reaching the root, whose parent is null.
     */
    private void expandAncestors(Tree tree, MenuTreeItem item) {
        Object current = item;
        while (current != null) {
            tree.expandItem(current);
            current = tree.getParent(current);
        }
    }

    /**
     * Builds the space-joined list stored for composite mode on older platforms. CubaProject
     * instances are sorted first, duplicates are dropped while the first position is kept, and the
     * module's own path is added at the end unless already listed. For example, "cuba-menu.xml",
     * then "a.xml", then own "web-menu.xml" gives "cuba-menu.xml a.xml web-menu.xml".
     */
    private Set<String> getMenuConfigs() {
        Set<String> menus = new LinkedHashSet<>();
        List<BaseProject> allBaseProjects = project.allBaseProjects();
        Collections.sort(allBaseProjects, (o1, o2) ->
                Boolean.compare(o2 instanceof CubaProject, o1 instanceof CubaProject));
        for (BaseProject baseProject : allBaseProjects) {
            String menuConfigValue = getAppProperties(baseProject, "cuba.menuConfig");
            if (Strings.isNullOrEmpty(menuConfigValue)) {
                continue;
            }

            String[] configNames = menuConfigValue.split("\\s+");
            Collections.addAll(menus, configNames);
        }
        menus.add(menuConfig.getPath());
        return menus;
    }

    @Subscribe
    public void onMenuItemIdChange(MenuItemIdChangeEvent event) {
        // Node captions come from MenuTreeItem.toString, which reads the current identifier, so a
        // repaint is enough to show a renamed id.
        tree.markAsDirtyRecursive();
    }

    /**
     * Ids of every node except the root and separators, passed to the properties panels and the
     * create window.
     */
    private Set<String> getTreeElements() {
        Map<String, MenuTreeItem> allItems = getAllTreeItem();
        return allItems.values().stream()
                .filter(i -> i.type == MenuItemType.SCREEN || i.type == MenuItemType.MENU
                        || i.type == MenuItemType.BEAN || i.type == MenuItemType.CLASS)
                .map(MenuTreeItem::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Ids of inherited, non-separator nodes, sorted alphabetically for the panels and the create
     * window.
     */
    private List<String> getInheritedItemsIds() {
        Map<String, MenuTreeItem> allItems = getAllTreeItem();
        return allItems.values().stream()
                .filter(i -> i.inherited && i.type != MenuItemType.SEPARATOR)
                .map(MenuTreeItem::getId)
                .sorted()
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(editedMenuConfig == null ? null : editedMenuConfig.getRealPath());
    }

    /**
     * Moves or inserts a wrapper next to or into a reference node, and mirrors the move in the
     * MenuItem hierarchy. relation.id is an index offset: BEFORE uses the reference's index, AFTER
     * that index plus 1, and INTO always appends to the reference's children. Detaching first
     * matters. With siblings [a,b,c], moving a after c gives [b,c], then index 1+1=2 equals the
     * size, so a is appended and the result is [b,c,a].
     */
    private void insertRelative(MenuTreeItem treeItem, MenuTreeItem refTreeItem, InsertRelation relation) {
        boolean insertInto = relation == InsertRelation.INTO;

        if (treeItem.parent != null) {
            treeItem.parent.children.remove(treeItem);
        }
        List<MenuTreeItem> refTreeItemSiblings = insertInto ? refTreeItem.children : refTreeItem.parent.children;
        treeItem.parent = insertInto ? refTreeItem : refTreeItem.parent;

        int index = refTreeItemSiblings.indexOf(refTreeItem) + relation.id;
        if (insertInto || index == refTreeItemSiblings.size()) {
            refTreeItemSiblings.add(treeItem);
        } else {
            refTreeItemSiblings.add(index, treeItem);
        }

        // The MenuItem is also detached from its old parent, so it never sits in two submenu
        // lists.
        if (treeItem.menuItem.getParent() != null) {
            treeItem.menuItem.getParent().getSubmenus().remove(treeItem.menuItem);
        }
        // Base menus are not edited. An item placed beside an inherited node is stored under
        // mainMenuItem, and its position is kept as insertBefore the next inherited non-separator
        // sibling, or otherwise insertAfter the previous non-separator sibling. When neither
        // exists, only a notification is shown and both attributes stay as they were.
        if (refTreeItem.inherited) {
            treeItem.menuItem.setParent(mainMenuItem);
            mainMenuItem.getSubmenus().add(treeItem.menuItem);
            List<MenuTreeItem> treeItemSiblings = treeItem.parent.children;
            int itemIndex = treeItemSiblings.indexOf(treeItem);
            if (itemIndex < treeItemSiblings.size() - 1
                    && treeItemSiblings.get(itemIndex + 1).inherited
                    && treeItemSiblings.get(itemIndex + 1).type != MenuItemType.SEPARATOR) {
                treeItem.menuItem.setInsertBefore(treeItemSiblings.get(itemIndex + 1).getId());
                treeItem.menuItem.setInsertAfter(null);
            } else {
                if (itemIndex > 0 && treeItemSiblings.get(itemIndex - 1).type != MenuItemType.SEPARATOR) {
                    treeItem.menuItem.setInsertAfter(treeItemSiblings.get(itemIndex - 1).getId());
                    treeItem.menuItem.setInsertBefore(null);
                } else {
                    app.showWrapNotification("Insertion error",
                            "Both insertBefore and insertAfter attributes can't be set. Please try another position.");
                }
            }
        } else {
            // Among own items, position comes from list order alone, so stale insert attributes
            // are cleared.
            treeItem.menuItem.setInsertBefore(null);
            treeItem.menuItem.setInsertAfter(null);

            MenuItem refMenuItemParent = insertInto ? refTreeItem.menuItem : refTreeItem.menuItem.getParent();
            List<MenuItem> refMenuItemSiblings = refMenuItemParent.getSubmenus();
            treeItem.menuItem.setParent(refMenuItemParent);
            // This index is computed in the MenuItem list, not the wrapper list, because the two
            // lists can differ when inherited wrappers sit among the siblings.
            int itemIndex = refMenuItemSiblings.indexOf(refTreeItem.menuItem) + relation.id;
            if (insertInto || itemIndex == refMenuItemSiblings.size()) {
                refMenuItemSiblings.add(treeItem.menuItem);
            } else {
                refMenuItemSiblings.add(itemIndex, treeItem.menuItem);
            }

            // For a top-level item that is not last, the insertBefore value of the item now
            // following it is copied. The moved item then stays in the same run anchored to an
            // inherited entry.
            if (!insertInto && refTreeItem.parent.type == MenuItemType.ROOT) {
                if (itemIndex != refMenuItemSiblings.size() - 1) {
                    treeItem.menuItem.setInsertBefore(refMenuItemSiblings.get(itemIndex + 1).getInsertBefore());
                }
            }
        }

        if (insertInto) {
            tree.expandItem(refTreeItem);
        }
    }

    /**
     * Repositions an item after its insertBefore or insertAfter value was edited. An unknown
     * reference moves the item to the end of the root. insertRelative rewrites both attributes, so
     * the chosen one is restored afterwards with the value that was typed, even when no such node
     * exists.
     */
    protected void handleInsertAttributeChange(MenuItem menuItem, boolean before) {
        Map<String, MenuTreeItem> allTreeItems = getAllTreeItem();
        MenuTreeItem treeItem = allTreeItems.get(menuItem.getItemIdentifier());
        if (treeItem == null) {
            return;
        }
        final String refItemId = before ? menuItem.getInsertBefore() : menuItem.getInsertAfter();
        MenuTreeItem refTreeItem = allTreeItems.get(refItemId);
        if (refTreeItem != null) {
            insertRelative(treeItem, refTreeItem, before ? InsertRelation.BEFORE : InsertRelation.AFTER);
        } else {
            insertRelative(treeItem, rootTreeItem, InsertRelation.INTO);
        }
        if (before) {
            menuItem.setInsertBefore(refItemId);
            menuItem.setInsertAfter(null);
        } else {
            menuItem.setInsertAfter(refItemId);
            menuItem.setInsertBefore(null);
        }
        tree.markAsDirtyRecursive();
    }

    /**
     * Unlinks only the MenuItem side. The caller removes the wrapper.
     */
    private void removeMenuItem(MenuTreeItem treeItem) {
        if (treeItem.menuItem.getParent() != null) {
            treeItem.menuItem.getParent().getSubmenus().remove(treeItem.menuItem);
        }
    }

    /**
     * Rebuilds the properties side for the new selection. Nothing is shown for no selection, the
     * root, separators, or inherited items in composite mode. In that case delete is enabled only
     * for an own separator.
     */
    private void onTreeValueChange() {
        MenuTreeItem selected = (MenuTreeItem) tree.getValue();
        if (selected == null || (selected.inherited && menuModeOptionGroup.getValue().equals(COMPOSITE_MODE))
                || selected.type == MenuItemType.ROOT || selected.type == MenuItemType.SEPARATOR) {
            if (split.getSecondComponent() != null) {
                split.removeComponent(split.getSecondComponent());
            }
            deleteButton.setEnabled(selected != null && !selected.inherited && selected.type == MenuItemType.SEPARATOR);
            return;
        }

        deleteButton.setEnabled(true);
        MenuItem selectedItem = selected.menuItem;
        VerticalLayout layout = new VerticalLayout();
        boolean compositeMode = menuModeOptionGroup.getValue().equals(COMPOSITE_MODE);
        // Top level means a direct child of mainMenuItem. In composite mode only such items get
        // the flag passed to screen and menu panels.
        boolean topLevel = selectedItem.getParent() == mainMenuItem;
        if (selectedItem instanceof MenuScreenItem) {
            propertiesPanel = new MenuScreenItemPropertiesPanel(app, project, module, msg, messageEditor,
                    messageLoader, (MenuScreenItem) selectedItem, getInheritedItemsIds(), compositeMode && topLevel,
                    getTreeElements(), eventEngine, false, this);
            DebugIdHelper.setDebugId(propertiesPanel, "menuScreenItemProps");
        } else if (selectedItem instanceof MenuBeanItem) {
            propertiesPanel = new MenuBeanItemPropertiesPanel(app, msg, (MenuBeanItem) selectedItem,
                    module, getInheritedItemsIds(), this);
        } else if (selectedItem instanceof MenuClassItem) {
            propertiesPanel = new MenuClassItemPropertiesPanel(app, msg, (MenuClassItem) selectedItem,
                    module, getInheritedItemsIds(), this);
        } else {
            propertiesPanel = new MenuItemPropertiesPanel(app, project, module, msg, messageEditor, messageLoader,
                    selectedItem, getInheritedItemsIds(), compositeMode && topLevel, getTreeElements(),
                    eventEngine, false, this);
            DebugIdHelper.setDebugId(propertiesPanel, "menuItemProps");
        }
        if (propertiesPanel instanceof com.vaadin.ui.AbstractOrderedLayout)
            ((AbstractOrderedLayout) propertiesPanel).setMargin(true);

        layout.addComponent(propertiesPanel);
        layout.setComponentAlignment(propertiesPanel, Alignment.TOP_CENTER);
        split.setSecondComponent(layout);
    }

    @Override
    public void reopen() {
        // Reopening this page navigates to the main menu of the same module instead.
        if (module != null) {
            eventEngine.post(new GoToMainMenuEvent(module));
        }
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(module);
    }

    /**
     * Read-only view of the wrapper tree for the Vaadin Tree. Its structure comes straight from
     * the parent and children fields, it has no properties, and size reports 0. Of all mutators
     * only removeItem changes anything; the others return false or null.
     */
    private class MenuContainer implements Container.Hierarchical {

        @Override
        public Collection<?> getChildren(Object itemId) {
            return ((MenuTreeItem) itemId).children;
        }

        @Override
        public Object getParent(Object itemId) {
            // Null-safe; the root's parent is null.
            return itemId != null ? ((MenuTreeItem) itemId).parent : null;
        }

        @Override
        public Collection<?> rootItemIds() {
            List<MenuTreeItem> rootIds = new ArrayList<>();
            rootIds.add(rootTreeItem);
            return rootIds;
        }

        @Override
        public boolean setParent(Object itemId, Object newParentId) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean areChildrenAllowed(Object itemId) {
            MenuTreeItem menuItem = (MenuTreeItem) itemId;
            // Same test as hasChildren, so an empty MENU group is drawn as a leaf without an
            // expand arrow.
            return itemId != null && !menuItem.children.isEmpty();
        }

        @Override
        public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean isRoot(Object itemId) {
            // rootTreeItem is the only root, compared by identity.
            return itemId == rootTreeItem;
        }

        @Override
        public boolean hasChildren(Object itemId) {
            MenuTreeItem menuItem = (MenuTreeItem) itemId;
            return itemId != null && !menuItem.children.isEmpty();
        }

        @Override
        public Item getItem(Object itemId) {
            if (itemId instanceof MenuTreeItem) {
                return new BeanItem<>((MenuTreeItem) itemId);
            } else {
                return null;
            }
        }

        @Override
        public Collection<?> getContainerPropertyIds() {
            return null;
        }

        @Override
        public Collection<?> getItemIds() {
            // Walks the whole tree from the root on every call, so containsId also costs a full
            // walk.
            Set<Object> set = new HashSet<>();
            for (Object itemId : rootItemIds()) {
                walkTree(itemId, set);
            }
            return set;
        }

        private void walkTree(Object itemId, Set<Object> set) {
            set.add(itemId);
            if (hasChildren(itemId)) {
                for (Object child : getChildren(itemId)) {
                    walkTree(child, set);
                }
            }
        }

        @Override
        public Property getContainerProperty(Object itemId, Object propertyId) {
            return null;
        }

        @Override
        public Class<?> getType(Object propertyId) {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean containsId(Object itemId) {
            return getItemIds().contains(itemId);
        }

        @Override
        public Item addItem(Object itemId) throws UnsupportedOperationException {
            return null;
        }

        @Override
        public Object addItem() throws UnsupportedOperationException {
            return null;
        }

        /**
         * The root cannot be removed because its parent is null. Removing any other node drops its
         * whole subtree with it.
         */
        @Override
        public boolean removeItem(Object itemId) throws UnsupportedOperationException {
            MenuTreeItem treeItem = (MenuTreeItem) itemId;
            if (treeItem == null) return false;
            if (treeItem.parent == null) {
                return false;
            } else {
                treeItem.parent.children.remove(treeItem);
                removeMenuItem(treeItem);
            }
            return true;
        }

        @Override
        public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean removeAllItems() throws UnsupportedOperationException {
            return false;
        }
    }

    private class ItemsTreeValueChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            onTreeValueChange();
        }
    }

    private class MenuModeChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // The listener must be removed before initTree, which registers a fresh one, or each
            // switch would add another. The new mode is not saved until apply.
            menuModeOptionGroup.removeValueChangeListener(this);

            initTree();
            // The old properties panel belongs to a node of the discarded tree, so the right side
            // is cleared.
            if (split.getSecondComponent() != null) {
                split.removeComponent(split.getSecondComponent());
            }
        }
    }

    private class MenuDropHandler implements DropHandler {

        /**
         * Runs only for drops the criterion accepted. The drop location picks the relation: top
         * means before, bottom means after, middle means into.
         */
        public void drop(DragAndDropEvent event) {
            Transferable t = event.getTransferable();
            Tree.TreeTargetDetails target = (Tree.TreeTargetDetails) event.getTargetDetails();
            MenuTreeItem sourceItem = (MenuTreeItem) t.getData("itemId");
            MenuTreeItem targetItem = (MenuTreeItem) target.getItemIdOver();
            if (sourceItem == null || targetItem == null) {
                return;
            }
            VerticalDropLocation location = target.getDropLocation();

            // Blocks cycles. For example, dropping menu m onto its own child c walks up from c,
            // reaches m, and the drop is ignored.
            if (isDescendant(targetItem, sourceItem)) {
                //an item can't be dropped onto its own descendant
                return;
            }

            if (location == VerticalDropLocation.BOTTOM) {
                insertRelative(sourceItem, targetItem, InsertRelation.AFTER);
            } else if (location == VerticalDropLocation.TOP) {
                insertRelative(sourceItem, targetItem, InsertRelation.BEFORE);
            } else if (location == VerticalDropLocation.MIDDLE) {
                insertRelative(sourceItem, targetItem, InsertRelation.INTO);
            }
            // The node's parent and top-level status may have changed, so its panel is rebuilt.
            if (tree.isSelected(sourceItem)) {
                onTreeValueChange();
            }

            tree.markAsDirtyRecursive();
        }

        /**
         * Server-side rules for a drop. Both ends must be in this tree. Inherited nodes never
         * move. Leaves and separators take no drops into them. The root accepts only drops into
         * it. An own screen inside an inherited group is not a target, and a separator cannot land
         * on inherited nodes.
         */
        public AcceptCriterion getAcceptCriterion() {
            ServerSideCriterion criterion = new ServerSideCriterion() {
                @Override
                public boolean accept(DragAndDropEvent dragEvent) {
                    //it must have source component == this tree
                    if (dragEvent.getTransferable().getSourceComponent() != tree
                            || !(dragEvent.getTransferable() instanceof DataBoundTransferable)) {
                        return false;
                    }

                    DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
                    AbstractSelect.AbstractSelectTargetDetails dropData = (AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails();
                    MenuTreeItem targetItemId = (MenuTreeItem) dropData.getItemIdOver();
                    MenuTreeItem sourceItemId = (MenuTreeItem) transferable.getItemId();
                    if (sourceItemId.equals(targetItemId) || targetItemId == null) {
                        return false;
                    }

                    //SCREEN, SEPARATOR, BEAN and CLASS nodes can't accept drops into them
                    if ((targetItemId.type == MenuItemType.SCREEN || targetItemId.type == MenuItemType.SEPARATOR
                            || targetItemId.type == MenuItemType.BEAN || targetItemId.type == MenuItemType.CLASS)
                            && VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation())) {
                        return false;
                    }

                    if (targetItemId.type == MenuItemType.ROOT && !VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation()))
                        return false;

                    //Inherited items can't be dragged
                    if (sourceItemId.inherited) {
                        return false;
                    }

                    //A non-inherited SCREEN inside an inherited group can't be a drop target
                    if (targetItemId.type == MenuItemType.SCREEN &&
                            !targetItemId.inherited && targetItemId.parent.inherited) {
                        return false;
                    }

                    //A dragged SEPARATOR can't be dropped on an inherited item
                    if (sourceItemId.type == MenuItemType.SEPARATOR && targetItemId.inherited) {
                        return false;
                    }

                    return true;
                }
            };

            // The style name matches the one given to treePanel in setModule, so the scrolling
            // applies to that panel.
            AutoScrollOnTree autoScrollOnTree = new AutoScrollOnTree("menu-tree-panel");
            autoScrollOnTree.setServerSideCriterion(criterion);

            return autoScrollOnTree;
        }

        /**
         * Also true when item is parent itself, which blocks dropping a node onto itself.
         */
        private boolean isDescendant(MenuTreeItem item, MenuTreeItem parent) {
            MenuTreeItem currentParent = item;
            while (currentParent != null) {
                if (currentParent == parent) return true;
                currentParent = currentParent.parent;
            }
            return false;
        }
    }

    /**
     * Tree node that wraps one MenuItem with its inherited flag and kind. It uses identity
     * equality, so a MenuItem wrapped twice yields two distinct nodes. Under Vaadin's default
     * caption mode the node's toString, the item identifier, becomes its caption.
     */
    public static class MenuTreeItem {
        final MenuItem menuItem;
        public final boolean inherited;
        final MenuItemType type;

        /**
         * The root is the only node with a null parent. Children keep display order, which can
         * differ from the MenuItem submenu order.
         */
        MenuTreeItem parent;
        List<MenuTreeItem> children = new ArrayList<>();

        MenuTreeItem(MenuItem menuItem, boolean inherited, MenuItemType type) {
            this.menuItem = menuItem;
            this.inherited = inherited;
            this.type = type;
        }

        String getId() {
            return menuItem.getItemIdentifier();
        }

        @Override
        public String toString() {
            return getId();
        }
    }

    private enum MenuItemType {
        ROOT,
        MENU,
        SCREEN,
        BEAN,
        CLASS,
        SEPARATOR
    }

    /**
     * The id is added to the reference index in insertRelative. BEFORE 0 and AFTER 1 act as
     * offsets, while INTO is appended without using its value.
     */
    private enum InsertRelation {
        BEFORE(0),
        AFTER(1),
        INTO(2);

        int id;

        InsertRelation(int id) {
            this.id = id;
        }
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        // Commit message naming the path of the edited menu config.
        return msg.format("LocalHistory.applyObject", "menu config", editedMenuConfig.getPath());
    }
}
