/*
 * Shows the project's entity listeners in a package tree, with Add, Edit, Remove and Source
 * buttons and a context menu, and routes these commands to the listener designer page, the IDE
 * integration or the model. Small listener classes in this package call back into its
 * package-private fields and methods. It subscribes to page switches and to the event bus. Project
 * changes to the listener list and entity reloads rebuild the tree through
 * app.accessSynchronously, while page switches and apply notifications refresh the buttons.
 * currentView is shared state read by the buttons, the style generator and the double-click
 * handler.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.listener.ListenerDesignHelper;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.EntityListenerRemoveEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.event.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("serial")
public class EntityListenersNavigator extends VerticalLayout implements PageContainer.Listener {

    private Project model;

    /**
     * Package-private so the helper listeners can check read-only mode and show dialogs and tray
     * messages.
     */
    final App app;
    private PageContainer viewManager;
    Messages messages;
    private IdeIntegration navigator;
    /**
     * Its value is the selected id: a TreeNode package, a ListenerTreeItem or null; the helper
     * classes read it directly.
     */
    Tree tree;

    private Button addButton;
    private Button editButton;
    private Button removeButton;
    private Button sourceButton;

    private EventEngine eventBus;

    /**
     * TreeActionHandler offers these exact instances and recognises the chosen one by equals
     * against them.
     */
    Action editAction;
    Action copyAction;
    Action removeAction;
    Action sourceAction;

    /**
     * Page last reported by pageChanged; null before the first switch or when no page is shown.
     */
    Page currentView;

    private EntityListenerLoader entityListenerService;

    /**
     * Core module, used by showInSource to turn a listener reference into a path for the IDE.
     */
    private Module modelRoot;

    public EntityListenersNavigator(Project model,
                                    App app, PageContainer viewManager,
                                    Messages messages,
                                    IdeIntegration navigator,
                                    EventEngine eventBus,
                                    EntityListenerLoader entityListenerService) {
        this.model = model;
        this.app = app;
        this.viewManager = viewManager;
        this.messages = messages;
        this.navigator = navigator;
        this.eventBus = eventBus;
        this.entityListenerService = entityListenerService;

        this.modelRoot = model.getModuleOrNull(Module.Core.class);

        editAction = new Action(messages.getMessage(MessageKeys.EDIT));
        copyAction = new Action(messages.getMessage(MessageKeys.COPY));
        removeAction = new Action(messages.getMessage(MessageKeys.REMOVE));
        sourceAction = new Action(messages.getMessage(MessageKeys.SOURCE));

        // Registration happens before the tree exists; reloadTree returns early while tree is
        // still null.
        viewManager.addListener(this);
        eventBus.register(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // Buttons are created before the tree, because the tree's listeners call updateButtons,
        // which needs them.
        addComponent(createButtonPanel());

        // No container is set here; the tree is filled when reloadTree runs.
        tree = new Tree();
        tree.setSizeFull();
        tree.setImmediate(true);
        // The style generator reads currentView to highlight the listener open in the designer.
        tree.setItemStyleGenerator(new TreeStyleGenerator(this));
        wireListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(tree);
        addComponent(panel);

        // Gives the tree panel all the height left below the button row.
        setExpandRatio(panel, 1f);
    }

    private void wireListeners() {
        tree.addValueChangeListener(new SelectionChangeListener(this));
        tree.addItemClickListener(new TreeDoubleClickListener(this));
        tree.addActionHandler(new TreeActionHandler(this));
    }

    /**
     * Swaps in a freshly built container while keeping the user's expanded nodes and selection.
     * Restoring them depends on the new container's ids being equal to the old ones, because the
     * objects are new.
     */
    final void reloadTree() {
        if (tree == null) {
            return;
        }
        List<Object> expanded = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id)) {
                    expanded.add(id);
                }
            }
        }
        Object selected = tree.getValue();
        // Package nodes that exist before the rebuild, used below to find packages that are new.
        Iterable<TreeNode> previousListeners = listenerNodes();

        EntityListenerTreeContainer container = new EntityListenerTreeContainer(model);
        tree.setContainerDataSource(container);
        // If nothing was expanded, for example on the first load, the roots are expanded instead.
        if (!expanded.isEmpty()) {
            for (Object id : expanded) {
                // Collects the path from id up to the root, then expands from the root down.
                // Example: c under b under a expands a, b, c.
                List<Object> nodes = new ArrayList<>();
                nodes.add(id);
                Object parent = tree.getParent(id);
                while (parent != null) {
                    nodes.add(parent);
                    parent = tree.getParent(parent);
                }
                Collections.reverse(nodes);
                for (Object node : nodes) {
                    tree.expandItem(node);
                }
            }
            // Packages that did not exist before the rebuild are opened, so a newly added package
            // shows its listeners.
            for (Object newNode : listenerNodes()) {
                if (!Iterables.contains(previousListeners, newNode)) {
                    tree.expandItem(newNode);
                }
            }
        } else {
            // A root has no parent, so expandPath opens just that root and only the top level
            // unfolds.
            for (Object id : tree.rootItemIds()) {
                expandPath(id);
            }
        }
        // The previous selection is found in the new container by equality, expanded and selected
        // again.
        if (selected != null) {
            tree.expandItem(selected);
            tree.select(selected);
        }
    }

    /**
     * Expands id and all its ancestors, root first; used for the roots on a fresh load and for a
     * changed listener's item.
     */
    private void expandPath(Object id) {
        List<Object> nodes = new ArrayList<>();
        nodes.add(id);
        Object parent = tree.getParent(id);
        while (parent != null) {
            nodes.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(nodes);
        for (Object node : nodes) {
            tree.expandItem(node);
        }
    }

    /**
     * Yields only the TreeNode ids, that is package nodes, never listener items, as a lazy
     * filtered view.
     */
    private Iterable<TreeNode> listenerNodes() {
        return Iterables.filter(tree.getItemIds(), TreeNode.class);
    }

    /**
     * Edit needs a listener item that is still in the model and is not the instance already open
     * in the designer; Remove also needs write mode. Source is enabled for any listener item, or,
     * with nothing selected, when the designer shows a listener with no unsaved changes.
     */
    final void updateButtons() {
        Object selected = tree.getValue();
        boolean canOpen = canOpenInDesigner(selected);
        editButton.setEnabled(canOpen);
        removeButton.setEnabled(!app.isReadOnlyMode() && canOpen);
        sourceButton.setEnabled(!app.isReadOnlyMode() &&
                (selected instanceof ListenerTreeItem || (selected == null && getSelectedEntity(true) != null)));
    }

    @Nullable
    private EntityListener getSelectedEntity(boolean onlySaved) {
        Page currentPage = viewManager.getPage();
        if (currentPage != null && currentPage instanceof EntityListenerDesignPage) {
            if (onlySaved && !((EntityListenerDesignPage) currentPage).notChanged()) {
                return null;
            }
            return ((EntityListenerDesignPage) currentPage).getListener();
        }
        return null;
    }

    /**
     * The listener must still resolve by fqn in the model, and the designer must not already hold
     * that same instance; the check compares references, not equals.
     */
    boolean canOpenInDesigner(Object selected) {
        boolean canOpen = false;
        if (selected != null && selected instanceof ListenerTreeItem) {
            // Must be read after currentView is updated; pageChanged assigns it before calling
            // updateButtons.
            canOpen = model.getEntityListener(((ListenerTreeItem) selected).getEntity().getFqn()) != null &&
                    (!(currentView instanceof EntityListenerDesignPage) ||
                            ((EntityListenerDesignPage) currentView).getListener() != ((ListenerTreeItem) selected).getEntity());
        }
        return canOpen;
    }

    /**
     * Add starts enabled; the other three start disabled until updateButtons enables them for a
     * suitable selection.
     */
    private Layout createButtonPanel() {
        HorizontalLayout panel = new HorizontalLayout();
        panel.addStyleName("navigator-buttons-panel");

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        addButton.setIcon(StudioMoon.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new AddButtonListener(this));
        panel.addComponent(addButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        editButton.setIcon(StudioMoon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditButtonListener(this));
        panel.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        removeButton.setIcon(StudioMoon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveButtonListener(this));
        panel.addComponent(removeButton);

        sourceButton = new StudioButton(messages.getMessage(MessageKeys.SOURCE));
        sourceButton.setEnabled(!app.isReadOnlyMode());
        sourceButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        sourceButton.setIcon(FontAwesome.GEARS);
        sourceButton.setEnabled(false);
        sourceButton.addClickListener(new ShowSourceButtonListener(this));
        panel.addComponent(sourceButton);

        return panel;
    }

    /**
     * A listener item opens its source at the path the Core module gives for its reference. With
     * no selection it falls back to the listener in the designer, but only when that listener has
     * no unsaved edits. A package node opens nothing.
     */
    void showInSource(Object selected) {
        if (selected instanceof ListenerTreeItem) {
            EntityListener entity = ((ListenerTreeItem) selected).getEntity();
            navigator.open(modelRoot.getReferencePath(entity.getReference()), 0);
        } else {
            EntityListener entity = getSelectedEntity(true);
            if (selected == null && entity != null) {
                navigator.open(modelRoot.getReferencePath(entity.getReference()), 0);
            }
        }
    }

    /**
     * Uses the usage list as the dialog text when entities use the listener, otherwise the plain
     * confirm text. In both cases RemoveConfirmCallback removes the listener if the dialog closes
     * with ok.
     */
    void confirmRemove(Object selected) {
        if (selected instanceof ListenerTreeItem) {
            EntityListener entity = ((ListenerTreeItem) selected).getEntity();
            String usageMessage = listenerUsageMessage(entity);

            String confirmText = usageMessage != null ? usageMessage :
                    messages.getMessage("EntityListenersNavigatorContent.removeConfirm", entity.getClassName());
            app.showConfirmDialog(confirmText, new RemoveConfirmCallback(this, entity));
        }
    }

    /**
     * Refreshes the original listener's entity usages before copying, so the copy takes them over;
     * the original is updated too. Example: Foo in namespace ns becomes class FooCopy with bean
     * name ns_FooCopy when that name is free.
     */
    final void copyListener(Object selected) {
        if (selected instanceof ListenerTreeItem) {
            EntityListener listener = ((ListenerTreeItem) selected).getEntity();
            listener.setUseForEntities(ListenerDesignHelper.getListenerUsages(model, listener));

            EntityListener copy = new EntityListener().copyFrom(listener);
            String copyName = nextCopyName(listener.getClassName());
            copy.setClassName(copyName);
            copy.setBeanName(model.getNamespace() + "_" + copyName);

            EntityListenerDesignPage designer = app.getBean(EntityListenerDesignPage.class);
            // Opened as new and marked as opened from the context menu, so the copy is unsaved work
            // until stored from the designer.
            designer.setListener(copy, true);
            designer.setOpenedFromContextMenu(true);
            viewManager.openPage(designer);
        }
    }

    /**
     * Tries nameCopy, then nameCopy1, nameCopy2 and so on. Example: with FooCopy and FooCopy1
     * taken, the post-increment gives FooCopy1 first and then returns FooCopy2.
     */
    private String nextCopyName(String name) {
        String copyName = name + "Copy";
        int i = 1;
        while (nameExists(copyName)) {
            copyName = name + "Copy" + i++;
        }
        return copyName;
    }

    /**
     * Exact, case-sensitive match on class name across all packages; the package is not compared.
     */
    private boolean nameExists(String name) {
        for (EntityListener listener : model.getEntityListeners()) {
            if (name.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private String listenerUsageMessage(EntityListener entity) {
        LinkedHashSet<Entity> usages = ListenerDesignHelper.getListenerUsages(model, entity);
        if (!usages.isEmpty()) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Entity e : usages) {
                sb.append("<li>").append(e.toString()).append("</li>");
            }
            sb.append("</ul>");
            return messages.getMessage("EntityListenersNavigatorContent.cannotRemoveListener", sb.toString());
        }
        return null;
    }

    void removeListener(EntityListener entity) {
        // Built before the list is changed and posted afterwards with postIfChanged. A post whose
        // changes include entityListeners makes onEntityListenerChanged rebuild the tree.
        ProjectChangeEvent action = new ProjectChangeEvent(model, this);
        model.getEntityListeners().remove(entity);
        eventBus.post(new EntityListenerRemoveEvent(entity, this));
        action.postIfChanged(eventBus);
        // Records the removal as a commit entry, using the listener's fqn.
        eventBus.post(new NewCommitEvent(messages.getMessage("LocalHistory.removeObject", "entity listener", entity.getFqn())));
    }

    /**
     * For a new listener the package comes from the selection: a package node's full name, a
     * listener's package, or an empty string with no selection. For editing, only a listener item
     * yields an entity; otherwise entity stays null and showDesigner does nothing.
     */
    public void openDesigner(boolean isNew, Object item) {
        EntityListener entity = null;
        if (isNew) {
            if (item instanceof TreeNode) {
                TreeNode node = (TreeNode) item;
                entity = entityListenerService.create(node.getFullName());
            } else if (item instanceof ListenerTreeItem) {
                EntityListener ownerEntity = ((ListenerTreeItem) item).getEntity();
                entity = entityListenerService.create(ownerEntity.getPackageName());
            } else {
                entity = entityListenerService.create("");
            }
        } else {
            if (item instanceof ListenerTreeItem) {
                entity = ((ListenerTreeItem) item).getEntity();
            }
        }
        showDesigner(entity, isNew);
    }

    /**
     * Existing listeners are loaded through the service before the designer gets them, while new
     * ones are passed as created; a null entity opens nothing.
     */
    public void showDesigner(EntityListener entity, boolean isNew) {
        if (entity != null) {
            if (!isNew) {
                entityListenerService.load(entity);
            }

            EntityListenerDesignPage designer = app.getBean(EntityListenerDesignPage.class);
            designer.setListener(entity, isNew);
            viewManager.openPage(designer);
        }
    }

    @Override
    public void pageChanged(@Nullable Page oldView, @Nullable Page newView) {
        // Set first, because updateButtons goes through canOpenInDesigner, which reads
        // currentView.
        currentView = newView;
        if (oldView instanceof EntityListenerDesignPage || newView instanceof EntityListenerDesignPage) {
            updateButtons();
        }
        if (oldView instanceof EntityListenerDesignPage) {
            // Leaving the designer repaints the tree, so the style generator runs again and drops
            // the opened-in-designer style.
            tree.markAsDirty();
        }
    }

    @Subscribe
    public void onViewEvent(ApplyNotificationEvent event) {
        // After the designer applies changes the buttons are recomputed, for example because
        // Source depends on whether the open listener is saved.
        if (event.getPage() instanceof EntityListenerDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onEntityListenerChanged(ProjectChangeEvent event) {
        // Only changes to the entityListeners property rebuild the tree; the rebuild runs through
        // app.accessSynchronously.
        if (event.getChanges().isChanged("entityListeners")) {
            app.accessSynchronously(new TreeReloadRunnable(this));
        }
    }

    @Subscribe
    public void onModelRefresh(EntitiesLoadedEvent event) {
        // Every entities-loaded event rebuilds the tree, whatever it changed.
        app.accessSynchronously(new TreeRefreshRunnable(this));
    }

    /**
     * Expands the listener's ancestors and then selects it; setting the value fires the selection
     * listener, which updates the buttons.
     */
    public void selectEntity(EntityListener entity) {
        Object item = findNode(entity);

        TreeExpander.expandWithParents(tree, item);
        tree.setValue(item);
    }

    @Nullable
    private Object findNode(EntityListener listener) {
        for (Object item : tree.getItemIds()) {
            if (item instanceof ListenerTreeItem && ((ListenerTreeItem) item).getEntity().equals(listener)) {
                return item;
            }
        }
        return null;
    }

    @Subscribe
    public void onEntityChanged(EntityListenerChangeEvent event) {
        Object item = findNode(event.getObject());
        if (item != null) {
            expandPath(item);
        }
    }

}
