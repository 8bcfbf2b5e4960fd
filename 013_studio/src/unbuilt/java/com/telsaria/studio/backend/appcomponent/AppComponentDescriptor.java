/*
 * Generates and updates a project's app-component XML descriptor and adjusts build.gradle to
 * match. buildDescriptor renders a template from project flags, base-project groups and per-scope
 * property fragments. The event handlers, subscribed through the hub in the constructor, write the
 * descriptor text and patch build.gradle on first creation, or add and remove module elements when
 * module flags change. addDbArtifact adds a db artifact to the core module. Property values for
 * rendering and for new modules both come from collectProperties, which reads the module
 * properties and checks referenced files on disk.
 */
package com.telsaria.studio.backend.appcomponent;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertyScope;
import com.telsaria.studio.backend.dbupdate.ColumnTypeMapper;
import com.telsaria.studio.backend.project.GradleUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.NameHolder;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;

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

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppComponentDescriptor
{
    private final ProjectFileManager fileStore;
    private final Project project;
    private final TemplateProcessor templates;
    private final AppProperties moduleProperties;
    private final AstParser scriptParserFactory;

    public AppComponentDescriptor(EventHub eventHub, ProjectFileManager fileStore, Project project,
                                  TemplateProcessor templates, AppProperties moduleProperties, AstParser scriptParserFactory)
    {
        this.fileStore = fileStore;
        this.project = project;
        this.templates = templates;
        this.moduleProperties = moduleProperties;
        this.scriptParserFactory = scriptParserFactory;
        // Registering here wires the @Subscribe handlers below to the hub as soon as the object
        // exists; initialize adds nothing further.
        eventHub.register(this);
    }

    @PostConstruct
    public void initialize()
    {
    }

    /**
     * The template receives boolean module flags, a comma-joined group list, an init-script flag
     * and pre-rendered property lines; portal and desktop lines are supplied only when those
     * modules are enabled.
     */
    public String buildDescriptor(ColumnTypeMapper scriptInfo)
    {
        Map<String, Object> properties = new HashMap<>();

        properties.put("modulePrefix", project.getModulePrefix());

        properties.put("project_webToolkit", project.isWebToolkit());
        properties.put("project_portal", project.isPortal());
        properties.put("project_desktop", project.isDesktopClient());

        properties.put("dependsOn", collectBaseProjectGroups());

        properties.put("initScriptsExist", scriptInfo.hasInitScripts());

        properties.put("global_properties", renderProperties(AppPropertyScope.GLOBAL));
        properties.put("core_properties", renderProperties(AppPropertyScope.CORE));
        properties.put("web_properties", renderProperties(AppPropertyScope.WEB));
        if (project.isPortal())
            properties.put("portal_properties", renderProperties(AppPropertyScope.PORTAL));
        if (project.isDesktopClient())
            properties.put("desktop_properties", renderProperties(AppPropertyScope.DESKTOP));

        String descriptor = templates.renderResource("appcomponent/app-component.xml", properties);
        // The rendered text is parsed strictly and then serialized through XmlUtils with the
        // project, so the returned string comes from the DOM rather than straight from the
        // template.
        Document document = XmlUtils.parseXmlStrict(descriptor);
        return XmlUtils.documentToString(document, project);
    }

    private String collectBaseProjectGroups()
    {
        // A set drops repeated groups, so two base projects in group a give just a; the join order
        // follows the HashSet, not the base-project order.
        Set<String> groups = new HashSet<>();
        for (BaseProject baseProject : project.getBaseProjects()) {
            groups.add(baseProject.getArtifactGroup());
        }
        return Joiner.on(", ").join(groups);
    }

    /**
     * Each collected entry becomes one property element line indented by eight spaces, with name
     * and value attributes and a trailing newline; for example name cuba.viewsConfig and value
     * +a.xml give one such line. A scope with no entries yields an empty string.
     */
    private String renderProperties(AppPropertyScope scope)
    {
        Map<String, String> properties = collectProperties(scope);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            sb.append("        ").append("<property name=\"").append(entry.getKey())
                    .append("\" value=\"").append(entry.getValue()).append("\"/>\n");
        }
        return sb.toString();
    }

    /**
     * Walks the scope's known names in order. For each name it keeps non-empty values, drops those
     * whose file is checked and missing under the scope's module, and removes duplicates while
     * keeping first order. It then joins the values with spaces and adds a leading plus unless the
     * name is exempt. Names left with no value are omitted. Example: values a.xml, empty, a.xml
     * and b.xml, with b.xml absent, give +a.xml.
     */
    private Map<String, String> collectProperties(AppPropertyScope scope)
    {
        Map<String, String> result = new LinkedHashMap<>();
        List<String> names = ModuleProperties.getPropertyNames(scope);
        for (String name : names) {
            List<String> values = moduleProperties.getValues(scope, name);
            Set<String> set = new LinkedHashSet<>();
            for (String value : values) {
                if (!Strings.isNullOrEmpty(value)) {
                    if (!ModuleProperties.isFileChecked(name) || propertyFileExists(scope, value)) {
                        set.add(value);
                    }
                }
            }
            if (!set.isEmpty()) {
                String val = Joiner.on(' ').join(set);
                if (ModuleProperties.isPlusPrefixed(name)) {
                    val = "+" + val;
                }
                result.put(name, val);
            }
        }
        return result;
    }

    private boolean propertyFileExists(AppPropertyScope scope, String file)
    {
        // The value is resolved as a relative path against the directory scope.getModule returns
        // for this project.
        return Files.exists(scope.getModule(project).resolve(file));
    }

    /**
     * Handles a NameHolder event whose name is the full descriptor text to write; build.gradle is
     * touched only when the descriptor did not exist before this write.
     */
    @Subscribe
    public void onBuildGradleEvent(NameHolder nameHolder)
    {
        Path appComponentDescriptorPath = project.getProjectPaths().getAppComponentDescriptorPath();
        // Checked before the write so the test reflects whether the descriptor existed beforehand.
        boolean appComponentDescriptorExists = Files.exists(appComponentDescriptorPath);
        fileStore.writeFile(appComponentDescriptorPath, nameHolder.getName());

        if (!appComponentDescriptorExists) {
            // Held in a StringBuilder so text can be inserted at an AST span offset computed
            // against the same buffer.
            StringBuilder sb = new StringBuilder(FileUtils2.readFile(project.getProjectPaths().getBuildGradle()));
            String gradleScript = sb.toString();
            AstNode root = scriptParserFactory.parse(gradleScript, "build.gradle", Language.GROOVY);
            AstNode n = GradleUtils.findBlock(root, "globalModule");
            // The search for an existing manifest attribute covers the parent of the globalModule
            // block, which holds globalModule and its sibling blocks.
            AstNode taskList = n.getParent();
            // the jar manifest block is only added when no App-Component-Id manifest attribute is declared yet
            AstNode appComponentIdNode = taskList.findFirst(node ->
                    node != null &&
                            node.getType() == 88 &&
                            node.getText().equals("App-Component-Id") &&
                            node.getAncestor(6).getFirstChild().getText().equals("manifest")
            );
            if (appComponentIdNode == AstNode.notFound) {
                // Reuses n for the first type-50 node under that parent and collects its type-28
                // children; the new block goes after the last of them.
                n = taskList.findFirst(NodePredicates.ofType(50));
                List<AstNode> statements = n.findChildren(NodePredicates.ofType(28));
                // With no such children nothing is inserted and build.gradle is left as it was.
                if (!statements.isEmpty()) {
                    AstNode lastStatement = statements.get(statements.size() - 1);
                    // End offset of the last child's span, so the jar block starts after a blank
                    // line right after it.
                    int position = lastStatement.getSpan(sb).getEnd();
                    sb.insert(position, "\n\n" +
                            "    jar {\n" +
                            "        manifest {\n" +
                            "            attributes('App-Component-Id': cuba.artifact.group)\n" +
                            "            attributes('App-Component-Version': cuba.artifact.version + (cuba.artifact.isSnapshot ? '-SNAPSHOT' : ''))\n" +
                            "        }\n" +
                            "    }");
                    fileStore.writeFile(project.getProjectPaths().getBuildGradle(), sb.toString());
                }
            }
        }
    }

    /**
     * Returns early when there is no descriptor yet or none of the three module flags changed, so
     * unrelated session changes never rewrite the file.
     */
    @Subscribe
    public void updateModules(SessionEvent sessionEvent)
    {
        Path appComponentDescriptorPath = project.getProjectPaths().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath))
            return;

        BeanChangeTracker t = sessionEvent.getChanges();
        if (!t.isChanged("webToolkit") && !t.isChanged("desktopClient") && !t.isChanged("portal"))
            return;

        Document document = XmlUtils.parseXmlFile(appComponentDescriptorPath);
        Element rootElement = document.getDocumentElement();

        // Acts when the flag changed, except when it is now on and the module is already present,
        // which prevents a duplicate module. Turning web toolkit on adds the module plus an
        // artifact and a widget set property in the web module; turning it off removes all three.
        if (t.isChanged("webToolkit") && !(project.isWebToolkit() && hasModule(rootElement, "web-toolkit"))) {
            if (project.isWebToolkit()) {
                addModule(rootElement, "web-toolkit", "web", "web", false, null);
                addWebToolkitModule(rootElement);
            } else {
                removeChildren(rootElement, "module", "web-toolkit");
                // Only modules named web are cleaned, and only of the toolkit artifact and widget
                // set property that addWebToolkitModule adds.
                for (Element webModule : DomUtil.getChildren(rootElement, "module")) {
                    if (Objects.equals("web", webModule.getAttribute("name"))) {
                        removeChildren(webModule, "artifact", project.getModulePrefix() + "-web-toolkit");
                        removeChildren(webModule, "property", "cuba.web.widgetSet");
                    }
                }
            }
        }
        if (t.isChanged("desktopClient") && !(project.isDesktopClient() && hasModule(rootElement, "desktop"))) {
            if (project.isDesktopClient()) {
                addModule(rootElement, "desktop", "gui", "desktop", false, AppPropertyScope.DESKTOP);
            } else {
                removeChildren(rootElement, "module", "desktop");
            }
        }
        if (t.isChanged("portal") && !(project.isPortal() && hasModule(rootElement, "portal"))) {
            if (project.isPortal()) {
                addModule(rootElement, "portal", "global", "portal", true, AppPropertyScope.PORTAL);
            } else {
                removeChildren(rootElement, "module", "portal");
            }
        }

        // All three edits share one parsed document and are written back in a single write.
        fileStore.writeFile(appComponentDescriptorPath, XmlUtils.documentToString(document, project));
    }

    /**
     * Does nothing without a descriptor or a core module, or when core already has an artifact
     * with classifier db, so repeated calls add at most one; otherwise it appends one named
     * prefix-core for the dbscripts configuration and writes the file.
     */
    public void addDbArtifact()
    {
        Path appComponentDescriptorPath = project.getProjectPaths().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath))
            return;

        Document document = XmlUtils.parseXmlFile(appComponentDescriptorPath);
        Element rootElement = document.getDocumentElement();

        Element coreModule = null;
        List<Element> moduleElements = DomUtil.getChildren(rootElement, "module");
        for (Element moduleElement : moduleElements) {
            if (Objects.equals("core", moduleElement.getAttribute("name"))) {
                coreModule = moduleElement;
                break;
            }
        }
        if (coreModule != null) {
            List<Element> artifacts = DomUtil.getChildren(coreModule, "artifact");
            for (Element artifactElem : artifacts) {
                if (Objects.equals("db", artifactElem.getAttribute("classifier"))) {
                    return;
                }
            }
            Element dbArtifact = DomUtil.appendChild(coreModule, "artifact");
            dbArtifact.setAttribute("name", project.getModulePrefix() + "-core");
            dbArtifact.setAttribute("classifier", "db");
            dbArtifact.setAttribute("configuration", "dbscripts");

            fileStore.writeFile(appComponentDescriptorPath, XmlUtils.documentToString(document, project));
        }
    }

    /**
     * Places the toolkit artifact just before the web module's last artifact, or appends it when
     * there are none, so artifacts A, B become A, toolkit, B. It then appends a widget set
     * property pointing at rootPackage.web.toolkit.ui.AppWidgetSet. Without a web module nothing
     * changes.
     */
    private void addWebToolkitModule(Element rootElement)
    {
        Element webModule = null;
        List<Element> moduleElements = DomUtil.getChildren(rootElement, "module");
        for (Element moduleElement : moduleElements) {
            if (Objects.equals("web", moduleElement.getAttribute("name"))) {
                webModule = moduleElement;
                break;
            }
        }
        if (webModule != null) {
            List<Element> artifacts = DomUtil.getChildren(webModule, "artifact");
            if (artifacts.isEmpty()) {
                Element artifactElement = DomUtil.appendChild(webModule, "artifact");
                configureWebToolkitArtifact(artifactElement);
            } else {
                Element lastArtifact = artifacts.get(artifacts.size() - 1);
                Element artifactElement = webModule.getOwnerDocument().createElement("artifact");
                configureWebToolkitArtifact(artifactElement);
                webModule.insertBefore(artifactElement, lastArtifact);
            }

            Element widgetSetPropertyElement = DomUtil.appendChild(webModule, "property");
            widgetSetPropertyElement.setAttribute("name", "cuba.web.widgetSet");
            widgetSetPropertyElement.setAttribute("value", project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
        }
    }

    /**
     * Removes every direct child with the given tag whose name attribute equals name.
     */
    private void removeChildren(Element parent, String tagName, String name)
    {
        for (Element child : DomUtil.getChildren(parent, tagName)) {
            if (Objects.equals(name, child.getAttribute("name"))) {
                parent.removeChild(child);
            }
        }
    }

    private void configureWebToolkitArtifact(Element artifactElement)
    {
        artifactElement.setAttribute("name", project.getModulePrefix() + "-web-toolkit");
        artifactElement.setAttribute("classifier", "web");
        artifactElement.setAttribute("ext", "zip");
        artifactElement.setAttribute("configuration", "webcontent");
        artifactElement.setAttribute("skipIfExists", "web-toolkit");
    }

    private boolean hasModule(Element rootElement, String moduleName)
    {
        for (Element moduleElement : DomUtil.getChildren(rootElement, "module")) {
            if (Objects.equals(moduleName, moduleElement.getAttribute("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a module element with the given name, dependsOn and blocks, one artifact named
     * prefix-moduleName, appJar only when requested, and one property per collected entry when
     * scope is non-null. Example: prefix app and portal give artifact app-portal with appJar true;
     * the web-toolkit call passes null, so that module gets no properties.
     */
    private void addModule(Element rootElement, String moduleName, String dependsOn, String blocks, boolean isAppJar, @Nullable AppPropertyScope scope)
    {
        Element moduleElement = DomUtil.appendChild(rootElement, "module");
        moduleElement.setAttribute("name", moduleName);
        moduleElement.setAttribute("dependsOn", dependsOn);
        moduleElement.setAttribute("blocks", blocks);
        Element artifactElement = DomUtil.appendChild(moduleElement, "artifact");
        artifactElement.setAttribute("name", project.getModulePrefix() + "-" + moduleName);
        if (isAppJar) artifactElement.setAttribute("appJar", "true");
        if (scope != null) {
            Map<String, String> properties = collectProperties(scope);
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                Element propertyElement = DomUtil.appendChild(moduleElement, "property");
                propertyElement.setAttribute("name", entry.getKey());
                propertyElement.setAttribute("value", entry.getValue());
            }
        }
    }

}
