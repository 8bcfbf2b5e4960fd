/*
 * Keeps a project model in step with its files. The constructor registers with the event hub. init
 * then sets the REST-for-web flag from the dispatcher Spring config, queues a Tomcat directory
 * check, and logs any mismatch between the main DB properties and the createDb and updateDb tasks
 * in build.gradle. For each file change event it reparses what depends on the changed file, posts
 * a SessionEvent when changes were collected, and refreshes the REST flag when the dispatcher
 * config changed. Tomcat checks run on a single-thread executor that shutdown stops.
 */
package com.telsaria.studio.backend.project;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.BuildTaskRunner;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.config.AppMenuConfigStore;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectWatcher implements IdeMarker {
    final Project project;
    EventHub eventBus;
    private ProjectConfigurator projectParser;
    private ProjectUpdater context;
    BuildTaskRunner propertyStore;
    private ProjectFileManager buildFileLocator;
    private OutputSink logger;
    private StudioConfig environment;
    private AstParser configParser;
    private LocalizationManager messages;
    /**
     * A single named worker thread, so queued Tomcat checks run one after another and never
     * overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("ProjectWatcherExecutor").build());
    private AppMenuConfigStore appProperties;

    public ProjectWatcher(Project project,
                          EventHub eventBus,
                          ProjectConfigurator parser,
                          ProjectUpdater context,
                          BuildTaskRunner propertyStore,
                          ProjectFileManager buildFileLocator,
                          OutputSink logger,
                          StudioConfig environment,
                          AstParser configParser,
                          LocalizationManager messages,
                          AppMenuConfigStore appProperties) {
        this.project = project;
        this.eventBus = eventBus;
        this.projectParser = parser;
        this.context = context;
        this.propertyStore = propertyStore;
        this.buildFileLocator = buildFileLocator;
        this.logger = logger;
        this.environment = environment;
        this.configParser = configParser;
        this.messages = messages;
        this.appProperties = appProperties;

        // Registration happens in the constructor, so events can reach onFileChanged before init
        // has run.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        updateRestIncludeFlag();
        scheduleTomcatDirCheck();
        checkDbProperties();
    }

    /**
     * The flag is cleared first, so a missing config or a removed entry turns REST off. It becomes
     * true only for a component-scan element whose base-package is exactly
     * com.telsaria.cuba.restapi. A sub-package does not count.
     */
    private void updateRestIncludeFlag() {
        project.setIncludeRestForWeb(false);

        Path dispatcherPath = findDispatcherConfig();
        if (dispatcherPath == null)
            return;

        Document doc = XmlUtils.parseXmlFile(dispatcherPath);
        Element root = doc.getDocumentElement();
        List<Element> componentScanList = DomUtil.getChildren(root, "component-scan");
        for (Element e : componentScanList) {
            if ("com.telsaria.cuba.restapi".equals(e.getAttribute("base-package"))) {
                project.setIncludeRestForWeb(true);
                break;
            }
        }
    }

    @Nullable
    private Path findDispatcherConfig() {
        // The list is copied before it is reversed, so the store's list keeps its order. After the
        // reverse, the last listed config that exists in the web module's sources is returned:
        // with a and b both present, b wins.
        List<String> configs = new ArrayList<>(appProperties.getPropertyValues("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(configs);
        WebModule webModule = project.getModule(WebModule.class);
        for (String config : configs) {
            Path configPath = webModule.resolveSrcPath(config);
            if (Files.exists(configPath)) {
                return configPath;
            }
        }
        return null;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a running check and drops any queued ones.
        executor.shutdownNow();
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Only context.xml, settings.gradle and build.gradle trigger a reparse. Matching uses
        // Path.equals, so the event path must have the same form as these project paths.
        Path path1 = Paths.get(project.getPath(), "settings.gradle");
        Path path2 = Paths.get(project.getPath(), "build.gradle");
        if (event.getPath().equals(project.getProjectPaths().getTomcatContextXml()) ||
                event.getPath().equals(path1) || event.getPath().equals(path2)) {
            // The event is created before the reparse and checked after it. It is posted only when
            // collectChanges finds something and hasChanges reports it.
            SessionEvent e = new SessionEvent(project, this);
            if (event.getPath().equals(project.getProjectPaths().getTomcatContextXml())) {
                projectParser.parseDbProperties(project);
                logger.writeInfo("Tomcat's context.xml is changed externally, parsing the DB properties");
            } else if (event.getPath().equals(path1)) {
                logger.writeInfo("settings.gradle is changed externally, parsing the project");
                projectParser.parseProject(project);
            } else if (event.getPath().equals(path2)) {
                logger.writeInfo("build.gradle is changed externally, parsing the project");
                // A build.gradle change reparses the DB properties and the build script, then
                // queues a new Tomcat directory check.
                projectParser.parseDbProperties(project);
                projectParser.parseBuildGradle(project);
                scheduleTomcatDirCheck();
            }
            e.collectChanges();

            if (e.hasChanges()) {
                eventBus.post(e);
            }
        }

        // The dispatcher path is looked up again for every event, including the three files above.
        // With no config the result is null, and equals never matches it.
        Path dispatcherPath = findDispatcherConfig();
        if (event.getPath().equals(dispatcherPath)) {
            updateRestIncludeFlag();
        }
    }

    private void scheduleTomcatDirCheck() {
        // Nothing is queued while standard mode is active.
        if (environment.isStandardModeActive())
            return;

        executor.submit(new TomcatDirResolver(this));
    }

    /**
     * Maps a path under the project's real, symlink-resolved location back onto the project path
     * as configured. For example, if /p links to /real/p, then /real/p/a/b becomes /p/a/b. A path
     * outside the project, or an IOException while resolving, returns the input unchanged.
     */
    String resolveProjectPath(String path) {
        String projectPath = project.getPath();

        try {
            Path projectPathObj = Paths.get(projectPath).toRealPath();
            Path pathObj = Paths.get(path);

            if (!pathObj.startsWith(projectPathObj))
                return path;

            Path relPath = projectPathObj.relativize(pathObj);
            if (relPath.toString().startsWith(".."))
                return path;

            return Paths.get(projectPath).resolve(relPath).toString();
        } catch (IOException e) {
            return path;
        }
    }
    /**
     * Only logs an error; neither build.gradle nor the project model is changed. The check is
     * skipped in standard mode.
     */
    private void checkDbProperties() {
        if (environment.isStandardModeActive())
            return;

        // The DBMS is compared by its type id and the other values as plain text.
        String dbms = project.getMainDbProperties().getType().getId();
        String host = project.getMainDbProperties().getHost();
        String dbName = project.getMainDbProperties().getDatabaseName();
        String dbUser = project.getMainDbProperties().getUser();
        String dbPassword = project.getMainDbProperties().getPassword();

        String content = FileUtils2.readFile(project.getProjectPaths().getBuildGradle());
        StringBuilder mismatch = new StringBuilder();
        // Each failed check appends block.property and a space, so the message lists every
        // mismatched pair, for example createDb.host updateDb.host.
        if (!hasDbProperty(content, "createDb", "dbms", dbms))
            mismatch.append("createDb.dbms ");
        if (!hasDbProperty(content, "updateDb", "dbms", dbms))
            mismatch.append("updateDb.dbms ");
        if (!hasDbProperty(content, "createDb", "host", host))
            mismatch.append("createDb.host ");
        if (!hasDbProperty(content, "updateDb", "host", host))
            mismatch.append("updateDb.host ");
        if (!hasDbProperty(content, "createDb", "dbName", dbName))
            mismatch.append("createDb.dbName ");
        if (!hasDbProperty(content, "updateDb", "dbName", dbName))
            mismatch.append("updateDb.dbName ");
        if (!hasDbProperty(content, "createDb", "dbUser", dbUser))
            mismatch.append("createDb.dbUser ");
        if (!hasDbProperty(content, "updateDb", "dbUser", dbUser))
            mismatch.append("updateDb.dbUser ");
        if (!hasDbProperty(content, "createDb", "dbPassword", dbPassword))
            mismatch.append("createDb.dbPassword ");
        if (!hasDbProperty(content, "updateDb", "dbPassword", dbPassword))
            mismatch.append("updateDb.dbPassword");

        if (mismatch.length() != 0) {
            logger.writeError(messages.getFormattedMessage("ProjectWatcher.dbPropertyMismatch", mismatch.toString()));
        }
    }

    /**
     * A match needs the property to be present and its node text to equal the value exactly; an
     * absent property counts as a mismatch. The value must not be null.
     */
    private boolean hasDbProperty(String content, String block, String prop, String value) {
        AstNode node = GradleUtils.findTaskProperty(configParser, content, block, prop);

        return node != null && value.equals(node.getText());
    }
}
