package com.telsaria.studio.backend.pm;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.WidgetSetStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies project setting changes by editing the text of build.gradle in place. Edit positions
 * come from a Groovy AST parsed from the current text.
 */
public class ProjectWriter implements ContextXmlResourceUpdater {

    protected Project project;

    protected AstGenerator astGenerator;
    protected FileProc fileProc;
    protected ScriptRunner scriptRunner;
    protected JelasticWriter jelasticWriter;

    private DataStoreManager dataStoreManager;

    private Logger log = LoggerFactory.getLogger(getClass());

    private void updateBuildGradle(Changes changes) {
        // A webThemes change only counts when the current base group is platform_6_3_plus. A
        // webThemes-only change on older platforms returns here untouched.
        if (!changes.isChanged("baseProjectsGroup") && !changes.isChanged("artifactGroup") &&
                !changes.isChanged("artifactVersion") && !changes.isChanged("artifactSnapshot") &&
                !changes.isChanged("tomcatPath") && !changes.isChanged("mainDbProperties") &&
                !changes.isChanged("ideIdea") && !changes.isChanged("ideEclipse") &&
                !changes.isChanged("vcs") && !changes.isChanged("copyright") &&
                !changes.isChanged("mavenLocal") && !changes.isChanged("classComment") &&
                !changes.isChanged("tomcatPort") && !changes.isChanged("tomcatShutdownPort") &&
                !changes.isChanged("tomcatDebugPort") && !changes.isChanged("tomcatAjpPort") &&
                !changes.isChanged("groovySupport") && !changes.isChanged("widgetSetStyle") &&
                !changes.isChanged("ownBaseProjects") && !changes.isChanged("cubaRepository") &&
                !changes.isChanged("repositories") && (!changes.isChanged("webThemes") ||
                !BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) &&
                !changes.isChanged("core") && !changes.isChanged("gui") &&
                !changes.isChanged("webClient") && !changes.isChanged("desktopClient") &&
                !changes.isChanged("portal") && !changes.isChanged("webToolkit") &&
                !changes.isChanged("polymerClient") && !changes.isChanged("modulePrefix")) {

            return;
        }

        String contentsStr = StudioFiles.readString(project.files().getBuildGradle());

        StringBuilder contents = new StringBuilder();
        // This step runs first because it returns a whole new string, which becomes the text that
        // every later step edits in place.
        if (changes.isChanged("baseProjectsGroup")) {
            contents.append(updateBaseProjectsVersion(changes, contentsStr));
        } else {
            contents.append(contentsStr);
        }

        if (changes.isChanged("cubaRepository")) {
            updateCubaRepository(changes, contents);
        }

        if (changes.isChanged("repositories")) {
            updateAdditionalRepositories(changes, contents);
            // This runs after the additional repositories are added, so the neighbour it anchors
            // to is already in the text even if it is new itself.
            updateCubaRepositoryPosition(changes, contents);
        }

        if (changes.isChanged("ownBaseProjects")) {
            updateAppComponentsInBuildGradle(changes, contents);
            // The premium repository URL is checked only on platform 6.1 and later.
            if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
                checkPremiumRepositoryUrl(contents);
            }
        }

        if (changes.isChanged("artifactGroup")) {
            updateArtifactGroup(changes, contents);
        }
        if (changes.isChanged("artifactVersion")) {
            updateArtifactVersion(changes, contents);
        }
        if (changes.isChanged("artifactSnapshot")) {
            updateArtifactSnapshot(changes, contents);
        }
        if (changes.isChanged("tomcatPath")) {
            updateTomcatPath(changes, contents);
        }
        if (changes.isChanged("copyright")) {
            updateCopyright(changes, contents);
        }
        if (changes.isChanged("webThemes")) {
            addWebThemesModule(contents, project.isWebThemes());
        }
        if (changes.isChanged("core")) {
            addCoreModule(contents, project.isCore());
        }
        if (changes.isChanged("gui")) {
            addGuiModule(contents, project.isGui());
        }
        if (changes.isChanged("webClient")) {
            addWebModule(contents, project.isWebClient());
        }
        if (changes.isChanged("desktopClient")) {
            addDesktopModule(contents, project.isDesktopClient());
        }
        if (changes.isChanged("portal")) {
            addPortalModule(contents, project.isPortal());
        }
        if (changes.isChanged("webToolkit")) {
            addWebToolkitModule(contents, project.isWebToolkit());
        }
        if (changes.isChanged("polymerClient")) {
            addPolymerClientModule(contents, project.isPolymerClient());
        }
        if (changes.isChanged("classComment")) {
            updateClassComment(changes, contents);
        }
        if (changes.isChanged("tomcatPort")) {
            updateTomcatPort(project.getTomcatPort(), contents);
        }
        if (changes.isChanged("tomcatShutdownPort")) {
            updateTomcatShutdownPort(project.getTomcatShutdownPort(), contents);
        }
        if (changes.isChanged("tomcatAjpPort")) {
            updateTomcatAjpPort(project.getTomcatAjpPort(), contents);
        }
        if (changes.isChanged("tomcatDebugPort")) {
            updateTomcatDebugPort(project.getTomcatDebugPort(), (String) changes.getPrev("tomcatDebugPort"), contents);
        }
        if (changes.isChanged("mavenLocal")) {
            updateMavenLocal(changes, contents);
        }

        if (changes.isChanged("mainDbProperties")) {
            updateDbProperties(contents);
            updateDbDriver(changes, contents);
            dataStoreManager.updateBuildGradle(contents);
            jelasticWriter.updateHsqlInProcess(project.getJelastic(), contents);
        }
        if (changes.isChanged("groovySupport")) {
            updateSupportGroovy(contents, project.isGroovySupport());
        }

        if (changes.isChanged("ideIdea")) {
            updateIde(contents, "idea", (Boolean) changes.getPrev("ideIdea"), (Boolean) changes.getCurr("ideIdea"));
        }
        if (changes.isChanged("ideEclipse")) {
            updateIde(contents, "eclipse", (Boolean) changes.getPrev("ideEclipse"), (Boolean) changes.getCurr("ideEclipse"));
        }
        if (changes.isChanged("vcs")) {
            updateVcs(changes, contents);
        }
        if (changes.isChanged("modulePrefix")) {
            updateModulePrefixInGradle((String) changes.getPrev("modulePrefix"), contents);
        }
        // A change from null to OBF is skipped with no edit and no clean. Any other change
        // rewrites the style and runs clean before the file is written below.
        if (changes.isChanged("widgetSetStyle") && (changes.getPrev("widgetSetStyle") != null || changes.getCurr("widgetSetStyle") != WidgetSetStyle.OBF)) {
            updateBuildWidgetSetStyle(changes, contents);
            scriptRunner.runGradleTask(true, "clean");
        }
        // The file is written only when the steps changed the text.
        if (!contentsStr.equals(contents.toString())) {
            fileProc.writeString(project.files().getBuildGradle(), contents.toString());
        }
        // A clean and a Tomcat cleanup follow the write for base project, base group or
        // repository-plus-snapshot changes.
        if (changes.isChanged("ownBaseProjects") || changes.isChanged("baseProjectsGroup") ||
                isChangedRepositoryAndSnapshotVersion(changes)) {
            scriptRunner.runGradleTask(true, "clean");
            cleanupTomcat();
        }

        // Runs every time, because dropAndSetupTomcat checks the port changes itself.
        dropAndSetupTomcat(changes);
    }

    /**
     * Does nothing when the prefix is unchanged. Otherwise the quoted literal of the modulePrefix
     * definition is replaced by the new prefix in single quotes, for example 'app'. If no literal
     * is found, an error is logged and the text is left as is.
     */
    private void updateModulePrefixInGradle(String prevModulePrefix, StringBuilder contents) {
        if (Objects.equals(prevModulePrefix, project.getModulePrefix())) {
            return;
        }
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "", SourceType.GROOVY);
        AstNode modulePrefixNode = ProjectParseHelper.getModuleDefinition(rootNode, "modulePrefix");
        // 88 is the string literal token type
        AstNode strLiteralNode = modulePrefixNode.findChild(AstNodePredicates.type(124))
                .findChild(AstNodePredicates.type(88));

        if (strLiteralNode == AstNode.NOT_FOUND) {
            log.error("Module prefix was not updated. STRING_LITERAL node not found for modulePrefix definition in build.gradle");
            return;
        }

        Location loc = strLiteralNode.getLocationIn(contents);
        contents.replace(loc.getStart(),loc.getEnd(), "'" + project.getModulePrefix() +"'");
    }

    /**
     * When any of the four Tomcat ports changed, Tomcat is dropped and set up again in a single
     * Gradle run.
     */
    private void dropAndSetupTomcat(Changes changes) {
        if (changes.isChanged("tomcatPort") || changes.isChanged("tomcatShutdownPort") ||
                changes.isChanged("tomcatDebugPort") || changes.isChanged("tomcatAjpPort")) {
            scriptRunner.runGradleTask(true, "dropTomcat", "setupTomcat");
        }
    }

    /**
     * Moves the CubaRepository maven block only when both lists contain one and its index changed.
     * For example, current [A, cuba, B] puts the block right after A's block.
     */
    private void updateCubaRepositoryPosition(Changes changes, StringBuilder contents) {
        List<Repository> prevRepositories = new ArrayList<>((Collection) changes.getPrev("repositories"));
        List<Repository> currRepositories = new ArrayList<>((Collection) changes.getCurr("repositories"));
        CubaRepository prevCubaRepo = Project.getCubaRepository(prevRepositories);
        CubaRepository currCubaRepo = Project.getCubaRepository(currRepositories);
        if (currCubaRepo == null || prevCubaRepo == null) {
            return;
        }

        int currIdx = currRepositories.indexOf(currCubaRepo);
        int prevIdx = prevRepositories.indexOf(prevCubaRepo);
        if (prevIdx == currIdx) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, currCubaRepo.getUrl());
        if (mavenNode == AstNode.NOT_FOUND) {
            return;
        }

        Location loc = mavenNode.getLocationIn(contents);
        String mavenSource = contents.substring(loc.getStart(), loc.getEnd());
        removeMavenNode(contents, mavenNode);

        rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        // The text is parsed again because the removal shifted every later offset.
        addRepositorySourceAfter(mavenSource, currIdx == 0 ? null : currRepositories.get(currIdx - 1), rootNode, contents);
    }

    /**
     * Diffs non-Cuba repositories by URL. A current entry is new when no previous entry has its
     * URL or the two differ by _equals, and removals are found the same way. An entry with the
     * same URL and changed credentials lands in both lists, so its old block is removed and a new
     * one is generated. CubaRepository entries are left to updateCubaRepository and
     * updateCubaRepositoryPosition.
     */
    private void updateAdditionalRepositories(Changes changes, StringBuilder contents) {
        List<Repository> prevRepositories = new ArrayList<>((Collection) changes.getPrev("repositories"));
        List<Repository> currRepositories = new ArrayList<>((Collection) changes.getCurr("repositories"));

        List<Repository> newRepositories = new ArrayList<>();
        for (Repository currRepository : currRepositories) {
            if (currRepository instanceof CubaRepository) {
                continue;
            }

            Repository prevRepository = findRepositoryByUrl(prevRepositories, currRepository.getUrl());
            if (prevRepository != null && prevRepository._equals(currRepository)) {
                continue;
            }

            newRepositories.add(currRepository);
        }

        List<Repository> removeRepositories = new ArrayList<>();
        for (Repository prevRepository : prevRepositories) {
            if (prevRepository instanceof CubaRepository) {
                continue;
            }

            Repository currRepository = findRepositoryByUrl(currRepositories, prevRepository.getUrl());
            if (currRepository != null && currRepository._equals(prevRepository)) {
                continue;
            }

            removeRepositories.add(prevRepository);
        }

        if (!removeRepositories.isEmpty()) {
            for (Repository removeR : removeRepositories) {
                // The text is parsed again on every pass because each deletion shifts the offsets
                // of later nodes.
                AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, removeR.getUrl());
                removeMavenNode(contents, mavenNode);
            }
        }

        if (!newRepositories.isEmpty()) {
            for (Repository newRepository : newRepositories) {
                AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, newRepository.getUrl());
                // A block is added only when no block with this URL is left in the text, so a URL
                // is never inserted twice.
                if (mavenNode == AstNode.NOT_FOUND) {
                    int idx = currRepositories.indexOf(newRepository);
                    if (idx < 0) {
                        continue;
                    }

                    // The new block is anchored after its predecessor in the current list. The
                    // first entry goes before the first maven block.
                    addRepositorySourceAfter(generateAdditionalRepositorySource(newRepository), idx == 0 ? null :
                            currRepositories.get(idx - 1), rootNode, contents);
                }
            }
        }
    }

    /**
     * NOT_FOUND is a no-op, so callers may pass lookup results unchecked.
     */
    private void removeMavenNode(StringBuilder contents, AstNode mavenNode) {
        if (mavenNode != AstNode.NOT_FOUND) {
            Location loc = mavenNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
        }
    }

    /**
     * With a null linkRepo, or an anchor missing from the text, the block goes on its own line at
     * the start of the first maven block's line with eight spaces of indent. If there is no maven
     * block at all, nothing is inserted. Otherwise it is appended on a new line right after the
     * anchor block.
     */
    private void addRepositorySourceAfter(String newRepositorySource, Repository linkRepo, AstNode rootNode,
                                                 StringBuilder contents) {
        AstNode linkRepoNode = linkRepo == null ? AstNode.NOT_FOUND : ProjectParseHelper.findMavenNodeByUrl(
                rootNode, linkRepo.getUrl());
        if (linkRepoNode == AstNode.NOT_FOUND) {
            List<AstNode> mavenNodes = ProjectParseHelper.getMavenNodes(rootNode);
            if (mavenNodes.isEmpty()) {
                return;
            }
            AstNode firstMavenNode = mavenNodes.get(0);
            Location loc = firstMavenNode.getLocationIn(contents);
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
            contents.insert(start, "        " + newRepositorySource + "\n");
        } else {
            Location loc = linkRepoNode.getLocationIn(contents);
            contents.insert(loc.getEnd(), "\n        " + newRepositorySource);
        }
    }

    /**
     * Builds a maven block with a url line. A credentials closure is added only for a non-blank
     * user, and password only when it is non-blank too. For example, url u and user x with a blank
     * password give a username('x') line and no password line.
     */
    public static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder sb = new StringBuilder();
        sb.append("maven {\n            url '")
                .append(repository.getUrl()).append("'\n");
        if (StringUtils.isNotBlank(repository.getUser())) {
            sb.append("            credentials {\n");
            sb.append("                username('").append(repository.getUser()).append("')\n");
            if (StringUtils.isNotBlank(repository.getPassword())) {
                sb.append("                password('").append(repository.getPassword()).append("')\n");
            }
            sb.append("            }\n");
        }
        sb.append("        }");
        return sb.toString();
    }

    @Nullable
    private Repository findRepositoryByUrl(Collection<Repository> repositories, String url) {
        // The first repository with the given URL wins. url must be non-null because equals is
        // called on it.
        return repositories.stream().filter(r -> url.equals(r.getUrl())).findFirst().orElse(null);
    }

    /**
     * Needs non-null prev and current values. If both URLs are equal it returns without changes,
     * so credentials are not synced here then. Moving onto the fixed main URL checked below adds
     * the external repositories, and moving off it removes them.
     */
    private void updateCubaRepository(Changes changes, StringBuilder contents) {
        Repository prevRepository = (Repository) changes.getPrev("cubaRepository");
        Repository currRepository = (Repository) changes.getCurr("cubaRepository");

        String currRepoUrl = currRepository.getUrl();
        String prevRepoUrl = prevRepository.getUrl();
        if (Objects.equals(prevRepoUrl, currRepoUrl)) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, prevRepoUrl);
        if (mavenNode == AstNode.NOT_FOUND) {
            log.warn("Maven node({}) not found in build.gradle", prevRepoUrl);
            return;
        }

        AstNode urlMavenNode = mavenNode.find(ProjectParseHelper.getMavenUrlPredicate());
        if (urlMavenNode == AstNode.NOT_FOUND) {
            log.warn("Repository URL({}) is not found in build.gradle", prevRepoUrl);
            return;
        }

        if ("https://dl.bintray.com/cuba-platform/main".equals(currRepoUrl)) {
           if (!"https://dl.bintray.com/cuba-platform/main".equals(prevRepoUrl)){
               addExternalRepositories(rootNode, contents);
           }
        } else {
            if ("https://dl.bintray.com/cuba-platform/main".equals(prevRepoUrl)){
                removeExternalRepositories(rootNode, contents);
            }
        }
        updateRepoCredentials((CubaRepository) currRepository, prevRepository, contents);
        Location location = urlMavenNode.getLocationIn(contents);
        contents.replace(location.getStart(), location.getEnd(), "'" + currRepoUrl + "'");

        if (project.isPremiumBaseProjectsAdded()) {
           updatePremiumRepoUrl(currRepoUrl, prevRepoUrl, contents);
        }
    }

    /**
     * Syncs the credentials closure of the CubaRepository maven block with cubaRepo. If the user
     * or password is blank, the closure is deleted and the presentation credentials are cleared.
     * If there is no closure, one is inserted that reads repoUser/repoPass from root project
     * properties and falls back to the presentation values or quoted literals. If a closure
     * exists, only string-literal arguments are rewritten.
     */
    private void updateRepoCredentials(CubaRepository cubaRepo, Repository prevRepository, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, cubaRepo.getUrl());
        // When reached from updateCubaRepository, the URL literal still holds the previous URL, so
        // the block is looked up again by prevRepository's URL.
        if (cubaRepoNode == AstNode.NOT_FOUND) {
            cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, prevRepository.getUrl());
        }
        // 27 is the closure token type
        AstNode credentialsNode = cubaRepoNode.find(input -> input != null &&
                input.getType() == 27 &&
                input.findChild(AstNodePredicates.groovyIdentifierName("credentials")) != AstNode.NOT_FOUND);

        if (StringUtils.isBlank(cubaRepo.getUser()) || StringUtils.isBlank(cubaRepo.getPassword())) {
            if (credentialsNode == AstNode.NOT_FOUND) {
                return;
            }
            Location loc = credentialsNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
            cubaRepo.setPresentationCredentials(null);

            return;
        }

        if (credentialsNode == AstNode.NOT_FOUND) {
            AstNode urlNode = cubaRepoNode.find(ProjectParseHelper.getMavenUrlPredicate());
            if (urlNode == AstNode.NOT_FOUND) {
                return;
            }
            AstNode urlMethodCallNode = urlNode.getNthParent(2);
            if (urlMethodCallNode == AstNode.NOT_FOUND) {
                return;
            }

            Location loc = urlMethodCallNode.getLocationIn(contents);
            // One past the end of the url call falls on the next line, so the closure is inserted
            // at the start of the line after url.
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getEnd() + 1);

            Pair<String, String> presentationMavenCredentials = cubaRepo.getPresentationCredentials();
            String presentationRepositoryUser = presentationMavenCredentials == null ? "'" + cubaRepo.getUser() + "'"
                    : presentationMavenCredentials.first;
            String presentationRepositoryPassword = presentationMavenCredentials == null ?
                    "'" + cubaRepo.getPassword() + "'" : presentationMavenCredentials.second;
            String credentialsSource = String.format("            credentials {\n" +
                    "                username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n" +
                    "                password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n" +
                    "            }\n", "repoUser", presentationRepositoryUser, "repoPass", presentationRepositoryPassword);

            contents.insert(start, credentialsSource);

            cubaRepo.setPresentationCredentials(new Pair<>(presentationRepositoryUser, presentationRepositoryPassword));
        } else {
            AstNode usernameNode = ProjectParseHelper.getCredentialsMavenRepo(cubaRepoNode, "username");
            if (usernameNode == AstNode.NOT_FOUND) {
                return;
            }
            Pair<String, String> presentationCredentials = cubaRepo.getPresentationCredentials();
            String userName = presentationCredentials == null ? null : presentationCredentials.first;
            // Only a plain string literal is replaced. An expression such as a property lookup is
            // kept, and so is the stored presentation value for it.
            if (usernameNode.getType() == 88) {
                Location loc = usernameNode.getLocationIn(contents);
                contents.replace(loc.getStart(), loc.getEnd(), "'" + cubaRepo.getUser() + "'");
                userName = "'" + cubaRepo.getUser() + "'";
            }
            AstNode passwordNode = ProjectParseHelper.getCredentialsMavenRepo(cubaRepoNode, "password");
            if (passwordNode == AstNode.NOT_FOUND) {
                return;
            }
            String password = presentationCredentials == null ? null : presentationCredentials.second;
            if (passwordNode.getType() == 88) {
                Location loc = passwordNode.getLocationIn(contents);
                contents.replace(loc.getStart(), loc.getEnd(), "'" + cubaRepo.getPassword() + "'");
                password = "'" + cubaRepo.getPassword() + "'";
            }
            // A blank user name leaves no presentation credentials. The password part can be null
            // when the closure had no literal and none was stored.
            cubaRepo.setPresentationCredentials(StringUtils.isBlank(userName) ? null : new Pair<>(userName, password));
        }
    }

}
