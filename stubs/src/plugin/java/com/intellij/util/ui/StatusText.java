// Stand-in for IntelliJ's com.intellij.util.ui.StatusText (not in kotlin-compiler): the text an empty
// list, table or tree shows. It keeps the appended fragments and their click listeners; its text is
// the fragments joined (getText), for the owner to paint.
package com.intellij.util.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.Nullable;

public class StatusText {
    public static final SimpleTextAttributes DEFAULT_ATTRIBUTES = SimpleTextAttributes.REGULAR_ATTRIBUTES;

    private final List<String> fragments = new ArrayList<>();
    private final List<String> secondary = new ArrayList<>();
    private final List<ActionListener> listeners = new ArrayList<>();

    public StatusText clear() {
        fragments.clear();
        secondary.clear();
        listeners.clear();
        return this;
    }

    public StatusText setText(String text) {
        clear();
        return appendText(text);
    }

    public StatusText appendText(String text) {
        return appendText(text, DEFAULT_ATTRIBUTES);
    }

    public StatusText appendText(String text, SimpleTextAttributes attrs) {
        return appendText(text, attrs, null);
    }

    public StatusText appendText(String text, SimpleTextAttributes attrs, @Nullable ActionListener listener) {
        fragments.add(text);
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public StatusText appendSecondaryText(String text, SimpleTextAttributes attrs, @Nullable ActionListener listener) {
        secondary.add(text);
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public String getText() {
        return String.join("", fragments);
    }

    public String getSecondaryText() {
        return String.join("", secondary);
    }

    /** The click listeners of the fragments, in order. */
    public List<ActionListener> getListeners() {
        return listeners;
    }
}
