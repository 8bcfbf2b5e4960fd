/*
 * Migrates a project to version 6.1. migrate runs three steps in a fixed order: it edits
 * build.gradle, moves the REST API dispatcher setup, and registers full-text-search metadata when
 * the project needs it. Edits to build.gradle are made on a string that is parsed into a Groovy
 * AST to find where to insert text. The portal dispatcher file is patched with a regex. App
 * properties are changed through the injected loaders, and each change is saved as it is made. Any
 * exception ends the run, is printed to the console as a root-cause trace, and makes migrate
 * return false; files written by earlier steps stay as written.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.FtsProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every field is set once in the constructor and only read afterwards.
 */
public class Migrator_6_1 implements Migrator {
 
    private Messages msg;    
    private Console console;
    private Project project;
    private FileProc fileProc;
    private AstGenerator astGenerator;
    private TemplateEngine templateEngine;
    /**
     * There is one loader per module's app properties. Core and web are updated for full-text
     * search whenever it applies; portal and desktop are updated only when the project has those
     * clients.
     */
    private PortalAppPropertiesLoader portalAppPropertiesLoader; 
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private CoreAppPropertiesLoader coreAppPropertiesLoader;

    public Migrator_6_1(Messages msg, Console console, Project project,
                        FileProc fileProc, AstGenerator astGenerator, 
                        TemplateEngine templateEngine, 
                        PortalAppPropertiesLoader portalAppPropertiesLoader,
                        WebAppPropertiesLoader webAppPropertiesLoader,
                        DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                        CoreAppPropertiesLoader coreAppPropertiesLoader) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.fileProc = fileProc;
        this.astGenerator = astGenerator;
        this.templateEngine = templateEngine;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
    }

    @Override
    public String getTargetVersion() {
        return "6.1";
    }
    @Override
    public String getDescription() {
        return msg.get("migration_6_1.description");
    }
    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }
    /**
     * newVersion appears only in the error message, and options goes unread because getOptions
     * offers none.
     */
    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        // build.gradle is handled first, then the dispatcher configs, then the full-text-search
        // metadata. A failure stops the later steps.
        try {
            migrateBuildGradle();
            migrateRestApi();
            addFtsMetadataConfig();
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void addFtsMetadataConfig() {
        // The flag becomes true if any base project is an FtsProject; later iterations cannot
        // reset it.
        boolean useFts = false;
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof FtsProject) {
                useFts = true;
            }
        }
        if (useFts) {
            addFtsMetadataConfig(coreAppPropertiesLoader);
            addFtsMetadataConfig(webAppPropertiesLoader);
            if (project.isPortal()) {
                addFtsMetadataConfig(portalAppPropertiesLoader);
            }
            if (project.isDesktopClient()) {
                addFtsMetadataConfig(desktopAppPropertiesLoader);
            }
        }
    }
    /**
     * Inserts fts-metadata.xml into cuba.metadataConfig. For example, if the list is [base.xml,
     * app.xml], base.xml exists in no module and app.xml exists, then idx is 0 and the result is
     * "base.xml fts-metadata.xml app.xml".
     */
    private void addFtsMetadataConfig(AbstractAppPropertiesLoader appPropertiesLoader) {
        // The values are copied into an ArrayList so that an entry can be inserted at any index.
        List<String> properties = new ArrayList<>(appPropertiesLoader.getProperties("cuba.metadataConfig"));
        // the new entry goes right after the last entry that is not a file of this project
        int idxLastNotExistFile = -1;
        for (int i = 0; i < properties.size(); i++) {
            if (!fileExists(properties.get(i))) {
                idxLastNotExistFile = i;
            }
        }
        // With an empty list, idx is -1 and 0 < 0 fails, so the entry is appended. If every entry
        // is a project file, idx is -1 and the entry goes first. If the last entry is not a
        // project file, the entry is appended.
        if (idxLastNotExistFile + 1 < properties.size())
            properties.add(idxLastNotExistFile + 1, "fts-metadata.xml");
        else
            properties.add("fts-metadata.xml");

        // The list is stored back as one value, with entries separated by single spaces.
        appPropertiesLoader.setPropertyAndSave("cuba.metadataConfig", Joiner.on(" ").join(properties), null);
    }
    /**
     * A name counts as a project file if any module resolves it to a path that exists on disk.
     */
    private boolean fileExists(String fileName) {
        for (Module module : project.getModules()) {
            if (Files.exists(module.getReferencePath(fileName))) {
                return true;
            }
        }
        return false;
    }

    private void migrateRestApi() {
        migrateDispatcherOnPortal();
        createDispatcherSpringForWeb();
    }

    /**
     * The property is read once, and that value drives both checks. The template is therefore
     * processed only in the same run that adds web-dispatcher-spring.xml to the property.
     */
    private void createDispatcherSpringForWeb() {
        String dispatcherProperty = webAppPropertiesLoader.getProperty("cuba.dispatcherSpringContextConfig");
        if (dispatcherProperty == null || !dispatcherProperty.contains("web-dispatcher-spring.xml")) {
            // A missing property becomes just web-dispatcher-spring.xml. An existing value such as
            // "a.xml" becomes "a.xml web-dispatcher-spring.xml".
            webAppPropertiesLoader.setPropertyAndSave(
                    "cuba.dispatcherSpringContextConfig",
                    dispatcherProperty == null ? "web-dispatcher-spring.xml" : dispatcherProperty + " web-dispatcher-spring.xml",
                    null
            );
        }
        if (dispatcherProperty == null || !dispatcherProperty.contains("web-dispatcher-spring.xml")) {
            String path = "pm/newProjectByVersion/6.1/modules/web/src/web-dispatcher-spring.xml";
            // The template is looked up under the base-projects group's templates root first, then
            // under Studio's own templates path.
            Path webDispatcherSpringTemplate = project.getBaseProjectsGroup().getTemplatesRoot().resolve(path);
            if (!Files.exists(webDispatcherSpringTemplate)) {
                webDispatcherSpringTemplate = Studio.getTemplatesPath().resolve(path);
            }
            // If neither location has the template, no file is generated.
            if (Files.exists(webDispatcherSpringTemplate)) {
                Path outputFile = Paths.get(project.getPath(), "modules", "web", "src", "web-dispatcher-spring.xml");
                // The binding map is empty, so no variables are supplied to the template.
                templateEngine.processFile(webDispatcherSpringTemplate, outputFile, new HashMap<>());
            }
        }
    }

    /**
     * Runs only for portal projects.
     */
    private void migrateDispatcherOnPortal() {
        if (project.isPortal()) {
            Module.Portal portalModule = project.getModule(Module.Portal.class);
           
            // the last existing dispatcher config is the one to patch
            List<String> dispatchers = new ArrayList<>(portalAppPropertiesLoader.getProperties("cuba.dispatcherSpringContextConfig"));
            // Reversing the list makes the first match found the last listed entry. For [a.xml,
            // b.xml] where both exist, b.xml is chosen.
            Collections.reverse(dispatchers);
            Path dispatcherPath = null;
            for (String dispatcher : dispatchers) {
                Path path = portalModule.getReferencePath(dispatcher);
                if (Files.exists(path)) {
                    dispatcherPath = path;
                    break;
                }
            }
            // If no listed dispatcher file exists in the portal module, nothing is changed.
            if (dispatcherPath != null) {
                String dispatcherContent = StudioFiles.readString(dispatcherPath);
                // Only a base-package holding exactly com.telsaria.cuba.portal.restapi, with
                // optional whitespace, is rewritten; $1 keeps the attribute prefix. Example:
                // base-package="com.telsaria.cuba.portal.restapi" becomes
                // base-package="com.telsaria.cuba.restapi".
                String newDispatcherContent = dispatcherContent.replaceAll(
                        "(component\\-scan\\s+?base\\-package\\s*?=\\s*?)(\"\\s*?com\\.telsaria\\.cuba\\.portal\\.restapi\\s*?\")",
                        "$1\"com.telsaria.cuba.restapi\"");
                // The file is written only when the regex changed something, so a dispatcher that
                // is already migrated is left untouched.
                if (!Objects.equals(newDispatcherContent, dispatcherContent)) {
                    fileProc.writeString(dispatcherPath, newDispatcherContent);
                }               
            }
        }
    }

    /**
     * The premium repo block is added before the appJars edits. Each appJars edit re-parses the
     * text, so positions shifted by the earlier insertion are found again.
     */
    protected void migrateBuildGradle() {
        Path buildGradlePath = project.files().getBuildGradle();        
        String contents = StudioFiles.readString(buildGradlePath);
        contents = addPremiumMavenRepo(contents);
        contents = addRestApiToAppJars(contents);
        // All changes to build.gradle go out in a single write.
        fileProc.writeString(buildGradlePath, contents);
    }

    /**
     * Adds cuba-rest-api to appJars in the configure block of each web and portal module. A module
     * without such a block, or without appJars in it, is skipped.
     */
    private String addRestApiToAppJars(String contents) {
        StringBuilder content = new StringBuilder(contents);
        project.getModules().stream()
                .filter(module -> module instanceof Module.Web || module instanceof Module.Portal)
                .forEach(module -> {
                    // The block is looked up by the module name plus "Module"; for example,
                    // "portal" gives "portalModule".
                    AstNode configureModuleNode = getConfigureModuleNode(content, module.getName() + "Module");
                    if (configureModuleNode != AstNode.NOT_FOUND) {
                        AstNode appJarsNode = getAppJarsNode(configureModuleNode);
                        if (appJarsNode != AstNode.NOT_FOUND) {
                            addAppJar(content, appJarsNode, "cuba-rest-api");
                        }
                    }
                });
        return content.toString();
    }
    private void addAppJar(StringBuilder content, AstNode appJarsNode, String appJar) {
        // The node after the appJars identifier is its argument list. The jar name is inserted
        // right after the end of its last argument, turning 'app-web' into 'app-web',
        // 'cuba-rest-api'.
        Location location = appJarsNode.getNextSibling().getLastChild().getLocationIn(content);
        content.insert(location.getEnd(), ", '" + appJar + "'");
    }
    private AstNode getAppJarsNode(AstNode configureModuleNode) {
        // The search starts from the configure node's parent, so appJars is found anywhere under
        // the configure expression.
        return configureModuleNode.getParent().find(AstNodePredicates.groovyIdentifierName("appJars"));
    }
    private AstNode getConfigureModuleNode(StringBuilder content, String moduleName) {
        // The current buffer is parsed again on every call, so the offsets reflect insertions made
        // for earlier modules.
        AstNode rootNode = astGenerator.getRootNode(content.toString(), "build.gradle", SourceType.GROOVY);
        return ProjectParseHelper.getConfigureModuleNode(rootNode, moduleName);
    }
    
    /**
     * Runs only when a premium URL is derived from the project's repository URL and premium base
     * projects are added. The block goes after the maven block whose URL matches that repository;
     * if no such block is found, the text is returned unchanged.
     */
    protected String addPremiumMavenRepo(String contents) {
        StringBuilder sb = new StringBuilder(contents);
        String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());
        if (premiumRepositoryUrl != null && project.isPremiumBaseProjectsAdded()) {
            AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
            AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());
            if (cubaRepoNode != AstNode.NOT_FOUND) {
                Location location = SourceParser.getLocationEx(cubaRepoNode, contents);
                sb.insert(location.getEnd(), generatePremiumRepoMavenStr());
            }
        }
        return sb.toString();
    }
    protected String generatePremiumRepoMavenStr() {
        Map<String, Object> binding = new HashMap<>();
        binding.put("Studio_PREMIUM_REPOSITORY_URL", Studio.getPremiumRepositoryUrl(this.project.getCubaRepositoryNN().getUrl()));
        binding.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        binding.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
        // The block starts with a newline and 8-space indentation, so it sits as its own entry
        // after the matched repository. Credentials come from the root project properties
        // premiumRepoUser and premiumRepoPass, falling back to the environment variables
        // CUBA_PREMIUM_USER and CUBA_PREMIUM_PASSWORD.
        return this.templateEngine.processString("\n" +
                        "        maven {\n" +
                        "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                        "            credentials {\n" +
                        "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                        "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                        "            }\n" +
                        "        }",
                binding);
    }
}
