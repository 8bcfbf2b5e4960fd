/*
 * Supplies autocompletion for a ReferencePackageField by passing the owner's workspace and
 * separator mode to PathSuggestions. Both are read on every call, so later setter changes apply.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.suggest.PathSuggestions;
import com.telsaria.studio.ui.common.suggest.SuggestionBase;
import com.telsaria.studio.ui.common.suggest.SuggestionRequest;

import java.util.Collections;
import java.util.List;

import org.vaadin.aceeditor.Suggestion;

class ReferenceSuggestionProvider extends SuggestionBase {

    final ReferencePackageField owner;

    ReferenceSuggestionProvider(ReferencePackageField owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Suggestion> getSuggestions(String text, int position) {
        // When no workspace is set yet, the result is an empty list instead of an error.
        if (owner.workspace == null) {
            return Collections.emptyList();
        }
        final SuggestionRequest request = new SuggestionRequest(position, text);
        return PathSuggestions.suggestPaths(owner.workspace, request, owner.suggestOnDot);
    }
}
