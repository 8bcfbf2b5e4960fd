/*
 * Edits a project's Gradle build script in the IDE by changing its Groovy PSI tree directly. It
 * adds or removes the JDBC driver dependency in the coreModule dependencies block. It writes or
 * deletes property assignments inside the createDb and updateDb task closures from a DbProperties
 * object, and rewrites the driver variable and dependency lines when the main database type
 * changes. Most property edits go through updateDbProperty and removeDbProperty, which find the
 * task closure through ProjectParseHelper and then replace a value, insert an assignment before
 * the closing brace, or delete the call. writeBuildGradle copies a separately edited file's text
 * into the real file's document, reformats it and triggers a Gradle refresh, but only when the
 * texts differ by more than whitespace.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

public class DataStoreGradleWriter {
    /**
     * Per-project IDE services, resolved once in the constructor and reused by every edit, so one
     * instance is bound to a single project.
     */
    private final StudioProject studioProject;
    private final GroovyPsiElementFactory groovyPsiElementFactory;
    private final CodeStyleManager codeStyleManager;
    private final Project project;
    private final PsiDocumentManager psiDocumentManager;

    public DataStoreGradleWriter(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        codeStyleManager = CodeStyleManager.getInstance(project);
        psiDocumentManager = PsiDocumentManager.getInstance(project);
    }

    /**
     * Obtained as a project-level service, so callers share the instance registered for that
     * project rather than constructing their own.
     */
    public static DataStoreGradleWriter getInstance(Project project) {
        return ServiceManager.getService(project, DataStoreGradleWriter.class);
    }

    public void writeBuildGradle(GroovyFileImpl oldPsiFile, GroovyFileImpl newPsiFile) {
        Document document = psiDocumentManager.getDocument(oldPsiFile);
        // A file with no backing document cannot be edited through the document API, so nothing is
        // written and no refresh runs.
        if (document == null) {
            return;
        }

        // Differences in whitespace alone skip the write, the reformat and the Gradle refresh, so
        // pure layout changes never trigger a re-import.
        if (!ComparisonUtil.isEquals(oldPsiFile.getText(), newPsiFile.getText(),
                ComparisonPolicy.IGNORE_WHITESPACES)) {
            // Pending PSI operations must be flushed and the document unblocked before setText,
            // otherwise the document is still locked by uncommitted PSI changes.
            psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);
            document.setText(newPsiFile.getText());
            // Committing rebuilds oldPsiFile's PSI from the new text, which the reformat processor
            // works on next.
            psiDocumentManager.commitDocument(document);

            ReformatCodeProcessor processor = new ReformatCodeProcessor(oldPsiFile, false);
            processor.runWithoutProgress();

            // Runs only after the new text is committed and reformatted, so the refresh reads the
            // final file content.
            ProjectWriter.getInstance(project).refreshProjectAndRunGradleTask("");
        }
    }

    public void updateBuildGradle(@NotNull DbProperties currDbProperties, GroovyFileImpl buildGradle, boolean mainStore, boolean deleteOperation) {
        // For an additional store this is the main store's type, so a driver is added only when
        // the additional store uses a different database than the main one. For example, main
        // POSTGRES with additional MSSQL adds MSSQL's driver. For the main store the value equals
        // the current type, and the add step is skipped anyway by the !mainStore check.
        DbType prevDbType = mainStore ? currDbProperties.getType() : studioProject.getMainDbProperties().getType();

        //add new dependency
        GrClosableBlock coreClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle,
                "coreModule");
        // A script without a coreModule configuration or its dependencies block is left untouched
        // by both the add and the delete steps.
        if (coreClosableBlock == null) {
            return;
        }

        GrClosableBlock coreDependencies = ProjectParseHelper.getMethodClosableBlock(coreClosableBlock,
                "dependencies");
        if (coreDependencies == null) {
            return;
        }

        // Only direct method-call children count as dependencies; other statements in the block
        // are ignored when matching or deleting.
        List<GrMethodCallExpression> deps = StreamEx.of(coreDependencies.getChildren())
                .select(GrMethodCallExpression.class)
                .toList();

        // An add needs a non-empty dependencies block, a non-delete call, a non-main store and
        // type ids that differ between the main and the current store.
        if (!deps.isEmpty() && !deleteOperation && !mainStore && !Objects.equals(prevDbType.getId(), currDbProperties.getType().getId())) {
            String dependency = currDbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup());

            StringBuilder buf = new StringBuilder();
            // If a matching dependency already exists, buf stays empty and nothing is inserted, so
            // repeated calls do not duplicate the line.
            GrMethodCallExpression jdbcDep = findDependency(deps, currDbProperties);
            if (jdbcDep == null) {
                buf.append("jdbc(");
                DbType dbType = currDbProperties.getType();
                // Some database types expect a quoted coordinate and others an unquoted
                // expression. The quoted form builds jdbc('<coordinate>') followed by the optional
                // config suffix, where a null suffix becomes empty.
                if (dbType.isDependencyInQuotes()) {
                    buf.append("'");
                }
                buf.append(dependency);
                if (dbType.isDependencyInQuotes()) {
                    buf.append("'");
                }
                buf.append(")").append(Strings.nullToEmpty(currDbProperties.getJdbcDriverDependencyConfig()));
            }

            PsiElement rBrace = coreDependencies.getRBrace();
            // A block without a parsed closing brace gives no anchor for insertion, so the add is
            // skipped.
            if (buf.length() > 0 && rBrace != null) {
                GrExpression newExpression = groovyPsiElementFactory.createExpressionFromText(buf.toString(),
                        coreDependencies);
                PsiElement element;
                // If the token before the closing brace is not a newline, one is inserted first,
                // giving "... NL expr }". Otherwise the call goes straight before the brace after
                // the existing newline.
                if (!isNewLineElement(rBrace.getPrevSibling())) {
                    PsiElement newLine = addNewLine(coreDependencies, rBrace, true);
                    element = coreDependencies.addAfter(newExpression, newLine);
                } else {
                    element = coreDependencies.addBefore(newExpression, rBrace);
                }

                // reformat only added expression
                codeStyleManager.reformat(element);

                // The brace always follows the new call at this point, so a newline is added to
                // leave the closing brace on its own line.
                if (!isNewLineElement(element.getNextSibling())) {
                    addNewLine(coreDependencies, element, false);
                }
            }
        }

        //remove actual database dependency
        if (deleteOperation) {
            // Removal is skipped while any RdbmsStore in the project still uses this database
            // type, so a driver still needed by another store survives.
            boolean canDelete = StreamEx.of(studioProject.getDataStores())
                    .select(RdbmsStore.class)
                    .noneMatch(s -> currDbProperties.getType() == s.getDbProperties().getType());

            if (canDelete) {
                // Unlike findDependency, which stops at the first hit, this loop deletes every
                // matching dependency call.
                for (GrMethodCallExpression methodCall : deps) {
                    String depId = getDependsValue(methodCall);
                    if (isSuitableDependency(currDbProperties, depId)) {
                        methodCall.delete();
                    }
                }
            }
        }
    }

    @Contract("null -> false")
    private boolean isNewLineElement(@Nullable PsiElement psiElement) {
        // Only a leaf token of the Groovy newline type qualifies; null fails the instanceof test,
        // which matches the declared contract.
        return psiElement instanceof LeafPsiElement &&
                ((LeafPsiElement) psiElement).getElementType() == GroovyElementTypes.NL;
    }

    /**
     * Returns the newline as added to the tree, since PSI add methods return the inserted copy.
     * Callers use that copy as the anchor for the next insertion.
     */
    private PsiElement addNewLine(PsiElement coreDependencies, PsiElement element, boolean beforeElement) {
        PsiElement newLine = groovyPsiElementFactory.createLineTerminator(1);

        if (beforeElement) {
            return coreDependencies.addBefore(newLine, element);
        } else {
            return coreDependencies.addAfter(newLine, element);
        }
    }

    @Nullable
    private GrMethodCallExpression findDependency(List<GrMethodCallExpression> deps, DbProperties currDbProperties) {
        for (GrMethodCallExpression methodCall : deps) {
            String depId = getDependsValue(methodCall);
            if (isSuitableDependency(currDbProperties, depId)) {
                return methodCall;
            }
        }
        return null;
    }

    private boolean isSuitableDependency(DbProperties currDbProperties, String id) {
        // An exact match against the coordinate computed for the current type. For POSTGRES, any
        // coordinate starting with org.postgresql:postgresql: also matches whatever its version,
        // so an older Postgres driver line is still recognised. A null id fails both checks.
        return Objects.equals(id,
                currDbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup()))
                || currDbProperties.getType() == DbType.POSTGRES
                && StringUtils.startsWith(id, "org.postgresql:postgresql:");
    }

    @Nullable
    private String getDependsValue(GrMethodCallExpression methodCall) {
        String methodCallText = "";
        // Calls with zero or several arguments are not treated as coordinates; their blank text is
        // returned unchanged.
        if (methodCall.getArgumentList().getAllArguments().length == 1) {
            methodCallText = methodCall.getArgumentList().getAllArguments()[0].getText();
        }

        if (StringUtils.isBlank(methodCallText)) {
            return methodCallText;
        }

        // One leading and one trailing quote are stripped independently, so 'g:a:v' and "g:a:v"
        // both become g:a:v, and a mismatched pair is still stripped on each side.
        if (methodCallText.startsWith("'") || methodCallText.startsWith("\"")) {
            methodCallText = methodCallText.substring(1);
        }
        if (methodCallText.endsWith("'") || methodCallText.endsWith("\"")) {
            methodCallText = methodCallText.substring(0, methodCallText.length() - 1);
        }

        return methodCallText;
    }

    public void updateDbProperties(GroovyFileImpl buildGradle, DbProperties dbProperties, boolean isEmbedded) {
        // Embedded databases first lose every connection property in both tasks, so only the
        // values written below remain afterwards.
        if (isEmbedded) {
            removeDbProperties(buildGradle);

            // Only custom, MariaDB and Redshift properties need the driver, masterUrl and
            // timestamp type written out explicitly. Custom properties also get generated drop and
            // create SQL for the database name.
            if (dbProperties instanceof CustomDbProperties
                    || dbProperties instanceof MariaDbProperties
                    || dbProperties instanceof RedshiftDbProperties) {
                updateDbProperty(buildGradle, "createDb", "driver", dbProperties.getDriver());
                updateDbProperty(buildGradle, "updateDb", "driver", dbProperties.getDriver());
                updateDbProperty(buildGradle, "createDb", "masterUrl",
                        dbProperties.getType().getMasterUrl(dbProperties));
                updateDbProperty(buildGradle, "createDb", "timeStampType", dbProperties.getTimeStampType());
                updateDbProperty(buildGradle, "updateDb", "timeStampType", dbProperties.getTimeStampType());

                if (dbProperties instanceof CustomDbProperties) {
                    updateDbProperty(buildGradle, "createDb", "dropDbSql",
                            ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
                    updateDbProperty(buildGradle, "createDb", "createDbSql",
                            ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));
                }
            }

            // Oracle system credentials are not in removeDbProperties' list, so they are set or
            // removed separately here.
            updateOracleProperties(buildGradle, dbProperties);
        } else {
            updateDbProperty(buildGradle, "createDb", "host", dbProperties.getHost());
            updateDbProperty(buildGradle, "updateDb", "host", dbProperties.getHost());

            updateDbProperty(buildGradle, "createDb", "dbName", dbProperties.getDatabaseName());
            updateDbProperty(buildGradle, "updateDb", "dbName", dbProperties.getDatabaseName());

            updateDbProperty(buildGradle, "createDb", "dbms", dbProperties.getType().getCubaDbmsId());
            updateDbProperty(buildGradle, "updateDb", "dbms", dbProperties.getType().getCubaDbmsId());

            // A blank version removes dbmsVersion from both tasks rather than writing an empty
            // value.
            String dbmsVersion = dbProperties.getType().getDbmsVersion();
            if (StringUtils.isNotBlank(dbmsVersion)) {
                updateDbProperty(buildGradle, "createDb", "dbmsVersion", dbmsVersion);
                updateDbProperty(buildGradle, "updateDb", "dbmsVersion", dbmsVersion);
            } else {
                removeDbProperty(buildGradle, "createDb", "dbmsVersion");
                removeDbProperty(buildGradle, "updateDb", "dbmsVersion");
            }

            String connectionParams = dbProperties.getConnectionParams();
            if (isIntegratedSecurity(dbProperties)) {
                // Integrated security appends ";integratedSecurity=true" to any existing
                // parameters. With null parameters, defaultString makes the result just
                // ";integratedSecurity=true".
                connectionParams = StringUtils.defaultString(connectionParams) + ";integratedSecurity=true";
            }

            // Null or empty parameters remove connectionParams from both tasks.
            if (!Strings.isNullOrEmpty(connectionParams)) {
                updateDbProperty(buildGradle, "createDb", "connectionParams", connectionParams);
                updateDbProperty(buildGradle, "updateDb", "connectionParams", connectionParams);
            } else {
                removeDbProperty(buildGradle, "createDb", "connectionParams");
                removeDbProperty(buildGradle, "updateDb", "connectionParams");
            }

            if (dbProperties instanceof CustomDbProperties
                    || dbProperties instanceof MariaDbProperties
                    || dbProperties instanceof RedshiftDbProperties) {
                updateDbProperty(buildGradle, "createDb", "driver", dbProperties.getDriver());
                updateDbProperty(buildGradle, "updateDb", "driver", dbProperties.getDriver());
                updateDbProperty(buildGradle, "createDb", "dbUrl", dbProperties.getUrl());
                updateDbProperty(buildGradle, "updateDb", "dbUrl", dbProperties.getUrl());
                updateDbProperty(buildGradle, "createDb", "masterUrl", dbProperties.getType().getMasterUrl(dbProperties));
                updateDbProperty(buildGradle, "createDb", "timeStampType", dbProperties.getTimeStampType());
                updateDbProperty(buildGradle, "updateDb", "timeStampType", dbProperties.getTimeStampType());

                if (dbProperties instanceof CustomDbProperties) {
                    updateDbProperty(buildGradle, "createDb", "dropDbSql",
                            ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
                    updateDbProperty(buildGradle, "createDb", "createDbSql",
                            ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));
                }
            } else {
                // For the other types these properties are removed, so switching away from a
                // custom, MariaDB or Redshift setup leaves no stale driver or URL behind.
                removeDbProperty(buildGradle, "createDb", "driver");
                removeDbProperty(buildGradle, "updateDb", "driver");
                removeDbProperty(buildGradle, "createDb", "dbUrl");
                removeDbProperty(buildGradle, "updateDb", "dbUrl");
                removeDbProperty(buildGradle, "createDb", "masterUrl");
                removeDbProperty(buildGradle, "createDb", "dropDbSql");
                removeDbProperty(buildGradle, "createDb", "createDbSql");
                removeDbProperty(buildGradle, "createDb", "timeStampType");
                removeDbProperty(buildGradle, "updateDb", "timeStampType");
            }

            // User and password are written unconditionally and then removed below for integrated
            // security. That order leaves MSSQL integrated-security builds with no credentials in
            // either task.
            updateDbProperty(buildGradle, "createDb", "dbUser", dbProperties.getUser());
            updateDbProperty(buildGradle, "updateDb", "dbUser", dbProperties.getUser());
            updateDbProperty(buildGradle, "createDb", "dbPassword", dbProperties.getPassword());
            updateDbProperty(buildGradle, "updateDb", "dbPassword", dbProperties.getPassword());

            updateOracleProperties(buildGradle, dbProperties);

            if (isIntegratedSecurity(dbProperties)) {
                removeDbProperty(buildGradle, "createDb", "dbUser");
                removeDbProperty(buildGradle, "createDb", "dbPassword");
                removeDbProperty(buildGradle, "updateDb", "dbUser");
                removeDbProperty(buildGradle, "updateDb", "dbPassword");
            }
        }
    }

    public void updateOracleProperties(GroovyFileImpl buildGradle, DbProperties dbProperties) {
        // Oracle system credentials live only in createDb. Any other type removes them, so a
        // switch away from Oracle clears them.
        if (dbProperties.getType() == DbType.ORACLE) {
            updateDbProperty(buildGradle, "createDb", "oracleSystemUser", dbProperties.getSystemUser());
            updateDbProperty(buildGradle, "createDb", "oracleSystemPassword", dbProperties.getSystemPassword());
        } else {
            removeDbProperty(buildGradle, "createDb", "oracleSystemUser");
            removeDbProperty(buildGradle, "createDb", "oracleSystemPassword");
        }
    }

    public void removeDbProperties(GroovyFileImpl buildGradle) {
        List<String> propertyNames = Arrays.asList(
                "dbUser",
                "dbPassword",
                "dbms",
                "host",
                "dbName",
                "dbmsVersion",
                "connectionParams",
                "driver",
                "timeStampType",
                "dbUrl",
                "masterUrl",
                "dropDbSql",
                "createDbSql");
        // 13 property names across 2 tasks give 26 removals. Removing an absent property is a
        // no-op.
        List<String> taskNames = Arrays.asList("createDb", "updateDb");

        for (String taskName : taskNames) {
            for (String propertyName : propertyNames) {
                removeDbProperty(buildGradle, taskName, propertyName);
            }
        }
    }

    private void updateDbProperty(GroovyFileImpl buildGradle, String taskName, String propertyName, String propertyValue) {
        // A missing task closure makes this a no-op, so properties are never created for tasks the
        // script does not declare.
        GrClosableBlock targetDbClosureBlock = ProjectParseHelper.getDbTaskClosableBlock(buildGradle, taskName);
        if (targetDbClosureBlock == null) {
            return;
        }

        GrExpression dbPropertyValue = ProjectParseHelper.getMethodCallClosureParamValue(targetDbClosureBlock,
                propertyName);
        // The existing value is compared with its quotes removed, so an equal value leaves the
        // tree untouched. A differing one is replaced in place with a new literal.
        if (dbPropertyValue != null
                && !ProjectParseHelper.removeQuotes(dbPropertyValue.getText())
                .equals(propertyValue)) {
            // update property
            dbPropertyValue.replaceWithExpression(groovyPsiElementFactory.createLiteralFromValue(propertyValue), false);
        } else if (dbPropertyValue == null) {
            // create property
            String sb = String.format("%s=%s",
                    propertyName, GrStringUtil.getLiteralTextByValue(propertyValue));

            PsiElement newExpression = groovyPsiElementFactory.createExpressionFromText(sb, targetDbClosureBlock);
            PsiElement lineTerminator = groovyPsiElementFactory.createLineTerminator(1);

            PsiElement afterAdding = targetDbClosureBlock.addBefore(lineTerminator, targetDbClosureBlock.getRBrace());
            targetDbClosureBlock.addBefore(newExpression, afterAdding);

            // The whole task closure is reformatted, unlike the single-element reformat used for
            // dependencies.
            codeStyleManager.reformat(targetDbClosureBlock);
        }
    }

    private void removeDbProperty(GroovyFileImpl buildGradle,
                                  String taskName, String propertyName) {
        GrClosableBlock targetDbClosureBlock = ProjectParseHelper.getDbTaskClosableBlock(buildGradle, taskName);
        if (targetDbClosureBlock == null) {
            return;
        }

        GrExpression dbPropertyValue = ProjectParseHelper.getMethodCallClosureParamValue(targetDbClosureBlock,
                propertyName);
        // If the task or the property is absent there is nothing to delete.
        if (dbPropertyValue == null) {
            return;
        }

        //remove method call
        dbPropertyValue.getParent().delete();
    }

    @Contract("null -> false")
    private boolean isIntegratedSecurity(@Nullable DbProperties dbProperties) {
        // True only for MSSQL properties with the flag set; null or any other type gives false, as
        // the contract states.
        return dbProperties instanceof MssqlDbProperties
                && ((MssqlDbProperties) dbProperties).isIntegratedSecurity();
    }

    /**
     * Update data store driver
     *
     * @param prevMainDbProperties previous data store properties
     * @param currMainDbProperties current data store properties
     * @param studioBuild          build.gradle file
     */
    public void updateDbDriver(@NotNull DbProperties prevMainDbProperties,
                               @NotNull DbProperties currMainDbProperties,
                               GroovyFileImpl studioBuild) {
        DbType prevDbType = prevMainDbProperties.getType();
        DbType currDbType = currMainDbProperties.getType();

        // An unchanged type needs no rewrite. This check comes before the UNKNOWN test, so UNKNOWN
        // to UNKNOWN returns quietly.
        if (prevDbType == currDbType) {
            return;
        }

        // Patterns and replacement text exist only for known types, so either side being UNKNOWN
        // throws before anything is edited.
        if (prevDbType == DbType.UNKNOWN || currDbType == DbType.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported database type: " + (prevDbType));
        }

        Pattern prevDriverPattern = Pattern.compile(prevDbType.getPrevDriverVarPattern());
        // Throws NullPointerException if the project has no base projects group, since the version
        // is needed for every pattern below.
        String cubaVersion = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();

        Pattern prevDependencyPattern = Pattern.compile(prevDbType.getPrevJdbcDepPattern(cubaVersion));
        Pattern prevTestRuntimePattern = Pattern.compile(prevDbType.getPrevTestRuntimePattern(cubaVersion));

        String currDriverVal = currDbType.getCurrDriverVar(
                studioProject.getBaseProjectsGroup(), cubaVersion, currMainDbProperties);
        String currDependencyVal = currDbType.getCurrJdbcDep(cubaVersion, currMainDbProperties);
        String currTestRuntime = currDbType.getCurrTestRuntime(cubaVersion, currMainDbProperties);

        GrVariableDeclaration[] fieldDeclarations = studioBuild.findChildrenByClass(GrVariableDeclaration.class);
        // Each top-level variable declaration must match the previous driver pattern over its
        // whole text (matches, not find). Only the first match is replaced.
        for (GrVariableDeclaration field : fieldDeclarations) {
            Matcher matcher = prevDriverPattern.matcher(field.getText());
            if (matcher.matches()) {
                field.replace(groovyPsiElementFactory.createFieldDeclarationFromText(currDriverVal));
                break;
            }
        }

        GrClosableBlock coreClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(studioBuild,
                "coreModule");
        // The driver variable has already been replaced by this point, so a missing coreModule or
        // dependencies block still leaves that edit in place.
        if (coreClosableBlock == null) {
            return;
        }

        GrClosableBlock coreDependencies = ProjectParseHelper.getMethodClosableBlock(coreClosableBlock,
                "dependencies");
        if (coreDependencies == null) {
            return;
        }

        // Each direct child is tested against the JDBC dependency pattern first, then the
        // test-runtime pattern. Every matching child is replaced, but each child at most once.
        for (PsiElement child : coreDependencies.getChildren()) {
            Matcher depMatcher = prevDependencyPattern.matcher(child.getText());
            if (depMatcher.matches()) {
                child.replace(groovyPsiElementFactory.createExpressionFromText(currDependencyVal, coreDependencies));
            } else {
                Matcher testRuntimeMatcher = prevTestRuntimePattern.matcher(child.getText());
                if (testRuntimeMatcher.matches()) {
                    child.replace(groovyPsiElementFactory.createExpressionFromText(currTestRuntime, coreDependencies));
                }
            }
        }
    }
}
