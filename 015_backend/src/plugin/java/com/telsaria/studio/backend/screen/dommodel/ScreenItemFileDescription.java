/*
 * Registers the ScreenItem DOM model for XML files whose root tag is window in either of two
 * schema namespaces, provided the window-descriptor check also passes.
 */
package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenItemFileDescription extends DomFileDescription<ScreenItem> {

    public ScreenItemFileDescription() {
        // Both namespaces map to the same ScreenItem interface.
        super(ScreenItem.class, "window",
                "http://schemas.telsaria.com/cuba/screen/window.xsd",
                "http://schemas.telsaria.com/cuba/window.xsd");
    }

    @Override
    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        return CubaWindows.isWindowDescriptor(file);
    }
}
