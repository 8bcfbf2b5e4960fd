package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.SingleWarWebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebXmlAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectWriter implements ContextXmlResourceUpdater {
    protected Project project;

    protected AstGenerator astGenerator;

    protected FileProc fileProc;

    protected TemplateEngine templateEngine;

    protected CoreAppPropertiesLoader coreAppPropertiesLoader;
    protected WebAppPropertiesLoader webAppPropertiesLoader;
    protected PortalAppPropertiesLoader portalAppPropertiesLoader;
    private SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader;

    private void addPremiumRepository(String premiumRepoUrl, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode premiumMavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, premiumRepoUrl);
        // Inserts only when the premium repository is absent, placing it right after the end of
        // the CUBA repository node.
        if (premiumMavenNode == AstNode.NOT_FOUND) {
            AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());
            Location location = SourceParser.getLocationEx(cubaRepoNode, contents);
            Map<String, Object> binding = new HashMap<>();
            binding.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepoUrl);
            binding.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            binding.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
            contents.insert(location.getEnd(),
                    templateEngine.processString("\n" +
                                    "        maven {\n" +
                                    "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                                    "            credentials {\n" +
                                    "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                                    "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                                    "            }\n" +
                                    "        }",
                            binding));
        }
    }

    private void removePremiumRepository(String premiumRepoUrl, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode premiumMavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, premiumRepoUrl);
        removeMavenNode(contents, premiumMavenNode);
    }

    /**
     * Only the premium repository paired with the current main repository is kept. The other one
     * is removed before adding, and any other URL, or null, removes both. Each call re-parses the
     * contents, so later steps see the earlier edits.
     */
    private void updatePremiumRepoUrl(@Nullable String currRepoUrl, @Nullable String prevUrlValue,
                                      StringBuilder contents) {
        if ("https://repo.cuba-platform.com/content/groups/work".equals(currRepoUrl)) {
            removePremiumRepository("https://cuba-platform.bintray.com/premium", contents);
            addPremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
        } else
        if ("https://dl.bintray.com/cuba-platform/main".equals(currRepoUrl)) {
            removePremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
            addPremiumRepository("https://cuba-platform.bintray.com/premium", contents);
        } else {
            removePremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
            removePremiumRepository("https://cuba-platform.bintray.com/premium", contents);
        }
    }

    private void removeExternalRepositories(AstNode rootNode, StringBuilder contents) {
        List<AstNode> removeNodes = new ArrayList<>();
        removeNodes.add(ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenCentral"));
        removeNodes.add(ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "jcenter"));
        removeNodes.add(ProjectParseHelper.findMavenNodeByUrl(rootNode, "http://maven.vaadin.com/vaadin-addons"));

        // NOT_FOUND is a sentinel and has to be dropped before its location is read.
        removeNodes.removeIf(astNode -> astNode == AstNode.NOT_FOUND);

        // Deletions run from the highest end offset down, so removing one node never shifts the
        // offsets of the nodes still waiting to be deleted.
        removeNodes.sort(Comparator.comparingInt((o) -> o.getLocationIn(contents).getEnd() * -1));

        for (AstNode removeNode : removeNodes) {
            Location loc = removeNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
        }
    }

    private void addExternalRepositories(AstNode rootNode, StringBuilder contents) {
        AstNode repositoriesNode = ProjectParseHelper.getRepositoriesNode(rootNode);
        // Works only when the repositories node has exactly two children, and the last one is
        // taken as its block.
        if (repositoriesNode == AstNode.NOT_FOUND || repositoriesNode.getChildren().size() != 2) return;

        StringBuilder insertCode = new StringBuilder();
        if (ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenCentral") == AstNode.NOT_FOUND) {
            insertCode.append("        mavenCentral()\n");
        }
        if (ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "jcenter") == AstNode.NOT_FOUND) {
            insertCode.append("        jcenter()\n");
        }
        if (ProjectParseHelper.findMavenNodeByUrl(rootNode, "http://maven.vaadin.com/vaadin-addons") == AstNode.NOT_FOUND) {
            insertCode.append("        maven {\n" +
                    "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                    "        }\n");
        }

        AstNode closableBlockNode = repositoriesNode.getLastChild();
        List<AstNode> expressions = closableBlockNode.findChildren(AstNodePredicates.type(28));

        // An empty repositories block gets nothing inserted.
        if (expressions.isEmpty()) return;

        AstNode lastExpr = expressions.get(expressions.size() - 1);

        Location loc = lastExpr.getLocationIn(contents);

        // Insertion goes at the start of the line after the last expression, so the new lines
        // follow it.
        int start = JavaParserHelper.getLineStartIndex(contents, loc.getEnd() + 1);

        contents.insert(start, insertCode.toString());
    }

    /**************************************

     APP COMPONENTS

     **************************************/

    private void updateAppComponents(Changes changes) {
        // web.xml removals are applied before additions, so a component that is both removed and
        // re-added ends up present.
        List<BaseProject> toRemoveAppComponents = getChangedAppComponents(changes, false);
        if (!toRemoveAppComponents.isEmpty()) {
            updateAppComponents(toRemoveAppComponents, false);
        }
        List<BaseProject> newAppComponents = getChangedAppComponents(changes, true);
        if (!newAppComponents.isEmpty()) {
            updateAppComponents(newAppComponents, true);
        }
    }

    private void updateAppComponentsInBuildGradle(Changes changes, StringBuilder contents) {
        List<BaseProject> newAppComponents = getChangedAppComponents(changes, true);
        if (!newAppComponents.isEmpty()) {
            addAppComponentsInBuildGradle(newAppComponents, contents);
        }
        List<BaseProject> toRemoveAppComponents = getChangedAppComponents(changes, false);
        if (!toRemoveAppComponents.isEmpty()) {
            removeAppComponentsInBuildGradle(toRemoveAppComponents, contents,
                    BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()));
        }
    }

    /**
     * This is a set difference by equals. With prev [A, B] and curr [B, C], new gives [C] and
     * removed gives [A]. The result is empty when ownBaseProjects did not change.
     */
    private List<BaseProject> getChangedAppComponents(Changes changes, boolean isNew) {
        List<BaseProject> changedAppComponents = new ArrayList<>();

        if (changes.isChanged("ownBaseProjects")) {
            List<BaseProject> prevBaseProjects = (List) changes.getPrev("ownBaseProjects");
            List<BaseProject> currBaseProjects = (List) changes.getCurr("ownBaseProjects");
            if (isNew) {
                changedAppComponents.addAll(currBaseProjects);
                changedAppComponents.removeAll(prevBaseProjects);
            } else {
                changedAppComponents.addAll(prevBaseProjects);
                changedAppComponents.removeAll(currBaseProjects);
            }
        }
        return changedAppComponents;
    }

    public void addAppComponentsInBuildGradle(List<BaseProject> baseProjects, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

        // From 6.5 on, components are written as appComponent("GAV") in the root dependencies at
        // four-space indentation. Before that, they are classpath "GAV" in buildscript
        // dependencies at eight spaces.
        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());

        List<AstNode> buildScriptDependencies;

        if (platform_6_5_plus) {
            buildScriptDependencies = ProjectParseHelper.getAppComponentDependencies(rootNode);
        } else {
            buildScriptDependencies = ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
        }

        // At least one existing dependency is required as the anchor for insertion.
        if (buildScriptDependencies.isEmpty()) {
            throw new RuntimeException("App component dependencies not fount. Please, check " +
                    (platform_6_5_plus ? "dependencies section of root node" : "dependencies block of buildscript section") +
                    " in build.gradle");
        }
        AstNode lastDependencyNode = buildScriptDependencies.get(buildScriptDependencies.size() - 1);

        // The end of the parent is used so new entries follow the whole last dependency call.
        Location loc = lastDependencyNode.getParent().getLocationIn(contents);
        int startIdx = loc.getEnd();

        StringBuilder code = new StringBuilder();
        for (BaseProject baseProject : baseProjects) {
            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
            // Every added base project must have a global module, because its GAV is what gets
            // written.
            Preconditions.checkNotNullArgument(globalModule, "Global module of " + baseProject + " is null");

            if (platform_6_5_plus) {
                code.append("\n    ").append("appComponent(\"");
            } else {
                code.append("\n        ").append("classpath \"");
            }

            code.append(globalModule.getGAV()).append("\"");
            if (platform_6_5_plus) {
                code.append(")");
            }
        }
        contents.insert(startIdx, code);
    }

    public void updateAppComponents(List<BaseProject> baseProjects, final boolean add) {
        if (project.isWebClient()) {
            modifyComponentIdInWebXml(webAppPropertiesLoader, baseProjects, add);
        }
        if (project.isCore()) {
            modifyComponentIdInWebXml(coreAppPropertiesLoader, baseProjects, add);
        }
        if (project.isPortal()) {
            modifyComponentIdInWebXml(portalAppPropertiesLoader, baseProjects, add);
        }
        // The single-WAR web.xml is updated whenever the file exists, regardless of which modules
        // the project has.
        if (Files.exists(singleWarWebAppPropertiesLoader.getWebXmlPath())) {
            modifyComponentIdInWebXml(singleWarWebAppPropertiesLoader, baseProjects, add);
        }

        // The desktop class is rewritten from all current own base projects, not from the passed
        // list, so adding and removing both end in the full list. An empty list leaves it
        // untouched.
        if (project.isDesktopClient() && !baseProjects.isEmpty()) {
            modifyComponentIdInAppClass();
        }

        if (project.isWebToolkit()) {
            modifyWidgetSet(baseProjects, add);
        }
    }

    private void modifyWidgetSet(List<BaseProject> baseProjects, boolean toInsert) {
        for (BaseProject baseProject : baseProjects) {
            // Base projects without a web widgetSet property contribute nothing to the widget set
            // descriptor.
            String widgetSetValue = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isBlank(widgetSetValue)) {
                continue;
            }
            if (toInsert) {
                new WidgetSetDescriptorUpdater().addInheritedWidgetSet(widgetSetValue);
            } else {
                new WidgetSetDescriptorUpdater().removeInheritedWidgetSet(widgetSetValue);
            }
        }
    }

    @Nullable
    public Path getDesktopAppPath() {
        Path templateJnlpPath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        // Returns null when the desktop module has no webstart template.
        if (!Files.exists(templateJnlpPath))
            return null;

        Document templateJnlpDoc = StudioXml.parse(templateJnlpPath);

        Element jnlpEl = templateJnlpDoc.getDocumentElement();
        for (Element appDescEl : DomUtil.getChildren(jnlpEl, "application-desc")) {
            String mainClassValue = appDescEl.getAttribute("main-class");
            // Only main classes whose name ends in "App" are considered.
            if (!mainClassValue.endsWith("App")) {
                // skip if it is not an app class
                continue;
            }
            Module.Desktop desktopModule = project.getModule(Module.Desktop.class);

            Path desktopAppPath = desktopModule.getJavaOrGroovyClassPath(mainClassValue).getClassPath();
            // Returns the first app class that exists on disk, or null when none does.
            if (Files.exists(desktopAppPath)){
                return desktopAppPath;
            }
        }
        return null;
    }

    private void modifyComponentIdInAppClass() {
        Path desktopAppPath = getDesktopAppPath();
        if (desktopAppPath == null)
            return;

        String desktopAppSource = StudioFiles.readString(desktopAppPath);

        // LinkedHashSet drops repeated artifact groups and keeps the project order.
        Set<String> componentIds =
                project.getOwnBaseProjects().stream()
                        .map(BaseProject::getArtifactGroup)
                        .collect(Collectors.toCollection(LinkedHashSet::new));

        String newReturnValue = Joiner.on(' ').join(componentIds);
        // Replaces the body of the first getDefaultAppComponents() method, from its opening brace
        // up to the first closing brace after it. With ids "com.a" and "com.b", the body becomes
        // return "com.a com.b";
        String newDesktopAppSource = desktopAppSource.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n        return \"" + newReturnValue + "\";\n    $2");

        // Writes only when the replacement changed something, which includes the case where the
        // method was found.
        if (!Objects.equals(desktopAppSource, newDesktopAppSource)) {
            fileProc.writeString(desktopAppPath, newDesktopAppSource);
        }
    }

    private void modifyComponentIdInWebXml(WebXmlAppPropertiesLoader webXmlAppPropertiesLoader,
                                           List<BaseProject> baseProjects, boolean isInsert) {
        String appComponentsValue = webXmlAppPropertiesLoader.getContextParamValue("appComponents");
        // Splits on single whitespace characters, drops empty pieces and removes duplicates in
        // order, so "a  b a" becomes [a, b].
        Set<String> appComponents = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appComponentsValue)) {
            appComponents.addAll(
                    Splitter.on(Pattern.compile("\\s"))
                            .omitEmptyStrings()
                            .splitToList(appComponentsValue));
        }

        List<String> componentIds = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        if (isInsert) {
            appComponents.addAll(componentIds);
        } else {
            appComponents.removeAll(componentIds);
        }

        // Joined with single spaces. An empty set stores an empty string.
        String newValue = Joiner.on(' ').join(appComponents);
        webXmlAppPropertiesLoader.setContextParamValueAndSave("appComponents", newValue);
    }

    public void removeAppComponentsInBuildGradle(List<BaseProject> baseProjects, StringBuilder contents,
                                                 boolean fromRootDependencies) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        List<AstNode> buildScriptDependencies;
        if (fromRootDependencies) {
            buildScriptDependencies = ProjectParseHelper.getAppComponentDependencies(rootNode);
        } else {
            buildScriptDependencies = ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
        }

        // Walks the dependencies backwards for the same reason: deleting a later node leaves the
        // offsets of earlier nodes valid.
        for (int i = buildScriptDependencies.size() - 1; i >= 0; i--) {
            AstNode dependencyNode = buildScriptDependencies.get(i);
            AstNode elistNode = dependencyNode.getParent().findChild(AstNodePredicates.type(33));
            String dependencyValue = ProjectParseHelper.getDependsValue(elistNode);

            for (BaseProject baseProject : baseProjects) {
                BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
                // A match is a substring test against the GAV, and base projects without a global
                // module are skipped.
                if (globalModule == null || !globalModule.getGAV().contains(dependencyValue)) {
                    continue;
                }
                Location loc = dependencyNode.getNthParent(2).getLocationIn(contents);
                int startIdx = loc.getStart();

                // Moves the start back over the whitespace before the call, including the line
                // break, so removing it leaves no blank line behind.
                while (Character.isWhitespace(contents.charAt(startIdx - 1))) {
                    startIdx--;
                }

                contents.delete(startIdx, loc.getEnd());
                // At most one deletion per dependency node, even when several base projects match
                // it.
                break;
            }
        }
    }

    private List<String> baseProjectsConvertToDependency(List<BaseProject> baseProjects) {
        List<String> result = new ArrayList<>();
        for (BaseProject baseProject : baseProjects) {
            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
            result.add(globalModule.getGAV());
        }
        return result;
    }

    private void updateBuildWidgetSetStyle(Changes changes, StringBuilder contents) {
        WidgetSetStyle currValue = (WidgetSetStyle) changes.getCurr("widgetSetStyle");

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

        AstNode webToolkitNode = ProjectParseHelper.getConfigureModuleNode(rootNode, "webToolkitModule");

        // The buildWidgetSet task is looked up under the parent of the webToolkitModule configure
        // call. Without that task, nothing changes.
        AstNode buildWidgetSetTask = ProjectParseHelper.getTaskNode(webToolkitNode.getParent(), "buildWidgetSet");
        if (buildWidgetSetTask != null) {
            AstNode styleProperty = ProjectParseHelper.getTaskStringPropertyNode(buildWidgetSetTask, "style");
            if (styleProperty != null) {
                Location location = styleProperty.getLocationIn(contents);
                // Replaces the existing literal, including its quotes, with the new style in
                // single quotes.
                contents.replace(location.getStart(), location.getEnd(), "'" + currValue.toString() + "'");
            } else {
                // Without a style property, a new one goes on the line after widgetSetClass. That
                // property is searched from the root, and its absence is an error.
                AstNode widgetSetClassNode = ProjectParseHelper.getTaskStringPropertyNode(rootNode, "widgetSetClass");
                if (widgetSetClassNode == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }
                Location location = widgetSetClassNode.getLocationIn(contents);
                contents.insert(location.getEnd(), "\n" +
                        "        style = '" + currValue.toString() + "'");
            }
        }
    }
}
