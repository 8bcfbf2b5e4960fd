/*
 * Produces Ace editor completion suggestions for a dotted property path typed against a view.
 * suggest splits the typed text into finished segments and a trailing prefix, puts the stored
 * pathSegments in front, and hands both to collectSuggestions. That method walks the segments
 * through findProperty, starting at the root view, to reach a property. It then offers that
 * property's view properties and sub-properties whose names start with the prefix, plus the target
 * entity's id attribute when allowed. The offset field is copied into every suggestion created.
 */
package com.telsaria.studio.ui.common.suggestion;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class EntitySuggester {

    private Project metaData;

    private String text;

    private View view;

    private int offset = 0;

    /**
     * Segments walked before any typed text; the getter hands out this same list, so callers fill
     * it in place; empty by default.
     */
    private List<String> pathSegments = new ArrayList<>();

    public EntitySuggester(Project metaData, String text, View view) {
        this.metaData = metaData;
        this.text = text;
        this.view = view;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public List<Suggestion> suggest(SuggestionContext context) {
        List<String> segments = new ArrayList<>();
        segments.addAll(pathSegments);

        if (StringUtils.isBlank(text)) {
            return collectSuggestions(segments, "", context);
        }

        // Examples: "a.b.c" gives [a, b, c] with prefix "c" and path [a, b]; "a.b." gives [a, b],
        // because the trailing empty piece is omitted, with prefix "" and path [a, b]; "a" gives
        // prefix "a" and no path.
        List<String> textSegments = Splitter.on('.').omitEmptyStrings().splitToList(text);

        String lastSegment;
        if (text.endsWith(".")) {
            lastSegment = "";
        } else {
            lastSegment = textSegments.get(textSegments.size() - 1);
        }

        // A single unterminated segment is only a prefix, so nothing joins the path; otherwise
        // every segment except the prefix is appended.
        if ((textSegments.size() != 1) || text.endsWith(".")) {
            segments.addAll(text.endsWith(".") ? textSegments : textSegments.subList(0, textSegments.size() - 1));
        }

        return collectSuggestions(segments, lastSegment, context);
    }

    private List<Suggestion> collectSuggestions(List<String> textSegments, String lastSegment, SuggestionContext context) {
        View.Property lastProperty = null;

        // A null lastProperty means the walk starts at the root view; it stops at the first
        // segment that cannot be resolved.
        for (String textSegment : textSegments) {
            lastProperty = findProperty(lastProperty, textSegment);
            if (lastProperty == null) {
                break;
            }
        }

        // An unresolvable path yields no suggestions, while an empty path keeps lastProperty null
        // and suggests from the root view.
        if (lastProperty == null && !textSegments.isEmpty()) {
            return Collections.emptyList();
        }

        List<Suggestion> suggestions = new ArrayList<>();

        for (View.Property property : getCandidateProperties(lastProperty)) {
            // Matching is case-sensitive, and an empty prefix matches every name.
            if (StringUtils.startsWith(property.getName(), lastSegment)) {
                suggestions.add(SuggestionFactory.createSuggestion(context, property.getName(), getEntityName(property), offset, lastSegment));
            }
        }

        EntityModel targetEntity = lastProperty == null ? view.getEntity() : lastProperty.getEntity();

        if (targetEntity == null) {
            return suggestions;
        }

        View targetView = lastProperty == null ? view : lastProperty.getView();

        // The id attribute is left out for views flagged as system-property views and for
        // embeddable or id-less entities.
        if (targetView != null && targetView.isSystemProperties()) {
            return suggestions;
        }

        if (DbMetadataService.hasNoId(targetEntity) || targetEntity.isEmbeddable()) {
            return suggestions;
        }

        // suggest id property
        Attribute idAttribute = DbMetadataService.getIdAttribute(targetEntity);
        // The id is offered only if it matches the prefix, labelled with its type's text.
        if (idAttribute != null && StringUtils.startsWith(idAttribute.getName(), lastSegment)) {
            suggestions.add(SuggestionFactory.createSuggestion(context, idAttribute.getName(), idAttribute.getType().toString(), offset, lastSegment));
        }

        return suggestions;
    }

    /**
     * Collects the reached view's properties, resolved against the project, followed by the
     * property's own sub-properties; null means the root view.
     */
    private List<View.Property> getCandidateProperties(@Nullable View.Property lastProperty) {
        View currentView = lastProperty == null ? view : lastProperty.getView();

        List<View.Property> result = new ArrayList<>();

        if (currentView != null) {
            result.addAll(currentView.getAllProperties(metaData));
        }
        if (lastProperty != null) {
            result.addAll(lastProperty.getSubProperties());
        }

        return result;
    }

    /**
     * At the root it looks the id up in the view first. If that fails and the id is an
     * entity-typed id attribute, it builds a property pointing at that entity's "_local" view, so
     * paths can continue through the id. Below the root it tries sub-properties first, then the
     * property's view.
     */
    private View.Property findProperty(View.Property from, String id) {
        if (from == null) {
            View.Property property = view.findProperty(id);
            if (property == null && view.getEntity() != null) {
                Attribute attribute = view.getEntity().findAttribute(id);

                if (attribute != null && attribute.isId() && attribute.getType() instanceof EntityModel) {
                    View.Property localView = new View.Property();
                    localView.setClass(true);
                    EntityModel propertyEntity = (EntityModel) attribute.getType();
                    localView.setEntity(propertyEntity);
                    localView.setName(id);
                    localView.setView(propertyEntity.findView("_local"));

                    return localView;
                }
            }
            return property;
        }

        View.Property property = from.findSubProperty(id);
        if (property == null && from.getView() != null) {
            return from.getView().findProperty(id);
        }
        return property;
    }

    /**
     * Type label for a suggestion: the entity's text form, or null when the property has no
     * entity.
     */
    @Nullable
    private String getEntityName(View.Property lastProperty) {
        EntityModel entity = lastProperty.getEntity();
        if (entity == null) {
            return null;
        }
        return entity.toString();
    }

}
