/*
 * Supplies attribute-name pickers for property editors of data-aware layout components.
 * setComponent stores the component and resolves its entity from the component's datasource.
 * fillIdSelect lists names from that datasource's view, or from the entity's own attributes when
 * no view is found, into a ListSelect. initListSelect puts that list into a popup button whose
 * selection is written back into a field. Autocomplete fields also get path suggestions in their
 * Ace code editor, built from the same datasource and view lookup. Derived entities are swapped
 * for an extending entity marked as replacing its parent, and the inner column generator builds
 * the same text-field-plus-popup pair for each table cell.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.controller.ControllerUtils;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.metadata.MetaDataProvider;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyInfo;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.derived.DerivedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.CaptionFieldArgs;
import com.telsaria.studio.ui.common.FieldAction;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.suggestion.AttributeSuggestions;
import com.telsaria.studio.ui.common.suggestion.PropertyPathSuggester;
import com.telsaria.studio.ui.common.suggestion.SuggestionApplier;
import com.telsaria.studio.ui.common.suggestion.SuggestionContext2;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.aceeditor.SuggestionExtension;
import org.vaadin.hene.popupbutton.PopupButton;

public abstract class AttributeDataAwarePropertyEditor extends AbstractScreenTabularEditor {
    protected Entity entity;
    protected Component component;

    /**
     * Item property key under which each table row keeps its ValueModel; PropertyColumnGenerator
     * reads it to decide whether the id cell may be edited.
     */
    public static final String ITEM = "_ITEM_";

    public AttributeDataAwarePropertyEditor(App app, String captionKey) {
        super(app, captionKey);
    }

    /**
     * The entity is resolved right away, so if the inherited screen is still null at this point,
     * entity stays null (findEntity checks screen).
     */
    public void setComponent(Component component) {
        this.component = component;
        this.entity = findEntity(component);
    }

    /**
     * Returns null when the component is not DataAware, the screen is null, or no datasource id
     * matches the component's datasource. Otherwise it first takes the datasource's own entity,
     * swapped for a replacing extension if the entity is derived.
     */
    @Nullable
    protected Entity findEntity(@Nullable Component component) {
        Entity entity = null;
        if (component instanceof DataAware && screen != null) {
            String datasourceId = ((DataAware) component).getDatasource();
            Datasource datasource = null;
            for (Datasource ds : screen.getAllDatasources()) {
                if (ds.getId().equals(datasourceId)) {
                    datasource = ds;
                    break;
                }
            }
            if (datasource != null) {
                Project project = screen.getModule().getProject();

                entity = getOriginalEntity(datasource.getEntity(), project);
                if (entity != null) {
                    return entity;
                }

                // Fallback when the datasource has no entity of its own: the parent datasource's
                // entity attribute named by this datasource's property is used, but only if that
                // attribute is a class or embedded type.
                if (datasource.getParent() != null && datasource.getParent().getEntity() != null
                        && !Strings.isNullOrEmpty(datasource.getProperty())) {
                    Attribute attr = datasource.getParent().getEntity().getAttribute(datasource.getProperty());
                    if (attr != null && (attr.isClass() || attr.isEmbedded())) {
                        entity = (Entity) attr.getType();
                    }
                }
            }
        }
        return entity;
    }

    protected void initIdField(PropertyField field) {
        initIdField(field, null);
    }

    /**
     * A null datasourceName means the component's own datasource (see getDatasource). The list is
     * built first, then handed with its count to initListSelect, which enables or disables the
     * popup button.
     */
    protected void initIdField(PropertyField field, @Nullable String datasourceName) {
        ListSelect lookup = new ListSelect();
        lookup.setImmediate(true);
        lookup.setNullSelectionAllowed(false);
        int count = fillIdSelect(datasourceName, lookup, 0);
        if (count > 0)
            lookup.setRows(Math.min(15, count + 1));
        // With a count of zero, initListSelect disables the button and shows the "datasource is
        // not connected" message as its description.
        initListSelect(field, field.getPopupButton(), lookup, count, msg.getMessage("datasourceIsNotConnected"));

        // Only autocomplete fields get typed suggestions; other fields rely on the popup list
        // alone.
        if (field instanceof PropertyAutocompleteField) {
            initPropertyAutoCompliteField(((PropertyAutocompleteField) field).getCodeEditor(), datasourceName);
        }
    }

    /**
     * Resolves the datasource and entity the same way fillIdSelect does, and attaches no
     * suggestions if either is missing.
     */
    private void initPropertyAutoCompliteField(CodeEditor codeEditor, @Nullable String datasourceName) {
        Datasource datasource = getDatasource(datasourceName);

        if (datasource == null) {
            return;
        }

        Project project = screen.getModule().getProject();
        Entity baseEntity = ControllerUtils.getDatasourceEntity(project, datasource);
        Entity entity = getOriginalEntity(baseEntity, project);
        if (entity == null) {
            return;

        }

        if (datasource.isNested()) {
            Datasource rds = datasource;
            List<String> extraNames = new ArrayList<>();
            // Walks up through nested datasources collecting their property names. For a
            // datasource with property "items" whose nested parent has property "order", this
            // collects ["items", "order"] and stops at the first non-nested ancestor.
            while (rds != null && rds.isNested()) {
                extraNames.add(rds.getProperty());
                rds = rds.getParent();
            }
            // Reversed into root-first order, e.g. ["order", "items"], which is how the suggester
            // receives the nested path.
            Collections.reverse(extraNames);
            // If the root datasource has no entity, view name or matching view, suggestions come
            // from the entity's attributes alone.
            if (rds == null || rds.getEntity() == null || rds.getViewName() == null || rds.getEntity().getViewDescriptor(rds.getViewName()) == null) {
                initAttrSuggestion(entity, codeEditor, null, extraNames);
            } else {
                ViewDescriptor descriptor = rds.getEntity().getViewDescriptor(rds.getViewName());
                initAttrSuggestion(entity, codeEditor, descriptor, extraNames);
            }
        } else {
            ViewDescriptor descriptor = getView(baseEntity, entity, datasource.getViewName());
            initAttrSuggestion(entity, codeEditor, descriptor, Collections.emptyList());
        }
    }

    /**
     * Looks up the view on the resolved entity first. If it is absent there but the base entity
     * has it, a new descriptor is built from the base one and bound to the resolved entity, so a
     * replacing extension can use views declared on the entity it extends. Returns null when
     * neither entity has the view.
     */
    private ViewDescriptor getView(Entity baseEntity, Entity entity, String viewName) {
        ViewDescriptor descriptor = entity.getViewDescriptor(viewName);
        if (descriptor == null && baseEntity != null) {
            ViewDescriptor origDescriptor = baseEntity.getViewDescriptor(viewName);
            if (origDescriptor != null) {
                descriptor = new ViewDescriptor(origDescriptor);
                descriptor.setEntity(entity);
            }
        }
        return descriptor;
    }

    /**
     * The extension computes suggestions on each request from the captured entity, view and nested
     * names. Without a view, plain attribute suggestions are returned; with one, a
     * PropertyPathSuggester walks the view with the nested path names added.
     */
    private void initAttrSuggestion(Entity entity, AceEditor query, @Nullable ViewDescriptor view, List<String> extraNames) {
        new SuggestionExtension(new SuggestionApplier() {
            @Override
            public List<Suggestion> getSuggestions(String text, int cursorPosition) {
                if (entity == null)
                    return Collections.emptyList();
                SuggestionContext2 context = new SuggestionContext2(cursorPosition, text);

                if (view == null) {
                    return AttributeSuggestions.suggestAttributes(text, cursorPosition, entity, context);
                } else {
                    Project project = screen.getModule().getProject();
                    PropertyPathSuggester suggester = new PropertyPathSuggester(project, text, view);

                    suggester.setDepth(cursorPosition);
                    suggester.setView(view);
                    suggester.getExtraNames().addAll(extraNames);
                    return suggester.suggest(context);
                }
            }
        }).extend(query);
    }

    /**
     * Adds names to lookup and returns the incoming count plus one for each name add call. The
     * count is returned unchanged when the datasource or entity cannot be resolved. Callers start
     * at 0; the count decides whether the popup is enabled and how many rows it shows.
     */
    final int fillIdSelect(@Nullable String datasourceName, ListSelect lookup, int count) {
        Datasource datasource = getDatasource(datasourceName);

        if (datasource == null) {
            return count;
        }
        Project project = screen.getModule().getProject();

        Entity baseEntity = ControllerUtils.getDatasourceEntity(project, datasource);
        Entity entity = getOriginalEntity(baseEntity, project);
        if (entity == null) {
            return count;
        }

        // if datasource is nested
        if (datasource.isNested()) {
            // we find view for the first non nested datasource parent
            Datasource rds = datasource;
            List<String> extraNames = new ArrayList<>();
            while (rds != null && rds.isNested()) {
                extraNames.add(rds.getProperty());
                rds = rds.getParent();
            }
            // Same fallback as for suggestions: without a usable root view, every attribute of the
            // entity is listed.
            if (rds == null || rds.getEntity() == null || rds.getViewName() == null || rds.getEntity().getViewDescriptor(rds.getViewName()) == null) {
                count = fillSelectFromEntityAttrs(lookup, count, entity);
            } else {
                ViewDescriptor descriptor = rds.getEntity().getViewDescriptor(rds.getViewName());
                // and create property path fqn search property that contains fqn name
                Collections.reverse(extraNames);
                // For ["order", "items"] this gives "order.items", which is compared against each
                // view property's fqn.
                String fqn = Joiner.on('.').join(extraNames);
                ViewProperty property = findPropertyByPath(app.getRequiredBean(MetaDataProvider.class), descriptor.getProperties(project), fqn);
                // If no property in the root view matches the path, nothing is added and the count
                // stays as it was.
                if (property != null) {
                    for (ViewProperty prop : property.getSubProperties()) {
                        lookup.addItem(prop.getName());
                        count++;
                    }
                    if (property.getView() != null) {
                        count = fillSelectFromView(lookup, count, project, entity, property.getView());
                    }
                }
            }
        } else {
            // if datasource is not nested we find view for datasource
            ViewDescriptor view = getView(baseEntity, entity, datasource.getViewName());
            if (view == null) {
                count = fillSelectFromEntityAttrs(lookup, count, entity);
            } else {
                count = fillSelectFromView(lookup, count, project, entity, view);
            }
        }
        return count;
    }

    /**
     * Finds datasource by the given name or, if it is blank, by the component's 'datasource' property
     */
    @Nullable
    protected Datasource getDatasource(@Nullable String datasourceName) {
        // A null component is not DataAware either, so it also yields null. A blank name falls
        // back to the component's datasource. When neither resolves to an existing id, the loop
        // finds no match and null is returned.
        if (!(component instanceof DataAware)) {
            return null;
        }
        if (StringUtils.isBlank(datasourceName)) {
            datasourceName = ((DataAware) component).getDatasource();
        }
        for (Datasource ds : screen.getAllDatasources()) {
            if (ds.getId().equals(datasourceName)) {
                return ds;
            }
        }
        return null;
    }

    @Nullable
    private ViewProperty findPropertyByPath(MetaDataProvider providerContributor, List<ViewProperty> properties, String fqn) {
        for (ViewProperty property : properties) {
            if (Objects.equals(property.getFqn(), fqn)) {
                return property;
            }
            ViewProperty result = findPropertyByPath(providerContributor, providerContributor.getChildProperties(property), fqn);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * Lists the view's property names first, then every meta-property of the entity. The entity's
     * id attribute is added last, only if it is not already listed, and it is not included in the
     * returned count.
     */
    private int fillSelectFromView(ListSelect lookup, int count, Project project, Entity entity, ViewDescriptor view) {
        for (ViewProperty property : view.getProperties(project)) {
            lookup.addItem(property.getName());
            // The count rises on each add call, so a name that is already in the list still
            // counts.
            count++;
        }
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.isMetaProperty()) {
                lookup.addItem(attribute.getName());
                count++;
            }
        }
        Attribute idAttr = EntityUtils.getIdAttribute(entity);

        if (idAttr != null && !lookup.getItemIds().contains(idAttr.getName())) {
            lookup.addItem(idAttr.getName()); // Add id attribute of the entity
        }
        return count;
    }

    /**
     * Uses getAllAttributes, so every attribute is listed regardless of any view.
     */
    private int fillSelectFromEntityAttrs(ListSelect lookup, int count, Entity entity) {
        for (PropertyInfo propertyInfo : entity.getAllAttributes()) {
            lookup.addItem(propertyInfo.getName());
            count++;
        }
        return count;
    }

    /**
     * With names, the list shows count + 1 rows: 12 names give 13 rows, which is over 10, so the
     * height is fixed at 200px; 8 names give 9 rows and natural height. Each non-null selection is
     * written into the field and the popup closes on every change. With no names, the button is
     * disabled and descMsg becomes its description.
     */
    protected void initListSelect(Field field, PopupButton button, ListSelect lookup, int count, String descMsg) {
        if (count > 0) {
            lookup.setRows(count + 1);
            lookup.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    if (event.getProperty().getValue() != null) {
                        // Localizable label fields take the selection as label text instead of as
                        // the field value.
                        if (field instanceof LocalizableLabelField) {
                            ((LocalizableLabelField) field).setLabelText(String.valueOf(event.getProperty().getValue()));
                        } else {
                            field.setValue(event.getProperty().getValue());
                            field.focus();
                        }
                    }
                    button.setPopupVisible(false);
                }
            });
            //поместим Select в попап и если кол-во колонок очень большое, установим фиксированную высоту
            if (lookup.getRows() > 10) {
                lookup.setHeight("200px");
            }
            button.setContent(lookup);
            button.setEnabled(true);
            // Clears any description left over from an earlier disabled state.
            button.setDescription(null);
        } else {
            button.setEnabled(false);
            button.setDescription(descMsg);
        }
    }

    /**
     * Clicking the caption field's action opens the message editor window only when editCaption
     * accepts the current screen and field value.
     */
    protected void initScreenLocalizableField(LocalizableTextField captionField, LocMessageEditor messageEditor) {
        captionField.addAction(new FieldAction() {
            @Override
            public void actionPerformed(Button.ClickEvent event, String value) {
                if (messageEditor.editCaption(screen, value, new CaptionFieldArgs(captionField))) {
                    app.showWindow(messageEditor);
                }
            }
        });
    }

    @Nullable
    private Entity getOriginalEntity(@Nullable Entity baseEntity, Project project) {
        if (baseEntity == null || !(baseEntity instanceof DerivedEntity))
            return baseEntity;

        for (Entity e : EntityUtils.getExtendingEntities(project, baseEntity)) {
            if (e.isReplaceParent())
                return e;
        }
        return baseEntity;
    }

    /**
     * Each cell pairs a text field, bound to the table item's property for that column, with a
     * popup listing names from the component's own datasource.
     */
    public class PropertyColumnGenerator implements Table.ColumnGenerator {
        protected PropertyColumnGenerator() {
        }

        @Override
        public Component generateCell(Table source, final Object itemId, Object columnId) {

            HorizontalLayout layout = new HorizontalLayout();
            layout.setWidth("100%");
            layout.setStyleName("lookup-field");

            final TextField tf = new TextField();
            tf.setImmediate(true);
            tf.setWidth("100%");
            tf.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));

            layout.addComponent(tf);
            layout.setExpandRatio(tf, 1f);
            PopupButton popupButton = new PopupButton();
            popupButton.setImmediate(true);

            ListSelect lookup = new ListSelect();
            lookup.setImmediate(true);
            lookup.setNullSelectionAllowed(false);

            int count = fillIdSelect(null, lookup, 0);

            if (count > 0) {
                // Unlike initListSelect, rows are only capped at 15 here: 30 names give 15 rows
                // and 4 names give 5.
                lookup.setRows(Math.min(15, count + 1));
                lookup.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        if (event.getProperty().getValue() != null) {
                            tf.setValue(event.getProperty().getValue());
                            tf.focus();
                        }
                        popupButton.setPopupVisible(false);
                    }
                });
                popupButton.setContent(lookup);
            } else {
                popupButton.setEnabled(false);
                popupButton.setDescription(msg.getMessage("datasourceIsNotConnected"));
            }

            layout.addComponent(popupButton);

            // the id can be edited only for items in the OWN inheritance state
            if (itemId != null && columnId.equals("id")) {
                // The row's ValueModel sits in the ITEM property; when it is absent, the id cell
                // stays editable. A read-only text field also disables the popup, so no picked
                // name can be written into it.
                ValueModel valueModel = (ValueModel) source.getItem(itemId).getItemProperty(ITEM).getValue();

                if (valueModel != null) {
                    tf.setReadOnly(valueModel.getInheritanceState() != InheritanceState.OWN);
                    if (tf.isReadOnly()) {
                        popupButton.setEnabled(false);
                    }
                }
            }

            return layout;
        }
    }
}
