// Stand-in for org.vaadin.aceeditor.client.SuggesterState of the AceEditor Vaadin add-on (not
// served on Maven Central): shared state of the suggestion extension.
package org.vaadin.aceeditor.client;

import com.vaadin.shared.communication.SharedState;

public class SuggesterState extends SharedState {

    public boolean suggestOnDot = true;
}
