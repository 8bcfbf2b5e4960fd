/*
 * Converts a file reference string in XML model values to the root element of a screen
 * configuration file, and back. fromString finds the file by path through SearchHelper within the
 * conversion context's search scope. It then asks DomManager for that file's model, typed as
 * ScreenConfigRootElement. toString goes from an element to the file that holds its XML.
 */
package com.telsaria.studio.backend.screen.dommodel.resolver;

import com.telsaria.studio.backend.screen.dommodel.ScreenConfigRootElement;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.Nullable;

public class ScreenConfigResolver extends Converter<ScreenConfigRootElement> {

    @Nullable
    @Override
    public ScreenConfigRootElement fromString(@Nullable String path, ConvertContext context) {
        Project project = context.getProject();
        // Each step that finds nothing yields null rather than an exception, so a path that cannot
        // be resolved just leaves the value unresolved.
        XmlFile file = SearchHelper.getInstance(project)
                .findFile(path, XmlFile.class, context.getSearchScope());
        if (file == null) {
            return null;
        }

        // Null here means the file exists but is not recognised as a screen configuration model.
        DomFileElement<ScreenConfigRootElement> fileElement = DomManager.getDomManager(project)
                .getFileElement(file, ScreenConfigRootElement.class);
        if (fileElement == null) {
            return null;
        }

        return fileElement.getRootElement();
    }

    @Nullable
    @Override
    public String toString(@Nullable ScreenConfigRootElement element, ConvertContext context) {
        if (element == null) {
            return null;
        }

        XmlElement xmlElement = element.getXmlElement();
        if (xmlElement == null) {
            return null;
        }

        return xmlElement.getContainingFile().toString();
    }
}
