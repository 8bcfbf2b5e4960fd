/*
 * Adds a go-to button to the attribute type picker. Clicking it opens the editor for the selected
 * type by posting a navigation event on the panel's event engine.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.GoToEnumEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

class GoToAction extends LookupPickerField.Action {

  public static final String ACTION_ID = "goTo";

  final AttributePropertiesPanel panel;

  public GoToAction(AttributePropertiesPanel panel) {
    super(ACTION_ID);
    this.panel = panel;
    setIcon(FontAwesome.ARROW_RIGHT);
  }

  @Override
  protected void actionPerformed(Button.ClickEvent event, Object sender) {
    Object entity = panel.props.getItemProperty("type").getValue();
    // Navigation happens only for an entity or enum that belongs to this project. For basic
    // datatypes, null, or types from elsewhere, the click does nothing.
    if (entity instanceof Entity && panel.project.getEntities().contains(entity))
      panel.eventEngine.post(new GoToEntityEvent((Entity) entity));
    else if (entity instanceof Enum && panel.project.getEnums().contains(entity))
      panel.eventEngine.post(new GoToEnumEvent((Enum) entity));
  }
}
