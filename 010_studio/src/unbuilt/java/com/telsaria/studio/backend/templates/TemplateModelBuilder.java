/*
 * Turns template properties and messages into a model for rendering. applyDefaultValues sets each
 * property's starting value from its string default. putPropertyValue writes one property into the
 * model map, converting typed values and wrapping domain objects in read-only wrappers.
 * processMessages renders message texts through the backend against the model it is given, so the
 * model must already hold every property when it runs. Overridden messages are merged in by
 * message key before rendering.
 */
package com.telsaria.studio.backend.templates;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.BackendService;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.backend.ed.view.ViewBuilder;
import com.telsaria.studio.backend.ast.parser.JavaParser;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateProperty.PropertyType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.LocMessages;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestQuery;
import com.telsaria.studio.common.model.readonly.ReadOnlyScreen;
import com.telsaria.studio.common.model.readonly.ReadOnlyView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class TemplateModelBuilder {

    public ProjectModel project;
    protected ScreenManager screenService;
    protected BackendService backend;
    /**
     * Passed into the read-only entity, view and rest-query wrappers placed in the model.
     */
    protected final JavaParser dataContext;
    /**
     * Builds view properties from entity attributes when a system view is expanded.
     */
    private ViewBuilder attributeMapper;

    public TemplateModelBuilder(ProjectModel project, ScreenManager screenService, BackendService backend,
                                JavaParser dataContext,
                                ViewBuilder attributeMapper) {
        this.project = project;
        this.screenService = screenService;
        this.backend = backend;

        this.dataContext = dataContext;
        this.attributeMapper = attributeMapper;
    }

    protected void putPropertyValue(Map<String, Object> model, CommonTemplate template, TemplateProperty p) {
        PropertyType pType = p.getPropertyType();
        // Menu-item properties add no key to the model at all, which differs from a null value.
        if (pType == PropertyType.MENU_ITEM) {
            return;
        }

        Object value = p.getValue();
        String propertyName = p.getCode();

        if (value == null) {
            // A null value still creates the key, mapped to null.
            model.put(propertyName, null);
        } else if (pType == PropertyType.ENTITY) {
            // Each typed branch checks the value's class and throws IllegalArgumentException on a
            // mismatch instead of storing it.
            if (!(value instanceof Entity)) {
                throw new IllegalArgumentException("Incorrect entity type: " + value.getClass());
            } else {
                model.put(propertyName, new ReadOnlyEntity(dataContext, (Entity) value));
            }
        } else if (pType == PropertyType.VIEW) {
            if (!(value instanceof View)) {
                throw new IllegalArgumentException("Incorrect view type: " + value.getClass());
            } else {
                model.put(propertyName, new ReadOnlyView(project, dataContext, expandSystemView(template, p, (View) value)));
            }
        } else if (pType == PropertyType.TABLE_TYPE) {
            if (!(value instanceof TableType)) {
                throw new IllegalArgumentException("Incorrect table type value: " + value.getClass());
            } else {
                model.put(propertyName, value);

                if (value == TableType.TREE_TABLE) {
                    // Tree tables get an extra key. For example, the code "table" also sets
                    // "table_hierarchicalProperty".
                    model.put(propertyName + "_hierarchicalProperty", p.getHierarchicalProperty());
                }
            }
        } else if (pType == PropertyType.SCREEN) {
            if (!(value instanceof Screen)) {
                throw new IllegalArgumentException("Incorrect screen type: " + value.getClass());
            } else {
                model.put(propertyName, new ReadOnlyScreen(screenService, (Screen) value));
            }
        } else if (pType == PropertyType.AGENT_TYPE) {
            if (!(value instanceof Screen.Agent)) {
                throw new IllegalArgumentException("Incorrect agent type: " + value.getClass());
            } else {
                // The model holds the agent's value rather than the agent object.
                model.put(propertyName, ((Screen.Agent) value).getValue());
            }
        } else if (pType == PropertyType.REST_QUERY) {
            if (!(value instanceof RestQuery)) {
                throw new IllegalArgumentException("Incorrect rest query type: " + value.getClass());
            } else {
                model.put(propertyName, new ReadOnlyRestQuery(project, dataContext, (RestQuery) value));
            }
        } else {
            model.put(propertyName, value);
        }
    }

    /**
     * Only a system view with no properties is expanded. That happens only when the related
     * property is an ENTITY whose value is a non-persistent Entity. In every other case the given
     * view is returned unchanged.
     */
    private View expandSystemView(CommonTemplate template, TemplateProperty p, View systemView) {
        if (systemView.isSystem() && systemView.getProperties().isEmpty()) {
            if (StringUtils.isBlank(p.getRelatedProperty())) {
                return systemView;
            }

            TemplateProperty relatedProperty = template.findPropertyByCode(p.getRelatedProperty());
            if (relatedProperty == null || relatedProperty.getPropertyType() != PropertyType.ENTITY ||
                    !(relatedProperty.getValue() instanceof Entity)) {
                return systemView;
            }

            Entity entity = (Entity) relatedProperty.getValue();
            if (!entity.isNonPersistent()) {
                return systemView;
            }

            // The added properties go into a new View built from the system view, and that new
            // view is returned.
            View newView = new View(systemView);

            for (EntityAttribute attribute : entity.getAttributes()) {
                // Attributes of unknown type and embedded attributes get no view property.
                if (!(attribute.isUnknownType() || attribute.isEmbedded())) {
                    ViewProperty viewProperty = attributeMapper.createProperty(attribute);
                    newView.getProperties().add(viewProperty);
                }
            }

            return newView;
        }

        return systemView;
    }

    /**
     * Fill properties with default values (if needed)
     */
    public void applyDefaultValues(CommonTemplate template) {
        for (TemplateProperty p : template.getProperties()) {
            String defaultValue = p.getDefaultValue();
            PropertyType pt = p.getPropertyType();

            // Group table is the initial value for table type properties
            if (pt == PropertyType.TABLE_TYPE) {
                p.setValue(TableType.GROUP_TABLE);
                continue;
            }

            // A blank default leaves the property's current value as it is.
            if (StringUtils.isBlank(defaultValue)) {
                continue;
            }

            if (pt == PropertyType.BOOLEAN) {
                p.setValue(Boolean.valueOf(defaultValue));

            } else if (pt == PropertyType.INTEGER) {
                // Ints.tryParse gives null for text that is not a number, so a default of "12a"
                // sets the value to null.
                p.setValue(Ints.tryParse(defaultValue));

            } else if (pt == PropertyType.MULTI_OPTION) {
                // Splits on bare commas without trimming. For example, "a, b" becomes ["a", " b"].
                List<String> ids = Arrays.asList(defaultValue.split(","));
                p.setValue(ids);

            } else {
                p.setValue(defaultValue);
            }
        }
    }

    protected void processMessages(CommonTemplate template, Map<String, Object> model) {
        // The processed list is rebuilt from scratch on each call, so its result replaces earlier
        // runs.
        template.getProcessedMessages().clear();

        for (LocMessages message : template.getMessages()) {
            LocMessages overriddenMessage = findOverriddenMessage(template, message);
            LocMessages newMessage = new LocMessages(overriddenMessage);
            // The role always comes from the template's own message, even when an override
            // supplies the texts.
            newMessage.setRole(message.getRole());

            Map<String, String> values = newMessage.getValues();
            for (Map.Entry<String, String> messageEntry : values.entrySet()) {
                String content = messageEntry.getValue();

                // Only texts that contain template markers are rendered. Plain text is copied as
                // is.
                if (content != null && needsProcessing(content)) {
                    content = backend.render(content, model);
                    values.put(messageEntry.getKey(), content);
                }
            }

            template.getProcessedMessages().add(newMessage);
        }
    }

    /**
     * The first override whose key matches wins. Its blank texts are filled from the original
     * message, which changes the override object itself. Example: the original {default: "Hi", de:
     * "Hallo"} and the override {default: ""} give {default: "Hi"}. The "de" text is not added,
     * because only the override's own languages are visited.
     */
    private LocMessages findOverriddenMessage(CommonTemplate template, LocMessages message) {
        LocMessages resultOverrideMessage = message;

        for (LocMessages overriddenMessage : template.getOverriddenMessages()) {
            if (Objects.equals(resultOverrideMessage.getKey(), overriddenMessage.getKey())) {
                resultOverrideMessage = overriddenMessage;

                for (String lang : resultOverrideMessage.getValues().keySet()) {
                    if (StringUtils.isBlank(resultOverrideMessage.getValues().get(lang))) {
                        resultOverrideMessage.getValues().put(lang, message.getValues().get(lang));
                    }
                }

                break;
            }
        }

        return resultOverrideMessage;
    }

    protected boolean needsProcessing(@Nonnull String src) {
        Assert.notNull(src, "Source is null");

        // Either a "$" anywhere counts, or both "<%" and "%>" anywhere, in any order. For example,
        // "Cost 5$" counts, and so does "%> then <%".
        return src.contains("$")
                || (src.contains("<%") && src.contains("%>"));
    }

}
