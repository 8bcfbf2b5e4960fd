/*
 * Supplies code-editor suggestions by handing the editor text, caret position and the entity of
 * the owner's FTS item to SearchableSuggestionFactory.requestHint.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.SearchableSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;

import java.util.List;

import org.vaadin.aceeditor.Suggestion;

class EditorSuggester extends StudioSuggester {

    final FtsItemPropertiesPanel owner;

    EditorSuggester(FtsItemPropertiesPanel owner) {
        this.owner = owner;
    }

    public List<Suggestion> getSuggestions(String text, int pos) {
        // A fresh context is built on every request from the same position and text, so nothing
        // carries over between calls.
        AutoCompleteSupportImpl context = new AutoCompleteSupportImpl(pos, text);
        return SearchableSuggestionFactory.requestHint(text, pos, owner.ftsItem.getEntity(), context);
    }
}
