// Stand-in for IntelliJ's com.intellij.lang.annotation.HighlightSeverity (not in kotlin-compiler): how severe an annotation is.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

/**
 * Only WARNING and ERROR exist here; IntelliJ also defines INFORMATION, WEAK_WARNING and others.
 */
public class HighlightSeverity implements Comparable<HighlightSeverity> {
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;
    public final int myVal;

    public HighlightSeverity(@NotNull String name, int val) {
        myName = name;
        myVal = val;
    }

    @NotNull
    public String getName() {
        return myName;
    }

    @Override
    public int compareTo(@NotNull HighlightSeverity other) {
        return Integer.compare(myVal, other.myVal);
    }

    @Override
    public String toString() {
        return myName;
    }
}
