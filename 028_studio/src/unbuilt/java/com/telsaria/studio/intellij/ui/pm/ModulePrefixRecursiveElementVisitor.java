/*
 * Walks a Groovy file and, for each string literal that spells out the module prefix, collects a
 * replacement expression that uses the modulePrefix variable instead. Matching happens during
 * traversal, and processResult applies all replacements afterwards, so the caller calls it after
 * accept. The isBuildGradle flag adds build.gradle-only cases on top of the project path case used
 * for both files.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

class ModulePrefixRecursiveElementVisitor extends GroovyRecursiveElementVisitor {
    private boolean isBuildGradle;
    /**
     * Each matched literal paired with its replacement, kept until processResult so the tree is
     * not changed during the walk.
     */
    private List<Pair<GrLiteral, PsiElement>> results = new ArrayList<>();

    private String prefix;
    private Pattern pattern;

    final ModulePrefixMigrator migrator;

    ModulePrefixRecursiveElementVisitor(ModulePrefixMigrator migrator, boolean isBuildGradle) {
        this.migrator = migrator;

        // Start of a quoted project path; for prefix app it is ':app- .
        this.prefix = "':" + migrator.modulePrefix + "-";

        this.isBuildGradle = isBuildGradle;
        // Matches a whole single-quoted literal such as 'app-web' and captures the module name,
        // web, in group 2.
        this.pattern = Pattern.compile(String.format("'(%s-)(global|core|web|gui|webstart|portal|front)'", migrator.modulePrefix));
    }

    @Override
    public void visitLiteralExpression(@NotNull GrLiteral literal) {
        // Calling super first keeps the recursive walk going into child elements.
        super.visitLiteralExpression(literal);

        String text = literal.getText();
        if (text.startsWith(prefix)) {
            // Takes the module name between the prefix and the closing quote: for ':app-core' this
            // is core, giving the GString ":${modulePrefix}-core".
            String articactId = text.substring(prefix.length(), text.length() - 1);
            String replacedStr = "\":${modulePrefix}-" + articactId + "\"";
            GrExpression expressionFromText = migrator.groovyPsiElementFactory.createExpressionFromText(replacedStr);
            results.add(new Pair<>(literal, expressionFromText));
        }

        if (isBuildGradle) {
            Matcher m = pattern.matcher(text);
            if (m.matches()) {
                GrMethodCallExpression methodCall = migrator.projectParseHelper.getParentOfType(literal, GrMethodCallExpression.class);
                String replacedStr;
                // Inside an appJars call the name becomes the concatenation modulePrefix + '-web';
                // anywhere else it becomes a GString such as "${modulePrefix}-web".
                if (methodCall != null && "appJars".equals(methodCall.getFirstChild().getText())) {
                    replacedStr = "modulePrefix + '-" + m.group(2) + "'";
                } else {
                    replacedStr = "\"${modulePrefix}-" + m.group(2) + "\"";
                }
                GrExpression expressionFromText = migrator.groovyPsiElementFactory.createExpressionFromText(replacedStr);
                results.add(new Pair<>(literal, expressionFromText));
            } else if (text.contains("/webapps/" + migrator.modulePrefix)) {
                // Single quotes are changed to double quotes so the ${modulePrefix} placeholder is
                // interpolated.
                String replacedStr = text.replace("/webapps/" + migrator.modulePrefix, "/webapps/${modulePrefix}").replace("'", "\"");
                GrExpression expressionFromText = migrator.groovyPsiElementFactory.createExpressionFromText(replacedStr);
                results.add(new Pair<>(literal, expressionFromText));
            } else if (text.contains("/conf/" + migrator.modulePrefix)) {
                String replacedStr = text.replace("/conf/" + migrator.modulePrefix, "/conf/${modulePrefix}").replace("'", "\"");
                GrExpression expressionFromText = migrator.groovyPsiElementFactory.createExpressionFromText(replacedStr);
                results.add(new Pair<>(literal, expressionFromText));
            } else if (text.equals("'" + migrator.modulePrefix + "'")) {
                GrAssignmentExpression assignment= migrator.projectParseHelper.getParentOfType(literal, GrAssignmentExpression.class);
                if (assignment != null && "appName".equals(assignment.getLValue().getText())) {
                    GrExpression expressionFromText = migrator.groovyPsiElementFactory.createExpressionFromText("\"${modulePrefix}\"");
                    results.add(new Pair<>(literal, expressionFromText));
                }
            }
        }

    }

    void processResult() {
        // Applies each collected replacement to the tree in the order the literals were found.
        results.forEach(pair -> pair.first.replace(pair.second));
    }
}
