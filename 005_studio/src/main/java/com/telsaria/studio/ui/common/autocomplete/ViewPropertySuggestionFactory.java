/*
 * Suggests view property names for a dotted path typed relative to a view. The names in
 * prefixProperties lead the path, followed by all but the last segment of propertyPath. Each name
 * is resolved from the previous property, and the last segment is the prefix to match. Matching
 * properties come from the reached view and its sub-properties, plus the entity's id attribute
 * when the entity is persistent. queryPosition defaults to 0 and should be set before requestHint,
 * since it marks where each suggestion ends.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class ViewPropertySuggestionFactory {
    private Project project;
    private String propertyPath;
    private View view;
    private int queryPosition = 0;
    /**
     * The getter returns this live list, so callers add leading path names to it directly.
     */
    private List<String> prefixProperties = new ArrayList<>();

    public ViewPropertySuggestionFactory(Project project, String propertyPath, View view) {
        this.project = project;
        this.propertyPath = propertyPath;
        this.view = view;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getQueryPosition() {
        return queryPosition;
    }

    public void setQueryPosition(int queryPosition) {
        this.queryPosition = queryPosition;
    }

    public List<String> getPrefixProperties() {
        return prefixProperties;
    }

    public List<Suggestion> requestHint(AutoCompleteSupport sender) {
        List<String> traversedProps = new ArrayList<>();
        // A copy is used, so the path parts of one request never leak into prefixProperties.
        traversedProps.addAll(prefixProperties);
        String lastViewPropertyPattern;
        if (StringUtils.isBlank(propertyPath)) {
            return requestHint(traversedProps, "", sender);
        } else {
            // Empty segments are dropped. "customer.address." gives traversed [customer, address]
            // and prefix "", "customer.na" gives [customer] and "na", and "na" gives no traversal.
            List<String> parts = Splitter.on('.').omitEmptyStrings().splitToList(propertyPath);
            if (propertyPath.endsWith(".")) {
                lastViewPropertyPattern = "";
            } else {
                lastViewPropertyPattern = parts.get(parts.size() - 1);
            }
            if (parts.size() != 1 || propertyPath.endsWith(".")) {
                traversedProps.addAll(propertyPath.endsWith(".") ? parts :
                        parts.subList(0, parts.size() - 1));
            }
            return requestHint(traversedProps, lastViewPropertyPattern, sender);
        }
    }

    private List<Suggestion> requestHint(List<String> traversedProperties, String lastViewPropertyPattern, AutoCompleteSupport sender) {
        View.Property lastClassProperty = null;
        // Each name is looked up under the previous property; a null start means the root view.
        // The walk stops at the first name that cannot be resolved.
        for (String traversedProperty : traversedProperties) {
            lastClassProperty = getLastProperty(lastClassProperty, traversedProperty);
            if (lastClassProperty == null) break;
        }
        // An unresolved path gives nothing, while an empty path keeps the root view's properties.
        if (lastClassProperty == null && !traversedProperties.isEmpty()) {
            return Collections.emptyList();
        }
        List<Suggestion> result = new ArrayList<>();
        for (View.Property property : getAllProperties(lastClassProperty)) {
            if (StringUtils.startsWith(property.getName(), lastViewPropertyPattern)) {
                result.add(SearchableSuggestionFactory.produce(sender, property.getName(),
                        getPropertyType(property), queryPosition, lastViewPropertyPattern));
            }
        }
        // The id attribute is added only when there is an entity, its owning view does not use
        // system properties, and the entity is neither non-persistent nor embeddable.
        Entity entity = lastClassProperty == null ? view.getEntity() : lastClassProperty.getEntity();
        if (entity == null) {
            return result;
        }
        View ownerView = lastClassProperty == null ? view : lastClassProperty.getView();
        if (ownerView != null && ownerView.isSystemProperties()) {
            return result;
        }
        if (entity.isNonPersistent() || entity.isEmbeddable()) {
            return result;
        }
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttr != null && StringUtils.startsWith(idAttr.getName(), lastViewPropertyPattern)) {
            result.add(SearchableSuggestionFactory.produce(sender, idAttr.getName(),
                    idAttr.getType().toString(), queryPosition, lastViewPropertyPattern)
            );
        }

        return result;
    }

    /**
     * At the root only the view's properties are listed. For a nested property, its view's
     * properties (looked up with the project) are joined by its inline sub-properties.
     */
    private List<View.Property> getAllProperties(@Nullable View.Property lastClassProperty) {
        View ownerView = lastClassProperty == null ? view : lastClassProperty.getView();
        List<View.Property> allProperties = new ArrayList<>();
        if (ownerView != null) {
            allProperties.addAll(ownerView.getAllProperties(project));
        }
        if (lastClassProperty != null) {
            allProperties.addAll(lastClassProperty.getSubProperties());
        }
        return allProperties;
    }

    /**
     * At the root, a name missing from the view may still be an id attribute whose type is an
     * entity. Such a name gets a synthetic class property carrying that entity's "_local" view, so
     * paths through the id can be walked. Nested names are tried as sub-properties first, then in
     * the parent's view.
     */
    private View.Property getLastProperty(View.Property parentProperty, String propertyName) {
        if (parentProperty == null) {
            View.Property foundedProperty = view.getPropertyEx(propertyName);
            if (foundedProperty == null && view.getEntity() != null) {
                EntityAttribute propertyAttr = view.getEntity().getAttributeEx(propertyName);
                if (propertyAttr != null && propertyAttr.isId() && propertyAttr.getType() instanceof Entity) {
                    View.Property idProperty = new View.Property();
                    idProperty.setClass(true);
                    Entity propertyType = (Entity) propertyAttr.getType();
                    idProperty.setEntity(propertyType);
                    idProperty.setName(propertyName);
                    idProperty.setView(propertyType.getView("_local"));
                    return idProperty;
                }
            }
            return foundedProperty;
        } else {
            View.Property lastProperty = parentProperty.getSubProperty(propertyName);
            if (lastProperty == null && parentProperty.getView() != null) {
                return parentProperty.getView().getPropertyEx(propertyName);
            }
            return lastProperty;
        }
    }

    @Nullable
    private String getPropertyType(View.Property property) {
        Entity entity = property.getEntity();
        return entity == null ? null : entity.toString();
    }
}
