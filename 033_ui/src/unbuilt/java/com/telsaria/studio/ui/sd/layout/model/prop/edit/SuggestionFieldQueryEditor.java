/*
 * Modal window that edits a SuggestionFieldQuery property through four inputs: an entity combo, an
 * escape checkbox, a format text field and an SQL-mode code editor with JPQL suggestions.
 * editProperty remembers the target field, shows the window and loads the stored values. Picking
 * an entity seeds or rewrites the query text through a combo listener that tracks the previous
 * choice in prevEntity. commit validates the inputs, builds a new SuggestionFieldQuery from them,
 * pushes it into the remembered field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.suggestion.JpqlSuggestionFactory;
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

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class SuggestionFieldQueryEditor extends AbstractEditor implements ObjectPropertyHandler {

    private com.vaadin.ui.Field field;
    private ComboBox entityClassField;
    private CheckBox escapeValueField;
    private TextField searchStringFormatField;
    private CodeEditor queryField;
    /**
     * Last entity chosen in the combo. The value-change listener uses it to rename that entity in
     * the query text.
     */
    private Entity prevEntity;

    /**
     * Built in createEntityClassField with each FQN caption as the key. editQuery uses it to turn
     * the stored FQN string back into a combo item.
     */
    private Map<String, Entity> fqnToEntity;

    /**
     * Package-private so DsQuerySuggester can read it through its owner reference.
     */
    JpqlSuggestionFactory jpqlSuggestionFactory;

    public SuggestionFieldQueryEditor(App localApp) {
        super(localApp, "Query");

        jpqlSuggestionFactory = app.a(JpqlSuggestionFactory.class);

        setHeight(300, Sizeable.Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout wrapperLayout, HorizontalLayout contentLayout) {
        // The query editor is created first because the entity combo's listener reads and writes
        // queryField.
        createQueryField();
        createEntityClassField();
        escapeValueField = new CheckBox();
        searchStringFormatField = new TextField();
        searchStringFormatField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchStringFormatField.setNullRepresentation("");
        // Two columns (label and input) and four rows. Column 1 takes all spare width.
        GridLayout grid = new GridLayout(2, 4);
        grid.setSpacing(true);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setColumnExpandRatio(1, 1f);

        Label entityClassLabel = new Label("entityClass");//Not localize codes
        Label escapeValueLabel = new Label("escapeValueForLike");
        Label searchStringFormatLabel = new Label("searchStringFormat");
        Label queryLabel = new Label("query");

        escapeValueLabel.setWidth(120, Sizeable.Unit.PIXELS);

        int row = 0;
        grid.addComponent(entityClassLabel, 0, row);
        grid.addComponent(entityClassField, 1, row);
        row++;
        grid.addComponent(escapeValueLabel, 0, row);
        grid.addComponent(escapeValueField, 1, row);
        row++;
        grid.addComponent(searchStringFormatLabel, 0, row);
        grid.addComponent(searchStringFormatField, 1, row);
        row++;
        grid.addComponent(queryLabel, 0, row);
        grid.addComponent(queryField, 1, row);

        wrapperLayout.addComponent(grid);
        wrapperLayout.addComponent(contentLayout);
        // Only the grid gets an expand ratio, so it receives the spare height and contentLayout
        // keeps its own size.
        wrapperLayout.setExpandRatio(grid, 1f);
    }

    private void createEntityClassField() {
        fqnToEntity = new HashMap<>();
        Project project = app.a(Project.class);
        entityClassField = new ComboBox();
        entityClassField.setFilteringMode(FilteringMode.CONTAINS);
        entityClassField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityClassField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);

        // The candidates are the persistent project entities, plus entities gathered through each
        // element of project.b(). Those extra entities are kept only if the element's a(entity)
        // check is false and they are neither mapped superclasses nor non-persistent.
        List<Entity> entities = new ArrayList<>();
        project.getEntities().stream()
                .filter(Entity::isPersistentEntity)
                .forEach(entities::add);
        project.b().forEach(entityRelation -> entityRelation.a(project).stream()
                .filter(entity -> !entityRelation.a(entity) && !entity.isMappedSuperclass()
                        && !entity.isNonPersistent())
                .forEach(entities::add));
        // Sorting before addItem fixes the order in which the combo lists the entities.
        entities.sort(Comparator.naturalOrder());
        entities.forEach(entity -> {
            entityClassField.addItem(entity);
            String caption = entity.getFqn();
            entityClassField.setItemCaption(entity, caption);
            // A later entity with the same FQN replaces the earlier mapping.
            fqnToEntity.put(caption, entity);
        });
        // If the query is blank, a template is seeded, e.g. "select e from Order e ". Otherwise
        // every literal occurrence of the previous entity's name is replaced. For example, "select
        // o from Order o" becomes "select o from Invoice o", and "OrderLine" would become
        // "InvoiceLine" too.
        entityClassField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Entity entity = (Entity) event.getProperty().getValue();
            if (entity!=null){
                String text = (String) queryField.getValue();
                if (StringUtils.isBlank(text)){
                    String template = "select e from " + entity.getName() + " e ";
                    queryField.setValue(template);
                }
                else {
                    if (prevEntity != null && prevEntity.getName() != null && text.contains(prevEntity.getName())){
                        text = text.replace(prevEntity.getName(), entity.getName());
                        queryField.setValue(text);
                    }
                }
            }
            // This is also updated when the selection is cleared. A null prevEntity means the next
            // pick only seeds text and never renames.
            prevEntity = entity;
        });
    }

    private void createQueryField() {
        queryField = new CodeEditor();
        queryField.setMode(AceMode.sql);
        queryField.setSingleRowMode(false);
        queryField.setShowGutter(false);
        queryField.setHeight(75, Sizeable.Unit.PIXELS);
        queryField.setStyleName("editor-with-focus");
        // The suggester gets this editor as its owner, so it uses this instance's
        // jpqlSuggestionFactory.
        new StudioSuggestionExtension(new DsQuerySuggester(this)).extend(queryField);
        queryField.setImmediate(true);
    }

    /**
     * With a null value the inputs keep whatever they already show.
     */
    private void editQuery(SuggestionFieldQuery dsQuery) {
        if (dsQuery == null)
            return;

        String entityClassFqn = (String) dsQuery.getPropertyValue("entityClass");
        // An unknown or empty FQN maps to null and clears the combo. The listener may rewrite
        // queryField here, but the last line of this method then overwrites it with the stored
        // query.
        entityClassField.setValue(fqnToEntity.get(entityClassFqn));
        // parseBoolean returns true only for "true" (any case), so the "" that buildValue writes
        // for false reads back as unchecked.
        escapeValueField.setValue(Boolean.parseBoolean((String) dsQuery.getPropertyValue("escapeValueForLike")));
        searchStringFormatField.setValue((String) dsQuery.getPropertyValue("searchStringFormat"));
        queryField.setValue(dsQuery.getPropertyValue("query"));
    }

    @Override
    protected void commit() {
        // On failure the window stays open so the user can correct the inputs.
        if (!validate())
            return;

        SuggestionFieldQuery dsQuery = buildValue();

        // Without a target field the built value is discarded, but the window still closes.
        if (field != null)
            field.setValue(dsQuery);

        close();
    }

    /**
     * The entity is required only when some other input is filled. A fully empty form passes and
     * yields empty property values.
     */
    private boolean validate() {
        if (entityClassField.getValue() == null
                && (Boolean.TRUE.equals(escapeValueField.getValue())
                || StringUtils.isNotBlank((String) searchStringFormatField.getValue())
                || StringUtils.isNotBlank((String) queryField.getValue()))) {
            app.a((msg.a("SuggestionFieldQueryEditor.validationError")));
            return false;
        }
        return true;
    }

    @Override
    public void editProperty(Object object, com.vaadin.ui.Field field) {
        // The field is stored before the window opens, so a later commit writes to the property
        // being edited now.
        this.field = field;
        app.addWindow(this);
        focus();

        editQuery(((SuggestionFieldQuery) object));
    }

    private SuggestionFieldQuery buildValue() {
        SuggestionFieldQuery dsQuery = new SuggestionFieldQuery();

        Entity e = (Entity) entityClassField.getValue();
        // A missing entity is stored as "" rather than null. Likewise, an unchecked escape box is
        // stored as "" rather than "false".
        String entityClassFqn = e != null ? e.getFqn() : "";
        String escapeValue = Boolean.TRUE.equals(escapeValueField.getValue()) ? Boolean.TRUE.toString() : "";
        String searchStringFormat = (String) searchStringFormatField.getValue();
        String query = (String) queryField.getValue();

        dsQuery.setPropertyValue("entityClass", entityClassFqn);
        dsQuery.setPropertyValue("escapeValueForLike", escapeValue);
        dsQuery.setPropertyValue("searchStringFormat", searchStringFormat);
        dsQuery.setPropertyValue("query", query);

        return dsQuery;
    }
}
