/*
 * For a non-root Gradle project with a 'cuba' property and a 'dbscripts' configuration, resolves
 * that configuration and returns a DbArtifactModelImpl listing each artifact that has a module
 * version, or null otherwise. buildAll hands every resolved artifact to a closure that shares a
 * list reference with it. The closure appends one item model per qualifying artifact and logs it,
 * reaching members through Groovy call sites looked up by name. GroovyObject calls go through a
 * MetaClass that is restored on demand.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.DbArtifactItemModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModelImpl;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;
import groovy.lang.Reference;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.runtime.GStringImpl;
import org.codehaus.groovy.runtime.GeneratedClosure;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;

public class DbArtifactModelBuilderImpl implements GroovyObject, ModelBuilderService {

    /**
     * Transient, so it can be null after deserialization; getMetaClass looks it up again in that
     * case.
     */
    private transient MetaClass metaClass = InvokerHelper.getMetaClass(getClass());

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
        // findByName yields null when the configuration is absent, which ends the build with no
        // model.
        Configuration configuration = project.getConfigurations().findByName("dbscripts");
        if (configuration == null) {
            return null;
        }

        // The Reference lets the closure append to the same list that buildAll reads once the loop
        // ends.
        Reference<List> dbArtifacts = new Reference<>(new ArrayList());
        Closure collector = new _buildAll_closure1(this, this, dbArtifacts,
                new Reference<>(project));
        for (ResolvedArtifact artifact : configuration.getResolvedConfiguration().getResolvedArtifacts()) {
            collector.call(artifact);
        }

        // If no artifact had a module version identifier, the list stays empty and null is
        // returned instead of an empty model.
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
        // Dynamic method calls and property reads and writes all go through getMetaClass, so they
        // still work after the field was reset to null.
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

    /**
     * Closure applied to each resolved artifact: collects DB artifacts that have a module version
     * and logs each one found.
     */
    public static class _buildAll_closure1 extends Closure implements GeneratedClosure {

        /**
         * Holds buildAll's result list, shared by reference so additions made here are visible to
         * buildAll.
         */
        private Reference dbArtifacts;
        private Reference project;
        /**
         * Per-class call site cache kept behind a SoftReference so the garbage collector may drop
         * it; $getCallSiteArray rebuilds it on demand.
         */
        private static SoftReference<CallSiteArray> callSiteArray;

        public _buildAll_closure1(Object owner, Object thisObject, Reference dbArtifacts, Reference project) {
            super(owner, thisObject);
            this.dbArtifacts = dbArtifacts;
            this.project = project;
        }

        public Object doCall(Object artifact) throws Throwable {
              CallSite[] cs = $getCallSiteArray();

              // cs[1] calls getModuleVersion and cs[0] reads its id; a null id fails instanceof,
              // so that artifact is skipped.
              if (cs[0].callGetProperty(cs[1].call(artifact)) instanceof ModuleVersionIdentifier) {
                  Object id = cs[2].callGetProperty(cs[3].call(artifact));
                  // Appends new DbArtifactItemModelImpl(id.group, artifact.file) to the shared
                  // list, using cs[5] for the constructor and cs[4] for add.
                  cs[4].call(dbArtifacts.get(), cs[5].callConstructor(DbArtifactItemModelImpl.class, cs[6].callGetProperty(id), cs[7].callGetProperty(artifact)));
                  // Logs at debug level on project.logger. The GString interleaves its four string
                  // parts with group, name and file path, so group g, name n and file /d/n.zip
                  // give 'Found DB artifact: g:n /d/n.zip'.
                  return cs[8].call(cs[9].callGetProperty(project.get()), new GStringImpl(new Object[]{cs[10].callGetProperty(id), cs[11].callGetProperty(id), cs[12].callGetProperty(cs[13].callGetProperty(artifact))}, new String[]{"Found DB artifact: ", ":", " ", ""}));
              }
              return null;
        }

        public List getDbArtifacts(){
            return (List) dbArtifacts.get();
        }

        public Project getProject(){
            return (Project) project.get();
        }

        private static CallSiteArray $createCallSiteArray() {
            // Each index names the member used by the cs slot of the same index in doCall, so
            // reordering these entries changes which member doCall reaches.
            String[] names = new String[14];
            names[0] = "id";
            names[1] = "getModuleVersion";
            names[2] = "id";
            names[3] = "getModuleVersion";
            names[4] = "add";
            names[5] = "<$constructor$>";
            names[6] = "group";
            names[7] = "file";
            names[8] = "debug";
            names[9] = "logger";
            names[10] = "group";
            names[11] = "name";
            names[12] = "absolutePath";
            names[13] = "file";
            return new CallSiteArray(_buildAll_closure1.class, names);
        }

        private static CallSite[] $getCallSiteArray() {
            CallSiteArray array;
            // Builds the array on first use or after the soft reference was cleared; holding it in
            // a local keeps it reachable until it is returned.
            if (callSiteArray == null || (array = callSiteArray.get()) == null) {
                array = $createCallSiteArray();
                callSiteArray = new SoftReference<>(array);
            }
            return array.array;
        }

    }
}
