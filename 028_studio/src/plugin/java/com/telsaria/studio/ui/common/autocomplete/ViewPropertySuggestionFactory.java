/*
 * Suggests property names for a dotted path inside a view. The factory holds the view, the current
 * path, the position where suggestions are anchored, and a list of prefix properties that goes in
 * front of every path. requestHint splits the path into a chain and a partial name, walks the
 * chain through view properties with getLastProperty, and offers the matching properties of
 * whatever it reaches. It adds the entity's id attribute for persistent, non-embeddable entities,
 * unless the reached view has system properties.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.intellij.openapi.project.Project;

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
    /**
     * Every suggestion is anchored here, not at the source's cursor, so this should be set before
     * requestHint. It defaults to 0.
     */
    private int queryPosition = 0;
    /**
     * The getter returns this same list, so callers add prefixes to it directly. They are walked
     * before the path's own segments.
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

    public List<Suggestion> requestHint(AutoCompleteSupport source) {
        // A copy is used so that appending the path's segments never changes prefixProperties.
        List<String> propList = new ArrayList<>();
        propList.addAll(prefixProperties);

        String attrNamePrefix;
        if (StringUtils.isBlank(propertyPath)) {
            return requestHint(propList, "", source);
        } else {

            // omitEmptyStrings turns "a..b." into [a, b]. "customer.addr" adds [customer] with the
            // prefix "addr", "customer." adds [customer] with the prefix "", and "addr" adds
            // nothing with the prefix "addr".
            List<String> chunks = Splitter.on('.').omitEmptyStrings().splitToList(propertyPath);
            attrNamePrefix = propertyPath.endsWith(".") ? "" : chunks.get(chunks.size() - 1);

            if (chunks.size() != 1 || propertyPath.endsWith(".")) {
                propList.addAll(propertyPath.endsWith(".") ? chunks : chunks.subList(0, chunks.size() - 1));
            }
        }

        return requestHint(propList, attrNamePrefix, source);
    }

    private List<Suggestion> requestHint(List<String> chain, String namePrefix, AutoCompleteSupport source) {
        View.Property lastProp = null;
        // The walk stops at the first name that does not resolve.
        for (String propName : chain) {
            lastProp = getLastProperty(lastProp, propName);
            if (lastProp == null) {
                break;
            }
        }
        // An empty chain is valid and means the root view. An unresolved chain gives no
        // suggestions.
        if (lastProp == null && !chain.isEmpty()) {
            return Collections.emptyList();
        }
        List<Suggestion> result = new ArrayList<>();
        List<View.Property> props = getAllProperties(lastProp);
        for (View.Property property : props) {
            if (StringUtils.startsWith(property.getName(), namePrefix)) {
                result.add(SearchableSuggestionFactory.produce(
                        source,
                        property.getName(),
                        getPropertyType(property),
                        queryPosition, namePrefix)
                );
            }
        }

        // The entity of the reached property is used, or the root view's entity when no property
        // was reached.
        Entity meta = lastProp == null ? view.getEntity() : lastProp.getEntity();
        if (meta == null) {
            return result;
        }

        // This local variable shadows the view field.
        View view = lastProp == null ? this.view : lastProp.getView();
        if (view != null && view.isSystemProperties()) {
            return result;
        }

        // The id attribute is offered when it matches the prefix, even if the view itself does not
        // list it.
        if (!meta.isNonPersistent() && !meta.isEmbeddable()) {
            EntityAttribute idAtr = EntityDesignHelper.getIdAttributeOrNull(meta);
            if (idAtr != null && StringUtils.startsWith(idAtr.getName(), namePrefix)) {
                result.add(SearchableSuggestionFactory.produce(
                        source,
                        idAtr.getName(),
                        idAtr.getType().toString(),
                        queryPosition,
                        namePrefix
                ));
            }
        }

        return result;
    }

    /**
     * Collects the property's view properties plus its sub-properties. A null property gives the
     * root view's properties only.
     */
    private List<View.Property> getAllProperties(@Nullable View.Property prop) {
        View targetView = prop == null ? view : prop.getView();
        List<View.Property> result = new ArrayList<>();
        if (targetView != null) {
            result.addAll(targetView.getAllProperties(project));
        }
        if (prop != null) {
            result.addAll(prop.getSubProperties());
        }

        return result;
    }

    /**
     * At the root, the view's property is tried first. Failing that, an id attribute whose type is
     * an entity yields a synthetic PropertyModel for that entity, marked as a class and carrying
     * its "_local" view. Below the root, a sub-property is tried before the parent view's
     * property.
     */
    private View.Property getLastProperty(View.Property parent, String propName) {
        View.Property result = null;
        if (parent == null) {
            result = view.getPropertyEx(propName);
            if (result == null && view.getEntity() != null) {
                EntityAttribute metaProp = view.getEntity().getAttributeEx(propName);
                if (metaProp != null && metaProp.isId()
                        && metaProp.getType() instanceof Entity) {
                    Entity refMetaClass = (Entity) metaProp.getType();
                    result = new ViewModel.PropertyModel(refMetaClass, propName);
                    ((ViewModel.PropertyModel) result).setClass(true);
                    View lookupView = refMetaClass.getView("_local");
                    ((ViewModel.PropertyModel) result).setView(lookupView);
                }
            }
        } else {
            result = parent.getSubProperty(propName);
            if (result == null && parent.getView() != null) {
                result = parent.getView().getPropertyEx(propName);
            }
        }
        return result;
    }

    /**
     * The description is the target entity's string form. It is null for non-entity properties, so
     * the label shows the name alone.
     */
    @Nullable
    private String getPropertyType(View.Property property) {
        Entity targetClass = property.getEntity();
        return targetClass == null ? null : targetClass.toString();
    }

}
