/*
 * Builds code-editor completions for a property field from an entity, an optional view and a path
 * prefix, all fixed at construction. Each getSuggestions call wraps the text and cursor position
 * in an AutoCompleteSupportImpl. It then hands that to one of two suggestion factories, chosen by
 * whether a view is set.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.autocomplete.ViewPropertySuggestionFactory;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.Suggestion;

/**
 * Suggests attribute paths of an entity in a property field's code editor. With no view, the
 * entity's attributes are suggested; with a view, the view's properties below the given path.
 */
public class PropertyAutocompleteSuggestionProvider extends StudioSuggester {

    private final Project project;
    private final Entity entity;
    private final View view;
    /**
     * Read only when a view is set, where it is appended to the factory's own prefix list.
     */
    private final List<String> prefixProperties;

    public PropertyAutocompleteSuggestionProvider(Project project, Entity entity, @Nullable View view,
                                                  List<String> prefixProperties) {
        this.project = project;
        this.entity = entity;
        this.view = view;
        this.prefixProperties = prefixProperties;
    }

    @Override
    public List<Suggestion> getSuggestions(String text, int cursorPosition) {
        // A null entity gives an empty list, and neither factory is consulted.
        if (entity == null)
            return Collections.emptyList();
        AutoCompleteSupportImpl autoCompleteSupport = new AutoCompleteSupportImpl(cursorPosition, text);
        if (view == null) {
            return AttributeSuggestionFactory.requestHint(text, cursorPosition, entity, autoCompleteSupport);
        }
        // A new factory is built on every call. The query position, view and prefix properties are
        // set on it before requestHint runs.
        ViewPropertySuggestionFactory suggestionFactory = new ViewPropertySuggestionFactory(project, text, view);
        suggestionFactory.setQueryPosition(cursorPosition);
        suggestionFactory.setView(view);
        suggestionFactory.getPrefixProperties().addAll(prefixProperties);
        return suggestionFactory.requestHint(autoCompleteSupport);
    }
}
