/*
 * Side panel that shows the project's enums as a package tree, with add, edit, remove and details
 * buttons and a context menu. It owns the Tree, the four shared Action instances and the current
 * page, and the helper listeners in this package read these back through package-private fields.
 * The tree's data is a fresh EnumContainer built by refresh. Refresh runs through
 * app.accessSynchronously when the event bus reports loaded enums, a renamed class or package, or
 * a change to the project's enum list. Editing goes through openEditor and openEnum into an
 * EnumDesignPage, and pageChanged keeps currentPage up to date for the button, style and
 * isOpenable checks.
 */
package com.telsaria.studio.ui.enums;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EnumRemoveEvent;
import com.telsaria.studio.common.events.EnumsLoadedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.MessageWindow;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.event.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class EnumsNavigator extends VerticalLayout implements PageContainer.Listener {

    protected Project project;
    protected final App app;
    private PageContainer pageNavigator;
    Messages messages;
    private IdeIntegration fileOpener;
    private EventEngine eventBus;
    private EnumLoader enumStorage;
    protected Tree tree;
    protected Button editButton;
    protected Button removeButton;
    protected Button detailsButton;
    /**
     * Last page reported by pageChanged; leaf enums are compared with it by reference to find the
     * one open in the designer.
     */
    protected Page currentPage;
    /**
     * Global module, used by showDetails to turn an enum reference into a file path.
     */
    private Module module;

    /**
     * Shared action instances: EnumActionHandler builds its menus from them and tells them apart
     * with equals in handleAction.
     */
    final Action editAction;
    final Action copyAction;
    final Action removeAction;
    final Action detailsAction;

    public EnumsNavigator(Project project,
                          App app,
                          PageContainer pageNavigator,
                          Messages messages,
                          IdeIntegration fileOpener,
                          EventEngine eventBus,
                          EnumLoader enumStorage) {
        this.project = project;
        this.app = app;
        this.pageNavigator = pageNavigator;
        this.messages = messages;
        this.fileOpener = fileOpener;
        this.eventBus = eventBus;
        this.enumStorage = enumStorage;
        module = project.getModule(Module.Global.class);

        pageNavigator.addListener(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));

        setSpacing(true);

        addComponent(createButtons());

        editAction = new Action(messages.get(MessageKeys.EDIT));
        copyAction = new Action(messages.get(MessageKeys.COPY));
        removeAction = new Action(messages.get(MessageKeys.REMOVE));
        detailsAction = new Action(messages.get(MessageKeys.DETAILS));

        tree = new Tree();
        tree.setSizeFull();
        tree.setImmediate(true);
        tree.setItemStyleGenerator(new EnumStyleGenerator(this));
        // Nothing here sets a data source; the tree gets its first container from refresh, which
        // only the bus subscribers below start.
        initListeners();

        StudioPanel treePanel = new StudioPanel();
        treePanel.setStyleName("light");
        treePanel.setSizeFull();
        treePanel.addComponent(tree);

        addComponent(treePanel);
        setExpandRatio(treePanel, 1);

        eventBus.register(this);
    }

    private void initListeners() {
        tree.addValueChangeListener(new EnumSelectionListener(this));
        tree.addItemClickListener(new EnumItemClickListener(this));
        tree.addActionHandler(new EnumActionHandler(this));
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onStructureChanged(EnumsLoadedEvent event) {
        // Like the other subscribers, this passes refresh to app.accessSynchronously as a Runnable
        // instead of touching the tree directly in the bus callback.
        app.accessSynchronously(new RefreshOnEvent(this));
    }

    /**
     * Rebuilds the tree from the project while keeping the user's view. It records the expanded
     * ids, the selection and the old package nodes, swaps in a new EnumContainer, and then
     * re-expands. Restoring needs the new ids to equal the old ones; EnumItems meet this because
     * they compare by their enum. When nothing was expanded, every root is expanded instead.
     */
    final void refresh() {
        List<Object> expanded = new ArrayList<>();
        // Null on the first refresh, before any container has been set.
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id))
                    expanded.add(id);
            }
        }
        Object selected = tree.getValue();
        // The filter is lazy, but it wraps the id set the old container returned here, so it still
        // lists the old packages after the swap below.
        Iterable<TreeNode> oldItems = getEnumItems();

        EnumContainer container = new EnumContainer(project);
        tree.setContainerDataSource(container);

        if (!expanded.isEmpty()) {
            // restore the previously expanded nodes together with their parents
            for (Object id : expanded) {
                List<Object> parents = new ArrayList<>();
                parents.add(id);
                Object parent = tree.getParent(id);
                while (parent != null) {
                    parents.add(parent);
                    parent = tree.getParent(parent);
                }
                // The chain was collected from the saved id upward, so it is reversed to expand
                // from the root down.
                Collections.reverse(parents);
                for (Object it : parents) {
                    tree.expandItem(it);
                }
            }

            // nodes that did not exist before are shown expanded
            for (Object newTreeNode : getEnumItems()) {
                // Example: with old packages a and a.b, and new packages a, a.b and a.c, only a.c
                // is expanded here.
                if (!Iterables.contains(oldItems, newTreeNode)) {
                    tree.expandItem(newTreeNode);
                }
            }
        } else {
            for (Object item : tree.rootItemIds()) {
                // A root has no parent, so this simply expands each root once.
                expandWithParents(item);
            }
        }

        if (selected != null) {
            tree.expandItem(selected);
            tree.select(selected);
        }
    }

    private Iterable<TreeNode> getEnumItems() {
        return Iterables.filter(tree.getItemIds(), TreeNode.class);
    }

    private void expandWithParents(Object id) {
        List<Object> parents = new ArrayList<>();
        parents.add(id);
        Object parent = tree.getParent(id);
        while (parent != null) {
            parents.add(parent);
            parent = tree.getParent(parent);
        }
        Collections.reverse(parents);
        for (Object item : parents) {
            tree.expandItem(item);
        }
    }

    @Override
    public void pageChanged(@Nullable Page oldPage, @Nullable Page newPage) {
        // Stored first, because updateButtons and isOpenable read currentPage.
        currentPage = newPage;

        // Buttons are updated only when the designer is entered or left, because only then can the
        // opened-enum check change.
        if (oldPage instanceof EnumDesignPage || newPage instanceof EnumDesignPage) {
            updateButtons();
        }
        if (oldPage instanceof EnumDesignPage) {
            tree.markAsDirty();
        }
    }

    /**
     * Null and package nodes are ignored. For a leaf, a confirm dialog naming the class is shown,
     * and removal happens later through RemoveConfirmListener.
     */
    void confirmRemove(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            final Enum enumDefinition = ((EnumItem) treeItemId).getEnum();
            app.showConfirmDialog(messages.format("EnumsNavigatorContent.removeConfirm", new Object[]{enumDefinition.getClassName()}),
                    new RemoveConfirmListener(this, enumDefinition));
        }
    }

    /**
     * Refuses removal while any entity attribute of enum type uses this class name, and lists each
     * such entity once, sorted. Otherwise it posts EnumRemoveEvent, removes the enum from the
     * project between creating a ProjectChangeEvent and calling postIfChanged, and posts a history
     * commit.
     */
    void removeEnum(Enum enumDefinition) {
        List<String> usedIn = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAllAttributes()) {
                if (attribute.isEnum()) {
                    // Attributes are matched by class name only, not by package, and an entity is
                    // listed once even when several of its attributes match.
                    if (attribute.getType().getClassName().equals(enumDefinition.getClassName())
                            && !usedIn.contains(entity.toString())) {
                        usedIn.add(entity.toString());
                    }
                }
            }
        }

        if (!usedIn.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(messages.getMessage("EnumNavigatorContent.cannotRemoveEnum.usedInAttribute"))
                    .append("\n");
            Collections.sort(usedIn);
            for (String it : usedIn) {
                sb.append(it).append("\n");
            }

            MessageWindow.show(messages,
                    messages.getMessage("EnumNavigatorContent.cannotRemoveEnumTitle"),
                    sb.toString());
            return;
        }

        // EnumRemoveEvent goes out while the enum is still in the project's list.
        eventBus.post(new EnumRemoveEvent(enumDefinition, this));

        ProjectChangeEvent historyAction = new ProjectChangeEvent(project, this);

        project.getEnums().remove(enumDefinition);

        // If this event reports an "enums" change, this navigator's own onEnumsHistory picks it up
        // and refreshes the tree.
        historyAction.postIfChanged(eventBus);

        eventBus.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"enum", enumDefinition.getFqn()})));
    }

    /**
     * Copies a leaf's enum into a new Enum with an unused class name and opens it as new; this
     * method does not add it to the project.
     */
    void copyEnum(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            final Enum oldEnum = ((EnumItem) treeItemId).getEnum();
            final Enum newEnum = new Enum().copyFrom(oldEnum);
            newEnum.setClassName(generateCopyName(oldEnum.getClassName()));
            openEnum(newEnum, true);
        }
    }

    /**
     * Tries base plus "Copy", then Copy1, Copy2 and so on. Example: if Status, StatusCopy and
     * StatusCopy1 are taken, StatusCopy fails, StatusCopy1 fails, and StatusCopy2 is returned.
     */
    private String generateCopyName(String baseName) {
        String name = baseName + "Copy";
        int i = 1;
        while (isNameTaken(name)) {
            name = baseName + "Copy" + i++;
        }

        return name;
    }

    /**
     * Compares simple class names across all packages, so a copy avoids any enum of the same name
     * regardless of its package.
     */
    private boolean isNameTaken(String name) {
        for (Enum enumDefinition : project.getEnums()) {
            if (name.equals(enumDefinition.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Add stays enabled; edit, remove and details start disabled and are switched later by
     * updateButtons.
     */
    private Layout createButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.addStyleName("navigator-buttons-panel");

        Button addButton = new StudioButton(messages.get(MessageKeys.ADD));
        addButton.addStyleName("borderless");
        addButton.setIcon(StudioMoon.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new AddButtonListener(this));
        buttonsPanel.addComponent(addButton);

        editButton = new StudioButton(messages.get(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioMoon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditButtonListener(this));
        buttonsPanel.addComponent(editButton);

        removeButton = new StudioButton(messages.get(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioMoon.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveButtonListener(this));
        buttonsPanel.addComponent(removeButton);

        detailsButton = new StudioButton(messages.get(MessageKeys.DETAILS));
        detailsButton.setEnabled(!app.isReadOnlyMode());
        detailsButton.addStyleName("borderless");
        detailsButton.setIcon(FontAwesome.GEARS);
        detailsButton.setEnabled(false);
        detailsButton.addClickListener(new DetailsButtonListener(this));
        buttonsPanel.addComponent(detailsButton);

        return buttonsPanel;
    }

    /**
     * An enum leaf opens its own file. With no selection, the enum of the open editor is used
     * unless that enum is new and not yet saved. A package node does nothing.
     */
    final void showDetails(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            Enum enumDefinition = ((EnumItem) treeItemId).getEnum();
            fileOpener.open(module.getReferencePath(enumDefinition.getReference()), 0);
        } else {
            Enum enumDefinition = getSelectedEnum(true);
            if (treeItemId == null && enumDefinition != null) {
                fileOpener.open(module.getReferencePath(enumDefinition.getReference()), 0);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onViewEvent(ApplyNotificationEvent viewEvent) {
        if (viewEvent.getPage() instanceof EnumDesignPage) {
            updateButtons();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEntityChanged(EntityChangeEvent event) {
        // Only the names of changed properties are checked, not which entity changed, so any class
        // or package rename rebuilds the whole tree.
        if (event.getChanges().isChanged("className") || event.getChanges().isChanged("packageName")) {
            app.accessSynchronously(new RefreshOnNameChange(this));
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEnumsHistory(ProjectChangeEvent action) {
        // Also fires for the event that removeEnum posts after taking an enum out of the list.
        if (action.getChanges().isChanged("enums")) {
            app.accessSynchronously(new RefreshOnEnumsChange(this));
        }
    }

    /**
     * Null is ignored, which covers edit requests on non-enum ids. Existing enums go through
     * enumStorage.load before binding; new ones do not.
     */
    public void openEnum(Enum enumDefinition, boolean newEnum) {
        if (enumDefinition != null) {
            if (!newEnum) {
                enumStorage.load(enumDefinition);
            }
            EnumDesignPage editor = app.getBean(EnumDesignPage.class);
            editor.setEnum(enumDefinition, newEnum);
            pageNavigator.openPage(editor);
        }
    }

    /**
     * For a new enum the package comes from the selection: a package node gives its full name, a
     * leaf gives its enum's package name, and anything else gives the empty package. For an
     * existing enum only a leaf yields an enum; every other id leaves it null, which openEnum
     * ignores.
     */
    public void openEditor(boolean newEnum, Object treeItemId) {
        Enum enumDefinition = null;
        if (newEnum) {
            if (treeItemId instanceof TreeNode) {
                EnumContainer container = (EnumContainer) tree.getContainerDataSource();
                final TreeNode<Enum> parent = (TreeNode<Enum>) treeItemId;

                enumDefinition = enumStorage.create(parent.getFullName());
            } else if (treeItemId instanceof EnumItem) {
                Enum selected = ((EnumItem) treeItemId).getEnum();
                enumDefinition = enumStorage.create(selected.getPackageName());
            } else {
                enumDefinition = enumStorage.create("");
            }
        } else {
            if (treeItemId instanceof EnumItem) {
                enumDefinition = ((EnumItem) treeItemId).getEnum();
            }
        }

        openEnum(enumDefinition, newEnum);
    }

    /**
     * Remove and details stay disabled in debug mode. Details also works with no selection when an
     * enum that is not new is open in the editor.
     */
    final void updateButtons() {
        Object selectedItem = tree.getValue();
        // Edit and remove share one result: a leaf whose enum is still in the project and is not
        // the one open in the designer.
        boolean openable = isOpenable(selectedItem);
        editButton.setEnabled(openable);
        removeButton.setEnabled(!app.isReadOnlyMode() && openable);
        detailsButton.setEnabled(!app.isReadOnlyMode() &&
                (selectedItem instanceof EnumItem ||
                        (selectedItem == null && getSelectedEnum(true) != null)));
    }

    @Nullable
    private Enum getSelectedEnum(boolean checkBusy) {
        Page view = pageNavigator.getPage();

        if (view != null && view instanceof EnumDesignPage) {
            if (checkBusy && ((EnumDesignPage) view).isNew())
                return null;
            return ((EnumDesignPage) view).getEnum();
        }

        return null;
    }

    /**
     * Gives false for null and for package nodes. A leaf is openable only when the project still
     * finds its enum by fully qualified name.
     */
    final boolean isOpenable(Object treeItemId) {
        boolean openable = false;

        if (treeItemId != null && treeItemId instanceof EnumItem) {
            // A leaf whose enum has left the project, which can happen until the next refresh
            // replaces the container, is not openable.
            if (project.getEnum(((EnumItem) treeItemId).getEnum().getFqn()) != null) {

                // an enum already opened in the designer cannot be opened again
                openable = !(currentPage instanceof EnumDesignPage &&
                        ((EnumDesignPage) currentPage).getEnum() == ((EnumItem) treeItemId).getEnum());
            }
        }
        return openable;
    }

    /**
     * If no leaf holds the enum, findItem returns null and that null is passed on to TreeExpander
     * and to the tree.
     */
    public void selectEnum(Enum enumDefinition) {
        Object item = findItem(enumDefinition);
        TreeExpander.expandWithParents(tree, item);
        tree.setValue(item);
    }

    @Nullable
    private Object findItem(Enum enumDefinition) {
        // Linear scan over all ids that skips packages and matches leaves with Enum.equals.
        for (Object item : tree.getItemIds()) {
            if (item instanceof EnumItem) {
                if (((EnumItem) item).getEnum().equals(enumDefinition)) {
                    return item;
                }
            }
        }

        return null;
    }
}
