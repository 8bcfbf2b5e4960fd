/*
 * Reacts to the mappedBy selection. Choosing the inverse placeholder while cardinality is
 * ONE_TO_MANY, ONE_TO_ONE or MANY_TO_MANY builds a draft inverse attribute for the related entity.
 * The draft opens in a modal edit window, and CreateAttributeCloseListener handles that window's
 * close. Any non-null selection is also stored as mappedBy of the panel's default attribute.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import static com.telsaria.studio.common.ExceptionFormatter.pluralize;

class BidirectionalMappingListener implements ValueChangeListener {

  final AttributeFormFieldFactory factory;

  BidirectionalMappingListener(AttributeFormFieldFactory factory) {
    this.factory = factory;
  }

  @Override
  public void valueChange(ValueChangeEvent event) {
    String value = (String) event.getProperty().getValue();
    Object cardinalityValue = factory.panel.attributeItem.getItemProperty("cardinality").getValue();
    // MANY_TO_ONE and any other cardinality never open the window, even with the placeholder
    // selected.
    if (Objects.equals(AttributePropertiesPanel.INVERSE_PLACEHOLDER, value)
        && (cardinalityValue == EntityAttribute.Cardinality.ONE_TO_MANY
        || cardinalityValue == EntityAttribute.Cardinality.ONE_TO_ONE
        || cardinalityValue == EntityAttribute.Cardinality.MANY_TO_MANY
    )) {
      DataType attrType = (DataType) ((LookupPickerField) factory.panel.form.getField("type")).getValue();
      // An inverse side can only be created on an entity, so a non-entity type here is an illegal
      // state.
      if (!(attrType instanceof Entity)) {
        throw new IllegalStateException("Related datatype for bidirectional mapping should be instance of Entity class");
      }

      Entity relatedEntity = (Entity) attrType;
      // The inverse name is the edited entity's class name with its first letter lowercased,
      // pluralized for MANY_TO_MANY. For example, class OrderLine gives orderLine.
      String inverseAttributeName = decapitalize(factory.panel.entity.getClassName());
      if (cardinalityValue == EntityAttribute.Cardinality.MANY_TO_MANY) {
        inverseAttributeName = pluralize(inverseAttributeName, factory.panel.project);
      }

      EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
      EntityAttribute.Cardinality attributeCardinality;
      boolean inverseOwner;
      // ONE_TO_MANY becomes MANY_TO_ONE on the other side, which never owns. ONE_TO_ONE and
      // MANY_TO_MANY keep their cardinality and take the opposite of this attribute's owner flag,
      // so an owning side here gives a non-owning inverse.
      if (cardinalityValue == EntityAttribute.Cardinality.ONE_TO_MANY) {
        attributeCardinality = EntityAttribute.Cardinality.MANY_TO_ONE;
        inverseOwner = false;
      } else if (cardinalityValue == EntityAttribute.Cardinality.ONE_TO_ONE) {
        attributeCardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
        inverseOwner = !(boolean) factory.panel.attributeItem.getItemProperty("owner")
            .getValue();
      } else {
        attributeCardinality = EntityAttribute.Cardinality.MANY_TO_MANY;
        inverseOwner = !(boolean) factory.panel.attributeItem.getItemProperty("owner")
            .getValue();
      }

      String bidirectionalMapping = EntityDesignHelper.generateInverseName(
          inverseAttributeName, mappingType, attributeCardinality, factory.panel.entity,
          inverseOwner, factory.panel.project);
      EntityAttribute attribute = new EntityAttribute(inverseAttributeName, factory.panel.entity,
          mappingType, bidirectionalMapping, attributeCardinality);
      attribute.setOwner(inverseOwner);

      // Only an owning many-to-many inverse gets a join table.
      if (cardinalityValue == EntityAttribute.Cardinality.MANY_TO_MANY && inverseOwner) {
        attribute.setJoinTable(new JoinTable());
      }

      // If the edited entity has a composite key, the inverse attribute gets join columns built by
      // the panel for that key.
      if (factory.panel.entity.getCompKeyType() != null) {
        attribute.setJoinColumns(factory.panel.buildCompKeyMappings(attribute, factory.panel.entity));
      }

      String caption = factory.panel.messages.getMessage("AttributePropertiesPanel.createMappedAttribute");
      AttributeEditWindow editAttributeWindow = new AttributeEditWindow(factory.panel.app, factory.panel.project, factory.panel.messages, factory.panel.backendContext, factory.panel.parentWindow, factory.panel.dataContext, relatedEntity, attribute, caption,
          true, factory.panel.attributes, factory.panel.siblingAttributes);

      // Mapping type, cardinality and type were derived above, so the window locks them. Owner is
      // locked as well wherever it was derived from this side's flag.
      editAttributeWindow.setFieldsReadOnly(Arrays.asList("mappingType", "cardinality", "type"), true);
      if (cardinalityValue == EntityAttribute.Cardinality.MANY_TO_MANY || cardinalityValue == EntityAttribute.Cardinality.ONE_TO_ONE)
        editAttributeWindow.setFieldReadOnly("owner", true);

      editAttributeWindow.addCloseListener(new CreateAttributeCloseListener(factory.panel, factory.panel.entity, relatedEntity));

      // for a self reference, the close listeners of the current UI are attached as well
      UI ui = factory.panel.getUI();
      // Matching FQNs mark a self reference. In that case every close listener registered on the
      // current UI is added to the window too; a panel with no UI skips this step.
      if (factory.panel.entity.getFqn().equals(relatedEntity.getFqn()) && ui != null) {
        for (Window.CloseListener listener : (Collection<Window.CloseListener>) (Collection) ui.getListeners(Window.CloseEvent.class)) {
          editAttributeWindow.addCloseListener(listener);
        }
      }

      editAttributeWindow.setAllReadOnly(false);
      editAttributeWindow.setModal(true);

      factory.panel.app.addWindow(editAttributeWindow);
      editAttributeWindow.focus();
    }

    // This runs for every non-null value, including the placeholder itself, after any window has
    // been opened.
    if (value != null) {
      factory.panel.defaultAttribute.setMappedBy(value);
    }
  }

  /**
   * Lowercases only the first character of strings longer than one character, and the whole string
   * otherwise. For example, "Order" gives "order" and "A" gives "a".
   */
  private String decapitalize(String string) {
    return string.length() > 1
        ? Character.toLowerCase(string.charAt(0)) + string.substring(1)
        : string.toLowerCase();
  }
}
