// Stand-in for eu.maxschuster.vaadin.autocompletetextfield.AutocompleteSuggestionProvider of the
// AutocompleteTextField Vaadin add-on (not served on Maven Central): gives the suggestions for a
// typed term.
package eu.maxschuster.vaadin.autocompletetextfield;

import java.io.Serializable;
import java.util.Collection;

public interface AutocompleteSuggestionProvider extends Serializable {

    Collection<String> querySuggestions(String term);
}
