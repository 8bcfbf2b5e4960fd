// Stand-in for IntelliJ's com.intellij.util.ui.StatusText (not in kotlin-compiler): the text an empty
// list, table or tree shows: the appended fragments joined (getText), for the owner to paint. The
// fragments' click listeners are not kept (the plain owners have no links).
package com.intellij.util.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.Nullable;

public class StatusText {
    public static final SimpleTextAttributes DEFAULT_ATTRIBUTES = SimpleTextAttributes.REGULAR_ATTRIBUTES;

    private final List<String> fragments = new ArrayList<>();
    private final SimpleColoredComponent secondaryComponent = new SimpleColoredComponent();

    public StatusText clear() {
        fragments.clear();
        secondaryComponent.clear();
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
        fragments.add(text);
        return this;
    }

    public StatusText appendSecondaryText(String text, SimpleTextAttributes attrs, @Nullable ActionListener listener) {
        fragments.add(fragments.isEmpty() ? text : " " + text);
        secondaryComponent.append(text, attrs);
        return this;
    }

    /** The secondary (second line) text appended so far. */
    public SimpleColoredComponent getSecondaryComponent() {
        return secondaryComponent;
    }

    public String getText() {
        return String.join("", fragments);
    }
}
