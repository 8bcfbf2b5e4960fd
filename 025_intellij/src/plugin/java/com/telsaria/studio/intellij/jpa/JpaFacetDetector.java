/*
 * Detects XML files whose root tag is persistence and proposes JPA facets for them. For projects
 * that pass StudioProject.isCubaProjectParsed it proposes one facet for the main module of each
 * entry in a fixed list of CubaModule values, each set to use CubaEclipseLinkProvider by default.
 * It does so only when the listener class can be resolved and no module has a JPA facet yet. Other
 * projects get the platform's standard detection.
 */
package com.telsaria.studio.intellij.jpa;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetModel;
import com.intellij.facet.FacetType;
import com.intellij.framework.detection.DetectedFrameworkDescription;
import com.intellij.framework.detection.FacetBasedFrameworkDetector;
import com.intellij.framework.detection.FileContentPattern;
import com.intellij.framework.detection.FrameworkDetectionContext;
import com.intellij.framework.detection.impl.FacetBasedDetectedFrameworkDescriptionImpl;
import com.intellij.jpa.facet.JpaFacet;
import com.intellij.jpa.facet.JpaFacetConfiguration;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FileContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class JpaFacetDetector extends FacetBasedFrameworkDetector<JpaFacet, JpaFacetConfiguration> {
    protected JpaFacetDetector() {
        super("jpa");
    }

    /**
     * Searches every scope, libraries included, for the listener class that
     * CubaEclipseLinkProvider writes into persistence units; if the class cannot be resolved, no
     * facets are proposed.
     */
    public static boolean isCubaJpaFacetAvailable(Project project) {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        PsiClass cubaEclipseListener = javaPsiFacade.findClass(CubaEclipseLinkProvider.LIGHT_ECLIPSE_LINK_LISTENER_CLASS, GlobalSearchScope.allScope(project));
        return cubaEclipseListener != null;
    }

    @NotNull
    @Override
    public FacetType<JpaFacet, JpaFacetConfiguration> getFacetType() {
        // Looks up the registered facet type whose id is JpaFacet.ID and throws a RuntimeException
        // if none is registered; the lookup runs again on every call, including once per facet in
        // detect.
        return FacetType.EP_NAME.extensions().filter(type -> JpaFacet.ID.equals(type.getId())).findFirst().orElseThrow(RuntimeException::new);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return StdFileTypes.XML;
    }

    @NotNull
    @Override
    public ElementPattern<FileContent> createSuitableFilePattern() {
        return FileContentPattern.fileContent().xmlWithRootTag("persistence");
    }

    /**
     * Each call builds a new configuration, so every proposed module gets its own instance.
     */
    protected JpaFacetConfiguration createCubaConfiguration() {
        JpaFacetConfiguration configuration = getFacetType().createDefaultConfiguration();
        configuration.setDefaultJPAProviderName(CubaEclipseLinkProvider.NAME);
        return configuration;
    }

    @Override
    public List<? extends DetectedFrameworkDescription> detect(@NotNull Collection<? extends VirtualFile> newFiles, @NotNull FrameworkDetectionContext context) {
        if (context.getProject() != null && StudioProject.isCubaProjectParsed(context.getProject())) {
            if (!isCubaJpaFacetAvailable(context.getProject())) {
                return Collections.emptyList();
            }

            // Checks every facet of every module; a single JPA facet anywhere in the project stops
            // further proposals.
            boolean found = StreamEx.of(ModuleManager.getInstance(context.getProject()).getModules())
                    .map(FacetManager::getInstance)
                    .flatArray(FacetModel::getAllFacets)
                    .anyMatch(facet -> facet.getType().equals(getFacetType()));
            if (found) {
                return Collections.emptyList();
            }

            CubaModuleManager cubaManager = CubaModuleManager.getInstance(context.getProject());
            // The standard result only decides whether any persistence file was found and supplies
            // the related files; only its first description is used.
            List<? extends DetectedFrameworkDescription> standardDetection = super.detect(newFiles, context);
            if (standardDetection.isEmpty()) {
                return Collections.emptyList();
            }

            List<DetectedFrameworkDescription> detections = new ArrayList<>();
            DetectedFrameworkDescription detection = standardDetection.get(0);
            // Modules whose main module is missing are skipped. For example, if only GLOBAL, CORE
            // and WEB have main modules, three descriptions are returned, each with its own copy
            // of the same related files.
            for (CubaModule module: Arrays.asList(CubaModule.GLOBAL, CubaModule.CORE, CubaModule.WEB, CubaModule.PORTAL, CubaModule.GUI)) {
                com.intellij.openapi.module.Module moduleMain = cubaManager.getModuleMain(module);
                if (moduleMain != null) // ignore if module isn't found
                    detections.add(
                        new FacetBasedDetectedFrameworkDescriptionImpl(moduleMain, this, createCubaConfiguration(),
                                new HashSet<>(detection.getRelatedFiles()))
                    );
            }
            return detections;
        }

        // Also reached when the context has no project.
        return super.detect(newFiles, context);
    }
}
