// Stand-in for IntelliJ's com.intellij.util.Urls (not in kotlin-compiler): makes a Url of already encoded text.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class Urls {
    private Urls() {
    }

    @NotNull
    public static Url newFromEncoded(@NotNull String url) {
        // Any text is accepted unparsed, trimmed only, while IntelliJ parses it into scheme,
        // authority and path.
        String text = url.trim();
        return new Url() {
            @NotNull
            @Override
            public String toExternalForm() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Url && text.equals(((Url) o).toExternalForm());
            }

            @Override
            public int hashCode() {
                return text.hashCode();
            }
        };
    }
}
