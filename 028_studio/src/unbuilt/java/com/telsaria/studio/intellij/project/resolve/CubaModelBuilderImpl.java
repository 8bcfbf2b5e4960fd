/*
 * Builds a CubaModel snapshot of a Gradle root project that carries a "cuba" extension, for use
 * through the Gradle tooling ModelBuilderService interface. canBuild accepts only the CubaModel
 * interface name. buildAll reads the project's repositories, appComponent dependencies, extension
 * settings, WAR and uber-JAR task properties, widget-set task, subproject plugins and database
 * task, and copies each value into one new CubaModelImpl. Every dynamic call goes through a softly
 * cached array of Groovy call sites, so each callSites[n] use relies on the name stored at
 * names[n] in the table near the end. Property and method access on this object goes through a
 * lazily resolved MetaClass.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DependencyModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.RepositoryModelImpl;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.codehaus.groovy.runtime.typehandling.ShortTypeHandling;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenArtifactRepository;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenLocalArtifactRepository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;

public class CubaModelBuilderImpl implements GroovyObject, ModelBuilderService {
    /**
     * Cached Groovy class metadata, filled on the first $getStaticMetaClass call for an exact
     * instance of this class and reused by later instances.
     */
    private static ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;
    /**
     * Per-instance MetaClass that backs invokeMethod, getProperty and setProperty. It is
     * transient, so getMetaClass resolves it again when it is null.
     */
    private transient MetaClass metaClass;
    /**
     * Soft reference to the shared call-site array. The garbage collector may clear it under
     * memory pressure, and $getCallSiteArray then rebuilds it.
     */
    private static SoftReference $callSiteArray;

    /**
     * Warms the call-site cache, then stores the MetaClass so getMetaClass can return it without a
     * lookup.
     */
    public CubaModelBuilderImpl() {
        $getCallSiteArray();
        this.metaClass = $getStaticMetaClass();
    }

    /**
     * Resolves to CubaModel.class.getName().equals(modelName) through call sites 1 and 0, so only
     * the exact fully qualified interface name matches; a simple name or the Impl class name
     * returns false.
     */
    public boolean canBuild(String modelName) {
        CallSite[] callSites = $getCallSiteArray();
        return DefaultTypeTransformation.booleanUnbox(callSites[0].call(callSites[1].call(CubaModel.class), modelName));
    }

    /**
     * Returns null when the project is not a "cuba" root project, and otherwise a populated
     * CubaModelImpl. Each section below reads one source and sets named properties through the
     * Groovy property mechanism, so a property name that CubaModelImpl lacks fails only at
     * runtime. Steps that read task or extension values assume the corresponding objects exist:
     * only the appComponent, WAR, uber-JAR, widget-set and database steps check for absence first.
     */
    public Object buildAll(String modelName, Project project) {
        CallSite[] callSites = $getCallSiteArray();
        boolean notCubaRootProject;
        CubaModelImpl cubaModel;
        Iterator iterator;
        // Only the root project with the "cuba" property provides a model
        notCubaRootProject = ScriptBytecodeAdapter.compareNotEqual(callSites[2].call(project), project) || !DefaultTypeTransformation.booleanUnbox(callSites[3].call(project, "cuba"));
        if (notCubaRootProject) {
            return null;
        } else {
            // A fresh model is created on every call, so nothing carries over between builds.
            cubaModel = (CubaModelImpl) ScriptBytecodeAdapter.castToType(callSites[6].callConstructor(CubaModelImpl.class), CubaModelImpl.class);

            // Iterates project.repositories (call sites 8 and 7) in the order the build script
            // declares them.
            iterator = (Iterator) ScriptBytecodeAdapter.castToType(callSites[7].call(callSites[8].callGetProperty(project)), Iterator.class);
            while (iterator.hasNext()) {
                ArtifactRepository repository = (ArtifactRepository) ScriptBytecodeAdapter.castToType(iterator.next(), ArtifactRepository.class);
                // The local-repository test comes before the general Maven test. If the local type
                // is a subtype of the Maven one, swapping the order would add mavenLocal to the
                // repository list instead of setting the flag.
                if (repository instanceof DefaultMavenLocalArtifactRepository) {
                    ScriptBytecodeAdapter.setProperty(Boolean.valueOf(true), (Class) null, cubaModel, "mavenLocal");
                } else if (repository instanceof DefaultMavenArtifactRepository) {
                    // Adds a RepositoryModelImpl built from url.toString(), credentials.username
                    // and credentials.password. A repository without a URL would fail on toString,
                    // and other repository kinds, such as Ivy or flat-dir, are skipped silently.
                    callSites[9].call(callSites[10].callGetProperty(cubaModel), callSites[11].callConstructor(RepositoryModelImpl.class, callSites[12].call(callSites[13].callGetProperty(repository)), callSites[14].callGetProperty(callSites[15].callGetProperty(repository)), callSites[16].callGetProperty(callSites[17].callGetProperty(repository))));
                }
            }
            // findByName returns null when no configuration named "appComponent" exists, and the
            // Groovy-truth check below then skips the dependency copy.
            Configuration applicationComponents = (Configuration) ScriptBytecodeAdapter.castToType(callSites[18].call(callSites[19].call(project), "appComponent"), Configuration.class);
            if (DefaultTypeTransformation.booleanUnbox(applicationComponents)) {
                Iterator componentIterator = (Iterator) ScriptBytecodeAdapter.castToType(callSites[20].call(callSites[21].callGetProperty(applicationComponents)), Iterator.class);
                while (componentIterator.hasNext()) {
                    Dependency component = (Dependency) ScriptBytecodeAdapter.castToType(componentIterator.next(), Dependency.class);
                    // Each dependency contributes a DependencyModelImpl of group, name and
                    // version, appended to the list from getAppComponents in declaration order.
                    callSites[22].call(callSites[23].call(cubaModel), callSites[24].callConstructor(DependencyModelImpl.class, callSites[25].callGetProperty(component), callSites[26].callGetProperty(component), callSites[27].callGetProperty(component)));
                }
            }

            // Reads project.property("cuba").artifact.group. castToString keeps null as null and
            // otherwise calls toString, so a numeric value such as 1 becomes "1".
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[28].callGetProperty(callSites[29].callGetProperty(callSites[30].call(project, "cuba")))), (Class) null, cubaModel, "artifactGroup");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[31].callGetProperty(callSites[32].callGetProperty(callSites[33].call(project, "cuba")))), (Class) null, cubaModel, "artifactVersion");
            // Unlike the string settings, isSnapshot is cast to Boolean. A null value stays null
            // here, with no fallback to false as the WAR flags have.
            ScriptBytecodeAdapter.setProperty((Boolean) ScriptBytecodeAdapter.castToType(callSites[34].callGetProperty(callSites[35].callGetProperty(callSites[36].call(project, "cuba"))), Boolean.class), (Class) null, cubaModel, "artifactSnapshot");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[37].callGetProperty(callSites[38].callGetProperty(callSites[39].call(project, "cuba")))), (Class) null, cubaModel, "tomcatDir");
            // Tomcat ports are stored as strings. For example, an Integer 8080 in the extension
            // becomes "8080".
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[40].callGetProperty(callSites[41].callGetProperty(callSites[42].call(project, "cuba")))), (Class) null, cubaModel, "tomcatPort");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[43].callGetProperty(callSites[44].callGetProperty(callSites[45].call(project, "cuba")))), (Class) null, cubaModel, "tomcatShutdownPort");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[46].callGetProperty(callSites[47].callGetProperty(callSites[48].call(project, "cuba")))), (Class) null, cubaModel, "tomcatAjpPort");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[49].callGetProperty(callSites[50].callGetProperty(callSites[51].call(project, "cuba")))), (Class) null, cubaModel, "tomcatDebugPort");
            ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[52].callGetProperty(callSites[53].callGetProperty(callSites[54].call(project, "cuba")))), (Class) null, cubaModel, "copyright");
            // tasks.findByName looks only in the root project and returns null when no "buildWar"
            // task exists.
            Task warTask = (Task) ScriptBytecodeAdapter.castToType(callSites[55].call(callSites[56].callGetProperty(project), "buildWar"), Task.class);
            // The task's runtime class name must contain "CubaWarBuilding". A substring test also
            // accepts a generated subclass whose name embeds that text, and the check needs no
            // import of the task class.
            boolean definesWar = ScriptBytecodeAdapter.compareNotEqual(warTask, null) && DefaultTypeTransformation.booleanUnbox(callSites[57].call(callSites[58].call(callSites[59].call(warTask)), "CubaWarBuilding"));
            if (definesWar) {
                // The Groovy properties map of the task holds one entry per readable property.
                // Each getAt below is a map lookup that yields null for an absent key.
                Object warParams = callSites[60].callGetProperty(warTask);
                ScriptBytecodeAdapter.setProperty(Boolean.valueOf(true), (Class) null, cubaModel, "warBuild");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[61].call(warParams, "appHome")), (Class) null, cubaModel, "warAppHome");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[62].call(warParams, "webXmlPath")), (Class) null, cubaModel, "warWebXml");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[63].call(warParams, "appProperties")), (Class) null, cubaModel, "warAppProperties");
                Boolean includeJdbcDriver;
                // Groovy elvis: a null or false value is stored as false and true stays true. For
                // example, a missing includeJdbcDriver key gives null, which is stored as false.
                ScriptBytecodeAdapter.setProperty(DefaultTypeTransformation.booleanUnbox(includeJdbcDriver = (Boolean) ScriptBytecodeAdapter.castToType(callSites[64].call(warParams, "includeJdbcDriver"), Boolean.class)) ? includeJdbcDriver : Boolean.valueOf(false), (Class) null, cubaModel, "warIncludeJdbcDriver");
                Boolean includeContextXml;
                ScriptBytecodeAdapter.setProperty(DefaultTypeTransformation.booleanUnbox(includeContextXml = (Boolean) ScriptBytecodeAdapter.castToType(callSites[65].call(warParams, "includeContextXml"), Boolean.class)) ? includeContextXml : Boolean.valueOf(false), (Class) null, cubaModel, "warIncludeContextXml");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[66].call(warParams, "coreContextXmlPath")), (Class) null, cubaModel, "warCoreContextXml");
                Boolean hsqlInProcess;
                ScriptBytecodeAdapter.setProperty(DefaultTypeTransformation.booleanUnbox(hsqlInProcess = (Boolean) ScriptBytecodeAdapter.castToType(callSites[67].call(warParams, "hsqlInProcess"), Boolean.class)) ? hsqlInProcess : Boolean.valueOf(false), (Class) null, cubaModel, "warHsqlInProcess");
                Boolean singleWar;
                ScriptBytecodeAdapter.setProperty(DefaultTypeTransformation.booleanUnbox(singleWar = (Boolean) ScriptBytecodeAdapter.castToType(callSites[68].call(warParams, "singleWar"), Boolean.class)) ? singleWar : Boolean.valueOf(false), (Class) null, cubaModel, "singleWar");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[69].call(warParams, "logbackConfigurationFile")), (Class) null, cubaModel, "warLogbackConfigFile");
            }

            // Follows the same detection rule as the WAR task, using the "buildUberJar" name and
            // "CubaUberJarBuilding" in the class name.
            Task uberJarTask = (Task) ScriptBytecodeAdapter.castToType(callSites[70].call(callSites[71].callGetProperty(project), "buildUberJar"), Task.class);
            boolean definesUberJar = ScriptBytecodeAdapter.compareNotEqual(uberJarTask, null) && DefaultTypeTransformation.booleanUnbox(callSites[72].call(callSites[73].call(callSites[74].call(uberJarTask)), "CubaUberJarBuilding"));
            if (definesUberJar) {

                Object uberJarParams = callSites[75].callGetProperty(uberJarTask);
                ScriptBytecodeAdapter.setProperty(Boolean.valueOf(true), (Class) null, cubaModel, "uberJar");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[76].call(uberJarParams, "coreJettyEnvPath")), (Class) null, cubaModel, "uberCustomJettyEnvironmentXml");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[77].call(uberJarParams, "appProperties")), (Class) null, cubaModel, "uberAppProperties");
                // Ports are cast to Integer rather than converted to strings. A null entry stays
                // null, and a value that cannot be coerced to Integer throws a cast exception.
                ScriptBytecodeAdapter.setProperty((Integer) ScriptBytecodeAdapter.castToType(callSites[78].call(uberJarParams, "corePort"), Integer.class), (Class) null, cubaModel, "uberCorePort");
                ScriptBytecodeAdapter.setProperty((Integer) ScriptBytecodeAdapter.castToType(callSites[79].call(uberJarParams, "webPort"), Integer.class), (Class) null, cubaModel, "uberWebPort");
                ScriptBytecodeAdapter.setProperty((Integer) ScriptBytecodeAdapter.castToType(callSites[80].call(uberJarParams, "portalPort"), Integer.class), (Class) null, cubaModel, "uberPortalPort");
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[81].call(uberJarParams, "logbackConfigurationFile")), (Class) null, cubaModel, "uberLogbackConfigFile");
                // The params variable is reused to hold the singleJar flag. Once assigned, the map
                // is no longer readable, so this line must remain the last uberJarParams lookup in
                // the block.
                ScriptBytecodeAdapter.setProperty(DefaultTypeTransformation.booleanUnbox((Boolean) (uberJarParams = (Boolean) ScriptBytecodeAdapter.castToType(callSites[82].call(uberJarParams, "singleJar"), Boolean.class))) ? uberJarParams : Boolean.valueOf(false), (Class) null, cubaModel, "singleUberJar");
            }

            // getTasksByName with true also searches every subproject and returns a set of every
            // "buildWidgetSet" task it finds.
            Set widgetSetTasks = (Set) ScriptBytecodeAdapter.castToType(callSites[83].call(project, "buildWidgetSet", Boolean.valueOf(true)), Set.class);
            boolean hasWidgetSetTask = (!DefaultTypeTransformation.booleanUnbox(callSites[84].call(widgetSetTasks)));
            if (hasWidgetSetTask) {
                Object widgetSetIterator = callSites[85].call(widgetSetTasks);
                // Only the first task the set iterator yields is read. When several subprojects
                // define the task, which one supplies the style depends on the set's iteration
                // order.
                Task widgetSetTask = (Task) ScriptBytecodeAdapter.castToType(callSites[86].call(widgetSetIterator), Task.class);
                ScriptBytecodeAdapter.setProperty((String) ShortTypeHandling.castToString(callSites[87].call(widgetSetTask, "style")), (Class) null, cubaModel, "widgetSetStyle");
            }

            // Scans direct and nested subprojects and stops at the first one with the "groovy"
            // plugin applied. The root project itself is not checked, and groovySupport is only
            // ever set to true here, never to false.
            iterator = (Iterator) ScriptBytecodeAdapter.castToType(callSites[88].call(callSites[89].call(project)), Iterator.class);
            while (iterator.hasNext()) {
                Project proj = (Project) ScriptBytecodeAdapter.castToType(iterator.next(), Project.class);
                if (DefaultTypeTransformation.booleanUnbox(callSites[90].call(callSites[91].callGetProperty(proj), "groovy"))) {
                    ScriptBytecodeAdapter.setProperty(Boolean.valueOf(true), (Class) null, cubaModel, "groovySupport");
                    break;
                }
            }

            Task task;
            // Records gradle.gradleVersion, the version of the Gradle runtime performing the
            // import.
            ScriptBytecodeAdapter.setProperty(callSites[92].callGetProperty(callSites[93].callGetProperty(project)), (Class) null, cubaModel, "gradleVersion");
            // setFrontClient receives true exactly when subprojects.find with the first closure
            // returns a non-null project, that is, when at least one subproject satisfies that
            // closure.
            callSites[94].call(cubaModel, Boolean.valueOf(ScriptBytecodeAdapter.compareNotEqual(callSites[95].call(callSites[96].callGetProperty(project), (new CubaModelBuilderImpl$_buildAll_closure1(this, this))), null)));
            // Maps every project, root included, through the second closure, flattens the nested
            // results into one list, and takes the first element the third closure accepts. The
            // result is coerced to Task and is null when nothing matches.
            task = (Task) ScriptBytecodeAdapter.asType(callSites[97].call(callSites[98].call(callSites[99].call(callSites[100].callGetProperty(project), (new CubaModelBuilderImpl$_buildAll_closure2(this, this)))), (new CubaModelBuilderImpl$_buildAll_closure3(this, this))), Task.class);
            if (ScriptBytecodeAdapter.compareNotEqual(task, null)) {
                // Runs only when such a task was found. dbms is read without a hasProperty guard,
                // so that task is expected to expose it.
                ScriptBytecodeAdapter.setProperty(ScriptBytecodeAdapter.asType(callSites[101].call(task, "dbms"), String.class), (Class) null, cubaModel, "dbmsDbType");
                // hasProperty returns a MetaProperty or null, so the Oracle user is copied only
                // when the task defines that property. Otherwise the model keeps its existing
                // value.
                if (DefaultTypeTransformation.booleanUnbox(callSites[102].call(task, "oracleSystemUser"))) {
                    ScriptBytecodeAdapter.setProperty(ScriptBytecodeAdapter.asType(callSites[103].call(task, "oracleSystemUser"), String.class), (Class) null, cubaModel, "oracleSystemUser");
                }

                // Uses the same guard as the Oracle user: the password property is read only if
                // the task declares it.
                if (DefaultTypeTransformation.booleanUnbox(callSites[104].call(task, "oracleSystemPassword"))) {
                    ScriptBytecodeAdapter.setProperty(ScriptBytecodeAdapter.asType(callSites[105].call(task, "oracleSystemPassword"), String.class), (Class) null, cubaModel, "oracleSystemPassword");
                }
            }

            return cubaModel;
        }
    }


    /**
     * Each argument is checked for null at runtime, and $reportNullCheckFailure throws for a null
     * project (index 0) or exception (index 1). The builder comes from
     * ErrorMessageBuilder.create(project, e, "CUBA Project resolve errors") with the description
     * "Unable to resolve CUBA project". A null result (index 2) throws IllegalStateException
     * instead of being returned.
     */
    @NotNull
    public ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e) {
        if(project == null) {
            $reportNullCheckFailure(0);
        }

        if(e == null) {
            $reportNullCheckFailure(1);
        }

        CallSite[] callSites = $getCallSiteArray();
        Object builder = callSites[106].call(callSites[107].call(ErrorMessageBuilder.class, project, e, "CUBA Project resolve errors"), "Unable to resolve CUBA project");
        if(builder == null) {
            $reportNullCheckFailure(2);
        }

        return (ErrorMessageBuilder) ScriptBytecodeAdapter.castToType(builder, ErrorMessageBuilder.class);
    }

    /**
     * An instance of a subclass gets its own MetaClass through initMetaClass. An exact instance
     * uses the class-wide ClassInfo, looked up once and kept in $staticClassInfo.
     */
    protected MetaClass $getStaticMetaClass() {
        if(this.getClass() != CubaModelBuilderImpl.class) {
            return ScriptBytecodeAdapter.initMetaClass(this);
        } else {
            ClassInfo classInfo = $staticClassInfo;
            if(classInfo == null) {
                classInfo = ClassInfo.getClassInfo(this.getClass());
                $staticClassInfo = classInfo;
            }

            return classInfo.getMetaClass();
        }
    }

    /**
     * Lazily restores the MetaClass after deserialization or after setMetaClass(null), caching the
     * result in the instance field.
     */
    public MetaClass getMetaClass() {
        MetaClass result = this.metaClass;
        if(result != null) {
            return result;
        } else {
            result = this.$getStaticMetaClass();
            this.metaClass = result;
            return result;
        }
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    /**
     * Method calls, property reads and property writes all go through the current MetaClass, so
     * replacing it with setMetaClass changes how this object responds to dynamic access.
     */
    public Object invokeMethod(String name, Object args) {
        return this.getMetaClass().invokeMethod(this, name, args);
    }

    public Object getProperty(String name) {
        return this.getMetaClass().getProperty(this, name);
    }

    public void setProperty(String name, Object value) {
        this.getMetaClass().setProperty(this, name, value);
    }

    /**
     * Maps each call-site slot to the method or property name it dispatches. The numbers must stay
     * aligned with the callSites[n] uses above. For example, slot 30 is "property" and slot 29 is
     * "artifact", which together produce property("cuba").artifact in buildAll.
     */
    private static void $createCallSiteArray_1(String[] names) {
        names[0] = "equals";
        names[1] = "getName";
        names[2] = "getRootProject";
        names[3] = "hasProperty";
        names[4] = "getRootProject";
        names[5] = "hasProperty";
        names[6] = "<$constructor$>";
        names[7] = "iterator";
        names[8] = "repositories";
        names[9] = "add";
        names[10] = "repositories";
        names[11] = "<$constructor$>";
        names[12] = "toString";
        names[13] = "url";
        names[14] = "username";
        names[15] = "credentials";
        names[16] = "password";
        names[17] = "credentials";
        names[18] = "findByName";
        names[19] = "getConfigurations";
        names[20] = "iterator";
        names[21] = "dependencies";
        names[22] = "add";
        names[23] = "getAppComponents";
        names[24] = "<$constructor$>";
        names[25] = "group";
        names[26] = "name";
        names[27] = "version";
        names[28] = "group";
        names[29] = "artifact";
        names[30] = "property";
        names[31] = "version";
        names[32] = "artifact";
        names[33] = "property";
        names[34] = "isSnapshot";
        names[35] = "artifact";
        names[36] = "property";
        names[37] = "dir";
        names[38] = "tomcat";
        names[39] = "property";
        names[40] = "port";
        names[41] = "tomcat";
        names[42] = "property";
        names[43] = "shutdownPort";
        names[44] = "tomcat";
        names[45] = "property";
        names[46] = "ajpPort";
        names[47] = "tomcat";
        names[48] = "property";
        names[49] = "debugPort";
        names[50] = "tomcat";
        names[51] = "property";
        names[52] = "copyright";
        names[53] = "ide";
        names[54] = "property";
        names[55] = "findByName";
        names[56] = "tasks";
        names[57] = "contains";
        names[58] = "getName";
        names[59] = "getClass";
        names[60] = "properties";
        names[61] = "getAt";
        names[62] = "getAt";
        names[63] = "getAt";
        names[64] = "getAt";
        names[65] = "getAt";
        names[66] = "getAt";
        names[67] = "getAt";
        names[68] = "getAt";
        names[69] = "getAt";
        names[70] = "findByName";
        names[71] = "tasks";
        names[72] = "contains";
        names[73] = "getName";
        names[74] = "getClass";
        names[75] = "properties";
        names[76] = "getAt";
        names[77] = "getAt";
        names[78] = "getAt";
        names[79] = "getAt";
        names[80] = "getAt";
        names[81] = "getAt";
        names[82] = "getAt";
        names[83] = "getTasksByName";
        names[84] = "isEmpty";
        names[85] = "iterator";
        names[86] = "next";
        names[87] = "property";
        names[88] = "iterator";
        names[89] = "getSubprojects";
        names[90] = "hasPlugin";
        names[91] = "pluginManager";
        names[92] = "gradleVersion";
        names[93] = "gradle";
        names[94] = "setFrontClient";
        names[95] = "find";
        names[96] = "subprojects";
        names[97] = "find";
        names[98] = "flatten";
        names[99] = "collect";
        names[100] = "allprojects";
        names[101] = "property";
        names[102] = "hasProperty";
        names[103] = "property";
        names[104] = "hasProperty";
        names[105] = "property";
        names[106] = "withDescription";
        names[107] = "create";
    }

    /**
     * The array length of 108 must exceed the highest slot used, which is 107 for "create" in
     * getErrorMessageBuilder, or filling names throws ArrayIndexOutOfBoundsException.
     */
    private static CallSiteArray $createCallSiteArray() {
        String[] names = new String[108];
        $createCallSiteArray_1(names);
        return new CallSiteArray(CubaModelBuilderImpl.class, names);
    }

    /**
     * Returns the cached array when the soft reference still holds it. Otherwise it builds a new
     * array and stores a fresh reference, so callers always receive a full set of 108 call sites.
     */
    private static CallSite[] $getCallSiteArray() {
        CallSiteArray callSiteArray;
        if($callSiteArray == null || (callSiteArray = (CallSiteArray) $callSiteArray.get()) == null) {
            callSiteArray = $createCallSiteArray();
            $callSiteArray = new SoftReference<>(callSiteArray);
        }

        return callSiteArray.array;
    }

    private static void $reportNullCheckFailure(int paramInd) {
        String msg;
        switch(paramInd) {
            case 1:
                msg = "Argument for @NotNull parameter \'%s\' of %s.%s must not be null";
                break;
            case 2:
                msg = "@NotNull method %s.%s must not return null";
                break;
            default:
                msg = "Argument for @NotNull parameter \'%s\' of %s.%s must not be null";
        }

        int argCount;
        switch(paramInd) {
            // Only the return-value message has two %s placeholders, so its argument array is one
            // shorter and args[2] is left unset.
            case 2:
                argCount = 2;
                break;
            default:
                argCount = 3;
        }

        Object[] args = new Object[argCount];
        switch(paramInd) {
            case 1:
                args[0] = "e";
                break;
            case 2:
                args[0] = "com/telsaria/studio/intellij/project/resolve/CubaModelBuilderImpl";
                break;
            default:
                args[0] = "project";
        }

        switch(paramInd) {
            case 2:
                args[1] = "getErrorMessageBuilder";
                break;
            default:
                args[1] = "com/telsaria/studio/intellij/project/resolve/CubaModelBuilderImpl";
        }

        switch(paramInd) {
            case 2:
                break;
            default:
                args[2] = "getErrorMessageBuilder";
        }

        String ex = String.format(msg, args);
        RuntimeException throwable;
        switch(paramInd) {
            case 2:
                throwable = new IllegalStateException(ex);
                break;
            default:
                throwable = new IllegalArgumentException(ex);
        }

        throw throwable;
    }
}
