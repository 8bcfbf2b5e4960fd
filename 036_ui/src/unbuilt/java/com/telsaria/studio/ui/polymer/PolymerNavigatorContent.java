/*
 * Navigator panel that lists the project's Polymer components in a tree, with Add, Edit, Remove
 * and Settings buttons above it and a settings link below. The constructor builds the layout,
 * registers with the view manager and finally with the event bus; dispose unregisters.
 * Project-change events rebuild the tree from a new PolymerTreeContainer while re-expanding the
 * items that were open. Rename and selection events expand or select matching items. Button states
 * are recomputed from the tree selection and the view recorded by onViewChanged. Removal is
 * blocked while other components use the target; otherwise it happens under an AppLockHolder and
 * posts removal and history events.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.polymer.ComponentUsageFinder;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ComponentRemovedEvent;
import com.telsaria.studio.common.events.ComponentRenamedEvent;
import com.telsaria.studio.common.events.ComponentSelectedEvent;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.app.NavigatorContent;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.polymer.creation.NewComponentDialog;
import com.telsaria.studio.ui.tree.ItemContent;
import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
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

public class PolymerNavigatorContent extends VerticalLayout implements NavigatorContent {
    private App app;
    private Project project;
    private AppNavigator viewManager;
    private Messages messages;
    private EventBus eventBus;
    /**
     * Used only by revealInTree, to open a component's reference file.
     */
    private Configuration fileOpener;

    private Tree tree;

    private Button editButton;
    private Button removeButton;
    private Button settingsButton;

    /**
     * Last view passed to onViewChanged; updateButtons and the Settings click read it to detect an
     * open design page.
     */
    private ActiveView currentView;

    public PolymerNavigatorContent(App app, Project project, AppNavigator viewManager, EventBus eventBus,
                                   Messages messages, Configuration fileOpener) {
        this.app = app;
        this.project = project;
        this.viewManager = viewManager;
        this.eventBus = eventBus;
        this.messages = messages;
        this.fileOpener = fileOpener;

        viewManager.registerContent(this);

        setSizeFull();

        addComponent(createButtonsLayout());

        tree = new Tree();
        tree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so the value-change
        // listener can update the buttons.
        tree.setImmediate(true);
        tree.setItemStyleGenerator(new ItemStyleGenerator(this));

        initTreeListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);
        addComponent(panel);
        setExpandRatio(panel, 1);
        addComponent(createBottomLayout());

        // Registration comes last, so event handlers never run before the tree and buttons exist.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onProjectChanged(ProjectChangedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onProjectModified(AppLockHolder event) {
        // Only lock events whose changes include "polymerProject" rebuild the tree; all others are
        // ignored.
        if (event.getChanges().contains("polymerProject"))
            app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onComponentRenamed(ComponentRenamedEvent event) {
        // Linear scan that stops at the first ItemContent with an equal path; that item's
        // ancestors are expanded, but it is not selected.
        for (Object itemId : tree.getItemIds()) {
            if (itemId instanceof ItemContent && ((ItemContent) itemId).getPath().equals(event.getPath())) {
                expandToItem(itemId);
                break;
            }
        }
    }

    @Subscribe
    public void onComponentSelected(ComponentSelectedEvent event) {
        selectComponent(event.getComponent());
    }

    @Override
    public void onViewChanged(@Nullable ActiveView oldView, @Nullable ActiveView newView) {
        this.currentView = newView;
        // Button states depend on whether a design page is current, so they are refreshed when one
        // is entered or left.
        if ((newView instanceof PolymerComponentDesignPage) || (oldView instanceof PolymerComponentDesignPage))
            updateButtons();
        // Repaints item styles when the design page is entered or left or when there was no previous view.
        if (oldView == null || (oldView instanceof PolymerComponentDesignPage) || (newView instanceof PolymerComponentDesignPage))
            tree.markAsDirty();
    }

    public void openComponentEditor(PolymerComponent component) {
        PolymerComponentDesignPage page = app.getBean(PolymerComponentDesignPage.class);
        // The component is loaded before the page is shown, so its source and baseline are already
        // in place.
        page.loadComponent(component);
        viewManager.show(page);
    }

    public void selectComponent(PolymerComponent component) {
        for (Object itemId : tree.getItemIds()) {
            // Matching here uses equals, while updateButtons compares components by identity.
            if (itemId instanceof ComponentItem && ((ComponentItem) itemId).getComponent().equals(component)) {
                expandToItem(itemId);
                tree.select(itemId);
                break;
            }
        }
    }

    private Layout createButtonsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.addStyleName("navigator-buttons-panel");

        Button addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.addStyleName("borderless");
        addButton.setIcon(ButtonIcon.ADD);
        addButton.setEnabled(true);
        // The intersection cast makes the lambda Serializable, which Vaadin listeners stored in
        // the session need.
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addComponentToFolder());
        layout.addComponent(addButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // Selections that are not components, such as folder items, are ignored.
            if (!(tree.getValue() instanceof ComponentItem))
                return;
            PolymerComponent component = ((ComponentItem) tree.getValue()).getComponent();
            openComponentEditor(component);
            // The edited component is selected again after the page opens.
            selectComponent(component);
        });
        layout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isLocked());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(ButtonIcon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> confirmRemove(tree.getValue()));
        layout.addComponent(removeButton);

        settingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS));
        settingsButton.setEnabled(!app.isLocked());
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);
        settingsButton.addClickListener((Button.ClickListener & Serializable) event -> {
            PolymerComponent component = null;
            // The selected tree component comes first; otherwise the open design page's component
            // is used. updateButtons enables this button only when one of these exists.
            if (tree.getValue() != null && tree.getValue() instanceof ComponentItem)
                component = ((ComponentItem) tree.getValue()).getComponent();
            else if (currentView instanceof PolymerComponentDesignPage)
                component = ((PolymerComponentDesignPage) currentView).getComponent();
            revealInTree(component);
        });
        layout.addComponent(settingsButton);

        return layout;
    }

    private Layout createBottomLayout() {
        Layout layout = new HorizontalLayout();

        Button button = new StudioButton(messages.getMessage("PolymerClientNavigatorContent.settings"));
        button.setStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            PolymerSettingsDialog dialog = new PolymerSettingsDialog(app);
            dialog.setModal(true);
            app.addWindow(dialog);
        });
        layout.addComponent(button);

        return layout;
    }

    private void refreshTree() {
        List<Object> expanded = new ArrayList<>();
        // Expanded ids are collected from the old container and then re-expanded by id once the
        // new container is set.
        if (tree.getContainerDataSource() != null) {
            //noinspection unchecked
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id))
                    expanded.add(id);
            }
        }
        PolymerTreeContainer container = new PolymerTreeContainer(project.getPolymerProject());
        tree.setContainerDataSource(container);
        // With nothing expanded before, each root and its direct children are expanded, so items
        // two levels below a root become visible.
        if (!expanded.isEmpty()) {
            for (Object itemId : expanded) {
                expandToItem(itemId);
            }
        } else {
            for (Object root : tree.rootItemIds()) {
                for (Object child : tree.getChildren(root)) {
                    expandToItem(child);
                }
            }
        }
    }

    private void initTreeListeners() {
        // Any selection change refreshes the button states.
        tree.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> updateButtons());
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            // Double-clicking a component opens its editor; double-clicks on other items do
            // nothing here.
            if (event.isDoubleClick() && event.getItemId() instanceof ComponentItem) {
                openComponentEditor(((ComponentItem) event.getItemId()).getComponent());
            }
        });
    }

    // Expands the item together with all its ancestors, starting from the root
    private void expandToItem(Object itemId) {
        // Ancestors are collected upward and then reversed. For c under b under a, [c, b, a]
        // becomes [a, b, c], so parents expand before their children.
        List<Object> ids = new ArrayList<>();
        ids.add(itemId);
        Object parent = tree.getParent(itemId);
        while (parent != null) {
            ids.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(ids);
        for (Object idToExpand : ids) {
            tree.expandItem(idToExpand);
        }
    }

    private void updateButtons() {
        Object selected = tree.getValue();
        boolean isComponent = selected instanceof ComponentItem;
        // True only when the selected component is the very instance open in the current design
        // page.
        boolean isEditor = isComponent && currentView instanceof PolymerComponentDesignPage &&
                ((PolymerComponentDesignPage) currentView).getComponent() == ((ComponentItem) selected).getComponent();
        // Edit and Remove are disabled for the component already being edited. Settings also works
        // from an open design page without a tree selection. Remove and Settings are disabled
        // while the app is locked.
        editButton.setEnabled(isComponent && !isEditor);
        removeButton.setEnabled(isComponent && !isEditor && !app.isLocked());
        settingsButton.setEnabled((isComponent || currentView instanceof PolymerComponentDesignPage) && !app.isLocked());
    }

    private void confirmRemove(Object itemId) {
        if (itemId instanceof ComponentItem) {
            PolymerComponent component = ((ComponentItem) itemId).getComponent();
            String usageMessage = buildUsageMessage(component);
            // A non-null message means other components use this one, so removal is refused with
            // an error dialog.
            if (usageMessage != null) {
                Dialogs.showError(messages,
                        messages.getMessage("PolymerClientNavigatorContent.removeError.dialogTitle"), usageMessage);
            } else {
                app.showConfirm(
                        messages.getMessage("PolymerClientNavigatorContent.removeConfirm", component.getName()),
                        confirmed -> {
                            if (confirmed)
                                removeComponent(component);
                        }
                );
            }
        }
    }

    private void removeComponent(PolymerComponent component) {
        // The lock is taken before the component list changes and released only after the removal
        // event is posted; the history event follows the release.
        AppLockHolder lock = new AppLockHolder(project, this);
        project.getPolymerProject().getComponents().remove(component);
        eventBus.post(new ComponentRemovedEvent(component, this));
        lock.release(eventBus);
        eventBus.post(new HistoryEvent(messages.getMessage("LocalHistory.removeObject", "polymer component", component.getName())));
    }

    private void revealInTree(PolymerComponent component) {
        // Opens the file at the component's reference path, resolved against the project.
        fileOpener.openFile(component.getReferencePath(project), 0);
    }

    private void addComponentToFolder() {
        String path = "";
        if (tree.getValue() != null && tree.getValue() instanceof ItemContent) {
            // The dotted item path becomes a slash path, for example "a.b.c" becomes "a/b/c".
            // Without an ItemContent selection the path stays empty.
            path = ((ItemContent) tree.getValue()).getPath().replace(".", "/");
        }

        NewComponentDialog dialog = app.getBean(NewComponentDialog.class);
        dialog.init(path, null, null);
        viewManager.show(dialog);
    }

    @Nullable
    private String buildUsageMessage(PolymerComponent component) {
        // The LinkedHashSet keeps the finder's order, and the usage names are listed in that order
        // as an HTML list. Null means there are no usages.
        LinkedHashSet<PolymerComponent> usages = ComponentUsageFinder.find(project, component);
        if (!usages.isEmpty()) {
            StringBuilder sb = new StringBuilder(messages.getMessage("PolymerClientNavigatorContent.removeError.componentUsed"));
            sb.append("<ul>");
            usages.forEach(usage -> {
                sb.append("<li>").append(usage.getName()).append("</li>");
            });
            sb.append("</ul>");
            return sb.toString();
        }
        return null;
    }

    private boolean isCurrentComponent(Object itemId) {
        return itemId instanceof ComponentItem &&
                currentView instanceof PolymerComponentDesignPage &&
                ((ComponentItem) itemId).getComponent() == ((PolymerComponentDesignPage) currentView).getComponent();
    }
}
