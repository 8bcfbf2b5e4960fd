/*
 * Contract for designer parts that attach to a designer when activated and detach when
 * deactivated; by default, a failed activation just deactivates.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import org.jetbrains.annotations.NotNull;

public interface ScreenDesignerComponent {
    void activate(@NotNull ScreenLayoutDesigner designer);

    void deactivate();

    default void exceptionDuringActivating(Exception e) {
        deactivate();
    }
}
