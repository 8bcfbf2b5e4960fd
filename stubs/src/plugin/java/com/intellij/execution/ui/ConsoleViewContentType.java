// Stand-in for IntelliJ's com.intellij.execution.ui.ConsoleViewContentType (not in kotlin-compiler):
// a kind of console text and the attributes it is shown with (the core's TextAttributes
// hold no settable style, so the plain ones).
package com.intellij.execution.ui;

import com.intellij.openapi.editor.markup.TextAttributes;

import org.jetbrains.annotations.NotNull;

public class ConsoleViewContentType {
    public static final ConsoleViewContentType USER_INPUT =
            new ConsoleViewContentType("CONSOLE_USER_INPUT", new TextAttributes());

    private final String name;
    private final TextAttributes attributes;

    public ConsoleViewContentType(@NotNull String name, TextAttributes attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return name;
    }
}
