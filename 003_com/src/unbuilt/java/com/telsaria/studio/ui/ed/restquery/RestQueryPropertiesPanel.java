/*
 * Lays out a scrolling form that edits one REST query descriptor: its entity, name, view, query
 * config, JPQL text and parameters. bind points the form at a descriptor and fills the entity
 * choices. Once an entity is known, bindFields attaches the fields to the descriptor's bean
 * properties, so edits write straight into it. save validates fields and parameters, hands the
 * query to the backend, and then stores any default config that loadConfigs created.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.rest.GuiEntityHandler;
import com.telsaria.studio.backend.rest.RestQueryHandler;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.RestQueryParam;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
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
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.vaadin.aceeditor.AceMode;

public class RestQueryPropertiesPanel extends VerticalLayout {

    Project project;
    Messages messages;
    private App app;
    private RestQueryHandler backend;
    JpqlSuggester autocomplete;
    private GuiEntityHandler queryRepository;

    /**
     * Set for the duration of bindFields, and stays true if bindFields stops early because the
     * entity could not be selected.
     */
    boolean loading;

    /**
     * The descriptor passed to bind as originalQuery, kept alongside query, whose bean properties
     * the fields edit.
     */
    ComponentDescriptor original;
    ComponentDescriptor query;
    Entity entity;

    private ComboBox entityBox;
    private TextField nameField;
    private ComboBox viewBox;
    private ComboBox queryConfigBox;
    private CodeEditor queryEditor;
    private RestQueryParamsEditor paramsEditor;

    // Default config created when the project has none; stored only after a successful save
    private RestQueryConfig newConfig;

    public RestQueryPropertiesPanel(Project project, Messages messages, App app,
                                    RestQueryHandler backend, JpqlSuggester autocomplete,
                                    GuiEntityHandler queryRepository) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.backend = backend;
        this.autocomplete = autocomplete;
        this.queryRepository = queryRepository;

        // Two columns (labels, then fields) over six rows. Column 1 takes all spare width, and
        // margins are set on the top, bottom and left but not the right.
        GridLayout layout = new GridLayout(2, 6);
        layout.setSpacing(true);
        layout.setColumnExpandRatio(1, 1);
        layout.setMargin(new MarginInfo(true, false, true, true));

        Label entityLabel = new Label(messages.getMessage("RestQueryPropertiesPanel.entity"));
        entityLabel.setWidthUndefined();
        layout.addComponent(entityLabel, 0, 0);
        layout.setComponentAlignment(entityLabel, Alignment.MIDDLE_LEFT);
        entityBox = new ComboBox();
        entityBox.setRequired(true);
        entityBox.setRequiredError(messages.getMessage("RestQueryPropertiesPanel.required.entity"));
        entityBox.setWidth(100, Unit.PERCENTAGE);
        entityBox.setImmediate(true);
        entityBox.setNullSelectionAllowed(false);
        entityBox.addValueChangeListener(new EntityChangeListener(this));
        layout.addComponent(entityBox, 1, 0);

        Label nameLabel = new Label(messages.getMessage("RestQueryPropertiesPanel.name"));
        nameLabel.setWidthUndefined();
        layout.addComponent(nameLabel, 0, 1);
        layout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        nameField.setRequired(true);
        nameField.setRequiredError(messages.getMessage("RestQueryPropertiesPanel.required.name"));
        nameField.addValidator(new QueryNameValidator(this));
        // Accepts only word characters, '$', '.' and '-': "orders.by-date" passes, but "my query"
        // fails on the space. The * lets an empty value reach the required check.
        nameField.addValidator(new RegexpValidator("[\\w\\d_$\\.\\-]*", messages.getMessage("RestQueryPropertiesPanel.validation.name")));
        nameField.setImmediate(true);
        layout.addComponent(nameField, 1, 1);

        Label viewLabel = new Label(messages.getMessage("RestQueryPropertiesPanel.view"));
        viewLabel.setWidthUndefined();
        layout.addComponent(viewLabel, 0, 2);
        layout.setComponentAlignment(viewLabel, Alignment.MIDDLE_LEFT);
        viewBox = new ComboBox();
        viewBox.setRequired(true);
        viewBox.setRequiredError(messages.getMessage("RestQueryPropertiesPanel.required.view"));
        viewBox.setWidth(100, Unit.PERCENTAGE);
        viewBox.setImmediate(true);
        viewBox.setNullSelectionAllowed(false);
        layout.addComponent(viewBox, 1, 2);

        Label configLabel = new Label(messages.getMessage("RestQueryPropertiesPanel.queryConfig"));
        configLabel.setWidthUndefined();
        layout.addComponent(configLabel, 0, 3);
        layout.setComponentAlignment(configLabel, Alignment.MIDDLE_LEFT);
        queryConfigBox = new ComboBox();
        queryConfigBox.setRequired(true);
        queryConfigBox.setRequiredError(messages.getMessage("RestQueryPropertiesPanel.required.queryConfig"));
        queryConfigBox.setWidth(100, Unit.PERCENTAGE);
        queryConfigBox.setImmediate(true);
        queryConfigBox.setNullSelectionAllowed(false);
        layout.addComponent(queryConfigBox, 1, 3);

        Label editorLabel = new Label(messages.getMessage("RestQueryPropertiesPanel.queryEditor"));
        editorLabel.setWidthUndefined();
        layout.addComponent(editorLabel, 0, 4);
        layout.setComponentAlignment(editorLabel, Alignment.MIDDLE_LEFT);
        queryEditor = new CodeEditor();
        queryEditor.setRequired(true);
        queryEditor.setRequiredError(messages.getMessage("RestQueryPropertiesPanel.required.queryEditor"));
        queryEditor.setShowGutter(false);
        queryEditor.setHandleTabKey(false);
        queryEditor.setMode(AceMode.sql);
        queryEditor.setWidth(100, Unit.PERCENTAGE);
        queryEditor.setHeight(100, Unit.PIXELS);
        queryEditor.addStyleName("editor-with-focus");
        new StudioSuggestionExtension(new QuerySuggester(this)).extend(queryEditor);
        queryEditor.setImmediate(true);
        layout.addComponent(queryEditor, 1, 4);

        paramsEditor = new RestQueryParamsEditor(messages, project);
        layout.addComponent(paramsEditor, 0, 5, 1, 5);

        Panel scrollPanel = new Panel(layout);
        scrollPanel.setSizeFull();
        addComponent(scrollPanel);
        setSizeFull();
    }

    /**
     * The loadEntities flag enables the entity box, and when passed on to bindFields it lets a
     * lone query config be preselected.
     */
    public void bind(ComponentDescriptor newQuery,
                     ComponentDescriptor originalQuery,
                     boolean loadEntities) {
        this.query = newQuery;
        this.original = originalQuery;
        this.entity = query.getEntity();

        loadEntities(loadEntities);

        // With no entity yet, views cannot be listed. So the name is set as a plain value rather
        // than bound, the dependent editors are disabled, and focus goes to the entity box.
        if (entity != null) {
            bindFields(loadEntities);
        } else {
            nameField.setValue(query.getName());
            setEditorsEnabled(false);
            entityBox.focus();
        }
    }

    /**
     * Attaches fields to a BeanItem over query, so edits to name, view, restQueryConfig and jpql
     * go straight into the descriptor.
     */
    final void bindFields(boolean loadConfigs) {
        loading = true;

        this.entityBox.setValue(entity);

        // A null read-back means the box did not take the entity. The error then names it by its
        // name, or by class name when the name is null or empty, and nothing is bound.
        if (entityBox.getValue() == null) {
            String name = Strings.isNullOrEmpty(entity.getName()) ? entity.getClassName() : entity.getName();
            app.showError(messages.formatMessage("RestQueryPropertiesPanel.validation.entity", new Object[]{name}));
            return;
        }

        BeanItem<ComponentDescriptor> item = new BeanItem<>(query);

        nameField.setPropertyDataSource(item.getItemProperty("name"));
        // Views come from the current entity and replace any earlier list before the view property
        // is attached, so the stored view can match an item.
        viewBox.removeAllItems();
        viewBox.addItems(entity.getViews());
        viewBox.setPropertyDataSource(item.getItemProperty("view"));
        // Configs load before restQueryConfig is bound, so a config preselected in loadConfigs
        // shows in the box.
        loadConfigs(loadConfigs);
        queryConfigBox.setPropertyDataSource(item.getItemProperty("restQueryConfig"));
        queryEditor.setPropertyDataSource(item.getItemProperty("jpql"));

        paramsEditor.loadParams(query);

        loading = false;
    }

    /**
     * Gathers the configs of every non-null module, and creates a default in newConfig when there
     * are none. The list is sorted by toString, so "beta", "alpha" gives "alpha", "beta". With
     * selectSingle and exactly one config, that config is written into query.
     */
    private void loadConfigs(boolean selectSingle) {
        List<RestQueryConfig> configs = new ArrayList<>();
        project.getModules().forEach(m -> {
            if (m == null) {
                return;
            }
            configs.addAll(m.getRestQueryConfigs());
        });
        if (configs.isEmpty()) {
            newConfig = queryRepository.createDefaultConfig();
            configs.add(newConfig);
        }
        configs.sort((r1, r2) -> ObjectUtils.compare(r1.toString(), r2.toString()));
        queryConfigBox.addItems(configs);
        if (selectSingle && configs.size() == 1) {
            query.setRestQueryConfig(configs.get(0));
        }
    }

    /**
     * Enables the entity box only when selectFirst is true. It then adds the project's own
     * entities and then each base project's, keeping those that are not mapped superclasses and
     * are persistent or embeddable.
     */
    private void loadEntities(boolean selectFirst) {
        entityBox.setEnabled(selectFirst);

        List<Entity> entities = new ArrayList<>();
        project.getEntities().stream()
                .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                .forEach(entities::add);
        project.getBaseProjects()
                .forEach(m ->
                        m.getEntities(project).stream()
                                .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                                .forEach(entities::add));
        entityBox.addItems(entities);
    }

    /**
     * Toggles only the editors that depend on an entity; the entity box and name field are left as
     * they are.
     */
    final void setEditorsEnabled(boolean enabled) {
        viewBox.setEnabled(enabled);
        queryConfigBox.setEnabled(enabled);
        queryEditor.setEnabled(enabled);
        paramsEditor.setEnabled(enabled);
    }

    /**
     * An InvalidValueException from any field or the parameter list shows its message and returns
     * false before anything is written. On success the query is stored first, and clearing
     * newConfig afterwards stops a second save from storing it again.
     */
    public boolean save() {
        try {
            validateFields();
            paramsEditor.validateParams();
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
        backend.saveQuery(query);

        if (newConfig != null) {
            queryRepository.saveConfig(newConfig);
            newConfig = null;
        }

        return true;
    }

    /**
     * The calls run in this order (entity, config, name, view, JPQL), so the first one to throw
     * decides which error save shows.
     */
    private void validateFields() {
        entityBox.validate();
        queryConfigBox.validate();
        nameField.validate();
        viewBox.validate();
        queryEditor.validate();
    }

    /**
     * Only asks the parameter editor to add an empty row; no field value is committed here.
     */
    void flush() {
        paramsEditor.addEmptyParam();
    }

    /**
     * Names of the parameters the parameter editor collects, sorted in natural String order, so
     * "to", "from" gives "from", "to". Duplicates are kept.
     */
    final List<String> getNames() {
        return paramsEditor.collectParams().stream()
                .map(RestQueryParam::getName)
                .sorted()
                .collect(Collectors.toList());
    }
}
