/*
 * Base navigator view: a row of Edit, Remove and IDE buttons above a panel holding a tree whose
 * contents, opening, removal and selectability come from subclasses. Every selection change
 * re-runs refreshButtonStates, and both action handlers route into doHandleAction.
 * restoreExpandedState lets a subclass rebuild the tree through clearTreeState while keeping
 * expansion and selection. findMatchingLine finds the file line where a regex first matches.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.FileOperations;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.model.ModelItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@SuppressWarnings("serial")
public abstract class AbstractNavigatorContent extends VerticalLayout implements PageChangeListener, Refreshable {

    public Project model;
    public final App app;
    public PageNavigator appEventSource;
    protected EventBus backend;
    protected Messages messages;
    protected FileOpener preferences;
    public Tree tree;
    protected Button editButton;
    protected Button removeButton;
    protected Button ideButton;
    /**
     * Built once in the constructor; both action handlers and actionsFor hand out these same
     * instances.
     */
    protected final Action editAction;
    protected final Action copyAction;
    protected final Action removeAction;
    protected final Action ideAction;

    /**
     * Caption plus shortcut hint; with caption Edit and hint Enter it gives <span>Edit</span><span
     * class="shortcut-tooltip">Enter</span>.
     */
    public static final String TOOLTIP_FORMAT = "<span>%s</span><span class=\"shortcut-tooltip\">%s</span>";

    public AbstractNavigatorContent(Project model, App app, PageNavigator appEventSource,
                                    EventBus backend, Messages messages, FileOpener preferences) {
        this.model = model;
        this.app = app;
        this.appEventSource = appEventSource;
        this.backend = backend;
        this.messages = messages;
        this.preferences = preferences;

        // Edit fires on Enter with no modifier keys, Remove on Ctrl+Del and IDE on Ctrl+I; Copy is
        // a plain action without a shortcut.
        this.editAction = new ShortcutAction(String.format(TOOLTIP_FORMAT,
                messages.getMessage(Messages.Common.EDIT), "Enter"),
                ShortcutAction.KeyCode.ENTER, new int[0]);
        this.copyAction = new Action(messages.getMessage(Messages.Common.COPY));
        this.removeAction = new ShortcutAction(String.format(TOOLTIP_FORMAT,
                messages.getMessage(Messages.Common.REMOVE), "Ctrl+Del"),
                ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL});
        this.ideAction = new ShortcutAction(String.format(TOOLTIP_FORMAT,
                messages.getMessage(Messages.Common.IDE), "Ctrl+I"),
                ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL});

        // The buttons are built while tree is still null; their listeners read tree only when
        // clicked, so this order works and places the buttons above the panel.
        addComponent(createButtonsLayout());

        appEventSource.addPageListener(this);
        backend.register(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);


        tree = new Tree();
        tree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so button states follow
        // the selection.
        tree.setImmediate(true);
        initTreeListeners();

        StudioPanel panel = createPanel();
        addComponent(panel);
        // The panel takes all the height left over after the buttons row.
        setExpandRatio(panel, 1);
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);
        // Clicking empty panel space gives keyboard focus back to the tree.
        panel.addClickListener(event -> tree.focus());
        panel.addActionHandler(new NavigatorActionHandler(this));
        return panel;
    }

    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("navigator-buttons-panel");

        editButton = new StudioButton(messages.getMessage(Messages.Common.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioIcon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(event -> openItem(false, tree.getValue()));
        buttonsLayout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(Messages.Common.REMOVE));
        removeButton.setEnabled(!app.isReadOnly());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioIcon.REMOVE);
        // All three buttons start disabled; refreshButtonStates enables them once the selection
        // changes, including the read-only rule for Remove.
        removeButton.setEnabled(false);
        removeButton.addClickListener(event -> remove(tree.getValue()));
        buttonsLayout.addComponent(removeButton);

        ideButton = new StudioButton(messages.getMessage(Messages.Common.IDE));
        ideButton.addStyleName("borderless");
        ideButton.setIcon(FontAwesome.GEARS);
        ideButton.setEnabled(false);
        // The IDE button goes through onDoubleClick with the current selection, which may be null.
        ideButton.addClickListener(event -> onDoubleClick(tree.getValue()));
        buttonsLayout.addComponent(ideButton);

        return buttonsLayout;
    }

    protected abstract void remove(Object selectedValue);

    /**
     * Records which items are expanded and which is selected, lets clearTreeState rebuild, then
     * re-expands each recorded item together with all its ancestors. Items are matched by equals,
     * so rebuilt NavigatorItems holding the same file are found again. Category nodes that appear
     * only after the rebuild are expanded too; if nothing was expanded before, every root is
     * expanded.
     */
    protected void restoreExpandedState() {
        if (tree == null) {
            return;
        }

        List<Object> expandedItemIdList = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object o : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(o)) {
                    expandedItemIdList.add(o);
                }
            }
        }

        Object selectedItemId = tree.getValue();
        // Snapshot of the category nodes before the rebuild, used to spot new ones afterwards.
        Set<Object> treeDescriptorItemIds = getDescriptorItemIds();

        clearTreeState();

        if (!expandedItemIdList.isEmpty()) {
            for (Object id : expandedItemIdList) {
                List<Object> itemList = new ArrayList<>();
                itemList.add(id);

                // Parents are looked up after the rebuild, in the new structure.
                Object rootItem = tree.getParent(id);
                while (rootItem != null) {
                    itemList.add(rootItem);
                    rootItem = tree.getParent(rootItem);
                }

                // Root first, so a chain [leaf, mid, root] expands as root, mid, leaf.
                Collections.reverse(itemList);
                for (Object itemId : itemList) {
                    tree.expandItem(itemId);
                }
            }

            for (Object itemId : getDescriptorItemIds()) {
                if (!treeDescriptorItemIds.contains(itemId)) {
                    tree.expandItem(itemId);
                }
            }
        } else {
            // Nothing was expanded before, so each root is expanded; a root has no parent, so
            // expandToItem opens only that root.
            Collection<?> rootItems = tree.rootItemIds();
            for (Object itemId : rootItems) {
                expandToItem(itemId);
            }
        }

        // The selection is restored and also expanded, which opens its children.
        if (selectedItemId != null) {
            tree.expandItem(selectedItemId);
            tree.select(selectedItemId);
        }
    }

    protected abstract void clearTreeState();

    /**
     * Every CategoryNode id in the tree; the unchecked cast is needed because getItemIds is typed
     * Collection<?>.
     */
    @SuppressWarnings("unchecked")
    private Set<Object> getDescriptorItemIds() {
        return (Set<Object>) tree.getItemIds().stream()
                .filter(CategoryNode.class::isInstance)
                .collect(Collectors.toSet());
    }

    /**
     * Expands the item and every ancestor, root first, so the whole path down to it is open.
     */
    protected void expandToItem(Object itemId) {
        List<Object> itemList = new ArrayList<>();
        itemList.add(itemId);

        Object rootItem = tree.getParent(itemId);
        while (rootItem != null) {
            itemList.add(rootItem);
            rootItem = tree.getParent(rootItem);
        }

        Collections.reverse(itemList);
        for (Object entry : itemList) {
            tree.expandItem(entry);
        }
    }

    private void initTreeListeners() {
        tree.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> refreshButtonStates()
        );

        tree.addItemClickListener(
                (ItemClickEvent.ItemClickListener & Serializable) event -> {
                    // Only double clicks on selectable items open them, with the same false flag
                    // the Edit button passes.
                    if (event.isDoubleClick()) {
                        Object itemId = event.getItemId();
                        if (isSelectable(itemId)) {
                            openItem(false, itemId);
                        }
                    }
                }
        );

        tree.addActionHandler(new TreeActionHandler(this));
    }

    /**
     * A NavigatorItem always gets Edit, gets Copy if it allows copying, and in read-only mode gets
     * nothing more; otherwise it also gets Remove if allowed, and IDE. Any other id, such as a
     * category node, gets an empty list. Example: a copyable item in read-only mode gives [edit,
     * copy].
     */
    protected List<Action> actionsFor(Object itemId) {
        List<Action> actions = new ArrayList<>();
        if (itemId instanceof NavigatorItem) {
            NavigatorItem item = (NavigatorItem) itemId;
            actions.add(editAction);
            if (item.canCopy()) {
                actions.add(copyAction);
            }
            if (app.isReadOnly()) {
                return actions;
            }
            if (item.canRemove()) {
                actions.add(removeAction);
            }
            actions.add(ideAction);
        }
        return actions;
    }

    protected abstract void performAction(Action action, Object itemId);

    /**
     * Edit needs a selectable selection, and Remove also needs write mode. IDE needs write mode
     * and either a selected NavigatorItem or, with nothing selected, a default key from
     * findDefaultKey(true).
     */
    protected void refreshButtonStates() {
        Object selectedKey = tree.getValue();
        boolean isSelected = isSelectable(selectedKey);
        editButton.setEnabled(isSelected);
        removeButton.setEnabled(!app.isReadOnly() && isSelected);
        ideButton.setEnabled(!app.isReadOnly() && ((selectedKey instanceof NavigatorItem)
                || (selectedKey == null && findDefaultKey(true) != null)));
    }

    /**
     * Linear scan that returns the first NavigatorItem whose file equals key, or null.
     */
    @Nullable
    protected Object findItemByKey(ModelItem key) {
        for (Object item : tree.getItemIds()) {
            if (item instanceof  NavigatorItem && ((NavigatorItem) item).getEntity()!= null &&
                    ((NavigatorItem) item).getEntity().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the zero-based index of the file line where the first match of the regex find
     * begins, or 0 when the file is empty, nothing matches or the match's lines cannot be aligned,
     * so 0 also means failure. Each line of the match must be contained in consecutive file lines.
     * Example: matching "foo\nbar" against lines x, foo(), bar; sets lineNumber to 1 at foo(),
     * consumes bar; at index 2 and returns 1.
     */
    protected static int findMatchingLine(Path filePath, String find) {
        String content = FileOperations.readFile(filePath);
        if (content.isEmpty()) {
            return 0;
        }
        Matcher m = Pattern.compile(find).matcher(content);
        if (m.find()) {
            int lineNumber = -1;
            List<String> split = Arrays.asList(m.group().split("\n"));
            List<String> fileLines = FileOperations.readLines(filePath);

            Iterator<String> splitIter = split.iterator();
            String check;
            for (int i = 0; i < fileLines.size() && splitIter.hasNext(); i++) {
                String s = fileLines.get(i);
                // Carriage returns are dropped so a match taken from CRLF content can still be
                // contained in a file line.
                check = splitIter.next().replaceAll("(\\r)", "");
                if (s.contains(check)) {
                    if (lineNumber == -1) {
                        lineNumber = i;
                    }
                } else {
                    // On a mismatch, matching restarts from the first match line at the file line
                    // after the start of the failed attempt.
                    if (lineNumber != -1) {
                        i = lineNumber;
                    }
                    lineNumber = -1;
                    splitIter = split.iterator();
                }

            }
            // This succeeds only if every match line was consumed; Math.max turns a leftover -1
            // into 0.
            if (!splitIter.hasNext()) {
                return Math.max(lineNumber, 0);
            }
        }
        return 0;
    }

    public Object getSelectedValue() {
        return tree.getValue();
    }

    protected abstract void openItem(boolean b, Object selectedValue);

    protected abstract void onDoubleClick(Object selectedValue);

    /**
     * Used here only to decide whether IDE is enabled when nothing is selected.
     */
    protected abstract ModelItem findDefaultKey(boolean recursive);

    protected abstract boolean isSelectable(Object itemKey);

    /**
     * Refreshing only returns focus to the tree.
     */
    @Override
    public void refresh() {
        tree.focus();
    }
}
