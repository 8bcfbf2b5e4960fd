/*
 * Looks things up in parsed Gradle scripts. Helpers parse settings.gradle or build.gradle text
 * with a GroovyParser, then search the ScriptNode tree using predicates, numeric node-type checks
 * and fixed hops such as firstChild, body, next and at(n). A miss is reported as ScriptNode.EMPTY
 * by some methods and as null by others, so callers must check each method's contract. The
 * property getters chain two lookups: findProperty tries a value inside a named section, and
 * findPropertyValue falls back to an ext-style value. renderSource, renderQualifiedName and
 * extractLiterals turn found subtrees back into text.
 */
package com.telsaria.studio.backend.project;

import com.google.common.collect.Lists;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Patterns;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsaria.studio.backend.script.GroovyNodes.named;
import static com.telsaria.studio.backend.script.GroovyNodes.ofType;
import static com.telsaria.studio.common.model.GroovyLanguage.GROOVY;

/**
 * Lookups in parsed Gradle scripts. Numeric values are node type codes of the parser.
 */
public class GradleUtils {

    private static Logger log = LoggerFactory.getLogger(GradleUtils.class);

    /**
     * Reads the whole file into a string and delegates to parseSettingsInDir, so the path only
     * chooses the input text.
     */
    public static ScriptNode parseSettingsAt(Path path, GroovyParser parser) {
        String content = FileUtils2.read(path);
        return parseSettingsInDir(content, parser);
    }

    /**
     * Parses settings.gradle and looks up the rootProject node.
     *
     * @param script script passed to the parser
     * @param parser    instance of parser to use
     * @return the node found under rootProject, or null if it is not of the expected type
     */
    public static ScriptNode parseSettingsInDir(String script, GroovyParser parser) {
        ScriptNode root = parser.parse(script, "settings.gradle", GROOVY);
        return findRootProject(root);
    }

    public static ScriptNode findRootProject(ScriptNode node) {
        // Takes the first node named rootProject, then its first child, then that child's body.
        // Only a type-88 result is accepted; anything else yields null.
        ScriptNode rootProject = node.find(named("rootProject")).firstChild().body();
        return rootProject.type() == 88 ? rootProject : null;
    }

    @Nullable
    public static String readProjectName(ScriptNode buildScript) {
        // When the global settings search yields ScriptNode.EMPTY, there is no name to read and
        // null is returned.
        ScriptNode projectName = buildScript.find(new GlobalSettingsPredicate());
        if (projectName == ScriptNode.EMPTY)
            return null;

        String content = projectName.find(ofType(88)).text();
        // Only the first match of Patterns.PROJECT_NAME in the first type-88 node's text is used,
        // and capture group 1 becomes the name. No match gives null.
        Matcher matcher = Patterns.PROJECT_NAME.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Parses build.gradle and returns the block of the project that configures
     * the global, core, gui and web modules.
     *
     * @param script script passed to the parser
     * @param parser    instance of parser to use
     * @return the found block, or null
     */
    public static ScriptNode parseBuildFileInDir(String script, GroovyParser parser) {
        ScriptNode root = parser.parse(script, "build.gradle", GROOVY);
        return findModulesRoot(root);
    }

    public static ScriptNode findModulesRoot(ScriptNode node) {
        // Scans projects in findProjects order and stops at the first whose body has all four of
        // globalModule, coreModule, guiModule and webModule. A project missing any one is skipped,
        // and null means none qualified.
        List<ScriptNode> allProjects = findProjects(node);
        for (ScriptNode project: allProjects) {
            if (project.body().has(named("globalModule")) && project.body().has(named("coreModule"))
                    && project.body().has(named("guiModule")) && project.body().has(named("webModule"))) {
                // Returns the node two firstChild steps below the matching project, not the
                // project node itself.
                return project.firstChild().firstChild();
            }
        }
        return null;
    }

    public static ScriptNode findProjectByName(ScriptNode node, String name) {
        List<ScriptNode> allProjects = findProjects(node);
        for (ScriptNode project: allProjects) {
            // A project qualifies only if its body holds exactly one type-87 node and that node's
            // text equals name. A body with two such nodes never matches, even when one of them is
            // name.
            List<ScriptNode> otherNames = project.body().findAll(ofType(87));
            if (otherNames.size() == 1 && name.equals(otherNames.get(0).text())) {
                return project;
            }
        }
        return ScriptNode.EMPTY;
    }

    public static ScriptNode findNamedChild(ScriptNode parent, String name) {
        // The search starts from the parent's first child, not from the parent itself.
        return parent.firstChild().find(new NamedCallWithTwoArgsPredicate(name));
    }

    public static List<ScriptNode> findProjects(ScriptNode node) {
        // Returns every node accepted by ConfigureBlockPredicate. findModulesRoot,
        // findProjectByName and findGroovyBlock all iterate this list.
        return node.findAll(new ConfigureBlockPredicate());
    }

    @Nullable
    public static ScriptNode findNamedBlock(ScriptNode node, String name) {
        ScriptNode namedBlock = node.find(new TaskNamedPredicate(name));
        // Four firstChild hops lead from the task-named match to the block. Anything other than a
        // type-28 node there counts as not found and yields null.
        namedBlock = namedBlock.firstChild().firstChild().firstChild().firstChild();
        return namedBlock.type() == 28 ? namedBlock : null;
    }

    @Nullable
    public static ScriptNode findPropertyValue(ScriptNode node, String propertyName) {
        ScriptNode hit = node.find(new ExtAllprojectsPredicate(propertyName));
        // The value is the body of the match's first child. EMPTY is turned into null, which is
        // why the find* getters built on this method can return null.
        ScriptNode value = hit.firstChild().body();
        return value == ScriptNode.EMPTY ? null : value;
    }

    public static ScriptNode findAllAssignments(ScriptNode node) {
        return node.find(new AllAssignmentsPredicate());
    }

    public static ScriptNode findAllNamed(ScriptNode node, String name) {
        return node.find(new NamedCubaPredicate(name));
    }

    public static ScriptNode findTail(ScriptNode statement) {
        return statement.find(new CubaBlockPredicate());
    }

    public static ScriptNode findCredentialValue(ScriptNode node, String propertyName) {
        // A match is a type-33 node whose first child is type 27 and has a child named
        // propertyName, and whose at(4) node is type 27 with a child named credentials.
        ScriptNode credential = node.find(candidate -> candidate != null && candidate.type() == 33
                && candidate.firstChild().type() == 27
                && candidate.firstChild().child(named(propertyName)) != ScriptNode.EMPTY
                && candidate.at(4).type() == 27
                && candidate.at(4).child(named("credentials")) != ScriptNode.EMPTY);

        if (credential == ScriptNode.EMPTY)
            return ScriptNode.EMPTY;

        // The value is the node that follows the match. If it is missing, EMPTY is returned, not
        // null.
        ScriptNode literalBlock = credential.next();

        if (literalBlock == ScriptNode.EMPTY)
            return ScriptNode.EMPTY;

        // A node of any type other than 28 is the value itself. A type-28 node is unwrapped: the
        // result is its type-97 child's tail when that child exists, and otherwise the node after
        // it.
        if (literalBlock.type() != 28) {
            return literalBlock;
        } else {
            ScriptNode argumentList = literalBlock.child(ofType(97));
            return argumentList == ScriptNode.EMPTY ? literalBlock.next() : argumentList.tail();
        }
    }

    public static String renderSource(ScriptNode root) {
        StringBuilder content = new StringBuilder();
        // Both EMPTY and null render as an empty string, which also ends the recursion at absent
        // children.
        if (root == ScriptNode.EMPTY || root == null)
            return content.toString();

        switch (root.type()) {
            // A type-88 node is copied as is, a type-87 node gets a "$" prefix, and any other node
            // renders as the concatenation of its children. For example, children 88 "a" and 87
            // "b" render as "a$b".
            case 88:
                content.append(root.text());
                break;
            case 87:
                content.append("$").append(root.text());
                break;
            default:
                Iterator<ScriptNode> iterator = root.children().iterator();
                while (iterator.hasNext()) {
                    content.append(renderSource(iterator.next()));
                }
                break;
        }

        return content.toString();
    }

    @Nonnull
    public static ScriptNode findRepositoryByUrl(ScriptNode node, String url) {
        List<ScriptNode> mavenRepositories = findMavenRepositories(node);

        for (ScriptNode mavenRepository : mavenRepositories) {
            // The first node matching urlPredicate in each maven block gives the address.
            // trimToEmpty turns a null text into "" and strips whitespace, but the url argument
            // itself is compared untrimmed and case-sensitively.
            ScriptNode urlNode = mavenRepository.find(urlPredicate());
            String urlText = StringUtils.trimToEmpty(urlNode.text());
            // The first repository whose trimmed URL equals url wins. If none does, the non-null
            // EMPTY node is returned.
            if (urlNode != ScriptNode.EMPTY && urlText.equals(url))
                return mavenRepository;
        }
        return ScriptNode.EMPTY;
    }

    @Nonnull
    public static String extractLiterals(@Nullable ScriptNode element) {
        String value = "";

        if (element == ScriptNode.EMPTY || element == null)
            return value;

        // Nodes of types 88, 199, 203 and 201 contribute their own text. Any other node
        // contributes its children's results in order, so leaves "a" (88) and "1" (199) give "a1".
        if (Arrays.asList(88, 199, 203, 201).contains(element.type())) {
            return element.text();
        } else {
            for (ScriptNode child : element.children()) {
                value += extractLiterals(child);
            }
        }
        return value;
    }

    /**
     * Null only when both lookups miss: findProperty reports a miss as EMPTY, which triggers the
     * fallback, and findPropertyValue reports its own miss as null.
     */
    @Nullable
    public static ScriptNode findTomcatDir(ScriptNode buildScript) {
        // try to find section property
        ScriptNode expression = findProperty(buildScript, "tomcat", "dir");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(buildScript, "tomcatDir");
        return expression;
    }

    /**
     * Same two-step lookup as findTomcatDir, with section key port and ext key tomcatPort.
     */
    @Nullable
    public static ScriptNode findTomcatPort(ScriptNode buildScript) {
        // try to find section property
        ScriptNode expression = findProperty(buildScript, "tomcat", "port");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(buildScript, "tomcatPort");
        return expression;
    }

    @Nullable
    public static ScriptNode findTomcatShutdownPort(ScriptNode projectScript) {
        // try to find section property
        ScriptNode expression = findProperty(projectScript, "tomcat", "shutdownPort");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(projectScript, "tomcatShutdownPort");
        return expression;
    }

    /**
     * Returns null when the section lookup and the ext fallback both miss, in the same way as the
     * getters above.
     */
    public static ScriptNode findTomcatAjpPort(ScriptNode projectScript) {
        // try to find section property
        ScriptNode expression = findProperty(projectScript, "tomcat", "ajpPort");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(projectScript, "tomcatAjpPort");
        return expression;
    }

    @Nullable
    public static ScriptNode findTomcatDebugPort(ScriptNode projectScript) {
        // try to find section property
        ScriptNode expression = findProperty(projectScript, "tomcat", "debugPort");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(projectScript, "tomcatDebugPort");
        return expression;
    }


    /**
     * The ide section comes before the ext fallback, so a value in ide wins when both exist.
     */
    @Nullable
    public static ScriptNode findCopyright(ScriptNode buildScript) {
        // try to find section property
        ScriptNode expression = findProperty(buildScript, "ide", "copyright");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(buildScript, "copyright");
        return expression;
    }

    @Nullable
    public static ScriptNode findVcs(ScriptNode buildScript) {
        // try to find section property
        ScriptNode expression = findProperty(buildScript, "ide", "vcs");

        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(buildScript, "vcs");

        return expression;
    }

    @Nullable
    public static ScriptNode findClassComment(ScriptNode buildScript) {
        // try to find section property
        ScriptNode expression = findProperty(buildScript, "ide", "classComment");
        // try to find ext property
        if (expression == ScriptNode.EMPTY)
            expression = findPropertyValue(buildScript, "classComment");
        return expression;
    }

    @Nonnull
    public static ScriptNode findProperty(ScriptNode properties, String section, String propertyName) {
        // Returns the body of the first CubaModuleCallPredicate match for this section and
        // property. Callers detect a miss by comparing the result with ScriptNode.EMPTY.
        ScriptNode hit = properties.find(new CubaModuleCallPredicate(propertyName, section));
        return hit.body();
    }

    @Nullable
    public static String getPropertyValue(ScriptNode properties, String section, String propertyName) {

        ScriptNode node = findProperty(properties, section, propertyName);
        if (node == ScriptNode.EMPTY)
            return null;

        // A type-48 value is rebuilt from its children by renderQualifiedName. Any other value is
        // returned as its own text.
        if (node.type() == 48) {
            return renderQualifiedName(node);
        } else {
            return node.text();
        }

    }

    public static String renderQualifiedName(ScriptNode node) {
        StringBuilder content = new StringBuilder();
        // Joins the texts of direct children only, putting "$" before each type-87 child. Children
        // "a" (88) and "b" (87) give "a$b".
        for (ScriptNode child : node.children()) {
            if (child.type() == 87) {
                content.append("$");
            }
            content.append(child.text());
        }
        return content.toString();
    }

    public static ScriptNode findUrl(ScriptNode credentialsNode) {
        // Matches a type-87 node reading url whose first child is type 27, then takes that node's
        // body and the node after it. EMPTY becomes null.
        ScriptNode expression = credentialsNode.find(node -> node != null && node.type() == 87
                && "url".equals(node.text()) && node.firstChild().type() == 27);

        expression = expression.body();
        expression = expression.next();

        return expression == ScriptNode.EMPTY ? null : expression;
    }

    public static ScriptNode findBuildscriptRepositories(ScriptNode node) {
        return node.find(new BuildscriptRepositoriesPredicate());
    }

    public static List<ScriptNode> findClasspathDependencies(ScriptNode tree) {
        // A classpath node counts only when the node reached by at(4) then next() reads
        // dependencies, and the node reached by at(7) then next() reads buildscript.
        return tree.findAll(node -> node != null && node.type() == 87
                && node.text().equals("classpath") && node.at(4).next().text().equals("dependencies")
                && node.at(7).next().text().equals("buildscript"));
    }

    public static List<ScriptNode> findAppComponents(ScriptNode tree) {
        // at(6) is compared by reference with the tree argument, so only entries at that exact
        // position relative to the searched tree are returned.
        return tree.findAll(node -> node != null && node.type() == 87
                && node.text().equals("appComponent") && node.at(4).next().text().equals("dependencies")
                && node.at(6) == tree);
    }

    public static List<ScriptNode> findConfigureDependencies(ScriptNode tree) {
        // Returns any type-87 node under a dependencies block within a configure call, whatever
        // its own text is.
        return tree.findAll(node -> node != null && node.type() == 87
                && node.at(4).next().text().equals("dependencies") && node.at(7).next().text().equals("configure"));
    }

    @Nonnull
    public static ScriptNode findRepositoryByName(ScriptNode node, @Nonnull String name) {
        ScriptNode repositoriesBlock = findBuildscriptRepositories(node);
        // Returns the first type-27 node in the buildscript repositories block whose first type-87
        // node reads name.
        return repositoriesBlock.find(node1 -> node1 != null && node1.type() == 27
                && name.equals(node1.find(ofType(87)).text()));
    }

    public static NodePredicate urlPredicate() {
        return node -> {
            // Accepts a type-88 node with a type-33 first child whose at(2) node is type 27 and is
            // followed by a type-87 node reading url. Any failed step returns false.
            if (node != null && node.type() == 88 && node.firstChild().type() == 33) {
                ScriptNode dot = node.at(2);

                if (dot.type() != 27)
                    return false;

                ScriptNode url = dot.next();
                return url.type() == 87 && "url".equals(url.text());
            }
            return false;
        };
    }

    public static List<ScriptNode> findMavenRepositories(ScriptNode node) {
        ScriptNode repositories = findBuildscriptRepositories(node);
        return repositories.findAll(mavenPredicate());
    }

    private static NodePredicate mavenPredicate() {
        // A maven repository is a type-27 node whose first type-87 node reads maven.
        return node -> node != null && node.type() == 27
                && "maven".equals(node.find(ofType(87)).text());
    }

    @Nullable
    public static ScriptNode findFirstBlock(ScriptNode node) {
        // Takes the body of the first predicate match and turns EMPTY into null. findLastBlock
        // works the same way.
        ScriptNode root = node.find(new AppNameDeployPredicate()).body();
        return root == ScriptNode.EMPTY ? null : root;
    }

    @Nullable
    public static ScriptNode findLastBlock(ScriptNode node) {
        ScriptNode root = node.find(new BasePathDeployWebStartPredicate()).body();
        return root == ScriptNode.EMPTY ? null : root;
    }

    public static List<ScriptNode> findAllValues(ScriptNode root) {
        List<ScriptNode> matching = root.findAll(new PluginApplyPredicate());
        // Lists.transform returns a lazy view: NestedArgumentFunction runs on each element read,
        // and the view follows the matching list.
        return Lists.transform(matching, new NestedArgumentFunction());
    }

    public static List<ScriptNode> findValuesNamed(ScriptNode root, String name) {
        List<ScriptNode> matching = root.findAll(new PluginApplyByNamePredicate(name));
        return Lists.transform(matching, new DeepOperandFunction());
    }

    @Nullable
    public static ScriptNode findFirstNamedValue(ScriptNode root, String name) {
        List<ScriptNode> matchingValues = findValuesNamed(root, name);
        for (ScriptNode namedNode : matchingValues) {
            // Among the values named name, the first whose first child has type 0 is returned.
            // Null means none qualified.
            if (namedNode.firstChild().type() == 0) {
                return namedNode;
            }
        }
        return null;
    }

    @Nullable
    public static ScriptNode findBlockValue(ScriptNode root, String name) {
        // Takes the body of the first call matching name. EMPTY becomes null.
        ScriptNode nodeWithBody = root.find(new NamedCallPredicate(name));
        ScriptNode valueNode = nodeWithBody.body();
        return valueNode == ScriptNode.EMPTY ? null : valueNode;
    }

    @Nullable
    public static ScriptNode findNodeOfType(ScriptNode node, String name, int cubaType) {
        // findNameNode passes 88 as cubaType and findNumberNode passes 199.
        ScriptNode hit = node.find(new AssignmentKindAndNamePredicate(cubaType, name));
        return hit == ScriptNode.EMPTY ? null : hit;
    }

    @Nullable
    public static ScriptNode findNameNode(ScriptNode node, String name) {
        ScriptNode hit = findNodeOfType(node, name, 88);
        return hit == ScriptNode.EMPTY ? null : hit;
    }

    @Nullable
    public static ScriptNode findNumberNode(ScriptNode node, String name) {
        ScriptNode hit = findNodeOfType(node, name, 199);
        return hit == ScriptNode.EMPTY ? null : hit;
    }

    @Nullable
    public static ScriptNode findArtifactNode(GroovyParser parser, String scriptPath,
                                              String parentBlockName, String name) {
        // Parses the script and finds the parent block by name. Returns null early when that block
        // is missing.
        ScriptNode targetBlockNode = findBuildNode(parser, scriptPath, parentBlockName);
        if (targetBlockNode == null)
            return null;

        return findArtifactByName(targetBlockNode, name);
    }

    @Nullable
    public static ScriptNode findArtifactByName(ScriptNode node, String name) {
        ScriptNode artifactNode = findBlockValue(node, name);
        // Only values of type 161 or 157 count as artifacts. Any other value, or no value, gives
        // null.
        if (artifactNode != null && (artifactNode.type() == 161 || artifactNode.type() == 157)) {
            return artifactNode;
        } else {
            return null;
        }
    }

    @Nullable
    public static ScriptNode findBuildBlock(GroovyParser parser, String scriptPath, String propertyName) {
        ScriptNode root = parser.parse(scriptPath, "build.gradle", GROOVY);
        // Returns the first TaskCallOnNamePredicate match for propertyName, or null when there is
        // none.
        ScriptNode expression = root.find(new TaskCallOnNamePredicate(propertyName));
        if (expression == ScriptNode.EMPTY)
            return null;
        return expression;
    }

    @Nullable
    public static ScriptNode findBuildSetting(GroovyParser parser, String scriptPath, String propertyName,
                                              String name) {
        ScriptNode buildBlock = findBuildBlock(parser, scriptPath, propertyName);
        if (buildBlock == null)
            return null;

        // The assignment is searched for only inside the found build block, so a same-named
        // assignment elsewhere in the script is ignored.
        ScriptNode assignment = buildBlock.find(new AssignmentByNamePredicate(name));
        if (assignment == ScriptNode.EMPTY)
            return null;

        return assignment;
    }

    @Nullable
    public static ScriptNode findBuildBlockValue(GroovyParser parser, String scriptPath,
                                                 String parentBlockName, String name) {
        // The script is parsed again on every call, so looking up several values repeats the
        // parse.
        ScriptNode targetBlockNode = findBuildNode(parser, scriptPath, parentBlockName);
        if (targetBlockNode == null)
            return null;

        return findBlockValue(targetBlockNode, name);
    }

    @Nullable
    public static ScriptNode findBuildNode(GroovyParser parser, String scriptPath, String parentBlockName) {
        ScriptNode root = parser.parse(scriptPath, "build.gradle", GROOVY);
        return findNodeNamed(root, parentBlockName);
    }

    @Nullable
    public static ScriptNode findNodeNamed(ScriptNode root, String name) {
        ScriptNode hit = root.find(new TaskCallWithThirdArgPredicate(name));
        return hit == ScriptNode.EMPTY ? null : hit;
    }

    public static List<ScriptNode> findInnerItems(ScriptNode match) {
        // Items are collected from the first dependencies block under match's first child. That
        // same block is also given to FileTreeDependencyPredicate.
        ScriptNode firstChild = findFirstInner(match);
        return firstChild.findAll(new FileTreeDependencyPredicate(firstChild));
    }

    public static ScriptNode findFirstInner(ScriptNode node) {
        return node.firstChild().find(new DependenciesBlockPredicate());
    }

    @Nullable
    public static ScriptNode findGroovyBlock(ScriptNode root) {
        ScriptNode groovyBlock = null;

        List<ScriptNode> projects = findProjects(root);

        // The loop does not stop at a hit, so when several projects have groovy values, the body
        // of the last one is returned.
        for (ScriptNode node : projects) {
            ScriptNode body = node.firstChild();
            List<ScriptNode> children = findValuesNamed(body, "groovy");
            if (!children.isEmpty()) {
                groovyBlock = body;
            }
        }

        return groovyBlock;
    }

    public static ScriptNode findAssignedBlock(ScriptNode node, String name) {
        // Matches a type-87 node reading name whose first child has type 9, and returns that first
        // child.
        return node.find(node1 -> node1 != null && node1.type() == 87
                && name.equals(node1.text()) && node1.firstChild().type() == 9)
                .firstChild();
    }

}
