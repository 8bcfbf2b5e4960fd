/*
 * Produces JPQL completion suggestions. The query text and caret are handed to a SuggestionSource
 * built on a new parser context for each call, and each returned item is turned into a
 * CompletionSuggestion. The engine reports the prefix already typed, and the prefix length decides
 * which part of each name is inserted and where the replaced span begins. Syntax, parse-rule and
 * argument errors are logged at trace level and yield an empty list, while a RecognitionException
 * is rethrown wrapped in a RuntimeException.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.ui.common.autocomplete.engine.SuggestionRequest;
import com.telsaria.studio.ui.common.autocomplete.engine.SuggestionResult;
import com.telsaria.studio.ui.common.autocomplete.engine.SuggestionItem;
import com.telsaria.studio.ui.common.autocomplete.engine.SuggestionSource;
import com.telsaria.studio.ui.common.autocomplete.jpql.JpqlContext;
import com.telsaria.studio.ui.common.autocomplete.jpql.JpqlParserFactory;
import com.telsaria.studio.ui.common.autocomplete.jpql.JpqlSyntaxException;
import com.telsaria.studio.ui.common.autocomplete.jpql.results.ParseRuleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.Suggestion;

public class JpqlSuggester {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private JpqlParserFactory parserFactory;

    public JpqlSuggester(JpqlParserFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    /**
     * Example: replacement "name", start 2 and position 10 insert "me" and cover offsets 8 to 10.
     * A null type shows the bare name.
     */
    public CompletionSuggestion createSuggestion(CompletionContext ctx, String replacement, String type, int position, int start) {
        String suffix = replacement.substring(start);
        String displayText = type == null ? replacement : (replacement + " (" + type + ")");
        return new CompletionSuggestion(ctx, displayText, replacement, suffix, position - start, position);
    }

    public List<Suggestion> suggest(String value, int position, Map<String, Object> args) {
        JpqlContext context = parserFactory.createContext();
        SuggestionSource source = new SuggestionSource(context);
        try {
            SuggestionRequest req = new SuggestionRequest();
            req.setText(value);
            // The engine receives the index of the character before the caret, so a caret at 0
            // becomes -1.
            req.setPosition(position - 1);
            req.setParameters(args);
            SuggestionResult res = source.suggest(req);
            String prefix = res.getPrefix();
            List<SuggestionItem> items = res.getItems();
            List<Suggestion> result = new ArrayList<>();
            // The context holds the full query text, so the suggestion offsets are clamped to its
            // length.
            CompletionContext ctx = new SimpleCompletionContext(position, value);
            for (SuggestionItem item : items) {
                // A null prefix counts as nothing typed, so the whole name is inserted at the
                // caret.
                result.add(createSuggestion(ctx, item.getName(), item.getType(), position, prefix == null ? 0 : prefix.length()));
            }
            return result;
        } catch (JpqlSyntaxException | ParseRuleException | IllegalArgumentException e) {
            // Failures from incomplete or invalid input while typing produce no suggestions
            // instead of propagating.
            logger.trace(e.getMessage());
            return new ArrayList<>();
        } catch (RecognitionException e) {
            throw new RuntimeException(e);
        }
    }

}
