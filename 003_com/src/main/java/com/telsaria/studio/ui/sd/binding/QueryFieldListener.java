/*
 * Controls the query field of a datasource form. Its visibility follows the nested, collection and
 * neverRefresh flags and the inheritance state. Outside loading, it writes a default select-all
 * query for the chosen entity. The tagName and collection flag from the previous change are kept
 * so that a switch between collection kinds can be detected.
 */
package com.telsaria.studio.ui.sd.binding;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

class QueryFieldListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private final Item item;
    /**
     * The constructor seeds these from the item's initial state; each non-loading change updates
     * them.
     */
    private boolean wasCollection;
    private String previousTagName;

    public QueryFieldListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;

        previousTagName = (String) item.getItemProperty("tagName").getValue();
        wasCollection = ExceptionFormatter.toBoolean(item.getItemProperty("collection").getValue());
    }

    @Override
    public void onValueChange(Property property) {
        boolean nested = ExceptionFormatter.toBoolean(item.getItemProperty("nested").getValue());
        boolean collection = ExceptionFormatter.toBoolean(item.getItemProperty("collection").getValue());
        boolean neverRefresh = ExceptionFormatter.toBoolean(item.getItemProperty("neverRefresh").getValue());

        Field field = owner.form.getField("query");
        field.setVisible(!nested && collection && !neverRefresh && !owner.isInherited(item));

        // Visibility is updated even while loading, but the value is not.
        if (owner.loading) return;

        String tagName = (String) item.getItemProperty("tagName").getValue();
        String entityName = (String) item.getItemProperty("entityClassName").getValue();

        // True when the item was a collection, still is one, and its tagName changed. In that case
        // the existing query is kept instead of being regenerated.
        boolean collectionChanged = collection && !previousTagName.equals(tagName) && wasCollection;

        String templateName = (String) owner.form.getItemProperty("datasourceClass").getValue();

        // A default is written only when no datasource class template is set or the field already
        // has text. A templated datasource with an empty query therefore stays empty.
        if (field.isVisible() && !Strings.isNullOrEmpty(entityName) && !collectionChanged
                && (StringUtils.isBlank(templateName) || !StringUtils.isBlank((String)field.getValue()))) {
            Entity entity = owner.project.getEntity(entityName);
            if (entity != null) {
                // For an entity named Order this gives select e from Order e.
                String qstr = "select e from " + entity.getName() + " e";
                field.setValue(qstr);
            }
        }
        // When neverRefresh is set the query always ends up empty, even if a default was just
        // written above.
        if (neverRefresh) {
            field.setValue("");
        }

        // Not reached while loading, so the next comparison is against the last non-loading
        // change.
        previousTagName = tagName;
        wasCollection = collection;
    }
}
