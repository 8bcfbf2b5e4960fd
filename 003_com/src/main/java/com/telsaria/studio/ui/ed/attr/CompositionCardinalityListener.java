/*
 * When the mapping type changes to COMPOSITION, this adjusts the cardinality combo box of the
 * attribute panel. Any other value leaves the combo box untouched. If the base-project group fails
 * the platform_6_6_plus check, the cardinality is first forced to ONE_TO_MANY. Then ONE_TO_MANY is
 * removed from the choices when the selected type is a BaseEntity, and added back otherwise.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

import static com.telsaria.studio.ui.common.vaadin.FormHelper.setPropertyValue;

class CompositionCardinalityListener implements PropertyChangeHandler {

  final AttributePropertiesPanel panel;

  CompositionCardinalityListener(AttributePropertiesPanel panel) {
    this.panel = panel;
  }

  @Override
  public void onValueChange(Property property) {
    Object value = property.getValue();
    ComboBox cardinalityFld = (ComboBox) panel.props.getField("cardinality");

    if (value == EntityAttribute.MappingType.COMPOSITION) {
      if (!BaseProjectVersions.platform_6_6_plus(panel.project.getBaseProjectsGroup()))
        setPropertyValue(cardinalityFld, EntityAttribute.Cardinality.ONE_TO_MANY);

      // A null type fails the instanceof test, so ONE_TO_MANY is offered in that case.
      boolean relatedEntityIsBase = ((Datatype) panel.props.getField("type").getValue())
          instanceof BaseEntity;
      if (relatedEntityIsBase)
        cardinalityFld.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
      else
        cardinalityFld.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
    }
  }
}
