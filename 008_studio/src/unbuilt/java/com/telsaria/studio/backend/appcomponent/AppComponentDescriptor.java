/*
 * Builds and maintains the project's app component descriptor, an XML file of modules, artifacts
 * and properties. buildPropertiesXml renders the whole file from a template fed with project flags
 * and property values collected per module from the metadata source. Bus events keep the file in
 * step afterwards. A build file event writes the content and, the first time, adds jar manifest
 * attributes to build.gradle. A feature change event edits the existing DOM by adding or removing
 * modules, artifacts and properties, then writes it back.
 */
package com.telsaria.studio.backend.appcomponent;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.backend.config.AppModule;
import com.telsaria.studio.backend.config.MetadataSource;
import com.telsaria.studio.backend.baseprojects.GradleParser;
import com.telsaria.studio.backend.ddl.ProjectPaths;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.BuildFileEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.DataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppComponentDescriptor {

    private final ProjectEventBus eventBus;
    private final ManagedFileOperations fileStore;
    private final Project project;
    private final TemplateEngine templateEngine;
    private final MetadataSource propertySource;
    private final ScriptParser scriptParser;

    public AppComponentDescriptor(ProjectEventBus eventBus, ManagedFileOperations fileStore, Project project, TemplateEngine templateEngine,
                                  MetadataSource propertySource, ScriptParser scriptParser) {
        this.eventBus = eventBus;
        this.fileStore = fileStore;
        this.project = project;
        this.templateEngine = templateEngine;
        this.propertySource = propertySource;
        this.scriptParser = scriptParser;
        // Registering here lets events reach the object as soon as it is constructed, before
        // initialize runs; dispose is the only place it leaves the bus.
        eventBus.register(this);
    }

    @PostConstruct
    public void initialize() {

    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    /**
     * The template model holds project flags, base project groups, whether init scripts exist, and
     * a prerendered property block per module. Portal and desktop blocks are added only when those
     * features are on, so otherwise their keys are absent. The rendered text is normalized and
     * serialized for the project.
     */
    public String buildPropertiesXml(ProjectPaths paths) {
        Map<String, Object> map = new HashMap<>();
        map.put("modulePrefix", project.getModulePrefix());
        map.put("project_webToolkit", project.isWebToolkit());
        map.put("project_portal", project.isPortal());
        map.put("project_desktop", project.isDesktopClient());
        map.put("project_webThemes", project.isWebThemes());
        map.put("dependsOn", collectBaseProjectGroups());
        map.put("initScriptsExist", paths.initScriptsExist());
        map.put("global_properties", renderProperties(AppModule.GLOBAL));
        map.put("core_properties", renderProperties(AppModule.CORE));
        map.put("web_properties", renderProperties(AppModule.WEB));
        if (project.isPortal()) {
            map.put("portal_properties", renderProperties(AppModule.PORTAL));
        }
        if (project.isDesktopClient()) {
            map.put("desktop_properties", renderProperties(AppModule.DESKTOP));
        }
        return XmlUtils.toXmlString(
                XmlUtils.normalize(templateEngine.processTemplate("appcomponent/app-component.xml", map)), project);
    }

    private String collectBaseProjectGroups() {
        // The set drops repeated groups but gives no fixed order, so groups a and b may be joined
        // as "a, b" or "b, a".
        Set<String> groups = new HashSet<>();
        for (com.telsaria.studio.common.model.module.Project baseProject : project.getBaseProjects()) {
            groups.add(baseProject.getArtifactGroup());
        }
        return Joiner.on(", ").join(groups);
    }

    private String renderProperties(AppModule module) {
        Map<String, String> properties = collectProperties(module);
        // Writes one property element per entry, indented eight spaces and ending in a newline, in
        // the map's insertion order; an empty map yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            sb.append("        ").append("<property name=\"").append(entry.getKey()).append("\"")
                    .append(" value=\"").append(entry.getValue()).append("\"/>\n");
        }
        return sb.toString();
    }

    /**
     * For each known property name of the module, joins its values from the metadata source into
     * one space-separated string. Empty values are skipped, a file property keeps a value only if
     * that file exists under the module directory, and repeats are dropped in first-seen order.
     * Example: values a.xml, empty, a.xml and b.xml, with b.xml missing, give "a.xml", or "+a.xml"
     * if the property is additive. Names left with no values are omitted.
     */
    private Map<String, String> collectProperties(AppModule module) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String propertyName : AppComponentProperties.getPropertyNames(module)) {
            List<String> values = propertySource.getValues(module, propertyName);
            Set<String> valuesToPut = new LinkedHashSet<>();
            for (String value : values) {
                if (Strings.isNullOrEmpty(value))
                    continue;
                if (!AppComponentProperties.isFileProperty(propertyName) || hasPropertyFile(module, value)) {
                    valuesToPut.add(value);
                    // The store persistence configs are put into the map now, while this
                    // property's own entry is put after the loop, so they come before
                    // cuba.additionalStores in the ordered result.
                    if ("cuba.additionalStores".equals(propertyName)) {
                        addPersistenceConfigs(module, properties, value);
                    }
                }
            }
            if (!valuesToPut.isEmpty()) {
                String value = Joiner.on(' ').join(valuesToPut);
                if (AppComponentProperties.isAdditive(propertyName)) {
                    value = "+" + value;
                }
                properties.put(propertyName, value);
            }
        }
        return properties;
    }

    private void addPersistenceConfigs(AppModule module, Map<String, String> properties, String additionalStores) {
        // Splits the value on commas and copies each store's cuba.persistenceConfig_ value when it
        // is not blank; "a,b" with only a configured adds just cuba.persistenceConfig_a.
        Iterable<String> storeNames = DataStore.COMMA_SPLITTER.split(additionalStores);
        for (String store : storeNames) {
            String persistenceConfig = propertySource.getValue(module, "cuba.persistenceConfig_" + store);
            if (StringUtils.isNotBlank(persistenceConfig)) {
                properties.put("cuba.persistenceConfig_" + store, persistenceConfig);
            }
        }
    }

    private boolean hasPropertyFile(AppModule module, String value) {
        // Values are resolved relative to the module's directory in this project.
        Path path = module.getModuleDir(project).resolveFile(value);
        return Files.exists(path);
    }

    @Subscribe
    public void addManifestAttributes(BuildFileEvent e) {
        Path descriptor = project.getPaths().getAppComponentDescriptorPath();
        // Checked before the write, which creates the file, so only a descriptor written for the
        // first time triggers the build.gradle edit.
        boolean isNewFile = !Files.exists(descriptor);

        fileStore.writeFile(descriptor, e.getContent());

        if (isNewFile) {
            StringBuilder sb = new StringBuilder(FileUtils2.readFile(project.getPaths().getBuildGradle()));
            // Parses build.gradle as Groovy and takes the body of the globalModule block; the
            // builder keeps the original text so the new block can be inserted by source offset.
            Node2 buildGradle = GradleParser.findModule(
                    scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY), "globalModule").getBody();

            // Skips the edit if globalModule already has a type 88 node with text App-Component-Id
            // whose sixth ancestor's first child reads manifest, so the block is added only once.
            if (buildGradle.findFirst(node -> node != null
                    && node.getType() == 88
                    && node.getText().equals("App-Component-Id")
                    && node.getAncestor(6).getFirstChild().getText().equals("manifest")) != Node2.NONE) {
                return;
            }

            // The jar block goes right after the end offset of the last type 28 node inside the
            // first type 50 node; if there is none, build.gradle is left unchanged.
            List<Node2> attributesList = buildGradle.findFirst(NodeFilters.ofType(50))
                    .findAll(NodeFilters.ofType(28));
            if (!attributesList.isEmpty()) {
                Node2 lastAttributeCall = attributesList.get(attributesList.size() - 1);
                int pos = lastAttributeCall.getRange(sb).getEnd();
                sb.insert(pos, "\n\n"
                        + "    jar {\n"
                        + "        manifest {\n"
                        + "            attributes('App-Component-Id': cuba.artifact.group)\n"
                        + "            attributes('App-Component-Version': cuba.artifact.version + (cuba.artifact.isSnapshot ? '-SNAPSHOT' : ''))\n"
                        + "        }"
                        + "\n    }");
                fileStore.writeFile(project.getPaths().getBuildGradle(), sb.toString());
            }
        }
    }

    @Subscribe
    public void onToolkitFeaturesChanged(AnnotatedTracked e) {
        Path descriptor = project.getPaths().getAppComponentDescriptorPath();
        // Only an existing descriptor is edited, never created here, and the event is ignored
        // unless one of the five tracked flags changed.
        if (!Files.exists(descriptor)) {
            return;
        }
        ChangeSet changes = e.getChanges();
        if (!changes.isChanged("webToolkit")
                && !changes.isChanged("desktopClient")
                && !changes.isChanged("portal")
                && !changes.isChanged("webThemes")
                && !changes.isChanged("dataStores")) {
            return;
        }

        Document doc = XmlUtils.readDocument(descriptor);
        Element root = doc.getDocumentElement();
        // Each changed flag is applied from the project's current value: on appends a module with
        // its artifact, off removes the module by name and any related artifact or property in the
        // web module. The file is written once after all changes.
        if (changes.isChanged("webToolkit")) {
            if (project.isWebToolkit()) {
                addModule(root, "web-toolkit", "web", null, false, null);
                addWebToolkitArtifact(root);
            } else {
                removeChildren(root, "module", "web-toolkit");
                // If there is no web module, findModule returns null and removeChildren then does
                // nothing.
                removeChildren(findModule(root, "web"), "artifact", project.getModulePrefix() + "-web-toolkit");
                removeChildren(findModule(root, "web"), "property", "cuba.web.widgetSet");
            }
        }
        if (changes.isChanged("desktopClient")) {
            if (project.isDesktopClient()) {
                // The desktop module depends on gui, lists desktop in its blocks attribute and
                // gets the desktop properties.
                addModule(root, "desktop", "gui", "desktop", false, AppModule.DESKTOP);
            } else {
                removeChildren(root, "module", "desktop");
            }
        }
        if (changes.isChanged("portal")) {
            if (project.isPortal()) {
                // The portal module depends on global, its artifact is marked appJar and it gets
                // the portal properties.
                addModule(root, "portal", "global", "portal", true, AppModule.PORTAL);
            } else {
                removeChildren(root, "module", "portal");
            }
        }
        if (changes.isChanged("webThemes")) {
            if (project.isWebThemes()) {
                // The web-themes module has no dependsOn, blocks or properties, and its artifact
                // goes into the web module.
                addModule(root, "web-themes", null, null, false, null);
                addWebThemesArtifact(root);
            } else {
                removeChildren(root, "module", "web-themes");
                removeChildren(findModule(root, "web"), "artifact", "web-themes");
            }
        }
        if (changes.isChanged("dataStores")) {
            // Data store properties are rebuilt in the global module rather than toggled.
            addDataStoreProperties(root);
        }
        fileStore.writeFile(descriptor, XmlUtils.toXmlString(doc, project));
    }

    /**
     * Appends a core artifact with classifier db, ext zip and configuration dbscripts. Nothing is
     * written if the descriptor or its core module is absent, or if core already has a
     * db-classifier artifact, so repeated calls add it only once.
     */
    public void addDbArtifact() {
        Path descriptor = project.getPaths().getAppComponentDescriptorPath();
        if (!Files.exists(descriptor)) {
            return;
        }
        Document doc = XmlUtils.readDocument(descriptor);
        Element root = doc.getDocumentElement();

        Element core = null;
        for (Element module : DomUtil.getChildren(root, "module")) {
            if (Objects.equals("core", module.getAttribute("name"))) {
                core = module;
                break;
            }
        }
        if (core == null) {
            return;
        }

        for (Element artifact : DomUtil.getChildren(core, "artifact")) {
            if (Objects.equals("db", artifact.getAttribute("classifier"))) {
                return;
            }
        }

        Element artifact = DomUtil.appendChild(core, "artifact");
        artifact.setAttribute("name", project.getModulePrefix() + "-core");
        artifact.setAttribute("classifier", "db");
        artifact.setAttribute("ext", "zip");
        artifact.setAttribute("configuration", "dbscripts");

        fileStore.writeFile(descriptor, XmlUtils.toXmlString(doc, project));
    }

    /**
     * Drops every cuba.additionalStores and cuba.persistenceConfig_ property from the global
     * module. Only when the project has additional databases are those names re-added from freshly
     * collected global properties. Without a global module nothing changes.
     */
    private void addDataStoreProperties(Element root) {
        Element global = findModule(root, "global");
        if (global == null) {
            return;
        }

        Predicate<String> filter = propertyName ->
                "cuba.additionalStores".equals(propertyName)
                        || StringUtils.startsWith(propertyName, "cuba.persistenceConfig_");

        for (Element prop : DomUtil.getChildren(global, "property")) {
            if (filter.test(prop.getAttribute("name"))) {
                prop.getParentNode().removeChild(prop);
            }
        }

        if (!project.getAdditionalDb().isEmpty()) {
            Map<String, String> propertyMap = collectProperties(AppModule.GLOBAL);
            for (String property : propertyMap.keySet()) {
                if (filter.test(property)) {
                    addProperty(global, property, propertyMap.get(property));
                }
            }
        }
    }

    private void addWebThemesArtifact(Element root) {
        Element web = findModule(root, "web");
        if (web == null) {
            return;
        }
        // The artifact is named web-themes with configuration themes and is placed after the web
        // module's existing artifacts.
        Element artifact = web.getOwnerDocument().createElement("artifact");
        artifact.setAttribute("name", "web-themes");
        artifact.setAttribute("configuration", "themes");

        addArtifact(web, artifact);
    }

    private void addWebToolkitArtifact(Element root) {
        Element web = findModule(root, "web");
        if (web == null) {
            return;
        }

        Element artifact = web.getOwnerDocument().createElement("artifact");
        configureWebToolkitArtifact(artifact);

        addArtifact(web, artifact);
        // The widget set sits under the project's root package, so root com.example gives
        // com.example.web.toolkit.ui.AppWidgetSet.
        addProperty(web, "cuba.web.widgetSet", project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
    }

    /**
     * Removes every child with this tag whose name attribute matches, and a null parent, as
     * findModule can return, is ignored.
     */
    private void removeChildren(@Nullable Element parent, String tagName, String name) {
        if (parent == null) {
            return;
        }
        for (Element child : DomUtil.getChildren(parent, tagName)) {
            if (Objects.equals(name, child.getAttribute("name"))) {
                parent.removeChild(child);
            }
        }
    }

    private void addProperty(Element module, String name, String value) {
        // Always appends a new element, even when a property with that name already exists.
        Element property = DomUtil.appendChild(module, "property");
        property.setAttribute("name", name);
        property.setAttribute("value", value);
    }

    /**
     * Keeps artifacts grouped by putting the new one right after the last existing artifact, ahead
     * of whatever node follows it, or at the end when there is no artifact or no following node.
     */
    private void addArtifact(Element module, Element artifact) {
        List<Element> artifacts = DomUtil.getChildren(module, "artifact");
        if (artifacts.isEmpty()) {
            module.appendChild(artifact);
        } else {
            Element lastArtifact = artifacts.get(artifacts.size() - 1);
            Node nextSibling = lastArtifact.getNextSibling();
            if (nextSibling != null) {
                module.insertBefore(artifact, nextSibling);
            } else {
                module.appendChild(artifact);
            }
        }
    }

    @Nullable
    private Element findModule(Element root, String moduleName) {
        for (Element module : DomUtil.getChildren(root, "module")) {
            if (Objects.equals(moduleName, module.getAttribute("name"))) {
                return module;
            }
        }
        return null;
    }

    private void configureWebToolkitArtifact(Element artifact) {
        // The artifact name is the module prefix plus -web-toolkit, for example app-web-toolkit
        // for prefix app.
        artifact.setAttribute("name", project.getModulePrefix() + "-web-toolkit");
        artifact.setAttribute("classifier", "web");
        artifact.setAttribute("ext", "zip");
        artifact.setAttribute("configuration", "webcontent");
        artifact.setAttribute("skipIfExists", "web-toolkit");
    }

    /**
     * Appends a module element without checking for an existing one of that name, setting
     * dependsOn and blocks only when given. It adds one artifact named prefix-moduleName, for
     * example app-desktop for prefix app. When props is given, properties are collected the same
     * way as for the template.
     */
    private void addModule(Element root, String moduleName, @Nullable String dependsOn, @Nullable String blocks, boolean appJar, @Nullable AppModule props) {
        Element module = DomUtil.appendChild(root, "module");
        module.setAttribute("name", moduleName);
        if (dependsOn != null) {
            module.setAttribute("dependsOn", dependsOn);
        }
        if (blocks != null) {
            module.setAttribute("blocks", blocks);
        }
        Element artifact = DomUtil.appendChild(module, "artifact");
        artifact.setAttribute("name", project.getModulePrefix() + "-" + moduleName);
        if (appJar) {
            artifact.setAttribute("appJar", "true");
        }
        if (props != null) {
            Map<String, String> propertyMap = collectProperties(props);
            for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                addProperty(module, entry.getKey(), entry.getValue());
            }
        }
    }
}
