/*
 * Base dialog for editing a list of rows in a Table backed by a MovableItemIndexedContainer whose
 * item ids are Integers. The Add button and the Ctrl+\ shortcut both go through addNewItem, then
 * through selectNewItem when the selectNewItem flag is set; removeItems deletes the selected rows.
 * Rows can be reordered by dragging within the same table: RelativeCriterion decides which drops
 * are allowed and the drop handler moves the dragged row to the computed index. Sorting is turned
 * off so the displayed order is the container order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
import com.vaadin.data.Item;
import com.vaadin.event.Action;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractTabularEditor extends AbstractEditor
        implements NewItemShortcutHandler {

    protected Table table;
    protected MovableItemIndexedContainer container;
    /**
     * When true, a row added by the button or the shortcut is also selected and scrolled into
     * view.
     */
    protected boolean selectNewItem = false;

    /**
     * Id of the generated column whose cells are built by ActionsColumnGenerator.
     */
    public static final String ACTIONS = "_ACTIONS_";

    public AbstractTabularEditor(App app, String tabTitle) {
        super(app, tabTitle);
        DebugIdHelper.setDebugId(table, "ABSTRACT_TABULAR_EDITOR_TABLE");
        DebugIdHelper.setDebugId(getOkButton(), "ABSTRACT_TABULAR_EDITOR_BTN");

        setStyleName("abstract-tabular-editor");

        initDropHandler();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        // With sorting off, header clicks cannot reorder rows, so the order set by dragging and
        // inserting stays visible.
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());
        contentLayout.addComponent(table);
        // An expand ratio of 1 gives the table all height not used by the other content.
        contentLayout.setExpandRatio(table, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        AbstractOrderedLayout tableButtonsLayout = createTableButtons();
        layout.addComponent(tableButtonsLayout);
        layout.setComponentAlignment(tableButtonsLayout, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(layout);
    }

    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);

        Button addBtn = new StudioButton(msg.get(Messages.Common.ADD));
        DebugIdHelper.setDebugId(addBtn, "ABSTRACT_TABULAR_EDITOR_ADD_BTN");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addStyleName("borderless");
        addBtn.addClickListener(new Button.ClickListener() {
            public void buttonClick(Button.ClickEvent event) {
                Item newItem = addNewItem();
                if (selectNewItem) {
                    selectNewItem(newItem);
                }
            }
        });
        addBtn.setDescription("Ctrl+\\");
        initNewItemShortcut();
        hbox.addComponent(addBtn);

        return hbox;
    }

    protected Button createRemoveButton() {
        Button removeBtn = new StudioButton(msg.get(Messages.Common.REMOVE));
        removeBtn.setIcon(FontAwesome.TIMES);
        removeBtn.addStyleName("borderless");
        removeBtn.addClickListener(new Button.ClickListener() {
            public void buttonClick(Button.ClickEvent event) {
                removeItems();
            }
        });
        // Pressing Delete clicks this button and so removes the selected rows.
        removeBtn.setClickShortcut(ShortcutAction.KeyCode.DELETE);
        return removeBtn;
    }

    @Nullable
    protected Object selectNewItem(Item newItem) {
        table.setValue(null);
        for (Object itemId : table.getItemIds()) {
            if (ObjectUtils.equals(newItem, table.getItem(itemId))) {
                table.select(itemId);
                table.setCurrentPageFirstItemId(itemId);
                return itemId;
            }
        }
        return null;
    }

    /**
     * Ids are Integers. The new id is the largest id + 1 (0 for an empty container), placed after
     * the last selected row, or at the end when nothing is selected. Example: ids {0,3,5} with the
     * row at index 1 selected gives id 6 at index 2. An empty selection set appends at the end.
     */
    protected Item addNewItem() {
        int maxId = -1;
        for (Object itemId : container.getItemIds()) {
            maxId = Math.max(maxId, (Integer) itemId);
        }

        Object selected = table.getValue();

        int maxSelectedIdx = -1;
        if (selected instanceof Set && !((Set) selected).isEmpty()) {
            Set set = (Set) selected;
            for (Object id : set) {
                int selectedIdx = container.indexOfId(id);
                maxSelectedIdx = Math.max(maxSelectedIdx, selectedIdx);
            }
        } else if (selected instanceof Integer) {
            maxSelectedIdx = container.indexOfId(selected);
        } else {
            maxSelectedIdx = container.size() - 1;
        }

        return container.addItemAt(maxSelectedIdx + 1, maxId + 1);
    }

    protected void removeItems() {
        Object selected = table.getValue();

        // A multi-select table reports a Set of ids and each is removed; otherwise the value is
        // treated as a single id.
        if (selected instanceof Set) {
            Set selectedSet = (Set) selected;
            selectedSet.forEach(o -> container.removeItem(o));
        } else {
            container.removeItem(selected);
        }

        // The first remaining row is selected, and sanitizeSelection then drops any selected ids
        // no longer in the container.
        table.select(container.firstItemId());
        table.sanitizeSelection();
    }

    protected void initDropHandler() {
        // ROW mode lets whole rows be dragged, which the drop handler turns into moves.
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(getDropHandler());
    }

    protected DropHandler getDropHandler() {
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent event) {
                AbstractSelect.AbstractSelectTargetDetails dropData =
                        ((AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails());
                DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();

                Object sourceItemId = transferable.getItemId();
                Object targetItemId = dropData.getItemIdOver();

                int sourceIdx = container.indexOfId(sourceItemId);
                int targetIdx = container.indexOfId(targetItemId);

                // A drop below the target row means the slot after it. Example: moving the row at
                // index 1 onto the bottom of index 3 gives 4, and since the source lies above the
                // target it becomes 3; moving index 4 onto the top of index 1 stays 1.
                if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                    targetIdx++;
                }

                if (sourceIdx < targetIdx) {
                    targetIdx--;
                }

                container.moveItemTo(sourceItemId, targetIdx);

                // The moved row is selected after the move.
                table.setValue(sourceItemId);
            }

            @Override
            public AcceptCriterion getAcceptCriterion() {
                // The server-side RelativeCriterion is wrapped in AutoScrollOnTable, which takes
                // it as its server-side criterion.
                ServerSideCriterion criterion = new RelativeCriterion();

                AutoScrollOnTable autoScrollOnTable = new AutoScrollOnTable();
                autoScrollOnTable.setServerSideCriterion(criterion);

                return autoScrollOnTable;
            }
        };
    }

    protected void initNewItemShortcut() {
        // 220 is the backslash key code: Ctrl+\
        Action newItemAction = new ShortcutAction("New", 220, new int[]{ShortcutAction.ModifierKey.CTRL});
        // The shortcut goes to this editor, the window that received it.
        this.addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                return new Action[]{newItemAction};
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                if (action == newItemAction) {
                    // The shortcut adds a row only while this editor is among the application's
                    // open windows.
                    if (app.getWindows().contains(AbstractTabularEditor.this)) {
                        handleNewItemShortcut();
                    }
                }
            }
        });

    }

    @Override
    public void handleNewItemShortcut() {
        Item newItem = addNewItem();
        if (selectNewItem) {
            selectNewItem(newItem);
        }
    }

    private class RelativeCriterion extends ServerSideCriterion {
        @Override
        public boolean accept(DragAndDropEvent dragEvent) {
            // Drags from another component, or without a data-bound transferable, are refused.
            if (dragEvent.getTransferable().getSourceComponent() != table
                    || !(dragEvent.getTransferable() instanceof DataBoundTransferable)) {
                return false;
            }

            DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
            AbstractSelect.AbstractSelectTargetDetails dropData =
                    ((AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails());
            Object targetItemId = dropData.getItemIdOver();
            Object sourceItemId = transferable.getItemId();

            // Dropping on the middle of a row is refused, since only above or below positions map
            // to an index.
            if (VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation())) {
                return false;
            }

            // A drop onto the dragged row itself, or where no row is under the pointer, is
            // refused.
            return !sourceItemId.equals(targetItemId) && targetItemId != null;
        }
    }
}
