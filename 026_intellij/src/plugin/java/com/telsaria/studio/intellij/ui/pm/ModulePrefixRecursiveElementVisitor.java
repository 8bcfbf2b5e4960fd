/*
 * Walks a Groovy PSI tree, collecting string literals that hard-code the module prefix and pairing
 * each with a replacement expression that uses the `modulePrefix` variable. `processResult`
 * applies the pairs after the walk. In settings mode only project paths such as `':sales-core'`
 * are rewritten. Build mode also rewrites plain module names, webapps and conf paths, and the
 * appName value.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.pm.ProjectParseHelper;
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
    /**
     * Each pair is an original literal and its replacement; they are collected here instead of
     * being replaced during the visit.
     */
    private List<Pair<GrLiteral, PsiElement>> results = new ArrayList<>();
    private String prefix;
    private boolean isBuildGradle;
    private Pattern pattern;

    private final ModulePrefixMigrator migrator;

    ModulePrefixRecursiveElementVisitor(ModulePrefixMigrator migrator, boolean isBuildGradle) {
        this.migrator = migrator;
        // Includes the opening single quote and colon, so only single-quoted project paths like
        // `':sales-core'` match.
        this.prefix = "':" + migrator.modulePrefix + "-";
        this.isBuildGradle = isBuildGradle;
        // The pattern must match the whole literal including quotes; for `'sales-web'`, group 2 is
        // `web`.
        this.pattern = Pattern.compile(String.format("'(%s-)(global|core|web|gui|webstart|portal|front)'", migrator.modulePrefix));
    }

    @Override
    public void visitLiteralExpression(@NotNull GrLiteral grLiteral) {
        // Visiting children first keeps the default recursive traversal intact.
        super.visitLiteralExpression(grLiteral);

        String text = grLiteral.getText();
        if (text.startsWith(prefix)) {
            // For `':sales-core'`, the prefix `':sales-` has length 8; the substring from 8 to
            // length minus 1 drops the closing quote, leaving `core`, giving
            // `":${modulePrefix}-core"`.
            String suffix = text.substring(prefix.length(), text.length() - 1);
            // Double quotes are needed so Groovy interpolates `${modulePrefix}`.
            String appModuleName = "\":${modulePrefix}-" + suffix + "\"";
            GrExpression appModule = migrator.groovyPsiElementFactory.createExpressionFromText(appModuleName);
            results.add(new Pair<>(grLiteral, appModule));
        }
        if (isBuildGradle) {
            Matcher matcher = pattern.matcher(text);

            if (matcher.matches()) {
                GrMethodCallExpression method = (GrMethodCallExpression) ProjectParseHelper.getParentOfType(grLiteral, GrMethodCallExpression.class);
                String newText;
                // Inside an `appJars(...)` call `'sales-core'` becomes `modulePrefix + '-core'`;
                // elsewhere it becomes `"${modulePrefix}-core"`.
                if (method != null && "appJars".equals(method.getFirstChild().getText())) {
                    newText = "modulePrefix + '-" + matcher.group(2) + "'";
                } else {
                    newText = "\"${modulePrefix}-" + matcher.group(2) + "\"";
                }
                GrExpression newExpression = migrator.groovyPsiElementFactory.createExpressionFromText(newText);
                results.add(new Pair<>(grLiteral, newExpression));
            } else if (text.contains("/webapps/" + migrator.modulePrefix)) {
                // Only the prefix after `/webapps/` is swapped, and every single quote becomes a
                // double quote so the interpolation works, e.g. `'/webapps/sales-portal'` to
                // `"/webapps/${modulePrefix}-portal"`.
                String newText = text.replace("/webapps/" + migrator.modulePrefix,
                                                 "/webapps/${modulePrefix}")
                        .replace("'", "\"");
                GrExpression newExpression = migrator.groovyPsiElementFactory.createExpressionFromText(newText);
                results.add(new Pair<>(grLiteral, newExpression));
            } else if (text.contains("/conf/" + migrator.modulePrefix)) {
                String newText = text.replace("/conf/" + migrator.modulePrefix,
                        "/conf/${modulePrefix}")
                        .replace("'", "\"");
                GrExpression newExpression = migrator.groovyPsiElementFactory.createExpressionFromText(newText);
                results.add(new Pair<>(grLiteral, newExpression));
            } else if (text.equals("'" + migrator.modulePrefix + "'")) {
                GrAssignmentExpression appName = (GrAssignmentExpression) ProjectParseHelper.getParentOfType(grLiteral, GrAssignmentExpression.class);
                if (appName != null && "appName".equals(appName.getLValue().getText())) {
                    String newText = "\"${modulePrefix}\"";
                    GrExpression newExpression = migrator.groovyPsiElementFactory.createExpressionFromText(newText);
                    results.add(new Pair<>(grLiteral, newExpression));
                }
            }
        }
    }

    void processResult() {
        // Replacements run in visit order.
        results.forEach(pair -> pair.first.replace(pair.second));
    }
}
