// Stand-in for eu.maxschuster.vaadin.autocompletetextfield.provider.CollectionSuggestionProvider of
// the AutocompleteTextField Vaadin add-on (not served on Maven Central): suggests the strings of a
// collection that begin with (or contain) the typed term.
package eu.maxschuster.vaadin.autocompletetextfield.provider;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteSuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionSuggestionProvider implements AutocompleteSuggestionProvider {

    private final Collection<String> values;
    private final MatchMode matchMode;
    private final boolean ignoreCase;

    public CollectionSuggestionProvider(Collection<String> values, MatchMode matchMode, boolean ignoreCase) {
        this.values = values;
        this.matchMode = matchMode;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public Collection<String> querySuggestions(String term) {
        String t = term == null ? "" : (ignoreCase ? term.toLowerCase() : term);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String v = ignoreCase ? value.toLowerCase() : value;
            if (matchMode == MatchMode.BEGINS ? v.startsWith(t) : v.contains(t)) {
                result.add(value);
            }
        }
        return result;
    }
}
