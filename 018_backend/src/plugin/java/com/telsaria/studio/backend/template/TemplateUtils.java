/*
 * Turns template property values into entries of a model map keyed by property code. Model objects
 * such as entities, views, screens and REST queries are wrapped in read-only views, and a value of
 * the wrong class is rejected. A system view with no properties, tied through its related property
 * to a non-persistent entity, is replaced by a copy that lists that entity's attributes. Also
 * derives facts from template metadata: whether its version range starts at or above 6.999, and
 * its id.
 */
package com.telsaria.studio.backend.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.backend.model.readonly.ReadOnlyRestQuery;
import com.telsaria.studio.backend.model.readonly.ReadOnlyScreen;
import com.telsaria.studio.backend.model.readonly.ReadOnlyView;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TemplateUtils {

    /**
     * MENU_ITEM and AGENT_TYPE properties add no key to the map. A null value adds the code mapped
     * to null before any type check. Every other value is checked against its type and then
     * wrapped or stored as is.
     */
    public static void prepareProperty(Project project, Map<String, Object> map, CommonTemplate template, TemplateProperty
            templateProperty) {
        TemplateProperty.PropertyType propertyType = templateProperty.getPropertyType();
        if (propertyType == TemplateProperty.PropertyType.MENU_ITEM) {
            return;
        }
        Object propertyValue = templateProperty.getValue();
        String code = templateProperty.getCode();

        if (propertyValue == null) {
            map.put(code, null);
        } else if (propertyType == TemplateProperty.PropertyType.ENTITY) {
            // Each typed branch throws IllegalArgumentException naming the actual class when the
            // value does not match the declared property type.
            if (!(propertyValue instanceof Entity)) {
                throw new IllegalArgumentException("Incorrect entity type: " + propertyValue.getClass());
            }
            map.put(code, new ReadOnlyEntity(project, (Entity) propertyValue));
        } else if (propertyType == TemplateProperty.PropertyType.VIEW) {
            if (!(propertyValue instanceof View)) {
                throw new IllegalArgumentException("Incorrect view type: " + propertyValue.getClass());
            }
            // The view may first be filled from its related entity, so the map can hold a view
            // different from the property's own value.
            map.put(code, new ReadOnlyView(project, processViewProperty(project, template, templateProperty, (View) propertyValue)));
        } else if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE) {
            if (!(propertyValue instanceof TableType)) {
                throw new IllegalArgumentException("Incorrect table type value: " + propertyValue.getClass());
            }
            map.put(code, propertyValue);
            // A hierarchical table type adds a second key. For code "tableType", the hierarchical
            // property goes under "tableType_hierarchicalProperty".
            if (((TableType) propertyValue).isHierarchical()) {
                map.put(code + "_hierarchicalProperty", templateProperty.getHierarchicalProperty());
            }
        } else if (propertyType == TemplateProperty.PropertyType.SCREEN) {
            if (!(propertyValue instanceof Screen)) {
                throw new IllegalArgumentException("Incorrect screen type: " + propertyValue.getClass());
            }
            // Unlike the other wrappers, ReadOnlyScreen is built from the StudioProject for this
            // project rather than the raw Project.
            map.put(code, new ReadOnlyScreen(StudioProject.getInstance(project), (Screen) propertyValue));
        } else if (propertyType == TemplateProperty.PropertyType.AGENT_TYPE) {
            // agent type values are not put into the map
        } else if (propertyType == TemplateProperty.PropertyType.REST_QUERY) {
            if (!(propertyValue instanceof RestQuery)) {
                throw new IllegalArgumentException("Incorrect rest query type: " + propertyValue.getClass());
            }
            map.put(code, new ReadOnlyRestQuery(project, (RestQuery) propertyValue));
        } else {
            // Types with no branch above, such as STRING, are stored unwrapped.
            map.put(code, propertyValue);
        }
    }


    private static View processViewProperty(Project project, CommonTemplate commonTemplate, TemplateProperty commonTemplateProperty, View viewProperty) {
        // Only a system view with no properties and a non-blank related property is a candidate.
        // Any other view is returned unchanged.
        if (!viewProperty.isSystem() || !viewProperty.getProperties().isEmpty() ||
                StringUtils.isBlank(commonTemplateProperty.getRelatedProperty())) {
            return viewProperty;
        }
        TemplateProperty entityProperty = commonTemplate.getPropertyOrNull(commonTemplateProperty.getRelatedProperty());
        // The related property must be an ENTITY property whose value really is an Entity.
        // Otherwise the view is returned unchanged.
        if (entityProperty == null || entityProperty.getPropertyType() != TemplateProperty.PropertyType.ENTITY
                || !(entityProperty.getValue() instanceof Entity)) {
            return viewProperty;
        }
        Entity associatedEntity = (Entity) entityProperty.getValue();
        // Only non-persistent entities get their view filled here.
        if (!associatedEntity.isNonPersistent()) {
            return viewProperty;
        }

        // Properties are added to a new ViewModel filled by copyFrom, so the view held by the
        // template property is left as it was.
        View modifiedView = new ViewModel().copyFrom(viewProperty);
        ViewController viewController = ViewController.getInstance(project);

        List<EntityAttribute> attributes = associatedEntity.getAttributes();
        for (EntityAttribute attribute : attributes) {
            // Attributes of unknown type and embedded attributes get no view property.
            if (attribute.isUnknownType() || attribute.isEmbedded()) {
                continue;
            }
            View.Property attributeViewProperty = viewController.attributeToViewProperty(attribute);
            modifiedView.getProperties().add(attributeViewProperty);
        }
        return modifiedView;
    }

    public static boolean isNewScreensTemplate(CommonTemplate commonTemplate) {
        String platformVersionRange = commonTemplate.getPlatformVersionRange();
        if (platformVersionRange == null) {
            return false;
        }
        // Expects a range of the form "low-high". A single version, an empty string, or a version
        // that itself contains a dash, such as "7.0-SNAPSHOT-8.0" with three parts, gives false.
        String[] split = platformVersionRange.split("-");
        if (split.length == 2) {
            // Only the lower bound matters: the template counts as new-screens when it compares at
            // or above "6.999".
            int compare = PlatformVersion.compare(split[0], "6.999");
            return compare >= 0;
        }
        return false;
    }

    /**
     * The template's id, put into the template model under "id": the name of the template's
     * directory, which tells the templates apart.
     */
    public static String getTemplateId(CommonTemplate commonTemplate) {
        return commonTemplate.getDirName();
    }
}
