/*
 * Callbacks an editor uses to finish editing, either committing a possibly null value or
 * cancelling.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdEditingListener {

    void stopEditing(@NotNull SdComponentEditor editor, @Nullable Object newValue);

    void cancelEditing(@NotNull SdComponentEditor editor);
}
