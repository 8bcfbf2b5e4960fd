// Stand-in for IntelliJ's com.intellij.ui.components.fields.ExtendableTextComponent (not in
// kotlin-compiler): a text component with extensions, icons shown inside it that run an action when
// clicked.
package com.intellij.ui.components.fields;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public interface ExtendableTextComponent {
    interface Extension {
        Icon getIcon(boolean hovered);

        default Runnable getActionOnClick() {
            return null;
        }

        default String getTooltip() {
            return null;
        }
    }

    @NotNull
    List<Extension> getExtensions();

    void setExtensions(@NotNull List<? extends Extension> extensions);

    void addExtension(@NotNull Extension extension);

    void removeExtension(@NotNull Extension extension);
}
