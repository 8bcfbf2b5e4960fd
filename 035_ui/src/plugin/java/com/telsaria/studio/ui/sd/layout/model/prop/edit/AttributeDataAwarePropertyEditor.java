/*
 * Base for property editors of data-bound screen components: it resolves the entity behind a
 * component's data container and offers that container's attribute paths as pick lists and as
 * autocompletion. setComponent must run first, because it stores the component, builds the
 * DataAwarePropertyUtils helper and then resolves the entity, and the later methods read these
 * fields. Option lists come from fillIdSelect. initListSelect wires them to a popup button that
 * copies a picked value into the edited field. PropertyColumnGenerator repeats the same wiring for
 * each table cell.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.hene.popupbutton.PopupButton;

public abstract class AttributeDataAwarePropertyEditor extends AbstractScreenTabularEditor {

    /**
     * Item property id under which each table row keeps its ValueModel; PropertyColumnGenerator
     * reads it to decide whether an id cell may be edited.
     */
    public static final String ITEM = "_ITEM_";

    /**
     * The component being edited, its helper and its resolved entity are all set together by
     * setComponent; entity stays null when no entity can be resolved.
     */
    protected Component component;
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public AttributeDataAwarePropertyEditor(Project project, String title) {
        super(project, title);
    }

    /**
     * The helper is built before findEntity runs because findEntity calls it once a matching data
     * container is found; swapping these two lines would leave it null at that point.
     */
    public void setComponent(Component component) {
        this.component = component;
        this.dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        entity = findEntity(component);
    }

    /**
     * Returns null unless the component is DataAware, a screen is open and its data id is not
     * blank. The first data container in the root window whose component id equals the data id is
     * used, and its entity is mapped through getOriginalEntity. If that yields null and the
     * container has a parent, the type of the parent entity's attribute named by the container's
     * property is used instead, but only for class or embedded attributes. Example: a container
     * bound to property customer of an order container resolves to the type of the customer
     * attribute.
     */
    @Nullable
    protected Entity findEntity(@Nullable Component component) {
        if (component instanceof DataAware && screen != null) {
            String dataId = ((DataAware) component).getDataId();
            if (StringUtils.isBlank(dataId)) {
                return null;
            }
            Entity entity = null;
            AbstractDataDatasource ds = null;
            RootWindow parent = RootWindow.getInstance(component);
            for (AbstractDataDatasource dataDs : parent.getAllDataDatasources()) {
                if (Objects.equals(dataDs.getComponentId(), dataId)) {
                    ds = dataDs;
                    break;
                }
            }
            if (ds != null) {
                StudioProject studioProject = StudioProject.getInstance(screen.getProject());
                Entity dsEntity = ds.getEntityObj(studioProject);
                entity = dataAwarePropertyUtils.getOriginalEntity(dsEntity, studioProject);
                if (entity == null && (ds.getDatasourceParent() != null)) {
                    Entity parentEntity = ds.getDatasourceParent().getEntityObj(studioProject);
                    if (parentEntity != null && !Strings.isNullOrEmpty(ds.getProperty())) {
                        EntityAttribute attributeEx = parentEntity.getAttributeEx(ds.getProperty());
                        if (attributeEx != null && (attributeEx.isClass() || attributeEx.isEmbedded())) {
                            entity = (Entity) attributeEx.getType();
                        }
                    }
                }
            }
            return entity;
        }
        return null;
    }

    /**
     * Shortcut with no container name and with relations enabled.
     */
    protected void initIdField(PropertyField field) {
        initIdField(field, null, true);
    }

    /**
     * Builds a single-choice list of attribute paths for the named container and hooks it to the
     * field's popup button. When no option is found, the button is disabled and shows the
     * not-connected message instead. Autocomplete fields also get suggestions attached.
     */
    protected void initIdField(PropertyField field, @Nullable String name, boolean enableRelation) {
        ListSelect idSelect = new ListSelect();
        idSelect.setImmediate(true);
        idSelect.setNullSelectionAllowed(false);

        int optionCount = fillIdSelect(name, enableRelation, idSelect, 0);

        // Caps the visible rows at 15 and otherwise uses one more than the option count: 3 options
        // give 4 rows, 20 options give 15.
        if (optionCount > 0) {
            idSelect.setRows(Math.min(15, optionCount + 1));
        }

        initListSelect(field, field.getPopupButton(), idSelect, optionCount,
                SdResourceBundle.message("datasourceIsNotConnected"));

        if (field instanceof PropertyAutocompleteField) {
            initPropertyAutoCompleteField(((PropertyAutocompleteField) field).getCodeEditor(), name, enableRelation);
        }
    }

    /**
     * Attaches attribute suggestions to the code editor and does nothing when no container is
     * found or its entity has no original entity. For a nested container the suggestions use its
     * own entity plus the property path up to the first non-nested ancestor, with that ancestor's
     * view when it exists. Otherwise the helper looks up the container's own view.
     */
    private void initPropertyAutoCompleteField(CodeEditor codeEditor, @Nullable String name, boolean enableRelation) {
        AbstractDataDatasource datasource = dataAwarePropertyUtils.getDatasource(name, enableRelation);
        if (datasource == null) {
            return;
        }
        StudioProject studioProject = StudioProject.getInstance(screen.getProject());

        Entity entity = ScreenDesignHelper.getEntityDs(studioProject, datasource);
        Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(entity, studioProject);
        if (originalEntity == null) {
            return;
        }

        if (datasource.isNested()) {
            AbstractDataDatasource current = datasource;
            List<String> path = new ArrayList<>();
            // Walks up while containers are nested, collecting each property name from the
            // innermost one outward. Example: address nested in customer nested in a root
            // container gives [address, customer], which is reversed to [customer, address].
            while (current != null && current.isNested()) {
                path.add(current.getProperty());
                current = current.getDatasourceParent();
            }
            Collections.reverse(path);

            // The root container's view is used only when its entity and view name are both known
            // and the entity defines that view; otherwise the suggestions get no view.
            if (current != null && current.getEntityObj(studioProject) != null && current.getViewName() != null) {
                Entity baseEntity = current.getEntityObj(studioProject);
                if (baseEntity.getView(current.getViewName()) == null) {
                    initAttrSuggestion(originalEntity, codeEditor, null, path);
                } else {
                    View baseView = baseEntity.getView(current.getViewName());
                    initAttrSuggestion(originalEntity, codeEditor, baseView, path);
                }

            } else {
                initAttrSuggestion(originalEntity, codeEditor, null, path);
            }
        } else {
            String viewName = datasource.getViewName();
            View view = dataAwarePropertyUtils.getView(entity, originalEntity, viewName);
            initAttrSuggestion(originalEntity, codeEditor, view, Collections.emptyList());
        }
    }

    /**
     * Creates a suggestion provider for the base entity, view and attribute path and extends the
     * editor with it, with cut enter key handling turned on.
     */
    private void initAttrSuggestion(Entity baseEntity, AceEditor codeEditor, @Nullable View view,
                                    List<String> attributePath) {
        StudioSuggestionExtension studioSuggestionExtension = new StudioSuggestionExtension(
                new PropertyAutocompleteSuggestionProvider(project, baseEntity, view, attributePath)
        );
        studioSuggestionExtension.setCutEnterKeyHandler(true);
        studioSuggestionExtension.extend(codeEditor);
    }

    /**
     * Lets the helper fill a temporary list, starting from the given count. Each option is then
     * added to the list select in order, and the method returns the count the helper reports;
     * callers treat anything not above zero as nothing to offer.
     */
    final int fillIdSelect(@Nullable String name, boolean enableRelation, ListSelect idSelect, int optionCount) {
        List<String> options = new ArrayList<>();
        int count = dataAwarePropertyUtils.fillPropertyOptions(name, enableRelation, options, optionCount);
        options.forEach(idSelect::addItem);
        return count;
    }

    /**
     * Wires the list into a StudioPopupButton when there is at least one option; otherwise the
     * button is disabled and the given text becomes its tooltip. Rows are set to count plus one,
     * so 10 or more options exceed 10 rows and the list gets a fixed 200px height.
     */
    protected void initListSelect(Field field, StudioPopupButton popupButton, ListSelect idSelect,
                                  int optionCount, String disabledDescription) {
        if (optionCount > 0) {
            idSelect.setRows(optionCount + 1);
            idSelect.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Object value = event.getProperty().getValue();
                    // Picking an option copies its string into the field, closes the popup and
                    // clears the selection so the same option can be picked again. The clearing
                    // fires this listener once more with null, which returns here.
                    if (value == null) {
                        return;
                    }
                    field.setValue(ObjectUtils.toString(value, null));
                    popupButton.setPopupVisible(false);
                    idSelect.setValue(null);
                }
            });
            if (idSelect.getRows() > 10) {
                idSelect.setHeight("200px");
            }
            popupButton.setPopupContent(idSelect);
            popupButton.setEnabled(true);
            popupButton.setDescription(null);
        } else {
            popupButton.setEnabled(false);
            popupButton.setDescription(disabledDescription);
        }
    }

    /**
     * Same wiring as the overload above, but for the add-on PopupButton, whose content is set with
     * setContent instead of setPopupContent.
     */
    protected void initListSelect(Field listField, PopupButton popupButton, ListSelect listSelect, int count, String notFoundItemMsg) {
        if (count > 0) {
            listSelect.setRows(count + 1);
            listSelect.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Object value = event.getProperty().getValue();
                    if (value == null) {
                        return;
                    }

                    listField.setValue(ObjectUtils.toString(value, null));
                    popupButton.setPopupVisible(false);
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
     * Adds an action that opens the localized message editor on the field's current value and
     * hands it a CommitToField for this field; the window is shown only when editMessage returns
     * true.
     */
    protected void initScreenLocalizableField(LocalizableTextField field) {
        field.addAction(new LocalizableTextField.Action() {

            @Override
            public void actionPerformed(Button.ClickEvent event, String propertyValue) {
                LocMessageEditor editor = new LocMessageEditor(screen.getProject());
                if (editor.editMessage(screen, propertyValue, new LocMessageEditor.CommitToField(field))) {
                    MainUi.getCurrentMainUi().showWindow(editor);
                }
            }
        });
    }

    /**
     * Inner class, so each generated cell uses the enclosing editor's table and the options of its
     * current component.
     */
    public class PropertyColumnGenerator implements Table.ColumnGenerator {

        protected PropertyColumnGenerator() {
        }

        /**
         * Builds a text field bound to the cell's table property with a popup list of attribute
         * paths beside it. Options are queried again for every cell, with no container name and
         * with relations enabled. With no options, the button is disabled and shows the
         * not-connected tooltip.
         */
        @Override
        public Component generateCell(Table source, Object itemId, Object columnId) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setWidth("100%");
            layout.addStyleName("lookup-field");
            layout.addStyleName("property-column-lookup-field");

            TextField field = new TextField();
            field.setImmediate(true);
            field.setWidth("100%");
            field.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            layout.addComponent(field);
            // The field takes all spare width, so the button keeps its natural size.
            layout.setExpandRatio(field, 1);

            StudioPopupButton popupButton = new StudioPopupButton();
            popupButton.applyButtonStyle();
            popupButton.addStyleName("button-popup-view-without-text");
            popupButton.setImmediate(true);

            ListSelect idSelect = new ListSelect();
            idSelect.setImmediate(true);
            idSelect.setNullSelectionAllowed(false);

            int optionCount = fillIdSelect(null, true, idSelect, 0);
            if (optionCount > 0) {
                idSelect.setRows(Math.min(15, optionCount + 1));
                idSelect.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        Object value = event.getProperty().getValue();
                        // Ignores the null caused by the reset below.
                        if (value == null) {
                            return;
                        }
                        field.setValue(ObjectUtils.toString(value, null));
                        popupButton.setPopupVisible(false);
                        idSelect.setValue(null);
                    }
                });
                popupButton.setPopupContent(idSelect);
            } else {
                popupButton.setEnabled(false);
                popupButton.setDescription(SdResourceBundle.message("datasourceIsNotConnected"));
            }
            layout.addComponent(popupButton);

            // In the id column the row's ValueModel decides whether the cell can be edited: only
            // models in the NEW inheritance state stay editable. Any other state makes the field
            // read-only and also disables the popup. Rows without a model stay editable.
            if (itemId != null && columnId.equals("id")) {
                ValueModel model = (ValueModel) source.getItem(itemId).getItemProperty(AttributeDataAwarePropertyEditor.ITEM).getValue();
                if (model != null) {
                    field.setReadOnly(model.getInheritanceState() != InheritanceState.NEW);
                    if (field.isReadOnly()) {
                        popupButton.setEnabled(false);
                    }
                }
            }
            return layout;
        }
    }
}
