// Stand-in for IntelliJ's com.intellij.ui.SpeedSearchComparator (not in kotlin-compiler): whether a typed
// pattern matches a text, as a substring (or only at the start), optionally ignoring case.
package com.intellij.ui;

import java.util.Collections;

import com.intellij.openapi.util.TextRange;

public class SpeedSearchComparator {
    private final boolean matchFromStart;
    private final boolean ignoreCase;

    public SpeedSearchComparator() {
        this(true);
    }

    public SpeedSearchComparator(boolean matchFromStart) {
        this(matchFromStart, true);
    }

    public SpeedSearchComparator(boolean matchFromStart, boolean ignoreCase) {
        this.matchFromStart = matchFromStart;
        this.ignoreCase = ignoreCase;
    }

    public Iterable<TextRange> matchingFragments(String pattern, String text) {
        if (pattern == null || text == null) {
            return null;
        }
        String p = ignoreCase ? pattern.toLowerCase() : pattern;
        String t = ignoreCase ? text.toLowerCase() : text;
        int index = matchFromStart ? (t.startsWith(p) ? 0 : -1) : t.indexOf(p);
        return index < 0 ? null : Collections.singletonList(new TextRange(index, index + p.length()));
    }
}
