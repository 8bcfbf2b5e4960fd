/*
 * Callbacks an editor uses to report an edit's outcome: commit a new value, cancel, or stop
 * without committing.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdEditingListener {

    void stopEditing(@NotNull SdComponentEditor editor, @Nullable Object newValue);

    void cancelEditing(@NotNull SdComponentEditor editor);

    void stopCellEditingWithoutCommit();

}
