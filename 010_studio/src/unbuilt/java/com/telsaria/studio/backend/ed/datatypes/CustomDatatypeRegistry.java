/*
 * Collects the project's custom datatypes from two XML sources: the global module's datatypes.xml
 * and the metadata files listed in the cuba.metadataConfig property. Each datatype element needs a
 * class. Its Java type and id come from attributes, or else from the datatype class's Java source,
 * parsed with AstParser. Entries carry their Location, so either source can be reloaded alone.
 * File-change and project-property events from the EventHub trigger those reloads under the
 * workspace's app lock.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.parser.AstParser;
import com.telsaria.studio.backend.ast.parser.Literals;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype.Location;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ConfigFiles;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.GlobalModule;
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

public class CustomDatatypeRegistry {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private final Project workspace;
    private final EventHub listenerRegistry;
    private final AppProperties appProperties;
    /**
     * Holds entries from both sources. Reloads remove only the entries tagged with the source
     * being reloaded.
     */
    private List<CustomDatatype> datatypes = Collections.synchronizedList(new LinkedList<>());
    private AstParser astParser;
    private ErrorReporter errorReporter;
    private SourcesLoader sourceResolver;

    public CustomDatatypeRegistry(Project workspace,
                                  EventHub listenerRegistry,
                                  AppProperties appProperties,
                                  AstParser astParser,
                                  ErrorReporter errorReporter,
                                  SourcesLoader sourceResolver) {
        this.workspace = workspace;
        this.listenerRegistry = listenerRegistry;
        this.appProperties = appProperties;
        this.astParser = astParser;
        this.errorReporter = errorReporter;
        this.sourceResolver = sourceResolver;

        // Registering in the constructor lets the @Subscribe handlers get events; destroy undoes
        // it.
        listenerRegistry.register(this);
    }

    @PostConstruct
    public void init() {
        // Order matters: parseDatatype replaces any entry with the same id, so a metadata datatype
        // overrides a datatypes.xml one with an equal id.
        loadDatatypesXml();
        loadMetadataDatatypes();
    }

    @PreDestroy
    public void destroy() {
        listenerRegistry.unregister(this);
    }

    public List<CustomDatatype> getDatatypes() {
        // Read-only view backed by the live list, so later reloads show through it.
        return Collections.unmodifiableList(datatypes);
    }

    @Nullable
    public CustomDatatype findByCustomClass(String className) {
        for (CustomDatatype datatype : datatypes) {
            if (Objects.equals(datatype.getCustomClass(), className)) {
                return datatype;
            }
        }

        return null;
    }

    @Nullable
    public CustomDatatype findById(String id) {
        for (CustomDatatype datatype : datatypes) {
            if (Objects.equals(datatype.getId(), id)) {
                return datatype;
            }
        }

        return null;
    }

    public void loadMetadataDatatypes() {
        // Old metadata entries are dropped even when no metadata files are found below, so a
        // missing config leaves only datatypes.xml entries.
        datatypes.removeIf(customDatatype -> customDatatype.getLocation() == Location.METADATA);

        List<Path> files = findMetadataFiles();
        if (files == null || files.isEmpty()) {
            logger.error("metadata.xml file not found");
            return;
        }

        for (Path file : files) {
            // Path.endsWith compares whole name elements, so only a file named exactly
            // cuba-metadata.xml is skipped.
            if (file.endsWith("cuba-metadata.xml")) {
                // do not load datatypes from cuba
                continue;
            }

            Document document = XmlFiles.parseXmlFileOrDefault(file, "metadata");
            Element metadataElement = document.getDocumentElement();

            // Only datatype elements under a datatypes child of the root element are read; files
            // without one add nothing.
            Element datatypesElement = DomUtil.getChild(metadataElement, "datatypes");
            if (datatypesElement == null) {
                continue;
            }

            List<Element> datatypeElementList = DomUtil.getChildren(datatypesElement, "datatype");

            for (Element datatypeElement : datatypeElementList) {
                parseDatatype(datatypeElement, Location.METADATA);
            }
        }
    }

    public void loadDatatypesXml() {
        datatypes.removeIf(customDatatype -> customDatatype.getLocation() == Location.DATATYPES);

        Document document = XmlFiles.parseXmlFileOrDefault(getDatatypesXmlPath(), "datatypes");
        Element rootElement = document.getDocumentElement();

        List<Element> datatypeElementList = DomUtil.getChildren(rootElement, "datatype");

        for (Element datatypeElement : datatypeElementList) {
            parseDatatype(datatypeElement, Location.DATATYPES);
        }
    }

    /**
     * Silently skips an element with no class, or one whose Java type cannot be found. Skips an
     * element whose id cannot be found, with a warning, and one whose id matches a basic datatype
     * name. Otherwise it adds a new entry, replacing an existing entry with the same id from
     * either source.
     */
    private void parseDatatype(Element datatypeElement, Location location) {
        String className = datatypeElement.getAttribute("class");

        if (StringUtils.isBlank(className)) {
            return;
        }

        String javaType = datatypeElement.getAttribute("javaType");
        if (StringUtils.isBlank(javaType)) {
            javaType = resolveJavaType(className);
        }

        if (StringUtils.isBlank(javaType)) {
            return;
        }

        String id = datatypeElement.getAttribute("id");
        if (StringUtils.isBlank(id)) {
            id = resolveDatatypeId(className);
        }

        if (StringUtils.isBlank(id)) {
            logger.warn("Unable parse datatype name of datatype class: " + className);
            return;
        }

        for (Datatypes.BasicDatatype basicDatatype : Datatypes.BasicDatatype.values()) {
            if (Objects.equals(basicDatatype.getName(), id)) {
                logger.debug("Overridden custom datatype '{}' could not be loaded", id);
                return;
            }
        }

        // The arguments are in constructor order (class, id, fqn, sqlType): javaType becomes the
        // fqn. A missing sqlType attribute yields the DOM empty string.
        CustomDatatype customDatatype = new CustomDatatype(className, id, javaType,
                datatypeElement.getAttribute("sqlType"), location);

        CustomDatatype foundDatatype = findById(id);
        if (foundDatatype != null) {
            datatypes.remove(foundDatatype);
        }

        datatypes.add(customDatatype);
    }

    @Nullable
    private String readJavaSource(String className) {
        // Looks first in the global module's sources, then asks the sources loader with the dots
        // turned into slashes, so pkg.MoneyDatatype becomes pkg/MoneyDatatype.java. Returns null
        // when neither gives an existing file.
        Path srcFile = workspace.getModule(GlobalModule.class).resolveSrcPath(ClassNames.parse(className).toFilePath(".java"));

        if (!Files.exists(srcFile)) {
            srcFile = sourceResolver.findFile(className.replace('.', '/') + ".java");
        }

        if (srcFile == null || !Files.exists(srcFile)) {
            return null;
        }

        return FileUtils2.readText(srcFile);
    }

    @Nullable
    private String resolveJavaType(String className) {
        String javaClassSource = readJavaSource(className);

        if (StringUtils.isBlank(javaClassSource)) {
            return null;
        }

        AstNode javaClassNode = astParser.findAnnotation(new StringBuilder(javaClassSource), "JavaClass");

        if (javaClassNode == AstNode.NONE) {
            return null;
        }

        AstNode javaClassParamNode =
                javaClassNode.findFirst(NodeFilters.ofType(59));

        if (javaClassParamNode == AstNode.NONE) {
            return null;
        }

        String javaClassNameFromAnnotation = astParser.getValueText(javaClassParamNode);

        if (StringUtils.isBlank(javaClassNameFromAnnotation)) {
            return null;
        }

        // Trims trailing text in two steps: a value of "Money.class." loses the dot, then
        // ".class", leaving "Money".
        if (javaClassNameFromAnnotation.endsWith(".")) {
            javaClassNameFromAnnotation = javaClassNameFromAnnotation.substring(0, javaClassNameFromAnnotation.length() - 1);
        }

        if (javaClassNameFromAnnotation.endsWith(".class")) {
            javaClassNameFromAnnotation = javaClassNameFromAnnotation.substring(0, javaClassNameFromAnnotation.length() - 6);
        }

        AstNode importNode = astParser.parseImports(javaClassSource, "");

        String javaClass = astParser.resolveClassName(javaClassNameFromAnnotation, importNode);

        // A blank result is reported to the user and still returned, so parseDatatype then skips
        // the element.
        if (StringUtils.isBlank(javaClass)) {
            errorReporter.reportError("Loading datatypes error.\n" +
                    "Failed to get @JavaClass for " + className + ". Please, specify import for java class.");
        }

        return javaClass;
    }

    /**
     * Takes the datatype id from the class's NAME field: the value is the first node of type 139
     * whose second sibling has type 80, with its quotes stripped. Returns null when the source,
     * the field or such a node is missing.
     */
    @Nullable
    public String resolveDatatypeId(String className) {
        String javaClassSource = readJavaSource(className);

        if (StringUtils.isBlank(javaClassSource)) {
            return null;
        }

        AstNode nameNodeBlock = astParser.findField(new StringBuilder(javaClassSource), "NAME");

        if (nameNodeBlock == AstNode.NONE) {
            return null;
        }

        AstNode nameNode = nameNodeBlock.find(node -> {
            if (node != null) {
                return node.getSibling(2).getType() == 80 &&
                        node.getType() == 139;
            }
            return false;
        });

        if (nameNode == AstNode.NONE) {
            return null;
        }

        return Literals.unquote(nameNode.getText());
    }

    /**
     * Returns null, not an empty list, when the property has no entries. Each name is tried in the
     * global module's sources, then through the sources loader. Names found in neither are
     * dropped.
     */
    public List<Path> findMetadataFiles() {
        List<String> metadataConfig = appProperties.getListProperty("cuba.metadataConfig");

        if (metadataConfig.isEmpty()) {
            return null;
        }

        List<Path> metadataFiles = new ArrayList<>();
        AbstractModule globalModule = workspace.getModule(GlobalModule.class);

        for (String fileName : metadataConfig) {
            Path path = globalModule.resolveSrcPath(fileName);
            if (Files.exists(path)) {
                metadataFiles.add(path);
            } else {
                Path sourcePath = sourceResolver.findFile(fileName);
                if (sourcePath != null) {
                    metadataFiles.add(sourcePath);
                }
            }
        }

        return metadataFiles;
    }

    @Nullable
    public Path findMetadataFile() {
        List<String> metadataConfig = appProperties.getListProperty("cuba.metadataConfig");

        if (metadataConfig.isEmpty()) {
            return null;
        }

        AbstractModule globalModule = workspace.getModule(GlobalModule.class);

        String metadataFile = ConfigFiles.findExistingName(metadataConfig, globalModule);

        Path path = globalModule.resolveSrcPath(metadataFile);

        return Files.exists(path) ? path : null;
    }

    private Path getDatatypesXmlPath() {
        return workspace.getModule(GlobalModule.class).resolveSrcPath("datatypes.xml");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // A change to datatypes.xml reloads only that source. Any other path reloads metadata
        // entries only if it is one of the currently configured metadata files.
        if (getDatatypesXmlPath().equals(event.getPath())) {
            workspace.getAppLock().execute(this::loadDatatypesXml);
        } else {
            List<Path> metadataFiles = findMetadataFiles();
            if (metadataFiles != null && metadataFiles.contains(event.getPath())) {
                workspace.getAppLock().execute(this::loadMetadataDatatypes);
            }
        }
    }

    @Subscribe
    public void onProjectPropertiesChanged(ModelEntityEvent event) {
        // A change to ownBaseProjects reloads metadata datatypes, because findMetadataFiles can
        // also locate files through the sources loader.
        if (event.getChangedProperties().contains("ownBaseProjects")) {
            workspace.getAppLock().execute(this::loadMetadataDatatypes);
        }
    }
}
