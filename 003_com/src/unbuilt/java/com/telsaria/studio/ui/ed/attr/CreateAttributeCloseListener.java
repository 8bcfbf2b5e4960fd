package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Window;

import static com.telsaria.studio.ui.common.vaadin.FormHelper.setPropertyValue;

/**
 * Runs when the inverse attribute window closes. On commit it adds the inverse attribute and
 * refreshes the form; on cancel it clears mappedBy.
 */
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
    AttributeEditWindow window = (AttributeEditWindow) e.getWindow();
    if (window.isCommitted()) {
      EntityAttribute inverseAttribute = window.getAttribute();
      if (inverseAttribute == null)
        throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");

			// For a self reference the attribute is only added to the in-memory entity: no commit
			// and no events here.
			if (sourceEntity.getFqn().equals(targetEntity.getFqn())) { //self reference
        sourceEntity.getAttributes().add(inverseAttribute);

        panel.updateColumnRequired(sourceEntity, panel.form);
			} else { //with another entity
				// Another entity is committed through the data source. Then entity and attribute
				// change events go out, and the required column and type options are refreshed.
				EntityChangeEvent entityChangeEvent = new EntityChangeEvent(targetEntity, this);
				targetEntity.getAttributes().add(inverseAttribute);
        panel.app.getDataSource(EntitySourceParser.class).commit(targetEntity, true);

				entityChangeEvent.fire();
        panel.backendContext.publish(entityChangeEvent);

				AttributeChangeEvent attributeChangeEvent = new AttributeChangeEvent(inverseAttribute, this, targetEntity, true);
        panel.backendContext.publish(attributeChangeEvent);

        panel.updateColumnRequired(targetEntity, panel.form);
        panel.updateTypeOptions();
      }

      panel.app.showNotification(panel.messages.getMessage(
        "AttributePropertiesPanel.inverseAttributeCreated"));

      // mappedBy takes the new name only when the attribute being edited is not the owner.
      if (!((EntityAttribute) panel.attributeItem.getBean()).isOwner()) { // if inverse attribute
				setPropertyValue(panel.form.getField("mappedBy"), inverseAttribute.getName());
			}
		} else { // if "Create mapped attribute" operation was canceled
			// Clearing mappedBy removes the placeholder selection. A null value is not stored on
			// the default attribute.
			setPropertyValue(panel.form.getField("mappedBy"), null);
		}

    panel.focus();
  }
}
