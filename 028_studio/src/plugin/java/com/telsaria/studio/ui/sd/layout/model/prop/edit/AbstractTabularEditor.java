/*
 * Base dialog for editors built around one immediate, unsorted table whose rows live in a
 * MovableItemIndexedContainer with Integer item ids. The bottom bar's Add button and a Ctrl+\
 * shortcut both insert a new row after the current selection, and can optionally select it. Rows
 * can be dragged to reorder them. Drops go through AutoScrollOnTable wrapping RelativeCriterion,
 * which refuses dropping a row onto itself; the drop handler then moves the row and selects it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle.Common;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
import com.intellij.openapi.project.Project;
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
import com.vaadin.ui.AbstractSelect.AbstractSelectTargetDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.TableDragMode;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractTabularEditor extends AbstractEditor implements NewItemShortcutHandler {

    /**
     * Id of the generated column that ActionsColumnGenerator fills in each row.
     */
    public static final String ACTIONS = "_ACTIONS_";

    protected Table table;
    protected MovableItemIndexedContainer container;

    /**
     * When true, rows added by the button or the shortcut are selected and scrolled into view.
     */
    protected boolean selectNewItem = false;

    public AbstractTabularEditor(Project project, String caption) {
        super(project, caption);

        DebugIdHelper.setDebugId(table, "ABSTRACT_TABULAR_EDITOR_TABLE");
        DebugIdHelper.setDebugId(getOkButton(), "ABSTRACT_TABULAR_EDITOR_BTN");

        setStyleName("abstract-tabular-editor");

        // initDropHandler dereferences table, so the table must exist by the time this constructor
        // body runs.
        initDropHandler();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout layout) {
        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());
        contentLayout.addComponent(table);
        // Expand ratio 1 gives the table all the spare height in the content layout.
        contentLayout.setExpandRatio(table, 1.0f);

        // The table is added before the superclass fills in its own content.
        super.initContentLayout(contentLayout, layout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        AbstractOrderedLayout buttons = createTableButtons();
        layout.addComponent(buttons);
        // The table buttons go in before the superclass's bottom components, aligned left and
        // vertically centred.
        layout.setComponentAlignment(buttons, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(layout);
    }

    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Button addBtn = new StudioButton(MainResourceBundle.message(Common.ADD));
        DebugIdHelper.setDebugId(addBtn, "ABSTRACT_TABULAR_EDITOR_ADD_BTN");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        addBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Item newItem = addNewItem();
                if (selectNewItem) {
                    selectNewItem(newItem);
                }
            }
        });
        // The tooltip advertises the shortcut that initNewItemShortcut registers; an override of
        // createTableButtons that skips this method loses both.
        addBtn.setDescription("Ctrl+\\");
        initNewItemShortcut();

        layout.addComponent(addBtn);

        return layout;
    }

    /**
     * Not placed by this class; subclasses add it where they need it. The Delete key also triggers
     * removeItems.
     */
    protected Button createRemoveButton() {
        Button removeBtn = new StudioButton(MainResourceBundle.message(Common.REMOVE));
        removeBtn.setIcon(FontAwesome.TIMES);
        removeBtn.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        removeBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                removeItems();
            }
        });
        removeBtn.setClickShortcut(ShortcutAction.KeyCode.DELETE);

        return removeBtn;
    }

    /**
     * Clears the selection, then scans the items for one equal to newItem, selects the first match
     * and scrolls so it is the first row on the page. Returns null when no item matches.
     */
    @Nullable
    protected Object selectNewItem(Item newItem) {
        table.setValue(null);

        Object addedItemId = null;

        for (Object itemId : table.getItemIds()) {
            if (ObjectUtils.equals(newItem, table.getItem(itemId))) {
                addedItemId = itemId;
                break;
            }
        }

        if (addedItemId != null) {
            table.select(addedItemId);
            table.setCurrentPageFirstItemId(addedItemId);
        }

        return addedItemId;
    }

    /**
     * The new id is one more than the largest existing id, or 0 for an empty container. The row
     * goes right after the selected row with the highest index, or at the end when nothing is
     * selected. Example: ids 0, 1, 5 in that order with row 1 selected gives index 1, so id 6 is
     * inserted at index 2.
     */
    protected Item addNewItem() {
        int maxId = -1;
        // The raw cast assumes every item id is an Integer.
        for (Integer value : (Collection<Integer>) (Collection) container.getItemIds()) {
            maxId = Math.max(maxId, value);
        }

        Object oldSelectedId = table.getValue();

        int oldSelectedIndex = -1;
        if (oldSelectedId instanceof Set && !((Set) oldSelectedId).isEmpty()) {
            for (Object itemId : (Set) oldSelectedId) {
                oldSelectedIndex = Math.max(oldSelectedIndex, container.indexOfId(itemId));
            }
        } else if (oldSelectedId instanceof Integer) {
            oldSelectedIndex = container.indexOfId(oldSelectedId);
        } else {
            // A null value or an empty selection set lands here, so the row is appended.
            oldSelectedIndex = container.size() - 1;
        }

        return container.addItemAt(oldSelectedIndex + 1, maxId + 1);
    }

    /**
     * Handles both a multi-select Set value and a single id, then selects the first remaining row.
     */
    protected void removeItems() {
        Object value = table.getValue();
        if (value instanceof Set) {
            Set itemIds = (Set) value;
            itemIds.forEach(itemId -> {
                container.removeItem(itemId);
            });
        } else {
            container.removeItem(value);
        }

        //todo look over
        table.select(container.firstItemId());
        table.sanitizeSelection();
    }

    protected void initDropHandler() {
        table.setDragMode(TableDragMode.ROW);
        table.setDropHandler(getDropHandler());
    }

    protected DropHandler getDropHandler() {
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent dragEvent) {
                // Converts the target row into the index the source should move to. A drop below
                // the row adds one, and a source above the target subtracts one for its own slot.
                // Example: source 1 dropped below row 3 gives 3, then 4, then 3.
                final AbstractSelectTargetDetails tableDropData =
                        (AbstractSelectTargetDetails) dragEvent.getTargetDetails();
                final DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
                final Object source = transferable.getItemId();
                final Object target = tableDropData.getItemIdOver();
                final int sourceIndex = container.indexOfId(source);
                int targetIndex = container.indexOfId(target);
                if (VerticalDropLocation.BOTTOM.equals(tableDropData.getDropLocation())) {
                    targetIndex++;
                }
                if (sourceIndex < targetIndex) {
                    targetIndex--;
                }

                container.moveItemTo(source, targetIndex);
                // Selects the moved row so it stays highlighted after reordering.
                table.setValue(source);
            }

            @Override
            public AcceptCriterion getAcceptCriterion() {
                // Builds a new criterion pair on each call; the server-side RelativeCriterion is
                // what makes AutoScrollOnTable ask the server.
                final RelativeCriterion criterion = new RelativeCriterion();
                final AutoScrollOnTable serverCriterion = new AutoScrollOnTable();
                serverCriterion.setServerSideCriterion(criterion);

                return serverCriterion;
            }
        };
    }

    /**
     * Server-side check run through AutoScrollOnTable. In ROW drag mode it refuses a drop onto the
     * dragged row itself; every other mode accepts.
     */
    protected class RelativeCriterion extends ServerSideCriterion {

        @Override
        public boolean accept(DragAndDropEvent dragEvent) {
            final TableDragMode dragMode = table.getDragMode();
            final AbstractSelectTargetDetails tableDropData =
                    (AbstractSelectTargetDetails) dragEvent.getTargetDetails();
            final DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
            final Object itemId = transferable.getItemId();
            final Object itemIdOver = tableDropData.getItemIdOver();

            boolean result = true;

            switch (dragMode) {
                case ROW:
                    if (itemId.equals(itemIdOver)) {
                        result = false;
                    }
                    break;
                default:
                    result = true;
            }

            return result;
        }
    }

    /**
     * Registers Ctrl+\ on this window. The handler passes the action to this window, the one that
     * received it.
     */
    protected void initNewItemShortcut() {
        // Ctrl + backslash (key code 220)
        final ShortcutAction newAction = new ShortcutAction("New", 220,
                new int[]{ShortcutAction.ModifierKey.CTRL});
        // The handler offers the single Ctrl+\ action for any target.
        addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                return new Action[]{newAction};
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                if (action == newAction) {
                    // Rows are added only while this editor is one of the current MainUi's
                    // windows.
                    if (MainUi.getCurrentMainUi().getWindows().contains(AbstractTabularEditor.this)) {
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
}
