/*
 * Edits the list of enum values as a table backed by a BeanContainer of EnumValue beans keyed by
 * Integer ids. setEnumDefinition must run first: it creates the container, installs the actions,
 * name and id column generators, and loads the definition's values. Rows are then added by the Add
 * button and reordered or removed from the actions column. validate checks every row, commits the
 * ValueItem list and writes the rows back into the definition in table order.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.backend.source.java.JavaKeywords;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.editing.ValueItem;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ValuesEditor extends VerticalLayout {

  public static final String ACTIONS_COLUMN = "_ACTIONS_";

  protected Messages messages;
  protected Table valuesTable;
  protected BeanContainer<Integer, EnumValue> valuesContainer;
  protected LocMessageEditor editingContext;

  /**
   * ValueItems for the rows, refreshed by EnumPropertiesPanel and appended to by the Add button.
   */
  protected List<ValueItem> valueItems = new ArrayList<>();

  protected EnumType enumType;

  protected App app;
  protected Project projectInfo;
  protected EnumDefinition enumDefinition;

  /**
   * Next id for ValueIdResolver; nothing here resets it, so ids keep growing across rebinds.
   */
  int nextBeanId = 0;

  MessageService valuesService;

  public ValuesEditor(Messages messages, EnumType type, App app, Project projectInfo, LocMessageEditor editingContext) {
    this.messages = messages;
    this.enumType = type;
    this.app = app;
    this.editingContext = editingContext;
    this.projectInfo = projectInfo;

    valuesService = app.getRequiredBean(MessageService.class);

    valuesTable = new Table(messages.getMessage("ValuesEditor.caption"));
    valuesTable.setStyleName("table-editable");
    // Sorting is off so the table shows container order, which the arrow buttons change and
    // validate writes back.
    valuesTable.setSortEnabled(false);
    valuesTable.setImmediate(true);

    setWidth(500, Unit.PIXELS);
    setHeight("100%");
    setSpacing(true);

    valuesTable.setSizeFull();

    addComponent(valuesTable);

    setExpandRatio(valuesTable, 1);

    addComponent(createButtonsLayout());
  }

  private HorizontalLayout createButtonsLayout() {
    HorizontalLayout buttonsLayout = new HorizontalLayout();
    buttonsLayout.setWidthUndefined();

    Button addBtn = new StudioButton(messages.getMessage(MessageKeys.ADD));
    buttonsLayout.addComponent(addBtn);
    addBtn.addClickListener((Button.ClickListener & Serializable) event -> {
      // The new row starts with an empty name and id, so validate rejects it until both are
      // filled.
      EnumValue enumValue = new EnumValue("", "");
      valuesContainer.addBean(enumValue);

      ValueItem valueItem = new ValueItem(enumValue, this, enumDefinition, true);
      valueItems.add(valueItem);
    });
    addBtn.setDescription("Ctrl+\\");
    // Ctrl+\ (key code 220, modifier 17)
    addBtn.setClickShortcut(220, 17);

    return buttonsLayout;
  }

  public void setEnumDefinition(EnumDefinition enumDefinition) {
    this.enumDefinition = enumDefinition;

    // Old generators are removed first so a second bind doesn't register the same column ids
    // twice.
    valuesTable.removeGeneratedColumn(ACTIONS_COLUMN);
    valuesTable.removeGeneratedColumn("name");
    valuesTable.removeGeneratedColumn("value");

    valuesTable.addGeneratedColumn(ACTIONS_COLUMN, new ValueActionsColumnGenerator(this));
    valuesTable.addGeneratedColumn("name", new EditableCellGenerator(this));
    valuesTable.addGeneratedColumn("value", new ValueCellGenerator(this));

    // A fresh container replaces the old one, dropping rows left from an earlier definition.
    valuesContainer = new BeanContainer(EnumValue.class);
    valuesContainer.setBeanIdResolver(new ValueIdResolver(this));

    valuesTable.setContainerDataSource(valuesContainer);
    valuesTable.setVisibleColumns(ACTIONS_COLUMN, "name", "value");
    // The value column is headed id; widths of 70 + 235 + 185 = 490 pixels fit inside the
    // 500-pixel editor.
    valuesTable.setColumnHeaders("", "name", "id");
    valuesTable.setColumnWidth(ACTIONS_COLUMN, 70);
    valuesTable.setColumnWidth("name", 235);
    valuesTable.setColumnWidth("value", 185);

    // The definition's own beans go in, so cell edits change them directly.
    for (EnumValue value : enumDefinition.getValues()) {
      valuesContainer.addBean(value);
    }
  }

  public void validate() {
    // Checks rows in table order and throws at the first problem, so only one error is reported.
    // Duplicates are caught against earlier rows: names A, B, A fail on the third row with
    // "Several values with the name A".
    Set<String> names = new HashSet<>(valuesContainer.size() * 2);
    for (Integer itemId : valuesContainer.getItemIds()) {
      BeanItem<EnumValue> item = valuesContainer.getItem(itemId);
      EnumValue value=item.getBean();
      String name = value.getName();

      if (Strings.isNullOrEmpty(name))
        throw new Validator.EmptyValueException("Name can't be empty");
      else if (names.contains(name))
        throw new Validator.InvalidValueException("Several values with the name " + name);
      else if (!isValidName(name))
        throw new Validator.InvalidValueException("Invalid name: " + name);
      else if (JavaKeywords.isKeyword(name))
        throw new Validator.InvalidValueException("Name '" + name + "' is a reserved keyword in Java");

      String id = value.getValue();

      if (Strings.isNullOrEmpty(id))
        throw new Validator.EmptyValueException("Id of '" + name + "' is empty");
      else if (!isValidId(id))
        throw new Validator.InvalidValueException("Invalid id: " + id);

      names.add(name);
    }

    // ValueItems commit only after every row has passed.
    for (ValueItem valueItem : valueItems) {
      valueItem.commit();
    }

    // The definition's list is replaced with the container beans in display order.
    enumDefinition.getValues().clear();
    for (EnumValue value : collectValues()) {
      enumDefinition.getValues().add(value);
    }
  }

  public void setEnumType(EnumType type) {
    this.enumType = type;
  }

  public List<ValueItem> getValueItems() {
    return valueItems;
  }

  public Collection<EnumValue> collectValues() {
    return valuesContainer.getItemIds()
            .stream()
            .map(id->valuesContainer.getItem(id).getBean())
            .collect(Collectors.toList());
  }

  /**
   * Returns the name-field value of the first ValueItem whose bean has this name; if that value is
   * null or no bean matches, returns keyName unchanged.
   */
  String resolveCaption(String keyName) {
    for (ValueItem valueItem : valueItems) {
      EnumValue value = (EnumValue) valueItem.getBean();
      if (Objects.equals(value.getName(), keyName)) {
        String propEditorValue = (String) valueItem.getForm().getFieldValue("name");
        if (propEditorValue != null) {
          return propEditorValue;
        }
        break;
      }
    }
    return keyName;
  }

  /**
   * STRING accepts any non-empty id. INTEGER needs a value Integer.parseInt accepts, so 42 and -7
   * pass while 4.2 or 3000000000 fail. Any other type throws IllegalStateException, which saveEnum
   * does not catch.
   */
  private boolean isValidId(String value) {
    if (Strings.isNullOrEmpty(value))
      return false;
    else if (enumType == EnumType.STRING)
      return true;
    else if (enumType == EnumType.INTEGER) {
      try {
        Integer.parseInt(value);
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    } else
      throw new IllegalStateException("Unknown enum type: " + enumType);
  }

  /**
   * The whole string must be one or more ASCII letters followed by word characters or $: Red_2 and
   * a$b pass, _red and 2red fail.
   */
  final boolean isValidName(@Nonnull String value) {
    return value.matches("\\b[a-zA-Z]+[\\w\\d_$]*");
  }
}
