/*
 * Controls the query field of the properties form. The field is visible only for non-nested
 * collection datasources that are not set to never refresh and for which hasNoDatasource is false.
 * It is filled with a default select of the entity. The listener remembers the tag name and
 * collection flag from the previous call, seeded in the constructor, to tell a switch between
 * collection tags apart from other changes.
 */
package com.telsaria.studio.ui.sd.props;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

class QueryFieldListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    private final Item item;

    /**
     * Tag and collection flag seen on the previous non-suspended call, used to detect a switch
     * between two collection tags.
     */
    private String lastTagName;
    private boolean wasCollection;

    public QueryFieldListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;

        this.lastTagName = (String) item.getItemProperty("tagName").getValue();
        this.wasCollection = ExceptionFormatter.toBoolean(item.getItemProperty("collection").getValue());
    }

    @Override
    public void onValueChange(Property property) {
        boolean nested = ExceptionFormatter.toBoolean(item.getItemProperty("nested").getValue());
        boolean collection = ExceptionFormatter.toBoolean(item.getItemProperty("collection").getValue());
        boolean neverRefresh = ExceptionFormatter.toBoolean(item.getItemProperty("neverRefresh").getValue());

        Field field = screenEditor.form.getField("query");

        field.setVisible(!nested && collection && !neverRefresh
                && !ScreenPropertiesPanel.hasNoDatasource(screenEditor, item));
        // While suspended, only visibility is updated; the remembered tag and collection flag also
        // stay unchanged.
        if (screenEditor.suspended) {
            return;
        }

        String tagName = (String) item.getItemProperty("tagName").getValue();

        String className = (String) item.getItemProperty("entityClassName").getValue();
        // True when a datasource that was already a collection changes its tag and is still a
        // collection; then the existing query is kept instead of being replaced.
        boolean tagChanged =
                collection && !lastTagName.equals(tagName) && wasCollection;

        String datasourceClass = (String) screenEditor.form.getItemProperty("datasourceClass").getValue();
        boolean dsClassSpecified;

        // With no datasource class the default query may be written; with one, only when the query
        // field already holds text.
        if (StringUtils.isBlank(datasourceClass)) {
            dsClassSpecified = true;
        } else {
            dsClassSpecified = !StringUtils.isBlank((String) field.getValue());
        }

        // If the entity found for the class name is named Order, the query becomes "select e from
        // Order e"; an unknown class leaves the field alone.
        if (field.isVisible() && !Strings.isNullOrEmpty(className) && !tagChanged && dsClassSpecified) {
            Config e = screenEditor.metadataService.findEntity(className);
            if (e != null) {
                field.setValue("select e from " + e.getName() + " e");
            }
        }

        // neverRefresh empties the query last, overriding any default just written.
        if (neverRefresh) {
            field.setValue("");
        }

        lastTagName = tagName;
        wasCollection = collection;
    }
}
