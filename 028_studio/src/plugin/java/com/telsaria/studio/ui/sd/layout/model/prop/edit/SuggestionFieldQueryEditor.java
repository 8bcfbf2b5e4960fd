/*
 * Dialog that edits a suggestion-field query property: entity class, view, escape-for-like flag,
 * search string format and query text, laid out in a two-column grid. The entity combo lists
 * persistent entities of the project plus eligible entities from base projects. Selecting an
 * entity seeds or rewrites the query text and reloads the view choices. The query editor gets
 * completions through a DsQuerySuggester that calls back into jpqlSuggestionFactory. editProperty
 * opens the window and loads the value; commit validates, builds a new SuggestionFieldQuery and
 * hands it to the listener.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class SuggestionFieldQueryEditor extends AbstractEditor implements ObjectPropertyHandler {
    private CommitListener commitListener;

    private ComboBox entityClassField;

    private ComboBox viewField;

    private CheckBox escapeValueField;

    private TextField searchStringFormatField;

    private CodeEditor queryField;

    /**
     * Last entity selected in the combo, kept so the next selection can swap its name out of the
     * query text.
     */
    private Entity prevEntity;

    /**
     * Maps each listed entity's FQN to the entity so editQuery can turn the stored entityClass
     * string back into a combo item.
     */
    private Map<String, Entity> fqnToEntity;

    /**
     * Package-private so DsQuerySuggester can request hints from it.
     */
    JpqlSuggestionFactory jpqlSuggestionFactory;

    public SuggestionFieldQueryEditor(Project project) {
        super(project, "Query");
        jpqlSuggestionFactory = JpqlSuggestionFactory.getInstance(project);
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttonsBox) {
        // The base height is 300 px, and the view row adds 40, so the window is set to 340 px.
        int height = 300;
        // The query and view fields are created first because the entity combo's listeners write
        // to both.
        createQueryField();
        createViewField();
        createEntityClassField();

        escapeValueField = new CheckBox();

        searchStringFormatField = new TextField();
        searchStringFormatField.setWidth(100, Unit.PERCENTAGE);
        searchStringFormatField.setNullRepresentation("");

        // Two columns by five rows, one row per property. Column 1 takes all the width the labels
        // leave.
        GridLayout grid = new GridLayout(2, 5);
        grid.setSpacing(true);
        grid.setWidth(100, Unit.PERCENTAGE);
        grid.setColumnExpandRatio(1, 1);

        Label entityClassLabel = new Label("entityClass");
        Label viewLabel = new Label("view");
        Label escapeValueLabel = new Label("escapeValueForLike");
        Label searchStringFormatLabel = new Label("searchStringFormat");
        Label queryLabel = new Label("query");
        escapeValueLabel.setWidth(120, Unit.PIXELS);

        int row = 0;

        grid.addComponent(entityClassLabel, 0, row);
        grid.addComponent(entityClassField, 1, row);
        row++;
        grid.addComponent(viewLabel, 0, row);
        grid.addComponent(viewField, 1, row);
        height += 40;
        row++;
        grid.addComponent(escapeValueLabel, 0, row);
        grid.addComponent(escapeValueField, 1, row);
        row++;
        grid.addComponent(searchStringFormatLabel, 0, row);
        grid.addComponent(searchStringFormatField, 1, row);
        row++;
        grid.addComponent(queryLabel, 0, row);
        grid.addComponent(queryField, 1, row);

        content.addComponent(grid);
        content.addComponent(buttonsBox);
        content.setExpandRatio(grid, 1);

        setHeight(height, Unit.PIXELS);
    }

    private void createEntityClassField() {
        fqnToEntity = new HashMap<>();
        StudioProject studioProject = StudioProject.getInstance(project);

        entityClassField = new ComboBox();
        entityClassField.setFilteringMode(FilteringMode.CONTAINS);
        entityClassField.setWidth(100, Unit.PERCENTAGE);
        entityClassField.setItemCaptionMode(ItemCaptionMode.EXPLICIT);

        // Own-project entities must be persistent. Base-project entities must not be system-level,
        // mapped superclasses or non-persistent. The whole list is then sorted by Entity's natural
        // order.
        List<Entity> entities = new ArrayList<>();
        studioProject.getEntities().stream()
                .filter(Entity::isPersistentEntity)
                .forEach(entities::add);

        studioProject.allBaseProjects().forEach(project -> {
            project.getSuitableEntities(studioProject).stream()
                    .filter(e -> !project.isSystemLevelEntity(e) && !e.isMappedSuperclass() && !e.isNonPersistent())
                    .forEach(entities::add);
        });

        entities.sort(Comparator.naturalOrder());
        entities.forEach(e -> {
            entityClassField.addItem(e);
            String fqn = e.getFqn();
            entityClassField.setItemCaption(e, fqn);
            fqnToEntity.put(fqn, e);
        });

        // A blank query becomes "select e from Name e ". Otherwise, if the text contains the
        // previous entity's name, String.replace swaps every occurrence. For example, going from
        // Order to Customer turns "select e from Order e" into "select e from Customer e".
        entityClassField.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            Entity e = (Entity) event.getProperty().getValue();

            if (e != null) {
                String currentQueryText = queryField.getValue();

                if (StringUtils.isBlank(currentQueryText)) {
                    String query = "select e from " + e.getName() + " e ";
                    queryField.setValue(query);

                } else if (prevEntity != null && prevEntity.getName() != null && currentQueryText.contains(prevEntity.getName())) {
                    String newValue = currentQueryText.replace(prevEntity.getName(), e.getName());
                    queryField.setValue(newValue);
                }
            }

            // Updated even when the selection is cleared, so a later pick after clearing does not
            // rewrite the text.
            prevEntity = e;
        });

        entityClassField.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            // Old items are removed first, so views of the previous entity never remain. A null
            // selection leaves the list empty.
            viewField.removeAllItems();

            Entity entity = (Entity) event.getProperty().getValue();

            if (entity != null) {
                List<String> viewNames = entity.getViews().stream()
                        .map(View::getName)
                        .collect(Collectors.toList());

                viewField.addItems(viewNames);
            }
        });
    }

    private void createViewField() {
        viewField = new ComboBox();
        viewField.setFilteringMode(FilteringMode.CONTAINS);
        viewField.setWidth(100, Unit.PERCENTAGE);
    }

    /**
     * Multi-row, SQL mode, no gutter, 75 px high. The suggestion extension attaches
     * DsQuerySuggester bound to this editor.
     */
    private void createQueryField() {
        queryField = new CodeEditor();

        queryField.setMode(AceMode.sql);
        queryField.setSingleRowMode(false);
        queryField.setShowGutter(false);
        queryField.setHeight(75, Unit.PIXELS);

        queryField.setStyleName("editor-with-focus");

        StudioSuggestionExtension dsQueryHelper = new StudioSuggestionExtension(new DsQuerySuggester(this));
        dsQueryHelper.extend(queryField);

        queryField.setImmediate(true);
    }

    private void editQuery(SuggestionFieldQuery query) {
        // A null value leaves every field at its initial empty state.
        if (query == null) {
            return;
        }

        String entityClass = (String) query.getPropertyValue("entityClass");
        entityClassField.setValue(fqnToEntity.get(entityClass));
        // Boolean.parseBoolean treats only "true" (any case) as checked, so null or "" leaves the
        // box clear.
        escapeValueField.setValue(Boolean.parseBoolean((String) query.getPropertyValue("escapeValueForLike")));
        searchStringFormatField.setValue((String) query.getPropertyValue("searchStringFormat"));
        queryField.setValue(query.getPropertyValue("query"));
        viewField.setValue(query.getPropertyValue("view"));
    }

    @Override
    protected void commit() {
        if (!validate()) {
            return;
        }

        SuggestionFieldQuery query = buildValue();

        // A null listener is tolerated; the window still closes.
        if (commitListener != null) {
            commitListener.commitValue(query);
        }

        close();
    }

    private boolean validate() {
        // Rejects input that has no entity but has a checked escape box, a format or query text.
        // The view field is not checked.
        if (entityClassField.getValue() == null &&
                (Boolean.TRUE.equals(escapeValueField.getValue()) ||
                StringUtils.isNotBlank(searchStringFormatField.getValue()) ||
                StringUtils.isNotBlank(queryField.getValue()))) {
            CubaNotificationsManager.showNotification(
                    SdResourceBundle.message("SuggestionFieldQueryEditor.validationError"));
            return false;
        }

        return true;
    }

    @Override
    public void editProperty(Object value, CommitListener commitListener) {
        this.commitListener = commitListener;

        MainUi.getCurrentMainUi().addWindow(this);
        focus();

        // A non-null value of another type throws ClassCastException here, while null passes
        // through to editQuery.
        editQuery((SuggestionFieldQuery) value);
    }

    private SuggestionFieldQuery buildValue() {
        SuggestionFieldQuery query = new SuggestionFieldQuery();

        Entity entity = (Entity) entityClassField.getValue();
        // A missing entity is stored as "", and an unchecked escape box is stored as "" rather
        // than "false". The view may be stored as null.
        String entityClass = entity != null ? entity.getFqn() : "";

        String view = (String) viewField.getValue();

        String escapeValue = Boolean.TRUE.equals(escapeValueField.getValue()) ?
                Boolean.TRUE.toString() : "";

        String searchStringFormat = searchStringFormatField.getValue();

        String queryText = queryField.getValue();

        query.setPropertyValue("entityClass", entityClass);
        query.setPropertyValue("view", view);
        query.setPropertyValue("escapeValueForLike", escapeValue);
        query.setPropertyValue("searchStringFormat", searchStringFormat);
        query.setPropertyValue("query", queryText);

        return query;
    }

    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
