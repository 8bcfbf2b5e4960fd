/*
 * Autocomplete for scripts that see two variables: "searchables", a list of entities, and
 * "entity", the base entity. The code takes the last word before the cursor and drops anything up
 * to an opening parenthesis. A plain word is matched against the variable names. "searchables."
 * gets list method names, and "entity." paths go to AttributeSuggestionFactory. produce builds
 * each suggestion, working out the suffix to insert and the range it covers.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.ui.common.autocomplete.impl.HintProvider;
import com.telsaria.studio.ui.common.autocomplete.jpql.EntityPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.vaadin.aceeditor.Suggestion;

public class SearchableSuggestionFactory {

    /**
     * The names include "()", so accepting one inserts the parentheses too.
     */
    private static final List<String> knownListMethods = Arrays.asList(
            "add()", "addAll()", "each()", "clear()", "collect()", "contains()", "isEmpty()"
    );
    private static final String SEARCHABLES = "searchables";
    private static final String ENTITY = "entity";


    public static List<Suggestion> requestHint(@Nonnull String text,
                                               int cursorPosition,
                                               Entity baseEntity,
                                               AutoCompleteSupport source) {

        String searchableClosurePattern = HintProvider.getLastWord(text, cursorPosition - 1);
        int parenthesisIdx = searchableClosurePattern.indexOf('(');
        // The prefix is stripped only when the first '(' comes after position 0 and after any ')'.
        // For example, "each(ent" becomes "ent".
        if (parenthesisIdx > 0
                && parenthesisIdx > searchableClosurePattern.indexOf(')')
                && parenthesisIdx < searchableClosurePattern.length())
        {
            searchableClosurePattern = searchableClosurePattern.substring(parenthesisIdx + 1);
        }

        if (!searchableClosurePattern.contains(".")) {
            return findSuggestionByWord(searchableClosurePattern, source, cursorPosition, baseEntity);
        } else {
            return findSuggestionByPath(baseEntity, searchableClosurePattern, source, cursorPosition);
        }
    }

    private static List<Suggestion> findSuggestionByPath(Entity baseEntity,
                                                         String searchableClosurePattern,
                                                         AutoCompleteSupport source,
                                                         int cursorPosition) {
        EntityPath entityPath = EntityPath.parseEntityPath(searchableClosurePattern);

        List<Suggestion> searchableSuggestions = new ArrayList<>();
        // Only a direct "searchables.x" gets list methods. "searchables.co" offers "collect()" and
        // "contains()", and any other variable gives an empty list.
        if (SEARCHABLES.equals(entityPath.topEntityVariableName) && entityPath.traversedFields.length == 0) {
            String methodPattern = entityPath.lastEntityFieldPattern;
            for (String knownListMethod : knownListMethods) {
                if (knownListMethod.startsWith(methodPattern)) {
                    searchableSuggestions.add(produce(source, knownListMethod, null, cursorPosition, methodPattern));
                }
            }
        } else if (ENTITY.equals(entityPath.topEntityVariableName)) {
            return AttributeSuggestionFactory.requestHint(
                    entityPath.traversedFields, entityPath.lastEntityFieldPattern, cursorPosition, baseEntity, source
            );
        }
        return searchableSuggestions;
    }

    /**
     * If there isn't ".", then it can be only the name of searchables or entity
     */
    private static List<Suggestion> findSuggestionByWord(String searchableClosurePattern,
                                                         AutoCompleteSupport source,
                                                         int cursorPosition,
                                                         Entity baseEntity)
    {
        List<Suggestion> searchableSuggestions = new ArrayList<>();
        // Both names are checked, so an empty pattern offers both. "e" offers only "entity", whose
        // description needs baseEntity to be non-null.
        if (SEARCHABLES.startsWith(searchableClosurePattern)) {
            searchableSuggestions.add(produce(source, SEARCHABLES, "List<Entity>",
                    cursorPosition, searchableClosurePattern));
        }

        if (ENTITY.startsWith(searchableClosurePattern)) {
            searchableSuggestions.add(produce(source, ENTITY, baseEntity.toString(),
                    cursorPosition, searchableClosurePattern));
        }
        return searchableSuggestions;

    }

    public static Suggestion produce(AutoCompleteSupport source,
                                     String suggestionText,
                                     @Nullable String description,
                                     int cursorPosition,
                                     String alreadyWritten)
    {
        // alreadyWritten is the typed part, the suffix is the rest, and the range ends at the
        // cursor, one prefix length back from it. "contains()" with "co" at cursor 20 gives the
        // suffix "ntains()" and the range 18 to 20. Callers only pass suggestions that start with
        // alreadyWritten, which keeps substring in bounds.
        int suffixStart = alreadyWritten == null ? 0 : alreadyWritten.length();
        String suffix = suggestionText.substring(suffixStart);
        // Without a description the label is just the name. Otherwise it reads "name
        // (description)".
        String shownText = description == null ? suggestionText : suggestionText + " (" + description + ")";
        return new StudioSuggestion(source, shownText, suggestionText, suffix,
                cursorPosition - suffixStart, cursorPosition);
    }

}
