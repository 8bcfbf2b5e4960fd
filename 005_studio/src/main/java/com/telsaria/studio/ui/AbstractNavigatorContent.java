/*
 * A Vaadin side panel that shows project source files as a tree, with Edit, Remove and IDE buttons
 * above it; subclasses supply the tree container, the item wrappers and what each action does. The
 * constructor builds the buttons, registers this with the page container and the event engine,
 * then creates the tree and its listeners and places it in a panel that takes the remaining
 * height. Selection changes refresh the buttons through updateButtons, while double clicks,
 * context menu entries and keyboard shortcuts lead to openDesigner or doHandleAction with the
 * chosen item. initContainer swaps in a new container while keeping expanded nodes and the
 * selection.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.util.PackageNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AbstractNavigatorContent extends VerticalLayout implements PageContainer.Listener, TreeNavigatorContent {

    public Project project;
    public final App app;
    public PageContainer pageContainer;
    protected EventEngine eventEngine;
    protected Messages messages;
    protected IdeIntegration ide;

    public Tree tree;

    protected Button editBtn;
    protected Button removeBtn;
    protected Button ideBtn;

    protected Page currentPage;

    /**
     * Created once in the constructor, so the panel's shortcut handler and the tree's context menu
     * pass the same instances to doHandleAction.
     */
    protected final Action editAction;
    protected final Action copyAction;
    protected final Action removeAction;
    protected final Action ideAction;

    /**
     * The first %s is the localized caption and the second the shortcut text, shown in a span
     * styled as a tooltip.
     */
    public static final String ACTION_CAPTION_TEMPLATE = "<span>%s</span><span class=\"shortcut-tooltip\">%s</span>";

    public AbstractNavigatorContent(Project project, App app, PageContainer pageContainer, EventEngine eventEngine,
                                    Messages messages, IdeIntegration ide) {
        this.project = project;
        this.app = app;
        this.pageContainer = pageContainer;
        this.eventEngine = eventEngine;
        this.messages = messages;
        this.ide = ide;

        // Enter with no modifier keys triggers edit; copy is a plain Action, so it has no keyboard
        // shortcut.
        editAction = new ShortcutAction(String.format(ACTION_CAPTION_TEMPLATE, messages.get(Messages.Common.EDIT), "Enter"), ShortcutAction.KeyCode.ENTER, new int[0]);
        copyAction = new Action(messages.get(Messages.Common.COPY));
        removeAction = new ShortcutAction(String.format(ACTION_CAPTION_TEMPLATE, messages.get(Messages.Common.REMOVE), "Ctrl+Del"), ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL});
        ideAction = new ShortcutAction(String.format(ACTION_CAPTION_TEMPLATE, messages.get(Messages.Common.IDE), "Ctrl+I"), ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL});

        // The buttons must exist before the tree listeners are attached, because updateButtons
        // sets editBtn, removeBtn and ideBtn.
        Layout buttonsLayout = createButtonsLayout();
        addComponent(buttonsLayout);

        pageContainer.addListener(this);
        eventEngine.register(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        tree = new Tree();
        tree.setSizeFull();
        tree.setImmediate(true);
        initTreeListeners();

        StudioPanel panel = createPanel();
        addComponent(panel);
        setExpandRatio(panel, 1);
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);

        // Clicking blank space in the panel moves keyboard focus back into the tree.
        panel.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            tree.focus();
        });
        // The panel handler offers only edit, remove and IDE, and always acts on the tree's
        // current selection rather than the event target, so doHandleAction may get null when
        // nothing is selected.
        panel.addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                return new Action[]{editAction, removeAction, ideAction};
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                doHandleAction(action, tree.getValue());
            }
        });

        return panel;
    }

    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("navigator-buttons-panel");

        editBtn = new StudioButton(messages.get(Messages.Common.EDIT));
        editBtn.addStyleName("borderless");
        editBtn.setIcon(StudioMoon.EDIT);
        // Edit, Remove and IDE start disabled; updateButtons enables them once the tree selection
        // changes.
        editBtn.setEnabled(false);
        editBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            openDesigner(false, tree.getValue());
        });
        buttonsLayout.addComponent(editBtn);

        removeBtn = new StudioButton(messages.get(Messages.Common.REMOVE));
        removeBtn.setEnabled(!app.isReadOnlyMode());
        removeBtn.addStyleName("borderless");
        removeBtn.setIcon(StudioMoon.REMOVE);
        removeBtn.setEnabled(false);
        removeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            remove(tree.getValue());
        });
        buttonsLayout.addComponent(removeBtn);

        ideBtn = new StudioButton(messages.get(Messages.Common.IDE));
        ideBtn.addStyleName("borderless");
        ideBtn.setIcon(FontAwesome.GEARS);
        ideBtn.setEnabled(false);
        ideBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            openInIDE(tree.getValue());
        });
        buttonsLayout.addComponent(ideBtn);
        return buttonsLayout;
    }

    protected abstract void remove(Object item);

    /**
     * Records which items are expanded and which is selected, lets the subclass replace the
     * container, then expands each recorded item together with all its ancestors. Package nodes
     * that appear only after the rebuild are also expanded, so new packages show up open. When
     * nothing was expanded before, every root is expanded instead.
     */
    protected void initContainer() {
        if (tree == null)
            return;

        List<Object> expanded = new ArrayList<>();

        // The container is null before setTreeContainer has first run.
        if (tree.getContainerDataSource() != null) {
            for (Object itemId : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(itemId))
                    expanded.add(itemId);
            }
        }

        Object selected = tree.getValue();

        // Taken before the swap, so package nodes added by the rebuild can be told apart
        // afterwards.
        Set<Object> packages = getPackageNodes();
        setTreeContainer();

        if (!expanded.isEmpty()) {
            for (Object itemId : expanded) {
                List<Object> list = new ArrayList<>();
                list.add(itemId);
                // Walks up to the root and reverses the list, so each ancestor is expanded before
                // its descendant.
                for (Object parent = tree.getParent(itemId); parent != null; parent = tree.getParent(parent)) {
                    list.add(parent);
                }
                Collections.reverse(list);
                for (Object o : list) {
                    tree.expandItem(o);
                }
            }
            // A package node that existed before and was collapsed stays collapsed; only package
            // nodes new to the rebuilt tree are expanded.
            for (Object rootId : getPackageNodes()) {
                if (!packages.contains(rootId))
                    tree.expandItem(rootId);
            }
        } else {
            for (Object itemId : tree.rootItemIds()) {
                expandTreeItem(itemId);
            }
        }

        // Restores the selection by id, so the rebuilt container must hold an item equal to the
        // old one; for AbstractWrapper, equality rests on the source file alone.
        if (selected != null) {
            tree.expandItem(selected);
            tree.select(selected);
        }
    }

    protected abstract void setTreeContainer();

    /**
     * Keeps only the item ids that are PackageNode instances; the cast is needed because the tree
     * returns a wildcard collection.
     */
    private Set<Object> getPackageNodes() {
        return (Set<Object>) tree.getItemIds().stream()
                .filter(PackageNode.class::isInstance).collect(Collectors.toSet());
    }

    /**
     * Example: for item C under B under A, the list is built as [C, B, A], reversed to [A, B, C]
     * and expanded in that order.
     */
    protected void expandTreeItem(Object itemId) {
        List<Object> list = new ArrayList<>();
        list.add(itemId);
        for (Object parent = tree.getParent(itemId); parent != null; parent = tree.getParent(parent)) {
            list.add(parent);
        }
        Collections.reverse(list);
        for (Object o : list) {
            tree.expandItem(o);
        }
    }

    private void initTreeListeners() {
        tree.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            updateButtons();
        });
        // A double click opens the designer only under the same isEditEnabled rule that enables
        // the Edit button.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                Object value = event.getItemId();
                if (isEditEnabled(value)) {
                    openDesigner(false, value);
                }
            }
        });
        // The context menu depends on the item under the pointer. Selecting the target before
        // handling it fires the value change, which refreshes the buttons and makes the item the
        // tree value for the subclass. A null target, such as a click on blank space, is ignored.
        tree.addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                List<Action> actions = getTreeActions(target);
                return actions.toArray(new Action[actions.size()]);
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                if (target == null)
                    return;

                tree.setValue(target);
                doHandleAction(action, target);
            }
        });
    }

    /**
     * Only AbstractWrapper targets get entries, so package nodes and blank space get an empty
     * menu. Edit is always offered and copy when the wrapper allows it; remove and IDE appear only
     * outside read-only mode, remove only when the wrapper allows it. Example: in read-only mode a
     * plain wrapper gives Edit and Copy.
     */
    protected List<Action> getTreeActions(Object target) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof AbstractWrapper) {
            AbstractWrapper wrapper = (AbstractWrapper) target;

            actions.add(editAction);
            if (wrapper.isCopyAllowed())
                actions.add(copyAction);

            if (!app.isReadOnlyMode()) {
                if (wrapper.isRemoveAllowed())
                    actions.add(removeAction);
                actions.add(ideAction);
            }
        }
        return actions;
    }

    protected abstract void doHandleAction(Action action, Object item);

    /**
     * Remove follows the edit rule but is off in read-only mode. IDE is enabled outside read-only
     * mode for a selected wrapper, or, with nothing selected, when getOpenedSource(true) returns a
     * source.
     */
    protected void updateButtons() {
        Object value = tree.getValue();
        boolean enableEdit = isEditEnabled(value);

        editBtn.setEnabled(enableEdit);
        removeBtn.setEnabled(!app.isReadOnlyMode() && enableEdit);
        ideBtn.setEnabled(!app.isReadOnlyMode() &&
                (value instanceof AbstractWrapper || (value == null && getOpenedSource(true) != null)));
    }


    /**
     * Scans every tree item id and returns the first wrapper whose source file equals the
     * argument, or null when none matches; wrappers with a null source file are skipped.
     */
    @Nullable
    protected Object getWrapper(SourceFile sourceFile) {
        for (Object obj : tree.getItemIds()) {
            if (obj instanceof AbstractWrapper && ((AbstractWrapper) obj).getSourceFile() != null) {
                SourceFile curEntity = ((AbstractWrapper) obj).getSourceFile();
                if (curEntity.equals(sourceFile)) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Returns the zero-based index of the file line where the regex's first match begins. The
     * match is split on \n, and each fragment must appear, through contains, in consecutive file
     * lines. An empty file, no match, or fragments that never line up all give 0, the same as a
     * match on the first line.
     */
    protected static int getLineForIde(Path path, String regex) {
        String content = StudioFiles.readString(path);

        if(content.isEmpty())
            return 0;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        if(matcher.find()) {
            String[] splitElement = matcher.group().split("\n");
            List<String> contentElement = Arrays.asList(splitElement);
            List<String> lines = StudioFiles.readLines(path);
            int line = -1;

            Iterator<String> contentElementIterator = contentElement.iterator();

            for (int i = 0; i < lines.size() && contentElementIterator.hasNext(); i++) {
                String currLineContent = lines.get(i);

                // Drops carriage returns so that fragments taken from CRLF content compare without
                // them.
                String currLineContentElement = contentElementIterator.next().replaceAll("(\\r)", "");

                if (currLineContent.contains(currLineContentElement)) {
                    if (line == -1) {
                        line = i;
                    }
                } else {
                    // A line that breaks the run starts the search over from the first fragment,
                    // at the line after the run's first line.
                    if (line != -1)
                        i = line;
                    line = -1;
                    contentElementIterator = contentElement.iterator();
                }
            }
            // All fragments were matched on consecutive lines, so the run is complete. For
            // example, with a two-line match on lines 4 and 5, this returns 4.
            if (!contentElementIterator.hasNext())
                return Math.max(line, 0);
        }
        return 0;
    }

    public Object getTreeValue() {
        return tree.getValue();
    }

    protected abstract void openDesigner(boolean edit, Object item);

    protected abstract void openInIDE(Object item);

    protected abstract SourceFile getOpenedSource(boolean selectedOnly);

    protected abstract boolean isEditEnabled(Object item);

    @Override
    public void focusTree() {
        tree.focus();
    }

    /**
     * Base for read-only hierarchical containers: subclasses provide roots and children, and item
     * ids are found by walking that hierarchy. Each id is wrapped in a new BeanItem on request.
     * setParent and setChildrenAllowed throw, while the add and remove methods return null or
     * false and leave the container as it is.
     */
    protected static abstract class AbstractNavigatorContainer implements Container.Hierarchical {

        @Override
        public boolean setParent(Object itemId, Object newParentId) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Item getItem(Object itemId) {
            return itemId == null ? null : new BeanItem<>(itemId);
        }

        @Override
        public Collection<?> getContainerPropertyIds() {
            return null;
        }


        /**
         * Collects every id reachable from the roots into a HashSet, so an id reached twice counts
         * once and order is lost. The set is rebuilt on each call, so containsId walks the whole
         * tree each time.
         */
        @Override
        public Collection<?> getItemIds() {
            Set<Object> set = new HashSet<>();
            for (Object itemId : rootItemIds()) {
                walkTree(itemId, set);
            }
            return set;
        }

        protected void walkTree(Object itemId, Set<Object> set) {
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

    /**
     * Tree item for one source file and its package node. Equality and hash use only the source
     * file, so two wrappers of the same subclass for the same file are equal whatever their
     * package, while wrappers of different subclasses are never equal.
     */
    protected static abstract class AbstractWrapper {
        protected SourceFile sourceFile;
        protected PackageNode packageNode;

        protected AbstractWrapper(SourceFile sourceFile, PackageNode packageNode) {
            this.sourceFile = sourceFile;
            this.packageNode = packageNode;
        }

        public SourceFile getSourceFile() {
            return sourceFile;
        }

        public PackageNode getPackageNode() {
            return packageNode;
        }

        /**
         * Gives an empty string when the wrapper has no package node.
         */
        public String getPackageName() {
            return packageNode != null ? packageNode.getFullName() : "";
        }

        /**
         * Both return true here; a subclass that overrides them removes copy or remove from the
         * context menu.
         */
        public boolean isCopyAllowed() {
            return true;
        }

        public boolean isRemoveAllowed() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AbstractWrapper that = (AbstractWrapper) o;

            if (sourceFile != null ? !sourceFile.equals(that.sourceFile) : that.sourceFile != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return sourceFile != null ? sourceFile.hashCode() : 0;
        }
    }
}
