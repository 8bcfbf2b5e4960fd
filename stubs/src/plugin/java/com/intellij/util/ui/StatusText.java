// Stand-in for IntelliJ's com.intellij.util.ui.StatusText (not in kotlin-compiler): the text an empty
// table, tree or list shows, made of the fragments the code sets and appends (links' listeners are kept
// with them).
package com.intellij.util.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import com.intellij.ui.SimpleTextAttributes;

public class StatusText {
    public static final SimpleTextAttributes DEFAULT_ATTRIBUTES = SimpleTextAttributes.GRAYED_ATTRIBUTES;

    private final StringBuilder text = new StringBuilder();
    private final StringBuilder secondaryText = new StringBuilder();
    private final List<ActionListener> listeners = new ArrayList<>();

    public StatusText setText(String text) {
        clear();
        return appendText(text);
    }

    public StatusText appendText(String text) {
        return appendText(text, DEFAULT_ATTRIBUTES);
    }

    public StatusText appendText(String text, SimpleTextAttributes attributes) {
        return appendText(text, attributes, null);
    }

    public StatusText appendText(String text, SimpleTextAttributes attributes, ActionListener listener) {
        this.text.append(text == null ? "" : text);
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public StatusText appendSecondaryText(String text, SimpleTextAttributes attributes, ActionListener listener) {
        secondaryText.append(text == null ? "" : text);
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public StatusText clear() {
        text.setLength(0);
        secondaryText.setLength(0);
        listeners.clear();
        return this;
    }

    public String getText() {
        return text.toString();
    }

    public String getSecondaryText() {
        return secondaryText.toString();
    }
}
