/*
 * Suggests completions for the word before the cursor in a script-like query. A word without a dot
 * is matched against the two known variable names, "searchables" and "entity". For "searchables."
 * it offers known list method names. A dotted "entity" path is passed to
 * AttributeSuggestionFactory. produce builds the StudioSuggestion that the other factories in this
 * package also use, recording the part of the value still to be typed.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.common.model.Entity;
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
     * Entries include "()", so completing inserts the parentheses too.
     */
    private static final List<String> knownListMethods = Arrays.asList("add()", "addAll()", "each()", "clear()", "collect()", "contains()", "isEmpty()");

    private static final String SEARCHABLES = "searchables";
    private static final String ENTITY = "entity";

    public static List<Suggestion> requestHint(@Nonnull String query,
                                               int queryPosition,
                                               Entity owner,
                                               AutoCompleteSupport sender) {
        // Gets the word from HintProvider at the offset one before queryPosition.
        String lastWord = HintProvider.getLastWord(query, queryPosition - 1);
        int openIdx = lastWord.indexOf('(');
        // Inside an unclosed call, only the text after "(" is completed. For example,
        // "contains(entity.na" has "(" at 8 and no ")", so it becomes "entity.na". A "(" at index
        // 0 is left in place.
        if (openIdx > 0) {
            int closeIdx = lastWord.indexOf(')');
            if (openIdx > closeIdx && openIdx < lastWord.length()) {
                lastWord = lastWord.substring(openIdx + 1);
            }
        }
        if (!lastWord.contains(".")) {
            return findSuggestionByWord(lastWord, sender, queryPosition, owner);
        } else {
            return findSuggestionByPath(owner, lastWord, sender, queryPosition);
        }
    }

    private static List<Suggestion> findSuggestionByPath(Entity owner, String lastWord,
                                                         AutoCompleteSupport sender,
                                                         int queryPosition) {
        EntityPath path = EntityPath.parseEntityPath(lastWord);
        List<Suggestion> result = new ArrayList<>();
        // Method names are offered only for a direct "searchables.x"; a deeper path or another
        // variable gives an empty list.
        if (SEARCHABLES.equals(path.topEntityVariableName) && path.traversedFields.length == 0) {
            String methodName = path.lastEntityFieldPattern;
            for (String knownMethod : knownListMethods) {
                if (knownMethod.startsWith(methodName)) {
                    result.add(produce(sender, knownMethod, null, queryPosition, methodName));
                }
            }
        } else if (ENTITY.equals(path.topEntityVariableName)) {
            // The fields after "entity" are walked from the owner entity by the attribute factory.
            return AttributeSuggestionFactory.requestHint(path.traversedFields, path.lastEntityFieldPattern, queryPosition, owner, sender);
        }
        return result;
    }

    private static List<Suggestion> findSuggestionByWord(String lastWord,
                                                         AutoCompleteSupport sender,
                                                         int queryPosition,
                                                         Entity owner) {
        List<Suggestion> result = new ArrayList<>();
        // An empty word matches both names, because every string starts with "".
        if (SEARCHABLES.startsWith(lastWord)) {
            result.add(produce(sender, SEARCHABLES, "List<Entity>", queryPosition, lastWord));
        }
        if (ENTITY.startsWith(lastWord)) {
            result.add(produce(sender, ENTITY, owner.toString(), queryPosition, lastWord));
        }
        return result;
    }

    /**
     * The value is expected to start with the typed pattern, and callers filter by startsWith
     * first. The suffix is what remains to insert, and the replaced range runs back from the
     * cursor by the pattern's length. For example, value "name", pattern "na", cursor 10 and
     * description "String" give suffix "me", range 8 to 10 and the label "name (String)". A null
     * pattern inserts the whole value.
     */
    public static Suggestion produce(AutoCompleteSupport sender, String value, @Nullable String description,
                                     int senderCursorPosition, String lastEntityFieldPattern) {
        int prefixLength = lastEntityFieldPattern == null ? 0 : lastEntityFieldPattern.length();
        String valueSuffix = value.substring(prefixLength);
        String displayedValue;
        if (description == null) {
            displayedValue = value;
        } else {
            displayedValue = value + " (" + description + ")";
        }
        int startPosition = senderCursorPosition - prefixLength;
        return new StudioSuggestion(sender, displayedValue, value, valueSuffix, startPosition, senderCursorPosition);
    }
}
