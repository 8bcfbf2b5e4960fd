/*
 * Shows the project's Polymer components as a package tree and lets the user create, open in the
 * designer, remove, or open in the IDE the selected component, using buttons, keyboard actions or
 * a double-click. The tree is backed by a read-only hierarchical container built from the polymer
 * project. It is rebuilt whenever the event engine delivers a load event or a change to the
 * polymerProject property, and the rebuild keeps the previously expanded items expanded. Page
 * changes reported by the page container are kept in currentPage, so button states and item styles
 * can tell whether a component is already open in the design page. Removal first checks usages and
 * asks for confirmation, then edits the component list and posts remove, project-change and commit
 * events.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.polymer.PolymerDesignHelper;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.PolymerComponentCreatedEvent;
import com.telsaria.studio.common.events.PolymerComponentRemoveEvent;
import com.telsaria.studio.common.events.PolymerLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.TreeNavigatorContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InformationDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.util.PackageNode;
import com.telsaria.studio.ui.util.PackageNodes;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

/**
 * Implements PageContainer.Listener so that pageChanged receives page switches, and
 * TreeNavigatorContent so that focusTree can move focus to the tree.
 */
public class PolymerNavigatorContent extends VerticalLayout implements PageContainer.Listener,
        TreeNavigatorContent {

    private App app;
    private Project project;
    private PageContainer pageContainer;
    private Messages msg;
    private EventEngine eventEngine;
    private IdeIntegration ide;

    /**
     * Item ids are PackageNode and PolymerComponentWrapper objects supplied by
     * ComponentsContainer, and the tree value is the selected id.
     */
    Tree tree;
    private Button editButton;
    private Button removeButton;
    private Button ideButton;
    private Button settingsButton;

    /**
     * The last page passed to pageChanged, read by updateButtons, the IDE button and isOpened;
     * isEditEnabled asks pageContainer.getPage() instead.
     */
    private Page currentPage;

    /**
     * These action instances are both offered by getTreeActions and matched with equals in
     * doHandleAction, so the same objects must serve both purposes.
     */
    final Action editAction;
    final Action removeAction;
    final Action ideAction;

    public PolymerNavigatorContent(App app, Project project, PageContainer pageContainer,
                                   EventEngine eventEngine, Messages messages, IdeIntegration ide) {

        this.app = app;
        this.project = project;
        this.pageContainer = pageContainer;
        this.eventEngine = eventEngine;
        this.msg = messages;
        this.ide = ide;

        // The caption is HTML holding the label plus a shortcut hint; the key is Enter with no
        // modifier keys.
        this.editAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.get(Messages.Common.EDIT),
                        "Enter"),
                ShortcutAction.KeyCode.ENTER, new int[0]);

        this.removeAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.get(Messages.Common.DELETE),
                        "Ctrl+Del"),
                ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL});

        this.ideAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.get(Messages.Common.IDE),
                        "Ctrl+I"),
                ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL});

        // Registering here makes pageChanged run on every page switch, which keeps currentPage and
        // the button states current.
        pageContainer.addListener(this);

        setSizeFull();

        Layout buttonsLayout = createButtonsLayout();
        addComponent(buttonsLayout);

        tree = new Tree();
        tree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so the value change
        // listener can refresh the buttons on each click.
        tree.setImmediate(true);
        tree.setItemStyleGenerator(new TreeStyleGenerator());

        // The tree stays empty until onPolymerLoaded or onProjectChange calls initContainer.
        initTreeListeners();

        StudioPanel panel = createPanel();
        addComponent(panel);

        // Gives the tree panel all the spare vertical space between the button row and the
        // settings row.
        setExpandRatio(panel, 1);

        Layout bottomLayout = createBottomLayout();
        addComponent(bottomLayout);

        // Registration comes last, so the subscriber methods, which use tree and settingsButton,
        // find those fields already set.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        // Stops event delivery from the event engine to this instance.
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onPolymerLoaded(PolymerLoadedEvent event) {
        // Once shown, the settings button is not hidden again by this code.
        if (project.getPolymerProject().isPolymerBased()) {
            settingsButton.setVisible(true);
        }
        // Runs the container rebuild through app.accessSynchronously rather than calling it
        // directly, because the rebuild replaces the tree's data source.
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Only a change to the polymerProject property triggers a rebuild; other project changes
        // are ignored.
        if (event.getChanges().isChanged("polymerProject")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onNavigatorPositioning(ScreensNavigatorPositioningEvent event) {
        // Expands the first package whose full name matches, together with its ancestors; the
        // selection does not change, and if nothing matches nothing happens.
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof PackageNode
                    && ((PackageNode) itemId).getFullName().equals(event.getPackageName())) {
                expandTreeItem(itemId);
                break;
            }
        }
    }

    @Subscribe
    public void onComponentCreated(PolymerComponentCreatedEvent event) {
        app.showWrapNotification(msg.get("PolymerTemplateBrowse.componentWasCreated"));
        // If no tree item matches the new component, selectComponentInTree selects nothing.
        selectComponentInTree(event.getPolymerComponent());
    }

    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        currentPage = currPage;
        // The buttons depend on the design page only, so they are refreshed only when a design
        // page is entered or left.
        if (currPage instanceof PolymerComponentDesignPage
                || prevPage instanceof PolymerComponentDesignPage) {
            updateButtons();
        }
        // Repainting makes TreeStyleGenerator recompute the "opened-in-designer" style; a null
        // prevPage covers the first page that is shown.
        if (prevPage == null || prevPage instanceof PolymerComponentDesignPage
                || currPage instanceof PolymerComponentDesignPage) {
            tree.markAsDirty();
        }
    }

    public void openDesigner(PolymerComponent component) {
        PolymerComponentDesignPage designPage = app.getBean(PolymerComponentDesignPage.class);
        designPage.setPolymerComponent(component);
        pageContainer.openPage(designPage);
    }

    public void selectComponentInTree(PolymerComponent component) {
        // Wrappers are matched through equals on their component. Ancestors are expanded before
        // selecting, so the selected item is visible.
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof PolymerComponentWrapper
                    && ((PolymerComponentWrapper) itemId).getPolymerComponent().equals(component)) {
                expandTreeItem(itemId);
                tree.select(itemId);
                break;
            }
        }
    }

    private Layout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("navigator-buttons-panel");

        Button createButton = new StudioButton(msg.get(Messages.Common.NEW));
        createButton.addStyleName("borderless");
        createButton.setIcon(StudioMoon.ADD);
        createButton.setEnabled(true);
        // The intersection cast makes the lambda serializable, which Vaadin needs for listeners
        // kept in the session.
        createButton.addClickListener((Button.ClickListener & Serializable) event -> openTemplateBrowse());
        buttonsLayout.addComponent(createButton);

        editButton = new StudioButton(msg.get(Messages.Common.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioMoon.EDIT);
        // Edit, remove and IDE all start disabled; updateButtons sets their real state once the
        // selection or the page changes.
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // Ignores clicks when a package or nothing is selected. After opening, the component
            // is selected again so the tree highlights it.
            if (!(tree.getValue() instanceof PolymerComponentWrapper)) {
                return;
            }
            PolymerComponent polymerComponent =
                    ((PolymerComponentWrapper) tree.getValue()).getPolymerComponent();
            openDesigner(polymerComponent);
            selectComponentInTree(polymerComponent);
        });
        buttonsLayout.addComponent(editButton);

        removeButton = new StudioButton(msg.get(Messages.Common.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioMoon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable)
                event -> remove(tree.getValue()));
        buttonsLayout.addComponent(removeButton);

        ideButton = new StudioButton(msg.get(Messages.Common.IDE));
        ideButton.setEnabled(!app.isReadOnlyMode());
        ideButton.addStyleName("borderless");
        ideButton.setIcon(FontAwesome.GEARS);
        ideButton.setEnabled(false);
        ideButton.addClickListener((Button.ClickListener & Serializable) event -> {

            Object value = tree.getValue();

            // && binds tighter than ||, so this reads: a component is selected, or nothing is
            // selected while a design page is open, in which case that page's component is used.
            if (value instanceof PolymerComponentWrapper
                    || value == null
                    && currentPage instanceof PolymerComponentDesignPage) {

                PolymerComponent component = value != null
                        ? ((PolymerComponentWrapper) value).getPolymerComponent()
                        : ((PolymerComponentDesignPage) currentPage).getPolymerComponent();

                // If the component is the one in the current design page, that page handles it
                // through applyAndOpenInIde; otherwise the file is opened directly.
                if (!openEditedComponentInIde(component))
                    openInIDE(component);
            }
        });
        buttonsLayout.addComponent(ideButton);

        return buttonsLayout;
    }

    private boolean openEditedComponentInIde(PolymerComponent component) {
        // Compares by identity, not equals, so only the exact instance held by the design page
        // matches.
        if (currentPage instanceof PolymerComponentDesignPage
                && ((PolymerComponentDesignPage) currentPage).getPolymerComponent() == component) {
            ((PolymerComponentDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }

        return false;
    }

    private Layout createBottomLayout() {
        Layout bottomLayout = new HorizontalLayout();

        settingsButton = new StudioButton(msg.get("PolymerClientNavigatorContent.settings"));
        settingsButton.setStyleName("link");
        // Hidden until onPolymerLoaded finds a polymer-based project.
        settingsButton.setVisible(false);
        settingsButton.addClickListener((Button.ClickListener & Serializable) event -> {
            PolymerSettingsWindow window = new PolymerSettingsWindow(app);
            window.setModal(true);
            app.addWindow(window);
        });

        bottomLayout.addComponent(settingsButton);

        return bottomLayout;
    }

    private void initContainer() {
        // Collects the expanded ids of the old container so they can be expanded again in the new
        // one. Wrappers compare by component, so they still match after a rebuild.
        List<Object> expanded = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object itemId : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(itemId)) {
                    expanded.add(itemId);
                }
            }
        }

        ComponentsContainer componentsContainer =
                new ComponentsContainer(project.getPolymerProject());
        tree.setContainerDataSource(componentsContainer);

        // When nothing was expanded, for example on the first load, each root's direct children
        // are expanded. Example: root package "a" with subpackage "a.b" expands "a" and then
        // "a.b". Root-level components have no children, so nothing is expanded under them.
        if (!expanded.isEmpty()) {
            for (Object itemId : expanded) {
                expandTreeItem(itemId);
            }
        } else {
            for (Object itemId : tree.rootItemIds()) {
                for (Object childId : tree.getChildren(itemId)) {
                    expandTreeItem(childId);
                }
            }
        }
    }

    private void initTreeListeners() {
        tree.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> updateButtons());

        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            // A double-click on a component opens the designer; a double-click on a package is not
            // handled here.
            if (event.isDoubleClick() && event.getItemId() instanceof PolymerComponentWrapper) {
                PolymerComponentWrapper wrapper = (PolymerComponentWrapper) event.getItemId();
                openDesigner(wrapper.getPolymerComponent());
            }
        });

        tree.addActionHandler(new NavigatorActionHandler(this));
    }

    /**
     * Edit and remove are refused for the component that is already open in the designer, and
     * remove then shows a notification instead. The IDE action is not checked this way.
     */
    protected void doHandleAction(Action action, PolymerComponentWrapper target) {
        if (action.equals(editAction)) {
            if (isEditEnabled(target)) {
                openDesigner(target.getPolymerComponent());
            }
        } else if (action.equals(removeAction)) {
            if (isEditEnabled(target)) {
                remove(target);
            } else {
                app.showWrapNotification(msg.get("PolymerClientNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(ideAction)) {
            openInIDE(target.getPolymerComponent());
        }
    }

    private boolean isEditEnabled(PolymerComponentWrapper wrapper) {
        Page currentPage = pageContainer.getPage();
        // True unless the active design page holds this exact component instance; any other page,
        // or a different component, allows editing.
        return !(currentPage instanceof PolymerComponentDesignPage)
                || ((PolymerComponentDesignPage) currentPage).getPolymerComponent()
                != wrapper.getPolymerComponent();
    }

    /**
     * Only components get actions, and read-only mode offers edit alone; for packages and empty
     * space the list is empty.
     */
    protected List<Action> getTreeActions(Object target) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof PolymerComponentWrapper) {
            actions.add(editAction);
            if (!app.isReadOnlyMode()) {
                actions.add(removeAction);
                actions.add(ideAction);
            }
        }

        return actions;
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);

        // A click on the panel background gives focus to the tree, so the keyboard shortcuts reach
        // it.
        panel.addClickListener((MouseEvents.ClickListener & Serializable)
                event -> tree.focus());

        panel.addActionHandler(new PanelActionHandler(this));

        return panel;
    }

    /**
     * Collects the item and its ancestors, then reverses the list so expansion runs from the root
     * down. Example: item c under b under a gives [c, b, a], which becomes [a, b, c].
     */
    private void expandTreeItem(Object itemId) {
        List<Object> list = new ArrayList<>();
        list.add(itemId);
        Object parent = tree.getParent(itemId);
        while (parent != null) {
            list.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(list);
        for (Object o : list) {
            tree.expandItem(o);
        }
    }

    /**
     * Example: the selection is component X and the design page shows X, so edit and remove are
     * disabled while IDE stays enabled unless the app is read-only. With only a design page open
     * and nothing selected, IDE alone is enabled.
     */
    private void updateButtons() {
        Object value = tree.getValue();
        boolean isComponent = value instanceof PolymerComponentWrapper;
        boolean sameComponent =
                isComponent
                        && currentPage instanceof PolymerComponentDesignPage
                        && ((PolymerComponentDesignPage) currentPage).getPolymerComponent()
                        == ((PolymerComponentWrapper) value).getPolymerComponent();
        editButton.setEnabled(isComponent && !sameComponent);
        removeButton.setEnabled(isComponent && !sameComponent && !app.isReadOnlyMode());
        ideButton.setEnabled((isComponent
                || currentPage instanceof PolymerComponentDesignPage) && !app.isReadOnlyMode());
    }

    private void remove(Object value) {
        // Only components can be removed. A component still in use gets an information dialog
        // listing its users; otherwise the user is asked to confirm, and removal runs only on
        // confirmation.
        if (value instanceof PolymerComponentWrapper) {
            PolymerComponent component = ((PolymerComponentWrapper) value).getPolymerComponent();

            String usagesMessage = getUsageMessage(component);
            if (usagesMessage != null) {
                InformationDialog.show(msg,
                        msg.get("PolymerClientNavigatorContent.removeError.dialogTitle"),
                        usagesMessage);
                return;
            }

            app.showConfirmDialog(
                    msg.format("PolymerClientNavigatorContent.removeConfirm", component.getName()),
                    confirmed -> {
                        if (confirmed) {
                            remove(component);
                        }
                    });
        }
    }

    private void remove(PolymerComponent component) {
        // The event is built before the list changes and posted after, so postIfChanged can
        // compare the project state before and after the removal.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        project.getPolymerProject().getComponents().remove(component);

        // The remove event goes first, then the project change, which reaches onProjectChange and
        // rebuilds the tree, and then the commit event with a history message.
        eventEngine.post(new PolymerComponentRemoveEvent(component, this));

        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(
                msg.format("LocalHistory.removeObject", "polymer component", component.getName())));
    }

    private void openInIDE(PolymerComponent component) {
        // Opens the component's reference path in the IDE at position 0.
        ide.open(component.getReferencePath(project), 0);
    }

    private void openTemplateBrowse() {
        // With no package selected the template browser gets an empty directory. A selected
        // package "a.b.c" becomes "a/b/c".
        String dirName = "";
        if (tree.getValue() != null && tree.getValue() instanceof PackageNode) {
            PackageNode packageNode = (PackageNode) tree.getValue();
            dirName = packageNode.getFullName().replace(".", "/");
        }
        PolymerTemplateBrowse templateBrowse = app.getBean(PolymerTemplateBrowse.class);
        // The browse page is opened only if activate returns true.
        if (templateBrowse.activate(dirName, null, null)) {
            pageContainer.openPage(templateBrowse);
        }
    }

    @Nullable
    private String getUsageMessage(PolymerComponent component) {
        // Returns null when no other component uses this one, which lets removal proceed.
        // Otherwise it returns the message followed by an HTML list of names in set order; for
        // users X and Y that list is "<ul><li>X</li><li>Y</li></ul>".
        LinkedHashSet<PolymerComponent> usages =
                PolymerDesignHelper.getUsages(project, component);
        if (!usages.isEmpty()) {
            StringBuilder sb = new StringBuilder(
                    msg.get("PolymerClientNavigatorContent.removeError.componentUsed"));
            sb.append("<ul>");
            usages.forEach(c -> sb.append("<li>").append(c.getName()).append("</li>"));
            sb.append("</ul>");

            return sb.toString();
        }
        return null;
    }

    @Override
    public void focusTree() {
        tree.focus();
    }

    /**
     * The tree item id for one component, holding its parent package so getParent can answer.
     * equals and hashCode use only the component, so wrappers created at different times for the
     * same component count as the same item.
     */
    static class PolymerComponentWrapper {
        private PolymerComponent component;
        private PackageNode<PolymerComponent> packageNode;

        private PolymerComponentWrapper(PolymerComponent component,
                                        PackageNode<PolymerComponent> packageNode) {
            this.component = component;
            this.packageNode = packageNode;
        }

        public PolymerComponent getPolymerComponent() {
            return component;
        }

        public void setPolymerComponent(PolymerComponent component) {
            this.component = component;
        }

        public PackageNode<PolymerComponent> getPackageNode() {
            return packageNode;
        }

        public void setPackageNode(PackageNode<PolymerComponent> packageNode) {
            this.packageNode = packageNode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PolymerComponentWrapper that = (PolymerComponentWrapper) o;

            return component != null ? component.equals(that.component) : that.component == null;

        }

        @Override
        public int hashCode() {
            return component != null ? component.hashCode() : 0;
        }

        @Override
        public String toString() {
            // Returns the component's file name; this throws if the component is null.
            return component.getFileName();
        }
    }

    /**
     * A hierarchical container computed on demand from a package grouping taken when it is
     * constructed. Components added later appear only after initContainer builds a new container.
     * Structural changes either throw or return false or null.
     */
    private static class ComponentsContainer implements Container.Hierarchical {
        private List<PackageNode<PolymerComponent>> rootNodes = new ArrayList<>();
        private List<PolymerComponent> rootFiles = new ArrayList<>();

        public ComponentsContainer(PolymerProject polymerProject) {
            PackageNodes<PolymerComponent> nodes =
                    new PackageNodes<>(polymerProject.getComponents(), true, false);
            rootNodes = nodes.getRoots();
            // Root packages are sorted once, here; subpackages are sorted on each getChildren
            // call.
            Collections.sort(rootNodes);
            rootFiles = nodes.getRootFiles();
        }

        @Override
        public Collection<?> getChildren(Object itemId) {
            // Components have no children. A package lists its sorted subpackages first, then its
            // sorted components, each wrapped anew with this package as parent.
            if (!(itemId instanceof PackageNode)) {
                return Collections.emptyList();
            }

            PackageNode<PolymerComponent> packageNode = (PackageNode<PolymerComponent>) itemId;

            //noinspection unchecked
            List<PackageNode<PolymerComponent>> nodes = new ArrayList(packageNode.getNodes());
            Collections.sort(nodes);

            List<PolymerComponent> files = new ArrayList<>(packageNode.getFiles());

            List<Object> list = new ArrayList<>(nodes);
            list.addAll(files.stream()
                    .sorted()
                    .map(component -> new PolymerComponentWrapper(component, packageNode))
                    .collect(Collectors.toList()));
            return list;
        }

        @Override
        public Object getParent(Object itemId) {
            // Root components are wrapped with a null package, so their parent is null.
            if (itemId instanceof PolymerComponentWrapper) {
                return ((PolymerComponentWrapper) itemId).getPackageNode();
            }
            if (itemId instanceof PackageNode) {
                return ((PackageNode) itemId).getParent();
            }
            return null;
        }

        @Override
        public Collection<?> rootItemIds() {
            // Root order is sorted packages first, then sorted root components, returned as an
            // unmodifiable view.
            List<Object> rootIds = new ArrayList<>(rootNodes);
            rootIds.addAll(rootFiles.stream()
                    .sorted()
                    .map(component -> new PolymerComponentWrapper(component, null))
                    .collect(Collectors.toList()));
            return Collections.unmodifiableCollection(rootIds);
        }

        @Override
        public boolean setParent(Object itemId, Object newParentId)
                throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean areChildrenAllowed(Object itemId) {
            return itemId instanceof PackageNode;
        }

        @Override
        public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed)
                throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isRoot(Object itemId) {
            return false;
        }

        @Override
        public boolean hasChildren(Object itemId) {
            return itemId instanceof PackageNode;
        }

        @Override
        public Item getItem(Object itemId) {
            // The item wraps the id object itself as a bean.
            return itemId == null ? null : new BeanItem(itemId);
        }

        @Override
        public Collection<?> getContainerPropertyIds() {
            return null;
        }

        @Override
        public Collection<?> getItemIds() {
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

        @Override
        public boolean removeItem(Object itemId) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue)
                throws UnsupportedOperationException {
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

    /**
     * Components are styled "polymer-component" in polymer-based projects and "screen" otherwise,
     * with "opened-in-designer" added while the design page holds them. Packages get "package",
     * and any other item gets an empty style.
     */
    private class TreeStyleGenerator implements Tree.ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {
            if (itemId instanceof PolymerComponentWrapper) {
                if (PolymerNavigatorContent.this.project.getPolymerProject().isPolymerBased()) {
                    return PolymerNavigatorContent.this.isOpened(itemId)
                            ? "polymer-component opened-in-designer"
                            : "polymer-component";
                } else {
                    return PolymerNavigatorContent.this.isOpened(itemId)
                            ? "screen opened-in-designer"
                            : "screen";
                }
            }
            if (itemId instanceof PackageNode) {
                return "package";
            }
            return "";
        }
    }

    private boolean isOpened(Object itemId) {
        // True only when the item's component is the same instance as the one held by the current
        // design page.
        if (itemId instanceof PolymerComponentWrapper && currentPage instanceof PolymerComponentDesignPage) {
            PolymerComponent component = ((PolymerComponentWrapper) itemId).getPolymerComponent();
            return component == ((PolymerComponentDesignPage) currentPage).getPolymerComponent();
        }

        return false;
    }
}
