/*
 * Handles the closing of the window that creates the inverse side of a bidirectional attribute. A
 * committed window adds the new attribute to the matching entity, refreshes the panel's mappedBy
 * choices and notifies the user. For a non-owning attribute it also selects the new name in
 * mappedBy. A cancelled window clears mappedBy. The panel is refocused in both cases.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Window;

import static com.telsaria.studio.ui.common.vaadin.FormHelper.setPropertyValue;

class CreateAttributeCloseListener implements Window.CloseListener {

  final AttributePropertiesPanel panel;
  private Entity sourceEntity, targetEntity;

  public CreateAttributeCloseListener(AttributePropertiesPanel panel, Entity sourceEntity, Entity targetEntity) {
    this.panel = panel;
    this.sourceEntity = sourceEntity;
    this.targetEntity = targetEntity;
  }

  @Override
  public void windowClose(Window.CloseEvent e) {
    CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
    if (window.isCommitted()) {
      EntityAttribute inverseAttribute = window.getAttribute();
      // A committed window must supply an attribute, so this fails fast rather than adding null to
      // an entity.
      if (inverseAttribute == null)
        throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");

			// Entities are compared by fully qualified name, so a target of the same class counts
			// as a self reference. In that case only the in-memory attribute list and the mappedBy
			// choices change.
			if (sourceEntity.getFqn().equals(targetEntity.getFqn())) { //self reference
        sourceEntity.getAttributes().add(inverseAttribute);

        panel.initMappedBy(sourceEntity, panel.props);
			} else { //with another entity
				// Another entity gets its source regenerated. Then entity and attribute
				// change events go out, and mappedBy and the type options are reloaded.
				EntityChangeEvent entityChangeEvent = new EntityChangeEvent(targetEntity, this);
				targetEntity.getAttributes().add(inverseAttribute);
        panel.app.getBean(EntitySourceParser.class).attributesToSource(targetEntity, true);

				// The event was created before the attribute was added, and collectChanges runs
				// only after the source is regenerated, so the event brackets the whole change.
				entityChangeEvent.collectChanges();
        panel.eventEngine.post(entityChangeEvent);

				AttributeChangeEvent attributeChangeEvent = new AttributeChangeEvent(inverseAttribute, this, targetEntity, true);
        panel.eventEngine.post(attributeChangeEvent);

        panel.initMappedBy(targetEntity, panel.props);
        panel.initTypes();
      }

      panel.app.showWrapNotification(panel.msg.get(
        "AttributePropertiesPanel.inverseAttributeCreated"));

      // Only a non-owning panel attribute gets the new inverse name written into mappedBy. An
      // owning one keeps its current mappedBy value.
      if (!panel.attributeItem.getBean().isOwner()) { // if inverse attribute
				setPropertyValue(panel.props.getField("mappedBy"), inverseAttribute.getName());
			}
		} else { // if "Create mapped attribute" operation was canceled
			setPropertyValue(panel.props.getField("mappedBy"), null);
		}

    panel.focus();
  }
}
