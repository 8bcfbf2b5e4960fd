/*
 * Edits a suggestion-field query in a dialog: an entity class picked from the project's persistent
 * entities and from base-project entities, an optional view, an escape-for-like flag, a search
 * string format and a query text with JPQL autocompletion. editProperty opens the window and loads
 * a SuggestionFieldQuery into the controls. commit validates, builds a new value from the controls
 * and hands it to the target field. Choosing an entity fires two listeners: one seeds or rewrites
 * the query text and the other refills the view list. prevEntity carries the last choice between
 * selections so the old name can be swapped out.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggestion;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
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

@SuppressWarnings("unchecked")
public class SuggestionFieldQueryEditor
        extends AbstractEditor
        implements ObjectPropertyHandler {

    /**
     * Target field that receives the built value on commit; set by editProperty and may be null,
     * in which case commit only closes the window.
     */
    private Field field;

    private ComboBox entityClassField;
    private ComboBox viewField;
    private CheckBox escapeValueField;
    private TextField searchStringFormatField;
    private CodeEditor queryField;

    /**
     * Entity chosen before the latest change; the query listener replaces its name in the query
     * text with the new entity's name.
     */
    private Entity prevEntity;
    /**
     * Maps each offered entity's fully qualified name to the entity, so a stored entityClass
     * string can be turned back into a combo-box item.
     */
    private Map<String, Entity> fqnToEntity;

    private Project project;
    private JpqlSuggestionFactory jpqlSuggestionFactory;

    public SuggestionFieldQueryEditor(App app) {
        super(app, "Query");
        this.jpqlSuggestionFactory = app.getBean(JpqlSuggestionFactory.class);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        this.project = app.getBean(Project.class);
        // Base window height in pixels; it becomes 340 when the view row is shown.
        int height = 300;

        // The query and view fields are created before the entity combo box, whose listeners write
        // into them.
        createQueryField();

        createViewField();

        createEntityClassField();

        escapeValueField = new CheckBox();

        searchStringFormatField = new TextField();
        searchStringFormatField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchStringFormatField.setNullRepresentation("");

        // Two columns of label and control and up to five rows; without the view row only four
        // rows are used.
        GridLayout attributesLayout = new GridLayout(2, 5);
        attributesLayout.setSpacing(true);
        attributesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        attributesLayout.setColumnExpandRatio(1, 1f);

        Label entityClassLab = new Label("entityClass");
        Label viewLab = new Label("view");
        Label escapeValueLab = new Label("escapeValueForLike");
        Label searchStringFormatLab = new Label("searchStringFormat");
        Label queryLab = new Label("query");

        escapeValueLab.setWidth(120, Sizeable.Unit.PIXELS);

        int row = 0;
        attributesLayout.addComponent(entityClassLab, 0, row);
        attributesLayout.addComponent(entityClassField, 1, row);

        // The view row is added only when the project's base projects group passes
        // platform_6_8_plus, though buildValue writes a view property either way.
        if (BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())) {
            row ++;
            attributesLayout.addComponent(viewLab, 0, row);
            attributesLayout.addComponent(viewField, 1, row);
            height += 40;
        }

        row ++;
        attributesLayout.addComponent(escapeValueLab, 0, row);
        attributesLayout.addComponent(escapeValueField, 1, row);

        row ++;
        attributesLayout.addComponent(searchStringFormatLab, 0, row);
        attributesLayout.addComponent(searchStringFormatField, 1, row);

        row ++;
        attributesLayout.addComponent(queryLab, 0, row);
        attributesLayout.addComponent(queryField, 1, row);

        contentLayout.addComponent(attributesLayout);
        contentLayout.addComponent(bottomLayout);
        contentLayout.setExpandRatio(attributesLayout, 1);
        setHeight(height, Sizeable.Unit.PIXELS);
    }

    private void createEntityClassField() {
        fqnToEntity = new HashMap<>();

        Project project = app.getBean(Project.class);
        entityClassField = new ComboBox();
        entityClassField.setFilteringMode(FilteringMode.CONTAINS);
        entityClassField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityClassField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);

        // Collects the project's own persistent entities, plus base-project entities that are not
        // system level, not mapped superclasses and not non-persistent, then sorts them by
        // Entity's natural order.
        List<Entity> options = new ArrayList<>();
        project.getEntities().stream()
                .filter(Entity::isPersistentEntity)
                .forEach(options::add);

        project.allBaseProjects().forEach(baseProject ->
                baseProject.getSuitableEntities(project).stream()
                        .filter(baseEntity -> !baseProject.isSystemLevelEntity(baseEntity)
                                && !baseEntity.isMappedSuperclass()
                                && !baseEntity.isNonPersistent())
                        .forEach(options::add));

        options.sort(Comparator.naturalOrder());

        // Captions show the fully qualified name; if two options share one, the later entity
        // overwrites the earlier in fqnToEntity.
        options.forEach(entity -> {
            entityClassField.addItem(entity);
            String fqn = entity.getFqn();
            entityClassField.setItemCaption(entity, fqn);
            fqnToEntity.put(fqn, entity);
        });

        // For a non-null choice, a blank query is seeded as "select e from <name> e ", and
        // otherwise every occurrence of the previous entity's name is replaced, so switching from
        // Order to Customer turns "select e from Order e" into "select e from Customer e".
        // prevEntity is updated even when the new value is null.
        entityClassField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Entity entity = (Entity) event.getProperty().getValue();
            if (entity != null) {
                String query = queryField.getValue();
                if (StringUtils.isBlank(query)) {
                    query = "select e from " + entity.getName() + " e ";
                    queryField.setValue(query);
                } else if (prevEntity != null && prevEntity.getName() != null && query.contains(prevEntity.getName())) {
                    query = query.replace(prevEntity.getName(), entity.getName());
                    queryField.setValue(query);
                }
            }
            prevEntity = entity;
        });

        // Rebuilds the view list from the chosen entity's view names; clearing the entity leaves
        // the list empty.
        entityClassField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            viewField.removeAllItems();
            Entity entity = (Entity) event.getProperty().getValue();
            if (entity != null) {
                List<String> viewNames = (List) entity.getViews().stream()
                        .map(View::getName)
                        .collect(Collectors.toList());
                viewField.addItems(viewNames);
            }
        });
    }

    private void createViewField() {
        viewField = new ComboBox();
        viewField.setFilteringMode(FilteringMode.CONTAINS);
        viewField.setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    private void createQueryField() {
        queryField = new CodeEditor();
        queryField.setMode(AceMode.sql);
        queryField.setSingleRowMode(false);
        queryField.setShowGutter(false);
        queryField.setHeight(75, Sizeable.Unit.PIXELS);
        queryField.setStyleName("editor-with-focus");
        // Autocompletion for the query text goes through DsQuerySuggester.
        new StudioSuggestionExtension(new DsQuerySuggester()).extend(queryField);
        queryField.setImmediate(true);
    }

    /**
     * Setting the entity class first fires both listeners, which may seed a default query and fill
     * the view options. The query and view are set afterwards, so the stored values replace
     * whatever the listeners wrote. An fqn absent from fqnToEntity yields null and an empty view
     * list.
     */
    private void editQuery(SuggestionFieldQuery query) {
        if (query == null) return;

        String fqn = (String) query.getPropertyValue("entityClass");
        entityClassField.setValue(fqnToEntity.get(fqn));
        // The flag is stored as text; anything but "true" (ignoring case), including null or
        // empty, leaves the box unchecked.
        escapeValueField.setValue(Boolean.parseBoolean((String) query.getPropertyValue("escapeValueForLike")));
        searchStringFormatField.setValue((String) query.getPropertyValue("searchStringFormat"));
        queryField.setValue(query.getPropertyValue("query"));
        viewField.setValue(query.getPropertyValue("view"));
    }

    @Override
    protected void commit() {
        // On failed validation the window stays open and the target field is not touched.
        if (!validate()) return;
        SuggestionFieldQuery query = buildValue();
        if (field != null)
            field.setValue(query);
        close();
    }

    /**
     * Rejects input that sets the escape flag, a search string format or a query while no entity
     * class is chosen; the view is not checked, and all-empty input passes.
     */
    private boolean validate() {
        if (entityClassField.getValue() == null && (Boolean.TRUE.equals(escapeValueField.getValue())
                || StringUtils.isNotBlank(searchStringFormatField.getValue())
                || StringUtils.isNotBlank(queryField.getValue()))) {
            app.showWrapNotification(msg.get("SuggestionFieldQueryEditor.validationError"));
            return false;
        }
        return true;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        // The window is shown and focused before the controls are loaded, and a null value leaves
        // the controls as they are.
        app.addWindow(this);
        focus();
        editQuery((SuggestionFieldQuery) value);
    }

    /**
     * Returns a new object with all five properties set: no entity gives an empty entityClass, an
     * unchecked flag gives an empty string rather than "false", and view may be null.
     */
    private SuggestionFieldQuery buildValue() {
        SuggestionFieldQuery query = new SuggestionFieldQuery();

        Entity entity = (Entity) entityClassField.getValue();
        String entityClass = entity != null ? entity.getFqn() : "";
        String view = (String) viewField.getValue();
        String escapeValue = Boolean.TRUE.equals(escapeValueField.getValue()) ? Boolean.TRUE.toString() : "";
        String searchStringFormat = searchStringFormatField.getValue();
        String queryText = queryField.getValue();

        query.setPropertyValue("entityClass", entityClass);
        query.setPropertyValue("view", view);
        query.setPropertyValue("escapeValueForLike", escapeValue);
        query.setPropertyValue("searchStringFormat", searchStringFormat);
        query.setPropertyValue("query", queryText);

        return query;
    }

    /**
     * Bridges the Ace editor's suggestion API to JpqlSuggestionFactory, passing an empty parameter
     * map on each request.
     */
    private class DsQuerySuggester implements Suggester {
        @Override
        public List<Suggestion> getSuggestions(String content, int cursorPosition) {
            Map<String, Object> params = new HashMap<>();
            return jpqlSuggestionFactory.requestHint(content, cursorPosition, params);
        }

        /**
         * Inserts the suggestion's value suffix at the cursor and removes nothing: content "select
         * e fr" with cursor 11 and suffix "om" gives "select e from".
         */
        @Override
        public String applySuggestion(final Suggestion suggestion, final String originalContent,
                                      final int cursorPosition) {
            StudioSuggestion studioSuggestion = (StudioSuggestion) suggestion;
            return originalContent.substring(0, cursorPosition)
                    + studioSuggestion.getValueSuffix()
                    + originalContent.substring(cursorPosition);
        }
    }

}
