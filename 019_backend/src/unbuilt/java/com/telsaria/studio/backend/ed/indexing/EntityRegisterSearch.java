/*
 * Project-level service contract for locating entity classes in persistence and metadata XML
 * descriptors, with matches streamed to processors.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

public interface EntityRegisterSearch {
    /**
     * Resolves the implementation registered for the project through ServiceManager.
     */
    static EntityRegisterSearch getInstance(Project project) {
        return ServiceManager.getService(project, EntityRegisterSearch.class);
    }

    void findPersistenceRecords(PsiClass classFqn, GlobalSearchScope searchScope, Processor<XmlTag> processor);

    void findMetadataRecords(PsiClass classFqn, GlobalSearchScope searchScope, Processor<XmlTag> processor);

    void getAllConfigs(GlobalSearchScope searchScope, Processor<XmlFile> processor);

    /**
     * True when the class appears in either kind of descriptor within the scope.
     */
    boolean isRegistered(PsiClass classFqn, GlobalSearchScope searchScope);
}
