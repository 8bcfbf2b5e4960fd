/*
 * Builds completion proposals for a small expression language with two roots, searchables and
 * entity. suggest takes the expression at the cursor and steps past an unclosed call bracket. It
 * then either completes a root name or, after a dot, completes collection method names for
 * searchables or hands entity paths to AttributeSuggestions. createSuggestion is the shared
 * factory that the other suggesters in the package also call.
 */
package com.telsaria.studio.ui.common.suggest;

import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.ui.common.suggest.text.PathTextUtils;
import com.telsaria.studio.ui.common.suggest.property.ExpressionParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.vaadin.aceeditor.Suggestion;

public class SuggestionBuilder {

    private static final List<String> COLLECTION_METHODS = Arrays.asList(
            "add()", "addAll()", "each()", "clear()",
            "collect()",
            "contains()", "isEmpty()"
    );

    private static final String SEARCHABLES = "searchables";
    private static final String ENTITY = "entity";

    public static List<Suggestion> suggest(@Nonnull String value, int column, Config meta, PropertyTree tree) {
        String expr = PathTextUtils.expressionAt(value, column - 1);
        // continue after an unclosed opening bracket of a call
        int methodStart = expr.indexOf('(');
        // For "searchables.contains(entity.na" the '(' lies after indexOf(')'), which is -1, so
        // "entity.na" is completed on its own.
        if (methodStart > 0 && methodStart > expr.indexOf(')') && methodStart < expr.length()) {
            expr = expr.substring(methodStart + 1);
        }

        if (!expr.contains(".")) {
            return suggestRoots(expr, tree, column, meta);
        }

        return suggestMembers(meta, expr, tree, column);
    }

    private static List<Suggestion> suggestMembers(Config meta, String expr, PropertyTree tree, int column) {
        ExpressionParts expressionParts = ExpressionParts.parse(expr);

        List<Suggestion> result = new ArrayList<>();
        // Only a bare "searchables." receives method names; a longer path under searchables gets
        // an empty list.
        if (SEARCHABLES.equals(expressionParts.root) && expressionParts.path.length == 0) {
            String start = expressionParts.start;
            for (String method : COLLECTION_METHODS) {
                if (method.startsWith(start)) {
                    result.add(createSuggestion(tree, method, null, column, start));
                }
            }
        } else if (ENTITY.equals(expressionParts.root)) {
            // The entity root's path is resolved against meta, so "entity.customer.na" completes
            // attributes of the customer attribute's class.
            return AttributeSuggestions.suggestAttributes(expressionParts.path, expressionParts.start, column, meta, tree);
        }
        return result;
    }

    private static List<Suggestion> suggestRoots(String start, PropertyTree tree, int startPos, Config meta) {
        List<Suggestion> result = new ArrayList<>();
        // An empty start matches both roots, so both are listed.
        if (SEARCHABLES.startsWith(start)) {
            result.add(createSuggestion(tree, SEARCHABLES, "List<Entity>", startPos, start));
        }
        if (ENTITY.startsWith(start)) {
            result.add(createSuggestion(tree, ENTITY, meta.toString(), startPos, start));
        }
        return result;
    }

    public static Suggestion createSuggestion(PropertyTree tree, String proposal, @Nullable String description, int startPos, String start) {
        // Every caller here filters by startsWith, so start is a prefix of proposal. With proposal
        // "entity", start "en" and startPos 10, comp is "tity" and the range passed is 8 to 10,
        // covering the typed part.
        int lstLength = start == null ? 0 : start.length();
        String comp = proposal.substring(lstLength);
        // With no description the label is just the proposal, otherwise "name (description)".
        if (description == null) {
            description = proposal;
        } else {
            description = proposal + " (" + description + ")";
        }
        return new SuggestionImpl(tree, description, proposal, comp, startPos - lstLength, startPos);
    }
}
