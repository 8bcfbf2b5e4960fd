/*
 * Shows a REST query's parameters in an editable table backed by a BeanContainer keyed by integers
 * from nextId, with generated columns for row actions, name and type. loadParams must run first,
 * since it creates the container that the add button and the column generators use. Cell edits go
 * into the parameter beans, and validateParams checks every row before replacing the query's
 * parameter list with the rows in table order.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ed.ddl.ReservedWords;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQueryParam;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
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
    public static final String ACTIONS_COLUMN = "_ACTIONS_";
    protected Messages messages;
    protected Table table;
    protected BeanContainer<Integer, RestQueryParam> paramsContainer;
    protected LocMessageEditor panel;
    protected Project project;
    protected ComponentDescriptor query;
    /**
     * Source of container ids; it is never reset, so ids keep growing across reloads and stay
     * unique within this editor.
     */
    private int nextId = 0;

    public RestQueryParamsEditor(Messages messages, Project project) {
        this.messages = messages;
        this.project = project;

        table = new Table(messages.getMessage("ParamsEditor.caption"));
        table.setStyleName("table-editable");
        // Sorting is off; row order is what validateParams writes back as the parameter order.
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.setWidth(100, Unit.PERCENTAGE);
        table.setHeight(240, Unit.PIXELS);
        addComponent(table);

        setWidth(600, Unit.PIXELS);
        setSpacing(true);

        Button addBtn = new StudioButton(messages.getMessage(Common.ADD));
        addBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> addEmptyParam());
        addBtn.setDescription("Ctrl+\\");
        addComponent(addBtn);
    }

    void addEmptyParam() {
        RestQueryParam param = new RestQueryParam("", "");
        // The new bean gets its id from the resolver set in loadParams; paramsContainer is null
        // before that call.
        paramsContainer.addBean(param);
    }

    public void loadParams(ComponentDescriptor query) {
        this.query = query;

        // Existing generators are removed first so a repeated load replaces them instead of adding
        // a second generator for the same column.
        table.removeGeneratedColumn(ACTIONS_COLUMN);
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("type");

        table.addGeneratedColumn(ACTIONS_COLUMN, new ParamActionsColumnGenerator(this));
        table.addGeneratedColumn("name", new NameColumnGenerator(this));
        table.addGeneratedColumn("type", new TypeColumnGenerator(this));
        paramsContainer = new BeanContainer<>(RestQueryParam.class);
        // Each added bean gets nextId++, e.g. three params on the first load get ids 0, 1, 2 and a
        // later load continues at 3.
        paramsContainer.setBeanIdResolver((AbstractBeanContainer.BeanIdResolver & Serializable)
                bean -> nextId++);
        table.setContainerDataSource(paramsContainer);
        table.setVisibleColumns(ACTIONS_COLUMN, "name", "type");
        // The actions column has an empty header.
        table.setColumnHeaders("", "name", "type");

        // Widths 70 + 185 + 335 = 590 pixels fit inside the editor's 600-pixel width.
        table.setColumnWidth(ACTIONS_COLUMN, 70);
        table.setColumnWidth("name", 185);
        table.setColumnWidth("type", 335);

        // The query's own param objects are added, so cell edits change them before any validation
        // runs.
        for (RestQueryParam param : query.getParams()) {
            paramsContainer.addBean(param);
        }
    }

    public void validateParams() {
        // Rows are checked in container order, and the first failure throws with a message naming
        // the parameter or type; the query's list is then not replaced.
        Set<String> existingNames = new HashSet<>(paramsContainer.size() * 2);

        for (Integer id : paramsContainer.getItemIds()) {
            final RestQueryParam bean = paramsContainer.getItem(id).getBean();
            String name = bean.getName();

            if (Strings.isNullOrEmpty(name)) {
                throw new Validator.EmptyValueException("Parameter name can't be empty");
            }

            // Duplicates are exact, case-sensitive matches, and a name enters the set only after
            // all its checks pass, e.g. two rows named id fail on the second.
            if (existingNames.contains(name)) {
                throw new Validator.InvalidValueException("Several parameters with the name " + name);
            }

            if (!isValidName(name)) {
                throw new Validator.InvalidValueException("Invalid parameter name: " + name);
            }

            if (ReservedWords.isReserved(name, project)) {
                throw new Validator.InvalidValueException("Name '" + name + "' is a reserved DBMS keyword");
            }

            String type = bean.getType();

            if (Strings.isNullOrEmpty(type)) {
                throw new Validator.EmptyValueException("Please specify type for '" + name + "' parameter");
            }

            if (!isValidType(type)) {
                throw new Validator.InvalidValueException("Invalid parameter type: " + type);
            }

            existingNames.add(name);
        }

        // The list is replaced only after every row passed, so a failure never leaves it half
        // rewritten.
        query.getParams().clear();
        query.getParams().addAll(collectParams());
    }

    public Collection<RestQueryParam> collectParams() {
        return paramsContainer.getItemIds().stream().map(id -> paramsContainer.getItem(id).getBean())
                .collect(Collectors.toList());
    }

    final List<String> getSupportedTypes() {
        // Builds a new immutable list of eight fully qualified class names on each call, e.g.
        // java.lang.Boolean; used as combo box suggestions.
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

    private boolean isValidType(@Nonnull String type) {
        // Accepts dot-separated Java-style identifiers with an optional trailing [], e.g.
        // java.util.UUID and java.util.UUID[] pass while 1abc and a..b fail.
        return type.matches("([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*(\\[\\])?");
    }

    private boolean isValidName(@Nonnull String name) {
        // Allows letters, digits, underscore, $, dot and hyphen, so user-id passes and a b fails;
        // an empty name is rejected before this check.
        return name.matches("[\\w\\d_$\\.\\-]*");
    }
}
