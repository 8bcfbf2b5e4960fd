// Stand-in for IntelliJ's com.intellij.framework.detection.impl.FacetBasedDetectedFrameworkDescriptionImpl
// (not in kotlin-compiler): a facet-based framework found in a module: the module, its detector, the
// facet configuration and the files.
package com.intellij.framework.detection.impl;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.framework.detection.DetectedFrameworkDescription;
import com.intellij.framework.detection.FacetBasedFrameworkDetector;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FacetBasedDetectedFrameworkDescriptionImpl<F extends Facet, C extends FacetConfiguration>
        extends DetectedFrameworkDescription {
    private final Module module;
    private final FacetBasedFrameworkDetector<F, C> detector;
    private final C configuration;
    private final Set<VirtualFile> files;

    public FacetBasedDetectedFrameworkDescriptionImpl(@NotNull Module module, @NotNull FacetBasedFrameworkDetector<F, C> detector,
                                                      @NotNull C configuration, Set<VirtualFile> files) {
        this.module = module;
        this.detector = detector;
        this.configuration = configuration;
        this.files = files;
    }

    @NotNull
    public Module getModule() {
        return module;
    }

    @NotNull
    public FacetBasedFrameworkDetector<F, C> getDetector() {
        return detector;
    }

    @NotNull
    public C getConfiguration() {
        return configuration;
    }

    @NotNull
    @Override
    public Collection<? extends VirtualFile> getRelatedFiles() {
        return files;
    }
}
