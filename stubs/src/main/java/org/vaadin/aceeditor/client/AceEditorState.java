// Stand-in for org.vaadin.aceeditor.client.AceEditorState of the AceEditor Vaadin add-on (not
// served on Maven Central). The stand-in editor is a TextArea, so its state is a TextAreaState.
package org.vaadin.aceeditor.client;

import com.vaadin.shared.ui.textarea.TextAreaState;

public class AceEditorState extends TextAreaState {
}
