/*
 * Declares a per-project service for finding where a Java class is registered in the XML config
 * files held in a file index. The search methods return nothing; they pass each matching XML tag
 * or config file to the caller's Processor.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

/**
 * Interface for searching persistence classes from in-index XML-files
 *
 */
public interface EntityRegisterSearch {

    /**
     * Asks the project's service container for the implementation registered for this interface,
     * so callers never construct one themselves.
     */
    static EntityRegisterSearch getInstance(Project project) {
        return ServiceManager.getService(project, EntityRegisterSearch.class);
    }

    void findPersistenceRecords(PsiClass psiClass, GlobalSearchScope searchScope, Processor<XmlTag> processor);

    void findMetadataRecords(PsiClass psiClass, GlobalSearchScope searchScope, Processor<XmlTag> processor);

    void getAllConfigs(GlobalSearchScope searchScope, Processor<XmlFile> processor);

    boolean isRegistered(PsiClass classFqn, GlobalSearchScope searchScope);
}
