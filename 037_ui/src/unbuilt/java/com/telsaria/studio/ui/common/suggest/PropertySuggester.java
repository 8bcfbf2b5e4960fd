/*
 * Suggests view property names for a dotted property path inside a view. suggest puts the
 * configured prefixes ahead of the parent segments of path. collectSuggestions then walks those
 * tokens through views and sub-properties with resolveProperty. It lists the properties of the
 * last property reached that start with the partial last segment, and may add the entity's
 * instance-name attribute. Path, view and offset are settable, so one instance can serve repeated
 * calls.
 */
package com.telsaria.studio.ui.common.suggest;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class PropertySuggester {
    private ProjectModel model;
    private String path;
    private View view;
    /**
     * Cursor column shared by every suggestion this instance builds; it stays 0 unless setOffset
     * is called.
     */
    private int offset = 0;
    /**
     * getPrefixes returns this list itself, so callers fill it in, and its entries are resolved
     * before any segment of path.
     */
    private List<String> prefixes = new ArrayList<>();

    public PropertySuggester(ProjectModel model, String path, View view) {
        this.model = model;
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

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<String> getPrefixes() {
        return prefixes;
    }

    public List<Suggestion> suggest(PropertyTree propertyTree) {

        List<String> tokens = new ArrayList<>();
        tokens.addAll(prefixes);
        if (StringUtils.isBlank(path)) {
            return collectSuggestions(tokens, "", propertyTree);
        }

        List<String> parts = Splitter.on('.').omitEmptyStrings().splitToList(path);
        // omitEmptyStrings drops empty pieces, so "a.b." gives parts [a, b] with lastPart "", and
        // "a.b" gives lastPart "b".
        String lastPart = path.endsWith(".") ? "" : parts.get(parts.size() - 1);

        // A single segment without a trailing dot is a partial name at the top level, so only the
        // prefixes become tokens.
        if (parts.size() != 1 || path.endsWith(".")) {
            tokens.addAll(path.endsWith(".") ? parts : parts.subList(0, parts.size() - 1));
        }
        return collectSuggestions(tokens, lastPart, propertyTree);
    }

    private List<Suggestion> collectSuggestions(List<String> tokens, String start, PropertyTree propertyTree) {
        ViewProperty subProperty = null;
        // Each token is resolved against the property found for the previous one, starting from
        // the view itself.
        for (String tkn : tokens) {
            subProperty = resolveProperty(subProperty, tkn);
            if (subProperty == null) {
                break;
            }
        }

        // One unresolved token makes the whole path unknown. An empty token list instead means the
        // view's own top-level properties.
        if (subProperty == null && !tokens.isEmpty()) {
            return Collections.emptyList();
        }

        List<Suggestion> result = new ArrayList<>();

        for (ViewProperty p : propertiesOf(subProperty)) {
            if (StringUtils.startsWith(p.getName(), start)) {
                // The property's entity name, when present, is shown as the description.
                result.add(SuggestionBuilder.createSuggestion(propertyTree, p.getName(), entityNameOf(p), this.offset, start));
            }
        }


        // The instance-name attribute is offered only for an entity that is neither system-level
        // nor embeddable, and whose view does not use system properties.
        Config entity = subProperty == null ? view.getEntity() : subProperty.getEntity();
        if (entity == null) {
            return result;
        }

        View view = subProperty == null ? this.view : subProperty.getView();
        if (view != null && view.isSystemProperties()) {
            return result;
        }

        if (EntityUtils.isSystemLevel(entity) || entity.isEmbeddable()) {
            return result;
        }
        Attribute attr = EntityUtils.getInstanceNameAttribute(entity);
        if (attr != null && StringUtils.startsWith(attr.getName(), start)) {
            result.add(SuggestionBuilder.createSuggestion(propertyTree, attr.getName(), attr.getType().toString(), this.offset, start));
        }
        return result;
    }

    private List<ViewProperty> propertiesOf(@Nullable ViewProperty parent) {
        // The parent's view, or this.view at the top level, supplies properties, and a parent adds
        // its inline sub-properties after them. Names in both lists are not merged.
        View view = parent == null ? this.view : parent.getView();
        List<ViewProperty> result = new ArrayList<>();
        if (view != null) {
            result.addAll(view.getProperties(model));
        }
        if (parent != null) {
            result.addAll(parent.getSubProperties());
        }
        return result;
    }

    private ViewProperty resolveProperty(ViewProperty parent, String name) {
        if (parent == null) {
            return view.findProperty(name);
        } else {
            ViewProperty subProperty = parent.findSubProperty(name);
            // A name not declared inline falls back to the view the parent property refers to.
            if (subProperty == null && parent.getView() != null) {
                return parent.getView().findProperty(name);
            }
            return subProperty;
        }
    }


    @Nullable
    private String entityNameOf(ViewProperty p) {
        Config entity = p.getEntity();
        return entity != null ? entity.toString() : null;
    }

}
