// Stand-in for eu.maxschuster.vaadin.autocompletetextfield.provider.MatchMode of the
// AutocompleteTextField Vaadin add-on (not served on Maven Central): how a suggestion matches the
// typed term.
package eu.maxschuster.vaadin.autocompletetextfield.provider;

public enum MatchMode {
    BEGINS, CONTAINS
}
