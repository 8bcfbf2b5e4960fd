package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModelImpl;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;
import groovy.lang.Reference;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;

/**
 * Tooling model builder that reports the resolved DB script artifacts of a subproject as a
 * DbArtifactModel, or null when there is nothing to report.
 */
public class DbArtifactModelBuilderImpl implements GroovyObject, ModelBuilderService {

    /**
     * Transient, so it is null after deserialization; getMetaClass fetches it again on first use.
     */
    private transient MetaClass metaClass = InvokerHelper.getMetaClass(getClass());

    /**
     * Matched by fully qualified class name, so moving or renaming DbArtifactModel changes which
     * requests this builder answers.
     */
    @Override
    public boolean canBuild(String s) {
        return DbArtifactModel.class.getName().equals(s);
    }

    @Override
    public Object buildAll(String s, Project project) {
        // only subprojects of a project that has the 'cuba' property are inspected
        if ((project.getRootProject() == project) ||
                (!project.hasProperty("cuba"))) {
            return null;
        }
        Configuration configuration = project.getConfigurations().findByName("dbscripts");
        if (configuration == null) {
            return null;
        }

        // Wrapped in a Reference so the closure appends to the same list that is read after the
        // loop.
        Reference<List> dbArtifacts = new Reference<>(new ArrayList());
        Closure collector = new DbArtifactModelBuilderImpl$_buildAll_closure1(this, this, dbArtifacts,
                new Reference<>(project));
        // Resolving happens here; a resolution failure propagates out of buildAll.
        for (ResolvedArtifact artifact : configuration.getResolvedConfiguration().getResolvedArtifacts()) {
            collector.call(artifact);
        }

        // An empty result returns null, the same as a missing configuration. This happens, for
        // example, when no artifact has a ModuleVersionIdentifier.
        if (!dbArtifacts.get().isEmpty()) {
            return new DbArtifactModelImpl(dbArtifacts.get());
        } else {
            return null;
        }
    }

    @Override
    public ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e) {
        return ErrorMessageBuilder.create(project, e, "DB artifact resolve errors")
	    .withDescription("Unable to resolve DB artifact");
    }

    @Override
    public MetaClass getMetaClass() {
        if (metaClass == null) {
            metaClass = InvokerHelper.getMetaClass(getClass());
        }
        return metaClass;
    }

    @Override
    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public Object invokeMethod(String name, Object args) {
        return getMetaClass().invokeMethod(this, name, args);
    }

    @Override
    public Object getProperty(String propertyName) {
        return getMetaClass().getProperty(this, propertyName);
    }

    @Override
    public void setProperty(String propertyName, Object newValue) {
        getMetaClass().setProperty(this, propertyName, newValue);
    }
}
