/*
 * Prepares template data for rendering: it gives template properties their starting values, turns
 * chosen property values into entries of a binding map, and renders localized messages against
 * that binding. processCustomProperty binds entities, views, screens and REST queries through
 * read-only wrappers, and a view tied to a non-persistent entity may first be expanded with that
 * entity's attributes. processLocMessages evaluates message values with the binding as it stands
 * when called, so entries added afterwards are not seen by the messages.
 */
package com.telsaria.studio.backend.template;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestQuery;
import com.telsaria.studio.common.model.readonly.ReadOnlyScreen;
import com.telsaria.studio.common.model.readonly.ReadOnlyView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class TemplateCreator {

    protected Project project;
    protected ScreenLoader screenLoader;
    protected TemplateEngine templateEngine;
    protected final JavaParser javaParser;

    private ViewController viewController;

    public TemplateCreator(
            Project project,
            ScreenLoader screenLoader,
            TemplateEngine templateEngine,
            JavaParser javaParser,
            ViewController viewController
    ) {
        this.project = project;
        this.screenLoader = screenLoader;
        this.templateEngine = templateEngine;
        this.javaParser = javaParser;
        this.viewController = viewController;
    }

    /**
     * Adds at most one entry named by the property code, plus one extra for tree tables. MENU_ITEM
     * properties add nothing, a null value binds the code to null, and a value of the wrong class
     * for its declared type throws IllegalArgumentException. Types without their own branch bind
     * the raw value.
     */
    protected void processCustomProperty(Map<String, Object> binding, CommonTemplate template,
                                         TemplateProperty property) {
        TemplateProperty.PropertyType propertyType = property.getPropertyType();
        if (propertyType == TemplateProperty.PropertyType.MENU_ITEM) {
            return;
        }
        Object propertyValue = property.getValue();
        String propertyId = property.getCode();

        if (propertyValue == null) {
            binding.put(propertyId, null);
            return;
        }
        // Entity, view, screen and REST query values are bound as ReadOnly wrappers built around
        // them; an agent is bound as its getValue.
        if (propertyType == TemplateProperty.PropertyType.ENTITY) {
            if (!(propertyValue instanceof Entity)) {
                throw new IllegalArgumentException("Incorrect entity type: " + propertyValue.getClass());
            }
            binding.put(propertyId, new ReadOnlyEntity(javaParser, (Entity) propertyValue));
        } else if (propertyType == TemplateProperty.PropertyType.VIEW) {
            if (!(propertyValue instanceof View)) {
                throw new IllegalArgumentException("Incorrect view type: " + propertyValue.getClass());
            }
            binding.put(propertyId, new ReadOnlyView(project, javaParser, processViewProperty(template, property, (View) propertyValue)));
        } else if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE) {
            if (!(propertyValue instanceof TableType)) {
                throw new IllegalArgumentException("Incorrect table type value: " + propertyValue.getClass());
            }
            binding.put(propertyId, propertyValue);
            // Tree tables add a second key: a property with code tableType also binds
            // tableType_hierarchicalProperty to the property's hierarchical property.
            if (propertyValue == TableType.TREE_TABLE) {
                binding.put(propertyId + "_hierarchicalProperty", property.getHierarchicalProperty());
            }
        } else if (propertyType == TemplateProperty.PropertyType.SCREEN) {
            if (!(propertyValue instanceof Screen)) {
                throw new IllegalArgumentException("Incorrect screen type: " + propertyValue.getClass());
            }
            binding.put(propertyId, new ReadOnlyScreen(screenLoader, (Screen) propertyValue));
        } else if (propertyType == TemplateProperty.PropertyType.AGENT_TYPE) {
            if (!(propertyValue instanceof Screen.Agent)) {
                throw new IllegalArgumentException("Incorrect agent type: " + propertyValue.getClass());
            }
            binding.put(propertyId, ((Screen.Agent) propertyValue).getValue());
        } else if (propertyType == TemplateProperty.PropertyType.REST_QUERY) {
            if (!(propertyValue instanceof RestQuery)) {
                throw new IllegalArgumentException("Incorrect rest query type: " + propertyValue.getClass());
            }
            binding.put(propertyId, new ReadOnlyRestQuery(project, javaParser, (RestQuery) propertyValue));
        } else {
            binding.put(propertyId, propertyValue);
        }
    }

    /**
     * An empty system view bound to a non-persistent entity is filled with the entity's attributes.
     */
    private View processViewProperty(CommonTemplate template, TemplateProperty property, View view) {
        // All three must hold: a system view, no properties yet, and a non-blank relatedProperty
        // naming the entity property; in any other case the view is returned unchanged.
        if (view.isSystem() && view.getProperties().isEmpty() && !StringUtils.isBlank(property.getRelatedProperty())) {
            TemplateProperty entityProperty = template.getPropertyOrNull(property.getRelatedProperty());
            // The related property must exist, be of type ENTITY and hold an Entity value;
            // otherwise nothing is added.
            if (entityProperty == null || entityProperty.getPropertyType() != TemplateProperty.PropertyType.ENTITY
                    || !(entityProperty.getValue() instanceof Entity)) {
                return view;
            }
            Entity entity = (Entity) entityProperty.getValue();
            if (!entity.isNonPersistent()) {
                return view;
            }
            // Attributes go into a View constructed from the original, and that new View is what
            // the caller binds.
            View copyView = new View(view);

            for (EntityAttribute attr : entity.getAttributes()) {
                // Attributes of unknown type and embedded attributes are left out of the view.
                if (!attr.isUnknownType() && !attr.isEmbedded()) {
                    View.Property newProperty = viewController.attributeToViewProperty(attr);
                    copyView.getProperties().add(newProperty);
                }
            }
            return copyView;
        }
        return view;
    }

    /**
     * Sets starting values from each property's defaultValue. TABLE_TYPE always starts as
     * GROUP_TABLE whatever its default, and other properties with a blank default keep the value
     * they already had.
     */
    public void initDefaultTemplateProperties(CommonTemplate template) {
        for (TemplateProperty templateProperty : template.getProperties()) {
            String defaultValue = templateProperty.getDefaultValue();
            TemplateProperty.PropertyType propertyType = templateProperty.getPropertyType();
            if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE) {
                templateProperty.setValue(TableType.GROUP_TABLE);
                continue;
            }

            if (StringUtils.isBlank(defaultValue)) {
                continue;
            }

            if (propertyType == TemplateProperty.PropertyType.BOOLEAN) {
                templateProperty.setValue(Boolean.valueOf(defaultValue));
            } else if (propertyType == TemplateProperty.PropertyType.INTEGER) {
                // Ints.tryParse gives null for non-numeric text, so a default of abc sets the
                // value to null.
                templateProperty.setValue(Ints.tryParse(defaultValue));
            } else if (propertyType == TemplateProperty.PropertyType.MULTI_OPTION) {
                // Splits on commas without trimming: "a,b" gives [a, b], while "a, b" keeps the
                // space in " b". Arrays.asList makes a fixed-size list backed by the array.
                String[] splitDefaultValue = defaultValue.split(",");
                List<String> options = Arrays.asList(splitDefaultValue);
                templateProperty.setValue(options);
            } else {
                templateProperty.setValue(defaultValue);
            }
        }
    }

    /**
     * Rebuilds getProcessedMessages from scratch, clearing it first so repeated calls do not pile
     * up entries. Each message is swapped for its override when one shares its key, copied, and
     * given the original's role; any value holding a code inset is rendered with the binding, and
     * the rest are kept as written.
     */
    protected void processLocMessages(CommonTemplate template, Map<String, Object> binding) {
        template.getProcessedMessages().clear();
        for (TemplateLocMessage locMessage : template.getMessages()) {
            TemplateLocMessage overLocMessage = getOverLocMsg(template, locMessage);
            TemplateLocMessage processedLocMessage = new TemplateLocMessage(overLocMessage);
            processedLocMessage.setRole(locMessage.getRole());

            Map<String, String> locValues = processedLocMessage.getValues();
            for (Map.Entry<String, String> entry : locValues.entrySet()) {
                String msgValue = entry.getValue();
                if (msgValue != null && containsCodeInset(msgValue)) {
                    msgValue = templateEngine.processString(msgValue, binding);
                    locValues.put(entry.getKey(), msgValue);
                }
            }

            template.getProcessedMessages().add(processedLocMessage);
        }
    }

    /**
     * Takes the first overridden message with the same key and fills its blank values from the
     * original under the same language key; languages present only in the original are not added.
     * Example: original {default: Hello, de: Hallo} with override {default: blank} yields
     * {default: Hello}. The fill writes through the override's getValues map. With no matching key
     * the original is returned.
     */
    private TemplateLocMessage getOverLocMsg(CommonTemplate template, TemplateLocMessage locMessage) {
        TemplateLocMessage overLocMessage = locMessage;
        for (TemplateLocMessage message : template.getOverriddenMessages()) {
            if (Objects.equals(overLocMessage.getKey(), message.getKey())) {
                overLocMessage = message;

                Set<String> keys = overLocMessage.getValues().keySet();
                for (String key : keys) {
                    String currOverLocValue = overLocMessage.getValues().get(key);
                    if (StringUtils.isBlank(currOverLocValue)) {
                        overLocMessage.getValues().put(key, locMessage.getValues().get(key));
                    }
                }

                break;
            }
        }
        return overLocMessage;
    }

    protected boolean containsCodeInset(@Nonnull String source) {
        Preconditions.checkNotNullArgument(source, "Source is null");
        // && binds tighter than ||, so a dollar sign alone counts, while <% counts only together
        // with %>: "Total <% x %>" gives true and "<% open" gives false.
        return source.contains("$") || source.contains("<%") && source.contains("%>");
    }
}
