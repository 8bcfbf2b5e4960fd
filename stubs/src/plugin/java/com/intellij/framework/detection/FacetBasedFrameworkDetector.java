// Stand-in for IntelliJ's com.intellij.framework.detection.FacetBasedFrameworkDetector (not in
// kotlin-compiler): detects a framework whose setup is a facet: the subclass names the facet type,
// the file type and the pattern of its files; detect groups the new files by module, skipping modules
// that have the facet already, and describes one facet per module.
package com.intellij.framework.detection;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.framework.detection.impl.FacetBasedDetectedFrameworkDescriptionImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.util.indexing.FileContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class FacetBasedFrameworkDetector<F extends Facet, C extends FacetConfiguration> {
    private final String detectorId;

    protected FacetBasedFrameworkDetector(@NotNull String detectorId) {
        this.detectorId = detectorId;
    }

    @NotNull
    public String getDetectorId() {
        return detectorId;
    }

    @NotNull
    public abstract FacetType<F, C> getFacetType();

    @NotNull
    public abstract FileType getFileType();

    @NotNull
    public abstract ElementPattern<FileContent> createSuitableFilePattern();

    public List<? extends DetectedFrameworkDescription> detect(@NotNull Collection<? extends VirtualFile> newFiles,
                                                               @NotNull FrameworkDetectionContext context) {
        if (context.getProject() == null) {
            return new ArrayList<>();
        }
        Map<Module, Set<VirtualFile>> filesByModule = new LinkedHashMap<>();
        for (VirtualFile file : newFiles) {
            Module module = ModuleUtilCore.findModuleForFile(file, context.getProject());
            if (module != null && FacetManager.getInstance(module).getFacetByType(getFacetType().getId()) == null) {
                filesByModule.computeIfAbsent(module, m -> new HashSet<>()).add(file);
            }
        }
        List<DetectedFrameworkDescription> result = new ArrayList<>();
        for (Map.Entry<Module, Set<VirtualFile>> entry : filesByModule.entrySet()) {
            result.add(new FacetBasedDetectedFrameworkDescriptionImpl<>(entry.getKey(), this,
                    getFacetType().createDefaultConfiguration(), entry.getValue()));
        }
        return result;
    }
}
