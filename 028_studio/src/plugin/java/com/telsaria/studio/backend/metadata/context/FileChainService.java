/*
 * Declares a project-level service, obtained through the platform service manager, that builds a
 * FileChainContext for one kind of configuration file. The kind tells how to recognise its files,
 * which web.xml parameter and app property name them, and which files each one includes.
 */
package com.telsaria.studio.backend.metadata.context;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Gathers the ordering relations between configuration files of a given kind.
 */
public abstract class FileChainService {
    public static FileChainService getInstance(Project project) {
        return ServiceManager.getService(project, FileChainService.class);
    }

    public abstract FileChainContext gatherChainContext(ConfigurationFileKind fileKind);

    public interface ConfigurationFileKind {
        @Nullable
        String getConfigPropertyInWebXml();

        String getAppPropertyName();

        boolean isAcceptable(XmlFile xmlFile);

        List<String> getIncludedFileNames(XmlFile xmlFile);
    }
}
