/*
 * Serves as a base for tabular property editors whose rows name attributes of the datasource bound
 * to the edited component. setComponent has to run first, because it creates the
 * DataAwarePropertyUtils that the helpers below use and it resolves the component's entity.
 * initIdField and PropertyColumnGenerator fill a ListSelect with property options from that
 * datasource and place it in a PopupButton. For a PropertyAutocompleteField the code editor also
 * gets suggestions built from the datasource's entity and view. The ITEM property of each row
 * holds the row's ValueModel.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupport;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.autocomplete.ViewPropertySuggestionFactory;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.hene.popupbutton.PopupButton;

public abstract class AttributeDataAwarePropertyEditor extends AbstractScreenTabularEditor {
    /**
     * Name of the container property that holds each row's ValueModel; PropertyColumnGenerator
     * reads the inheritance state from it.
     */
    public static final String ITEM = "_ITEM_";
    protected Component component;
    /**
     * Resolved by findEntity in setComponent; it is null when no datasource or entity resolves.
     */
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public AttributeDataAwarePropertyEditor(App app, String caption) {
        super(app, caption);
    }

    public void setComponent(Component component) {
        this.component = component;
        // The utils are created first because findEntity uses them.
        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, screen);
        entity = findEntity(component);
    }

    /**
     * Looks up the component's datasource id among all of the screen's datasources, takes the
     * first with an equal id and maps its entity to the original entity. If that gives null and
     * the datasource is a property of a parent datasource, the result is the type of that parent
     * attribute, but only when the attribute is a class or an embedded type. Returns null when the
     * component is not DataAware, there is no screen or nothing matches.
     */
    @Nullable
    protected Entity findEntity(@Nullable Component component) {
        Entity entity = null;
        if ((component instanceof DataAware) && screen != null) {
            String dsId = ((DataAware) component).getDatasource();
            Datasource ds = null;
            for (Datasource datasource: screen.getAllDatasources()) {
                if (datasource.getId().equals(dsId)) {
                    ds = datasource;
                    break;
                }
            }
            if (ds != null) {
                Project project = screen.getModule().getProject();
                Entity dsEntity = ds.getEntity();
                entity = dataAwarePropertyUtils.getOriginalEntity(dsEntity, project);

                if (entity == null && ds.getParent() != null && ds.getParent().getEntity() != null && !Strings.isNullOrEmpty(ds.getProperty())) {
                    EntityAttribute attribute = ds.getParent().getEntity().getAttributeEx(ds.getProperty());
                    if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                        entity = (Entity) attribute.getType();
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Uses the component's own datasource with no explicit datasource id.
     */
    protected void initIdField(PropertyField propertyField) {
        initIdField(propertyField, null, true);
    }

    protected void initIdField(PropertyField propertyField, @Nullable String dsId, boolean useComponentDs) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        final int count = fillIdSelect(dsId, useComponentDs, listSelect, 0);

        if (count > 0) {
            listSelect.setRows(Math.min(15, count + 1));
        }
        // With zero options the popup stays disabled and shows the datasourceIsNotConnected
        // message.
        initListSelect(propertyField, propertyField.getPopupButton(), listSelect, count, msg.get("datasourceIsNotConnected"));
        // Autocomplete fields also get suggestions for typed property paths in their code editor.
        if (propertyField instanceof PropertyAutocompleteField) {
            initPropertyAutoCompleteField(((PropertyAutocompleteField) propertyField).getCodeEditor(), dsId, useComponentDs);
        }
    }

    /**
     * Suggestions are installed only when both a datasource and its original entity resolve;
     * otherwise the editor gets none.
     */
    private void initPropertyAutoCompleteField(CodeEditor codeEditor, @Nullable String dsId, boolean useComponentDs) {
        Datasource ds = dataAwarePropertyUtils.getDatasource(dsId, useComponentDs);
        if (ds == null)
            return;

        Project project = screen.getModule().getProject();
        Entity dsEntity = ScreenDesignHelper.getEntityDs(project, ds);
        final Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(dsEntity, project);
        if (originalEntity == null)
            return;

        // A nested datasource is walked up to the first parent that is not nested, collecting each
        // property name, and the list is then reversed so it reads from the root. For example,
        // productDs (property product) under linesDs (property lines) under orderDs gives
        // [product, lines], reversed to [lines, product], with orderDs as the root.
        if (ds.isNested()) {
            Datasource rootDs = ds;
            List<String> propertyPaths = new ArrayList<>();
            while (rootDs != null && rootDs.isNested()) {
                propertyPaths.add(rootDs.getProperty());
                rootDs = rootDs.getParent();
            }
            Collections.reverse(propertyPaths);

            // When the root has no entity, no view name or no matching view, suggestions fall back
            // to plain entity attributes.
            if (rootDs == null || rootDs.getEntity() == null || rootDs.getViewName() == null ||
                    rootDs.getEntity().getView(rootDs.getViewName()) == null) {
                initAttrSuggestion(originalEntity, codeEditor, null, propertyPaths);
                return;
            }
            View view = rootDs.getEntity().getView(rootDs.getViewName());
            initAttrSuggestion(originalEntity, codeEditor, view, propertyPaths);
        } else {
            // A datasource that is not nested uses its own view name and an empty path.
            String viewName = ds.getViewName();
            View view = dataAwarePropertyUtils.getView(dsEntity, originalEntity, viewName);
            initAttrSuggestion(originalEntity, codeEditor, view, Collections.emptyList());
        }
    }

    /**
     * Attaches a suggester that answers each request from the text and the cursor position.
     * Without a view it suggests attributes of originalEntity; with a view it suggests view
     * properties and passes propertyPaths as prefix properties.
     */
    private void initAttrSuggestion(Entity originalEntity, AceEditor codeEditor, @Nullable View view, List<String> propertyPaths) {
        StudioSuggestionExtension studioSuggestionExtension = new StudioSuggestionExtension(new StudioSuggester() {
            @Override
            public List<Suggestion> getSuggestions(String text, int cursor) {
                if (originalEntity == null) {
                    return Collections.emptyList();
                }

                AutoCompleteSupport sender = new AutoCompleteSupportImpl(cursor, text);

                if (view == null) {
                    return AttributeSuggestionFactory.requestHint(text, cursor, originalEntity, sender);
                } else {
                    // The project is looked up again on every request.
                    Project project = screen.getModule().getProject();
                    ViewPropertySuggestionFactory suggestionFactory = new ViewPropertySuggestionFactory(
                            project, text, view);
                    suggestionFactory.setQueryPosition(cursor);
                    suggestionFactory.setView(view);
                    suggestionFactory.getPrefixProperties().addAll(propertyPaths);

                    return suggestionFactory.requestHint(sender);
                }
            }
        });
        studioSuggestionExtension.setCutEnterKeyHandler(true);
        studioSuggestionExtension.extend(codeEditor);
    }

    /**
     * Asks the utils for the property options, adds each option as an item and returns the count
     * they report, starting from the count passed in.
     */
    private int fillIdSelect(@Nullable String dsId, boolean useComponentDs, ListSelect listSelect, int count) {
        List<String> options = new ArrayList<>();
        count = dataAwarePropertyUtils.fillPropertyOptions(dsId, useComponentDs, options, count);
        options.forEach(((AbstractSelect) listSelect)::addItem);
        return count;
    }

    protected void initListSelect(Field listField, PopupButton popupButton, ListSelect listSelect, int count, String notFoundItemMsg) {
        // With at least one option the list gets one spare row, so 12 options give 13 rows; any
        // row count over 10 also fixes the height at 200px. With none, the popup button is
        // disabled and the message becomes its tooltip.
        if (count > 0) {
            listSelect.setRows(count + 1);
            listSelect.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Object value = event.getProperty().getValue();
                    if (value == null) {
                        return;
                    }

                    // Copies the choice into the field as a string and closes the popup.
                    listField.setValue(ObjectUtils.toString(value, null));
                    popupButton.setPopupVisible(false);
                    // A value change fires only on a new value, so resetting to null lets the same
                    // option be picked again; the null event from this reset returns early above.
                    listSelect.setValue(null);
                }
            });

            if (listSelect.getRows() > 10) {
                listSelect.setHeight("200px");
            }
            popupButton.setContent(listSelect);
            popupButton.setEnabled(true);
            popupButton.setDescription(null);

        } else {
            popupButton.setEnabled(false);
            popupButton.setDescription(notFoundItemMsg);
        }
    }

    /**
     * The edit button opens the message editor for the current text, and the result is committed
     * back into captionField. The window is shown only when editMessage returns true.
     */
    protected void initScreenLocalizableField(LocalizableTextField captionField, LocMessageEditor messageEditor) {
        captionField.addAction(new LocalizableTextField.Action() {

            @Override
            public void actionPerformed(Button.ClickEvent event, String currentValue) {
                if (messageEditor.editMessage(screen, currentValue, new LocMessageEditor.CommitToField(captionField))) {
                    app.showWindow(messageEditor);
                }
            }
        });
    }

    /**
     * Builds the cell for an attribute-name column: a text field bound to the cell's property plus
     * a popup listing the properties of the component's datasource. The options are recomputed for
     * every generated cell.
     */
    protected class PropertyColumnGenerator implements Table.ColumnGenerator {

        @Override
        public Component generateCell(Table source, final Object itemId, Object columnId) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setWidth("100%");
            layout.setStyleName("lookup-field");
            final TextField textField = new TextField();
            textField.setImmediate(true);
            textField.setWidth("100%");
            // Binding to the item property sends edits in the text field to the table row.
            textField.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            layout.addComponent(textField);
            layout.setExpandRatio(textField, 1);
            final PopupButton popupButton = new PopupButton();
            popupButton.setImmediate(true);
            ListSelect listSelect = new ListSelect();
            listSelect.setImmediate(true);
            listSelect.setNullSelectionAllowed(false);

            int count = 0;
            count = fillIdSelect(null, true, listSelect, count);

            if (count > 0) {
                listSelect.setRows(Math.min(15, count + 1));
                listSelect.addValueChangeListener(new Property.ValueChangeListener() {

                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        Object value = event.getProperty().getValue();
                        // Ignores the null caused by the reset below.
                        if (value == null) {
                            return;
                        }
                        // Picking an option sets the text field, which passes the value on to the
                        // row.
                        textField.setValue(ObjectUtils.toString(value, null));
                        popupButton.setPopupVisible(false);
                        listSelect.setValue(null);
                    }
                });
                popupButton.setContent(listSelect);
            } else {
                popupButton.setEnabled(false);
                popupButton.setDescription(msg.get("datasourceIsNotConnected"));
            }

            layout.addComponent(popupButton);

            // inherited rows keep their id
            if (itemId != null && columnId.equals("id")) {
                ValueModel item = (ValueModel) source.getItem(itemId).getItemProperty(ITEM).getValue();
                if (item != null) {
                    // Any inheritance state other than NEW makes the id read-only and disables the
                    // picker; rows whose ITEM value is null stay editable.
                    textField.setReadOnly(item.getInheritanceState() != InheritanceState.NEW);

                    if (textField.isReadOnly()) {
                        popupButton.setEnabled(false);
                    }
                }
            }
            return layout;
        }
    }
}
