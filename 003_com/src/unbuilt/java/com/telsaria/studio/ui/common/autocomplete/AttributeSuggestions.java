/*
 * Suggests entity attribute names for a dotted path. The input is split on dots, and the part
 * before the last token is resolved from the root entity through PathResolver. Each attribute of
 * the resolved entity whose name starts with the last token becomes a suggestion built by
 * SuggestionFactory.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.common.util.PathResolver;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class AttributeSuggestions {
    public static List<Suggestion> suggest(String value, int position, Entity root, CompletionContext ctx) {
        if (StringUtils.isBlank(value)) {
            return suggestForPath(new String[0], "", position, root, ctx);
        } else {
            String[] tokens = value.split("\\.");
            // String.split drops a trailing empty piece, so the trailing dot is checked directly:
            // "owner." gives the prefix "" and lists every attribute of owner, while "owner.na"
            // gives "na".
            String last = value.endsWith(".") ? "" : tokens[tokens.length - 1];
            return suggestForPath(PathResolver.split(value, tokens), last, position, root, ctx);
        }
    }

    public static List<Suggestion> suggestForPath(String[] path, String last, int position, Entity root, CompletionContext ctx) {
        Entity target = PathResolver.resolve(root, path);
        // A path that cannot be resolved yields an empty, immutable list rather than an error.
        if (target == null) {
            return Collections.emptyList();
        }
        return attributeSuggestions(target, last, ctx, position);
    }

    private static List<Suggestion> attributeSuggestions(Entity target, String prefix, CompletionContext ctx, int position) {
        List<Suggestion> result = new ArrayList<>();
        for (EntityAttribute attribute : target.getAllAttributes()) {
            if (attribute.getName().startsWith(prefix)) {
                // The attribute type's string form becomes the bracketed hint in the display text.
                result.add(SuggestionFactory.createSuggestion(ctx, attribute.getName(), attribute.getType().toString(), position, prefix));
            }
        }
        return result;
    }
}
