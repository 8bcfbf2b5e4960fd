/*
 * Gives each project one service that returns an enum class's values, found by the EnumParser that
 * LanguageServiceManager picks for that class and handed through MetadataUtil.raPsiCached.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.enumd.EnumParser;
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.List;

public class EnumCacheProvider {

    /**
     * Returns the project-level instance from the service manager; the class keeps no state of its
     * own.
     */
    public static EnumCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, EnumCacheProvider.class);
    }

    public List<Enum.Value> getValues(PsiClass psiClass) {
        return MetadataUtil.raPsiCached(psiClass, () -> {
            // The parser is looked up for this particular psiClass, not once for the whole
            // project.
            EnumParser parser = LanguageServiceManager.getService(psiClass, EnumParser.class);
            assert parser != null;
            return parser.getValues(psiClass);
        });
    }
}
