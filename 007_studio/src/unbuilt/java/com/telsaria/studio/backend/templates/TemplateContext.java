/*
 * Turns a template's user-entered property values into a variable map and runs the template's
 * localized messages through the backend's template engine using that map. applyDefaults seeds
 * property values from the default text read from the settings. addPropertyValue converts one
 * property into context entries, wrapping model objects in read-only views built from the project,
 * screen loader and database connection held here. processMessages rebuilds the processed message
 * list from the raw messages, and hasTemplateExpressions decides which message strings need the
 * engine at all.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.Backend;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.db.connection.DbConnection;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ModuleMenuRef;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyScreen;
import com.telsaria.studio.common.model.readonly.ReadOnlyView;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Class is in charge of processing message templates and it contains
 * the context in which the templates will be processed.
 */
public class TemplateContext {

    /**
     * Public and mutable; each ReadOnlyView that addPropertyValue creates receives whatever this
     * field holds at that moment.
     */
    public Project projectGroup;
    
    /**
     * Passed to every ReadOnlyScreen built for SCREEN properties.
     */
    protected ScreenLoader screenProvider;
    
    /**
     * Used only by processMessages, to evaluate message strings that contain template expressions.
     */
    protected Backend templateEngine;

    /**
     * Shared by the ReadOnlyEntity and ReadOnlyView wrappers that addPropertyValue creates.
     */
    protected final DbConnection dataManager;

    public TemplateContext(Project projectGroup, ScreenLoader xml,
                           Backend templateEngine, DbConnection dataManager) {
        this.projectGroup = projectGroup;
        this.screenProvider = xml;
        this.templateEngine = templateEngine;
        this.dataManager = dataManager;
    }

    /**
     * Add a user-typed value to context under the property code.
     * Menu item values are skipped.
     * Entity value will be added as a {@link ReadOnlyEntity}
     * View value will be added as {@link ReadOnlyView}
     * Screen value will be added as {@link ReadOnlyScreen}.
     * Agent type value will be added as its value; a tree table type
     * also adds its hierarchical property.
     * Other types of values will be added as is.
     *
     * @param context map the value is put into
     * @see PropertyType
     */
    protected void addPropertyValue(Map<String, Object> context, Property property) {
        PropertyType propertyType = property.getPropertyType();

        // Menu item properties leave the map untouched, so no key is added for them at all, not
        // even one holding null.
        if (propertyType == PropertyType.MENU_ITEM) {
            return;
        }

        Object value = property.getValue();
        String propertyName = property.getCode();

        // A null value is stored under the code before any type check, so a typed property with no
        // value never throws.
        if (value == null) {
            context.put(propertyName, null);
        } else if (propertyType == PropertyType.ENTITY) {
            if (value instanceof Entity) {
                context.put(propertyName, new ReadOnlyEntity(dataManager, (Entity) value));
            } else {
                // A value of the wrong class for its declared type is rejected rather than stored,
                // so the template never receives a raw object where a read-only wrapper is
                // expected.
                throw new IllegalArgumentException("Incorrect entity type: " + value.getClass());
            }
        } else if (propertyType == PropertyType.VIEW) {
            if (value instanceof View) {
                context.put(propertyName, new ReadOnlyView(projectGroup, dataManager, (View) value));
            } else {
                throw new IllegalArgumentException("Incorrect view type: " + value.getClass());
            }
        } else if (propertyType == PropertyType.TABLE_TYPE) {
            if (value instanceof TableType) {
                context.put(propertyName, value);

                // For a property coded "tableType" that holds TREE_TABLE, the map gets both
                // "tableType" and "tableType_hierarchicalProperty"; other table types add only the
                // first key.
                if (value == TableType.TREE_TABLE) {
                    context.put(propertyName + "_hierarchicalProperty", property.getHierarchicalProperty());
                }
            } else {
                throw new IllegalArgumentException("Incorrect table type value: " + value.getClass());
            }
        } else if (propertyType == PropertyType.SCREEN) {
            if (value instanceof ModuleMenuRef) {
                context.put(propertyName, new ReadOnlyScreen(screenProvider, (ModuleMenuRef) value));
            } else {
                throw new IllegalArgumentException("Incorrect screen type: " + value.getClass());
            }
        } else if (propertyType == PropertyType.AGENT_TYPE) {
            if (value instanceof ScreenAgent) {
                // Only the agent's own value is exposed to the template, not the ScreenAgent
                // object.
                context.put(propertyName, ((ScreenAgent) value).getValue());
            } else {
                throw new IllegalArgumentException("Incorrect agent type: " + value.getClass());
            }
        } else {
            context.put(propertyName, value);
        }
    }

    /**
     * Sets each property's value from its default text, converting it according to the property
     * type; a blank default leaves the current value as it is.
     */
    public void applyDefaults(Template template) {
        for (Property property : template.getProperties()) {
            String defaultValue = property.getDefaultValue();
            PropertyType propertyType = property.getPropertyType();

            // Table type properties always start as GROUP_TABLE, whatever their default text says,
            // and skip the blank check below.
            if (propertyType == PropertyType.TABLE_TYPE) {
                property.setValue(TableType.GROUP_TABLE);
                continue;
            }

            if (StringUtils.isBlank(defaultValue)) {
                continue;
            }

            if (propertyType == PropertyType.BOOLEAN) {
                property.setValue(Boolean.valueOf(defaultValue));
            } else if (propertyType == PropertyType.INTEGER) {
                // Ints.tryParse yields null for text that is not a whole number, so a default of
                // "12a" leaves the value null instead of throwing.
                property.setValue(Ints.tryParse(defaultValue));
            } else if (propertyType == PropertyType.MULTI_OPTION) {
                // The split does not trim, so "a, b" gives "a" and " b"; the resulting list is
                // fixed-size.
                property.setValue(Arrays.asList(defaultValue.split(",")));
            } else {
                property.setValue(defaultValue);
            }
        }
    }

    protected void processMessages(Template template, Map<String, Object> context) {
        // Cleared first, so repeated calls replace the processed results rather than appending to
        // them.
        template.getProcessedMessages().clear();

        for (LocalizedValue message : template.getMessages()) {
            // Results go into a new LocalizedValue built from the raw message, and that new value
            // is what ends up in the processed list.
            LocalizedValue processedMessage = new LocalizedValue(message);

            Map<String, String> values = processedMessage.getValues();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String messageValue = entry.getValue();

                // Values without expressions, such as "Save", are kept as they are and never sent
                // to the engine.
                if (messageValue != null && hasTemplateExpressions(messageValue)) {
                    String processedValue = templateEngine.processTemplate(messageValue, context);
                    // Only an existing key's value is replaced during the loop, so the map's size
                    // does not change while it is being iterated.
                    values.put(entry.getKey(), processedValue);
                }
            }

            template.getProcessedMessages().add(processedMessage);
        }
    }

    protected boolean hasTemplateExpressions(@Nonnull String value) {
        Assert.notNull(value, "Source is null");
        // A "$" anywhere counts, while the "<%" form needs both delimiters: "Cost $5" gives true,
        // but "a <% b" gives false.
        return value.contains("$") || (value.contains("<%") && value.contains("%>"));
    }
}
