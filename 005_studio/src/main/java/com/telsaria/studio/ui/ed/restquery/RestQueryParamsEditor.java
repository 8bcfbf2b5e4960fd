/*
 * Edits the parameter list of a REST query in a Vaadin table whose rows are the query's Param
 * beans. editParams must run first: it binds the query, builds a fresh bean container and
 * registers generated columns. Each row then shows move and remove buttons, a text field for the
 * name and a combo box for the type, and these fields write straight into the row's bean. Rows are
 * added with the Add button or addNewParam, and are reordered or removed in place. commit
 * validates every row and only then replaces the query's parameter list with the rows in table
 * order, while getParams reads the current rows whether committed or not.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class RestQueryParamsEditor extends VerticalLayout {
    /**
     * Column id of the generated buttons column; no bean property backs it, so it exists only
     * through ActionsColumnGenerator.
     */
    public static final String ACTIONS = "_ACTIONS_";

    protected Messages msg;

    protected Table table;
    /**
     * Created anew by editParams and null until then, so addNewParam, commit and getParams need
     * editParams to have run first.
     */
    protected BeanContainer<Integer, RestQuery.Param> container;
    protected LocMessageEditor messageEditor;
    protected Project project;
    protected RestQuery restQuery;

    /**
     * Source of item ids: the resolver hands out 0, 1, 2 and so on, and the counter is never
     * reset, so ids stay unique even across repeated editParams calls.
     */
    private int lastAttrsId = 0;

    public RestQueryParamsEditor(Messages msg, Project project) {
        this.msg = msg;
        this.project = project;

        table = new Table(msg.get("ParamsEditor.caption"));
        table.setStyleName("table-editable");
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.setWidth(100, Unit.PERCENTAGE);
        table.setHeight(240, Sizeable.Unit.PIXELS);
        addComponent(table);

        setWidth(600, Unit.PIXELS);
        setSpacing(true);
        Button addBtn = new StudioButton(msg.get(Messages.Common.ADD));
        // The intersection cast makes the lambda Serializable, as Vaadin keeps listeners in
        // serializable session state.
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewParam());
        addBtn.setDescription("Ctrl+\\");
        addComponent(addBtn);
    }

    void addNewParam() {
        // A blank row; commit rejects its empty name and type until the user fills them in.
        RestQuery.Param newParam = new RestQuery.Param("", "");
        container.addBean(newParam);
    }

    public void editParams(RestQuery restQuery) {
        this.restQuery = restQuery;
        // Generators are removed before being added again because editParams can run many times on
        // the same table, and Table does not accept a second generator under an existing id.
        table.removeGeneratedColumn(ACTIONS);
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("type");
        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());
        // The generated name and type columns take the place of the bean's own name and type
        // properties and show editable fields bound to them.
        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("type", new TypeColumnGenerator());

        container = new BeanContainer<>(RestQuery.Param.class);
        // Each addBean call gets the next counter value as its id; for example, three params
        // loaded after an earlier edit that used ids 0 and 1 get 2, 3 and 4.
        container.setBeanIdResolver((AbstractBeanContainer.BeanIdResolver & Serializable) bean -> lastAttrsId++);
        table.setContainerDataSource(container);
        table.setVisibleColumns(ACTIONS, "name", "type");
        table.setColumnHeaders("", "name", "type");
        table.setColumnWidth(ACTIONS, 70);
        table.setColumnWidth("name", 185);
        table.setColumnWidth("type", 335);
        // The query's Param objects become the rows, so edits in the cell fields write into them.
        for (RestQuery.Param param : restQuery.getParams()) {
            container.addBean(param);
        }
    }

    public void commit() {
        // Names seen so far; a duplicate is caught when its second occurrence is reached.
        Set<String> paramNames = new HashSet<>(container.size() * 2);
        for (Integer itemId : container.getItemIds()) {
            RestQuery.Param param = container.getItem(itemId).getBean();
            String name = param.getName();
            // Checks run per row in this order and stop at the first failure: empty name,
            // duplicate, invalid characters, reserved DBMS keyword, empty type, malformed type.
            // EmptyValueException is a kind of InvalidValueException, so a caller catching the
            // latter gets both.
            if (Strings.isNullOrEmpty(name)) {
                throw new Validator.EmptyValueException("Parameter name can't be empty");
            }
            if (paramNames.contains(name)) {
                throw new Validator.InvalidValueException("Several parameters with the name " + name);
            }
            if (!validateName(name)) {
                throw new Validator.InvalidValueException("Invalid parameter name: " + name);
            }
            if (DbManager.isReservedKeyword(name, project)) {
                throw new Validator.InvalidValueException("Name '" + name + "' is a reserved DBMS keyword");
            }

            String type = param.getType();
            if (Strings.isNullOrEmpty(type)) {
                throw new Validator.EmptyValueException("Please specify type for '" + name + "' parameter");
            }
            if (!validateType(type)) {
                throw new Validator.InvalidValueException("Invalid parameter type: " + type);
            }
            // Added only after every check has passed for this row.
            paramNames.add(name);
        }
        // Reached only when every row is valid, so a failed commit leaves the query's list
        // untouched. getParams reads the container, not this list, so clearing first loses
        // nothing.
        restQuery.getParams().clear();
        restQuery.getParams().addAll(getParams());
    }

    public Collection<RestQuery.Param> getParams() {
        // Returns a new list in table order, including rows not yet committed.
        return container.getItemIds().stream()
                .map(itemId -> container.getItem(itemId).getBean())
                .collect(Collectors.toList());
    }

    /**
     * Eight fully qualified type names offered in every type combo box; a name the user types in
     * is also accepted if validateType passes.
     */
    private List<String> getTypeOptions() {
        return ImmutableList.<String>builder()
                .add(Boolean.class.getName())
                .add(Double.class.getName())
                .add(Integer.class.getName())
                .add(Long.class.getName())
                .add(String.class.getName())
                .add(BigDecimal.class.getName())
                .add(Date.class.getName())
                .add(UUID.class.getName())
                .build();
    }


    private boolean validateType(@Nonnull String paramType) {
        // Accepts a dotted Java-style class name with at most one trailing [] pair. For example,
        // java.lang.String and String[] pass, while 1abc, a..b and int[][] fail.
        return paramType.matches("([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*(\\[\\])?");
    }

    private boolean validateName(@Nonnull String name) {
        // Allows only word characters, $, dot and hyphen: user.id-2 passes and a b fails. The
        // empty string also matches, but commit rejects it earlier.
        return name.matches("[\\w\\d_$\\.\\-]*");
    }

    private class ActionsColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // The resolver only produces Integer ids; any other id gets an empty cell.
            if (!(itemId instanceof Integer)) return null;
            Integer selectedItemId = ((Integer) itemId);
            // The id and bean are captured here so the button handlers can re-insert the same row
            // after removing it.
            RestQuery.Param selectedParam = container.getItem(itemId).getBean();
            HorizontalLayout layout = new HorizontalLayout();
            layout.setStyleName("action-column-layout");
            layout.setSpacing(true);

            Button upBtn = new StudioButton();
            // A negative tab index leaves these buttons out of keyboard tab navigation.
            upBtn.setTabIndex(-2);
            upBtn.setIcon(FontAwesome.ARROW_UP);
            upBtn.addStyleName("borderless");
            upBtn.addStyleName("up-btn");
            upBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                // Moving up removes the row and re-inserts it one position earlier. For [A,B,C],
                // moving C takes index 2, leaves [A,B], then puts C at 1, giving [A,C,B].
                if (container.isFirstId(selectedItemId)) return;

                int index = container.indexOfId(selectedItemId);
                container.removeItem(selectedItemId);
                container.addItemAt(index - 1, selectedItemId, selectedParam);
            });
            layout.addComponent(upBtn);

            Button downBtn = new StudioButton();
            downBtn.setTabIndex(-2);
            downBtn.setIcon(FontAwesome.ARROW_DOWN);
            downBtn.addStyleName("borderless");
            downBtn.addStyleName("down-btn");
            downBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                // Removal shifts later rows back, so re-inserting at index + 1 places the row
                // after its former successor. For [A,B,C], moving A down gives [B,A,C].
                if (container.isLastId(selectedItemId)) return;

                int index = container.indexOfId(selectedItemId);
                container.removeItem(selectedItemId);
                container.addItemAt(index + 1, selectedItemId, selectedParam);
            });
            layout.addComponent(downBtn);

            Button removeBtn = new StudioButton();
            removeBtn.setTabIndex(-2);
            removeBtn.setIcon(FontAwesome.TIMES);
            removeBtn.addStyleName("borderless");
            removeBtn.addClickListener((Button.ClickListener & Serializable) event ->
                    container.removeItem(selectedItemId)
            );
            layout.addComponent(removeBtn);

            return layout;
        }
    }

    protected class TypeColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // A new combo box for each cell, bound to the row's type property, so a picked or
            // typed value is written into the bean at once.
            ComboBox field = new ComboBox();
            field.setWidth("100%");
            field.addItems(getTypeOptions());
            field.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            // New items let the user enter any type name; its form is checked only in commit.
            field.setNewItemsAllowed(true);
            field.setFilteringMode(FilteringMode.CONTAINS);
            field.setImmediate(true);
            return field;
        }
    }

    protected class StringColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Component generateCell(Table source, Object itemId, Object columnId) {
            TextField textField = new TextField();
            textField.setWidth("100%");
            // Binds the field to the row's name property, so typing updates the bean.
            textField.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            // Focus is requested for each name cell as it is generated.
            textField.focus();
            return textField;
        }
    }

    /**
     * Package-level access to the same eight type names the combo boxes offer.
     */
    final List<String> getSupportedTypes() {
        return getTypeOptions();
    }
}
