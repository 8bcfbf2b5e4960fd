package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectWriter implements ContextXmlResourceUpdater {
    protected Project project;
    protected AstGenerator astGenerator;
    protected FileProc fileProc;

    private Logger log = LoggerFactory.getLogger(getClass());


    private class WidgetSetDescriptorUpdater {
        public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

        public void updateChartsWidgetSetInheritance(boolean add) {
            Module.WebToolkit webToolkitModule = project.getModuleOrNull(Module.WebToolkit.class);
            if (webToolkitModule == null) {
                return;
            }

            // For root package com.example.app this resolves
            // com/example/app/web/toolkit/ui/AppWidgetSet.gwt.xml inside the web toolkit module.
            Path widgetSetDescriptorPath = webToolkitModule.getReferencePath(
                    project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"
            );
            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            Element chartsInheritsEl = null;
            for (Element inheritsEl : inheritsCollection) {
                // getAttribute returns an empty string when name is absent, so such elements never
                // match.
                if (CHARTS_WIDGET_SET.equals(inheritsEl.getAttribute("name"))) {
                    chartsInheritsEl = inheritsEl;
                    break;
                }
            }

            // The file is written only when the inherits entry actually has to be added or
            // removed.
            if (add && chartsInheritsEl == null) {
                chartsInheritsEl = document.createElement("inherits");
                chartsInheritsEl.setAttribute("name", CHARTS_WIDGET_SET);
                rootEl.appendChild(chartsInheritsEl);

                fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
            } else if (!add && chartsInheritsEl != null) {
                rootEl.removeChild(chartsInheritsEl);

                fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
            }
        }

        public void addInheritedWidgetSet(String widgetSetName) {
            Path widgetSetDescriptorPath = getWidgetSetDescriptorPath();
            if (widgetSetDescriptorPath == null) {
                return;
            }

            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            for (Element inheritsEl : inheritsCollection) {
                // An existing entry with the same name stops here, so repeated calls never add
                // duplicates.
                if (widgetSetName.equals(inheritsEl.getAttribute("name"))) {
                    log.info("Widget set with name {} already inherited", widgetSetName);
                    return;
                }
            }

            Element newInheritsEl = document.createElement("inherits");
            newInheritsEl.setAttribute("name", widgetSetName);
            rootEl.appendChild(newInheritsEl);

            fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
        }

        public void removeInheritedWidgetSet(String widgetSetName) {
            Path widgetSetDescriptorPath = getWidgetSetDescriptorPath();
            if (widgetSetDescriptorPath == null) {
                return;
            }

            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            for (Element inheritsEl : inheritsCollection) {
                // Only the first matching entry is removed.
                if (widgetSetName.equals(inheritsEl.getAttribute("name"))) {
                    rootEl.removeChild(inheritsEl);
                    break;
                }
            }

            fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
        }

        /**
         * Returns null when the project has no web toolkit module.
         */
        @Nullable
        protected Path getWidgetSetDescriptorPath() {
            Module.WebToolkit webToolkitModule = project.getModuleOrNull(Module.WebToolkit.class);
            if (webToolkitModule == null) {
                return null;
            }

            return webToolkitModule.getReferencePath(
                    project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"
            );
        }
    }

    private class PolymerModuleUpdater {
        public void updateBasePath(String modulePrefix) {
            Path polymerDescriptorPath = getPath("polymer.json");
            if (!Files.exists(polymerDescriptorPath)) {
                log.warn("polymer.json not found");
                return;
            }

            String source = StudioFiles.readString(polymerDescriptorPath);
            JsonElement polymerJson;
            try {
                polymerJson = new JsonParser().parse(source);
            } catch (JsonSyntaxException e) {
                log.warn("Unable to parse polymer.json");
                return;
            }

            // Valid JSON whose root is not an object is treated the same as unparseable input.
            if (!polymerJson.isJsonObject()) {
                log.warn("Unable to parse polymer.json");
                return;
            }

            // For module prefix "app" this gives "/app-front/".
            String basePath = "/" + modulePrefix + "-front" + "/";

            JsonObject polymerJsonObj = polymerJson.getAsJsonObject();
            // The top-level basePath is set, and so is the basePath of every build entry, so all
            // of them agree.
            polymerJsonObj.addProperty("basePath", basePath);
            if (polymerJsonObj.get("builds") != null) {
                // getAsJsonArray and getAsJsonObject throw if builds is not an array of objects.
                for (JsonElement buildConf : polymerJsonObj.get("builds").getAsJsonArray()) {
                    buildConf.getAsJsonObject().addProperty("basePath", basePath);
                }
            }

            // Pretty printing rewrites the whole file layout, not just the changed values.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(polymerJsonObj);

            fileProc.writeString(polymerDescriptorPath, json);
        }

        public void updateRestApiUrl(String modulePrefix) {
            Path indexPath = getPath("index.html");
            if (!Files.exists(indexPath)) {
                log.warn("Polymer index.html not found");
                return;
            }

            String content = StudioFiles.readString(indexPath);
            org.jsoup.nodes.Document doc = Jsoup.parse(content);

            // For module prefix "app" this gives "/app/rest/".
            String apiUrl = "/" + modulePrefix + "/rest/";

            // The shell tag name is the project namespace plus "-shell". For namespace "demo" the
            // selector matches demo-shell.
            Elements shellElement = doc.select(project.getNamespace() + "-shell");
            if (shellElement.size() < 1) {
                log.warn("Polymer -shell element not found");
                return;
            }
            // Sets the attribute on every matched shell element.
            shellElement.attr("api-url", apiUrl);

            // jsoup serialises the whole parsed document, so the written HTML may differ in layout
            // from the source.
            fileProc.writeString(indexPath, doc.toString());
        }

        private Path getPath(String filePath) {
            Module.PolymerClient polymerClientModule = project.getModule(Module.PolymerClient.class);
            return Paths.get(project.getPath(), "modules", polymerClientModule.getName(), filePath);
        }
    }


    /**
     * The build layout differs by platform version, so the writer is chosen from the base project
     * group on each call.
     */
    private ConfigurationParamsWriter getConfigurationParamWriter() {
        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            return new ConfigurationParamsWriterCuba6(astGenerator);
        } else {
            return new ConfigurationParamsWriterCuba5(astGenerator);
        }
    }

    /**
     * Each method rewrites the given build.gradle text in place. A blank value, or for ports the
     * default value, means the setting is removed rather than written.
     */
    protected interface ConfigurationParamsWriter {

        void updateArtifactGroup(StringBuilder contents, String value);

        void updateArtifactVersion(StringBuilder contents, String value);

        void updateArtifactSnapshot(StringBuilder contents, Boolean value);

        void updateTomcatPath(StringBuilder contents, String value);

        void updateTomcatPort(StringBuilder contents, String value);

        void updateTomcatDebugPort(StringBuilder contents, String value);

        void updateTomcatShutdownPort(StringBuilder contents, String value);

        void updateVcs(StringBuilder contents, String value);

        void updateCopyright(StringBuilder contents, String value);

        void updateClassComment(StringBuilder contents, String value);

        void updateTomcatAjpPort(StringBuilder contents, String value);
    }

    /**
     * Writes parameters into named groups inside the cuba configuration block of build.gradle.
     */
    protected static class ConfigurationParamsWriterCuba6 implements ConfigurationParamsWriter {
        private AstGenerator astGenerator;

        public ConfigurationParamsWriterCuba6(AstGenerator astGenerator) {
            this.astGenerator = astGenerator;
        }

        @Override
        public void updateArtifactGroup(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "artifact", "group", value, "\"", null);
        }

        @Override
        public void updateArtifactVersion(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "artifact", "version", value, "\"", null);
        }

        @Override
        public void updateArtifactSnapshot(StringBuilder contents, Boolean value) {
            // Written without quotes so the value stays a Groovy boolean. A null value throws
            // here.
            writeConfigurationParam(contents, "artifact", "isSnapshot", value.toString(), "", null);
        }

        @Override
        public void updateTomcatPath(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "dir", value, "\"", null);
        }

        @Override
        public void updateTomcatPort(StringBuilder contents, String value) {
            // Ports are written unquoted as numbers. Passing the default 8080 removes or skips the
            // line.
            writeConfigurationParam(contents, "tomcat", "port", value, "", "8080");
        }

        @Override
        public void updateTomcatDebugPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "debugPort", value, "", "8787");

        }

        @Override
        public void updateTomcatShutdownPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "shutdownPort", value, "", "8005");
        }

        @Override
        public void updateTomcatAjpPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "ajpPort", value, "", "8009");
        }

        @Override
        public void updateVcs(StringBuilder contents, String value) {
            // Single quotes give a plain Groovy string literal.
            writeConfigurationParam(contents, "ide", "vcs", value, "'", null);
        }

        @Override
        public void updateCopyright(StringBuilder contents, String value) {
            // Triple single quotes let the value span several lines.
            writeConfigurationParam(contents, "ide", "copyright", value, "'''", null);
        }

        @Override
        public void updateClassComment(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "ide", "classComment", value, "'''", null);
        }

        /**
         * Edits contents in place and parses the current text afresh on every call, so several
         * updates can be applied one after another to the same builder.
         */
        private void writeConfigurationParam(StringBuilder contents, String groupName, String paramName,
                                             String paramValue, String quotes, @Nullable String defaultValue) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode paramValueNode = ProjectParseHelper.getConfigurationParamValueNode(rootNode, groupName, paramName);
            if (paramValueNode == AstNode.NOT_FOUND) {
                // A missing parameter is only added when the new value is non-empty and differs
                // from the default. Blank or default values leave the file unchanged.
                if (Strings.isNullOrEmpty(paramValue) || (defaultValue != null && defaultValue.equals(paramValue))) {
                    //Leave it as is, do not add if is blank or default
                    return;
                }

                //If there is no parameter specified - then insert new code
                AstNode groupNode = ProjectParseHelper.getCubaConfigurationGroupNode(rootNode, groupName);
                if (groupNode == AstNode.NOT_FOUND) {
                    // create a group specified and try again
                    createGroup(contents, groupName);
                    // The text changed in createGroup, so the tree is parsed again. Locations
                    // taken from the old tree would point at the wrong offsets.
                    rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                    groupNode = ProjectParseHelper.getCubaConfigurationGroupNode(rootNode, groupName);
                }
                String exprToInsert = paramName + " = " + quotes + paramValue + quotes;

                Location location;
                // More than one child means the group already has entries, so the new line goes
                // after the last child at two indents. Otherwise it goes after the first child
                // with its own line break. For example, an empty tomcat group gets "    port =
                // 8081\n    " inserted.
                if (groupNode.getChildren().size() > 1) {
                    exprToInsert = rn(1) + tab(2) + exprToInsert;
                    location = groupNode.getLastChild().getLocationIn(contents);
                } else {
                    exprToInsert = tab(1) + exprToInsert + rn(1) + tab(1);
                    location = groupNode.getFirstChild().getLocationIn(contents);
                }

                contents.insert(location.getEnd(), exprToInsert);
            } else {
                //Otherwise replace param with a new value
                if (StringUtils.isBlank(paramValue) || (defaultValue != null && defaultValue.equals(paramValue))) {
                    //If newValue is blank or equal to default - then remove old param from group
                    AstNode groupNode = paramValueNode.getNthParent(3);
                    // When the group has exactly two children, the parameter is treated as its
                    // only entry, so the whole enclosing group statement is deleted instead of
                    // leaving an empty block behind.
                    if (groupNode.getChildren().size() == 2) {
                        //If is last children in group - remove group
                        Location location = groupNode.getParent().getLocationIn(contents);
                        contents.delete(location.getStart(), location.getEnd());
                    } else {
                        Location location = paramValueNode.getNthParent(2).getLocationIn(contents);
                        contents.delete(location.getStart(), location.getEnd());
                    }
                } else {
                    //Otherwise replace old value
                    Location location = paramValueNode.getLocationIn(contents);
                    // Only the value node is replaced, so the parameter name and the surrounding
                    // formatting stay as they were.
                    contents.replace(location.getStart(), location.getEnd(), quotes + paramValue + quotes);
                }
            }
        }

        /**
         * Appends an empty group block after the last child of the cuba configuration node. For
         * "tomcat" this inserts "\n    tomcat {\n    }". It throws if there is no cuba
         * configuration node.
         */
        private void createGroup(StringBuilder contents, String groupName) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode cubaConfigurationNode = ProjectParseHelper.getCubaConfigurationNode(rootNode);
            if (cubaConfigurationNode != AstNode.NOT_FOUND) {
                Location location = cubaConfigurationNode.getLastChild().getLocationIn(contents);

                contents.insert(location.getEnd(), rn(1) + tab(1) + groupName + " {" + rn(1) + tab(1) + "}");
                return;
            }

            throw new RuntimeException("cuba configuration node not found");
        }

        /**
         * Each level is four spaces, so tab(2) gives eight.
         */
        private String tab(int n) {
            String tab = "";
            for (int i = 0; i < n; i++) {
                tab += "    ";
            }
            return tab;
        }

        /**
         * Line breaks are always "\n", whatever the platform.
         */
        private String rn(int n) {
            String rn = "";
            for (int i = 0; i < n; i++) {
                rn += "\n";
            }
            return rn;
        }
    }

    /**
     * Writes settings as ext properties in the allprojects block. The artifact updates do nothing
     * in this variant.
     */
    protected static class ConfigurationParamsWriterCuba5 implements ConfigurationParamsWriter {
        private AstGenerator astGenerator;

        public ConfigurationParamsWriterCuba5(AstGenerator astGenerator) {
            this.astGenerator = astGenerator;
        }

        @Override
        public void updateArtifactGroup(StringBuilder contents, String value) {

        }

        @Override
        public void updateArtifactVersion(StringBuilder contents, String value) {

        }

        @Override
        public void updateArtifactSnapshot(StringBuilder contents, Boolean value) {

        }

        @Override
        public void updateTomcatPath(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatDir", value, "\"", null);
        }

        @Override
        public void updateTomcatPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatPort", value, "", "8080");
        }

        @Override
        public void updateTomcatDebugPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatDebugPort", value, "", "8787");
        }

        @Override
        public void updateTomcatShutdownPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatShutdownPort", value, "", "8005");
        }

        @Override
        public void updateTomcatAjpPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatAjpPort", value, "", "8009");
        }

        @Override
        public void updateVcs(StringBuilder contents, String value) {
            writeProperty(contents, "vcs", value, "'", null);
        }

        @Override
        public void updateCopyright(StringBuilder contents, String value) {
            writeProperty(contents, "copyright", value, "'''", null);
        }

        @Override
        public void updateClassComment(StringBuilder contents, String value) {
            writeProperty(contents, "classComment", value, "'''", null);
        }

        private void writeProperty(StringBuilder contents, String propertyName, String propertyValue,
                                   String quotes, String defaultValue) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode portNode = ProjectParseHelper.searchPropertyInAllProjectsBlock(rootNode, propertyName);
            if (portNode == null) {
                if (StringUtils.isBlank(propertyValue) || (defaultValue != null && defaultValue.equals(propertyValue))) {
                    //Leave it as is, do not add if is blank or default
                    return;
                }

                //If there is no parameter specified - then insert new code
                Location location = ProjectParseHelper.getClosureAllProjectsNode(rootNode).getLastChild().getLocationIn(contents);
                // For tomcatPort 8081 this appends "\n    ext.tomcatPort = 8081" after the last
                // child of the allprojects closure.
                contents.insert(location.getEnd(), rn(1) + tab(1) + "ext." + propertyName + " = " + quotes + propertyValue + quotes);
            } else {
                //Otherwise replace param with a new value
                if (StringUtils.isBlank(propertyValue) || (defaultValue != null && defaultValue.equals(propertyValue))) {
                    //If newValue is blank or equal to default - then remove old param from group
                    Location location = portNode.getParent().getParent().getLocationIn(contents);
                    contents.delete(location.getStart(), location.getEnd());
                } else {
                    //Otherwise replace old value
                    Location location = portNode.getLocationIn(contents);
                    contents.replace(location.getStart(), location.getEnd(), quotes + propertyValue + quotes);
                }
            }
        }

        private String tab(int n) {
            String tab = "";
            for (int i = 0; i < n; i++) {
                tab += "    ";
            }
            return tab;
        }

        private String rn(int n) {
            String rn = "";
            for (int i = 0; i < n; i++) {
                rn += "\n";
            }
            return rn;
        }
    }

    /**
     * True when the build declares a modulePrefix definition.
     */
    private boolean containsModulePrefix(AstNode rootNode) {
        return ProjectParseHelper.getModuleDefinition(rootNode, "modulePrefix") != AstNode.NOT_FOUND;
    }
}
