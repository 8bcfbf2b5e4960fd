/*
 * Suggests property names for a dotted path through a view. The stored path text is split into
 * parent segments and appended to a copy of pathSegments. That path is walked property by property
 * from the root view. Properties of the view that is reached, plus its sub-properties, become
 * suggestions when their names start with the last segment; the entity's label attribute is added
 * when it qualifies. Path, view and depth all have setters, so suggest uses whatever values are
 * set when it is called.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class ViewPathSuggester {

    private Project project;

    private String path;
    private View view;
    /**
     * Passed as the caret position for every suggestion, so each inserted span ends at depth. The
     * default is 0.
     */
    private int depth = 0;

    /**
     * Base segments that are walked before the parsed path. getPathSegments returns this same list
     * object, so callers can fill it.
     */
    private List<String> pathSegments = new ArrayList<>();

    public ViewPathSuggester(Project project, String path, View view) {
        this.project = project;
        this.path = path;
        this.view = view;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public List<Suggestion> suggest(CompletionContext ctx) {
        // Works on a copy, so parsing the path never changes pathSegments.
        List<String> path = new ArrayList<>();
        path.addAll(pathSegments);
        if (StringUtils.isBlank(this.path)) {
            return collectSuggestions(path, "", ctx);
        } else {
            // omitEmptyStrings drops the empty piece after a trailing dot, so "owner." splits to
            // [owner].
            List<String> segments = Splitter.on('.').omitEmptyStrings().splitToList(this.path);
            String last = this.path.endsWith(".") ? "" : segments.get(segments.size() - 1);
            // "owner.na" appends [owner] with the prefix "na", and "owner." appends [owner] with
            // the prefix "". A lone "na" appends nothing and filters the current level by "na".
            if (segments.size() != 1 || this.path.endsWith(".")) {
                path.addAll(this.path.endsWith(".") ? segments : segments.subList(0, segments.size() - 1));
            }
            return collectSuggestions(path, last, ctx);
        }
    }

    private List<Suggestion> collectSuggestions(List<String> path, String last, CompletionContext ctx) {
        View.Property currentProperty = null;
        // A null property stands for the root view. The walk stops at the first segment that
        // cannot be resolved.
        for (String part : path) {
            currentProperty = resolveProperty(currentProperty, part);
            if (currentProperty == null) {
                break;
            }
        }

        // An unresolved segment gives no suggestions. An empty path keeps the null property and
        // suggests from the root view.
        if (currentProperty == null && !path.isEmpty()) {
            return Collections.emptyList();
        }

        List<Suggestion> result = new ArrayList<>();
        for (View.Property prop : collectProperties(currentProperty)) {
            if (StringUtils.startsWith(prop.getName(), last)) {
                // The position argument is depth, not the caret.
                result.add(SuggestionFactory.createSuggestion(ctx, prop.getName(), getEntityName(prop), depth, last));
            }
        }

        // The entity and view of the current level decide whether the label attribute is also
        // offered.
        Entity currentEntity = currentProperty == null ? view.getEntity() : currentProperty.getEntity();
        if (currentEntity == null) {
            return result;
        }

        View currentView = currentProperty == null ? view : currentProperty.getView();
        // When the current view reports isSystemProperties, the label attribute is not added.
        if (currentView != null && currentView.isSystemProperties()) {
            return result;
        }

        // Only entities that are persistent and not embeddable have their label attribute offered,
        // and only when its name matches the prefix.
        if (!currentEntity.isNonPersistent() && !currentEntity.isEmbeddable()) {
            EntityAttribute labelAttribute = EntityDesignHelper.getLabelAttribute(currentEntity);
            if (labelAttribute != null && StringUtils.startsWith(labelAttribute.getName(), last)) {
                result.add(SuggestionFactory.createSuggestion(ctx, labelAttribute.getName(), labelAttribute.getType().toString(), depth, last));
            }
        }

        return result;
    }

    /**
     * Gathers the properties of the given property's view, or of the root view when attr is null,
     * and then the property's own sub-properties. The project is passed so the view can resolve
     * its properties.
     */
    private List<View.Property> collectProperties(@Nullable View.Property attr) {
        View currentView = (attr == null) ? view : attr.getView();
        List<View.Property> result = new ArrayList<>();
        if (currentView != null) {
            result.addAll(currentView.getProperties(project));
        }
        if (attr != null) {
            result.addAll(attr.getSubProperties());
        }
        return result;
    }

    /**
     * Resolves one segment relative to the previous property, or to the root view when pd is null.
     */
    private View.Property resolveProperty(View.Property pd, String part) {
        if (pd == null) {
            View.Property prop = view.getProperty(part);
            // At root level, a name missing from the view is tried as an entity attribute. An id
            // attribute whose type is an entity becomes a synthetic property backed by that
            // entity's "_local" view.
            if (prop == null && view.getEntity() != null) {
                EntityAttribute attribute = view.getEntity().getAttribute(part);
                if (attribute != null && attribute.isId() && attribute.getType() instanceof Entity) {
                    prop = new View.Property();
                    prop.setClass(true);
                    Entity entity = ((Entity) attribute.getType());
                    prop.setEntity(entity);
                    prop.setName(part);
                    prop.setView(entity.getView("_local"));
                    return prop;
                }
            }
            return prop;
        } else {
            // Below the root, a sub-property takes precedence over the nested view's property of
            // the same name. The result is null when neither has the name.
            View.Property property = pd.getSubProperty(part);
            if (property == null) {
                if (pd.getView() != null) {
                    return pd.getView().getProperty(part);
                }
            } else {
                return property;
            }
        }
        return null;
    }

    @Nullable
    private String getEntityName(View.Property attr) {
        Entity entity = attr.getEntity();
        return entity == null ? null : entity.toString();
    }

}
