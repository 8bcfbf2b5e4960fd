/*
 * Builds each row's actions cell in the values table, with up, down and remove buttons that act on
 * the editor's values container. Each listener captures the row's Integer id when the cell is
 * built. A move removes the item and reinserts the same captured bean one index away. Remove also
 * drops the entries in the editor's value list that match the row's bean. Item ids that are not an
 * Integer get no cell.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnGenerator;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

class ActionsColumnGenerator implements ColumnGenerator {
    final ValuesEditor editor;

    ActionsColumnGenerator(ValuesEditor editor) {
        this.editor = editor;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // A non-Integer id returns a null cell, which guards the cast below; that cast assumes the
        // container is a BeanContainer keyed by Integer.
        if(!(itemId instanceof Integer)) {
            return null;
        }

        final Integer beanId = (Integer) itemId;
        // The bean is read once, when the cell is built, and both move listeners reinsert this
        // same object.
        final Enum.Value bean = ((BeanContainer<Integer, Enum.Value>) editor.valuesContainer)
                .getItem(itemId)
                .getBean();

        HorizontalLayout actionsLayout = new HorizontalLayout();
        actionsLayout.setStyleName("action-column-layout");
        actionsLayout.setSpacing(true);

        Button upBtn = new StudioButton();
        // A negative tab index keeps these buttons out of keyboard tab order.
        upBtn.setTabIndex(-2);
        upBtn.setIcon(FontAwesome.ARROW_UP);
        upBtn.addStyleName("borderless");
        upBtn.addStyleName("up-btn");

        upBtn.addClickListener((ClickListener & Serializable) event -> {
            // The first row cannot move up; without this check the reinsert index would be -1.
            if(editor.valuesContainer.isFirstId(beanId))
                return;

            // get bean index in container
            int index = editor.valuesContainer.indexOfId(beanId);

            // remove and add bean at new position in container
            editor.valuesContainer.removeItem(beanId);
            // The item was removed first, so the index refers to the shortened container: a row at
            // index 3 goes back in at 2, and the row that was at 2 shifts to 3.
            editor.valuesContainer.addItemAt(index - 1, beanId, bean);
        });

        actionsLayout.addComponent(upBtn);

        // build down button
        Button downBtn = new StudioButton();
        downBtn.setTabIndex(-2);
        downBtn.setIcon(FontAwesome.ARROW_DOWN);
        downBtn.addStyleName("borderless");
        downBtn.addStyleName("down-btn");

        downBtn.addClickListener((ClickListener & Serializable) event -> {
            // The last row cannot move down; without this check index + 1 would exceed the size of
            // the shortened container.
            if(editor.valuesContainer.isLastId(beanId))
                return;

            // get bean index in container
            int index = editor.valuesContainer.indexOfId(beanId);

            // remove and add bean at new position in container
            editor.valuesContainer.removeItem(beanId);
            // For a row at index 2, removal moves the next row up to 2, and reinserting at 3
            // places this row after it.
            editor.valuesContainer.addItemAt(index + 1, beanId, bean);
        });

        actionsLayout.addComponent(downBtn);

        // build remove button
        Button removeBtn = new StudioButton();
        removeBtn.setTabIndex(-2);
        removeBtn.setIcon(FontAwesome.TIMES);
        removeBtn.addStyleName("borderless");

        removeBtn.addClickListener((ClickListener & Serializable) event -> {
            // Unlike the move listeners, this reads the bean from the container at click time,
            // then removes value entries whose getValue() equals it under null-safe equality.
            Enum.Value itemBean = editor.valuesContainer.getItem(beanId).getBean();
            editor.valueEntries.removeIf(value -> ObjectUtils.equals(value.getValue(), itemBean));
            editor.valuesContainer.removeItem(beanId);
        });

        actionsLayout.addComponent(removeBtn);

        return actionsLayout;
    }
}
