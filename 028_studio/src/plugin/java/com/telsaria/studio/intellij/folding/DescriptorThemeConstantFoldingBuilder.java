package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.sd.ThemeConstantsFinder;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DescriptorThemeConstantFoldingBuilder extends DescriptorMessageFoldingBuilder {

    @Nullable
    @Override
    protected MessageSearchRes doSearch(Project project, XmlFile file, XmlAttributeValue attrValue, boolean useCache) {
        String constantPlace = attrValue.getValue();
        // Values without the prefix return before the cache is read or written, so they are never
        // cached.
        if (!constantPlace.startsWith("theme://")) {
            return null;
        }
        // The finder is fetched before the cache check, so even a cached hit obtains it.
        ThemeConstantsFinder themeConstantsFinder = ThemeConstantsFinder.getInstance(project);

        // try to use cached result
        if (useCache) {
            IProperty cached = attrValue.getUserData(CACHE);
            if (cached == NULL) {
                return null;
            }
            if (cached != null) {
                return new MessageSearchRes(cached, Collections.singleton(cached));
            }
        }

        IProperty constant = themeConstantsFinder.getThemeConstant(constantPlace);
        if (constant != null) {
            attrValue.putUserData(CACHE, constant);

            Set<Object> dependencies = new HashSet<>();
            dependencies.add(constant);

            return new MessageSearchRes(constant, dependencies);

        }
        // A failed lookup is cached as a miss, so placeholder requests skip the finder.
        attrValue.putUserData(CACHE, NULL);
        return null;
    }
}
