/*
 * Lays out the enum's three properties in a two-column grid, with the caption Label in column 0
 * and the field in column 1. className, packageName and type land on rows 0, 1 and 2, whatever
 * order the form attaches them in. The form is unbuffered, so field edits go straight into the
 * bound bean.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

class PropertiesForm extends Form {
  private GridLayout layout;
  final EnumPropertiesPanel panel;

  public PropertiesForm(EnumPropertiesPanel panel, BeanItem item) {
    super();

    this.panel = panel;

    layout = new GridLayout(2, 3);
    layout.setColumnExpandRatio(1, 1f);
    layout.setWidth(500, Unit.PIXELS);
    layout.setSpacing(true);
    setLayout(layout);

    setBuffered(false);
    setInvalidCommitted(false);
    setImmediate(true);
    setFormFieldFactory(new PropertyFieldFactory(panel));
    setItemDataSource(item);
  }

  @Override
  protected void detachField(Field field) {
    // Removing a field also removes its row label, so rebinding does not leave stale captions in
    // column 0.
    Object legacyLayout = field.getParent();
    if (legacyLayout instanceof GridLayout) {
      Label fieldLabel = panel.findFieldLabel((GridLayout) legacyLayout, field);
      if (fieldLabel != null) {
        ((GridLayout) legacyLayout).removeComponent(fieldLabel);
      }
      ((GridLayout) legacyLayout).removeComponent(field);
    } else if (legacyLayout instanceof ComponentContainer) {
      ((ComponentContainer) legacyLayout).removeComponent(field);
    }
  }

  /**
   * The caption moves into its own Label and is cleared on the field so it isn't drawn twice.
   */
  private void addFieldRow(Field field, int row) {
    String caption = field.getCaption();
    if (caption != null) {
      Label label = new Label(caption);
      label.setWidthUndefined();
      layout.addComponent(label, 0, row);
      layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
    }
    field.setCaption(null);
    layout.addComponent(field, 1, row);
    layout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
  }

  @Override
  protected void attachField(Object propertyId, Field field) {
    // Any other property id is not placed in the grid.
    if ("packageName".equals(propertyId)) {
      addFieldRow(field, 1);
    } else if ("className".equals(propertyId)) {
      addFieldRow(field, 0);
    } else if ("type".equals(propertyId)) {
      addFieldRow(field, 2);
    }
  }
}
