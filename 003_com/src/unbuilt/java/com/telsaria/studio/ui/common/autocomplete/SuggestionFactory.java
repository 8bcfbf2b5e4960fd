/*
 * Builds completion suggestions for a small expression language with the roots searchables and
 * entity. It also supplies the createSuggestion helper that the other suggesters share. Text
 * before the caret is narrowed to what follows an opening parenthesis. Text without a dot is
 * matched against the root names, while dotted text is parsed into a root, a path and a last
 * token. After searchables with no path, fixed collection method names are offered; after entity,
 * attribute lookup is delegated to AttributeSuggestions.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.autocomplete.engine.SuggestionSource;
import com.telsaria.studio.ui.common.autocomplete.jpql.ParsedExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.vaadin.aceeditor.Suggestion;

public class SuggestionFactory {

    /**
     * The names include "()", so choosing one inserts the parentheses too.
     */
    private final static List<String> COLLECTION_METHODS = Arrays.asList("add()", "addAll()", "each()", "clear()", "collect()", "contains()", "isEmpty()");

    private static final String SEARCHABLES = "searchables";
    private static final String ENTITY = "entity";

    public static List<Suggestion> suggest(@Nonnull String value, int position, Entity root, CompletionContext ctx) {
        // Works on the text that SuggestionSource.textBefore returns for the index just before the
        // caret.
        String text = SuggestionSource.textBefore(value, position - 1);
        int i = text.indexOf('(');
        // Only the first "(" and the first ")" are compared. In "each(ent", i is 4 and there is no
        // ")", so the text becomes "ent". A "(" at index 0 does not narrow the text.
        if (i > 0 && i > text.indexOf(')')) {
            if (i < text.length())
                text = text.substring(i + 1);
        }
        List<Suggestion> result;
        if (!text.contains(".")) {
            result = suggestRoots(text, ctx, position, root);
        } else {
            result = suggestForExpression(root, text, ctx, position);
        }
        return result;
    }

    private static List<Suggestion> suggestForExpression(Entity root, String text, CompletionContext ref, int position) {
        ParsedExpression expression = ParsedExpression.parse(text);
        List<Suggestion> result = new ArrayList<>();
        // A searchables root followed by a path, such as "searchables.a.b", and any unknown root
        // both return the empty list.
        if (SEARCHABLES.equals(expression.root) && expression.path.length == 0) {
            String lastToken = expression.last;
            for (String list : COLLECTION_METHODS) {
                if (list.startsWith(lastToken)) {
                    result.add(createSuggestion(ref, list, null, position, lastToken));
                }
            }
        } else if (ENTITY.equals(expression.root)) {
            return AttributeSuggestions.suggestForPath(expression.path, expression.last, position, root, ref);
        }

        return result;
    }

    private static List<Suggestion> suggestRoots(String text, CompletionContext ref, int position, Entity entity) {
        List<Suggestion> roots = new ArrayList<>();
        if (SEARCHABLES.startsWith(text)) {
            roots.add(createSuggestion(ref, SEARCHABLES, "List<Entity>", position, text));
        }
        if (ENTITY.startsWith(text)) {
            // The entity's string form is shown as the type hint.
            roots.add(createSuggestion(ref, ENTITY, entity.toString(), position, text));
        }
        return roots;
    }

    /**
     * Example: replacement "entity", start "en" and position 12 insert "tity" and cover offsets 10
     * to 12. A null start counts as nothing typed, so the whole replacement is inserted.
     */
    public static Suggestion createSuggestion(CompletionContext ctx, String replacement, @Nullable String type, int position, String start) {
        int startLength = start == null ? 0 : start.length();
        String suffix = replacement.substring(startLength);
        String displayText = type == null ? replacement : (replacement + " (" + type + ")");
        return new CompletionSuggestion(ctx, displayText, replacement, suffix, position - startLength, position);
    }

}
