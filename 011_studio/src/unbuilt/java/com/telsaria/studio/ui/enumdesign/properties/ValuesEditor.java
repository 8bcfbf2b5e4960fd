/*
 * Editable table of an enum's values, one row per EnumValue with its name and id, plus an add
 * button. setModel rebuilds the table's columns and a fresh bean container from the model's
 * values; addRow, which the button also calls, appends a new value and a ValueBinding for it.
 * commit validates every row, applies the bindings and then replaces the model's value list with
 * the container's beans. setModel must run before addRow, commit or collectValues, since they use
 * the container and model it sets.
 */
package com.telsaria.studio.ui.enumdesign.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.code.java.JavaKeywords;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ValueBinding;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator.EmptyValueException;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanContainer;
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

    protected Table table;
    protected BeanContainer<Integer, EnumValue> container;

    protected LocMessageEditor context;
    /**
     * Bindings for added rows: addRow appends one per new value and commit applies each, while
     * setModel leaves the list untouched.
     */
    protected List<ValueBinding> rows = new ArrayList<>();

    /**
     * Type used by isValidId; only the constructor and setType change it, while createNextRow
     * reads model.getType() instead.
     */
    protected EnumType valueType;

    protected App app;

    protected Project project;
    protected Enum model;

    int nextId = 0;
    EnumService enumService;

    @SuppressWarnings("WeakerAccess")
    public ValuesEditor(Messages messages, EnumType type, App app, Project project,
                        LocMessageEditor context) {
        this.messages = messages;
        this.valueType = type;
        this.app = app;
        this.project = project;
        this.context = context;
        this.enumService = app.getBean(EnumService.class);

        table = new Table(messages.getMessage("ValuesEditor.caption"));
        table.setStyleName("table-editable");
        table.setSortEnabled(false);

        table.setImmediate(true);
        setWidth(500, Unit.PIXELS);
        setHeight("100%");
        setSpacing(true);

        table.setSizeFull();
        addComponent(table);

        setExpandRatio(table, 1.0f);

        addComponent(createButtonsLayout());
    }

    private HorizontalLayout createButtonsLayout() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setWidthUndefined();

        Button addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        horizontalLayout.addComponent(addButton);
        // The intersection cast makes the lambda listener Serializable, so the component stays
        // serializable.
        addButton.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> addRow());

        addButton.setDescription("Ctrl+\\");

        return horizontalLayout;
    }

    void addRow() {
        // Needs setModel first, since both the container and the model are read here.
        EnumValue newValue = createNextRow();
        container.addBean(newValue);
        rows.add(new ValueBinding(newValue, this, model, true));
    }

    private EnumValue createNextRow() {
        // Every current id must parse as a multiple of 10; the next id is then the largest plus
        // 10. For example, 10, 20, 30 gives 40 and an empty table gives 10. An id such as 15, or
        // one that is not a number, stops the scan and leaves the new id empty, as it is for
        // string enums.
        if (model.getType() == EnumType.INTEGER) {
            //calculate next sequential number step 10
            boolean sequential = true;
            int maxNumber = 0;
            for (Integer id : container.getItemIds()) {
                EnumValue enumValue = container.getItem(id).getBean();
                try {
                    int number = Integer.valueOf(enumValue.getValue());
                    if (number % 10 != 0) {
                        sequential = false;
                        break;
                    }
                    maxNumber = Math.max(number, maxNumber);
                } catch (NumberFormatException e) {
                    sequential = false;
                    break;
                }
            }

            if (sequential) {
                return new EnumValue("", String.valueOf(maxNumber + 10));
            }
        }


        return new EnumValue("", "");
    }

    public void setModel(Enum model) {
        this.model = model;

        // Generated columns are removed before being added, so that calling setModel again does
        // not register the same column twice, which Table rejects.
        table.removeGeneratedColumn(ACTIONS_COLUMN);

        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn(ACTIONS_COLUMN, new ActionsColumnGenerator(this));

        table.addGeneratedColumn("name", new NameColumnGenerator(this));

        table.addGeneratedColumn("value", new ValueColumnGenerator(this));

        // Each call builds a new container whose row ids come from ValueIdResolver rather than
        // from the beans.
        container = new BeanContainer<>(EnumValue.class);
        container.setBeanIdResolver(new ValueIdResolver(this));
        table.setContainerDataSource(container);

        table.setVisibleColumns(new Object[]{ACTIONS_COLUMN, "name", "value"});
        // The value column is headed "id", the term the validation messages use.
        table.setColumnHeaders("", "name", "id");


        table.setColumnWidth(ACTIONS_COLUMN, 70);
        table.setColumnWidth("name", 235);
        table.setColumnWidth("value", 185);

        // The container holds the model's own EnumValue objects, not copies.
        List<EnumValue> values = model.getValues();
        for (EnumValue value : values) {
            container.addBean(value);
        }
    }

    public void commit() {
        // Rows are checked in container order and the first broken rule throws: empty name,
        // repeated name, a name failing isValidName, a Java keyword, then an empty id, an id
        // invalid for valueType, or a repeated id.
        Set<String> names = new HashSet<>(container.size() * 2);
        Set<String> ids = new HashSet<>(container.size() * 2);
        for (Integer id : container.getItemIds()) {
            EnumValue value = container.getItem(id).getBean();
            String name = value.getName();
            if (Strings.isNullOrEmpty(name)) {
                throw new EmptyValueException("Name can't be empty");
            }
            if (names.contains(name)) {
                throw new InvalidValueException("Several values with the name " + name);
            } else if (!isValidName(name)) {
                throw new InvalidValueException("Invalid name: " + name);
            } else if (JavaKeywords.isKeyword(name)) {
                throw new InvalidValueException("Name '" + name + "' is a reserved keyword in Java");
            }

            String val = value.getValue();
            if (Strings.isNullOrEmpty(val)) {
                throw new EmptyValueException("Id of '" + name + "' is empty");
            }
            if (!isValidId(val)) {
                throw new InvalidValueException("Invalid id: " + val);
            }
            if (ids.contains(val)) {
                throw new InvalidValueException("Several items with the value " + val);
            }
            ids.add(val);
            names.add(name);
        }

        // Bindings are applied only once every row has passed, so a failed validation returns
        // before any binding or the model list is touched.
        for (ValueBinding row : rows) {
            row.apply();
        }

        // The model's list is cleared and refilled in container order, so rows added or removed in
        // the table are reflected in it.
        model.getValues().clear();
        model.getValues().addAll(collectValues());
    }


    public void setType(EnumType type) {
        this.valueType = type;
    }

    public List<ValueBinding> getRows() {
        return rows;
    }

    /**
     * Returns the current beans in container order as a new list.
     */
    public Collection<EnumValue> collectValues() {
        return container.getItemIds()
                .stream()
                .map(i -> container.getItem(i).getBean())
                .collect(Collectors.toList());
    }

    private String resolveId(String name) {
        for (ValueBinding valueBinding : rows) {
            if (!Objects.equals(((EnumValue) valueBinding.getBean()).getName(), name))
                continue;

            String id = (String) valueBinding.getPropertyValues().get("name");
            if (id != null) {
                return id;
            } else {
                return name;
            }
        }

        return name;
    }

    /**
     * STRING accepts any non-empty id; INTEGER accepts only text that Integer.parseInt accepts,
     * e.g. 42 or -7 but not 4.2 or 3000000000; any other type throws IllegalStateException.
     */
    private boolean isValidId(String id) {
        if (Strings.isNullOrEmpty(id))
            return false;

        if (valueType == EnumType.STRING) {
            return true;
        }

        if (valueType == EnumType.INTEGER) {
            try {
                Integer.parseInt(id);
                return true;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        throw new IllegalStateException("Unknown enum type: " + valueType);
    }

    /**
     * The whole name must match: one or more letters first, then letters, digits, underscores or
     * dollar signs. For example, Red_1 passes, while 1Red, _Red and Red-1 fail.
     */
    final boolean isValidName(@Nonnull String name) {
        return name.matches("\\b[a-zA-Z]+[\\w\\d_$]*");
    }
}
