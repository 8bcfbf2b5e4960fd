/*
 * Static helpers that locate nodes in the Groovy syntax trees of Gradle scripts (settings.gradle
 * and build.gradle), such as module configure calls, task blocks, ext properties, buildscript
 * repositories, dependencies and plugin applications. Text-based overloads first build a tree with
 * AstGenerator.getRootNode and SourceType.GROOVY, then hand the root to the AstNode overloads.
 * Each lookup walks the tree with find or findAll and a predicate that checks a node's numeric
 * type, its text, and the text or type of ancestors at fixed depths, so a node only matches when
 * the script has exactly that nesting. Misses come back as AstNode.NOT_FOUND or as null depending
 * on the method, so callers must check for the one each method uses. The class keeps no mutable
 * state, but every text-based call parses again, so callers making several lookups should build
 * the root once and use the AstNode overloads.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectParseHelper {
    private static Logger log = LoggerFactory.getLogger(ProjectParseHelper.class);

    /**
     * Reads the whole file into a string and delegates; the contents are then parsed under the
     * name settings.gradle whatever the file at the path is called.
     */
    public static AstNode getProjectNameNode(Path path, AstGenerator astGenerator) {
        String contents = StudioFiles.readString(path);
        return getProjectNameNode(contents, astGenerator);
    }

    public static AstNode getProjectNameNode(String contents, AstGenerator astGenerator) {
        AstNode rootNode = astGenerator.getRootNode(contents, "settings.gradle", SourceType.GROOVY);
        return getProjectNameNode(rootNode);
    }

    /**
     * Takes the first node accepted by groovyIdentifierName("rootProject"), moves up to its parent
     * and then to that parent's next sibling, and returns the sibling only when its type is 88;
     * any other sibling type gives null.
     */
    public static AstNode getProjectNameNode(AstNode rootNode) {
        AstNode result = rootNode.find(
                AstNodePredicates.groovyIdentifierName("rootProject"))
                .getParent().getNextSibling();
        return result.getType() == 88? result: null;
    }

    @Nullable
    public static String getModulePrefix(AstNode rootNode) {
        // A node matches when it has type 27, has a child accepted by
        // groovyIdentifierName("project"), and the first type-88 node below it has text ending in
        // global; only the ending is checked, so anything may come before it.
        AstNode globalProject = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode input) {
                if (input != null && input.getType() == 27) {
                    AstNode projectIdent = input.findChild(AstNodePredicates.groovyIdentifierName("project"));
                    // Calls with no project child are rejected before the deeper type-88 search
                    // runs.
                    if (projectIdent == AstNode.NOT_FOUND) {
                        return false;
                    }
                    AstNode param = input.find(AstNodePredicates.type(88));
                    return param.getText().endsWith("global");
                }
                return false;
            }
        });
        if (globalProject == AstNode.NOT_FOUND) {
            return null;
        }
        // Repeats the type-88 search on the matched call and so gets the same node the predicate
        // tested; group 1 of MODULE_PREFIX becomes the prefix, and a text the pattern does not
        // match gives null.
        String param = globalProject.find(AstNodePredicates.type(88)).getText();
        Matcher matcher = StudioRegex.MODULE_PREFIX.matcher(param);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Parses the contents under the name build.gradle and looks for the configure call, so the
     * result belongs to this fresh tree only.
     */
    public static AstNode getConfigureAllNode(String contents, AstGenerator astGenerator) {
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        return getConfigureAllNode(rootNode);
    }

    /**
     * Goes through configure calls in findAll order and takes the first whose argument, the node
     * after the configure name, contains all four names globalModule, coreModule, guiModule and
     * webModule; a call naming only three of them is skipped, and null comes back when none
     * qualifies.
     */
    public static AstNode getConfigureAllNode(AstNode rootNode) {
        List<AstNode> configureIdentNodes = getConfigureIdentifierNodes(rootNode);
        for (AstNode node : configureIdentNodes) {
            if (
                    node.getNextSibling().exist(AstNodePredicates.groovyIdentifierName("globalModule"))
                            && node.getNextSibling().exist(AstNodePredicates.groovyIdentifierName("coreModule"))
                            && node.getNextSibling().exist(AstNodePredicates.groovyIdentifierName("guiModule"))
                            && node.getNextSibling().exist(AstNodePredicates.groovyIdentifierName("webModule"))
                    ) {
                // Returns the node two levels above the configure name, the same level the
                // list-based overload returns.
                return node.getParent().getParent();
            }
        }
        return null;
    }

    /**
     * Like getConfigureAllNode(AstNode), but a configure call qualifies when its argument mentions
     * every one of the given module variables. Returns null when none does.
     */
    @Nullable
    public static AstNode getConfigureAllNode(AstNode rootNode, List<String> moduleVariables) {
        // With an empty moduleVariables list mentionsAll stays true, so the first configure call
        // found is returned.
        for (AstNode node : getConfigureIdentifierNodes(rootNode)) {
            AstNode argumentNode = node.getNextSibling();
            boolean mentionsAll = true;
            // Stops at the first name that is absent from the argument, since one miss rules the
            // call out.
            for (String moduleVariable : moduleVariables) {
                if (!argumentNode.exist(AstNodePredicates.groovyIdentifierName(moduleVariable))) {
                    mentionsAll = false;
                    break;
                }
            }
            if (mentionsAll) {
                return node.getParent().getParent();
            }
        }
        return null;
    }

    /**
     * Unlike getConfigureAllNode this returns the configure name node itself, and NOT_FOUND rather
     * than null on a miss. A call qualifies only when its argument holds exactly one type-87 node
     * and that node's text equals moduleName, so an argument with two type-87 nodes never matches
     * even if one of them is moduleName.
     */
    public static AstNode getConfigureModuleNode(AstNode rootNode, String moduleName) {
        List<AstNode> configureNodes = ProjectParseHelper.getConfigureIdentifierNodes(rootNode);
        for (AstNode configureNode : configureNodes) {
            List<AstNode> moduleNameNodes = configureNode.getNextSibling().findAll(AstNodePredicates.type(87));
            if (moduleNameNodes.size() == 1 && moduleName.equals(moduleNameNodes.get(0).getText())) {
                return configureNode;
            }
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * Searches from the parent of the given node, not from the node itself, for the first type-87
     * node named methodName whose parent has type 27 and whose grandparent has type 28.
     */
    public static AstNode getMethod(AstNode identModuleNode, final String methodName) {
        return identModuleNode.getParent().find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode input) {
                return input != null
                        && input.getType() == 87
                        && methodName.equals(input.getText())
                        && input.getParent().getType() == 27
                        && input.getNthParent(2).getType() == 28; // suppose that all methods defined in closure (project.configure(...){...})
            }
        });
    }

    /**
     * Collects every node with text configure, type 87 and a type-27 parent; getConfigureAllNode,
     * getConfigureModuleNode and getConfigureWithGroovyPlugin all start from this list.
     */
    public static List<AstNode> getConfigureIdentifierNodes(AstNode rootNode) {
        return rootNode.findAll(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && "configure".equals(node.getText())
                        && node.getType() == 87
                        && node.getParent().getType() == 27
                        ;
            }
        });
    }

    @Nullable
    public static AstNode getTaskNode(AstNode rootNode, final String task) {
        // Matches a type-87 node whose text is the task name and whose great-grandparent has task
        // as the text of its first child.
        AstNodePredicate predicate = new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && task.equals(node.getText())
                        && node.getType() == 87
                        && "task".equals(node.getParent().getParent().getParent().getFirstChild().getText())
                        ;
            }
        };
        // Climbs four levels from the matched name, and the node reached is returned only when its
        // type is 28; any other type gives null.
        AstNode taskNode = rootNode.find(predicate).getParent().getParent().getParent().getParent();
        return taskNode.getType() == 28 ? taskNode : null;
    }

    @Nullable
    public static AstNode searchPropertyInAllProjectsBlock(AstNode rootNode, final String propertyName) {
        // Matches a type-87 node named propertyName whose parent starts with ext, whose
        // grandparent has type 124, and whose fifth ancestor starts with allprojects, so the same
        // property set in another block is not found.
        AstNode nameNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 87
                        && propertyName.equals(node.getText())
                        && "ext".equals(node.getParent().getFirstChild().getText())
                        && node.getParent().getParent().getType() == 124
                        && "allprojects".equals(node.getParent().getParent().getParent().getParent().getParent()
                        .getFirstChild().getText());
            }
        });
        // The value is the node after the name's parent; NOT_FOUND is turned into null, so callers
        // here check for null.
        AstNode valueNode = nameNode.getParent().getNextSibling();
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    /**
     * Returns the first type-50 node whose parent starts with allprojects, passing the find result
     * through unchanged, so a miss comes back as NOT_FOUND rather than null.
     */
    public static AstNode getClosureAllProjectsNode(AstNode rootNode) {
        return rootNode.find(
                new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode node) {
                        return node != null
                                && node.getType() == 50
                                && "allprojects".equals(node.getParent().getFirstChild().getText());
                    }
                });
    }

    /**
     * Same search as for allprojects but keyed on cuba; a miss is again NOT_FOUND.
     */
    public static AstNode getCubaConfigurationNode(AstNode rootNode) {
        return rootNode.find(
                new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode node) {
                        return node != null
                                && node.getType() == 50
                                && "cuba".equals(node.getParent().getFirstChild().getText());
                    }
                });
    }

    /**
     * Finds the type-50 node of a block named groupName whose fourth ancestor starts with cuba;
     * for example, groupName tomcat finds that node only for a tomcat block nested in the cuba
     * block, not for a top-level one.
     */
    public static AstNode getCubaConfigurationGroupNode(AstNode rootNode, final String groupName) {
        return rootNode.find(
                new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode node) {
                        return node != null
                                && node.getType() == 50
                                && groupName.equals(node.getParent().getFirstChild().getText())
                                && "cuba".equals(node.getNthParent(4).getFirstChild().getText());
                    }
                });
    }

    /**
     * Rebuilds a value as text by recursion: a type-88 node adds its text unchanged, a type-87
     * node adds a dollar sign before its text, and any other node adds its children's results in
     * order. For children of type 88 with text a- and of type 87 with text ver the result is
     * a-$ver; null or NOT_FOUND gives an empty string.
     */
    public static String getDependsValue(AstNode elistNode) {
        StringBuilder result = new StringBuilder();
        if (elistNode != AstNode.NOT_FOUND && elistNode != null) {
            int nodeType = elistNode.getType();
            if (nodeType == 88) {
                result.append(elistNode.getText());

            } else if (nodeType == 87) {
                result.append("$").append(elistNode.getText());

            } else {
                for (AstNode child : elistNode.getChildren()) {
                    result.append(getDependsValue(child));
                }
            }
        }
        return result.toString();
    }

    @Nonnull
    public static String getText(@Nullable AstNode node) {
        String result = "";
        if (node != AstNode.NOT_FOUND && node != null) {
            if (Arrays.asList(
                    88, 199, 203, 201)
                    .contains(node.getType())) {
                return node.getText();
            }
            for (AstNode child : node.getChildren()) {
                result += getText(child);
            }
        }

        return result;
    }

    /**
     * Looks first for dir in the tomcat block inside cuba, then for the ext property tomcatDir in
     * allprojects. The fallback turns a missing value into null, so the result is either a node or
     * null and never NOT_FOUND.
     */
    @Nullable
    public static AstNode getTomcatPathValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "tomcat", "dir");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "tomcatDir");
        }
        return node;
    }


    /**
     * Same two-step lookup as for the path: port in the cuba tomcat block, then tomcatPort in
     * allprojects.
     */
    @Nullable
    public static AstNode getTomcatPortValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "tomcat", "port");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "tomcatPort");
        }
        return node;
    }


    /**
     * The shutdown port follows the same pattern, with shutdownPort falling back to
     * tomcatShutdownPort.
     */
    @Nullable
    public static AstNode getTomcatShutdownPortValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "tomcat", "shutdownPort");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "tomcatShutdownPort");
        }
        return node;
    }

    /**
     * Can also return null when both lookups miss, as its sibling getters can.
     */
    public static AstNode getTomcatAjpPortValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "tomcat", "ajpPort");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "tomcatAjpPort");
        }
        return node;
    }

    /**
     * Same two-step lookup, with debugPort falling back to tomcatDebugPort.
     */
    @Nullable
    public static AstNode getTomcatDebugPortValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "tomcat", "debugPort");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "tomcatDebugPort");
        }
        return node;
    }

    /**
     * The ide settings use the same two-step lookup with block ide, but the fallback ext property
     * has exactly the parameter's name instead of gaining a tomcat prefix.
     */
    @Nullable
    public static AstNode getCopyrightValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "ide", "copyright");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "copyright");
        }
        return node;
    }

    /**
     * vcs is looked up in the ide block first, then as an ext property of the same name.
     */
    @Nullable
    public static AstNode getVcsValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "ide", "vcs");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "vcs");
        }
        return node;
    }

    @Nullable
    public static AstNode getClassCommentValueNode(AstNode rootNode) {
        AstNode node = getConfigurationParamValueNode(rootNode, "ide", "classComment");
        if (node == AstNode.NOT_FOUND) {
            node = searchPropertyInAllProjectsBlock(rootNode, "classComment");
        }
        return node;
    }

    /**
     * Matches a type-87 node named paramName whose fourth ancestor starts with blockName and whose
     * seventh ancestor starts with cuba, so only a parameter at exactly that depth inside the
     * named block is found. The value is the node right after the name, and callers test the
     * result against NOT_FOUND.
     */
    @Nonnull
    public static AstNode getConfigurationParamValueNode(AstNode rootNode,
                                                         final String blockName,
                                                         final String paramName) {
        AstNode nameNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 87
                        && paramName.equals(node.getText())
                        && blockName.equals(node.getNthParent(4).getFirstChild().getText())
                        && "cuba".equals(node.getNthParent(7).getFirstChild().getText());
            }
        });
        return nameNode.getNextSibling();
    }


    @Nullable
    public static String getConfigurationParamValue(AstNode rootNode, final String blockName, final String paramName) {
        // A missing parameter gives null; a type-48 value is rebuilt from its parts so that
        // embedded names keep their dollar sign, and any other value is returned as its own text.
        AstNode valueNode = getConfigurationParamValueNode(rootNode, blockName, paramName);
        if (valueNode == AstNode.NOT_FOUND) {
            return null;
        }
        if (valueNode.getType() == 48) {
            return stringConstructorToString(valueNode);
        }
        return valueNode.getText();
    }

    /**
     * Joins the texts of the direct children in order, with a dollar sign before each type-87
     * child; children with texts v and ver, the second of type 87, give v$ver. Deeper nodes are
     * not visited.
     */
    public static String stringConstructorToString(AstNode stringConstructorNode) {
        StringBuilder sb = new StringBuilder();
        for( AstNode childNode: stringConstructorNode.getChildren()) {
            if (childNode.getType() == 87) {
                sb.append("$");
            }
            sb.append(childNode.getText());
        }
        return sb.toString();
    }

    public static AstNode getCredentialsMavenRepo(AstNode mavenNode, final String methodName) {
        // Matches a type-33 node whose type-27 parent has a child named methodName and whose
        // fourth ancestor is a type-27 call with a child named credentials, so only arguments of
        // calls inside a credentials block are found.
        AstNode credentialsElistNode = mavenNode.find(input -> input != null
                && input.getType() == 33
                && input.getParent().getType() == 27
                && input.getParent().findChild(AstNodePredicates.groovyIdentifierName(methodName)) != AstNode.NOT_FOUND
                && input.getNthParent(4).getType() == 27
                && input.getNthParent(4).findChild(AstNodePredicates.groovyIdentifierName("credentials")) != AstNode.NOT_FOUND);

        if (credentialsElistNode == AstNode.NOT_FOUND) {
            return AstNode.NOT_FOUND;
        }
        // An argument list with no first child gives NOT_FOUND, and a first child of any type
        // other than 28 is returned as the value.
        AstNode elistExprNode = credentialsElistNode.getFirstChild();
        if (elistExprNode == AstNode.NOT_FOUND) {
            return AstNode.NOT_FOUND;
        }
        if (elistExprNode.getType() != 28) {
            return elistExprNode;
        }

            // without a conditional operator take the expression's first child, otherwise the operator's last child
            AstNode questionNode = elistExprNode.findChild(AstNodePredicates.type(97));
            return questionNode == AstNode.NOT_FOUND
                    ? elistExprNode.getFirstChild()
                    : questionNode.getLastChild();
    }

    /**
     * Finds the first type-87 node named url with a type-27 parent and returns the first child of
     * the node after it; NOT_FOUND is turned into null.
     */
    public static AstNode getRepositoryUrlValueNode(AstNode mavenNode) {
        final AstNode urlNode = mavenNode.find(
                node -> node != null
                && node.getType() == 87
                && "url".equals(node.getText())
                && node.getParent().getType() == 27
        );
        AstNode valueNode = urlNode.getNextSibling().getFirstChild();
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    /**
     * Matches a type-27 call whose first type-87 descendant is repositories and whose third
     * ancestor is a type-27 call whose first type-87 descendant is buildscript. Repositories
     * declared outside buildscript are therefore not found, and every Maven lookup below works
     * only within this block.
     */
    public static AstNode getRepositoriesNode(AstNode rootNode) {
        return rootNode.find(
                new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode node) {
                        if (node != null
                                && node.getType() == 27
                                && "repositories".equals(node.find(AstNodePredicates.type(87)).getText())
                                ) {

                            AstNode parent = node.getNthParent(3);
                            return parent.getType() == 27
                                    && "buildscript".equals(parent.find(AstNodePredicates.type(87)).getText());
                        }
                        return false;
                    }
                });
    }

    /**
     * Collects classpath names whose fourth ancestor starts with dependencies and whose seventh
     * ancestor starts with buildscript.
     */
    public static List<AstNode> getClasspathBuildScriptDependencies(AstNode rootNode) {
        return rootNode.findAll(input -> input != null
                && input.getType() == 87
                && input.getText().equals("classpath")
                && input.getNthParent(4).getFirstChild().getText().equals("dependencies")
                && input.getNthParent(7).getFirstChild().getText().equals("buildscript"));
    }

    /**
     * The sixth-ancestor test compares by identity with rootNode, so only appComponent entries in
     * a dependencies block sitting directly in the given root are collected.
     */
    public static List<AstNode> getAppComponentDependencies(AstNode rootNode) {
        return rootNode.findAll(input -> input != null
                && input.getType() == 87
                && input.getText().equals("appComponent")
                && input.getNthParent(4).getFirstChild().getText().equals("dependencies")
                && input.getNthParent(6) == rootNode);
    }

    /**
     * Any type-87 node at that depth below dependencies qualifies, whatever its text, so the list
     * is not limited to one name per dependency.
     */
    public static List<AstNode> getAllDependencies(AstNode configureNode) {
        return configureNode.findAll(input -> input != null
                && input.getType() == 87
                && input.getNthParent(4).getFirstChild().getText().equals("dependencies")
                && input.getNthParent(7).getFirstChild().getText().equals("configure") //take only dependencies from configure Node
        );
    }

    /**
     * Searches inside the buildscript repositories node for the first type-27 call whose first
     * type-87 descendant has the text methodIdent.
     */
    @Nonnull
    public static AstNode getRepositoriesMethodCallNode(AstNode rootNode, @Nonnull final String methodIdent) {
        return getRepositoriesNode(rootNode).find(
                node -> node != null
                && node.getType() == 27
                && methodIdent.equals(node.find(AstNodePredicates.type(87)).getText())
        );
    }

    /**
     * @param rootNode AST root node
     * @param url Maven link to be found
     * @return Maven repository with specified link
     */
    @Nonnull
    public static AstNode findMavenNodeByUrl(AstNode rootNode, String url) {
        // Checks Maven calls in the order getMavenNodes returns them and takes the first whose url
        // value, trimmed, equals the given url exactly and case-sensitively; trimToEmpty turns a
        // null text into an empty string.
        for (AstNode mavenNode : getMavenNodes(rootNode)) {
            AstNode urlNode = mavenNode.find(getMavenUrlPredicate());
            String urlValue = StringUtils.trimToEmpty(urlNode.getText());
            // The NOT_FOUND check means a Maven call without a url value never matches, whatever
            // text the lookup result carries.
            if (urlNode != AstNode.NOT_FOUND && urlValue.equals(url)) {
                return mavenNode;
            }
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * Accepts a type-88 node whose parent has type 33 and whose grandparent is a type-27 call
     * whose first child is a type-87 node with text url.
     */
    public static AstNodePredicate getMavenUrlPredicate() {
        return input -> {
            if (input != null && input.getType() == 88 && input.getParent().getType() == 33) {
                AstNode methodCallNode = input.getNthParent(2);
                if (methodCallNode.getType() != 27) {
                    return false;
                }
                AstNode urlIdentNode = methodCallNode.getFirstChild();
                return urlIdentNode.getType() == 87 && "url".equals(urlIdentNode.getText());
            }
            return false;
        };
    }

    /**
     * Collects every Maven call inside the buildscript repositories node, not just the first.
     */
    public static List<AstNode> getMavenNodes(AstNode rootNode) {
        return getRepositoriesNode(rootNode).findAll(getMavenNodePredicate());
    }

    /**
     * A call counts as Maven when its first type-87 descendant has the text maven.
     */
    private static AstNodePredicate getMavenNodePredicate() {
        return node -> node != null
                && node.getType() == 27
                && "maven".equals(node.find(AstNodePredicates.type(87)).getText());
    }

    @Nullable
    public static AstNode getWebModuleAppName(AstNode rootNode) {
        // Matches appName under a type-124 parent, with deploy four levels up, and requires that
        // the first child of the node after the first child of its ninth ancestor, followed down
        // two more first children, has the text webModule.
        AstNode varNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 87
                        && "appName".equals(node.getText())
                        && node.getParent().getType() ==  124
                        && "deploy".equals(node.getNthParent(4).getFirstChild().getText())
                        && "webModule".equals(node.getNthParent(9).getFirstChild().getNextSibling().getFirstChild().getFirstChild().getText());
            }
        });
        // The value is the node after appName; NOT_FOUND becomes null.
        AstNode valueNode = varNode.getNextSibling();
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    @Nullable
    public static AstNode getWebstartBasePath(AstNode rootNode) {
        // Same shape as the appName search, with basePath, deployWebStart and desktopModule in
        // place of appName, deploy and webModule.
        AstNode varNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 87
                        && "basePath".equals(node.getText())
                        && node.getParent().getType() ==  124
                        && "deployWebStart".equals(node.getNthParent(4).getFirstChild().getText())
                        && "desktopModule".equals(node.getNthParent(9).getFirstChild().getNextSibling().getFirstChild().getFirstChild().getText());
            }
        });
        AstNode valueNode = varNode.getNextSibling();
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    public static List<AstNode> getPluginApplyNodes(AstNode rootNode) {
        // Collects every node with text plugin whose great-grandparent starts with apply; no type
        // is checked.
        List<AstNode> nodes = rootNode.findAll(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && "plugin".equals(node.getText())
                        && "apply".equals(node.getParent().getParent().getParent().getFirstChild().getText());
            }
        });

        // Lists.transform gives a lazy view, so the four-level climb runs each time an element is
        // read and the list is not copied.
        return Lists.transform(nodes, new Function<AstNode, AstNode>() {
            @Override
            public AstNode apply(@Nullable AstNode node) {
                return node == null ? null : node.getParent().getParent().getParent().getParent();
            }
        });
    }

    public static List<AstNode> getPluginApplyNodes(AstNode rootNode, final String pluginName) {
        // Here the match is the plugin's value, so the grandparent must start with plugin and the
        // fourth ancestor with apply.
        List<AstNode> nodes = rootNode.findAll(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getText().equals(pluginName)
                        && "plugin".equals(node.getParent().getParent().getFirstChild().getText())
                        && "apply".equals(node.getParent().getParent().getParent().getParent().getFirstChild().getText());
            }
        });

        // Since plugin is the first child of this node's grandparent, the fifth ancestor reached
        // here is the same node the one-argument overload reaches with four steps from plugin.
        return Lists.transform(nodes, new Function<AstNode, AstNode>() {
            @Override
            public AstNode apply(@Nullable AstNode node) {
                return node == null ? null : node.getParent().getParent().getParent().getParent().getParent();
            }
        });
    }

    @Nullable
    public static AstNode getPluginApplyNodeFromRootProject(AstNode rootNode, final String pluginName) {
        // Returns the first application of the plugin whose parent has type 0, or null if none
        // has.
        for (AstNode node : getPluginApplyNodes(rootNode, pluginName)) {
            AstNode parent = node.getParent();
            if (parent.getType() == 0) {
                return node;
            }
        }
        return null;
    }

    /**
     * Finds task property value
     *
     * @param astGenerator AST generator
     * @param contents build.gradle contents
     * @param taskName task name
     * @param propName property name
     * @return AST property value
     */
    @Nullable
    public static AstNode getDbTaskPropertyNode(
            AstGenerator astGenerator, String contents, final String taskName, final String propName) {
        // Parses the contents and finds the task's type-50 node first, so a missing task gives
        // null before any property search.
        AstNode closableNode = getDbTaskClosableNode(astGenerator, contents, taskName);
        if (closableNode == null) {
            return null;
        }

        // Accepts only a type-88 value whose parent has text = and whose parent's first child is
        // propName, so a value of any other type gives null.
        AstNode valueNode = closableNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 88
                        && "=".equals(node.getParent().getText())
                        && propName.equals(node.getParent().getFirstChild().getText());
            }
        });

        if (valueNode == AstNode.NOT_FOUND) {
            return null;
        }

        return valueNode;
    }

    /**
     * Finds task closable node
     *
     * @param astGenerator AST generator
     * @param contents build.gradle contents
     * @param taskName task name
     * @return task closable node
     */
    @Nullable
    public static AstNode getDbTaskClosableNode(AstGenerator astGenerator, String contents, final String taskName) {
        // The tree is built from the contents on each call, so nodes returned belong to this parse
        // only.
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        AstNode closableNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 50
                        && taskName.equals(node.getParent().getFirstChild().getText())
                        && "task".equals(node.getParent().getParent().getParent().getFirstChild().getText());
            }
        });

        if (closableNode == AstNode.NOT_FOUND) {
            return null;
        }
        return closableNode;
    }

    @Nullable
    public static AstNode getTaskPropertyNode(
            AstGenerator astGenerator, String contents, final String taskName, final String propName){

        // Parses the contents and finds the task, then delegates to the name-based lookup; a
        // missing task gives null.
        AstNode taskNode = getTaskClosableNode(astGenerator, contents, taskName);
        if (taskNode == null) {
            return null;
        }

        return getTaskPropertyNode(taskNode, propName);
    }

    @Nullable
    public static AstNode getTaskPropertyNode(
            AstNode taskNode, final String propName){

        // Takes the first type-87 node with text propName anywhere in the task, with no check that
        // it is being assigned, and returns the node right after it.
        AstNode nameNode = taskNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 87
                        && propName.equals(node.getText());
            }
        });

        AstNode valueNode = nameNode.getNextSibling();
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    @Nullable
    public static AstNode getTaskPropertyNode(
            AstNode taskNode, final String propName, final int type){

        // Accepts a node of exactly the given type whose parent has text = and starts with
        // propName; a value of another type for the same property gives null.
        AstNode valueNode = taskNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == type
                        && "=".equals(node.getParent().getText())
                        && propName.equals(node.getParent().getFirstChild().getText());
            }
        });

        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    @Nullable
    public static AstNode getTaskStringPropertyNode(
            AstNode taskNode, final String propName){
        // Limits the typed lookup to type 88; a value of another type gives null.
        AstNode valueNode = getTaskPropertyNode(taskNode, propName, 88);
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }

    @Nullable
    public static AstNode getTaskIntPropertyNode(
            AstNode taskNode, final String propName){
        // Limits the typed lookup to type 199.
        AstNode valueNode = getTaskPropertyNode(taskNode, propName, 199);
        return valueNode == AstNode.NOT_FOUND ? null : valueNode;
    }


    @Nullable
    public static AstNode getTaskBooleanPropertyNode(
            AstGenerator astGenerator, String contents, final String taskName, final String propName) {

        // Parses the contents, finds the task, and delegates; a missing task gives null.
        AstNode taskNode = getTaskClosableNode(astGenerator, contents, taskName);
        if (taskNode == null) {
            return null;
        }

        return getTaskBooleanPropertyNode(taskNode, propName);
    }

    @Nullable
    public static AstNode getTaskBooleanPropertyNode(
            AstNode taskNode, final String propName) {

        // Uses the name-based lookup, then keeps the value only when its type is 161 or 157; any
        // other type gives null.
        AstNode valueNode = getTaskPropertyNode(taskNode, propName);
        return  valueNode != null &&
                (valueNode.getType() == 161 || valueNode.getType() == 157)
                ? valueNode: null;

    }

    /**
     * Finds task closable node
     *
     * @param astGenerator AST generator
     * @param contents build.gradle contents
     * @param taskName task name
     * @return task closable node or null if not exists
     */
    @Nullable
    public static AstNode getTaskClosableNode(
            AstGenerator astGenerator, String contents, final String taskName) {
        // Parses under the name build.gradle and delegates, so each call builds a new tree.
        AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        return getTaskClosableNode(rootNode, taskName);
    }

    /**
     * Finds task closable node
     *
     * @param rootNode AST root node
     * @param taskName task name
     * @return task closable node
     */
    @Nullable
    public static AstNode getTaskClosableNode(AstNode rootNode, final String taskName) {
        // Matches the type-50 node of a block whose first child is taskName and whose third
        // ancestor starts with task.
        AstNode closableNode = rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return node != null
                        && node.getType() == 50
                        && taskName.equals(node.getParent().getFirstChild().getText())
                        && "task".equals(node.getNthParent(3).getFirstChild().getText());
            }
        });

        if (closableNode == AstNode.NOT_FOUND) {
            return null;
        }
        return closableNode;
    }

    public static List<AstNode> getSimpleMavenDependencies(final AstNode configureNode) {

        // Starts from the first dependencies call found from the configure node's parent, so
        // dependencies of a later block are not looked at.
        final AstNode dependencies = ProjectParseHelper.getDependenciesNode(configureNode);

        return dependencies.findAll(
                new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode input) {
                        // The identity test keeps only calls exactly three levels below the
                        // dependencies node, skipping anything nested deeper.
                        if (input != null && input.getType() == 27
                                && input.getNthParent(3) == dependencies) {

                            // dependency has structure: method-ident-name element-list with one string literal  e.g. compile 'group:a:v'
                            List<AstNode> children = input.getChildren();
                            if (children.size() != 2 && children.size() != 3 ) {
                                return false;
                            }
                            // Because findChild matched on type 33, the type test below can only
                            // fail when it returned NOT_FOUND.
                            AstNode elistNode = input.findChild( AstNodePredicates.type(33) );

                            if (input.getFirstChild().getType() != 87 || elistNode.getType() != 33 ||
                                    elistNode.getChildren().size() != 1 ) {
                                return false;
                            }
                            AstNode expr = elistNode.getFirstChild();
                            AstNode firstChild = expr.getFirstChild();

                            // The single expression must have one child that is either type 88, or
                            // a type-27 call with a files or fileTree child, or a call whose first
                            // child's first child has a fileTree child; any other form is not
                            // counted.
                            return expr.getType() == 28
                                    && expr.getChildren().size() == 1
                                    && (    firstChild.getType() == 88 ||
                                    (   firstChild.getType() == 27 &&
                                            ( firstChild.findChild(AstNodePredicates.groovyIdentifierName("files")) != AstNode.NOT_FOUND ||
                                                    firstChild.findChild(AstNodePredicates.groovyIdentifierName("fileTree")) != AstNode.NOT_FOUND ||
                                            firstChild.getFirstChild().getFirstChild().findChild(AstNodePredicates.groovyIdentifierName("fileTree")) != AstNode.NOT_FOUND
                                            )
                                    )
                            );
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Searches from the configure node's parent and returns the find result unchanged, so a
     * configure block without dependencies gives NOT_FOUND.
     */
    public static AstNode getDependenciesNode(final AstNode configureNode) {
        return configureNode.getParent()
                .find(new AstNodePredicate() {
                    @Override
                    public boolean apply(@Nullable AstNode input) {
                        return input != null && input.getType() == 27 &&
                                input.findChild(AstNodePredicates.groovyIdentifierName("dependencies"))
                                != AstNode.NOT_FOUND;
                    }
                });
    }

    @Nullable
    public static AstNode getConfigureWithGroovyPlugin(AstNode rootNode) {
        // Goes through every configure call without stopping, so when several apply groovy the
        // last one in list order wins, and null comes back when none does.
        List<AstNode> configureNodes = ProjectParseHelper.getConfigureIdentifierNodes(rootNode);
        AstNode configureWithApplyPlugin = null;
        for (AstNode configureNode : configureNodes) {
            // The parent of the configure name is both the search scope and the result, one level
            // lower than what getConfigureAllNode returns.
            AstNode configureExpr = configureNode.getParent();
            List<AstNode> groovy = ProjectParseHelper.getPluginApplyNodes(configureExpr, "groovy");
            if (groovy.isEmpty()) {
                continue;
            }
            configureWithApplyPlugin = configureExpr;
        }
        return configureWithApplyPlugin;
    }

    public static AstNode getModuleDefinition(AstNode rootNode, final String varName){
        // Takes the first type-87 node named varName whose parent has type 9 and returns that
        // parent.
        AstNode identDefNode = rootNode.find(input -> input!=null
                && input.getType() == 87
                && varName.equals(input.getText())
                && input.getParent().getType() == 9);
        return identDefNode.getParent();
    }

}
