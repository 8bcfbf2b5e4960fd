/*
 * Keeps the project's list of custom datatypes, built from the global module's datatypes.xml and
 * from every metadata config listed in the application properties. Each datatype element becomes a
 * CustomDatatype. When an element lacks its Java type or its name, that value is recovered by
 * parsing the Java source of the datatype class. Entries record which source they came from, so
 * each source can be reloaded on its own. The constructor subscribes to the event engine, and file
 * and project change events reload the affected source under the project's application lock.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatatypesManager {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final Project project;
    private final EventEngine eventEngine;
    private final CoreAppPropertiesLoader coreAppPropertiesLoader;

    /**
     * Holds the entries from both sources, with at most one entry per datatype name, because
     * loadAndPutCustomDatatype removes any entry with the same name before it adds a new one.
     */
    private List<CustomDatatype> customDatatypes = Collections.synchronizedList(new LinkedList<>());
    private JavaParser javaParser;
    private Console console;
    private BaseSources baseSources;

    public DatatypesManager(Project project,
                            EventEngine eventEngine,
                            CoreAppPropertiesLoader coreAppPropertiesLoader,
                            JavaParser javaParser,
                            Console console,
                            BaseSources baseSources) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.javaParser = javaParser;
        this.console = console;
        this.baseSources = baseSources;

        // Registration happens before start has loaded anything; stop removes it.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
        // The order matters: both loads replace entries of the same name, so at startup a metadata
        // definition, loaded second, wins over a datatypes.xml one.
        loadCustomDatatypesFromDatatypes();
        loadCustomDatatypesFromMetadata();
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    public List<CustomDatatype> getCustomDatatypes() {
        // A read-only view of the live list, so later reloads show through it.
        return Collections.unmodifiableList(customDatatypes);
    }

    @Nullable
    public CustomDatatype findCustomTypeByDatatypeClass(String datatypeClass) {
        // Returns the first match or null; a null argument matches an entry whose class is null.
        for (CustomDatatype customDatatype : customDatatypes) {
            if (Objects.equals(customDatatype.getDatatypeClass(), datatypeClass)) {
                return customDatatype;
            }
        }
        return null;
    }

    @Nullable
    public CustomDatatype findCustomTypeByDatatypeName(String datatypeName) {
        for (CustomDatatype customDatatype : customDatatypes) {
            if (Objects.equals(customDatatype.getDatatypeName(), datatypeName)) {
                return customDatatype;
            }
        }
        return null;
    }

    public void loadCustomDatatypesFromMetadata() {
        // Only metadata-sourced entries are cleared, so datatypes.xml entries remain. If no config
        // paths are found, the method returns with the metadata entries already gone.
        customDatatypes.removeIf(cd -> cd.getLocation() == CustomDatatype.Location.METADATA);

        List<Path> allExistingMetadataPaths = getAllExistingMetadataPaths();
        if (allExistingMetadataPaths == null || allExistingMetadataPaths.isEmpty()) {
            log.error("metadata.xml file not found");
            return;
        }

        for (Path metadataPath : allExistingMetadataPaths) {
            // Path.endsWith compares whole name elements, so only a file whose last element equals
            // this name is skipped, not one whose name merely ends with it.
            if (metadataPath.endsWith("cuba-metadata.xml"))
                continue;
            Document doc = StudioXml.parseSafe(metadataPath, "metadata");
            Element rootElem = doc.getDocumentElement();

            Element datatypesElem = DomUtil.getChild(rootElem, "datatypes");
            // A metadata file without a datatypes element adds nothing.
            if (datatypesElem == null) {
                continue;
            }
            for (Element datatypeElem : DomUtil.getChildren(datatypesElem, "datatype")) {
                loadAndPutCustomDatatype(datatypeElem, CustomDatatype.Location.METADATA);
            }
        }
    }

    public void loadCustomDatatypesFromDatatypes() {
        // Metadata entries stay, but a datatypes.xml entry loaded here replaces any metadata entry
        // with the same name.
        customDatatypes.removeIf(cd -> cd.getLocation() == CustomDatatype.Location.DATATYPES);

        Path datatypesPath = getDatatypesPath();

        Document doc = StudioXml.parseSafe(datatypesPath, "datatypes");
        Element rootElem = doc.getDocumentElement();

        for (Element datatypeElem : DomUtil.getChildren(rootElem, "datatype")) {
            loadAndPutCustomDatatype(datatypeElem, CustomDatatype.Location.DATATYPES);
        }
    }

    private void loadAndPutCustomDatatype(Element datatypeElem, CustomDatatype.Location location) {
        String datatypeClass = datatypeElem.getAttribute("class");
        if (StringUtils.isBlank(datatypeClass))
            return;

        String javaType = datatypeElem.getAttribute("javaType");
        if (StringUtils.isBlank(javaType)) {
            javaType = getJavaType(datatypeClass); //datatypeClass e.g.: "com.company.demo.EmailDatatype"
        }
        if (StringUtils.isBlank(javaType))
            return;

        String datatypeName = datatypeElem.getAttribute("id"); //datatype name, e.g.: "email"
        if (StringUtils.isBlank(datatypeName)) {
            datatypeName = getDatatypeName(datatypeClass);
        }

        if (StringUtils.isBlank(datatypeName)) {
            log.warn("Unable parse datatype name of datatype class: " + datatypeClass);
            return;
        }

        // Built-in names cannot be redefined: a datatype whose name matches a basic datatype's
        // name is dropped, with only a debug log.
        for (Datatypes.BasicDatatype basicDatatype : Datatypes.BasicDatatype.values()) {
            if (Objects.equals(basicDatatype.getName(), datatypeName)) {
                log.debug("Overridden custom datatype '{}' could not be loaded", datatypeName);
                return;
            }
        }

        CustomDatatype customDatatype = new CustomDatatype(datatypeClass, datatypeName, javaType,
                datatypeElem.getAttribute("sqlType"), location);

        // The match is by name only, whatever the location, so the most recently loaded definition
        // of a name wins.
        CustomDatatype sameCustomType = findCustomTypeByDatatypeName(datatypeName);
        if (sameCustomType != null) {
            customDatatypes.remove(sameCustomType);
        }

        customDatatypes.add(customDatatype);
    }

    @Nullable
    private String getDatatypeClassSource(String datatypeClass) {
        // Looks in the global module first, then in the base sources. For example,
        // "com.company.demo.EmailDatatype" is looked up there as
        // "com/company/demo/EmailDatatype.java".
        Module.Global globalModule = project.getModule(Module.Global.class);
        String reference = ClassName.from(datatypeClass).getReference(".java");
        Path referencePath = globalModule.getReferencePath(reference);
        if (!Files.exists(referencePath)) {
            referencePath = baseSources.getAbsolutePath(datatypeClass.replace('.', '/') + ".java");
        }
        // Null means the source was not found in either place; both callers then return null, and
        // loadAndPutCustomDatatype skips the element.
        if (referencePath != null && Files.exists(referencePath)) {
            return StudioFiles.readString(referencePath);
        }
        return null;
    }

    @Nullable
    private String getJavaType(String datatypeClass) {
        String source = getDatatypeClassSource(datatypeClass);
        if (StringUtils.isBlank(source))
            return null;

        //get @JavaClass annotation of custom datatype
        AstNode annotationNode = javaParser.getExprClassAnnotation(new StringBuilder(source), "JavaClass");
        if (annotationNode == AstNode.NOT_FOUND) {
            return null;
        }
        // 59 is the parser's token type of the dot node
        AstNode dotNode = annotationNode.findChild(AstNodePredicates.type(59));
        if (dotNode == AstNode.NOT_FOUND) {
            return null;
        }

        // The built name may end in a dot or in ".class", and both are stripped in that order. For
        // example, "Email.class." becomes "Email.class" and then "Email".
        String className = javaParser.buildName(annotationNode);
        if (StringUtils.isBlank(className))
            return null;
        if (className.endsWith(".")) {
            className = className.substring(0, className.length() - 1);
        }
        if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - 6);
        }

        AstNode rootNode = javaParser.getRootNode(source, "");
        // Resolves the simple name to a fully qualified one against the parsed source of the
        // datatype class.
        String fqnType = javaParser.getFQNType(className, rootNode);
        if (StringUtils.isBlank(fqnType)) {
            // A blank result is still returned after this message, so the caller skips the
            // element.
            console.println("Loading datatypes error." +
                    "\nFailed to get @JavaClass for " + datatypeClass + ". " +
                    "Please, specify import for java class.");
        }
        return fqnType;
    }

    @Nullable
    public String getDatatypeName(String datatypeClass) {
        String source = getDatatypeClassSource(datatypeClass);
        if (StringUtils.isBlank(source))
            return null;

        AstNode attrNode = javaParser.getAttribute(new StringBuilder(source), "NAME");
        if (attrNode == AstNode.NOT_FOUND)
            return null;
        // string literal (type 139) whose grandparent is the assignment (type 80)
        AstNode stringLiteralNode = attrNode.find(input -> input != null &&
                input.getNthParent(2).getType() == 80 &&
                input.getType() == 139);
        if (stringLiteralNode == AstNode.NOT_FOUND)
            return null;

        // The literal text includes its quotes, which are removed here; for example, the literal
        // "email" yields email.
        return JavaParserHelper.trimQuotes(stringLiteralNode.getText());
    }

    public List<Path> getAllExistingMetadataPaths() {
        List<String> metadataConfigs = coreAppPropertiesLoader.getProperties("cuba.metadataConfig");
        // Returns null rather than an empty list when the property has no values, so callers must
        // check for both.
        if (metadataConfigs.isEmpty())
            return null;

        List<Path> allMetadataPaths = new ArrayList<>();
        Module global = project.getModule(Module.Global.class);
        for (String metadataConfig : metadataConfigs) {
            // Each config is looked up in the global module first; the base-sources path is used
            // only when the module file does not exist.
            Path path = global.getReferencePath(metadataConfig);
            if (Files.exists(path)) {
                allMetadataPaths.add(path);
                continue;
            }

            path = baseSources.getAbsolutePath(metadataConfig);
            if (path != null) {
                allMetadataPaths.add(path);
            }
        }

        return allMetadataPaths;
    }

    @Nullable
    public Path getProjectMetadataPath() {
        List<String> metadataConfigs = coreAppPropertiesLoader.getProperties("cuba.metadataConfig");
        if (metadataConfigs.isEmpty())
            return null;
        Module global = project.getModule(Module.Global.class);
        // Only the project's actual metadata config file is returned, and only if it exists.
        String metadataFilename = StudioUtils.getActualConfigFile(metadataConfigs, global);
        Path path = global.getReferencePath(metadataFilename);
        return Files.exists(path) ? path : null;
    }

    private Path getDatatypesPath() {
        Module.Global global = project.getModule(Module.Global.class);
        // A fixed file name, resolved against the global module.
        return global.getReferencePath("datatypes.xml");
    }

    @Subscribe
    public void onFileChangeEvent(FileChangeEvent event) {
        Path datatypesPath = getDatatypesPath();
        // A change to datatypes.xml reloads only the DATATYPES entries. A change to one of the
        // listed metadata files reloads only the METADATA entries. Both reloads run under the
        // project's application lock.
        if (datatypesPath.equals(event.getPath())) {
            project.getAppLock().execute(this::loadCustomDatatypesFromDatatypes);
        } else {
            List<Path> metadataPaths = getAllExistingMetadataPaths();
            if (metadataPaths != null && metadataPaths.contains(event.getPath())) {
                project.getAppLock().execute(this::loadCustomDatatypesFromMetadata);
            }
        }
    }

    @Subscribe
    public void onProjectChangeEvent(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        // Only a change to the ownBaseProjects property triggers a reload, and it reloads only the
        // metadata entries, because the metadata paths are resolved partly through the base
        // sources.
        if (changes.isChanged("ownBaseProjects")) {
            project.getAppLock().execute(this::loadCustomDatatypesFromMetadata);
        }
    }
}
