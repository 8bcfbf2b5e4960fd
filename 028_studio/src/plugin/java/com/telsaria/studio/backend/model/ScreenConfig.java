/*
 * Wraps a screen registry XML file as a model object, cached per file so repeated getInstance
 * calls share one instance until the file changes. getRoot resolves the file's DOM root through
 * the DomManager. registerScreen appends a new screen entry with the given id and descriptor path
 * to that root, and returns null when the file has no such DOM root.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigRootElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.util.MetadataUtil.ra;

/**
 * Manages Screens
 */
public class ScreenConfig extends CubaConfigImpl {

    private ScreenConfig(XmlFile screenXmlFile) {
        super(screenXmlFile);
    }

    public static ScreenConfig getInstance(XmlFile xmlFile) {
        // The provider's only dependency is xmlFile itself, so the cached instance is dropped and
        // rebuilt whenever that file is modified.
        return CachedValuesManager.getCachedValue(xmlFile,
                () -> CachedValueProvider.Result.create(new ScreenConfig(xmlFile), xmlFile));
    }

    @Nullable
    public ScreenConfigRootElement getRoot() {
        return ra(() -> {
            XmlFile file = getDocument();
            DomFileElement<ScreenConfigRootElement> fileElement = DomManager.getDomManager(file.getProject())
                    .getFileElement(file, ScreenConfigRootElement.class);
            if (fileElement == null) {
                return null;
            }
            return fileElement.getRootElement();
        });
    }

    /**
     * Changes the XML through DOM, which the IntelliJ platform only permits inside a write action;
     * the new entry is added to the root and both its id and screen attributes are set.
     */
    public ScreenConfigItem registerScreen(String screenId, String screenXmlDescriptorPath) {
        ScreenConfigRootElement root = getRoot();
        if (root == null) {
            return null;
        }

        ScreenConfigItem screenConfigItem = root.addScreen();
        screenConfigItem.getId().setValue(screenId);
        screenConfigItem.getScreen().setStringValue(screenXmlDescriptorPath);

        return screenConfigItem;
    }
}
