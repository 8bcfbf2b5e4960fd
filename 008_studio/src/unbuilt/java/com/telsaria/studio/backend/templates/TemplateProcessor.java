/*
 * Turns a template's property values into entries of a context map for the template engine and
 * renders the template's localized messages against such a map. putPropertyValue checks each value
 * against its PropertyType and wraps entities, views and screens in read-only objects before
 * putting them under the property code. A view may first be expanded with the attributes of a
 * related entity property. applyDefaults fills property values from their default strings, and
 * processMessages merges overridden messages with the template's own and evaluates any text that
 * contains template syntax.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.view.ViewPropertyFactory;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.DeviceType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.PromptedParameter;
import com.telsaria.studio.common.model.PropertyDefinition;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyScreen;
import com.telsaria.studio.common.model.readonly.ReadOnlyView;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class TemplateProcessor {

    public Project project;
    protected ScreenManager screenRegistry;
    protected TemplateEngine environment;
    protected final JavaSourceEditor metadataSource;
    private ViewPropertyFactory converter;

    public TemplateProcessor(Project project,
                             ScreenManager screenRegistry,
                             TemplateEngine environment,
                             JavaSourceEditor metadataSource,
                             ViewPropertyFactory converter) {
        this.project = project;
        this.screenRegistry = screenRegistry;
        this.environment = environment;
        this.metadataSource = metadataSource;
        this.converter = converter;
    }

    protected void putPropertyValue(Map<String, Object> context, ProjectTemplate projectTemplate, PropertyDefinition property) {
        PropertyType propertyType = property.getPropertyType();
        // MENU_ITEM properties add no key to the context at all.
        if (propertyType == PropertyType.MENU_ITEM) {
            return;
        }

        Object value = property.getValue();
        String propCode = property.getCode();

        // Any other property with a null value still gets its code mapped to null.
        if (value == null) {
            context.put(propCode, null);
        } else {
            if (propertyType == PropertyType.ENTITY) {
                if (!(value instanceof Entity)) {
                    throw new IllegalArgumentException("Incorrect entity type: " + value.getClass());
                }

                context.put(propCode, new ReadOnlyEntity(metadataSource, (Entity) value));
            } else if (propertyType == PropertyType.VIEW) {
                if (!(value instanceof ViewDescriptor)) {
                    throw new IllegalArgumentException("Incorrect view type: " + value.getClass());
                }

                ViewDescriptor expandView = expandView(projectTemplate, property, (ViewDescriptor) value);

                context.put(propCode, new ReadOnlyView(project, metadataSource, expandView));
            } else if (propertyType == PropertyType.TABLE_TYPE) {
                if (!(value instanceof TableType)) {
                    throw new IllegalArgumentException("Incorrect table type value: " + value.getClass());
                }
                context.put(propCode, value);
                // A tree table also exposes its hierarchical property under a second key; for code
                // table, that key is table_hierarchicalProperty.
                if (value == TableType.TREE_TABLE) {
                    context.put(propCode + "_hierarchicalProperty", property.getHierarchicalProperty());
                }
            } else if (propertyType == PropertyType.SCREEN) {
                if (!(value instanceof ScreenDescriptor)) {
                    throw new IllegalArgumentException("Incorrect screen type: " + value.getClass());
                }

                context.put(propCode, new ReadOnlyScreen(screenRegistry, (ScreenDescriptor) value));
            } else if (propertyType == PropertyType.AGENT_TYPE) {
                if (!(value instanceof DeviceType)) {
                    throw new IllegalArgumentException("Incorrect agent type: " + value.getClass());
                }
                // Agent types are put as DeviceType.getValue(), not as the DeviceType itself.
                context.put(propCode, ((DeviceType) value).getValue());
            } else {
                context.put(propCode, value);
            }
        }
    }

    /**
     * Only a system view with no properties is expanded, and only when its property names a
     * related ENTITY property holding an Entity that EntityHelper allows to expand. Every other
     * case returns the given descriptor unchanged.
     */
    private ViewDescriptor expandView(ProjectTemplate projectTemplate, PropertyDefinition property, ViewDescriptor viewDescriptor) {
        if (viewDescriptor.isSystem()
                && viewDescriptor.getProperties().isEmpty()
                && !StringUtils.isBlank(property.getRelatedProperty())) {
            PropertyDefinition relatedProperty = projectTemplate.findPropertyByCode(property.getRelatedProperty());
            if (relatedProperty != null
                    && relatedProperty.getPropertyType() == PropertyType.ENTITY
                    && relatedProperty.getValue() instanceof Entity) {
                Entity entity = (Entity) relatedProperty.getValue();
                //expand view with all properties
                if (EntityHelper.canExpandView(entity)) {
                    // The result is a new descriptor built from the given one, with one view
                    // property added per attribute, skipping attributes of unknown type and
                    // embedded attributes.
                    ViewDescriptor expandView = new ViewDescriptor(viewDescriptor);
                    for (EntityAttribute attribute : entity.getAttributes()) {
                        if (!attribute.isUnknownType() && !attribute.isEmbedded()) {
                            ViewProperty viewProperty = converter.createViewProperty(attribute);
                            expandView.getProperties().add(viewProperty);
                        }
                    }
                    return expandView;
                }
            }
        }
        return viewDescriptor;
    }

    /**
     * Sets each property's value from its defaultValue string according to its type; a property
     * with a blank default keeps whatever value it already had.
     */
    public void applyDefaults(ProjectTemplate projectTemplate) {
        for (PropertyDefinition property : projectTemplate.getProperties()) {
            String defaultValue = property.getDefaultValue();
            PropertyType propertyType = property.getPropertyType();

            if (propertyType == PropertyType.TABLE_TYPE) {
                // Runs before the blank check, so a table type property gets GROUP_TABLE even when
                // it has no default; its default is never applied.
                property.setValue(TableType.GROUP_TABLE);
                continue;
            }

            if (StringUtils.isBlank(defaultValue)) continue;

            if (propertyType == PropertyType.BOOLEAN) {
                property.setValue(Boolean.valueOf(defaultValue));
            } else if (propertyType == PropertyType.INTEGER) {
                // tryParse gives null for text that is not an integer, so a default of 12a leaves
                // the value null, while 42 gives 42.
                property.setValue(Ints.tryParse(defaultValue));
            } else if (propertyType == PropertyType.MULTI_OPTION) {
                // The split does not trim, so a default of "a, b" yields "a" and " b".
                property.setValue(Arrays.asList(defaultValue.split(",")));
            } else {
                property.setValue(defaultValue);
            }
        }
    }

    protected void processMessages(ProjectTemplate projectTemplate, Map<String, Object> context) {
        // Clearing first lets the method run again without duplicating processed messages.
        projectTemplate.getProcessedMessages().clear();
        for (PromptedParameter processingMessage : projectTemplate.getMessages()) {
            PromptedParameter message = applyOverrides(projectTemplate, processingMessage);

            // The processed message takes its role from the template's own message, never from an
            // override.
            PromptedParameter processed = new PromptedParameter(message);
            processed.setRole(processingMessage.getRole());

            Map<String, String> values = processed.getValues();
            for (Map.Entry<String, String> valueEntry : values.entrySet()) {
                String value = valueEntry.getValue();
                // Only texts containing template syntax go through the engine; all others are kept
                // as they are.
                if (value != null && needsProcessing(value)) {
                    String processedValue = environment.processTemplate(value, context);
                    values.put(valueEntry.getKey(), processedValue);
                }
            }
            projectTemplate.getProcessedMessages().add(processed);
        }
    }

    /**
     * Uses the first overridden message with the same key and fills its blank languages from the
     * original. For example, an override with blank en and de Hallo over an original with en Hello
     * yields en Hello and de Hallo. Languages present only in the original are not added, and the
     * fills are written into the override's own values map. When no key matches, the original is
     * returned.
     */
    private PromptedParameter applyOverrides(ProjectTemplate projectTemplate, PromptedParameter processingMessage) {
        PromptedParameter message = processingMessage;
        for (PromptedParameter overrideMessage : projectTemplate.getOverriddenMessages()) {
            if (!Objects.equals(message.getKey(), overrideMessage.getKey())) continue;

            message = overrideMessage;
            for (String lang : message.getValues().keySet()) {
                if (StringUtils.isBlank(message.getValues().get(lang))) {
                    message.getValues().put(lang, processingMessage.getValues().get(lang));
                }
            }
            break;
        }
        return message;
    }

    /**
     * Any $ triggers processing, while <% also needs %> somewhere in the text: "Price $5" returns
     * true, "a <% b" returns false.
     */
    protected boolean needsProcessing(@Nonnull String message) {
        Checks.checkNotNull(message, "Source is null");

        // template variable or expression, or a <% ... %> block
        return message.contains("$") ||
                (message.contains("<%") && message.contains("%>"));
    }
}
