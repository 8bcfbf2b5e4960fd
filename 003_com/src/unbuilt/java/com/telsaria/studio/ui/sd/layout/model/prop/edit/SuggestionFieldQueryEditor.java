/*
 * Edits a suggestion-field query property made of an entity class, a view, an escape-for-like
 * flag, a search string format and a JPQL query with autocompletion. editProperty remembers the
 * target field, opens the window and loads the value through editQuery. commit validates the
 * widgets, builds a fresh SuggestionFieldQuery from them, writes it into the field and closes.
 * Picking an entity seeds or rewrites the query text and refills the view choices. The fqnToEntity
 * map, filled while the entity list is built, lets a stored class name be turned back into the
 * selected Entity.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.autocomplete.CompletionSuggestion;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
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
import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public class SuggestionFieldQueryEditor extends AbstractEditorWindow implements ObjectPropertyHandler {

    private Field field;
    private ComboBox entityClassField;
    private ComboBox viewField;
    private CheckBox escapeValueField;
    private TextField searchStringFormatField;
    private CodeEditor queryField;

    /**
     * Entity selected before the latest change; the first entity listener uses its name to rewrite
     * the query for the new selection.
     */
    private Entity prevEntity;

    /**
     * Filled in createEntityClassField; editQuery uses it to map a stored class name to a combo
     * item, and an unknown name gives null and so an empty selection.
     */
    private Map<String, Entity> fqnToEntity;
    private Project project;

    JpqlSuggester jpqlSuggestionFactory;

    public SuggestionFieldQueryEditor(App app) {
        super(app, "Query");
        jpqlSuggestionFactory = app.getInstance(JpqlSuggester.class);
    }

    /**
     * The window starts at 300 pixels and grows by 40 only when the view row is added, so its
     * height matches the number of grid rows.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, final HorizontalLayout buttonLayout) {
        project = app.getInstance(Project.class);
        int height = 300;

        // Query and view fields are created before the entity combo because that combo's listeners
        // write to both of them.
        createQueryField();
        createViewField();
        createEntityClassField();
        escapeValueField = new CheckBox();
        searchStringFormatField = new TextField();
        searchStringFormatField.setWidth(100, Unit.PERCENTAGE);
        searchStringFormatField.setNullRepresentation("");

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
        // The view row is shown only for projects whose base group passes
        // ProjectGroups.isBaseGroup; otherwise the following rows move up by one.
        if (ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
            row++;
            grid.addComponent(viewLabel, 0, row);
            grid.addComponent(viewField, 1, row);
            height += 40;
        }
        row++;
        grid.addComponent(escapeValueLabel, 0, row);
        grid.addComponent(escapeValueField, 1, row);
        row++;
        grid.addComponent(searchStringFormatLabel, 0, row);
        grid.addComponent(searchStringFormatField, 1, row);
        row++;
        grid.addComponent(queryLabel, 0, row);
        grid.addComponent(queryField, 1, row);

        contentLayout.addComponent(grid);
        contentLayout.addComponent(buttonLayout);
        contentLayout.setExpandRatio(grid, 1.0f);

        this.setHeight(height, Unit.PIXELS);
    }

    /**
     * Gathers the current project's entities that pass isPersistentEntity, plus each base
     * project's entities that are not overridden, not mapped superclasses and not non-persistent.
     * They are sorted by their natural order and captioned by their fully qualified name.
     */
    private void createEntityClassField() {
        fqnToEntity = new HashMap<>();
        Project currentProject = app.getInstance(Project.class);
        entityClassField = new ComboBox();
        entityClassField.setFilteringMode(FilteringMode.CONTAINS);
        entityClassField.setWidth(100, Unit.PERCENTAGE);
        entityClassField.setItemCaptionMode(ItemCaptionMode.EXPLICIT);

        List<Entity> entities = new ArrayList<>();
        currentProject.getEntities().stream()
                .filter(Entity::isPersistentEntity)
                .forEach(entities::add);
        currentProject.getBaseProjects().forEach(baseProject -> {
            baseProject.getEntitiesFor(currentProject).stream()
                    .filter(entity -> {
                        if (!baseProject.isOverridden(entity)) {
                            return !entity.isMappedSuperclass() && !entity.isNonPersistent();
                        }
                        return false;
                    })
                    .forEach(entities::add);
        });

        entities.sort(Comparator.naturalOrder());

        entities.forEach(entity -> {
            entityClassField.addItem(entity);

            String fqn = entity.getFqn();
            entityClassField.setItemCaption(entity, fqn);
            fqnToEntity.put(fqn, entity);
        });

        // An empty query is seeded with a select over the new entity, so choosing Foo gives
        // "select e from Foo e ". A non-empty query that contains the previous entity's name has
        // every occurrence of it replaced by the new name. Otherwise the query is kept. prevEntity
        // is updated even when the selection is cleared, so the next pick compares against null
        // and leaves the query alone.
        entityClassField.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            Entity e = (Entity) event.getProperty().getValue();
            if (e != null) {
                String query = (String) queryField.getValue();
                if (StringUtils.isBlank(query)) {
                    String dsText = "select e from " + e.getName() + " e ";
                    queryField.setValue(dsText);
                } else {
                    if (prevEntity != null && prevEntity.getName() != null && query.contains(prevEntity.getName())) {
                        String dsText = query.replace(prevEntity.getName(), e.getName());
                        queryField.setValue(dsText);
                    }
                }
            }
            prevEntity = e;
        });

        // Old view names are removed first so that views of an earlier entity never remain; when
        // the selection is cleared the list stays empty.
        entityClassField.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            viewField.removeAllItems();
            Entity entity = (Entity) event.getProperty().getValue();
            if (entity != null) {
                List views = entity.getViews().stream().map(View::getName).collect(Collectors.toList());
                viewField.addItems(views);
            }
        });
    }

    private void createViewField() {
        viewField = new ComboBox();
        viewField.setFilteringMode(FilteringMode.CONTAINS);
        viewField.setWidth(100, Unit.PERCENTAGE);
    }

    private void createQueryField() {
        queryField = new CodeEditor();
        queryField.setMode(AceMode.sql);
        queryField.setSingleRowMode(false);
        queryField.setShowGutter(false);
        queryField.setHeight(75, Unit.PIXELS);
        queryField.setStyleName("editor-with-focus");
        // Attaches DsQuerySuggester so that typing in the editor asks the JPQL suggester for
        // completions.
        new StudioSuggestionExtension(new DsQuerySuggester()).extend(queryField);
        queryField.setImmediate(true);
    }

    /**
     * A null value leaves every widget as it is. The entity is set first because its listeners
     * seed the query and fill the view list. The stored query is then written over any seeded
     * text, and the view is set last, once its items exist.
     */
    private void editQuery(SuggestionFieldQuery value) {
        if (value == null) {
            return;
        }
        String fqn = (String) value.getPropertyValue("entityClass");
        entityClassField.setValue(fqnToEntity.get(fqn));
        // The flag is stored as the string "true" or as an empty string, and parseBoolean turns
        // anything other than "true" into false.
        escapeValueField.setValue(Boolean.parseBoolean((String) value.getPropertyValue("escapeValueForLike")));
        searchStringFormatField.setValue((String) value.getPropertyValue("searchStringFormat"));
        queryField.setValue(value.getPropertyValue("query"));
        viewField.setValue(value.getPropertyValue("view"));
    }

    @Override
    protected void commit() {
        if (!validate()) {
            return;
        }

        SuggestionFieldQuery value = buildValue();
        if (field != null) {
            field.setValue(value);
        }
        close();
    }

    /**
     * Rejects the input only when no entity is chosen while the flag, the format or the query is
     * filled in. An entirely empty form is accepted.
     */
    private boolean validate() {
        if (entityClassField.getValue() == null &&
                (Boolean.TRUE.equals(escapeValueField.getValue())
                        || StringUtils.isNotBlank(searchStringFormatField.getValue())
                        || StringUtils.isNotBlank((String) queryField.getValue()))) {
            app.showWarning(msg.getMessage("SuggestionFieldQueryEditor.validationError"));
            return false;
        }

        return true;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editQuery((SuggestionFieldQuery) value);
    }

    private SuggestionFieldQuery buildValue() {
        SuggestionFieldQuery value = new SuggestionFieldQuery();

        Entity entity = (Entity) entityClassField.getValue();
        // Without an entity the class is stored as an empty string, and the flag is stored as
        // "true" or an empty string, the form editQuery reads back.
        String entityClass = entity != null ? entity.getFqn() : "";
        String view = (String) viewField.getValue();
        String escapeValueForLike = Boolean.TRUE.equals(escapeValueField.getValue()) ? Boolean.TRUE.toString() : "";
        String searchStringFormat = searchStringFormatField.getValue();
        String query = (String) queryField.getValue();

        value.setPropertyValue("entityClass", entityClass);
        value.setPropertyValue("view", view);
        value.setPropertyValue("escapeValueForLike", escapeValueForLike);
        value.setPropertyValue("searchStringFormat", searchStringFormat);
        value.setPropertyValue("query", query);

        return value;
    }

    /**
     * getSuggestions passes an empty model map on every call. applySuggestion inserts the
     * replacement at the cursor without removing any text, so "ab" with the cursor at 1 and
     * replacement "X" becomes "aXb".
     */
    private class DsQuerySuggester implements Suggester {
        @Override
        public List<Suggestion> getSuggestions(String text, int cursorPosition) {
            Map<String, Object> model = new HashMap<>();
            return jpqlSuggestionFactory.suggest(text, cursorPosition, model);
        }

        @Override
        public String applySuggestion(Suggestion suggestion, String text, int cursorPosition) {
            CompletionSuggestion s = (CompletionSuggestion) suggestion;
            String beforeCursor = text.substring(0, cursorPosition);
            String afterCursor = text.substring(cursorPosition);
            return beforeCursor + s.getReplacement() + afterCursor;
        }
    }
}
