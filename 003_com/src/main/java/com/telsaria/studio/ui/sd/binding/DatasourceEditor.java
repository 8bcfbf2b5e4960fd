/*
 * Edits one datasource bean, taken from a tree item, through a BindingForm that is unbuffered and
 * immediate, so each field change lands in the bean at once. setItem picks the properties the item
 * has, registers the bindings and runs them once with loading set, so EditedListener stays quiet;
 * reload runs them again later under the same guard. The option methods refill combo boxes from
 * the tree's root items, the project's entities and views, or the datasource's own properties, and
 * each keeps the current value even when it no longer matches. The loading, inherited and cache
 * fields are shared with the listener objects that are given this editor.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.BindingForm;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form over the datasource selected in the DatasourcePanel tree. The fields write straight into the
 * tree item; the bindings keep the fields that apply to the datasource's kind visible and fill the
 * option lists. Every edit is reported to the callback, a new tag name also through setMessage.
 */
public class DatasourceEditor extends Panel {

    /**
     * The only choices in the tag name combo box, in this order; with null selection and text
     * input turned off there, the user can pick only among them.
     */
    private static final List<String> TAG_NAMES = Arrays.asList("datasource", "collectionDatasource",
            "groupDatasource", "hierarchicalDatasource", "runtimePropsDatasource",
            "valueCollectionDatasource", "valueGroupDatasource", "valueHierarchicalDatasource");

    /**
     * Form fields in order. A property the item does not have gets no field.
     */
    private static final List<String> PROPERTY_NAMES = Arrays.asList("tagName", "id", "entityClassName",
            "viewName", "mainDs", "property", "properties", "idProperty", "query", "maxResults", "neverRefresh",
            "datasourceClass", "loadDynamicAttributes", "allowCommit");

    final BindingForm form = new BindingForm();
    final App app;
    final Project project;
    /**
     * View names per entity, filled as the view field asks for them. Cleared when the entity
     * changes.
     */
    Map<String, List<String>> cache;
    /**
     * True while setItem or reload runs the bindings: EditedListener then reports nothing, and
     * reload returns at once, so it cannot run again inside itself.
     */
    boolean loading;
    /**
     * Whether the datasource was inherited when the bindings last ran.
     */
    boolean inherited;

    /**
     * Null until setItem gets an item, and set back to null by setItem(null); reload and validate
     * do nothing while it is null.
     */
    private Item item;
    /**
     * May be null, in which case fillMainDsOptions offers only the field's current value.
     */
    private Tree tree;
    private Callback callback;

    public DatasourceEditor(App app, Project project) {
        this.app = app;
        this.project = project;
        // Set before any item is shown, so every field is built by DatasourceFieldFactory.
        form.setFormFieldFactory(new DatasourceFieldFactory());
        form.setImmediate(true);
        // Unbuffered: edits go into the item immediately, so there is never a commit step, and
        // validate only checks.
        form.setBuffered(false);
        setContent(form);
        setSizeFull();
        setStyleName("light-bg");
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Shows the given tree item; a null item empties the form. The tree gives the other datasources
     * of the screen for the main datasource field.
     */
    public void setItem(Item item, Tree tree, Module module) {
        // Both are stored before the null check, so setItem(null) also drops the previous item and
        // tree.
        this.item = item;
        this.tree = tree;
        // Set before setItemDataSource because loading the fields and running the bindings fire
        // value changes that are not user edits; the finally block clears it even on the early
        // return for a null item or on an exception.
        loading = true;
        try {
            if (item == null) {
                form.setItemDataSource(null);
                return;
            }
            // Keeps the order of PROPERTY_NAMES but drops names the bean lacks; an item without a
            // query property gets a form with no query field.
            List<String> names = new ArrayList<>();
            for (String name : PROPERTY_NAMES) {
                if (item.getItemProperty(name) != null) {
                    names.add(name);
                }
            }
            form.setItemDataSource(item, names);
            // Taken from the new item before its bindings first run, so the stored flag starts out
            // matching this datasource.
            inherited = isInherited(item);
            registerBindings(item);
            form.updateBindings();
        } finally {
            loading = false;
        }
    }

    private void registerBindings(Item item) {
        // Most bindings hang on tagName, since the datasource's kind decides which fields apply;
        // one listener may be bound to several properties.
        form.addBinding("tagName", new DynamicFieldsUpdater(this, item));
        form.addBinding("tagName", new FieldVisibilityUpdater(this, item));
        form.addBinding("tagName", new KeyValueFieldsUpdater(item));
        form.addBinding("tagName", new IdPropertyComboBoxListener(this, item));
        form.addBinding("properties", new IdPropertyComboBoxListener(this, item));
        form.addBinding("tagName", new PropertyComboBoxListener(this, item));
        form.addBinding("tagName", new MaxResultsVisibilityListener(this, item));
        form.addBinding("tagName", new NeverRefreshVisibilityListener(this, item));
        // One instance bound to tagName, entityClassName and neverRefresh, so the query field
        // reacts to any of the three.
        QueryFieldListener queryFieldListener = new QueryFieldListener(this, item);
        form.addBinding("tagName", queryFieldListener);
        form.addBinding("entityClassName", new ReloadListener(this));
        form.addBinding("entityClassName", new ViewNameVisibilityUpdater(this, item));
        form.addBinding("entityClassName", queryFieldListener);
        form.addBinding("neverRefresh", queryFieldListener);
        form.addBinding("property", new NestedEntityTypeListener(this, item));
        form.addBinding("tagName", new LayoutDirtyListener(this));
        // Runs after the listeners that compare the old inheritance flag with the new state.
        form.addBinding("tagName", new InheritanceFlagListener(this, item));
        // One EditedListener per property the form really holds, so every edit reaches the
        // callback.
        for (Object propertyId : form.getItemPropertyIds()) {
            form.addBinding(propertyId, new EditedListener(propertyId));
        }
    }

    /**
     * Runs the bindings again with the item's current values, as when the item was shown. Does
     * nothing while the item is being shown or reloaded.
     */
    void reload() {
        if (item == null || loading) {
            return;
        }
        loading = true;
        try {
            form.updateBindings();
        } finally {
            loading = false;
        }
    }

    /**
     * A name with no field, because the item lacks that property, is ignored.
     */
    public void focusField(String name) {
        Field field = form.getField(name);
        if (field != null) {
            field.focus();
        }
    }

    /**
     * The values are already in the item; this only checks the visible fields.
     *
     * @throws Validator.InvalidValueException when a field holds an invalid value
     */
    public void validate() throws Validator.InvalidValueException {
        if (item == null) {
            return;
        }
        for (Object propertyId : form.getItemPropertyIds()) {
            Field field = form.getField(propertyId);
            // Absent and hidden fields are skipped, so an invalid value in a field the bindings
            // have hidden does not fail validation.
            if (field != null && field.isVisible()) {
                field.validate();
            }
        }
    }

    boolean isInherited(Item item) {
        // Only the PARENT state counts as inherited.
        return datasource(item).getInheritanceState() == InheritanceState.PARENT;
    }

    /**
     * Nested datasources take the view of their parent, key-value ones have none.
     */
    boolean isViewNameHidden(Item item) {
        Datasource datasource = datasource(item);
        return datasource.isNested() || datasource.isKeyValueDs();
    }

    /**
     * The main datasource of a runtime properties datasource is one of the other top-level
     * datasources of the screen.
     */
    void fillMainDsOptions(BeanItem<?> item, ComboBox field) {
        // Offers root items other than this datasource itself (compared by identity), runtime
        // properties datasources and datasources without an id. Example: roots A, B (runtime
        // properties) and this one, current value X: the options become A, then X.
        Object value = field.getValue();
        field.removeAllItems();
        if (tree != null) {
            for (Object itemId : tree.rootItemIds()) {
                Datasource other = datasource(tree.getItem(itemId));
                if (other != item.getBean() && !other.isRuntimeProps() && other.getId() != null) {
                    field.addItem(other.getId());
                }
            }
        }
        // The current value is added back so a value that matches no root datasource is still
        // offered.
        if (value != null && !field.containsId(value)) {
            field.addItem(value);
        }
    }

    void fillViewNameOptions(BeanItem<?> item, LookupPickerField field) {
        String entityName = datasource(item).getEntityClassName();
        // Created lazily on first use.
        if (cache == null) {
            cache = new HashMap<>();
        }
        // Keyed by entity class name, which may be null; HashMap allows a null key, so a
        // datasource without an entity caches just the three standard views.
        List<String> names = cache.get(entityName);
        if (names == null) {
            // Standard views first, then the entity's views in their order with duplicates
            // skipped; views a, b, a give MINIMAL, LOCAL, BASE, a, b.
            names = new ArrayList<>(Arrays.asList(View.MINIMAL, View.LOCAL, View.BASE));
            Entity entity = entityName == null ? null : project.getEntity(entityName);
            if (entity != null) {
                for (View view : entity.getViews()) {
                    if (!names.contains(view.getName())) {
                        names.add(view.getName());
                    }
                }
            }
            // Reused until the cache is cleared, so views added to the entity meanwhile are not
            // offered.
            cache.put(entityName, names);
        }
        Object value = field.getValue();
        field.removeAllItems();
        for (String name : names) {
            field.addItem(name);
        }
        if (value != null && !field.containsId(value)) {
            field.addItem(value);
        }
    }

    /**
     * A nested datasource names an attribute of its parent's entity.
     */
    void loadPropertyOptions(BeanItem item, ComboBox field) {
        Datasource datasource = datasource(item);
        Object value = field.getValue();
        field.removeAllItems();
        // With no parent, or a parent without an entity, only the current value is offered.
        Entity master = datasource.getParent() == null ? null : datasource.getParent().getEntity();
        if (master != null) {
            for (EntityAttribute attribute : master.getAttributes()) {
                field.addItem(attribute.getName());
            }
        }
        if (value != null && !field.containsId(value)) {
            field.addItem(value);
        }
    }

    /**
     * A key-value datasource takes its id from one of its own properties.
     */
    void loadIdPropertyOptions(BeanItem item, ComboBox field) {
        Object value = field.getValue();
        field.removeAllItems();
        for (DatasourceProperty property : datasource(item).getProperties()) {
            field.addItem(property.getName());
        }
        if (value != null && !field.containsId(value)) {
            field.addItem(value);
        }
    }

    /**
     * Every item passed here must be a BeanItem over a Datasource; anything else throws
     * ClassCastException.
     */
    private static Datasource datasource(Item item) {
        return (Datasource) ((BeanItem<?>) item).getBean();
    }

    /**
     * Reports each edit to the callback; loading the item is no edit.
     */
    private class EditedListener implements PropertyChangeHandler {
        private final Object propertyId;

        EditedListener(Object propertyId) {
            this.propertyId = propertyId;
        }

        @Override
        public void onValueChange(Property property) {
            // Skips changes made while loading and edits made before a callback is set.
            if (loading || callback == null) {
                return;
            }
            // A tag name edit also passes the new tag name to setMessage, before clear is called.
            if ("tagName".equals(propertyId)) {
                callback.setMessage((String) property.getValue());
            }
            callback.clear();
        }
    }

    /**
     * Only key-value datasources declare their own properties and pick the id among them.
     */
    private class KeyValueFieldsUpdater implements PropertyChangeHandler {
        private final Item item;

        KeyValueFieldsUpdater(Item item) {
            this.item = item;
        }

        @Override
        public void onValueChange(Property property) {
            // Reads the bean rather than the changed property, so the same check serves the first
            // run from updateBindings.
            boolean keyValue = datasource(item).isKeyValueDs();
            for (String name : Arrays.asList("properties", "idProperty")) {
                Field field = form.getField(name);
                // Either property may be absent from the item, so a missing field is skipped.
                if (field != null) {
                    field.setVisible(keyValue);
                }
            }
        }
    }

    private class DatasourceFieldFactory implements FormFieldFactory {
        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            // Property ids here come from PROPERTY_NAMES, so the cast to String holds.
            String name = (String) propertyId;
            Field field;
            switch (name) {
                case "tagName":
                    ComboBox tagNameField = new ComboBox();
                    for (String tagName : TAG_NAMES) {
                        tagNameField.addItem(tagName);
                    }
                    tagNameField.setNullSelectionAllowed(false);
                    tagNameField.setTextInputAllowed(false);
                    TestIds.setComponentId(tagNameField, TestIds.DS_PANEL_TYPE_FIELD);
                    field = tagNameField;
                    break;
                case "entityClassName":
                    ComboBox entityField = new ComboBox();
                    // Entity names are listed once when the field is created; later project
                    // changes do not reach an existing field.
                    for (Entity entity : project.getEntities()) {
                        entityField.addItem(entity.getFqn());
                    }
                    TestIds.setComponentId(entityField, TestIds.DS_PANEL_ENTITY_FIELD);
                    field = entityField;
                    break;
                case "viewName":
                    LookupPickerField viewField = new LookupPickerField();
                    viewField.addValueChangeListener(new EditViewButtonListener(DatasourceEditor.this));
                    TestIds.setComponentId(viewField, TestIds.DS_PANEL_VIEW_FIELD);
                    field = viewField;
                    break;
                case "properties":
                    PropertiesField propertiesField = new PropertiesField(app);
                    propertiesField.setPropertyHolder(datasource(item));
                    field = propertiesField;
                    break;
                case "mainDs":
                case "property":
                case "idProperty":
                    // These start with no options; the editor's option methods take such a
                    // ComboBox and fill it.
                    field = new ComboBox();
                    break;
                case "query":
                    TextArea queryField = new TextArea();
                    queryField.setRows(5);
                    // Shows a null query as empty text.
                    queryField.setNullRepresentation("");
                    TestIds.setComponentId(queryField, TestIds.DS_PANEL_QUERY_FIELD);
                    field = queryField;
                    break;
                case "neverRefresh":
                case "loadDynamicAttributes":
                case "allowCommit":
                    field = new CheckBox();
                    break;
                default:
                    // Reached by id, maxResults and datasourceClass; only maxResults gets a
                    // validator.
                    TextField textField = new TextField();
                    textField.setNullRepresentation("");
                    if ("maxResults".equals(name)) {
                        textField.addValidator(new PositiveIntValidator(DatasourceEditor.this,
                                "Max results must be a positive number"));
                    }
                    if ("id".equals(name)) {
                        TestIds.setComponentId(textField, TestIds.DS_PANEL_ID_FIELD);
                    }
                    field = textField;
            }
            // The caption is the raw property name.
            field.setCaption(name);
            field.setWidth("100%");
            // Only id and tagName must have a value.
            if ("id".equals(name) || "tagName".equals(name)) {
                field.setRequired(true);
            }
            return field;
        }
    }
}
