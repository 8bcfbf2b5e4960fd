/*
 * Provides a base editor window that shows editable rows in a Vaadin table backed by a
 * MovableContainer, with an add button, an optional remove button, a Ctrl shortcut for new rows
 * and drag-and-drop reordering. Subclasses must assign the container field before rows are added,
 * removed or dragged, because every operation here reads and changes it. Adding a row goes through
 * addNewItem, which places the row after the current selection with a fresh integer id;
 * selectNewItem can then select and scroll to it when the selectNewItem flag is set. Drops are
 * first filtered by RelativeCriterion and then applied by the drop handler, which moves the
 * dragged row with moveToIndex.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.container2.MovableContainer;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.vaadin.data.Item;
import com.vaadin.event.Action;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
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

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractTabularEditor extends AbstractEditorWindow implements NewItemShortcutHandler {

    /**
     * Property id of the generated column that renders per-row action controls through
     * ActionsColumnGenerator.
     */
    public static final String ACTIONS = "_ACTIONS_";
    protected Table table;
    protected MovableContainer container;
    /**
     * When true, both the add button and the shortcut select and scroll to the row that was just
     * added.
     */
    protected boolean selectNewItem = false;

    public AbstractTabularEditor(App app, String caption) {
        super(app, caption);
        TestIds.setComponentId(table, "ABSTRACT_TABULAR_EDITOR_TABLE");
        TestIds.setComponentId(getOkButton(), "ABSTRACT_TABULAR_EDITOR_BTN");
        setStyleName("abstract-tabular-editor");
        // Installs drag mode and the drop handler on table, so table must already exist when the
        // constructor reaches this call.
        initDropHandler();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout contentLayoutAndDialog) {
        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        // Sorting stays off because row order is the meaningful data here and is changed only by
        // insert position and drag-and-drop.
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());
        contentLayout.addComponent(table);
        contentLayout.setExpandRatio(table, 1);

        // The table is added to contentLayout before the superclass fills in the rest of the
        // content layout.
        super.initContentLayout(contentLayout, contentLayoutAndDialog);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        AbstractOrderedLayout buttonsLayout = createTableButtons();
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_LEFT);
        super.initBottomLayout(layout);
    }

    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        Button addButton = new StudioButton(msg.getMessage(Messages.Common.ADD));
        TestIds.setComponentId(addButton, "ABSTRACT_TABULAR_EDITOR_ADD_BTN");
        addButton.setIcon(FontAwesome.PLUS);
        addButton.addStyleName("borderless");
        addButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Item item = addNewItem();

                if (selectNewItem) {
                    selectNewItem(item);
                }
            }
        });

        // Only the tooltip; the key binding itself is registered by initNewItemShortcut below.
        addButton.setDescription("Ctrl+\\");
        initNewItemShortcut();

        buttonsLayout.addComponent(addButton);

        return buttonsLayout;
    }

    protected Button createRemoveButton() {
        Button removeButton = new StudioButton(msg.getMessage(Messages.Common.REMOVE));
        removeButton.setIcon(FontAwesome.TIMES);
        removeButton.addStyleName("borderless");
        removeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                removeItems();
            }
        });
        // Pressing Delete triggers this button's click, so removeItems runs without the mouse.
        removeButton.setClickShortcut(KeyCode.DELETE);
        return removeButton;
    }

    @Nullable
    protected Object selectNewItem(Item item) {
        // Clearing first keeps a multi-select table from ending up with the old selection plus the
        // new row.
        table.setValue(null);

        for (Object itemId : table.getItemIds()) {
            // Finds the row by comparing Item objects, not ids, with a linear scan; returns null
            // if no row's item equals the given one.
            if (ObjectUtils.equals(item, table.getItem(itemId))) {
                table.select(itemId);
                table.setCurrentPageFirstItemId(itemId);
                return itemId;
            }
        }
        return null;
    }

    protected Item addNewItem() {
        //Do not use table.size() as Id, because itemId can be deleted
        int maxItemId = -1;
        // Container ids must all be Integers or the cast fails; with ids {0, 1, 3} this yields 3,
        // so the new id is 4.
        for (Integer id : (Collection<Integer>) (Collection) container.getItemIds()) {
            maxItemId = Math.max(maxItemId, id);
        }

        Object value = table.getValue();
        //mind multiselection!
        int maxItemIndex = -1;
        // An empty Set is treated like no selection and falls through to append at the end.
        if (value instanceof Set && !((Set) value).isEmpty()) {
            for (Object itemId : (Set) value) {
                maxItemIndex = Math.max(maxItemIndex, container.indexOfId(itemId));
            }
        } else if (value instanceof Integer) {
            maxItemIndex = container.indexOfId(value);
        } else {
            // No selection: with 3 rows the index is 2 and the new row is inserted at index 3, the
            // end.
            maxItemIndex = container.size() - 1;
        }
        // Example with ids {0, 1, 3} and the row at index 1 selected: the new row gets id 4 and is
        // inserted at index 2, directly after the selection.
        return container.addItemAt(maxItemIndex + 1, maxItemId + 1);
    }

    protected void removeItems() {
        Object value = table.getValue();

        // A multi-select table reports a Set of ids, a single-select table one id.
        if (value instanceof Set) {
            ((Set) value).forEach(itemId -> container.removeItem(itemId));
        } else {
            container.removeItem(value);
        }

        // After removal the first remaining row is selected, then sanitizeSelection is called on
        // the table.
        table.select(container.firstItemId());
        table.sanitizeSelection();
    }

    protected void initDropHandler() {
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(getDropHandler());
    }

    protected DropHandler getDropHandler() {
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent event) {
                AbstractSelect.AbstractSelectTargetDetails targetDetails = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
                DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();

                Object sourceItemId = transferable.getItemId();
                Object targetItem = targetDetails.getItemIdOver();

                int sourceIndex = container.indexOfId(sourceItemId);
                int targetIndex = container.indexOfId(targetItem);

                // Dropping on the lower half of a row means inserting after it.
                if (VerticalDropLocation.BOTTOM.equals(targetDetails.getDropLocation())) {
                    targetIndex += 1;
                }

                // Moving down: the source leaves its slot first, so rows after it shift up by one.
                // With rows A,B,C,D, dragging A onto the bottom of C gives 3, then 2, which is
                // right after C once A is gone.
                if (sourceIndex < targetIndex) {
                    targetIndex -= 1;
                }
                container.moveToIndex(sourceItemId, targetIndex);
                // Keeps the moved row selected at its new position.
                table.setValue(sourceItemId);
            }

            /**
             * @return Virtual criterion to indicate some target selection point in a table
             */
            @Override
            public AcceptCriterion getAcceptCriterion() {
                // The relative criterion is handed to AutoScrollOnTable as its server-side check,
                // and AutoScrollOnTable is what the table receives as the accept criterion.
                RelativeCriterion acceptCriterion = new RelativeCriterion();
                AutoScrollOnTable autoScroll = new AutoScrollOnTable();
                autoScroll.setServerSideCriterion(acceptCriterion);
                return autoScroll;

            }
        };
    }

    protected void initNewItemShortcut() {
        ShortcutAction newItemShortcut = new ShortcutAction("New", 220, new int[]{ModifierKey.CTRL});
        // Registered as an action handler on this window, so the shortcut fires while the window
        // has focus.
        addActionHandler(new Action.Handler() {
            @Override
            public Action[] getActions(Object target, Object sender) {
                return new Action[]{newItemShortcut};
            }

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                if (action == newItemShortcut) {
                    // The shortcut goes to this editor, the window that received it.
                    if (app.getWindows().contains(AbstractTabularEditor.this)) {
                        handleNewItemShortcut();
                    }
                }
            }
        });
    }

    @Override
    public void handleNewItemShortcut() {
        Item item = addNewItem();

        if (selectNewItem) {
            selectNewItem(item);
        }
    }

    /**
     * Behaves as a virtual criterion that indicate zones for "sorted drop" in the Table.
     * For example, we can drop a "source" item on top or bottom of a "target" item.
     */
    class RelativeCriterion extends ServerSideCriterion {
        @Override
        public boolean accept(DragAndDropEvent dragEvent) {
            // Accepts only row drags that start in this same table, so drags from other components
            // are never reordered here.
            if (dragEvent.getTransferable().getSourceComponent() == table &&
                    (dragEvent.getTransferable() instanceof DataBoundTransferable)) {
                DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
                AbstractSelect.AbstractSelectTargetDetails targetDetails = (AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails();
                Object targetItemId = targetDetails.getItemIdOver();
                Object sourceItemId = transferable.getItemId();

                // A drop on the middle of a row is refused; only the top or bottom edge, over a
                // different non-null row, counts as a valid reorder target.
                if (VerticalDropLocation.MIDDLE.equals(targetDetails.getDropLocation())) {
                    return false;
                } else if (!sourceItemId.equals(targetItemId) && targetItemId != null) {
                    return true;
                }
            }

            return false;
        }
    }
}
