package com.telsaria.studio.backend.pm;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseProject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectWriter implements ContextXmlResourceUpdater {
    protected Project project;

    protected AstGenerator astGenerator;

    protected FileProc fileProc;

    protected ProjectControl projectControl;

    protected JavaParser javaParser;

    private DataStoreManager dataStoreManager;

    protected WebAppPropertiesLoader webAppPropertiesLoader;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Quotes a value for the build script. A null or blank value becomes the empty literal ''.
     * Single quotes are used unless the value holds one, then double quotes. escapeJava escapes
     * backslashes, double quotes, control and non-ASCII characters but not single quotes. Example:
     * a:b gives 'a:b', and it's gives "it's".
     */
    private String processedPropertyValue(String value) {
        if (StringUtils.isBlank(value))
            return "''";
        char quote = StringUtils.contains(value, '\'') ? '"' : '\'';
        return quote + StringEscapeUtils.escapeJava(value) + quote;
    }

    /**
     * Only the value's text range is replaced, so the property name and its layout stay. An absent
     * property is inserted into the task instead.
     */
    private void updateDbProperty(StringBuilder contents, String taskName, String propName, String value) {
        AstNode valueNode = getDbTaskPropertyNode(contents, taskName, propName);
        if (valueNode != null) {
            Location location = valueNode.getLocationIn(contents);
            contents.replace(location.getStart(), location.getEnd(), processedPropertyValue(value));
        } else {
            createDbTaskPropertyNode(contents, taskName, propName, value);
        }
    }

    /**
     * Removes the whole statement two levels above the value node, and only when that node has
     * type 28; otherwise the text is left unchanged. An absent property is a no-op.
     */
    private void removeDbProperty(StringBuilder contents, String taskName, String propName) {
        AstNode valueNode = getDbTaskPropertyNode(contents, taskName, propName);
        if (valueNode != null) {
            AstNode exprNode = valueNode.getParent().getParent();
            if (exprNode.getType() == 28) {
                Location location = exprNode.getLocationIn(contents);
                int start = getLocationStart(contents, location);
                contents.delete(start, location.getEnd());
            }
        }
    }

    /**
     * Walks back over spaces and newlines before the start so the deleted statement leaves no
     * blank line or trailing indent, stopping at index 0. Example: in "x\n    y" with y at 6, it
     * returns 1, just after x.
     */
    private int getLocationStart(StringBuilder contents, Location location) {
        int start = location.getStart();

        while (start > 0 && Character.isWhitespace(contents.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    /**
     * Parses the current text of the builder on every call, so offsets stay right after earlier
     * edits to the same builder.
     */
    public AstNode getDbTaskPropertyNode(StringBuilder contents, String taskName, String propName) {
        return ProjectParseHelper.getDbTaskPropertyNode(astGenerator, contents.toString(), taskName, propName);
    }

    /**
     * The new assignment goes right after the first character of the closable node, on its own
     * line with eight spaces of indent. Nothing is written when the task has no such node.
     */
    public void createDbTaskPropertyNode(StringBuilder contents, String taskName, String propName, String value) {
        AstNode closableNode = ProjectParseHelper.getDbTaskClosableNode(astGenerator, contents.toString(), taskName);
        if (closableNode == null) {
            return;
        }

        Location location = closableNode.getLocationIn(contents);
        contents.insert(location.getStart() + 1, "\n        " + propName + " = " + processedPropertyValue(value));
    }


    private void updateTomcatContextXml(Changes changes) {
        Path path = project.files().getTomcatContextXml();
        if (path == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        Element rootEl = StudioXml.parse(path).getDocumentElement();
        Element resourceEl = null;
        // Only the first Resource named jdbc/CubaDS is updated. With none,
        // updateContextXmlResource appends a new one.
        for (Element el : DomUtil.getChildren(rootEl, "Resource")) {
            if ("jdbc/CubaDS".equals(el.getAttribute("name"))) {
                resourceEl = el;
                break;
            }
        }
        updateContextXmlResource(rootEl, resourceEl, "jdbc/CubaDS", project.getMainDbProperties());
        // Additional entries are rewritten on every call. Data stores are touched only when the
        // dataStores change is reported.
        updateAdditionalResource(rootEl);

        if (changes.isChanged("dataStores")) {
            dataStoreManager.updateContextXml(rootEl, (List) changes.getPrev("dataStores"), this);
        }

        String xml = StudioXml.print(rootEl, project);
        fileProc.writeString(path, xml);
    }

    @Override
    public void updateContextXmlResource(Element rootEl, Element resourceEl, String dataSourceJndiName, DbProperties dbProperties) {
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());
        if (resourceEl == null) {
            resourceEl = DomUtil.appendChild(rootEl, "Resource");
            resourceEl.setAttribute("name", dataSourceJndiName);
            resourceEl.setAttribute("type", "javax.sql.DataSource");
            resourceEl.setAttribute(platform_6_0_plus ? "maxTotal" : "maxActive", "20");
            resourceEl.setAttribute("maxIdle", "2");
            resourceEl.setAttribute(platform_6_0_plus ? "maxWaitMillis" : "maxWait", "5000");
        }
        resourceEl.setAttribute("driverClassName", dbProperties.getDriver());
        resourceEl.setAttribute("url", dbProperties.getUrl());
        resourceEl.setAttribute("username", dbProperties.getUser());
        resourceEl.setAttribute("password", dbProperties.getPassword());

        // On older platforms an existing validationQuery attribute is left as is.
        if (platform_6_0_plus) {
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                resourceEl.setAttribute("validationQuery", validationQuery);
            } else {
                resourceEl.removeAttribute("validationQuery");
            }
        }

        // Host and database name are kept only for a custom URL and removed otherwise.
        if (dbProperties.isCustomUrl()) {
            resourceEl.setAttribute("cubaDbHost", dbProperties.getHost());
            resourceEl.setAttribute("cubaDbName", dbProperties.getDatabaseName());
        } else {
            resourceEl.removeAttribute("cubaDbHost");
            resourceEl.removeAttribute("cubaDbName");
        }
    }

    /**
     * Writes the additional databases into Tomcat context.xml as commented-out Resource entries,
     * replacing the previously written ones.
     */
    private void updateAdditionalResource(Element rootEl) {
        // Every comment whose trimmed text starts with <Resource is removed before the new ones
        // are appended, including any written by hand.
        NodeList nl = rootEl.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);
            if (item.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) item;
                String data = comment.getData();
                if (!StringUtils.isBlank(data) && data.trim().startsWith("<Resource")) {
                    rootEl.removeChild(comment);
                    // the node list is live, so the next node has moved to index i
                    i--;
                }
            }
        }

        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());

        // One commented-out entry per additional database. The element is built in its own
        // document and only its printed text goes into the comment, so these entries are never
        // active.
        for (DbProperties dbProperties : project.getAdditionalDb()) {
            Element additionalResourceEl = DomUtil.newDocument("Resource");
            additionalResourceEl.setAttribute("name", "jdbc/CubaDS");
            additionalResourceEl.setAttribute("type", "javax.sql.DataSource");
            additionalResourceEl.setAttribute(platform_6_0_plus ? "maxTotal" : "maxActive", "20");
            additionalResourceEl.setAttribute("maxIdle", "2");
            additionalResourceEl.setAttribute(platform_6_0_plus ? "maxWaitMillis" : "maxWait", "5000");
            additionalResourceEl.setAttribute("driverClassName", dbProperties.getDriver());
            additionalResourceEl.setAttribute("url", dbProperties.getUrl());
            additionalResourceEl.setAttribute("username", dbProperties.getUser());
            additionalResourceEl.setAttribute("password", dbProperties.getPassword());

            if (platform_6_0_plus) {
                String validationQuery = dbProperties.getValidationQuery();
                if (validationQuery != null) {
                    additionalResourceEl.setAttribute("validationQuery", validationQuery);
                }
            }

            if (dbProperties.isCustomUrl()) {
                additionalResourceEl.setAttribute("cubaDbHost", dbProperties.getHost());
                additionalResourceEl.setAttribute("cubaDbName", dbProperties.getDatabaseName());
            }

            String commentContent = StudioXml.print(additionalResourceEl, project);
            // Trailing whitespace is dropped so the comment closes right after the element text.
            int end = commentContent.length();
            while (Character.isWhitespace(commentContent.charAt(end - 1))) {
                end--;
            }

            Comment comment = rootEl.getOwnerDocument().createComment(commentContent.substring(0, end));
            rootEl.appendChild(comment);
        }
    }

    /**
     * Files are regenerated only when the IDE flag is set and its project file already exists:
     * <name>.ipr for IDEA, .project for Eclipse.
     */
    private void updateIdeProjectFiles(boolean removeIdeFiles) {
        if (project.isIdeIdea()) {
            Path path = Paths.get(project.getPath(), project.getName() + ".ipr");
            if (Files.exists(path)) {
                if (removeIdeFiles) {
                    projectControl.removeAndCreateIdeaFiles();
                } else {
                    projectControl.createIdeaFiles();
                }
            }
        }

        if (project.isIdeEclipse()) {
            Path path = Paths.get(project.getPath(), ".project");
            if (Files.exists(path)) {
                if (removeIdeFiles) {
                    projectControl.removeAndCreateEclipseFiles();
                } else {
                    projectControl.createEclipseFiles();
                }
            }
        }
    }

    /**
     * Only a switch in whether a base project named charts is present, before versus after,
     * triggers the updates. Adding or removing other base projects does nothing here.
     */
    private void processChartsBaseProject(Changes changes) {
        Set<BaseProject> prevBP = Project.allBaseProjects((List<BaseProject>) changes.getPrev("ownBaseProjects"));
        Set<BaseProject> currBP = Project.allBaseProjects((List<BaseProject>) changes.getCurr("ownBaseProjects"));

        boolean chartsProjectInPrev = false;
        boolean chartsProjectInCurr = false;
        for (BaseProject baseProject : prevBP) {
            if ("charts".equals(baseProject.getName())) {
                chartsProjectInPrev = true;
                break;
            }
        }
        for (BaseProject baseProject : currBP) {
            if ("charts".equals(baseProject.getName())) {
                chartsProjectInCurr = true;
                break;
            }
        }

        if (chartsProjectInPrev != chartsProjectInCurr) {
            new WebModuleWebXmlUpdater().updateWebModuleWebXml(); // setting correct Widget set
            new AppUpdater().updateChartsInitialization(chartsProjectInCurr);
            new WidgetSetDescriptorUpdater().updateChartsWidgetSetInheritance(chartsProjectInCurr);
        }
    }

    /**
     * Does nothing unless the project has a Polymer client.
     */
    private void updatePolymerPaths(String modulePrefix) {
        if (!project.isPolymerClient()) {
            return;
        }

        PolymerModuleUpdater polymerUpdater = new PolymerModuleUpdater();
        polymerUpdater.updateBasePath(modulePrefix);
        polymerUpdater.updateRestApiUrl(modulePrefix);
    }

    private class WebModuleWebXmlUpdater {
        public static final String WIGDETSET_PATH_VAADIN_6 = "com.telsaria.cuba.toolkit.gwt.WidgetSet";
        public static final String WIGDETSET_PATH_VAADIN_7 = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        public static final String WIGDETSET_PATH_CHARTS = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

        public void updateWebModuleWebXml() {
            // modules/web/web/WEB-INF
            Path path = Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF", "web.xml");
            if (!Files.exists(path)) {
                log.warn("Web module's web.xml not found");
                return;
            }
            Document document = StudioXml.parse(path);

            Element servletEl = getServlet(document, "app_servlet");
            boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());

            Element uiEl = getServletInitParam(servletEl, "UI");
            // Before 6.3, missing UI and UIProvider parameters are added and existing ones kept.
            // The project's own widget set wins over charts, and charts over the default.
            if (uiEl == null && !platform_6_3_plus) {
                createServletInitParam("UI class", "UI", "com.telsaria.cuba.web.AppUI", servletEl);
            }

            Element uiProviderEl = getServletInitParam(servletEl, "UIProvider");
            if (uiProviderEl == null && !platform_6_3_plus) {
                createServletInitParam("UIProvider class", "UIProvider", "com.telsaria.cuba.web.sys.CubaUIProvider", servletEl);
            }

            if (!platform_6_3_plus) {
                if (project.isWebToolkit()) {
                    setWidgetsetValue(servletEl, project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
                } else if (baseProjectIncluded("charts")) {
                    setWidgetsetValue(servletEl, WIGDETSET_PATH_CHARTS);
                } else {
                    setWidgetsetValue(servletEl, WIGDETSET_PATH_VAADIN_7);
                }
            }

            // Added once and kept afterwards. ${webResourcesTs} is written literally as a
            // placeholder.
            if (project.isWebToolkit() && getContextParam(document, "webResourcesTs") == null) {
                createContextParam(document, "Web resources version for correct caching in browser", "webResourcesTs", "${webResourcesTs}");
            }

            fileProc.writeString(path, StudioXml.print(document, project));
        }

        private Element getContextParam(Document document, String name) {
            String ns = StudioXml.getDefaultNamespace(document);

            // The name is placed inside a single-quoted XPath literal, so it must not contain a
            // single quote. The ':' prefix is bound to the document's default namespace so that
            // namespaced web.xml files match.
            String xpathExpr = String.format("//:context-param[:param-name/text()='%s']", name);
            Element paramEl = new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
            return paramEl;
        }

        private Element createContextParam(Document document, String description, String name, String value) {
            Element rootEl = document.getDocumentElement();

            Element listenerEl = DomUtil.getChild(rootEl, "listener");
            // When there is no listener element, insertBefore with a null reference appends the
            // parameter at the end of the root.
            Element paramEl = rootEl.getOwnerDocument().createElementNS(null, "context-param");
            rootEl.insertBefore(paramEl, listenerEl);

            Element descriptionEl = DomUtil.appendChild(paramEl, "description");
            descriptionEl.setTextContent(description);

            Element nameEl = DomUtil.appendChild(paramEl, "param-name");
            nameEl.setTextContent(name);

            Element valueEl = DomUtil.appendChild(paramEl, "param-value");
            valueEl.setTextContent(value);

            return paramEl;
        }

        /**
         * The expression starts with // and names app_servlet itself, so it searches the whole
         * document servletEl belongs to. servletEl only supplies the namespace and the context
         * node.
         */
        private Element getServletInitParam(Node servletEl, String paramName) {
            String xpathExpr = String.format(
                    "//:servlet[:servlet-name/text()='app_servlet']/:init-param" +
                            "[:param-name/text()='%s']", paramName);
            Element paramEl = new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(servletEl.getNamespaceURI())
                    .evaluateAsElement(servletEl);
            return paramEl;
        }

        private Element getServlet(Document document, String servletName) {
            String ns = StudioXml.getDefaultNamespace(document);

            String xpathExpr = String.format("//:servlet[:servlet-name/text()='%s']", servletName);
            Element servletEl = new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
            return servletEl;
        }

        private Element createServletInitParam(String description, String name, String value, Element parent) {
            Element initParamEl = DomUtil.appendChild(parent, "init-param");

            Element descriptionEl = DomUtil.appendChild(initParamEl, "description");
            descriptionEl.setTextContent(description);

            Element nameEl = DomUtil.appendChild(initParamEl, "param-name");
            nameEl.setTextContent(name);

            Element valueEl = DomUtil.appendChild(initParamEl, "param-value");
            valueEl.setTextContent(value);

            return initParamEl;
        }

        /**
         * The value is changed only when a widgetset parameter with a param-value child already
         * exists. One is never created.
         */
        private void setWidgetsetValue(Node servletEl, String value) {
            Element widgetsetEl = getServletInitParam(servletEl, "widgetset");

            if (widgetsetEl != null) {
                Element widgetsetValueEl = DomUtil.getChild(widgetsetEl, "param-value");
                if (widgetsetValueEl != null) {
                    widgetsetValueEl.setTextContent(value);
                }
            }
        }

        /**
         * Looks only at the project's own base projects.
         */
        private boolean baseProjectIncluded(String baseProjectName) {
            for (BaseProject baseProject : project.getOwnBaseProjects()) {
                if (baseProjectName.equals(baseProject.getName())) {
                    return true;
                }
            }

            return false;
        }
    }

    private class AppUpdater {
        private static final String IMPORT_WEB_UI_PALETTE_MANAGER = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
        private static final String IMPORT_CHART_COMPONENT_PALETTE = "com.telsaria.charts.web.gui.ChartComponentPalette";
        private static final String REGISTER_CHART_COMPONENT_PALETTE_COMMAND = "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";
        private static final String FULL_STATIC_BLOCK = "\n" +
                "    static {\n" +
                "        WebUIPaletteManager.registerPalettes(new ChartComponentPalette());\n" +
                "    }";

        /**
         * On platform 6.3+ App.java is never touched. Without a configured app class the default
         * path is used, e.g. root package com.example.demo gives
         * modules/web/src/com/example/demo/web/App.java.
         */
        public void updateChartsInitialization(boolean add) {
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                return;
            }

            Path path;
            ClassName appClassName = webAppPropertiesLoader.getAppClassName();
            if (appClassName == null) {
                List<String> pathParts = new ArrayList<>();
                pathParts.addAll(Arrays.asList("modules", "web", "src"));
                pathParts.addAll(Arrays.asList(project.getRootPackage().split("\\.")));
                pathParts.addAll(Arrays.asList("web", "App.java"));

                path = Paths.get(project.getPath(), pathParts.toArray(new String[pathParts.size()]));
            } else {
                path = project.getModule(Module.Web.class).getReferencePath(appClassName.getReference(".java"));
            }

            if (!Files.exists(path)) {
                log.warn("App.java not found");
                return;
            }

            String source = StudioFiles.readString(path);
            StringBuilder sb = new StringBuilder(source);
            AstNode rootNode = astGenerator.getRootNode(source, null, SourceType.JAVA);

            if (add) {
                addChartsInitializationBlock(rootNode, sb);
            } else {
                removeChartsInitializationBlock(rootNode, sb);
            }

            fileProc.writeString(path, sb.toString());
        }

        /**
         * With no type-12 node, a full static block is inserted right after the first character of
         * the first child of the first type-6 node. Otherwise the registration line is added only
         * if WebUIPaletteManager is not already named in that block.
         */
        private void addChartsInitializationBlock(AstNode rootNode, StringBuilder source) {
            AstNode staticInitializationBlock = rootNode.find(AstNodePredicates.type(12));
            if (staticInitializationBlock == AstNode.NOT_FOUND) {
                AstNode objBlock = rootNode.find(AstNodePredicates.type(6));
                if (objBlock == AstNode.NOT_FOUND) {
                    log.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                    return;
                }
                AstNode objBlockFirstChild = objBlock.getChildren().get(0);
                Location location = objBlockFirstChild.getLocationIn(source);
                source.insert(location.getStart() + 1, FULL_STATIC_BLOCK);
            } else {
                AstNode paletteInitCommand = staticInitializationBlock.find(AstNodePredicates.javaIdentifierName("WebUIPaletteManager"));
                if (paletteInitCommand == AstNode.NOT_FOUND) {
                    AstNode rCurlyNode = staticInitializationBlock.find(AstNodePredicates.type(73));
                    Location rCurlyLocation = rCurlyNode.getLocationIn(source);

                    // Starts one character before the type-73 node and goes back to the previous
                    // newline, so the eight-space line lands on its own line before the one
                    // holding that node.
                    int start = rCurlyLocation.getStart() - 1;
                    while (start > 0 && source.charAt(start) != '\n') { // search for first \n before '}'
                        start--;
                    }
                    source.insert(start + 1, "        " + REGISTER_CHART_COMPONENT_PALETTE_COMMAND + "\n");
                }
            }

            // Imports are added whenever the method gets this far, even if the registration was
            // already present.
            javaParser.addImports(source, "App.java", Arrays.asList(IMPORT_CHART_COMPONENT_PALETTE, IMPORT_WEB_UI_PALETTE_MANAGER));
        }

        /**
         * If the block holds only the registration, everything from the block start to the end of
         * its type-73 node is deleted. Otherwise only the statement three levels above the
         * identifier is deleted, plus the character after it. Imports are removed whether or not
         * anything was found.
         */
        private void removeChartsInitializationBlock(AstNode rootNode, StringBuilder source) {
            AstNode staticInitializationBlock = rootNode.find(AstNodePredicates.type(12));
            if (staticInitializationBlock != AstNode.NOT_FOUND) {
                AstNode paletteInitCommand = staticInitializationBlock.find(AstNodePredicates.javaIdentifierName("WebUIPaletteManager"));
                if (paletteInitCommand != AstNode.NOT_FOUND) {
                    if (staticBlockContainsOnlyOneOperation(staticInitializationBlock)) {
                        Location staticLocation = staticInitializationBlock.getLocationIn(source);
                        Location rCurlyLocation = staticInitializationBlock.find(AstNodePredicates.type(73)).getLocationIn(source);
                        source.delete(staticLocation.getStart(), rCurlyLocation.getEnd());
                    } else {
                        Location location = paletteInitCommand.getNthParent(3).getLocationIn(source);
                        source.delete(location.getStart(), location.getEnd() + 1);
                    }
                }
            }

            javaParser.removeImports(source, "App.java", IMPORT_CHART_COMPONENT_PALETTE, IMPORT_WEB_UI_PALETTE_MANAGER);
        }

        /**
         * A block counts as holding one statement when its first child has exactly three children.
         */
        private boolean staticBlockContainsOnlyOneOperation(final AstNode staticBlock) {
            return staticBlock.getChildren().get(0).getChildren().size() == 3;
        }
    }
}
