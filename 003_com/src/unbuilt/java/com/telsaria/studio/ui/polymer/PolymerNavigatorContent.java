/*
 * Shows the project's Polymer components in a Vaadin tree, with a toolbar above it (new, edit,
 * remove, IDE), context and shortcut actions on the items, and a settings link below. The tree
 * gets its data only when the event bus reports a project load or a change flagged
 * "polymerProject". Those events rebuild the tree and keep the nodes that were expanded.
 * Page-change callbacks track the active editor, and updateButtons combines it with the tree
 * selection to enable the toolbar. Removal checks for usages, asks for confirmation, then edits
 * the model and posts events. The constructor registers with the bus and destroy unregisters.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.polymer.PolymerUsageFinder;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ComponentCreatedEvent;
import com.telsaria.studio.common.events.ComponentRemovedEvent;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.ProjectLoadedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.Refreshable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.MessageDialog;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowser;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

public class PolymerNavigatorContent extends VerticalLayout implements PageChangeListener, Refreshable {

    private App app;

    private Project project;
    private PageNavigator designerRegistry;
    private Messages messages;
    private EventBus eventBus;
    private FileOpener referenceBrowser;

    Tree componentTree;
    private Button editButton;
    private Button removeButton;
    private Button ideButton;

    /**
     * The last page reported by onPageChanged, possibly null. The IDE button and isSelectedEditor
     * read it; handleAction instead asks the navigator for its current page.
     */
    private PageView activeEditor;

    /**
     * Built once per instance; handleAction matches them with equals, so collectActions must hand
     * out these same objects.
     */
    final Action editAction;
    final Action deleteAction;
    final Action ideAction;

    public PolymerNavigatorContent(App app, final Project project,
                                   PageNavigator designerRegistry, EventBus eventBus, Messages messages,
                                   FileOpener referenceBrowser) {
        this.app = app;
        this.project = project;
        this.designerRegistry = designerRegistry;
        this.eventBus = eventBus;
        this.messages = messages;
        this.referenceBrowser = referenceBrowser;

        // Each caption is HTML: the localized label plus a tooltip span naming the shortcut. Enter
        // uses an empty modifier array, meaning no modifier key.
        editAction = new ShortcutAction(String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                messages.get(Messages.Common.EDIT), "Enter"), ShortcutAction.KeyCode.ENTER, new int[0]);
        deleteAction = new ShortcutAction(String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                messages.get(Messages.Common.DELETE), "Ctrl+Del"), ShortcutAction.KeyCode.DELETE, new int[]{ShortcutAction.ModifierKey.CTRL});
        ideAction = new ShortcutAction(String.format("<span>%s</span><span class=\"shortcut-tooltip\">%s</span>",
                messages.get(Messages.Common.IDE), "Ctrl+I"), ShortcutAction.KeyCode.I, new int[]{ShortcutAction.ModifierKey.CTRL});

        designerRegistry.addPageListener(this);

        setSizeFull();

        addComponent(createButtonsLayout());

        componentTree = new Tree();
        componentTree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so the value change
        // listener can update the buttons without delay.
        componentTree.setImmediate(true);
        componentTree.setItemStyleGenerator(new TreeStyleGenerator(this));

        initTreeListeners();

        StudioPanel panel = createPanel();
        addComponent(panel);
        // Expand ratio 1 gives the tree panel all the height left between the toolbar and the
        // bottom link.
        setExpandRatio(panel, 1f);

        addComponent(createBottomLayout());

        // Registered last, after the tree and buttons exist, because every subscriber method
        // touches them.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        // Without this the bus would keep delivering events to a disposed navigator.
        eventBus.unregister(this);
    }

    @Subscribe
    public void onProjectChanged(ProjectLoadedEvent event) {
        // The rebuild runs inside app.accessSynchronously, the same wrapping onModelChanged uses.
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onModelChanged(ProjectChangedEvent event) {
        // Project changes not flagged "polymerProject" leave the tree as it is.
        if (event.getChanges().isChanged("polymerProject"))
            app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onComponentChanged(NotificationEvent2 event) {
        // Expands down to the first category node whose path equals the event's path; if none
        // matches, nothing happens.
        for (Object id : componentTree.getItemIds()) {
            if (id instanceof CategoryNode && ((CategoryNode) id).getPath().equals(event.getPath())) {
                expandToItem(id);
                break;
            }
        }
    }

    @Subscribe
    public void onComponentCreated(ComponentCreatedEvent event) {
        app.showNotification(messages.get("PolymerTemplateBrowse.componentWasCreated"));
        // Selection only happens if the tree already contains a node for the new component;
        // otherwise the notification is the only effect.
        selectComponent(event.getComponent());
    }

    @Override
    public void onPageChanged(@Nullable PageView oldPage, @Nullable PageView newPage) {
        activeEditor = newPage;
        // Buttons depend on whether a design page is active, so they are recomputed only when a
        // design page is entered or left.
        if (newPage instanceof PolymerComponentDesignPage || oldPage instanceof PolymerComponentDesignPage)
            updateButtons();

        // Repaints the tree on the first page change and when entering or leaving a design page,
        // so item styles are regenerated.
        if (oldPage == null || oldPage instanceof PolymerComponentDesignPage || newPage instanceof PolymerComponentDesignPage)
            componentTree.markAsDirty();
    }

    public void setComponent(PolymerComponent component) {
        // Puts the component into a design page taken from the app and has the navigator show that
        // page.
        PolymerComponentDesignPage designPage = app.getBean(PolymerComponentDesignPage.class);
        designPage.setComponent(component);
        designerRegistry.showPage(designPage);
    }

    public void selectComponent(PolymerComponent component) {
        // Matches with equals and stops at the first hit. That node's ancestors and the node
        // itself are expanded, then it is selected. Selecting fires the value change listener,
        // which updates the buttons.
        for (Object id : componentTree.getItemIds()) {
            if (id instanceof PolymerComponentNode && ((PolymerComponentNode) id).getComponent().equals(component)) {
                expandToItem(id);
                componentTree.select(id);
                break;
            }
        }
    }

    private Layout createButtonsLayout() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.addStyleName("navigator-buttons-panel");

        // The "New" button opens the template browser through openSelectedInIde, starting at the
        // selected category's path if there is one.
        Button addButton = new StudioButton(messages.get(Messages.Common.NEW));
        addButton.addStyleName("borderless");
        addButton.setIcon(StudioIcon.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> openSelectedInIde());
        buttonsPanel.addComponent(addButton);

        editButton = new StudioButton(messages.get(Messages.Common.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioIcon.EDIT);
        editButton.setEnabled(false);
        // Acts only on a component node. After opening the designer it selects the component
        // again, which expands its ancestors.
        editButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (!(componentTree.getValue() instanceof PolymerComponentNode))
                return;

            PolymerComponent component = ((PolymerComponentNode) componentTree.getValue()).getComponent();
            setComponent(component);
            selectComponent(component);
        });
        buttonsPanel.addComponent(editButton);

        removeButton = new StudioButton(messages.get(Messages.Common.REMOVE));
        removeButton.setEnabled(!app.isReadOnly());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioIcon.REMOVE);
        // This overrides the read-only check above, so the button starts disabled until
        // updateButtons sees a component selected.
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> confirmRemove(componentTree.getValue()));
        buttonsPanel.addComponent(removeButton);

        ideButton = new StudioButton(messages.get(Messages.Common.IDE));
        ideButton.setEnabled(!app.isReadOnly());
        ideButton.addStyleName("borderless");
        ideButton.setIcon(FontAwesome.GEARS);
        ideButton.setEnabled(false);
        ideButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Object value = componentTree.getValue();
            // Uses the selected node, or, when nothing is selected, the component of the active
            // design page.
            if (value instanceof PolymerComponentNode
                    || value == null && activeEditor instanceof PolymerComponentDesignPage) {
                PolymerComponent component = value != null
                        ? ((PolymerComponentNode) value).getComponent()
                        : ((PolymerComponentDesignPage) activeEditor).getComponent();

                // Works as a toggle: if that component's design page is active, the page is
                // closed; otherwise the component's reference is opened.
                if (!closeEditorFor(component))
                    openInBrowser(component);
            }
        });
        buttonsPanel.addComponent(ideButton);

        return buttonsPanel;
    }

    /**
     * Compares components by identity, not equals; returns true only when it actually closed the
     * page.
     */
    private boolean closeEditorFor(PolymerComponent component) {
        if (activeEditor instanceof PolymerComponentDesignPage
                && ((PolymerComponentDesignPage) activeEditor).getComponent() == component) {
            ((PolymerComponentDesignPage) activeEditor).close();
            return true;
        }

        return false;
    }

    private Layout createBottomLayout() {
        Layout bottomLayout = new HorizontalLayout();

        Button settingsButton = new StudioButton(messages.get("PolymerClientNavigatorContent.settings"));
        settingsButton.setStyleName("link");
        // Creates a new modal settings window on every click.
        settingsButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            PolymerSettingsWindow settingsWindow = new PolymerSettingsWindow(app);
            settingsWindow.setModal(true);
            app.addWindow(settingsWindow);
        });
        bottomLayout.addComponent(settingsButton);

        return bottomLayout;
    }

    /**
     * Rebuilds the tree from the project's Polymer model while keeping the nodes that were
     * expanded. The restore step expands the same id objects that were saved. With nothing saved,
     * for example on the first load, every child of every root is expanded, so two levels are
     * visible.
     */
    private void refreshTree() {
        // first remember expanded nodes
        List<Object> expanded = new ArrayList<>();
        // On the first call the tree has no data source yet, so there is nothing to remember.
        if (componentTree.getContainerDataSource() != null) {
            for (Object id : componentTree.getContainerDataSource().getItemIds()) {
                if (componentTree.isExpanded(id))
                    expanded.add(id);
            }
        }

        // then refresh datasource
        PolymerTreeContainer container = new PolymerTreeContainer(project.getPolymerProject());
        componentTree.setContainerDataSource(container);

        // last, restore expanded nodes
        if (!expanded.isEmpty()) {
            for (Object id : expanded) {
                expandToItem(id);
            }
        } else {
            for (Object root : componentTree.rootItemIds()) {
                for (Object child : componentTree.getChildren(root)) {
                    expandToItem(child);
                }
            }
        }
    }

    private void initTreeListeners() {
        // Every selection change, including programmatic select calls, recomputes the toolbar
        // state.
        componentTree.addValueChangeListener((Property.ValueChangeListener & Serializable)
                valueChangeEvent -> updateButtons());
        componentTree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // A double-click opens the designer only for component nodes; category nodes just
            // toggle as the tree itself handles them.
            if (itemClickEvent.isDoubleClick() && itemClickEvent.getItemId() instanceof PolymerComponentNode)
                setComponent(((PolymerComponentNode) itemClickEvent.getItemId()).getComponent());
        });

        componentTree.addActionHandler(new NavigatorActionHandler(this));
    }

    /**
     * Edit opens the designer only if this component is not already showing. Delete is refused
     * with a notification while the component is open. IDE always opens the component's reference.
     */
    protected void handleAction(Action action, PolymerComponentNode componentNode) {
        if (action.equals(editAction)) {
            if (isNotOpened(componentNode))
                setComponent(componentNode.getComponent());
        } else if (action.equals(deleteAction)) {
            if (isNotOpened(componentNode))
                confirmRemove(componentNode);
            else
                app.showNotification(messages.get("PolymerClientNavigatorContent.closeDesigner"));
        } else if (action.equals(ideAction))
            openInBrowser(componentNode.getComponent());
    }

    /**
     * False only when the navigator's current page is a design page holding this very component
     * (identity compare).
     */
    private boolean isNotOpened(PolymerComponentNode componentNode) {
        PageView currentPage = designerRegistry.getCurrentPage();
        return !(currentPage instanceof PolymerComponentDesignPage)
                || ((PolymerComponentDesignPage) currentPage).getComponent() != componentNode.getComponent();
    }

    /**
     * Only component nodes get actions; in read-only mode they get just edit. Any other target
     * gets an empty list.
     */
    protected List<Action> collectActions(Object target) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof PolymerComponentNode) {
            actions.add(editAction);
            if (!app.isReadOnly()) {
                actions.add(deleteAction);
                actions.add(ideAction);
            }
        }
        return actions;
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();

        panel.addComponent(componentTree);

        // A click anywhere in the panel gives focus back to the tree.
        panel.addClickListener((MouseEvents.ClickListener & Serializable) clickEvent -> componentTree.focus());
        // Handler on the panel, so its shortcut keys run against the current tree selection.
        panel.addActionHandler(new PanelActionHandler(this));

        return panel;
    }

    /**
     * Collects the item and each of its ancestors, then reverses the list so expansion runs from
     * the top down. Example: root R, category C, node N gives [N, C, R], reversed to [R, C, N].
     * Note that the item itself is expanded too, not just its parents.
     */
    private void expandToItem(Object id) {
        List<Object> parts = new ArrayList<>();
        parts.add(id);

        Object parent = componentTree.getParent(id);
        while (parent != null) {
            parts.add(parent);
            parent = componentTree.getParent(parent);
        }
        Collections.reverse(parts);

        for (Object idPart : parts) {
            componentTree.expandItem(idPart);
        }
    }

    /**
     * Example: the selected node is the active editor's component. Edit and remove are disabled,
     * while IDE stays enabled unless read-only, and clicking it then closes the editor. With
     * nothing selected but a design page active, only IDE can be enabled.
     */
    private void updateButtons() {
        Object value = componentTree.getValue();
        final boolean isNode = value instanceof PolymerComponentNode;
        final boolean isOpened = isNode && isSelectedEditor(value);
        editButton.setEnabled(isNode && !isOpened);
        removeButton.setEnabled(isNode && !isOpened && !app.isReadOnly());
        ideButton.setEnabled((isNode || activeEditor instanceof PolymerComponentDesignPage) && !app.isReadOnly());
    }

    /**
     * Non-component values are ignored. A component still used elsewhere only gets a dialog
     * listing its users and is not removed; otherwise removal waits for the user to confirm.
     */
    private void confirmRemove(Object value) {
        if (!(value instanceof PolymerComponentNode))
            return;

        final PolymerComponent component = ((PolymerComponentNode) value).getComponent();

        String usageMessage = buildUsageMessage(component);
        if (usageMessage != null) {
            MessageDialog.show(messages, messages.get("PolymerClientNavigatorContent.removeError.dialogTitle"), usageMessage);
        } else {
            app.confirm(messages.get("PolymerClientNavigatorContent.removeConfirm", component.getName()), confirmed -> {
                if (confirmed)
                    doRemove(component);
            });
        }
    }

    private void doRemove(PolymerComponent component) {
        // The change event is created before the component leaves the list. ComponentRemovedEvent
        // is posted before the change event is sent, and the local history entry comes last.
        ProjectChangedEvent event = new ProjectChangedEvent(project, this);
        project.getPolymerProject().getComponents().remove(component);
        eventBus.post(new ComponentRemovedEvent(component, this));
        event.send(eventBus);

        eventBus.post(new LocalHistoryEvent(messages.get("LocalHistory.removeObject",
                "polymer component", component.getName())));
    }

    private void openInBrowser(PolymerComponent component) {
        // Resolves the component's reference path against the project and hands it to the file
        // opener.
        referenceBrowser.open(component.getReferencePath(project), 0);
    }

    private void openSelectedInIde() {
        // With no category selected the browser gets an empty package. A category path such as
        // "ui.forms" becomes "ui/forms".
        String packageName = "";
        if ((componentTree.getValue() != null) && (componentTree.getValue() instanceof CategoryNode))
            packageName = ((CategoryNode) componentTree.getValue()).getPath().replace(".", "/");

        PolymerTemplateBrowser browser = app.getBean(PolymerTemplateBrowser.class);
        // The browser page is shown only when open reports success.
        if (browser.open(packageName, null, null))
            designerRegistry.showPage(browser);
    }

    /**
     * Returns null when no other component uses this one. Otherwise it returns an HTML message
     * with one list item per user, in the order the finder returned them, which the LinkedHashSet
     * keeps.
     */
    @Nullable
    private String buildUsageMessage(PolymerComponent component) {
        LinkedHashSet<PolymerComponent> usages = PolymerUsageFinder.findUsages(project, component);
        if (!usages.isEmpty()) {
            StringBuilder sb = new StringBuilder(messages.get("PolymerClientNavigatorContent.removeError.componentUsed"));
            sb.append("<ul>");
            usages.forEach(component1 -> sb.append("<li>")
                    .append(component1.getName())
                    .append("</li>"));
            sb.append("</ul>");

            return sb.toString();
        }
        return null;
    }

    @Override
    public void refresh() {
        // Refreshing only moves focus back to the tree; it does not rebuild the data.
        componentTree.focus();
    }

    /**
     * True only when the value is a component node whose component is the same object the active
     * design page is editing.
     */
    private boolean isSelectedEditor(Object value) {
        if (value instanceof PolymerComponentNode && activeEditor instanceof PolymerComponentDesignPage)
            return ((PolymerComponentNode) value).getComponent() == ((PolymerComponentDesignPage) activeEditor).getComponent();

        return false;
    }
}
