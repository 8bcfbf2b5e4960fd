package com.telsaria.studio.ui.enums;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.enums.EnumStorage;
import com.telsaria.studio.backend.lookup.EntityLookup;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.StructureChangedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.MessageWindow;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.events.ViewEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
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

/**
 * Navigator panel showing the project's enums as a package tree, with add, edit, remove and
 * details buttons. Page changes and event bus events keep the buttons and the tree current.
 */
public class EnumsNavigator extends VerticalLayout implements PageChangeListener {

    protected Project project;
    protected final App app;
    private PageNavigator pageNavigator;
    Messages messages;
    private FileOpener fileOpener;
    private EventEngine eventBus;
    private EnumStorage enumStorage;
    protected Tree tree;
    protected Button editButton;
    protected Button removeButton;
    protected Button detailsButton;
    protected PageView currentPage;
    private Module module;

    /**
     * Created once and kept, because EnumActionHandler tells actions apart by equals against these
     * same instances.
     */
    final Action editAction;
    final Action copyAction;
    final Action removeAction;
    final Action detailsAction;
    private EntityLookup entityLookup;

    public EnumsNavigator(Project project,
                          App app,
                          PageNavigator pageNavigator,
                          Messages messages,
                          FileOpener fileOpener,
                          EventEngine eventBus,
                          EnumStorage enumStorage,
                          EntityLookup entityLookup) {
        this.project = project;
        this.app = app;
        this.pageNavigator = pageNavigator;
        this.messages = messages;
        this.fileOpener = fileOpener;
        this.eventBus = eventBus;
        this.enumStorage = enumStorage;
        this.entityLookup = entityLookup;
        module = project.getBean(CoreDependencies.class);

        pageNavigator.addListener(this);

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));

        setSpacing(true);

        addComponent(createButtons());

        editAction = new Action(messages.getCaption(MessageKeys.EDIT));
        copyAction = new Action(messages.getCaption(MessageKeys.COPY));
        removeAction = new Action(messages.getCaption(MessageKeys.REMOVE));
        detailsAction = new Action(messages.getCaption(MessageKeys.DETAILS));

        tree = new Tree();
        tree.setSizeFull();
        tree.setImmediate(true);
        tree.setItemStyleGenerator(new EnumStyleGenerator(this));
        initListeners();

        StudioPanel treePanel = new StudioPanel();
        treePanel.setStyleName("light");
        treePanel.setSizeFull();
        treePanel.addComponent(tree);

        addComponent(treePanel);
        setExpandRatio(treePanel, 1);

        // Registered last, so bus handlers that touch the tree never run before it exists.
        eventBus.register(this);
    }

    private void initListeners() {
        tree.addValueChangeListener(new EnumSelectionListener(this));
        tree.addItemClickListener(new EnumItemClickListener(this));
        tree.addActionHandler(new EnumActionHandler(this));
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onStructureChanged(StructureChangedEvent event) {
        // The refresh goes through app.accessSynchronously instead of running directly in the bus
        // handler.
        app.accessSynchronously(new RefreshOnEvent(this));
    }

    /**
     * Rebuilds the tree from the project and keeps the expanded nodes and the selection. Old enum
     * leaves still match the new ones, because EnumItem equality goes by the enum.
     */
    final void refresh() {
        List<Object> expanded = new ArrayList<>();
        if (tree.getContainerDataSource() != null) {
            for (Object id : tree.getContainerDataSource().getItemIds()) {
                if (tree.isExpanded(id))
                    expanded.add(id);
            }
        }
        Object selected = tree.getValue();
        // Taken before the container swap. EnumContainer.getItemIds builds a new set on each call,
        // so this view keeps the old package nodes.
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
                // Parents were gathered from leaf to root and are reversed so expansion starts at
                // the root.
                Collections.reverse(parents);
                for (Object it : parents) {
                    tree.expandItem(it);
                }
            }

            // nodes that did not exist before are shown expanded
            for (Object newTreeNode : getEnumItems()) {
                if (!Iterables.contains(oldItems, newTreeNode)) {
                    tree.expandItem(newTreeNode);
                }
            }
        } else {
            // Nothing was expanded before, e.g. on first load, so every root is expanded.
            for (Object item : tree.rootItemIds()) {
                expandWithParents(item);
            }
        }

        // The old selection is matched in the new container by equality, then expanded and
        // selected again.
        if (selected != null) {
            tree.expandItem(selected);
            tree.select(selected);
        }
    }

    /**
     * Only package nodes; enum leaves are filtered out.
     */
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
    public void onPageChange(@Nullable PageView oldPage, @Nullable PageView newPage) {
        currentPage = newPage;

        // Button state depends on whether the editor is shown, so it is recomputed when entering
        // or leaving the editor.
        if (oldPage instanceof EditorPanel || newPage instanceof EditorPanel) {
            updateButtons();
        }
        if (oldPage instanceof EditorPanel) {
            // Repaints the tree so the style generator drops the opened-in-designer style of the
            // enum just closed.
            tree.markAsDirty();
        }
    }

    /**
     * Only enum leaves can be removed; package nodes and null are ignored. Removal happens only
     * after the user confirms.
     */
    void confirmRemove(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            final EnumDefinition enumDefinition = ((EnumItem) treeItemId).getEnum();
            app.showConfirmDialog(messages.format("EnumsNavigatorContent.removeConfirm", new Object[]{enumDefinition.getClassName()}),
                    new RemoveConfirmListener(this, enumDefinition));
        }
    }

    void removeEnum(EnumDefinition enumDefinition) {
        // Removal is refused while any entity attribute uses this enum. The distinct entity names
        // are shown sorted instead.
        List<String> usedIn = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (Attribute attribute : entity.getAllAttributes()) {
                if (attribute.isEnum()) {
                    // Matched by class name only.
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

        // Posted before the enum leaves the project list.
        eventBus.post(new EnumRemovedEvent(enumDefinition, this));

        // The history action is created before the enums list changes and is committed after it.
        EntityListenerHistoryAction historyAction = new EntityListenerHistoryAction(project, this);

        project.getEnums().remove(enumDefinition);

        historyAction.commit(eventBus);

        eventBus.post(new HistoryEvent(messages.format("LocalHistory.removeObject", new Object[]{"enum", enumDefinition.getFqn()})));
    }

    /**
     * The copy gets a free name and opens as a new enum, so it is not saved before editing.
     */
    void copyEnum(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            final EnumDefinition oldEnum = ((EnumItem) treeItemId).getEnum();
            final EnumDefinition newEnum = new EnumDefinition().copyFrom(oldEnum);
            newEnum.setClassName(generateCopyName(oldEnum.getClassName()));
            openEnum(newEnum, true);
        }
    }

    /**
     * E.g. "Status" gives "StatusCopy", or, if that is taken, "StatusCopy1", "StatusCopy2" and so
     * on. Only enum class names are checked, whatever the package.
     */
    private String generateCopyName(String baseName) {
        String name = baseName + "Copy";
        int i = 1;
        while (isNameTaken(name)) {
            name = baseName + "Copy" + i++;
        }

        return name;
    }

    private boolean isNameTaken(String name) {
        for (EnumDefinition enumDefinition : project.getEnums()) {
            if (name.equals(enumDefinition.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private Layout createButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.addStyleName("navigator-buttons-panel");

        Button addButton = new StudioButton(messages.getCaption(MessageKeys.ADD));
        addButton.addStyleName("borderless");
        addButton.setIcon(ButtonIcons.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new AddButtonListener(this));
        buttonsPanel.addComponent(addButton);

        editButton = new StudioButton(messages.getCaption(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcons.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditButtonListener(this));
        buttonsPanel.addComponent(editButton);

        removeButton = new StudioButton(messages.getCaption(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(ButtonIcons.REMOVE);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveButtonListener(this));
        buttonsPanel.addComponent(removeButton);

        detailsButton = new StudioButton(messages.getCaption(MessageKeys.DETAILS));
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
     * unless the editor is busy. A package node does nothing.
     */
    final void showDetails(Object treeItemId) {
        if (treeItemId instanceof EnumItem) {
            EnumDefinition enumDefinition = ((EnumItem) treeItemId).getEnum();
            fileOpener.open(module.resolve(enumDefinition.getReference()), 0);
        } else {
            EnumDefinition enumDefinition = getSelectedEnum(true);
            if (treeItemId == null && enumDefinition != null) {
                fileOpener.open(module.resolve(enumDefinition.getReference()), 0);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onViewEvent(ViewEvent viewEvent) {
        if (viewEvent.getView() instanceof EditorPanel) {
            updateButtons();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEntityChanged(EntityChangeEvent event) {
        // Only class or package name changes can rename or move tree nodes.
        if (event.getChanges().contains("className") || event.getChanges().contains("packageName")) {
            app.accessSynchronously(new RefreshOnNameChange(this));
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEnumsHistory(EntityListenerHistoryAction action) {
        // Refresh only when the enums list itself changed.
        if (action.getChanges().contains("enums")) {
            app.accessSynchronously(new RefreshOnEnumsChange(this));
        }
    }

    /**
     * Null is ignored, which covers edit requests on non-enum ids. Existing enums go through
     * enumStorage.save before binding; new ones do not.
     */
    public void openEnum(EnumDefinition enumDefinition, boolean newEnum) {
        if (enumDefinition != null) {
            if (!newEnum) {
                enumStorage.save(enumDefinition);
            }
            EditorPanel editor = app.getBean(EditorPanel.class);
            editor.bindEnum(enumDefinition, newEnum);
            pageNavigator.showPage(editor);
        }
    }

    /**
     * For a new enum the package comes from the selection: a package node gives its full name, an
     * enum leaf gives its package, and anything else gives the empty package name. Editing needs
     * an enum leaf.
     */
    public void openEditor(boolean newEnum, Object treeItemId) {
        EnumDefinition enumDefinition = null;
        if (newEnum) {
            if (treeItemId instanceof TreeNode) {
                EnumContainer container = (EnumContainer) tree.getContainerDataSource();
                final TreeNode<EnumDefinition> parent = (TreeNode<EnumDefinition>) treeItemId;

                enumDefinition = enumStorage.create(parent.getFullName());
            } else if (treeItemId instanceof EnumItem) {
                EnumDefinition selected = ((EnumItem) treeItemId).getEnum();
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
     * enum is open in an editor that is not busy.
     */
    final void updateButtons() {
        Object selectedItem = tree.getValue();
        boolean openable = isOpenable(selectedItem);
        editButton.setEnabled(openable);
        removeButton.setEnabled(!app.isReadOnlyMode() && openable);
        detailsButton.setEnabled(!app.isReadOnlyMode() &&
                (selectedItem instanceof EnumItem ||
                        (selectedItem == null && getSelectedEnum(true) != null)));
    }

    @Nullable
    private EnumDefinition getSelectedEnum(boolean checkBusy) {
        PageView view = pageNavigator.getCurrentPage();

        if (view != null && view instanceof EditorPanel) {
            if (checkBusy && ((EditorPanel) view).isBusy())
                return null;
            return ((EditorPanel) view).getEnum();
        }

        return null;
    }

    /**
     * True only for an enum leaf whose enum still exists in the project by FQN and is not the
     * instance open in the designer.
     */
    final boolean isOpenable(Object treeItemId) {
        boolean openable = false;

        if (treeItemId != null && treeItemId instanceof EnumItem) {
            if (project.findEnum(((EnumItem) treeItemId).getEnum().getFqn()) != null) {

                // an enum already opened in the designer cannot be opened again
                openable = !(currentPage instanceof EditorPanel &&
                        ((EditorPanel) currentPage).getEnum() == ((EnumItem) treeItemId).getEnum());
            }
        }
        return openable;
    }

    public void selectEnum(EnumDefinition enumDefinition) {
        // Null when the enum is not in the tree, e.g. when EditingSupportFilter excludes it.
        Object item = findItem(enumDefinition);
        TreeExpander.expandWithParents(tree, item);
        tree.setValue(item);
    }

    @Nullable
    private Object findItem(EnumDefinition enumDefinition) {
        // Linear scan by equals; each getItemIds call walks the whole tree.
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
