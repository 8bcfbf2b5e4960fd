/*
 * Holds the options for one generation run as a plain mutable bean: boolean flags, an optional
 * depth limit, an output directory, a template name, a target visibility, and test and dry-run
 * switches. Nothing is validated or defaulted beyond Java's own field defaults. Every boolean
 * starts false and every reference starts null until its setter runs.
 */
package com.telsaria.studio.backend.settings;

import com.telsaria.studio.common.model.Visibility;

import javax.annotation.Nullable;

public final class GenerationOptions {

    private boolean overwriteExisting;
    private boolean createBackup;
    private boolean generateDocs;
    private boolean forceRegenerate;

    private Integer maxDepth;

    private String outputDirectory;
    private String templateName;
    /**
     * Starts null, so no visibility is assumed until setTarget is called.
     */
    private Visibility target;
    private boolean includeTests;
    private boolean dryRun;

    public boolean isCreateBackup() {
        return createBackup;
    }

    public void setCreateBackup(boolean value) {
        createBackup = value;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public void setOverwriteExisting(boolean value) {
        overwriteExisting = value;
    }

    public boolean isForceRegenerate() {
        return forceRegenerate;
    }

    public void setForceRegenerate(boolean value) {
        forceRegenerate = value;
    }

    public void setMaxDepth(Integer value) {
        maxDepth = value;
    }

    @Nullable
    public Integer getMaxDepth() {
        return maxDepth;
    }

    public void setGenerateDocs(boolean value) {
        generateDocs = value;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setIncludeTests(boolean value) {
        includeTests = value;
    }

    public boolean isGenerateDocs() {
        return generateDocs;
    }

    public void setDryRun(boolean value) {
        dryRun = value;
    }

    public void setOutputDirectory(String value) {
        outputDirectory = value;
    }

    public void setTemplateName(String value) {
        templateName = value;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Visibility getTarget() {
        return target;
    }

    public void setTarget(Visibility value) {
        target = value;
    }

    public boolean isIncludeTests() {
        return includeTests;
    }

    public boolean isDryRun() {
        return dryRun;
    }
}
