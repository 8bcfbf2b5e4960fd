/*
 * Builds the property form for one REST query: entity, name, view, query config, JPQL text and a
 * parameter table. activate binds an edited query; if it has no entity, only the name is shown and
 * the other fields stay disabled until an entity is picked, which runs doActivate. doActivate
 * binds the fields through a BeanItem so edits go straight into the query, fills the view and
 * config lists, and hands the query to the parameter editor. commit validates the fields and
 * parameters, then converts the query to XML and writes any query config that was created on the
 * spot. The activating flag keeps the entity listener from reacting while doActivate sets the
 * entity itself.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.rest.RestQueryXmlParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggestion;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public class RestQueryPropertiesPanel extends VerticalLayout {
    Project project;
    Messages msg;
    private App app;
    private RestQueryXmlParser restQueryXmlParser;
    JpqlSuggestionFactory jpqlSuggestionFactory;
    private RestQueryLoader restQueryLoader;

    /**
     * True while doActivate runs; the entity listener ignores changes during that time, since
     * doActivate sets the entity combo box itself.
     */
    boolean activating;

    /**
     * The query as it was before editing; the name check uses it to skip the query itself.
     */
    RestQuery initialRestQuery;
    RestQuery restQuery;
    Entity entity;

    private ComboBox entitySelect;
    private TextField queryNameField;
    private ComboBox viewSelect;
    private ComboBox queryConfigSelect;
    private CodeEditor queryEditor;
    private RestQueryParamsEditor paramsTable;

    /**
     * A config created because no module had one; the first successful commit writes it and then
     * clears this field.
     */
    private RestQueryConfig configToSave;

    public RestQueryPropertiesPanel(Project project, Messages msg, App app,
                                    RestQueryXmlParser restQueryXmlParser,
                                    JpqlSuggestionFactory jpqlSuggestionFactory,
                                    RestQueryLoader restQueryLoader) {
        this.project = project;
        this.msg = msg;
        this.app = app;
        this.restQueryXmlParser = restQueryXmlParser;
        this.jpqlSuggestionFactory = jpqlSuggestionFactory;
        this.restQueryLoader = restQueryLoader;

        // Two columns by six rows: labels in column 0, fields in column 1, and the parameter
        // editor spanning both columns of the last row.
        GridLayout mainLayout = new GridLayout(2, 6);
        mainLayout.setSpacing(true);
        mainLayout.setColumnExpandRatio(1, 1f);
        mainLayout.setMargin(new MarginInfo(true, false, true, true));

        Label entitySelectLab = new Label(msg.get("RestQueryPropertiesPanel.entity"));
        entitySelectLab.setWidthUndefined();
        mainLayout.addComponent(entitySelectLab, 0, 0);
        mainLayout.setComponentAlignment(entitySelectLab, Alignment.MIDDLE_LEFT);
        entitySelect = new ComboBox();
        entitySelect.setRequired(true);
        entitySelect.setRequiredError(msg.get("RestQueryPropertiesPanel.required.entity"));
        entitySelect.setWidth(100, Unit.PERCENTAGE);
        entitySelect.setImmediate(true);
        entitySelect.setNullSelectionAllowed(false);
        entitySelect.addValueChangeListener(new EntitySelectChangeListener());
        mainLayout.addComponent(entitySelect, 1, 0);

        Label viewNameLab = new Label(msg.get("RestQueryPropertiesPanel.name"));
        viewNameLab.setWidthUndefined();
        mainLayout.addComponent(viewNameLab, 0, 1);
        mainLayout.setComponentAlignment(viewNameLab, Alignment.MIDDLE_LEFT);
        queryNameField = new TextField();
        queryNameField.setWidth(100, Unit.PERCENTAGE);
        queryNameField.setRequired(true);
        queryNameField.setRequiredError(msg.get("RestQueryPropertiesPanel.required.name"));
        // The name must pass a validator built from this panel and a pattern of word characters,
        // $, dot and hyphen, the same set the parameter editor allows for parameter names.
        queryNameField.addValidator(new QueryNameValidator(this));
        queryNameField.addValidator(new RegexpValidator("[\\w\\d_$\\.\\-]*",
                msg.get("RestQueryPropertiesPanel.validation.name")));
        queryNameField.setImmediate(true);
        mainLayout.addComponent(queryNameField, 1, 1);

        Label viewSelectLab = new Label(msg.get("RestQueryPropertiesPanel.view"));
        viewSelectLab.setWidthUndefined();
        mainLayout.addComponent(viewSelectLab, 0, 2);
        mainLayout.setComponentAlignment(viewSelectLab, Alignment.MIDDLE_LEFT);
        viewSelect = new ComboBox();
        viewSelect.setRequired(true);
        viewSelect.setRequiredError(msg.get("RestQueryPropertiesPanel.required.view"));
        viewSelect.setWidth(100, Unit.PERCENTAGE);
        viewSelect.setImmediate(true);
        viewSelect.setNullSelectionAllowed(false);
        mainLayout.addComponent(viewSelect, 1, 2);

        Label queryConfigSelectLab = new Label(msg.get("RestQueryPropertiesPanel.queryConfig"));
        queryConfigSelectLab.setWidthUndefined();
        mainLayout.addComponent(queryConfigSelectLab, 0, 3);
        mainLayout.setComponentAlignment(queryConfigSelectLab, Alignment.MIDDLE_LEFT);
        queryConfigSelect = new ComboBox();
        queryConfigSelect.setRequired(true);
        queryConfigSelect.setRequiredError(msg.get("RestQueryPropertiesPanel.required.queryConfig"));
        queryConfigSelect.setWidth(100, Unit.PERCENTAGE);
        queryConfigSelect.setImmediate(true);
        queryConfigSelect.setNullSelectionAllowed(false);
        mainLayout.addComponent(queryConfigSelect, 1, 3);

        Label queryEditorLab = new Label(msg.get("RestQueryPropertiesPanel.queryEditor"));
        queryEditorLab.setWidthUndefined();
        mainLayout.addComponent(queryEditorLab, 0, 4);
        mainLayout.setComponentAlignment(queryEditorLab, Alignment.MIDDLE_LEFT);
        queryEditor = new CodeEditor();
        queryEditor.setRequired(true);
        queryEditor.setRequiredError(msg.get("RestQueryPropertiesPanel.required.queryEditor"));
        queryEditor.setShowGutter(false);
        queryEditor.setHandleTabKey(false);
        queryEditor.setMode(AceMode.sql);
        queryEditor.setWidth(100, Unit.PERCENTAGE);
        queryEditor.setHeight(100, Unit.PIXELS);
        queryEditor.addStyleName("editor-with-focus");
        new StudioSuggestionExtension(new QuerySuggester(this)).extend(queryEditor);
        queryEditor.setImmediate(true);
        mainLayout.addComponent(queryEditor, 1, 4);

        // The table stays empty until doActivate calls editParams.
        paramsTable = new RestQueryParamsEditor(msg, project);
        mainLayout.addComponent(paramsTable, 0, 5, 1, 5);

        Panel panel = new Panel(mainLayout);
        panel.setSizeFull();
        addComponent(panel);

        setSizeFull();
    }

    public void activate(RestQuery editedRestQuery,
                         RestQuery initialRestQuery,
                         boolean isNew) {
        // The fields edit this object directly; initialRestQuery is kept only for comparison.
        restQuery = editedRestQuery;
        this.initialRestQuery = initialRestQuery;
        entity = restQuery.getEntity();

        // The entity can be chosen only for a new query.
        initEntitySelect(isNew);

        // Without an entity, no views can be listed, so the form waits. The name is shown, the
        // other fields are disabled and focus goes to the entity box; choosing an entity fires the
        // listener.
        if (entity != null) {
            doActivate(isNew);
        } else {
            queryNameField.setValue(restQuery.getName());
            enableFields(false);
            entitySelect.focus();
        }
    }

    void doActivate(boolean isNew) {
        activating = true;

        entitySelect.setValue(entity);
        // A null value after setting is taken to mean the entity is not among the listed ones. The
        // user is told, the flag is reset and nothing else is bound.
        if (entitySelect.getValue() == null) {
            // Falls back to the class name when the entity has no name.
            String entityName = Strings.isNullOrEmpty(entity.getName()) ? entity.getClassName() : entity.getName();
            app.showWrapNotification(msg.format("RestQueryPropertiesPanel.validation.entity", entityName));
            activating = false;
            return;
        }

        // Each bound field reads and writes the matching property of restQuery; for example,
        // typing in the name field calls setName.
        BeanItem<RestQuery> item = new BeanItem<>(restQuery);

        queryNameField.setPropertyDataSource(item.getItemProperty("name"));

        // Cleared first because the entity may have changed; the list then holds that entity's
        // views.
        viewSelect.removeAllItems();
        viewSelect.addItems(entity.getViews());
        viewSelect.setPropertyDataSource(item.getItemProperty("view"));

        // Runs before binding, so for a new query a sole config is already in the property the
        // combo box reads.
        initRestQueryConfigSelect(isNew);
        queryConfigSelect.setPropertyDataSource(item.getItemProperty("restQueryConfig"));

        queryEditor.setPropertyDataSource(item.getItemProperty("jpql"));

        paramsTable.editParams(restQuery);

        activating = false;
    }

    private void initRestQueryConfigSelect(boolean isNew) {
        List<RestQueryConfig> restQueryConfigs = new ArrayList<>();
        for (Module m : project.getModules()) {
            // Null modules are skipped.
            if (m == null) {
                continue;
            }
            restQueryConfigs.addAll(m.getRestQueryConfigs());
        }
        // With no config in any module, one is created so the query can still refer to a config;
        // it is saved only on commit.
        if (restQueryConfigs.isEmpty()) {
            configToSave = restQueryLoader.createRestQueriesConfig();
            restQueryConfigs.add(configToSave);
        }

        // Ordered by display text; ObjectUtils.compare puts null before non-null.
        restQueryConfigs.sort((o1, o2) -> ObjectUtils.compare(o1.toString(), o2.toString()));
        queryConfigSelect.addItems(restQueryConfigs);
        // For a new query with exactly one option, that option is preselected, for example the
        // freshly created config.
        if (isNew && restQueryConfigs.size() == 1) {
            restQuery.setRestQueryConfig(restQueryConfigs.get(0));
        }
    }

    private void initEntitySelect(boolean entitySelectEnabled) {
        entitySelect.setEnabled(entitySelectEnabled);

        // Candidates are the project's own entities plus those the base projects offer for this
        // project. Mapped superclasses are skipped, and only persistent or embeddable entities are
        // kept.
        List<Entity> entities = new ArrayList<>();
        project.getEntities().stream()
                .filter(e->!e.isMappedSuperclass())
                .filter(e->e.isPersistentEntity() || e.isEmbeddable())
                .forEach(entities::add);

        project.allBaseProjects().forEach(bp ->
                bp.getSuitableEntities(project).stream()
                        .filter(be->!be.isMappedSuperclass())
                        .filter(be -> be.isPersistentEntity() || be.isEmbeddable())
                        .forEach(entities::add)
        );
        entitySelect.addItems(entities);
    }

    void enableFields(boolean enable) {
        viewSelect.setEnabled(enable);
        queryConfigSelect.setEnabled(enable);
        queryEditor.setEnabled(enable);
        paramsTable.setEnabled(enable);
    }

    /**
     * Field checks come before parameter checks. Any InvalidValueException, including
     * EmptyValueException from required fields or the parameter editor, is shown as a notification
     * and ends with false.
     */
    public boolean commit() {
        try {
            validate();
            paramsTable.commit();

        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        // Runs only after all checks have passed and the parameters have been copied into
        // restQuery.
        restQueryXmlParser.attributesToXml(restQuery);

        // Written once, then cleared so later commits don't write it again.
        if (configToSave != null) {
            restQueryLoader.writeRestQueriesConfig(configToSave);
            configToSave = null;
        }

        return true;
    }

    private void validate() {
        // Each call throws on its first failure, so this order decides which message the user
        // sees: entity, config, name, view, then query text.
        entitySelect.validate();
        queryConfigSelect.validate();
        queryNameField.validate();
        viewSelect.validate();
        queryEditor.validate();
    }

    void addNewParam() {
        paramsTable.addNewParam();
    }

    List<String> getParamsNames() {
        // Names come from the table rows, committed or not, sorted alphabetically.
        return paramsTable.getParams().stream()
                .map(RestQuery.Param::getName)
                .sorted()
                .collect(Collectors.toList());
    }

    private class EntitySelectChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Object value = event.getProperty().getValue();
            // Reacts only to a user's choice of an entity; during doActivate the flag is set.
            if (value instanceof Entity && !activating) {
                entity = (Entity) value;
                restQuery.setEntity(entity);
                enableFields(true);
                // Handled as a new query so a sole config is preselected.
                doActivate(true);
            }
        }
    }

    private class QueryExistValidator extends AbstractStringValidatorExt {
        public QueryExistValidator() {
            super(msg.get("RestQueryPropertiesPanel.validation.queryNameExist"));
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            // Valid only when an entity is set and no other query of the same entity already has
            // this name. The query being edited is skipped by identity, so keeping its own name
            // passes. ObjectUtils.equals treats two null entities as equal.
            return restQuery.getEntity() != null && project.getRestQueries().stream()
                    .filter(rq->ObjectUtils.equals(rq.getEntity(), restQuery.getEntity()))
                    .noneMatch(rq ->
                            rq != initialRestQuery && value.equals(rq.getName()));
        }
    }

    private class RestQuerySuggester implements Suggester {
        @Override
        public List<Suggestion> getSuggestions(String text, int cursor) {
            // The current parameter names go to the suggestion factory under a fixed key.
            List<String> queryParamsNames = RestQueryPropertiesPanel.this.getParamsNames();
            Map<String, Object> params = new HashMap<>();
            params.put("REST query", queryParamsNames);
            return jpqlSuggestionFactory.requestHint(text, cursor, params);
        }

        @Override
        public String applySuggestion(Suggestion sugg, String text, int cursor) {
            StudioSuggestion studioSuggestion = (StudioSuggestion) sugg;
            // Inserts only the suffix at the cursor; for example, text ab with cursor 1 and suffix
            // X gives aXb.
            return text.substring(0, cursor) + studioSuggestion.getValueSuffix() + text.substring(cursor);
        }
    }
}
