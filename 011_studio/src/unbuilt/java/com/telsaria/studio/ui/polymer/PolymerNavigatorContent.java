/*
 * Navigator panel that lists the project's Polymer components in a tree, with Create, Edit, Remove
 * and IDE buttons, shortcut actions and a settings link. The tree is rebuilt from the project's
 * Polymer project on every project-change event, and on model changes that touch "polymerProject".
 * Previously expanded items stay open across a rebuild. The panel listens to the page navigator
 * and records the active view, so button states and actions can treat the component already open
 * in a design page differently. Opening a component fetches a design page bean, loads the
 * component into it and shows it. Removing first checks for usages, then removes the component
 * from the model and posts removal, model-change and notification events.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.polymer.ComponentUsageFinder;
import com.telsaria.studio.common.event.ItemChangedEvent;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.event.ComponentCreatedEvent;
import com.telsaria.studio.common.event.ComponentRemovedEvent;
import com.telsaria.studio.common.event.ProjectChangedEvent2;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.Focusable;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.ContentHost;
import com.telsaria.studio.ui.tree.EntityTreeNode;
import com.vaadin.data.Property;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

public class PolymerNavigatorContent extends VerticalLayout implements Focusable, ContentHost {
    private App app;
    private Project project;
    private PageNavigator pageNavigator;
    private EventBus eventBus;
    private Messages messages;
    private EditorNavigator editorNavigator;

    /**
     * Package-visible tree; the code treats ComponentNode items as wrapping a component and
     * EntityTreeNode items as carrying a dotted path.
     */
    Tree componentTree;

    private Button editButton;
    private Button removeButton;
    private Button propertiesButton;

    /**
     * Last view reported by onViewChanged; may be null.
     */
    private ViewContent activeView;

    /**
     * Shared with the action handlers; handleAction tells incoming actions apart by comparing them
     * with these instances using equals.
     */
    final Action openAction;
    final Action deleteAction;
    final Action propertiesAction;

    public PolymerNavigatorContent(App app, Project project, PageNavigator pageNavigator, EventBus eventBus,
                                   Messages messages, EditorNavigator editorNavigator) {
        this.app = app;
        this.project = project;
        this.pageNavigator = pageNavigator;
        this.eventBus = eventBus;
        this.messages = messages;
        this.editorNavigator = editorNavigator;

        // The caption is HTML holding the label plus a shortcut hint; Enter needs no modifier
        // keys, hence the empty array.
        openAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.getMessage(MessageKeys.EDIT), "Enter"),
                ShortcutAction.KeyCode.ENTER, new int[0]
        );

        deleteAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.getMessage(MessageKeys.DELETE), "Ctrl+Del"),
                ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL}
        );

        propertiesAction = new ShortcutAction(
                String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                        messages.getMessage(MessageKeys.IDE), "Ctrl+I"),
                ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL}
        );

        // Registers for view changes so onViewChanged keeps activeView current.
        pageNavigator.addListener(this);

        setSizeFull();

        addComponent(createButtonsLayout());

        componentTree = new Tree();
        componentTree.setSizeFull();
        componentTree.setImmediate(true);
        componentTree.setItemStyleGenerator(new ComponentTreeStyleGenerator(this));
        initTreeListeners();

        StudioPanel panel = createPanel();
        addComponent(panel);
        setExpandRatio(panel, 1);

        addComponent(createBottomLayout());

        // Registered after the tree and buttons exist, since the subscribed handlers use them;
        // dispose unregisters.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onProjectChanged(ProjectChangedEvent2 event) {
        // The rebuild is handed to app.accessSynchronously rather than done directly in the event
        // handler.
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onPropertyChanged(ModelChangedEvent2 event) {
        // Only changes that include the polymerProject property trigger a rebuild.
        if (event.getChanges().isChanged("polymerProject")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onItemChanged(ItemChangedEvent event) {
        // Expands the path to the first EntityTreeNode whose path equals the event path; nothing
        // happens if none match.
        for (Object treeItem : componentTree.getItemIds()) {
            if (treeItem instanceof EntityTreeNode) {
                EntityTreeNode treeNode = (EntityTreeNode) treeItem;
                if (treeNode.getPath().equals(event.getPath())) {
                    expandToItem(treeItem);
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onComponentSelected(ComponentCreatedEvent event) {
        // Handles ComponentCreatedEvent by expanding the tree down to the item the event carries.
        expandToItem(event.getItem());
    }

    @Override
    public void onViewChanged(@Nullable ViewContent from, @Nullable ViewContent to) {
        this.activeView = to;
        // Buttons are refreshed only when a design page is entered or left, because updateButtons
        // depends on whether the active view is such a page.
        if (to instanceof PolymerComponentDesignPage || from instanceof PolymerComponentDesignPage) {
            updateButtons();
        }

        // markAsDirty repaints the tree on the first view change (from null) and whenever a design
        // page is entered or left.
        if (from == null || from instanceof PolymerComponentDesignPage || to instanceof PolymerComponentDesignPage) {
            componentTree.markAsDirty();
        }
    }

    public void openComponentPage(PolymerComponent component) {
        // A page is fetched from app.getBean on each call, and showComponent runs before showPage
        // so the source is loaded when the page appears.
        PolymerComponentDesignPage page = app.getBean(PolymerComponentDesignPage.class);
        page.showComponent(component);
        pageNavigator.showPage(page);
    }

    public void selectComponent(PolymerComponent component) {
        for (Object treeItem : componentTree.getItemIds()) {
            if (treeItem instanceof ComponentNode) {
                ComponentNode componentNode = (ComponentNode) treeItem;
                // Matches with equals and stops at the first hit; the path is expanded before
                // selecting so the node is visible.
                if (componentNode.getComponent().equals(component)) {
                    expandToItem(treeItem);

                    componentTree.select(treeItem);
                    break;
                }
            }
        }
    }

    private Layout createButtonsLayout() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.addStyleName("navigator-buttons-panel");

        Button addButton = new StudioButton(messages.getMessage(MessageKeys.CREATE));
        addButton.addStyleName("borderless");
        addButton.setIcon(Icons.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener((Button.ClickListener) event -> openCreateDialog());
        buttons.addComponent(addButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(Icons.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener) event -> {
            // Ignores the click when the selection is not a component node.
            if (!(componentTree.getValue() instanceof ComponentNode)) {
                return;
            }

            PolymerComponent component = ((ComponentNode) componentTree.getValue()).getComponent();
            openComponentPage(component);
            // After opening, the component is selected in the tree, so its node is expanded and
            // marked.
            selectComponent(component);
        });
        buttons.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isDevMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(Icons.REMOVE);
        // Starts disabled; updateButtons enables it once a component node is selected that is not
        // the open one, outside dev mode.
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener) event -> {
            confirmRemove(componentTree.getValue());
        });
        buttons.addComponent(removeButton);

        propertiesButton = new StudioButton(messages.getMessage(MessageKeys.IDE));
        propertiesButton.setEnabled(!app.isDevMode());
        propertiesButton.addStyleName("borderless");
        propertiesButton.setIcon(FontAwesome.GEARS);
        // Starts disabled; updateButtons enables it for a selected component node or an active
        // design page, outside dev mode.
        propertiesButton.setEnabled(false);
        propertiesButton.addClickListener((Button.ClickListener) event -> {
            // Prefers the selected tree component and falls back to the active design page's
            // component.
            PolymerComponent component = null;
            if (componentTree.getValue() != null && componentTree.getValue() instanceof ComponentNode) {
                component = ((ComponentNode) componentTree.getValue()).getComponent();
            } else if (activeView instanceof PolymerComponentDesignPage) {
                PolymerComponentDesignPage page = (PolymerComponentDesignPage) activeView;
                component = page.getComponent();
            }
            openInNavigator(component);
        });
        buttons.addComponent(propertiesButton);

        return buttons;
    }

    private Layout createBottomLayout() {
        Layout layout = new HorizontalLayout();

        Button settingsButton = new StudioButton(messages.getMessage("PolymerClientNavigatorContent.settings"));
        settingsButton.setStyleName("link");
        settingsButton.addClickListener((Button.ClickListener) event -> {
            // Each click creates a new settings window and adds it as a modal window.
            PolymerSettingsWindow settingsWindow = new PolymerSettingsWindow(app);
            settingsWindow.setModal(true);
            app.addWindow(settingsWindow);
        });
        layout.addComponent(settingsButton);

        return layout;
    }

    private void refreshTree() {
        // Expanded ids are collected from the old container before it is replaced, then expanded
        // again in the new one, so this depends on the new container producing equal ids.
        List expandedItems = new ArrayList();
        if (componentTree.getContainerDataSource() != null) {
            for (Object item : componentTree.getContainerDataSource().getItemIds()) {
                if (componentTree.isExpanded(item)) {
                    expandedItems.add(item);
                }
            }
        }

        ComponentTreeContainer treeContainer = new ComponentTreeContainer(project.getPolymerProject());
        componentTree.setContainerDataSource(treeContainer);

        // When nothing was expanded before, as on the first build, each root's children are
        // expanded instead; expandToItem also opens the root above each child.
        if (!expandedItems.isEmpty()) {
            for (Object item : expandedItems) {
                expandToItem(item);
            }
        } else {
            for (Object rootItemId : componentTree.rootItemIds()) {
                for (Object childItemId : componentTree.getChildren(rootItemId)) {
                    expandToItem(childItemId);
                }
            }
        }
    }

    private void initTreeListeners() {
        // Every selection change recomputes the button states.
        componentTree.addValueChangeListener((Property.ValueChangeListener) event -> {
            updateButtons();
        });

        componentTree.addItemClickListener((ItemClickEvent.ItemClickListener) event -> {
            // Double-clicking a component node opens its design page; other nodes are ignored.
            if (event.isDoubleClick() && event.getItemId() instanceof ComponentNode) {
                openComponentPage(((ComponentNode) event.getItemId()).getComponent());
            }
        });

        componentTree.addActionHandler(new TreeActionHandler(this));
    }

    protected void handleAction(Action action, final ComponentNode node) {
        // If the node's component is already on the current page, Open is skipped and Delete is
        // refused with a tray notice; the IDE action runs either way.
        if (action.equals(openAction)) {
            if (isComponentNotOpen(node)) {
                openComponentPage(node.getComponent());
            }
        } else if (action.equals(deleteAction)) {
            if (isComponentNotOpen(node)) {
                confirmRemove(node);
            } else {
                app.showTrayNotification(messages.getMessage("PolymerClientNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(propertiesAction)) {
            openInNavigator(node.getComponent());
        }
    }

    private boolean isComponentNotOpen(ComponentNode node) {
        ViewContent view = pageNavigator.getCurrentPage();
        boolean notOpen = true;

        if (view instanceof PolymerComponentDesignPage) {
            PolymerComponentDesignPage designPage = (PolymerComponentDesignPage) view;

            // Compares by identity, not equals, against the component of the page the navigator
            // currently shows.
            if (designPage.getComponent() == node.getComponent()) {
                notOpen = false;
            }
        }
        return notOpen;
    }

    /**
     * Component nodes always get Open; Delete and IDE are added only outside dev mode, and any
     * other target gets an empty list.
     */
    protected List<Action> getActions(Object target) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof ComponentNode) {
            actions.add(openAction);
            if (!app.isDevMode()) {
                actions.add(deleteAction);
                actions.add(propertiesAction);
            }
        }
        return actions;
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(componentTree);

        // Clicking anywhere on the panel moves focus to the tree.
        panel.addClickListener((MouseEvents.ClickListener) event -> componentTree.focus());

        panel.addActionHandler(new PanelActionHandler(this));

        return panel;
    }

    /**
     * Collects the item and its ancestors bottom-up, then reverses to root-first and expands each
     * one. For item c under b under a, the list [c, b, a] becomes [a, b, c], so every level down
     * to c is open.
     */
    private void expandToItem(Object treeItem) {
        List path = new ArrayList();
        path.add(treeItem);

        Object parent = componentTree.getParent(treeItem);
        while (parent != null) {
            path.add(parent);
            parent = componentTree.getParent(parent);
        }

        Collections.reverse(path);

        for (Object item : path) {
            componentTree.expandItem(item);
        }
    }

    private void updateButtons() {
        Object selected = componentTree.getValue();
        // A null selection also gives false here.
        boolean isComponent = (selected instanceof ComponentNode);

        boolean isCurComponent = isCurrentComponent(selected);

        // Edit and Remove are off for the component open in the active design page; IDE stays on
        // while a design page is active, even with nothing selected.
        editButton.setEnabled(isComponent && !isCurComponent);
        removeButton.setEnabled(isComponent && !isCurComponent && !app.isDevMode());
        propertiesButton.setEnabled((isComponent || activeView instanceof PolymerComponentDesignPage) && !app.isDevMode());
    }

    private void confirmRemove(Object selected) {
        // Non-component selections, including null, are ignored without a message.
        if (!(selected instanceof ComponentNode)) {
            return;
        }

        final PolymerComponent component = ((ComponentNode) selected).getComponent();

        // Removal is blocked with an error dialog when other components use this one; confirmation
        // is asked only when there are no usages.
        String errorMsg = buildUsageError(component);
        if (errorMsg != null) {
            Dialogs.showError(
                    messages,
                    messages.getMessage("PolymerClientNavigatorContent.removeError.dialogTitle"),
                    errorMsg
            );
        } else {
            app.showConfirmDialog(
                    messages.formatMessage("PolymerClientNavigatorContent.removeConfirm",
                            new Object[]{component.getName()}),
                    confirmed -> {
                        if (confirmed) {
                            removeComponent(component);
                        }
                    }
            );
        }
    }

    private void removeComponent(PolymerComponent component) {
        // The change event is created before the list is modified and fired after the removal
        // event, so listeners receive ComponentRemovedEvent first.
        ModelChangedEvent2 event = new ModelChangedEvent2(project, this);

        project.getPolymerProject().getComponents().remove(component);

        eventBus.post(new ComponentRemovedEvent(component, this));
        event.fire(eventBus);

        eventBus.post(new NotificationEvent(
                messages.formatMessage("LocalHistory.removeObject",
                        new Object[]{"polymer component", component.getName()})
        ));
    }

    private void openInNavigator(PolymerComponent component) {
        // Opens the component's file, with its path resolved against the project, at position 0.
        editorNavigator.openFile(component.getReferencePath(project), 0);
    }

    private void openCreateDialog() {
        String location = "";
        // A selected EntityTreeNode's dotted path becomes the create location with slashes, e.g.
        // app.widgets becomes app/widgets.
        if (componentTree.getValue() != null && componentTree.getValue() instanceof EntityTreeNode) {
            location = ((EntityTreeNode)componentTree.getValue()).getPath().replace(".", "/");
        }

        PolymerTemplateBrowse dialog = app.getBean(PolymerTemplateBrowse.class);
        // The template browser gets the location and two null arguments, then is shown as a page.
        dialog.browse(location, null, null);
        pageNavigator.showPage(dialog);
    }

    @Nullable
    private String buildUsageError(PolymerComponent component) {
        // Returns null when there are no usages; otherwise an HTML message with one list entry per
        // using component, in the finder's set order.
        LinkedHashSet<PolymerComponent> usages = ComponentUsageFinder.findUsages(project, component);

        if (!usages.isEmpty()) {
            StringBuilder sb = new StringBuilder(
                    messages.getMessage("PolymerClientNavigatorContent.removeError.componentUsed")
            );
            sb.append("<ul>");
            usages.forEach(usage -> sb.append("<li>").append(usage.getName()).append("</li>"));
            sb.append("</ul>");

            return sb.toString();
        } else {
            return null;
        }
    }

    @Override
    public void setFocus() {
        componentTree.focus();
    }

    private boolean isCurrentComponent(Object item) {
        if (!(item instanceof ComponentNode)) {
            return false;
        }

        if (activeView instanceof PolymerComponentDesignPage) {
            PolymerComponent currentComponent = ((PolymerComponentDesignPage) activeView).getComponent();
            PolymerComponent selectedComponent = ((ComponentNode) item).getComponent();
            // Identity comparison as in isComponentNotOpen, but against activeView rather than the
            // navigator's current page.
            return selectedComponent == currentComponent;
        } else {
            return false;
        }
    }
}
