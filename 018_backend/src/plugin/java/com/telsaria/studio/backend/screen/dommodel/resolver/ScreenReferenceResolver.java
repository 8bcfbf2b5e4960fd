/*
 * Converts a file reference string in XML model values to the root ScreenItem of the XML file it
 * names, and back. fromString finds the file by path through SearchHelper within the context's
 * search scope, then takes DomManager's ScreenItem model for it. toString returns the string form
 * of the file holding an item's XML.
 */
package com.telsaria.studio.backend.screen.dommodel.resolver;

import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.Nullable;

public class ScreenReferenceResolver extends Converter<ScreenItem> {

    @Nullable
    @Override
    public ScreenItem fromString(@Nullable String path, ConvertContext context) {
        Project project = context.getProject();
        XmlFile file = SearchHelper.getInstance(project)
                .findFile(path, XmlFile.class, context.getSearchScope());
        if (file == null) {
            return null;
        }

        // A file found by path but not mapped as a ScreenItem model gives null here, as does a
        // missing file above.
        DomFileElement<ScreenItem> fileElement = DomManager.getDomManager(project)
                .getFileElement(file, ScreenItem.class);
        if (fileElement == null) {
            return null;
        }

        return fileElement.getRootElement();
    }

    @Nullable
    @Override
    public String toString(@Nullable ScreenItem item, ConvertContext context) {
        if (item == null) {
            return null;
        }

        XmlElement xmlElement = item.getXmlElement();
        // An item with no backing XML, such as one not yet written to a file, gives null.
        if (xmlElement == null) {
            return null;
        }

        return xmlElement.getContainingFile().toString();
    }
}
