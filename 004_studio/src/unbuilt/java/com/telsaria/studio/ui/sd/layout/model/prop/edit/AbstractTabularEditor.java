/*
 * Base dialog with an editable table backed by a ReorderableContainer, an actions column, an Add
 * button bound to Ctrl+\ and drag-and-drop row reordering. The constructor uses table, so the
 * superclass constructor must already have called initContentLayout. Subclasses create the
 * container and bind it to the table. addNewItem and the drop handler then work on that container.
 * New rows get ids one above the current maximum, so every item id must be an Integer.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.vaadin.data.Item;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect.AbstractSelectTargetDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickShortcut;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractTabularEditor extends AbstractDialog {

    /**
     * Id of the generated column; subclasses that list visible columns must use this same string.
     */
    public static final String ACTIONS = "_ACTIONS_";
    protected Table table;
    protected ReorderableContainer container;

    /**
     * Set to true by the Add button just before addNewItem runs.
     */
    protected boolean selectNewItem = false;

    public AbstractTabularEditor(App app, String caption) {
        super(app, caption);

        // Table already exists here because initContentLayout ran during the super call.
        ComponentIds.setId(table, "ABSTRACT_TABULAR_EDITOR_TABLE");
        ComponentIds.setId(getOkButton(), "ABSTRACT_TABULAR_EDITOR_BTN");

        setStyleName("abstract-tabular-editor");
        initDropHandler();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottom) {
        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        // With sorting off, the rows always appear in container order, which is the order that
        // drag and drop changes.
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());

        contentLayout.addComponent(table);
        contentLayout.setExpandRatio(table, 1);

        super.initContentLayout(contentLayout, bottom);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottom) {
        AbstractOrderedLayout tableButtons = createTableButtons();
        tableButtons.setSpacing(true);
        bottom.addComponent(tableButtons);
        bottom.setComponentAlignment(tableButtons, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(bottom);
    }

    protected AbstractOrderedLayout createTableButtons() {

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);

        Button button = new StudioButton("Add");
        ComponentIds.setId(button, "ABSTRACT_TABULAR_EDITOR_ADD_BTN");
        button.setIcon(FontAwesome.PLUS);
        button.addStyleName("borderless");
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent clickEvent) {
                selectNewItem = true;
                addNewItem();
            }
        });
        button.setDescription("Ctrl+\\");
        // key code 220 is the backslash key, modifier 17 is Ctrl
        addAction(new ClickShortcut(button, 220, new int[]{17}));
        buttons.addComponent(button);

        return buttons;
    }

    /**
     * Linear scan that selects the first row whose Item equals newItem and scrolls to that row. It
     * returns that row's id, or null when no row matches.
     */
    @Nullable
    protected Object selectNewItem(Item newItem) {
        for (Object id : table.getItemIds()) {
            if (ObjectUtils.equals(newItem, table.getItem(id))) {
                table.select(id);
                table.setCurrentPageFirstItemId(id);
                return id;
            }
        }
        return null;
    }


    /**
     * Example: with ids 0, 1 and 4 the new id is 5, and an empty container gets id 1. The
     * unchecked cast fails in the loop if any id is not an Integer.
     */
    protected Item addNewItem() {
        int id = 0;
        for (Integer i : (List<Integer>) (List) container.getItemIds()) {
            id = Math.max(id, i);
        }
        return container.addItem(id + 1);
    }

    private void initDropHandler() {
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(new DropHandler() {
            public void drop(DragAndDropEvent dropEvent) {
                DataBoundTransferable t = (DataBoundTransferable) dropEvent.getTransferable();

                AbstractSelectTargetDetails td = (AbstractSelectTargetDetails) dropEvent.getTargetDetails();

                Object sourceItemId = t.getItemId();
                Object targetItemId = td.getItemIdOver();

                // Example with rows 0 to 4: dropping row 1 below row 3 gives target 4, then 3
                // after the shift, so the row lands just after the old row 3. Dropping row 3 above
                // row 1 keeps target 1.
                int sourceIndex = container.indexOfId(sourceItemId);
                int targetIndex = container.indexOfId(targetItemId);

                // dropping below a row inserts after it; removing the source shifts later rows up
                if (VerticalDropLocation.BOTTOM.equals(td.getDropLocation()))
                    targetIndex = targetIndex + 1;
                if (sourceIndex < targetIndex)
                    targetIndex = targetIndex - 1;

                container.moveItemTo(sourceItemId, targetIndex);
            }

            public AcceptCriterion getAcceptCriterion() {
                return new RelativeCriterion();
            }
        });
    }
}
