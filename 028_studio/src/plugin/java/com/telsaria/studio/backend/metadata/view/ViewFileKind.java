/*
 * Describes how view configuration files are found and read for FileChainServiceImpl. It gives the
 * two property names whose values list the view files, accepts only XML files whose root tag uses
 * the view namespace, and lists the file names that a file includes.
 */
package com.telsaria.studio.backend.metadata.view;

import com.telsaria.studio.backend.metadata.context.FileChainService.ConfigurationFileKind;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ViewFileKind implements ConfigurationFileKind {

    @Nullable
    @Override
    public String getConfigPropertyInWebXml() {
        // Name of a property that FileChainServiceImpl reads with getAppPropertyValue for each
        // application context.
        return "cuba.ViewsConfig.xml";
    }

    @Override
    public String getAppPropertyName() {
        // Name of the application property that FileChainServiceImpl resolves for each context, in
        // addition to the property above.
        return "cuba.viewsConfig";
    }

    @Override
    public boolean isAcceptable(XmlFile file) {
        final XmlTag rootTag = file.getRootTag();
        // A file with no root tag is never accepted.
        return rootTag != null && CubaViews.isViewNamespace(rootTag.getNamespace());
    }

    /**
     * Returns the file attribute of each direct include child of the root tag, in document order.
     * Include tags with no file attribute are skipped, and a file with no root tag gives an empty
     * list.
     */
    @Override
    public List<String> getIncludedFileNames(XmlFile file) {
        List<String> result = new ArrayList<>(5);

        final XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            return Collections.emptyList();
        }

        for (XmlTag include : rootTag.findSubTags(CubaViews.INCLUDE_TAG)) {
            String value = include.getAttributeValue(CubaViews.INCLUDE_FILE);
            if (value == null) {
                continue;
            }
            result.add(value);
        }

        return result;
    }
}
