/*
 * Immutable holder for one text comparison shown by DiffWindow: the two side names for the diff
 * header, old and new text, and an optional tab label. DiffWindow treats blank old text as fully
 * added and a null label as "Source".
 */
package com.telsaria.studio.ui.common;

import javax.annotation.Nullable;

public class DiffItem {

    private final String leftName;
    private final String rightName;
    private final String oldText;
    private final String newText;
    private final String label;

    public DiffItem(String leftName, String rightName, @Nullable String oldText, String newText, @Nullable String label) {
        this.leftName = leftName;
        this.rightName = rightName;
        this.oldText = oldText;
        this.newText = newText;
        this.label = label;
    }

    public String getLeftName() {
        return leftName;
    }

    public String getRightName() {
        return rightName;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getOldText() {
        return oldText;
    }

    public String getNewText() {
        return newText;
    }
}
