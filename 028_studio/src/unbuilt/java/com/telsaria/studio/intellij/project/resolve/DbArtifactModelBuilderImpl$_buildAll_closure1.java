package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.DbArtifactItemModelImpl;

import groovy.lang.Closure;
import groovy.lang.Reference;

import java.lang.ref.SoftReference;
import java.util.List;

import org.codehaus.groovy.runtime.GStringImpl;
import org.codehaus.groovy.runtime.GeneratedClosure;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ModuleVersionIdentifier;

/**
 * Closure applied to each resolved artifact: collects DB artifacts that have a module version
 * and logs each one found.
 */
public class DbArtifactModelBuilderImpl$_buildAll_closure1 extends Closure implements GeneratedClosure {

    /**
     * Shared with buildAll, so entries added here land in the list it returns.
     */
    private Reference dbArtifacts;
    private Reference project;
    /**
     * A soft reference lets the cache be collected under memory pressure; it is rebuilt on next
     * use.
     */
    private static SoftReference<CallSiteArray> callSiteArray;

    public DbArtifactModelBuilderImpl$_buildAll_closure1(Object owner, Object thisObject, Reference dbArtifacts, Reference project) {
        super(owner, thisObject);
        this.dbArtifacts = dbArtifacts;
        this.project = project;
    }

    public Object doCall(Object artifact) {
          CallSite[] cs = $getCallSiteArray();

          // Artifacts whose module version id is not a ModuleVersionIdentifier are skipped and
          // yield null.
          if (cs[0].callGetProperty(cs[1].call(artifact)) instanceof ModuleVersionIdentifier) {
              Object id = cs[2].callGetProperty(cs[3].call(artifact));
              cs[4].call(dbArtifacts.get(), cs[5].callConstructor(DbArtifactItemModelImpl.class, cs[6].callGetProperty(id), cs[7].callGetProperty(artifact)));
              // Logs "group:name path" at debug level and returns the logger call's result.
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
        // Each index must match the cs[i] used in doCall. For example, cs[8] calls "debug" on
        // cs[9], the "logger" property. Size 14 covers indices 0 to 13.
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
        return new CallSiteArray(DbArtifactModelBuilderImpl$_buildAll_closure1.class, names);
    }

    private static CallSite[] $getCallSiteArray() {
        CallSiteArray array;
        // Not synchronized: concurrent callers may each build an array, and the last assignment is
        // kept.
        if (callSiteArray == null || (array = callSiteArray.get()) == null) {
            array = $createCallSiteArray();
            callSiteArray = new SoftReference<>(array);
        }
        return array.array;
    }

}
