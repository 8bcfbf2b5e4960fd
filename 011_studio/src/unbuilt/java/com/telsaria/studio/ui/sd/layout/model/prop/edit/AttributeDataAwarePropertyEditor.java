/*
 * Base for tabular property editors bound to a data-aware component on a screen. setComponent
 * resolves the entity behind the component's datasource, looking through nested datasources when
 * needed. initIdField then fills a popup list with property names and can attach attribute
 * autocomplete to a code editor. That autocomplete follows the datasource chain up to a non-nested
 * root, so suggestions start from the root's view and the property path. initListSelect switches
 * the popup on when there are options, or off with a message when there are none.
 * initScreenLocalizableField routes editing of localized captions through the same data-aware
 * helper.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.suggestion.AttributeSuggestions;
import com.telsaria.studio.ui.common.suggestion.EntitySuggester;
import com.telsaria.studio.ui.common.suggestion.SuggestionContext;
import com.telsaria.studio.ui.common.suggestion.SuggestionSource;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.hene.popupbutton.PopupButton;

public abstract class AttributeDataAwarePropertyEditor extends AbstractScreenTabularEditor{

    public static final String ITEM = "_ITEM_";

    protected Component component;
    protected EntityModel entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public AttributeDataAwarePropertyEditor(App app, String caption) {
        super(app, caption);
    }

    /**
     * setScreen must be called first: the screen goes into the helper, and findEntity returns null
     * while it is unset. The helper is also created before findEntity, which uses it.
     */
    public void setComponent(Component component) {
        this.component = component;
        this.dataAwarePropertyUtils = new DataAwarePropertyUtils(component, screen);
        this.entity = findEntity(component);
    }

    @Nullable
    protected EntityModel findEntity(@Nullable Component component) {
        EntityModel entity = null;

        if (component instanceof DataAware && screen != null) {
            String dataSourceId = ((DataAware) component).getDatasource();
            List<Datasource> allDatasources = (List<Datasource>) (List) screen.getAllDatasources();

            Datasource dataSource = null;
            // Stops at the first datasource whose id matches.
            for (Datasource ds : allDatasources) {
                if (ds.getId().equals(dataSourceId)) {
                    dataSource = ds;
                    break;
                }
            }

            if (dataSource != null) {
                Project project = screen.getModule().getProject();
                EntityModel dataSourceEntity = dataSource.getEntity();

                entity = dataAwarePropertyUtils.getOriginalEntity(dataSourceEntity, project);
                // nested datasource: take the type of the parent entity's property
                if (entity == null && dataSource.getParent() != null && dataSource.getParent().getEntity() != null
                        && !Strings.isNullOrEmpty(dataSource.getProperty())) {
                    Attribute attribute = dataSource.getParent().getEntity().getAttribute(dataSource.getProperty());
                    if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                        entity = (EntityModel) attribute.getType();
                    }
                }
            }
        }
        return entity;
    }

    protected void initIdField(PropertyField idField) {
        // Uses a null datasource name, leaving the helper to choose the datasource.
        initIdField(idField, null);
    }

    protected void initIdField(PropertyField idField, @Nullable String datasourceName) {
        ListSelect idSelect = new ListSelect();
        idSelect.setImmediate(true);
        idSelect.setNullSelectionAllowed(false);

        int propCount = 0;
        propCount = fillIdSelect(datasourceName, idSelect, propCount);
        if (propCount > 0) {
            idSelect.setRows(Math.min(15, propCount + 1));
        }

        // If no property was found, this disables the popup and shows the
        // "datasourceIsNotConnected" message.
        initListSelect(idField, idField.getPopupButton(), idSelect, propCount, msg.getMessage("datasourceIsNotConnected"));

        // Only autocomplete fields also get attribute suggestions in their code editor.
        if (idField instanceof PropertyAutocompleteField) {
            CodeEditor codeEditor = ((PropertyAutocompleteField) idField).getCodeEditor();
            initPropertyAutoCompliteField(codeEditor, datasourceName);
        }
    }

    /**
     * Returns without adding suggestions when the datasource or its original entity cannot be
     * resolved.
     */
    private void initPropertyAutoCompliteField(CodeEditor codeEditor, @Nullable String datasourceName) {
        final Datasource dataSource = dataAwarePropertyUtils.getDatasource(datasourceName);
        if (dataSource == null)
            return;

        Project project = screen.getModule().getProject();
        final EntityModel dataSourceEntity = ControllerLookup.getEntity(project, dataSource);
        EntityModel originalEntity = dataAwarePropertyUtils.getOriginalEntity(dataSourceEntity, project);

        if (originalEntity == null)
            return;

        if (dataSource.isNested()) {
            // collect property path up to the first non-nested datasource
            Datasource currentDS = dataSource;
            List<String> propertyPath = new ArrayList<>();
            // Walks up the parents collecting property names, then reverses them into root-first
            // order. For example, for a chain root A, then B on "order", then C on "items",
            // starting at C it collects [items, order] and ends as [order, items], with currentDS
            // set to A.
            while (currentDS != null && currentDS.isNested()) {
                propertyPath.add(currentDS.getProperty());
                currentDS = currentDS.getParent();
            }
            Collections.reverse(propertyPath);

            // The root's view is used only if the root, its entity, its view name and that view
            // all exist; otherwise suggestions use the entity alone.
            if (currentDS == null || currentDS.getEntity() == null || currentDS.getViewName() == null
                    || currentDS.getEntity().getView(currentDS.getViewName()) == null) {
                initAttrSuggestion(originalEntity, codeEditor, null, propertyPath);
            } else {
                initAttrSuggestion(originalEntity, codeEditor, currentDS.getEntity().getView(currentDS.getViewName()), propertyPath);
            }
        } else {
            String viewName = dataSource.getViewName();
            initAttrSuggestion(originalEntity, codeEditor, dataAwarePropertyUtils.getView(dataSourceEntity, originalEntity, viewName), Collections.emptyList());
        }
    }

    private void initAttrSuggestion(EntityModel entity, AceEditor editor, @Nullable View view, List<String> propertyPathSegments) {
        StudioSuggestionExtension suggestionExtension = new StudioSuggestionExtension(new SuggestionSource() {
            @Override
            public java.util.List<Suggestion> getSuggestions(String expression, int offset) {
                // The editor asks for suggestions each time the user requests them, so the
                // screen's project is looked up then and not stored.
                if (entity == null) {
                    return Collections.emptyList();
                }

                SuggestionContext suggestionContext = new SuggestionContext(offset, expression);

                // Without a view, suggestions come from the entity's attributes alone, and the
                // property path is not used.
                if (view == null) {
                    return AttributeSuggestions.suggest(expression, offset, entity, suggestionContext);
                }

                Project project = screen.getModule().getProject();

                EntitySuggester entitySuggester = new EntitySuggester(project, expression, view);
                entitySuggester.setOffset(offset);
                entitySuggester.setView(view);
                // The path segments start the suggester at the nested datasource's position inside
                // the root view.
                entitySuggester.getPathSegments().addAll(propertyPathSegments);
                return entitySuggester.getSuggestions(suggestionContext);
            }
        });
        suggestionExtension.setCutEnterKeyHandler(true);
        suggestionExtension.extend(editor);
    }

    /**
     * The helper adds options and returns the count it started from, countIn, plus what it added;
     * each option then becomes an item in the list.
     */
    final int fillIdSelect(@Nullable String datasourceName, ListSelect idSelect, int countIn) {
        List<String> options = new ArrayList<>();
        int countOut = dataAwarePropertyUtils.fillPropertyOptions(datasourceName, options, countIn);

        options.forEach(idSelect::addItem);
        return countOut;
    }

    /**
     * Requires the popup button to belong to the given field, since picking an item writes into
     * that field and closes this popup.
     */
    protected void initListSelect(final Field field, final PopupButton popupButton,
                                  final ListSelect idSelect, int propCount, String notFoundMessage) {
        if (propCount > 0) {
            // One row more than the option count; for example, 12 options give 13 rows, which is
            // over 10, so the height is fixed at 200px.
            idSelect.setRows((propCount + 1));
            idSelect.addValueChangeListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    String propertyName = (String) idSelect.getValue();
                    // Ignores a null selection, so clearing the selection neither changes the
                    // field nor closes the popup.
                    if (propertyName != null) {
                        FormHelper.setPropertyValue(field, propertyName);
                        popupButton.setPopupVisible(false);
                    }
                }
            });
            if (idSelect.getRows() > 10) {
                idSelect.setHeight("200px");
            }
            popupButton.setContent(idSelect);
            popupButton.setEnabled(true);
            // Clears the not-found message that a previous call with no options may have set.
            popupButton.setDescription(null);
        } else {
            popupButton.setEnabled(false);
            popupButton.setDescription(notFoundMessage);
        }
    }

    protected void initScreenLocalizableField(LocalizableTextField localizableTextField, LocMessageEditor messageEditor) {
        // The edit action reads the field's current message key when it runs and hands it to the
        // helper to edit the message.
        localizableTextField.setEditAction(new LocalizableTextField.Action() {
            @Override
            public void execute() {
                String key = (String) localizableTextField.getMessageKey();

                dataAwarePropertyUtils.editScreenLocalizableProperty(key, messageEditor);

                // Puts the same key back, clears the text value and sets the field to initialize
                // its message pack, so it is shown by its key and not by the old text.
                localizableTextField.setMessageKey(key);
                localizableTextField.setTextValue(null);
                localizableTextField.setInitializeMessagePack(true);
            }
        });
    }
}
