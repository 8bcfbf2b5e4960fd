/*
 * Moves flat build.gradle properties into a nested cuba block. insertCubaBlock first reads the old
 * values through buildCubaBlock. It then deletes each old property and the allprojects block,
 * parses again, and places the generated text after an existing cuba block or at the end of the
 * script. Every edit parses the current text anew, because each deletion shifts the offsets of
 * later nodes. renameProperties is a separate text-only pass that rewrites remaining references to
 * the old names.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstPredicates;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_0.ConfigValueType;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Utility class for {@code cuba { ... }} block modification in {@code build.gradle}.
 */
public class GradleCubaConfigMigrator {

    private static final String NEWLINE = "\n";
    /**
     * Parser shared by every method; it is called again after each text change so node ranges
     * match the current content.
     */
    private AstGenerator parser;

    public GradleCubaConfigMigrator(AstGenerator parser) {
        this.parser = parser;
    }

    /**
     * Insert new block "cuba { ... }"
     */
    public String insertCubaBlock(StringBuilder content) {
        // The block must be built before removeOldProperties runs, because that call deletes the
        // very properties read here; in the other order the block would hold no values.
        StringBuilder insertCuba = buildCubaBlock(content);
        removeOldProperties(content);

        // Parsed again after the deletions so the cuba node's range points into the edited text.
        AstNode ast = parser.parse(content.toString(), "build.gradle",  ScriptLanguage.GROOVY);
        AstNode cubaNode = BuildScriptUtil.findBlock(ast, "cuba");

        if (cubaNode != null) {
            SourceRange navigationRange = cubaNode.getRange(content.toString());
            // The new text goes at the end offset of the existing block, so it follows that block,
            // and the two leading newlines of the built text separate them.
            content.insert(navigationRange.getEnd(), insertCuba);
        } else {
            content.append(insertCuba);
        }

        return content.toString();
    }

    public String renameProperties(String content) {
        // Word boundaries keep longer names intact, so artifactGroupId is left alone while
        // artifactGroup becomes cuba.artifact.group; isSnapshot matches are handled apart by
        // renameSnapshot.
        return renameSnapshot(
                content.replaceAll("\\btomcatDir\\b", "cuba.tomcat.dir"))
                .replaceAll("\\bartifactGroup\\b", "cuba.artifact.group")
                .replaceAll("\\bartifactVersion\\b", "cuba.artifact.version");
    }

    private String renameSnapshot(String content) {
        // Leaves the first isSnapshot match unchanged and renames every later one; for example, in
        // a script with three matches the first stays and the second and third become
        // cuba.artifact.isSnapshot.
        Matcher matcher = Pattern.compile("\\bisSnapshot\\b").matcher(content);
        int count = 0;
        StringBuffer sb = new StringBuffer();
        while(matcher.find()) {
            if(count == 0){
                matcher.appendReplacement(sb, "isSnapshot");
            } else {
                matcher.appendReplacement(sb, "cuba.artifact.isSnapshot");
            }

            count++;
        }
        // Copies the text after the last match; without it the rest of the script would be
        // dropped.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private StringBuilder buildCubaBlock(StringBuilder content) {
        // One parse serves every read below, since nothing is changed while the block is built.
        AstNode ast = parser.parse(content.toString(), "build.gradle",  ScriptLanguage.GROOVY);
        StringBuilder insertCuba = new StringBuilder();
        // For a script with only artifactGroup and tomcatPort set, the result is two newlines,
        // cuba {, an artifact sub-block holding group, a tomcat sub-block holding port, and a
        // closing brace; with no old properties it is just an empty cuba block.
        insertCuba.append(NEWLINE).append(NEWLINE).append("cuba {")
                .append(NEWLINE);

        // artifact
        ConfigValue artifactGroup = readConfigValue(ast, "artifactGroup");
        ConfigValue artifactVersion = readConfigValue(ast, "artifactVersion");
        ConfigValue isSnapshot = readConfigValue(ast, "isSnapshot");

        // A sub-block is opened when any of its properties was found, but appendProperty skips
        // empty values, so when every found value is empty an empty artifact sub-block is left.
        if(artifactGroup != null || artifactVersion != null || isSnapshot != null) {
            insertCuba.append(indent(1)).append("artifact {").append(NEWLINE);
            appendProperty(insertCuba, "group", artifactGroup);
            appendProperty(insertCuba, "version", artifactVersion);
            appendProperty(insertCuba, "isSnapshot", isSnapshot);
            insertCuba.append(indent(1)).append("}")
                    .append(NEWLINE);
        }

        // tomcat
        ConfigValue tomcatDir = readConfigValue(ast, "tomcatDir");
        ConfigValue tomcatPort = readConfigValue(ast, "tomcatPort");
        ConfigValue tomcatShutdownPort = readConfigValue(ast, "tomcatShutdownPort");
        ConfigValue tomcatDebugPort = readConfigValue(ast, "tomcatDebugPort");

        // Same pattern as the artifact sub-block; the output names drop the tomcat prefix, so
        // tomcatDebugPort is written as debugPort at indent level two.
        if(tomcatDir != null || tomcatPort != null || tomcatShutdownPort != null || tomcatDebugPort != null) {
            insertCuba.append(indent(1)).append("tomcat {").append(NEWLINE);
            appendProperty(insertCuba, "dir", tomcatDir);
            appendProperty(insertCuba, "port", tomcatPort);
            appendProperty(insertCuba, "shutdownPort", tomcatShutdownPort);
            appendProperty(insertCuba, "debugPort", tomcatDebugPort);
            insertCuba.append(indent(1)).append("}")
                    .append(NEWLINE);
        }

        // ide
        ConfigValue vcs = readConfigValue(ast, "vcs");
        ConfigValue copyright = readConfigValue(ast, "copyright");
        ConfigValue classComment = readConfigValue(ast, "classComment");

        if(vcs != null || copyright != null || classComment != null) {
            insertCuba.append(indent(1)).append("ide {").append(NEWLINE);
            appendProperty(insertCuba, "vcs", vcs);
            appendProperty(insertCuba, "copyright", copyright);
            appendProperty(insertCuba, "classComment", classComment);
            insertCuba.append(indent(1)).append("}")
                    .append(NEWLINE);
        }

        // uploadRepository
        ConfigValue uploadUrl = readConfigValue(ast, "uploadUrl");
        ConfigValue uploadUser = readConfigValue(ast, "uploadUser");
        ConfigValue uploadPassword = readConfigValue(ast, "uploadPassword");

        if(uploadUrl != null || uploadUser != null || uploadPassword != null) {
            insertCuba.append(indent(1)).append("uploadRepository {").append(NEWLINE);
            appendProperty(insertCuba, "url", uploadUrl);
            appendProperty(insertCuba, "user", uploadUser);
            appendProperty(insertCuba, "password", uploadPassword);
            insertCuba.append(indent(1)).append("}")
                    .append(NEWLINE);
        }

        // Closes cuba with no trailing newline; insertCubaBlock inserts the text exactly as built.
        insertCuba.append("}");
        return insertCuba;
    }

    /**
     * Removes the old properties from the build script. The {@code allprojects} block is removed too,
     * unless its body is a node of type 28.
     */
    private void removeOldProperties(StringBuilder content) {
        // Holds the same thirteen names that buildCubaBlock reads, so no value carried into the
        // cuba block is left behind in its old form.
        List<String> oldPropName = Arrays.asList("artifactGroup",
                "artifactVersion",
                "isSnapshot",
                "tomcatDir",
                "tomcatPort",
                "tomcatDebugPort",
                "tomcatShutdownPort",
                "vcs",
                "classComment",
                "copyright",
                "uploadUrl",
                "uploadUser",
                "uploadPassword");

        for (String propName: oldPropName) {
            // Each removeProperty call parses the current text anew, because the previous deletion
            // shifted all later offsets.
            removeProperty(content, propName);
        }

        AstNode rootAst = parser.parse(content.toString(), "build.gradle",  ScriptLanguage.GROOVY);

        AstNode allProjectsBlock = rootAst.findChild(AstPredicates.byName("allprojects"));
        // The deletion runs from the start of allprojects to the start of the statement after its
        // ancestor two levels up, so the whitespace up to the next statement goes too; for the
        // last statement it stops at that ancestor's end. It is skipped when no allprojects block
        // exists or its body is a node of type 28.
        if(allProjectsBlock != AstNode.NONE && !allProjectsBlock.getBody().matches(AstPredicates.byType(28))) {
            AstNode statement = allProjectsBlock.getAncestor(2);
            AstNode next = statement.getNextSibling();
            content.delete(allProjectsBlock.getRange(content.toString()).getStart(),
                    next != AstNode.NONE ? next.getRange(content.toString()).getStart()
                            : statement.getRange(content.toString()).getEnd());
        }
    }

    @Nullable
    private ConfigValue readConfigValue(AstNode ast, String name) {
        // Returns null when no value is found; buildCubaBlock treats null as an absent property
        // and skips it.
        AstNode value = BuildScriptUtil.findPropertyValue(ast, name);
        if(value == null)
            return null;

        // The node type picks the quote style: type 48 is rebuilt by groovyToString, type 88 keeps
        // its text, and every other type is stored as NUMBER with its raw text.
        switch (value.getType()) {
            case 48: // double-quoted string with variable references
                return new ConfigValue(groovyToString(value), ConfigValueType.DOUBLE_QUOTED_SRING);
            case 88: {
                String quotedValue = value.getText();
                return new ConfigValue(quotedValue,
                        quotedValue.contains("\n") ?
                                ConfigValueType.TRIPLE_SINGLE_QUOTED_STRING :
                                ConfigValueType.SINGLE_QUOTED_STRING);
            }
            default:
                return new ConfigValue(value.getText(), ConfigValueType.NUMBER);
        }
    }

    private StringBuilder removeProperty(StringBuilder content, String name) {
        AstNode propertyNode = BuildScriptUtil.findPropertyValue(
                parser.parse(content.toString(), "build.gradle",  ScriptLanguage.GROOVY),
                name);

        if(propertyNode != null) {
            // The whole statement two levels above the value node is deleted, not just the value.
            AstNode propValueNode = propertyNode.getAncestor(2);
            SourceRange range = propValueNode.getRange(content);

            AstNode next = propValueNode.getNextSibling();
            int end;
            // Deleting up to the start of the next sibling also removes the whitespace before it;
            // the last statement is cut at its own end.
            if (next != AstNode.NONE) {
                end = next.getRange(content).getStart();
            } else {
                end = range.getEnd();
            }

            content.delete(range.getStart(), end);
        }

        return content;
    }

    private StringBuilder appendProperty(StringBuilder content, String name, @Nullable ConfigValue value) {
        // A null or empty value writes nothing, so a property present with an empty value
        // disappears from the migrated script.
        if (value != null && !Strings.isNullOrEmpty(value.getValue())){
            // Each line is eight spaces, the name, " = ", the value wrapped on both sides in its
            // type's quotes, and a newline.
            content.append(indent(2))
                    .append(name).append(" = ")
                    .append(value.getType().getQuotes())
                    .append(value.getValue())
                    .append(value.getType().getQuotes())
                    .append(NEWLINE);

            switch (value.getType()) {
                default:
                    break;
            }
        }

        return content;
    }

    private String indent(int level) {
        StringBuilder indent = new StringBuilder();
        // Four spaces per level, so level 2 gives eight spaces and level 0 gives an empty string.
        for (int i = 1; i <= level; i++) {
            indent.append("    ");
        }
        return indent.toString();
    }

    private String groovyToString(AstNode node) {
        StringBuilder builder = new StringBuilder();
        // Concatenates the children's text and puts $project. before each variable reference; for
        // children with the texts x- and ver, where ver is a reference, the result is
        // x-$project.ver.
        for (AstNode child : node.getChildren()) {
            // variable reference
            if (child.getType() == 87) {
                builder.append("$project.");
            }
            builder.append(child.getText());
        }
        return builder.toString();
    }
}
