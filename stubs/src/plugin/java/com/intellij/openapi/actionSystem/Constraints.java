// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Constraints (not in kotlin-compiler): where DefaultActionGroup.add puts an action.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public class Constraints {
    public static final Constraints FIRST = new Constraints(Anchor.FIRST, null);
    public static final Constraints LAST = new Constraints(Anchor.LAST, null);

    public Anchor myAnchor;
    public String myRelativeToActionId;

    public Constraints(@NotNull Anchor anchor, String relativeToActionId) {
        myAnchor = anchor;
        myRelativeToActionId = relativeToActionId;
    }
}
