/*
 * Edits one enum definition: a PropertiesForm binds its class name, package and type, and a
 * ValuesEditor lists its values. bindEnum must run before saving, since it hands the definition to
 * both parts. saveEnum then commits the form, lets ValuesEditor check the rows and copy them into
 * the definition, and stores it through EnumStorage. Validation failures become a tray message
 * rather than an exception.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.backend.storage.EnumStorage;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.editing.ValueItem;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.enums.EditorPanel;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class EnumPropertiesPanel extends StudioPanel implements EditorPanel {
  protected App app;
  protected Project projectInfo;

  Messages messages;

  private EnumDefinition enumDefinition;

  protected PropertiesForm form;
  protected ValuesEditor valuesEditor;

  private EnumStorage enumStorage;

  private boolean initialized;

  public EnumPropertiesPanel(App app, Project projectInfo, Messages messages, EnumStorage enumStorage,
                             LocMessageEditor editingContext) {
    this.app = app;
    this.projectInfo = projectInfo;
    this.messages = messages;
    this.enumStorage = enumStorage;

    setSizeFull();
    setStyleName("light-bg");

    VerticalLayout root = new VerticalLayout();
    root.setMargin(true);
    root.setHeight("100%");
    setContent(root);

    VerticalLayout leftPanel = new VerticalLayout();
    leftPanel.setSpacing(true);

    // The form starts with no item until bindEnum supplies one, and its validation markers stay
    // hidden.
    form = new PropertiesForm(this, null);
    form.setValidationVisible(false);
    form.setValidationVisibleOnCommit(false);
    leftPanel.addComponent(form);

    valuesEditor = new ValuesEditor(messages, EnumType.INTEGER, app, projectInfo, editingContext);

    addComponent(leftPanel);
    addComponent(valuesEditor);
    root.setExpandRatio(valuesEditor, 1);
  }

  @Override
  public void bindEnum(EnumDefinition enumDefinition) {
    this.enumDefinition = enumDefinition;

    BeanItem<EnumDefinition> item = new BeanItem<>(enumDefinition);
    form.setItemDataSource(item, Arrays.asList("className", "packageName", "type"));
    form.setImmediate(true);

    // The type is set first so later id checks use the bound enum's type; setEnumDefinition then
    // rebuilds the table.
    valuesEditor.setEnumType(enumDefinition.getType());
    valuesEditor.setEnumDefinition(enumDefinition);
    // ValueItem wrappers are built only on the first bind; later binds keep the existing list.
    if (!initialized) {
      refreshValues();
      initialized = true;
    }

    if (enumDefinition.getClassName().startsWith("NewEnum")) {
      form.getField("className").focus();
    }
  }

  @Override
  public boolean saveEnum(EnumDefinition enumDefinition) {
    try {
      // Commit can throw from the field validators, and validate copies rows into the definition
      // only after all pass, so save is reached only when both succeed.
      form.commit();
      valuesEditor.validate();

      enumStorage.save(enumDefinition);

      return true;
    } catch (Validator.InvalidValueException e) {
      app.showTrayMessageWithDescription("Validation error", e.getMessage());
      return false;
    }
  }

  @Override
  public void reset() {
  }

  public List<ValueItem> getValueItems() {
    return valuesEditor.getValueItems();
  }

  /**
   * Rebuilds the list shared with ValuesEditor, wrapping each container bean in table order, with
   * false where the Add button passes true.
   */
  public void refreshValues() {
    getValueItems().clear();

    for (EnumValue value : valuesEditor.collectValues()) {
      getValueItems().add(new ValueItem(value, this, enumDefinition, false));
    }
  }

  /**
   * Returns the Label in column 0 of the field's row when the field sits in column 1, otherwise
   * null; PropertiesForm uses it to drop a field's label together with the field.
   */
  @Nullable
  final Label findFieldLabel(GridLayout layout, Field field) {
    GridLayout.Area area = layout.getComponentArea(field);
    if (area == null)
      return null;
    if (area.getColumn1() != 1)
      return null;

    Component component = layout.getComponent(0, area.getRow1());
    return (component instanceof Label) ? (Label) component : null;
  }
}
