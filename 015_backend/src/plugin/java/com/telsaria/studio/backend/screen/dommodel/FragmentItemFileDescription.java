/*
 * Registers the ScreenItem DOM model for XML files whose root tag is fragment in the fragment
 * schema namespace, so fragment descriptors get the same typed accessors as window screens.
 */
package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FragmentItemFileDescription extends DomFileDescription<ScreenItem> {

    public FragmentItemFileDescription() {
        super(ScreenItem.class, "fragment", "http://schemas.telsaria.com/cuba/screen/fragment.xsd");
    }

    /**
     * Beyond the root tag, acceptance rests on the same window-descriptor check the window
     * description uses.
     */
    @Override
    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        return CubaWindows.isWindowDescriptor(file);
    }
}
