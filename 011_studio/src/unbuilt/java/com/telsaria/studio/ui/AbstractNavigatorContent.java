/*
 * Base view for a navigator sidebar: a row of edit, remove and settings buttons above a tree
 * inside a panel. Subclasses fill and clear the tree and decide what opening, configuring and
 * removing an item mean, while this class wires buttons, double clicks, context menus and keyboard
 * shortcuts to those hooks. Each selection change re-evaluates which buttons are enabled, and
 * refreshTree rebuilds the tree while keeping expanded branches and the selection. In dev mode the
 * remove and settings buttons stay disabled and the tree menu leaves out delete and settings.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Focusable;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.tree.EntityTreeNode;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.MouseEvents;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AbstractNavigatorContent extends VerticalLayout implements Focusable, ContentHost {

    public Project model;

    public final App app;
    public PageNavigator controller;
    protected EventBus backend;
    protected Messages messages;
    protected EditorNavigator context;

    public Tree tree;

    protected Button editButton;
    protected Button removeButton;
    protected Button settingsButton;

    public ViewContent state;

    protected final Action enterAction;
    protected final Action addAction;
    protected final Action deleteAction;
    protected final Action infoAction;

    /**
     * The first span holds the caption and the second the shortcut hint, so the edit action shows
     * the edit message followed by Enter.
     */
    public static final String TOOLTIP_FORMAT = "<span>%s</span><span class=\"shortcut-tooltip\">%s</span>";

    public AbstractNavigatorContent(Project model, App app, PageNavigator controller, EventBus backend,
                                    Messages messages, EditorNavigator context) {
        this.model = model;
        this.app = app;
        this.controller = controller;
        this.backend = backend;
        this.messages = messages;
        this.context = context;

        // Enter triggers edit, while delete and settings need Ctrl plus Delete or I; the add
        // action has no shortcut and appears only in the context menu.
        enterAction = new ShortcutAction(String.format(TOOLTIP_FORMAT, messages.getMessage(MessageKeys.EDIT),
                "Enter"), ShortcutAction.KeyCode.ENTER);
        addAction = new Action(messages.getMessage(MessageKeys.ADD));
        deleteAction = new ShortcutAction(String.format(TOOLTIP_FORMAT, messages.getMessage(MessageKeys.DELETE),
                "Ctrl+Del"), ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL});
        infoAction = new ShortcutAction(String.format(TOOLTIP_FORMAT, messages.getMessage(MessageKeys.SETTINGS),
                "Ctrl+I"), ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL});

        // The buttons row is added first so it sits above the tree panel; createButtonsLayout
        // relies on messages and app already being set above.
        addComponent(createButtonsLayout());

        controller.addListener(this);
        backend.register(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // The tree must exist before its listeners are attached and before createPanel adds it to
        // the panel.
        tree = new Tree();
        tree.setSizeFull();
        tree.setImmediate(true);
        initTreeListeners();

        StudioPanel panel = createPanel();

        addComponent(panel);
        // Expand ratio 1 gives the panel all the height left after the buttons row.
        setExpandRatio(panel, 1);
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);
        panel.addClickListener((MouseEvents.ClickListener) this::onPanelClick);

        // Process right click actions
        panel.addActionHandler(new Action.Handler() {
            private Action settings = new Action(messages.getMessage(MessageKeys.SETTINGS));

            @Override
            public Action[] getActions(Object target, Object sender) {
                // The panel menu offers settings only once the tree holds items; returning null
                // shows no menu.
                return tree.getItemIds().isEmpty() ? null : new Action[] { settings };
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                if (action == settings) {
                    configureItem(target);
                }
            }
        });
        return panel;
    }

    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("navigator-buttons-panel");

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(Icons.EDIT);
        // All three buttons start disabled until updateButtons runs on a selection change.
        editButton.setEnabled(false);

        editButton.addClickListener((Button.ClickListener) this::onEditClick);
        buttonsLayout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isDevMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(Icons.REMOVE);
        removeButton.setEnabled(false);

        removeButton.addClickListener((Button.ClickListener) this::onRemoveClick);
        buttonsLayout.addComponent(removeButton);

        settingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS));
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);

        settingsButton.addClickListener((Button.ClickListener) this::onSettingsClick);
        buttonsLayout.addComponent(settingsButton);

        return buttonsLayout;
    }


    protected abstract void removeItem(Object item);

    /**
     * Rebuilds the tree through clearItems while keeping the view state: expanded ids and the
     * selection are captured first, because the tree contents change during clearItems.
     */
    protected void refreshTree() {
        if (tree == null) {
            return;
        }

        List<Object> expandedItems = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id)) {
                    expandedItems.add(id);
                }
            }
        }
        //Refresh tree
        Object selected = tree.getValue();
        // Expandable nodes present before the rebuild; any such node that only appears afterwards
        // is expanded below, so new branches open.
        Set<Object> expandedItemBeforeState = getExpandableItems();
        clearItems();
        if (!expandedItems.isEmpty()) {
            for (Object item : expandedItems) {
                List<Object> itemsToExpand = new ArrayList<>();
                itemsToExpand.add(item);
                Object parent = tree.getParent(item);
                while (parent != null) {
                    itemsToExpand.add(parent);
                    parent = tree.getParent(parent);
                }
                // The list runs from the item up to its root; reversing it expands ancestors
                // before descendants.
                Collections.reverse(itemsToExpand);
                for (Object i : itemsToExpand) {
                    tree.expandItem(i);
                }
            }
            for (Object item : getExpandableItems()) {
                if (!expandedItemBeforeState.contains(item)) {
                    tree.expandItem(item);
                }
            }
        } else {
            // With nothing expanded before, as when the tree was empty, every root is expanded;
            // expandToItem on a root expands only that root since it has no parent.
            for (Object item : tree.rootItemIds()) {
                expandToItem(item);
            }
        }
        // The previous selection is expanded and selected again so the user keeps their place.
        if (selected != null) {
            tree.expandItem(selected);
            tree.select(selected);
        }
    }

    protected abstract void clearItems();

    /**
     * Only EntityTreeNode ids count as expandable nodes here.
     */
    private Set<Object> getExpandableItems() {
        return tree.getItemIds().stream()
                .filter(EntityTreeNode.class::isInstance)
                .collect(Collectors.<Object>toSet());
    }

    /**
     * Expands the item and every ancestor, outermost first, so the item becomes visible; for a
     * root only the root itself is expanded.
     */
    protected void expandToItem(Object item) {
        List<Object> itemsToExpand = new ArrayList<>();
        itemsToExpand.add(item);
        Object parent = tree.getParent(item);
        while (parent != null) {
            itemsToExpand.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(itemsToExpand);
        for (Object i : itemsToExpand) {
            tree.expandItem(i);
        }
    }

    private void initTreeListeners() {
        tree.addValueChangeListener((Property.ValueChangeListener) this::onValueChange);

        // The intersection cast makes the method reference serializable, as Vaadin components are
        // serialized with the session; the handler ignores single clicks.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::onItemDoubleClick);

        // Process right click actions
        tree.addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                // Menu entries and shortcuts for the target item come from the overridable
                // getActions and are routed to the subclass's handleAction.
                return AbstractNavigatorContent.this.getActions(target).toArray(new Action[0]);
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                AbstractNavigatorContent.this.handleAction(action, target);
            }
        });
    }

    /**
     * Only NavigatorItem targets get actions; anything else, null included, yields an empty list
     * and so no menu. Edit is always offered, add only when canEdit is true, and outside dev mode
     * delete when canDelete is true plus settings. For example, an item that can be neither edited
     * nor deleted gets edit and settings in normal mode and only edit in dev mode.
     */
    protected List<Action> getActions(Object target) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof NavigatorItem) {
            NavigatorItem item = (NavigatorItem) target;
            actions.add(enterAction);
            if (item.canEdit()) {
                actions.add(addAction);
            }
            if (!app.isDevMode()) {
                if (item.canDelete()) {
                    actions.add(deleteAction);
                }
                actions.add(infoAction);
            }
        }
        return actions;
    }

    protected abstract void handleAction(Action action, Object target);

    /**
     * Edit needs an editable selection and remove also needs normal mode. Settings, outside dev
     * mode, is enabled for a selected NavigatorItem, or with no selection when resolveKey(true)
     * yields a key; a selected id of any other type disables it.
     */
    protected void updateButtons() {
        Object selected = tree.getValue();
        boolean editable = isEditable(selected);
        editButton.setEnabled(editable);
        removeButton.setEnabled(!app.isDevMode() && editable);
        settingsButton.setEnabled(!app.isDevMode() && (selected instanceof NavigatorItem ||
                selected == null && (resolveKey(true) != null)));
    }

    @Nullable
    protected Object findItem(ItemKey key) {
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof NavigatorItem) {
                if (((NavigatorItem) itemId).getKey() != null &&
                        ((NavigatorItem) itemId).getKey().equals(key)) {
                    return itemId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the zero-based index of the file line where the first regex match starts. A result
     * of 0 covers a match on the first line, an empty file, no match, and match lines not found in
     * order.
     */
    protected static int findPatternLine(Path file, String pattern) {
        String fileContent = FileUtils2.readText(file);
        if (fileContent.isEmpty()) {
            return 0;
        }

        Matcher m = Pattern.compile(pattern).matcher(fileContent);
        if (m.find()) {
            // The match is located by its text rather than its offset: each match line must be
            // contained, in order, in consecutive file lines.
            List<String> m4sLines = Arrays.asList(m.group().split("\n"));
            List<String> realLines = FileUtils2.readLines(file);
            Iterator<String> k = m4sLines.iterator();
            int g = -1;
            // g holds the index where the current run of matching lines began, or -1 while no run
            // is open; the loop stops once every match line is consumed or the file ends.
            for (int i = 0; i < realLines.size() && k.hasNext(); i++){
                String m4sLine = realLines.get(i);
                // Carriage returns are stripped from the match lines so CRLF text can still match,
                // and contains lets the first and last lines be partial. Example: match lines
                // [foo(, bar] against file lines [x, int foo(, bar);] miss at 0, open a run at 1
                // and finish at 2, so 1 is returned.
                if (m4sLine.contains(k.next().replaceAll("(\\r)", ""))){
                    if (g == -1) {
                        g = i;
                    }
                } else {
                    // the run's next line is tried again as the first match line
                    if (g != -1) i = g;
                    g = -1;
                    // Restarting the iterator means the whole match is searched again from its
                    // first line.
                    k = m4sLines.iterator();
                }
            }
            // every match line was found, possibly ending on the last line of the file
            return k.hasNext() ? 0 : Math.max(g, 0);
        }
        return 0;
    }

    /**
     * The edit button and double clicks both pass false for openInCurrentTab.
     */
    protected abstract void openItem(boolean openInCurrentTab, Object item);

    protected abstract void configureItem(Object item);

    /**
     * updateButtons calls this with true, and a null result disables settings when nothing is
     * selected.
     */
    protected abstract ItemKey resolveKey(boolean forPopup);

    /**
     * Decides whether the edit and remove buttons are enabled and whether a double click opens the
     * item.
     */
    protected abstract boolean isEditable(Object item);

    @Override
    public void focus() {
        tree.focus();
    }

    /**
     * Only double clicks on editable items open them, and never in the current tab.
     */
    private void onItemDoubleClick(ItemClickEvent item) {
        if (item.isDoubleClick()) {
            Object itemId = item.getItemId();
            if (isEditable(itemId)) {
                openItem(false, itemId);
            }
        }
    }

    private void onValueChange(Property.ValueChangeEvent ignored) {
        updateButtons();
    }

    /**
     * The settings, remove and edit buttons all act on the current tree selection, which for
     * settings may be null when resolveKey supplies a key.
     */
    private void onSettingsClick(Button.ClickEvent ignored) {
        configureItem(tree.getValue());
    }

    private void onRemoveClick(Button.ClickEvent ignored) {
        removeItem(tree.getValue());
    }

    private void onEditClick(Button.ClickEvent event) {
        openItem(false, tree.getValue());
    }

    /**
     * A click anywhere on the panel, including empty space below the tree, returns focus to the
     * tree so its keyboard shortcuts reach it.
     */
    private void onPanelClick(MouseEvents.ClickEvent event) {
        tree.focus();
    }

}
