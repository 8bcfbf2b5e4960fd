/*
 * Dialog for editing a suggestion field's query settings: entity class, view, the
 * escapeValueForLike flag, a search string format and the JPQL query text. initContentLayout
 * builds the widgets in a grid, and the entity combo box drives both the query text and the list
 * of views. editProperty remembers the target field, opens the window and loads an existing
 * SuggestionFieldQuery; commit validates, builds a new SuggestionFieldQuery from the widgets and
 * sets it on that field. The query editor gets JPQL suggestions scoped to whichever entity is
 * selected at that moment.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.util.ProjectGroupUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.suggestion.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.Caret;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestion;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.common.vaadin.SuggesterAdapter;
import com.telsaria.studio.ui.common.vaadin.SuggestionExtension;
import com.telsaria.studio.ui.common.vaadin.TokenList;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.data.Property;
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class SuggestionFieldQueryEditor extends AbstractEditorWindow implements ObjectPropertyHandler {

    /**
     * Target set by editProperty; commit writes the built query into it only when it is not null.
     */
    private Field field;

    private ComboBox entityClassField, viewField;
    private CheckBox escapeValueField;
    private TextField searchStringFormatField;
    private CodeEditor queryField;
    /**
     * Entity selected before the latest change, read by the first entity listener to rename the
     * entity inside the query text.
     */
    private Entity prevEntity;
    /**
     * Filled in createEntityClassField with keys that are entity fqns; editQuery looks stored
     * class names up here, and an unknown name yields null, which clears the selection.
     */
    private Map<String, Entity> fqnToEntity;

    private Project project;
    JpqlSuggestionFactory jpqlSuggestionFactory;

    public SuggestionFieldQueryEditor(App app) {
        super(app, "Query");
        jpqlSuggestionFactory = app.get(JpqlSuggestionFactory.class);
        setHeight(300, Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttons) {
        this.project = app.get(Project.class);
        // The entity combo's listeners read queryField and viewField, so those two are created
        // first.
        createQueryField();
        createViewField();
        createEntityClassField();
        this.escapeValueField = new CheckBox();
        this.searchStringFormatField = new TextField();
        this.searchStringFormatField.setWidth(100, Unit.PERCENTAGE);
        this.searchStringFormatField.setNullRepresentation("");

        // Rows are assigned through idx, which grows only when a row is added, so hiding the view
        // row leaves rows 0 to 3 filled without a gap; column 1 takes all spare width.
        GridLayout optionsLayout = new GridLayout(2, 5);
        optionsLayout.setSpacing(true);
        optionsLayout.setWidth(100, Unit.PERCENTAGE);
        optionsLayout.setColumnExpandRatio(1, 1);

        Label entityClassLabel = new Label("entityClass");
        Label viewLabel = new Label("view");
        Label escapeValueLabel = new Label("escapeValueForLike");
        Label formatLabel = new Label("searchStringFormat");
        Label queryLabel = new Label("query");

        escapeValueLabel.setWidth(120, Unit.PIXELS);

        int idx = 0;
        optionsLayout.addComponent(entityClassLabel, 0, idx);
        optionsLayout.addComponent(entityClassField, 1, idx);

        // The view row is shown only for a base projects group, but viewField is still created and
        // filled, and buildValue still reads its value.
        if (ProjectGroupUtils.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
            idx++;
            optionsLayout.addComponent(viewLabel, 0, idx);
            optionsLayout.addComponent(viewField, 1, idx);
        }

        idx++;
        optionsLayout.addComponent(escapeValueLabel, 0, idx);
        optionsLayout.addComponent(escapeValueField, 1, idx);

        idx++;
        optionsLayout.addComponent(formatLabel, 0, idx);
        optionsLayout.addComponent(searchStringFormatField, 1, idx);

        idx++;
        optionsLayout.addComponent(queryLabel, 0, idx);
        optionsLayout.addComponent(queryField, 1, idx);

        content.addComponent(optionsLayout);
        // The buttons sit inside the content below the grid, and the expand ratio gives the grid
        // any extra height.
        content.addComponent(buttons);
        content.setExpandRatio(optionsLayout, 1);
    }

    /**
     * Offers the project's persistent entities plus the children of each package that are not
     * excluded, not mapped superclasses and not non-persistent, sorted by Entity's own ordering
     * and captioned by fqn.
     */
    private void createEntityClassField() {
        this.fqnToEntity = new HashMap<>();
        Project currentProject = app.get(Project.class);
        this.entityClassField = new ComboBox();
        this.entityClassField.setFilteringMode(FilteringMode.CONTAINS);
        this.entityClassField.setWidth(100, Unit.PERCENTAGE);
        this.entityClassField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);

        List<Entity> entities = new ArrayList<>();
        currentProject.getEntities().stream()
                .filter(Entity::isPersistentEntity)
                .forEach(entities::add);
        currentProject.getPackages().forEach(pkg -> {
            pkg.getChildren(currentProject).stream().filter(candidate -> !pkg.isExcluded(candidate) && !candidate.isMappedSuperclass() && !candidate.isNonPersistent())
                    .forEach(entities::add);
        });
        entities.sort(Comparator.naturalOrder());

        entities.forEach((entity) -> {
            entityClassField.addItem(entity);
            String fqn = entity.getFqn();
            entityClassField.setItemCaption(entity, fqn);
            fqnToEntity.put(fqn, entity);
        });

        // A blank query is seeded, so picking Order gives "select e from Order e ". Otherwise, if
        // the previous entity's name occurs in the text, every occurrence is replaced: switching
        // Order to Customer turns "select e from Order e" into "select e from Customer e", and a
        // longer name such as "OrderLine" would become "CustomerLine". prevEntity is updated even
        // when the selection is cleared.
        entityClassField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Entity newEntity = (Entity) event.getProperty().getValue();
            if (newEntity != null) {
                String query = (String) queryField.getValue();
                if (StringUtils.isBlank(query)) {
                    String newQuery = "select e from " + newEntity.getName() + " e ";
                    queryField.setValue(newQuery);
                } else if (prevEntity != null && prevEntity.getName() != null && query.contains(prevEntity.getName())) {
                    String newQuery = query.replace(prevEntity.getName(), newEntity.getName());
                    queryField.setValue(newQuery);
                }
            }
            prevEntity = newEntity;
        });

        // Refills the view list from the selected entity's view names; clearing the entity leaves
        // the list empty.
        entityClassField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            viewField.removeAllItems();
            Entity entity = (Entity) event.getProperty().getValue();
            if (entity != null) {
                List<String> viewNames = entity.getViews().stream().map(View::getName).collect(Collectors.toList());
                viewField.addItems(viewNames);
            }
        });
    }

    private void createViewField() {
        this.viewField = new ComboBox();
        this.viewField.setFilteringMode(FilteringMode.CONTAINS);
        this.viewField.setWidth(100, Unit.PERCENTAGE);
    }

    private void createQueryField() {
        this.queryField = new CodeEditor();
        this.queryField.setMode(AceMode.sql);
        this.queryField.setSingleRowMode(false);
        this.queryField.setShowGutter(false);
        this.queryField.setHeight(75, Unit.PIXELS);
        this.queryField.setStyleName("editor-with-focus");

        new StudioSuggestionExtension(new DsQuerySuggester()).extend(queryField);
        this.queryField.setImmediate(true);
    }

    private void editQuery(SuggestionFieldQuery query) {
        if (query == null)
            return;

        String className = (String) query.getPropertyValue("entityClass");
        // The entity is set first so its listeners fill the view list before viewField.setValue
        // runs; the query text is set afterwards, overwriting anything the entity listener seeded
        // or renamed.
        entityClassField.setValue(fqnToEntity.get(className));
        // parseBoolean gives true only for "true" in any case; null or "" give false.
        escapeValueField.setValue(Boolean.parseBoolean((String) query.getPropertyValue("escapeValueForLike")));
        searchStringFormatField.setValue((String) query.getPropertyValue("searchStringFormat"));
        queryField.setValue(query.getPropertyValue("query"));
        viewField.setValue(query.getPropertyValue("view"));
    }

    @Override
    protected void commit() {
        // On a failed check the window stays open and the field keeps its old value.
        if (!validate()) return;

        SuggestionFieldQuery query = buildValue();

        if (field != null) {
            field.setValue(query);
        }
        close();
    }

    /**
     * Without an entity class, a checked escape box, a non-blank format or a non-blank query is
     * rejected; with all three empty the check passes and an empty query is built.
     */
    private boolean validate() {
        if (entityClassField.getValue() == null) {
            if (Boolean.TRUE.equals(escapeValueField.getValue())
                    || StringUtils.isNotBlank((String) searchStringFormatField.getValue())
                    || StringUtils.isNotBlank((String) queryField.getValue())) {
                app.showWarning(msg.getMessage("SuggestionFieldQueryEditor.validationError"));
                return false;
            }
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

    /**
     * Missing values are written as empty text: no entity gives entityClass "", and an unchecked
     * box gives "" rather than "false"; the view is taken as the combo's value and may be null.
     */
    private SuggestionFieldQuery buildValue() {
        SuggestionFieldQuery query = new SuggestionFieldQuery();

        Entity entity = (Entity) entityClassField.getValue();
        String className = entity != null ? entity.getFqn() : "";
        String view = (String) viewField.getValue();
        String escapeValue = Boolean.TRUE.equals(escapeValueField.getValue()) ? Boolean.TRUE.toString() : "";
        String searchStringFormat = (String) searchStringFormatField.getValue();
        String queryScript = (String) queryField.getValue();

        query.setPropertyValue("entityClass", className);
        query.setPropertyValue("view", view);
        query.setPropertyValue("escapeValueForLike", escapeValue);
        query.setPropertyValue("searchStringFormat", searchStringFormat);
        query.setPropertyValue("query", queryScript);
        return query;
    }

    /**
     * Looks up the selected entity on every request, so suggestions follow the current combo
     * value; with no entity the factory receives a null class name.
     */
    private class DsQuerySuggester implements SuggesterAdapter {
        @Override
        public List<StudioSuggestion> getSuggestions(SuggestionExtension<?> suggestionExtension, TokenList.Token token, Caret caretPos) {
            String entityClassName = Optional.ofNullable((Entity) entityClassField.getValue()).map(Entity::getFqn).orElse(null);
            return jpqlSuggestionFactory.getSuggestions(suggestionExtension, entityClassName, token, caretPos);
        }

        @Override
        public boolean isExtendedSuggestionsEnabled() {
            return false;
        }
    }
}
