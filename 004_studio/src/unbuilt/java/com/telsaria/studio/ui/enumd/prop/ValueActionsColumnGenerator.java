/*
 * Builds the actions cell of each values row: up, down and remove buttons that edit the
 * ValuesEditor container in place. A move removes the row and re-inserts it with the same id and
 * bean at a neighbouring index. This changes the row order, which validate copies back into the
 * definition.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.io.Serializable;

class ValueActionsColumnGenerator implements Table.ColumnGenerator {
  final ValuesEditor valuesEditor;

  ValueActionsColumnGenerator(ValuesEditor valuesEditor) {
    this.valuesEditor = valuesEditor;
  }

  @Override
  public Object generateCell(Table container, Object itemId, Object columnId) {
    // Rows with a non-Integer id get no cell.
    if (!(itemId instanceof Integer)) return null;
    final Integer id = (Integer) itemId;
    // The bean is captured once here so the move handlers can re-add the same object under the
    // same id.
    EnumValue value = ((BeanContainer<Integer,EnumValue>)valuesEditor.valuesContainer).getItem(itemId).getBean();

    HorizontalLayout actionsLayout = new HorizontalLayout();
    actionsLayout.setStyleName("action-column-layout");
    actionsLayout.setSpacing(true);

    Button up = new StudioButton();
    // A negative tab index keeps these buttons out of the keyboard tab order.
    up.setTabIndex(-2);
    up.setIcon(FontAwesome.ARROW_UP);
    up.addStyleName("borderless");
    up.addStyleName("up-btn");
    up.addClickListener((Button.ClickListener & Serializable) event -> {
      if (valuesEditor.valuesContainer.isFirstId(id)) {
        return;
      }

      // Example: with ids in order 4, 7, 9, clicking up on 9 finds index 2, removes the row and
      // adds it at 1, giving 4, 9, 7.
      int currentIndex = valuesEditor.valuesContainer.indexOfId(id);
      valuesEditor.valuesContainer.removeItem(id);
      valuesEditor.valuesContainer.addItemAt(currentIndex - 1, id, value);
    });
    actionsLayout.addComponent(up);

    Button down = new StudioButton();
    down.setTabIndex(-2);
    down.setIcon(FontAwesome.ARROW_DOWN);
    down.addStyleName("borderless");
    down.addStyleName("down-btn");
    down.addClickListener((Button.ClickListener & Serializable) event -> {
      if (valuesEditor.valuesContainer.isLastId(id)) {
        return;
      }

      // After removal the list is one shorter, so index + 1 lands after the former next row: with
      // 4, 7, 9, clicking down on 4 gives 7, 4, 9.
      int currentIndex = valuesEditor.valuesContainer.indexOfId(id);
      valuesEditor.valuesContainer.removeItem(id);
      valuesEditor.valuesContainer.addItemAt(currentIndex + 1, id, value);
    });
    actionsLayout.addComponent(down);

    Button remove = new StudioButton();
    remove.setTabIndex(-2);
    remove.setIcon(FontAwesome.TIMES);
    remove.addStyleName("borderless");
    remove.addClickListener((Button.ClickListener & Serializable) event -> {
      valuesEditor.valuesContainer.removeItem(id);
    });
    actionsLayout.addComponent(remove);

    return actionsLayout;
  }
}
