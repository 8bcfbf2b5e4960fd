// Stand-in for IntelliJ's com.intellij.ui.speedSearch.SpeedSearchUtil (not in kotlin-compiler): appends the
// code's text to a coloured renderer in the given attributes (matches are not highlighted).
package com.intellij.ui.speedSearch;

import javax.swing.JComponent;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SpeedSearchUtil {
    public static void appendFragmentsForSpeedSearch(@NotNull JComponent speedSearchEnabledComponent,
                                                     @NotNull String text, @NotNull SimpleTextAttributes attributes,
                                                     boolean selected, @NotNull SimpleColoredComponent simpleColoredComponent) {
        simpleColoredComponent.append(text, attributes);
    }
}
