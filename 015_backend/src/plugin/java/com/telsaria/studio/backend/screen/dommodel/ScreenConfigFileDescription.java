package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.intellij.metadata.screen.CubaScreens;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps root tag "screen-config" of a screens config onto ScreenConfigRootElement, which ScreenConfig and
 * ScreenConfigResolver look up through the DOM manager.
 */
public class ScreenConfigFileDescription extends DomFileDescription<ScreenConfigRootElement> {

    public ScreenConfigFileDescription() {
        super(ScreenConfigRootElement.class, "screen-config");
    }

    @Override
    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        return CubaScreens.isScreensFile(file);
    }
}
