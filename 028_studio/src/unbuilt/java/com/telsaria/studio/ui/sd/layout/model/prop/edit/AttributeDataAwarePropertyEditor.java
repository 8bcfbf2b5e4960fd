/*
 * Base for screen-designer table editors whose fields name attributes of the entity behind a
 * data-aware component. setComponent stores the component, creates the DataAwarePropertyUtils that
 * the lookups here use, and resolves the entity through the component's datasource. initIdField
 * fills a popup list of attribute paths for a property field. For autocomplete fields it also
 * attaches code-editor suggestions based on the datasource's entity, view and nesting.
 * PropertyColumnGenerator builds the same text field and popup list inside table cells, and makes
 * the id cell read-only for rows whose model is not NEW.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocMessageEditor.CommitToField;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.autocomplete.ViewPropertySuggestionFactory;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.vaadin.data.Property;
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;

public abstract class AttributeDataAwarePropertyEditor
        extends AbstractScreenTabularEditor {
    /**
     * Container property under which each row keeps its ValueModel; PropertyColumnGenerator reads
     * it to decide the read-only state.
     */
    public static final String ITEM = "_ITEM_";
    protected Component component;
    /**
     * Set by setComponent; null when findEntity resolves nothing.
     */
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public AttributeDataAwarePropertyEditor(Project project, String caption) {
        super(project, caption);
    }

    /**
     * The methods below use dataAwarePropertyUtils, which is created here. Calling this again
     * rebinds the editor to the new component and recomputes entity.
     */
    public void setComponent(Component component) {
        this.component = component;
        this.dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        entity = findEntity(component);
    }

    /**
     * Returns null unless the component is DataAware, a screen is set and the data id is not
     * blank. It uses the first datasource in the root window whose component id equals the data
     * id, and maps that datasource's entity through getOriginalEntity. If this gives null and the
     * datasource has a parent, the entity is taken from the parent entity's attribute named by the
     * datasource property, but only when that attribute is a class or embedded type. No matching
     * datasource also gives null.
     */
    @Nullable
    protected Entity findEntity(@Nullable Component component) {
        Entity result = null;
        if (component instanceof DataAware && screen != null) {
            String dataId = ((DataAware) component).getDataId();
            if (StringUtils.isBlank(dataId)) {
                return null;
            }
            AbstractDataDatasource parentDs = null;
            RootWindow rootWindow = RootWindow.getInstance(component);
            for (AbstractDataDatasource ds: rootWindow.getAllDataDatasources()) {
                if (Objects.equals(ds.getComponentId(), dataId)) {
                    parentDs = ds;
                    break;
                }
            }
            if (parentDs != null) {
                StudioProject project = StudioProject.getInstance(screen.getProject());
                result = parentDs.getEntityObj(project);
                result = dataAwarePropertyUtils.getOriginalEntity(result, project);
                if (result == null && parentDs.getDatasourceParent() != null) {
                    Entity parentEntity = parentDs.getDatasourceParent().getEntityObj(project);
                    if (parentEntity != null && !Strings.isNullOrEmpty(parentDs.getProperty())) {
                        EntityAttribute attribute = parentEntity.getAttributeEx(parentDs.getProperty());
                        if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                            result = (Entity)attribute.getType();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shortcut with no datasource id and with entities prepended.
     */
    protected void initIdField(PropertyField lookupField) {
        initIdField(lookupField, null, true);
    }

    /**
     * Fills the list first, because its count decides whether the popup button is enabled. A count
     * of zero disables the button and shows the not-connected message. Autocomplete fields also
     * get code-editor suggestions for the same datasource.
     */
    protected void initIdField(PropertyField propertyField, @Nullable String dsId, boolean prependEntities) {
        ListSelect selectIds = new ListSelect();
        selectIds.setImmediate(true);
        selectIds.setNullSelectionAllowed(false);
        int count = fillIdSelect(dsId, prependEntities, selectIds, 0);
        if (count > 0) {
            selectIds.setRows(Math.min(15, count + 1));
        }
        initListSelect(propertyField,
                propertyField.getPopupButton(), selectIds, count,
                SdResourceBundle.message("datasourceIsNotConnected"));
        if (propertyField instanceof PropertyAutocompleteField)
            initPropertyAutoCompleteField(((PropertyAutocompleteField) propertyField).getCodeEditor(), dsId, prependEntities);
    }

    /**
     * Picks the entity and view for suggestions. Without a datasource it falls back to the utils'
     * meta class and suggests plain attributes, or attaches nothing when there is no meta class. A
     * non-nested datasource uses the view that getView returns for its view name. For a nested
     * one, property names are collected while walking up to the first non-nested ancestor, then
     * reversed: addressDs (property address) nested under customerDs (property customer) gives
     * [customer, address]. The ancestor's view is used when its entity defines that view;
     * otherwise plain attribute suggestions are used.
     */
    private void initPropertyAutoCompleteField(CodeEditor codeEditor, @Nullable String dsId, final boolean prependEntities) {
        AbstractDataDatasource dataDatasource = dataAwarePropertyUtils.getDatasource(dsId, prependEntities);
        if (dataDatasource == null) {
            PsiClass metaClass = dataAwarePropertyUtils.getMetaClass();
            if (metaClass == null)
                return;
            StudioProject project = StudioProject.getInstance(screen.getModule().getProject());
            Entity entity = dataAwarePropertyUtils.getOriginalEntity(EntityPsi.getInstance(metaClass), project);
            initAttrSuggestion(entity, codeEditor, null, Collections.emptyList());
            return;
        }
        StudioProject project = StudioProject.getInstance(screen.getModule().getProject());
        Entity dxEntity = ScreenDesignHelper.getEntityDs(project, dataDatasource);
        Entity entity = dataAwarePropertyUtils.getOriginalEntity(dxEntity, project);
        if (entity == null)
            return;
        if (dataDatasource.isNested()) {
            AbstractDataDatasource parentDs = dataDatasource;
            List<String> prefixProperties = new ArrayList<>();
            while (parentDs != null && parentDs.isNested()) {
                prefixProperties.add(parentDs.getProperty());
                parentDs = parentDs.getDatasourceParent();
            }
            Collections.reverse(prefixProperties);
            if (parentDs == null || parentDs.getEntityObj(project) == null || parentDs.getViewName() == null) {
                initAttrSuggestion(entity, codeEditor, null, prefixProperties);
            } else {
                Entity parentEntity = parentDs.getEntityObj(project);
                if (parentEntity.getView(parentDs.getViewName()) == null) {
                    initAttrSuggestion(entity, codeEditor, null, prefixProperties);
                } else {
                    initAttrSuggestion(entity, codeEditor, parentEntity.getView(parentDs.getViewName()),
                            prefixProperties);
                }
            }

        } else {
            String viewName = dataDatasource.getViewName();
            View view = dataAwarePropertyUtils.getView(dxEntity, entity, viewName);
            initAttrSuggestion(entity, codeEditor, view, Collections.emptyList());
        }
    }

    /**
     * The suggester runs on each request with the editor text and cursor position, and a null
     * entity gives no suggestions. Without a view, hints come from the entity's attributes and
     * prefixProperties goes unused. With a view, the view factory receives the query position and
     * the prefix properties.
     */
    private void initAttrSuggestion(Entity entity, AceEditor codeEditor, @Nullable View view, List<String> prefixProperties) {
        StudioSuggestionExtension suggestion = new StudioSuggestionExtension(
                new StudioSuggester() {
                    @Override
                    public List<Suggestion> getSuggestions(String text, int cursorPosition) {
                        if (entity == null)
                            return Collections.emptyList();
                        AutoCompleteSupportImpl autoCompleteSupport =
                                new AutoCompleteSupportImpl(cursorPosition, text);
                        if (view == null) {
                            return AttributeSuggestionFactory.requestHint(text, cursorPosition, entity, autoCompleteSupport);
                        } else {
                            com.intellij.openapi.project.Project project = screen.getProject();
                            ViewPropertySuggestionFactory suggestionFactory =
                                    new ViewPropertySuggestionFactory(project, text, view);
                            suggestionFactory.setQueryPosition(cursorPosition);
                            suggestionFactory.setView(view);
                            suggestionFactory.getPrefixProperties().addAll(prefixProperties);
                            return suggestionFactory.requestHint(autoCompleteSupport);
                        }

                    }
                });
        suggestion.setCutEnterKeyHandler(true);
        suggestion.extend(codeEditor);
    }

    /**
     * Adds the ids from DataAwarePropertyUtils to the select in list order. The returned count is
     * whatever fillPropertyOptions reports starting from startCount, and callers treat zero as
     * nothing to pick.
     */
    @SuppressWarnings("unchecked")
    final int fillIdSelect(@Nullable String dsId, boolean prependEntities,
                             ListSelect selectIds, int startCount) {
        List<String> ids = new ArrayList<>();
        int res = dataAwarePropertyUtils.fillPropertyOptions(dsId, prependEntities, ids, startCount);
        ids.forEach(selectIds::addItem);
        return res;
    }

    /**
     * With a positive count, the list gets count + 1 rows and a fixed 200px height once that
     * exceeds 10: a count of 12 gives 13 rows at 200px, while a count of 5 gives 6 rows. Its
     * listener copies the chosen item's string form into the field, hides the popup and clears the
     * selection, and the null event caused by that clearing returns early. Otherwise the button is
     * disabled and shows errDescription as its description.
     */
    @SuppressWarnings("unchecked")
    protected void initListSelect(Field field,
                                  StudioPopupButton popupButton,
                                  ListSelect listSelect,
                                  int count,
                                  String errDescription) {
        if (count > 0) {
            listSelect.setRows(count + 1);
            listSelect.addValueChangeListener((Property.ValueChangeListener) event -> {
                Object newValue = event.getProperty().getValue();
                if (newValue == null) return;
                field.setValue(ObjectUtils.toString(newValue, null));
                popupButton.setPopupVisible(false);
                listSelect.setValue(null);
            });
            if (listSelect.getRows() > 10) {
                listSelect.setHeight("200px");
            }
            popupButton.setPopupContent(listSelect);
            popupButton.setEnabled(true);
            popupButton.setDescription(null);
        } else {
            popupButton.setEnabled(false);
            popupButton.setDescription(errDescription);
        }
    }

    /**
     * Adds an action that opens a message editor for the message passed to the action. The window
     * is shown only when editMessage returns true, and CommitToField writes the edited message
     * back into the field.
     */
    protected void initScreenLocalizableField(LocalizableTextField field) {
        field.addAction((event, message) -> {
            LocMessageEditor localMsgWindow = new LocMessageEditor(screen.getProject());
            if (localMsgWindow.editMessage(screen, message, new CommitToField(field))) {
                MainUi.getCurrentMainUi().showWindow(localMsgWindow);
            }
        });
    }

    /**
     * Inner class, so it uses the outer table and fillIdSelect, and therefore needs setComponent
     * to have run. Each cell binds its text field directly to the row's container property, so
     * typing or picking a value updates the item without a separate write step.
     */
    public class PropertyColumnGenerator implements Table.ColumnGenerator {

        protected PropertyColumnGenerator() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component generateCell(Table source, Object itemId, Object columnId) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setWidth("100%");
            layout.addStyleName("lookup-field");
            layout.addStyleName("property-column-lookup-field");
            final TextField textField = new TextField();
            textField.setImmediate(true);
            textField.setWidth("100%");
            textField.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            layout.addComponent(textField);
            layout.setExpandRatio(textField, 1);

            final StudioPopupButton button = new StudioPopupButton();
            button.applyButtonStyle();
            button.addStyleName("button-popup-view-without-text");
            button.setImmediate(true);

            ListSelect selectIds = new ListSelect();
            selectIds.setImmediate(true);
            selectIds.setNullSelectionAllowed(false);

            // Lists options with no datasource id and with entities prepended, the same as
            // initIdField's default.
            int count = fillIdSelect(null, true, selectIds, 0);
            if (count > 0) {
                selectIds.setRows(Math.min(15, count + 1));
                selectIds.addValueChangeListener((Property.ValueChangeListener) event -> {
                    // The reset at the end of this listener fires another change event with null.
                    if (event.getProperty().getValue() == null) return;
                    textField.setValue(ObjectUtils.toString(event.getProperty().getValue(), null));
                    button.setPopupVisible(false);
                    // Clearing the selection lets the same item be picked again.
                    selectIds.setValue(null);
                });
                button.setPopupContent(selectIds);
            } else {
                button.setEnabled(false);
                button.setDescription(SdResourceBundle.message("datasourceIsNotConnected"));
            }
            layout.addComponent(button);

            //readonly inherited values
            if (itemId == null || !columnId.equals("id"))
                return layout;
            //noinspection unchecked
            ValueModel value = (ValueModel) source.getItem(itemId).getItemProperty(ITEM).getValue();
            // Only the id column is locked. When the row's model is not NEW in its inheritance
            // state, the text field becomes read-only and the popup button is disabled, so no
            // value can be picked into it. A row without a model stays editable.
            if (value != null) {
                textField.setReadOnly(value.getInheritanceState() != InheritanceState.NEW);
                if (textField.isReadOnly())
                    button.setEnabled(false);
            }
            return layout;
        }
    }
}
