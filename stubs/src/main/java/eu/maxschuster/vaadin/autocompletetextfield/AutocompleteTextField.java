// Stand-in for eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField of the
// AutocompleteTextField Vaadin add-on (not served on Maven Central). Built on Vaadin's TextField so
// that it renders with the default widgetset; without the add-on's client code no suggestion list
// is shown in the browser, and the field works as a plain text field.
package eu.maxschuster.vaadin.autocompletetextfield;

import com.vaadin.ui.TextField;

public class AutocompleteTextField extends TextField {

    private int minChars;
    private AutocompleteSuggestionProvider suggestionProvider;

    public AutocompleteTextField() {
        super();
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setSuggestionProvider(AutocompleteSuggestionProvider suggestionProvider) {
        this.suggestionProvider = suggestionProvider;
    }

    public AutocompleteSuggestionProvider getSuggestionProvider() {
        return suggestionProvider;
    }
}
