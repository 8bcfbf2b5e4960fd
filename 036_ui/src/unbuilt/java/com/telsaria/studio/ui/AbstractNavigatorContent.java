/*
 * Builds a navigator panel: a row of Edit, Remove and Settings buttons above a full-size tree,
 * with subclasses supplying the tree data and what each action does. The constructor registers the
 * panel with the navigator and the event bus, then wires the tree listeners. Every selection
 * change re-runs updateButtons, a double-click opens editable items, and the context menu is built
 * from getActions and dispatched through handleAction. The buttons and the menu both act on
 * tree.getValue(), the current selection. refreshTree wraps the abstract reloadData so that a
 * reload keeps expansion and selection.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.NavigatorContent;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.tree.ItemContent;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AbstractNavigatorContent extends VerticalLayout implements NavigatorContent {

    public final App app;
    public AppNavigator navigator;

    protected EventBus backend;
    protected Messages messages;
    protected Configuration preferences;
    protected Project model;

    public Tree tree;

    public ActiveView parentContent;

    protected Button editButton;
    protected Button removeButton;
    protected Button settingsButton;

    /**
     * Context-menu actions are built once in the constructor with localized captions and reused
     * for every menu, so the same instances reach handleAction.
     */
    protected final Action editAction;
    protected final Action addAction;
    protected final Action removeAction;
    protected final Action settingsAction;

    public AbstractNavigatorContent(Project model, App app, AppNavigator navigator, EventBus backend, Messages messages, Configuration preferences) {
        this.model = model;
        this.app = app;
        this.navigator = navigator;
        this.backend = backend;
        this.messages = messages;
        this.preferences = preferences;

        editAction = new Action(messages.getMessage(MessageKeys.EDIT));
        addAction = new Action(messages.getMessage(MessageKeys.ADD));
        removeAction = new Action(messages.getMessage(MessageKeys.REMOVE));
        settingsAction = new Action(messages.getMessage(MessageKeys.SETTINGS));

        // The button row is added before the tree panel so it sits on top; its click listeners
        // read tree only when clicked, so creating tree further down is fine.
        addComponent(createButtonsLayout());

        navigator.addContent(this);
        backend.register(this);

        setSizeFull();
        // MarginInfo takes top, right, bottom, left, so only the bottom gets a margin.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        tree = new Tree();
        tree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so updateButtons runs on
        // each click instead of waiting for the next request.
        tree.setImmediate(true);

        initTreeListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);

        addComponent(panel);
        // Expand ratio 1 gives the panel all the height left below the button row.
        setExpandRatio(panel, 1);
    }

    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.addStyleName("navigator-buttons-panel");

        // All three buttons start disabled; updateButtons sets their real state on each selection
        // change.
        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickEvent event) -> {
            openItem(false, tree.getValue());
        });
        layout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnly());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(ButtonIcon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickEvent event) -> {
            removeItem(tree.getValue());
        });
        layout.addComponent(removeButton);

        settingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS));
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);
        settingsButton.addClickListener((Button.ClickEvent event) -> {
            configureItem(tree.getValue());
        });
        layout.addComponent(settingsButton);

        return layout;
    }

    protected abstract void removeItem(Object item);

    /**
     * Reloads the tree, keeping the expanded items and the selection.
     */
    protected void refreshTree() {
        // Returns early when called before the constructor has created the tree.
        if (tree == null)
            return;

        // Takes a snapshot before reloadData replaces the items: the expanded ids, the selection
        // and the ItemContent ids present now.
        List<Object> expandedItems = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id)) {
                    expandedItems.add(id);
                }
            }
        }
        Object selectedItem = tree.getValue();
        Set<Object> oldIds = getContentItems();

        reloadData();

        if (!expandedItems.isEmpty()) {
            // Each old expanded id is expanded again together with its ancestors, root first,
            // since an item only shows when its parents are open. Ids from before the reload match
            // the new ones by equality, which for NavigatorItem goes by model.
            for (Object item : expandedItems) {
                List<Object> parents = new ArrayList<>();
                parents.add(item);
                Object parent = tree.getParent(item);

                while (parent != null) {
                    parents.add(parent);
                    parent = tree.getParent(parent);
                }
                Collections.reverse(parents);

                for (Object parentItem : parents)
                    tree.expandItem(parentItem);
            }
            // content items that appeared after reloading are expanded too
            for (Object id : getContentItems()) {
                if (!oldIds.contains(id))
                    tree.expandItem(id);
            }
        } else {
            // With nothing expanded before, for example on first load, each root item is expanded;
            // a root has no parent, so expandParents opens just that root.
            for (Object item : tree.rootItemIds())
                expandParents(item);
        }
        // The old selection is selected again and expanded so its children show.
        if (selectedItem != null) {
            tree.expandItem(selectedItem);
            tree.select(selectedItem);
        }
    }

    protected abstract void reloadData();

    /**
     * Returns the tree ids that are ItemContent instances, as a set used to spot content items
     * that are new after a reload.
     */
    private Set<Object> getContentItems() {
        return tree.getItemIds().stream().filter(ItemContent.class::isInstance).collect(Collectors.toSet());
    }

    /**
     * Expands item and every ancestor from the root down by reversing the child-to-root walk. For
     * C under B under A, the walk gives [C, B, A] and expansion runs A, B, C.
     */
    protected void expandParents(Object item) {
        List<Object> parents = new ArrayList<>();
        parents.add(item);
        Object parent = tree.getParent(item);

        while (parent != null) {
            parents.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(parents);

        for (Object parentItem : parents)
            tree.expandItem(parentItem);
    }

    private void initTreeListeners() {
        // Every selection change, including clearing it, recomputes the button states.
        tree.addValueChangeListener((Property.ValueChangeEvent event) -> {
            updateButtons();
        });
        tree.addItemClickListener((ItemClickEvent event) -> {
            if (event.isDoubleClick()) {
                Object itemId = event.getItemId();
                // A double-click opens only items the subclass marks editable, with openInTab
                // false as the Edit button uses.
                if (isEditable(itemId))
                    openItem(false, itemId);
            }
        });
        tree.addActionHandler(new ActionHandler(this));
    }

    /**
     * Returns no actions for ids that are not NavigatorItem. Otherwise it adds Edit always, Add
     * when canAdd, and, only in a writable app, Remove when canRemove plus Settings. For example,
     * an item with canAdd false in a read-only app gets just Edit.
     */
    protected List<Action> getActions(Object itemId) {
        List<Action> actions = new ArrayList<>();
        if (itemId instanceof NavigatorItem) {
            NavigatorItem navigatorItem = (NavigatorItem) itemId;
            actions.add(editAction);
            if (navigatorItem.canAdd()) {
                actions.add(addAction);
            }
            if (!app.isReadOnly()) {
                if (navigatorItem.canRemove()) {
                    actions.add(removeAction);
                }
                actions.add(settingsAction);
            }
        }
        return actions;
    }

    protected abstract void handleAction(Action action, Object item);

    protected void updateButtons() {
        Object value = tree.getValue();
        // Edit follows isEditable, and Remove also needs a writable app.
        boolean editable = isEditable(value);
        editButton.setEnabled(editable);
        removeButton.setEnabled(!app.isReadOnly() && editable);
        // Settings is on for a selected NavigatorItem, or with nothing selected when
        // createModel(true) returns a model; && binds tighter than ||, so the null check pairs
        // with createModel.
        settingsButton.setEnabled(!app.isReadOnly() && (value instanceof NavigatorItem || value == null && createModel(true) != null));
    }

    /**
     * Scans the tree for the first NavigatorItem whose model equals itemModel, skipping items
     * without a model, and returns null when none matches.
     */
    @Nullable
    protected Object findItem(ItemModel itemModel) {
        for (Object item : tree.getItemIds()) {
            if (item instanceof NavigatorItem
                    && ((NavigatorItem) item).getModel() != null
                    && ((NavigatorItem) item).getModel().equals(itemModel)) {
                return item;
            }
        }
        return null;
    }

    protected abstract void openItem(boolean openInTab, Object item);

    protected abstract void configureItem(Object item);

    protected abstract ItemModel createModel(boolean showDialog);

    protected abstract boolean isEditable(Object item);

}
