/*
 * Provides a base for property editors that tie a screen component to its datasource so they can
 * offer attribute names and paths. setComponent resolves the component's entity and builds a
 * DataAwarePropertyUtils, which later supplies property lists and views. initIdField fills a popup
 * ListSelect with property options and, for autocomplete fields, attaches code-editor suggestions
 * based on the datasource's entity, its view and any nested path. PropertyColumnGenerator renders
 * table cells the same way, as a text field plus a property picker. Every method that reads screen
 * or dataAwarePropertyUtils relies on setComponent having run.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.autocomplete.AbstractSuggester;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestions;
import com.telsaria.studio.ui.common.autocomplete.SimpleCompletionContext;
import com.telsaria.studio.ui.common.autocomplete.ViewPathSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.common.model.InheritanceState;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Base class for context-aware property editors, that shows attributes and their paths.
 */
public abstract class AttributeDataAwarePropertyEditor extends AbstractScreenTabularEditor {
    /**
     * Component whose properties are being edited; set only through setComponent.
     */
    protected Component component;
    /**
     * Entity resolved from the component's datasource, or null when none could be resolved.
     */
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public AttributeDataAwarePropertyEditor(App app, String title) {
        super(app, title);
    }

    public void setComponent(Component component) {
        this.component = component;

        // The utils object is created before findEntity runs, because findEntity reads it.
        this.dataAwarePropertyUtils = new DataAwarePropertyUtils(component, screen);
        this.entity = findEntity(component);
    }

    @Nullable
    protected Entity findEntity(@Nullable Component component) {
        Entity result = null;

        if (component instanceof DataAware && screen != null) {
            DataAware dataAware = (DataAware) component;
            String componentDatasource = dataAware.getDatasource();

            Datasource foundDs = null;

            // The raw List cast only re-types the screen's datasource list; the first datasource
            // with an equal id wins.
            List<Datasource> allDatasources = (List<Datasource>) (List) screen.getAllDatasources();
            for (Datasource ds : allDatasources) {
                if (ds.getId().equals(componentDatasource)) {
                    foundDs = ds;
                    break;
                }
            }

            if (foundDs != null) {
                Project project = screen.getModule().getProject();
                Entity dsEntity = foundDs.getEntity();

                result = dataAwarePropertyUtils.getOriginalEntity(dsEntity, project);

                // When no original entity is found, a nested datasource falls back to the type of
                // its property on the parent entity, but only for class or embedded attributes;
                // any other kind of attribute leaves the result null.
                if (result == null) {
                    if (foundDs.getParent() != null && foundDs.getParent().getEntity() != null
                            && !Strings.isNullOrEmpty(foundDs.getProperty())) {
                        EntityAttribute attribute = foundDs.getParent().getEntity().getAttribute(foundDs.getProperty());
                        if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                            // fall back to the type of the referenced attribute
                            result = (Entity) attribute.getType();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Defaults to all datasources, with no root id, and includes the UUID option.
     */
    protected void initIdField(PropertyField field) {
        initIdField(field, null, true);
    }

    protected void initIdField(PropertyField field, @Nullable String rootDatasourceId, boolean withUuid) {
        // Selecting null is disallowed, so the list can never be cleared by the user, only by the
        // listener's programmatic reset.
        ListSelect idSelect = new ListSelect();
        idSelect.setImmediate(true);
        idSelect.setNullSelectionAllowed(false);

        int count = fillIdSelect(rootDatasourceId, withUuid, idSelect, 0);

        if (count > 0) {
            // For 20 options this gives min(15, 21) = 15 rows, but initListSelect then sets 21
            // rows and, because that exceeds 10, fixes the height at 200px.
            idSelect.setRows(Math.min(15, count + 1));
        }

        initListSelect(
                field,
                field.getPopupButton(),
                idSelect,
                count,
                msg.getMessage("datasourceIsNotConnected")
        );

        // Only autocomplete fields also get typed suggestions; plain fields keep just the popup
        // list.
        if (field instanceof PropertyAutocompleteField) {
            initPropertyAutoCompleteField(((PropertyAutocompleteField) field).getCodeEditor(), rootDatasourceId, withUuid);
        }
    }

    /**
     * Returns without attaching suggestions when no datasource or no original entity is found.
     */
    private void initPropertyAutoCompleteField(final CodeEditor editor,
                                               @Nullable String rootDatasourceId, boolean withUuid) {
        Datasource ds = dataAwarePropertyUtils.getDatasource(rootDatasourceId, withUuid);
        if (ds == null) {
            return;
        }

        Project project = screen.getModule().getProject();
        Entity currentEntity = ScreenControllerResolver.resolveEntity(project, ds);

        final Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(currentEntity, project);
        if (originalEntity == null){
            return;
        }

        // A nested datasource's own view does not describe the path, so the code climbs to the
        // first non-nested ancestor. It collects property names on the way up, for example "items"
        // then "order", and reverses them into root-first order, giving ["order", "items"].
        if (ds.isNested()) {
            Datasource currentDs = ds;

            List<String> path = new ArrayList<>();
            while (currentDs != null && currentDs.isNested()) {
                path.add(currentDs.getProperty());
                currentDs = currentDs.getParent();
            }
            Collections.reverse(path);

            // Without a usable root view, suggestions fall back to the plain attribute list of the
            // original entity, and the path is not used on that branch.
            if (currentDs == null || currentDs.getEntity() == null
                    || currentDs.getViewName() == null
                    || currentDs.getEntity().getView(currentDs.getViewName()) == null) {

                initAttrSuggestion(originalEntity, editor, null, path);
            } else {
                View view = currentDs.getEntity().getView(currentDs.getViewName());
                initAttrSuggestion(originalEntity, editor, view, path);
            }
        } else {
            // A top-level datasource needs no path; its view comes from the datasource's own view
            // name via the utils.
            String ownView = ds.getViewName();
            View view = dataAwarePropertyUtils.getView(currentEntity, originalEntity, ownView);
            initAttrSuggestion(originalEntity, editor, view, Collections.emptyList());
        }
    }

    /**
     * Builds the suggester lazily: each keystroke query is answered either from the entity's
     * attributes, when there is no view, or by a ViewPathSuggester primed with the view and the
     * nested path segments.
     */
    private void initAttrSuggestion(Entity originalEntity, AceEditor editor, @Nullable View view, List<String> propertyPaths) {
        StudioSuggestionExtension suggestionExtension =
                new StudioSuggestionExtension(new AbstractSuggester() {
                    @Override
                    public List<Suggestion> getSuggestions(String inputQuery, int cursorPosition) {
                        if (originalEntity == null) {
                            return Collections.emptyList();
                        }

                        SimpleCompletionContext context = new SimpleCompletionContext(cursorPosition, inputQuery);
                        if (view == null) {
                            return AttributeSuggestions.suggest(inputQuery, cursorPosition, originalEntity, context);
                        } else {
                            Project project = screen.getModule().getProject();
                            ViewPathSuggester suggester = new ViewPathSuggester(project, inputQuery, view);

                            // The cursor position is passed as the suggester's depth.
                            suggester.setDepth(cursorPosition);
                            suggester.setView(view);

                            suggester.getPathSegments().addAll(propertyPaths);

                            return suggester.suggest(context);
                        }
                    }
                });
        suggestionExtension.setCutEnterKeyHandler(true);
        // Suggestions become active only after the extension is attached to the editor.
        suggestionExtension.extend(editor);
    }

    /**
     * Collects the property names into a temporary list and adds them as items in that order. The
     * returned count comes from fillPropertyOptions itself, not from the list size.
     */
    final int fillIdSelect(@Nullable String rootDatasourceId, boolean withUuid, ListSelect idSelect, int propertiesCount) {
        List<String> properties = new ArrayList<>();
        int count = dataAwarePropertyUtils.fillPropertyOptions(rootDatasourceId, withUuid, properties, propertiesCount);
        properties.forEach(idSelect::addItem);
        return count;
    }

    /**
     * Wires a popup list to a target field, or disables the popup with the given message as its
     * tooltip when count is zero.
     */
    protected void initListSelect(final Field listField, final PopupButton popupButton, final ListSelect listSelect, int count,
                                  String message) {
        if (count > 0) {
            // One row more than the option count leaves a blank row under the last option.
            listSelect.setRows(count + 1);

            listSelect.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Object value = event.getProperty().getValue();

                    if (value == null) {
                        return;
                    }

                    // The chosen item is converted to its string form before being written into
                    // the field.
                    listField.setValue(ObjectUtils.toString(value, null));
                    popupButton.setPopupVisible(false);

                    // Reset selection model to provide selection of the same item again
                    listSelect.setValue(null);
                }
            });

            // More than ten rows would grow the popup too tall, so its height is capped at 200px
            // and the list scrolls.
            if (listSelect.getRows() > 10) {
                listSelect.setHeight("200px");
            }
            popupButton.setContent(listSelect);
            popupButton.setEnabled(true);
            popupButton.setDescription(null);
        } else {
            popupButton.setEnabled(false);
            popupButton.setDescription(message);
        }
    }

    /**
     * The message editor window opens only when showScreenMessage accepts; the chosen message is
     * then delivered to captionField through ChooseCallback.
     */
    protected void initScreenLocalizableField(LocalizableTextField captionField, LocMessageEditor messageEditor) {
        captionField.addActionHandler(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(final com.vaadin.ui.Button.ClickEvent event, String property) {
                if (messageEditor.showScreenMessage(screen,
                                        property,
                                        new ChooseCallback(captionField))) {
                    app.openWindow(messageEditor);
                }
            }
        });
    }

    /**
     * Item property id under which each table row keeps its ValueModel, which generateCell reads
     * to decide whether the id cell is editable.
     */
    public static final String ITEM = "_ITEM_";

    /**
     * Table column generator, an inner class because it uses the enclosing editor's table, message
     * source and fillIdSelect.
     */
    public class PropertyColumnGenerator implements Table.ColumnGenerator {

        protected PropertyColumnGenerator() {
        }

        @Override
        public com.vaadin.ui.Component generateCell(Table source, Object itemId, Object columnId) {
            // Work on individual cell level
            HorizontalLayout cell = new HorizontalLayout();
            cell.setWidth("100%");
            cell.setStyleName("lookup-field");

            final TextField textField = new TextField();
            textField.setImmediate(true);
            textField.setWidth("100%");

            // The text field is bound directly to the table item's property, so typing or picking
            // a value updates the row without any commit step.
            textField.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));

            cell.addComponent(textField);
            cell.setExpandRatio(textField, 1.f);

            // Provide button
            final PopupButton popupButton = new PopupButton();
            popupButton.setImmediate(true);

            // Property selector
            final ListSelect idSelect = new ListSelect();
            idSelect.setImmediate(true);
            idSelect.setNullSelectionAllowed(false);

            // Each cell fetches its own option list over all datasources with UUID included, so
            // every generated cell repeats this lookup.
            int count = fillIdSelect(null, true, idSelect, 0);

            if (count > 0) {
                idSelect.setRows(Math.min(15, count + 1));
                idSelect.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        Object value = event.getProperty().getValue();

                        // The reset below fires this listener again with null.
                        if (value == null) {
                            return;
                        }

                        textField.setValue(ObjectUtils.toString(value, null));
                        popupButton.setPopupVisible(false);

                        // Reset selection model to provide selection of the same item again
                        idSelect.setValue(null);
                    }
                });

                popupButton.setContent(idSelect);
            } else {
                popupButton.setEnabled(false);
                popupButton.setDescription(msg.getMessage("datasourceIsNotConnected"));
            }

            cell.addComponent(popupButton);
            // make read only for some fields
            if (itemId != null && columnId.equals("id")) {
                ValueModel metaModel = (ValueModel) source.getItem(itemId).getItemProperty(ITEM).getValue();
                if (metaModel != null) {
                    textField.setReadOnly(metaModel.getInheritanceState() != InheritanceState.NEW);
                    if (textField.isReadOnly()) {
                        popupButton.setEnabled(false);
                    }
                }
            }

            return cell;
        }
    }
}
