// Stand-in for org.vaadin.aceeditor.Suggester of the AceEditor Vaadin add-on (not served on Maven
// Central): the source of suggestions for an editor.
package org.vaadin.aceeditor;

import java.io.Serializable;
import java.util.List;

public interface Suggester extends Serializable {

    List<Suggestion> getSuggestions(String text, int cursor);

    String applySuggestion(Suggestion suggestion, String text, int cursor);
}
