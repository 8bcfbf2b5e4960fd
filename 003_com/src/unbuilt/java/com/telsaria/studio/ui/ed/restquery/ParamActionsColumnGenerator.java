/*
 * Builds the actions cell of each parameter row with three borderless buttons that move the row
 * up, move it down or delete it. Each listener captures the row's container id and bean when the
 * cell is generated and acts directly on the editor's paramsContainer, so the query's parameter
 * list is only rewritten when validateParams copies the container back.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.telsaria.studio.common.model.RestQueryParam;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.io.Serializable;

class ParamActionsColumnGenerator implements Table.ColumnGenerator {

    final RestQueryParamsEditor editor;

    ParamActionsColumnGenerator(RestQueryParamsEditor editor) {
        this.editor = editor;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // Ids come from the editor's integer id resolver; any other id gets no cell.
        if (!(itemId instanceof Integer))
            return null;

        final Integer id = (Integer) itemId;
        RestQueryParam bean = editor.paramsContainer.getItem(itemId).getBean();

        HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("action-column-layout");
        layout.setSpacing(true);

        Button upBtn = new StudioButton();
        // A negative tab index keeps these buttons out of the keyboard tab order.
        upBtn.setTabIndex(-2);
        upBtn.setIcon(FontAwesome.ARROW_UP);
        upBtn.addStyleName("borderless");
        upBtn.addStyleName("up-btn");

        upBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (editor.paramsContainer.isFirstId(id))
                return;

            // Moving re-inserts the same id and bean one slot earlier, e.g. order 0,1,2 with up on
            // 2: index is 2, removal leaves 0,1 and addItemAt(1) gives 0,2,1.
            final int index = editor.paramsContainer.indexOfId(id);
            editor.paramsContainer.removeItem(id);
            editor.paramsContainer.addItemAt(index - 1, id, bean);
        });
        layout.addComponent(upBtn);

        Button downBtn = new StudioButton();
        downBtn.setTabIndex(-2);
        downBtn.setIcon(FontAwesome.ARROW_DOWN);
        downBtn.addStyleName("borderless");
        downBtn.addStyleName("down-btn");

        downBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (editor.paramsContainer.isLastId(id))
                return;

            // After removal the next row shifts into this index, so inserting at index + 1 lands
            // just after it: 0,1,2 with down on 0 gives 1,0,2.
            final int index = editor.paramsContainer.indexOfId(id);
            editor.paramsContainer.removeItem(id);
            editor.paramsContainer.addItemAt(index + 1, id, bean);
        });
        layout.addComponent(downBtn);

        Button removeBtn = new StudioButton();
        removeBtn.setTabIndex(-2);
        removeBtn.setIcon(FontAwesome.TIMES);
        removeBtn.addStyleName("borderless");
        removeBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            editor.paramsContainer.removeItem(id);
        });
        layout.addComponent(removeBtn);

        return layout;
    }
}
