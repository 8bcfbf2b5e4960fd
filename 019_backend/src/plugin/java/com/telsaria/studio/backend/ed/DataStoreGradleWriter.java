/*
 * Edits the Groovy PSI of a Gradle build script so its database configuration matches the
 * project's data stores. Nearly every edit goes through the "coreModule" configuration closure:
 * its dependencies block gets JDBC driver entries added, removed or swapped; per-store create and
 * update database tasks are created or deleted and their properties are set from DbProperties; and
 * the aggregate createAllDb and updateAllDb tasks get their dependsOn lists adjusted.
 * writeBuildGradle instead copies a fully computed script into the real file's document, reformats
 * it and refreshes the project through ProjectWriter. ProjectParseHelper locates closures and
 * tasks, and when a needed closure or task is absent most methods return without changing
 * anything.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
import com.telsaria.studio.backend.model.dbtype.UnknownType;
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

/**
 * A writer that is able to add/change/delete new tasks to build.gradle file.
 */
public class DataStoreGradleWriter {

    /**
     * Name of the module configuration closure in which every task and dependency here is looked
     * up.
     */
    private static final String CORE_MODULE_NAME = "coreModule";
    private static final String DEPENDENCIES = "dependencies";
    /**
     * Slots are filled in order with task name, description and task type, e.g. ("t", "Creates
     * additional database - db2", "X") gives "task t(dependsOn: assembleDbScripts, description:
     * 'Creates additional database - db2', type: X) {\n}". The body starts empty and
     * updateDbProperty fills it later. The description goes inside single quotes as is.
     */
    private static final String DB_TASK_TEMPLATE = "\ntask %s(dependsOn: assembleDbScripts, description: '%s', " +
            "type: %s) {\n" +
            "}";
    /**
     * The second slot is a ready comma-separated list, e.g. ("createAllDb", "a, b") gives "task
     * createAllDb(dependsOn: [a, b])" on a new line.
     */
    private static final String ALL_DB_TASK_TEMPLATE = "\ntask %s(dependsOn: [%s])";

    /**
     * Source of the main database properties, the data store list and the base projects group used
     * to build driver coordinates.
     */
    private final StudioProject studioProject;
    private final GroovyPsiElementFactory groovyPsiElementFactory;
    private final CodeStyleManager codeStyleManager;
    private final Project project;
    private final PsiDocumentManager psiDocumentManager;

    /**
     * Caches the per-project platform services so each edit method can reuse them without looking
     * them up again.
     */
    public DataStoreGradleWriter(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        this.codeStyleManager = CodeStyleManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);
    }

    /**
     * The writer is a project-level service, so callers get one shared instance per project
     * instead of constructing it.
     */
    public static DataStoreGradleWriter getInstance(Project project) {
        return ServiceManager.getService(project, DataStoreGradleWriter.class);
    }

    /**
     * Comparison ignores whitespace, so a result that differs only in formatting writes nothing
     * and skips the reformat and the project refresh. If the file has no document, nothing is
     * written either.
     */
    public void writeBuildGradle(GroovyFileImpl dbBuildGradleFile, GroovyFileImpl calculatedDbBuildGradleFile) {
        Document document = psiDocumentManager.getDocument(dbBuildGradleFile);

        if (document == null || ComparisonUtil.isEquals(dbBuildGradleFile.getText(), calculatedDbBuildGradleFile.getText(), ComparisonPolicy.IGNORE_WHITESPACES)) {
            return;
        }

        // Pending PSI-driven changes must be flushed and the document unblocked first, because the
        // platform rejects direct document edits while PSI operations are still pending.
        psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);
        document.setText(calculatedDbBuildGradleFile.getText());
        // Committing makes the PSI match the new text before the reformatter, which works on PSI,
        // runs over the file.
        psiDocumentManager.commitDocument(document);
        new ReformatCodeProcessor(dbBuildGradleFile, false).runWithoutProgress();

        // The refresh runs only after a real write, since both early exits above return before
        // reaching it.
        ProjectWriter.getInstance(project).refreshProject();
    }

    public void updateBuildGradle(@NotNull DbProperties dbProperties,
                                  GroovyFileImpl buildGradleFile,
                                  boolean isPropsFileChanged,
                                  boolean isDbPropertiesRemoved) {
        // When the properties file did not change, the main database type is used. The add branch
        // below then compares it with the given properties' type, so it only fires for a store
        // whose database differs from the main one.
        DbType dbType = isPropsFileChanged ? dbProperties.getType() : studioProject.getMainDbProperties().getType();
        GrClosableBlock moduleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradleFile, CORE_MODULE_NAME);
        if (moduleClosableBlock == null) {
            return;
        }

        GrClosableBlock dependenciesClosableBlock =
                ProjectParseHelper.getMethodClosableBlock(moduleClosableBlock, DEPENDENCIES);

        if (dependenciesClosableBlock == null) {
            return;
        }

        // Only direct children that are method calls, such as jdbc(...) entries, are collected.
        // Other statements in the block are ignored both when searching for a match and when
        // deleting.
        List<GrMethodCallExpression> dependsExpressionList =
                StreamEx.of(dependenciesClosableBlock.getChildren())
                        .select(GrMethodCallExpression.class)
                        .toList();

        // Adding requires a non-empty dependencies block, neither flag set, and type ids that
        // differ. For example, a Postgres main store plus a new store of a different type gets
        // that type's driver added, while a second Postgres store adds nothing.
        if (!dependsExpressionList.isEmpty() && !isPropsFileChanged && !isDbPropertiesRemoved
                && !Objects.equals(dbType.getId(), dbProperties.getType().getId())) {
            // Add the JDBC driver dependency of the selected database if it is not declared yet
            String jdbcDependency = dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup());
            StringBuilder newDependency = new StringBuilder();
            // When a matching entry already exists, the builder stays empty, and the length check
            // below skips the insert.
            GrMethodCallExpression existedDependency = findDependency(dependsExpressionList, dbProperties);
            if (existedDependency == null) {
                newDependency.append("jdbc(");

                DbType type = dbProperties.getType();
                // Whether quotes are used comes from the type itself. With quotes and a coordinate
                // "g:a:1", the text becomes jdbc('g:a:1'), followed by the type's config suffix,
                // if any.
                if (type.isDependencyInQuotes()) {
                    newDependency.append("'");
                }
                newDependency.append(jdbcDependency);
                if (type.isDependencyInQuotes()) {
                    newDependency.append("'");
                }
                // nullToEmpty makes a missing config append nothing, so the entry ends right after
                // the closing parenthesis.
                newDependency.append(")").append(Strings.nullToEmpty(dbProperties.getJdbcDriverDependencyConfig()));
            }

            PsiElement dependenciesClosureRBraceElement = dependenciesClosableBlock.getRBrace();
            // The new entry is inserted before the closing brace of the dependencies block. If
            // that block has no closing brace, nothing is added.
            if (newDependency.length() > 0 && dependenciesClosureRBraceElement != null) {
                ProjectParseHelper.addElementToClosableBlock(
                        dependenciesClosableBlock,
                        groovyPsiElementFactory.createExpressionFromText(newDependency.toString(), dependenciesClosableBlock),
                        dependenciesClosureRBraceElement
                );
            }
        }

        if (isDbPropertiesRemoved) {
            List<RdbmsStore> rdbmsStores = StreamEx.of(studioProject.getDataStores())
                    .select(RdbmsStore.class)
                    .toList();

            // Types are compared by reference. The driver is only removed when no remaining RDBMS
            // store uses the same type, and every matching call is then deleted, not just the
            // first.
            if (rdbmsStores.stream().noneMatch(rdbmsStore -> dbProperties.getType() == rdbmsStore.getDbProperties().getType())) {
                for (GrMethodCallExpression dependsExpression : dependsExpressionList) {
                    String dependsValue = getDependsValue(dependsExpression);
                    if (isSuitableDependency(dbProperties, dependsValue)) {
                        dependsExpression.delete();
                    }
                }
            }
        }
    }

    @Nullable
    private GrMethodCallExpression findDependency(List<GrMethodCallExpression> dependsExpressionList, DbProperties dbProperties) {
        for (GrMethodCallExpression dependsExpression : dependsExpressionList) {
            String dependsValue = getDependsValue(dependsExpression);
            if (isSuitableDependency(dbProperties, dependsValue)) {
                return dependsExpression;
            }
        }
        return null;
    }

    private boolean isSuitableDependency(DbProperties dbProperties, String dependsValue) {
        // Matches an exact coordinate, or for Postgres any org.postgresql:postgresql version. For
        // example, "org.postgresql:postgresql:42.2.5" counts as present, and as removable, even
        // when the computed coordinate names another version.
        return (
                Objects.equals(dependsValue, dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup())) ||
                        (dbProperties.getType() instanceof PostgresType && StringUtils.startsWith(dependsValue, "org.postgresql:postgresql:"))
        );
    }

    @Nullable
    private String getDependsValue(GrMethodCallExpression rootExpression) {
        String result = "";
        if (rootExpression.getArgumentList().getAllArguments().length == 1) {
            result = rootExpression.getArgumentList().getAllArguments()[0].getText();
        }

        // Blank text returns at once, so the quote stripping below only runs on text with content.
        if (StringUtils.isBlank(result)) {
            return result;
        }

        if (result.startsWith("'") || result.startsWith("\"")) {
            result = result.substring(1);
        }

        if (result.endsWith("'") || result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Update or add some properties to build.gradle file accordingly with the db properties of the given store.
     *
     * @param buildGradleFile  is a working copy of build.gradle file.
     * @param rdbmsStore is a {@link RdbmsStore} whose database properties are written.
     */
    public void updateDbProperties(GroovyFileImpl buildGradleFile, RdbmsStore rdbmsStore) {
        // The same DbProperties feed both the create task and the update task named by the store.
        DbProperties dbProperties = rdbmsStore.getDbProperties();

        // A store whose provider is Application takes the branch below, which clears the
        // connection properties and writes back only a few type-specific ones.
        boolean isDbPropertiesFromProps = rdbmsStore.getProvider() instanceof DataStoreProviderId.Application;
        // Task availability is adjusted before the NO check, so switching a store to NO removes
        // its tasks and then stops.
        updateAdditionalDbTaskAvailability(buildGradleFile, rdbmsStore);
        if (rdbmsStore.getGenerateDdlType() == RdbmsStore.GenerateDdlType.NO) {
            return;
        }
        String createTaskName = rdbmsStore.getCreateDbTaskName();
        String updateTaskName = rdbmsStore.getUpdateDbTaskName();

        if (isDbPropertiesFromProps) {
            // Every connection property is cleared first. For the three types below, driver and
            // timeStampType then go to both tasks, while masterUrl and the drop and create SQL go
            // only to the create task.
            removeDbProperties(buildGradleFile, rdbmsStore);
            if (dbProperties instanceof CustomDbProperties ||
                    dbProperties instanceof MariaDbProperties ||
                    dbProperties instanceof RedshiftDbProperties) {
                updateDbProperty(buildGradleFile, createTaskName, "driver", dbProperties.getDriver());
                updateDbProperty(buildGradleFile, updateTaskName, "driver", dbProperties.getDriver());

                updateDbProperty(buildGradleFile, createTaskName, "masterUrl", dbProperties.getType().getMasterUrl(dbProperties));
                updateDbProperty(buildGradleFile, createTaskName, "timeStampType", dbProperties.getTimeStampType());
                updateDbProperty(buildGradleFile, updateTaskName, "timeStampType", dbProperties.getTimeStampType());

                if (dbProperties instanceof CustomDbProperties) {
                    updateDbProperty(buildGradleFile, createTaskName, "dropDbSql",
                            ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
                    updateDbProperty(buildGradleFile, createTaskName, "createDbSql",
                            ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));
                }
            }
            // Tasks of the main store never get a storeName property. Other stores get their name
            // on both tasks.
            if (!(rdbmsStore instanceof MainDataStore)) {
                updateDbProperty(buildGradleFile, createTaskName, "storeName", rdbmsStore.getName());
                updateDbProperty(buildGradleFile, updateTaskName, "storeName", rdbmsStore.getName());
            }
            updateOracleProperties(buildGradleFile, rdbmsStore);
            // Returning here leaves host, dbName, dbms and the credentials off both tasks in this
            // mode.
            return;
        }

        if (!(rdbmsStore instanceof MainDataStore)) {
            updateDbProperty(buildGradleFile, createTaskName, "storeName", rdbmsStore.getName());
            updateDbProperty(buildGradleFile, updateTaskName, "storeName", rdbmsStore.getName());
        }
        updateDbProperty(buildGradleFile, createTaskName, "host", dbProperties.getHost());
        updateDbProperty(buildGradleFile, updateTaskName, "host", dbProperties.getHost());

        updateDbProperty(buildGradleFile, createTaskName, "dbName", dbProperties.getDatabaseName());
        updateDbProperty(buildGradleFile, updateTaskName, "dbName", dbProperties.getDatabaseName());

        updateDbProperty(buildGradleFile, createTaskName, "dbms", dbProperties.getType().getCubaDbmsId());
        updateDbProperty(buildGradleFile, updateTaskName, "dbms", dbProperties.getType().getCubaDbmsId());
        // A blank version removes any earlier dbmsVersion, so no stale value stays after a type
        // change.
        String versionStr = dbProperties.getType().getDbmsVersion();
        if (StringUtils.isNotBlank(versionStr)) {
            updateDbProperty(buildGradleFile, createTaskName, "dbmsVersion", versionStr);
            updateDbProperty(buildGradleFile, updateTaskName, "dbmsVersion", versionStr);
        } else {
            removeDbProperty(buildGradleFile, createTaskName, "dbmsVersion");
            removeDbProperty(buildGradleFile, updateTaskName, "dbmsVersion");
        }
        String connectionParams = dbProperties.getConnectionParams();
        if (isIntegratedSecurity(dbProperties)) {
            // With integrated security the flag is appended to the stored params. "encrypt=false"
            // becomes "encrypt=false;integratedSecurity=true", and null becomes
            // ";integratedSecurity=true".
            connectionParams = StringUtils.defaultString(connectionParams) + ";integratedSecurity=true";
        }
        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(buildGradleFile, createTaskName, "connectionParams", connectionParams);
            updateDbProperty(buildGradleFile, updateTaskName, "connectionParams", connectionParams);
        } else {
            removeDbProperty(buildGradleFile, createTaskName, "connectionParams");
            removeDbProperty(buildGradleFile, updateTaskName, "connectionParams");
        }

        // Only custom, MariaDB and Redshift properties write driver, dbUrl, masterUrl and
        // timeStampType. Every other type removes them, which clears leftovers after a switch from
        // one of these types.
        if (dbProperties instanceof CustomDbProperties ||
                dbProperties instanceof MariaDbProperties ||
                dbProperties instanceof RedshiftDbProperties
        ) {
            updateDbProperty(buildGradleFile, createTaskName, "driver", dbProperties.getDriver());
            updateDbProperty(buildGradleFile, updateTaskName, "driver", dbProperties.getDriver());
            updateDbProperty(buildGradleFile, createTaskName, "dbUrl", dbProperties.getUrl());
            updateDbProperty(buildGradleFile, updateTaskName, "dbUrl", dbProperties.getUrl());

            updateDbProperty(buildGradleFile, createTaskName, "masterUrl", dbProperties.getType().getMasterUrl(dbProperties));
            updateDbProperty(buildGradleFile, createTaskName, "timeStampType", dbProperties.getTimeStampType());
            updateDbProperty(buildGradleFile, updateTaskName, "timeStampType", dbProperties.getTimeStampType());

            if (dbProperties instanceof CustomDbProperties) {
                updateDbProperty(buildGradleFile, createTaskName, "dropDbSql",
                        ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
                updateDbProperty(buildGradleFile, createTaskName, "createDbSql",
                        ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));
            }
        } else {
            removeDbProperty(buildGradleFile, createTaskName, "driver");
            removeDbProperty(buildGradleFile, updateTaskName, "driver");
            removeDbProperty(buildGradleFile, createTaskName, "dbUrl");
            removeDbProperty(buildGradleFile, updateTaskName, "dbUrl");

            removeDbProperty(buildGradleFile, createTaskName, "masterUrl");
            removeDbProperty(buildGradleFile, createTaskName, "dropDbSql");
            removeDbProperty(buildGradleFile, createTaskName, "createDbSql");
            removeDbProperty(buildGradleFile, createTaskName, "timeStampType");
            removeDbProperty(buildGradleFile, updateTaskName, "timeStampType");
        }

        // The credentials are written unconditionally and then removed at the end when integrated
        // security is on, so both tasks end up without dbUser and dbPassword in that case.
        updateDbProperty(buildGradleFile, createTaskName, "dbUser", dbProperties.getUser());
        updateDbProperty(buildGradleFile, updateTaskName, "dbUser", dbProperties.getUser());

        updateDbProperty(buildGradleFile, createTaskName, "dbPassword", dbProperties.getPassword());
        updateDbProperty(buildGradleFile, updateTaskName, "dbPassword", dbProperties.getPassword()
        );

        // The Oracle system credentials are handled on the create task only, whether this branch
        // or the Application branch runs.
        updateOracleProperties(buildGradleFile, rdbmsStore);

        if (isIntegratedSecurity(dbProperties)) {
            removeDbProperty(buildGradleFile, createTaskName, "dbUser");
            removeDbProperty(buildGradleFile, createTaskName, "dbPassword");
            removeDbProperty(buildGradleFile, updateTaskName, "dbUser");
            removeDbProperty(buildGradleFile, updateTaskName, "dbPassword");
        }
    }

    /**
     * The main store returns at once, so its tasks are never created or removed here. For other
     * stores, each of the create and update tasks is added or deleted according to the DDL type,
     * and then both aggregate tasks are adjusted to include or drop that store.
     */
    public void updateAdditionalDbTaskAvailability(GroovyFileImpl buildGradleFile, RdbmsStore rdbmsStore) {
        if (rdbmsStore instanceof MainDataStore) {
            return;
        }
        RdbmsStore.GenerateDdlType generateDdlType = rdbmsStore.getGenerateDdlType();
        if (generateDdlType.isCreatable()) {
            String taskName = rdbmsStore.getCreateDbTaskName();
            String description = "Creates additional database - " + rdbmsStore.getName();
            createDbTaskIfNotExist(buildGradleFile, taskName, description, "CubaDbCreation");
        } else {
            removeDbTask(buildGradleFile, rdbmsStore.getCreateDbTaskName());
        }

        if (generateDdlType.isUpdatable()) {
            String taskName = rdbmsStore.getUpdateDbTaskName();
            String description = "Updates additional database - " + rdbmsStore.getName();
            createDbTaskIfNotExist(buildGradleFile, taskName, description, "CubaDbUpdate");
        } else {
            removeDbTask(buildGradleFile, rdbmsStore.getUpdateDbTaskName());
        }
        updateCommonDbTask(buildGradleFile, rdbmsStore, CommonDbTaskType.CREATE, generateDdlType.isCreatable());
        updateCommonDbTask(buildGradleFile, rdbmsStore, CommonDbTaskType.UPDATE, generateDdlType.isUpdatable());
    }

    public void updateCommonDbTask(GroovyFileImpl buildGradleFile, RdbmsStore rdbmsStore,
                                   CommonDbTaskType commonDbTaskType, boolean dependOnNewDatastore) {
        // Aggregate tasks are looked up inside coreModule. Without that closure nothing changes.
        GrClosableBlock projectNamingModuleClosureElement =
                ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradleFile, CORE_MODULE_NAME);
        if (projectNamingModuleClosureElement == null) {
            return;
        }
        GrMethodCallExpression taskExpression = ProjectParseHelper.getTaskExpression(projectNamingModuleClosureElement, commonDbTaskType.name);
        if (taskExpression == null) {
            // A missing aggregate task is only created when the store should join it. A request to
            // detach the store is simply dropped.
            if (!dependOnNewDatastore) {
                return;
            }
            GrMethodCallExpression updateCommonDbTaskExpression = ProjectParseHelper.getTaskExpression(projectNamingModuleClosureElement, CommonDbTaskType.UPDATE.name);
            // The new aggregate lists the main store's task and the store's task, e.g. main "a"
            // and store "b" for CREATE give "task createAllDb(dependsOn: [a, b])".
            String dependsOnDbTasksString = commonDbTaskType.calculateDependsOnValues(studioProject.getMainDataStore(), rdbmsStore);
            GrStatement newTaskExpression = groovyPsiElementFactory.createStatementFromText(String.format(ALL_DB_TASK_TEMPLATE, commonDbTaskType.name, StreamEx.of(dependsOnDbTasksString).joining(", ")));
            // When creating createAllDb while updateAllDb already exists, the statement holding
            // updateAllDb is used as the insertion anchor. Otherwise the new task goes in with the
            // helper's default placement.
            if (updateCommonDbTaskExpression != null && commonDbTaskType == CommonDbTaskType.CREATE) {
                GrApplicationStatement taskApplication = ProjectParseHelper.getParentOfType(updateCommonDbTaskExpression, GrApplicationStatement.class);
                if (taskApplication != null) {
                    ProjectParseHelper.addElementToClosableBlock(projectNamingModuleClosureElement, newTaskExpression, taskApplication);
                    return;
                }
            }
            ProjectParseHelper.addElementToClosableBlock(projectNamingModuleClosureElement, newTaskExpression);
        } else {
            // An existing aggregate only receives this store's single task name plus the flag. The
            // helper then adjusts the dependsOn list of that task.
            ProjectParseHelper.updateDependsOnExpressions(commonDbTaskType.calculateDependsOnValue(rdbmsStore), dependOnNewDatastore, taskExpression);
        }
    }

    private void createDbTaskIfNotExist(GroovyFileImpl buildGradleFile, String taskName, String description, String type) {
        // Tasks are looked up inside coreModule. Without that closure, no task is added.
        GrClosableBlock projectNamingModuleClosureElement =
                ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradleFile, CORE_MODULE_NAME);
        if (projectNamingModuleClosureElement == null) {
            return;
        }
        GrMethodCallExpression createDbTask = ProjectParseHelper.getTaskExpression(projectNamingModuleClosureElement, taskName);
        // An existing task is left untouched, so its description and type are not refreshed from
        // the store.
        if (createDbTask != null) {
            return;
        }

        GrStatement newTaskExpression = groovyPsiElementFactory.createStatementFromText(String.format(DB_TASK_TEMPLATE, taskName, description, type));
        // Whichever aggregate task is found becomes the anchor, which keeps per-store tasks
        // together with the aggregates. Without either aggregate, the new task goes at the
        // closure's closing brace.
        GrMethodCallExpression tasksAggregatingExpression = ProjectParseHelper.findTaskExpression(projectNamingModuleClosureElement, CommonDbTaskType.CREATE.name, CommonDbTaskType.UPDATE.name);
        ProjectParseHelper.addElementToClosableBlock(
                projectNamingModuleClosureElement,
                newTaskExpression,
                tasksAggregatingExpression == null ?
                        projectNamingModuleClosureElement.getRBrace() :
                        ProjectParseHelper.getParentOfType(tasksAggregatingExpression, GrApplicationStatement.class)
        );
    }

    public void removeDbTask(GroovyFileImpl buildGradleFile, String taskName) {
        // Deletes the whole statement that holds the task call, including its closure body. A
        // missing module or missing task is a no-op.
        GrClosableBlock projectNamingModuleClosureElement =
                ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradleFile, CORE_MODULE_NAME);
        if (projectNamingModuleClosureElement == null) {
            return;
        }
        GrMethodCallExpression createDbTask = ProjectParseHelper.getTaskExpression(projectNamingModuleClosureElement, taskName);
        if (createDbTask != null) {
            GrApplicationStatement taskParent = ProjectParseHelper.getParentOfType(createDbTask, GrApplicationStatement.class);
            if (taskParent != null) {
                taskParent.delete();
            }
        }

    }

    public void updateOracleProperties(GroovyFileImpl buildGradleFile, RdbmsStore rdbmsStore) {
        // Only the create task carries the Oracle system credentials. For any other database type
        // they are removed, so a switch away from Oracle leaves none behind.
        DbProperties dbProperties = rdbmsStore.getDbProperties();
        String taskName = rdbmsStore.getCreateDbTaskName();
        if (dbProperties.getType() instanceof OracleType) {
            updateDbProperty(buildGradleFile, taskName, "oracleSystemUser", dbProperties.getSystemUser());
            updateDbProperty(buildGradleFile, taskName, "oracleSystemPassword", dbProperties.getSystemPassword());
        } else {
            removeDbProperty(buildGradleFile, taskName, "oracleSystemUser");
            removeDbProperty(buildGradleFile, taskName, "oracleSystemPassword");
        }
    }

    /**
     * Removes the connection properties from the create and update db tasks of the store.
     */
    public void removeDbProperties(GroovyFileImpl buildGradleFile, RdbmsStore rdbmsStore) {
        // Thirteen names covering both tasks. storeName and the Oracle system properties are not
        // in the list, and the callers write those separately.
        List<String> parametersToRemove = Arrays.asList(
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
                "createDbSql"
        );

        List<String> taskNames = Arrays.asList(
                rdbmsStore.getCreateDbTaskName(),
                rdbmsStore.getUpdateDbTaskName()
        );

        for (String taskName : taskNames) {
            for (String parameter : parametersToRemove) {
                removeDbProperty(buildGradleFile, taskName, parameter);
            }
        }
    }

    private void updateDbProperty(GroovyFileImpl buildGradleFile, String dbtaskName, String propName, String propValue) {
        // Looks up the task's closure by name. A missing task makes this call a no-op.
        GrClosableBlock dbTaskClosableBlock = ProjectParseHelper.getDbTaskClosableBlock(buildGradleFile, dbtaskName);
        if (dbTaskClosableBlock == null) {
            return;
        }
        GrExpression gradleDbPropertyExpression = ProjectParseHelper.getMethodCallClosureParamValue(dbTaskClosableBlock, propName);
        if (gradleDbPropertyExpression != null) {
            String literalValue = gradleDbPropertyExpression.getText();
            // A value whose text starts with System.getenv( is kept, so settings read from the
            // environment survive. A quoted value equal to the new one is also kept, which avoids
            // needless PSI edits.
            if (!literalValue.startsWith("System.getenv(") && !ProjectParseHelper.removeQuotes(literalValue).equals(propValue)) {
                GrExpression newExpression = groovyPsiElementFactory.createLiteralFromValue(propValue);
                gradleDbPropertyExpression.replaceWithExpression(newExpression, false);
            }
        } else {
            // A missing property is appended as an assignment, e.g. host plus localhost gives
            // host= followed by the Groovy literal text of localhost.
            String newPropert = String.format("%s=%s", propName, GrStringUtil.getLiteralTextByValue(propValue));
            PsiElement newExpression = groovyPsiElementFactory.createExpressionFromText(newPropert, dbTaskClosableBlock);
            // A line terminator goes before the closing brace first, and the expression before
            // that terminator, so each added property ends on its own line. The reformat then
            // fixes indentation.
            PsiElement lineTerminatorBeforeClosableBlockEnd = dbTaskClosableBlock.addBefore(
                    groovyPsiElementFactory.createLineTerminator(1), dbTaskClosableBlock.getRBrace()
            );
            dbTaskClosableBlock.addBefore(
                    newExpression, lineTerminatorBeforeClosableBlockEnd
            );
            codeStyleManager.reformat(dbTaskClosableBlock);
        }
    }

    private void removeDbProperty(GroovyFileImpl buildGradleFile, String dbtaskName, String propName) {
        // A missing task or missing property makes removal a no-op.
        GrClosableBlock dbTaskClosableBlock = ProjectParseHelper.getDbTaskClosableBlock(buildGradleFile, dbtaskName);
        if (dbTaskClosableBlock == null) {
            return;
        }
        GrExpression gradleDbPropertyExpression = ProjectParseHelper.getMethodCallClosureParamValue(dbTaskClosableBlock, propName);
        if (gradleDbPropertyExpression == null) {
            return;
        }

         // Deleting the parent of the value expression removes the whole property statement, not
         // just its value.
         gradleDbPropertyExpression.getParent().delete();
    }

    @Contract("null -> false")
    private boolean isIntegratedSecurity(@Nullable DbProperties dbProperties) {
        // True only for MSSQL properties with integrated security on. Null and every other type
        // give false.
        return dbProperties instanceof MssqlDbProperties && ((MssqlDbProperties) dbProperties).isIntegratedSecurity();
    }

    public void updateDbDriver(@NotNull DbProperties prevMainDbProperties, @NotNull DbProperties currMainDbProperties, GroovyFileImpl dbBuildGradleFile) {
        DbType prevDbType = prevMainDbProperties.getType();
        DbType currDbType = currMainDbProperties.getType();

        // Types are compared by reference. An unchanged type leaves the file alone.
        if (prevDbType == currDbType) {
            return;
        }

        if (prevDbType instanceof UnknownType || currDbType instanceof UnknownType) {
            throw new IllegalArgumentException("Unsupported database type: " + prevDbType);
        }

        // The previous type supplies patterns and the current type supplies replacement texts.
        // Both depend on the base projects version, which requireNonNull demands to exist.
        Pattern prevDriverVarPattern = Pattern.compile(prevDbType.getPrevDriverVarPattern());
        String baseProjectsVersion = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();
        Pattern prevJdbcDepPattern = Pattern.compile(prevDbType.getPrevJdbcDepPattern(baseProjectsVersion));
        Pattern prevTestRuntimePattern = Pattern.compile(prevDbType.getPrevTestRuntimePattern(baseProjectsVersion));

        String currDriverVar = currDbType.getCurrDriverVar(studioProject.getBaseProjectsGroup(), baseProjectsVersion, currMainDbProperties);
        String currJdbcDep = currDbType.getCurrJdbcDep(baseProjectsVersion, currMainDbProperties);
        String currTestRuntime = currDbType.getCurrTestRuntime(baseProjectsVersion, currMainDbProperties);

        for (GrVariableDeclaration dbBuildGradleExpression : dbBuildGradleFile.findChildrenByClass(GrVariableDeclaration.class)) {
            // matches() needs the whole declaration text to fit the pattern. Only the first
            // matching top-level declaration is replaced.
            if (prevDriverVarPattern.matcher(dbBuildGradleExpression.getText()).matches()) {
                dbBuildGradleExpression.replace(groovyPsiElementFactory.createFieldDeclarationFromText(currDriverVar));
                break;
            }
        }

        GrClosableBlock moduleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(dbBuildGradleFile, CORE_MODULE_NAME);
        if (moduleClosableBlock == null) {
            return;
        }

        GrClosableBlock dependenciesClosableBlock = ProjectParseHelper.getMethodClosableBlock(moduleClosableBlock, DEPENDENCIES);
        if (dependenciesClosableBlock == null) {
            return;
        }

        for (PsiElement dbBuildGradleExpression : dependenciesClosableBlock.getChildren()) {
            // Every direct child of the dependencies block is checked, and all matches are
            // replaced. The JDBC pattern is tried first, so an element matching both patterns gets
            // the JDBC text.
            if (prevJdbcDepPattern.matcher(dbBuildGradleExpression.getText()).matches()) {
                dbBuildGradleExpression.replace(groovyPsiElementFactory.createExpressionFromText(currJdbcDep, dependenciesClosableBlock));
            } else if (prevTestRuntimePattern.matcher(dbBuildGradleExpression.getText()).matches()) {
                dbBuildGradleExpression.replace(groovyPsiElementFactory.createExpressionFromText(currTestRuntime, dependenciesClosableBlock));
            }
        }
    }

    /**
     * Each constant carries the Gradle name of an aggregate task that depends on per-store create
     * or update tasks.
     */
    public enum CommonDbTaskType {
        CREATE("createAllDb"),
        UPDATE("updateAllDb");

        String name;

        CommonDbTaskType(String name) {
            this.name = name;
        }

        public String calculateDependsOnValues(RdbmsStore mainDataStore, RdbmsStore newDatastore) {
            // Builds the dependsOn list for a new aggregate. For CREATE with main task "a" and
            // store task "b", the result is "a, b".
            return this == CREATE ?
                    mainDataStore.getCreateDbTaskName() + ", " + newDatastore.getCreateDbTaskName() :
                    mainDataStore.getUpdateDbTaskName() + ", " + newDatastore.getUpdateDbTaskName();
        }

        public String calculateDependsOnValue(RdbmsStore newDatastore) {
            // Returns the store's own task of this kind, used to add it to or drop it from an
            // existing aggregate.
            return this == CREATE ?
                    newDatastore.getCreateDbTaskName() :
                    newDatastore.getUpdateDbTaskName();
        }
    }
}
