/*
 * Classifies each given RDBMS data store by whether its database exists and whether update scripts
 * are still unapplied, then answers queries over that snapshot. The static get method is the only
 * way to build an instance: it asks DbManager whether each DB exists, asks DdlLoader for unapplied
 * updates as the UnappliedType directs, and records one DataStoreDetails per kept store. The
 * instance methods only read that list to filter stores by state, group pending scripts by store,
 * or detect a missing DB.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.exceptions.CubaDbmsConnectionException;
import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Class is used to share data about already updated or created DBs
 */
public class DataStoreToDbState {

    /**
     * One entry per data store that get kept, in the order of its input; stores with no DB that
     * cannot be created are absent.
     */
    private List<DataStoreDetails> details;

    private DataStoreToDbState(List<DataStoreDetails> details) {
        this.details = details;
    }

    public Map<String, List<String>> getAllUnappliedUpdates() {

        // Keeps only stores with pending scripts and maps each store's description to its
        // unapplied script names; the result is a sorted map, so its keys come out in the natural
        // order of the descriptions, and StreamEx rejects two stores with the same description
        // with an exception.
        return StreamEx.of(details)
                .filter(details -> !details.unappliedUpdates.isEmpty())
                .sorted((detail1, detail2) -> {
                    return ComparisonChain.start()
                            .compareTrueFirst(detail1.dataStore.getName().equals("_MAIN_"), detail2.dataStore.getName().equals("_MAIN_"))
                            .result();
                })
                .toSortedMap(detail -> detail.dataStore.getDescription(), detail -> detail.unappliedUpdates);
    }

    /**
     * Returns the stores whose state is any of the given types, in the stored order; called with
     * no arguments it returns an empty list.
     */
    public List<RdbmsStore> filterDataStores(DbStateType... stateType) {
        return StreamEx.of(details)
                .filter(detail -> Arrays.asList(stateType).contains(detail.dbState))
                .map(detail -> detail.dataStore)
                .toList();
    }

    /**
     * True when at least one kept store is NOT_EXIST or NOT_EXIST_WITH_INIT_SCRIPTS, since isExist
     * is false for both.
     */
    public boolean hasNotExistsDb() {
        return details.stream().anyMatch(detail -> !detail.dbState.isExist());
    }

    /**
     * Method collects the DB state of each given data store.
     * Data stores whose DB doesn't exist and can't be created are skipped.
     *
     * @param project       is used to get DB manager and DDL loader
     * @param datastores    list of currently updated data stores
     * @param unappliedType defines how to check unapplied scripts
     * @return DataStoreDetails with DB state of particular data stores
     */
    @NotNull
    public static DataStoreToDbState get(Project project, Collection<RdbmsStore> datastores, UnappliedType unappliedType) throws CubaDbmsConnectionException {
        List<DataStoreDetails> details = new ArrayList<>();

        DbManager dbManager = DbManager.getInstance(project);
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        for (RdbmsStore dataStore : datastores) {
            try {
                DataStoreDetails dsDetails = new DataStoreDetails(dataStore);

                // Default state; a creatable store without init scripts keeps it, so it is still
                // recorded.
                dsDetails.dbState = DbStateType.NOT_EXIST;

                if (dbManager.dbExists(dataStore)) {
                    // With NO_CHECK neither branch below runs, so an existing DB is always
                    // recorded as EXISTS.
                    List<String> unappliedScripts = Collections.emptyList();
                    if (unappliedType == UnappliedType.ONLY_PROJECT) {
                        unappliedScripts = DdlLoader.getInstance(project)
                                .getProjectUnappliedUpdates(dataStore);
                    } else if (unappliedType == UnappliedType.PROJECT_AND_ADDON_IN_BUILD_CATALOG) {
                        unappliedScripts = DdlLoader.getInstance(project)
                                .getAllUnappliedUpdates(dataStore);
                    }

                    if (unappliedScripts.isEmpty()) {
                        dsDetails.dbState = DbStateType.EXISTS;
                    } else {
                        dsDetails.dbState = DbStateType.EXISTS_WITH_UNAPPLIED_SCRIPTS;
                        dsDetails.unappliedUpdates = unappliedScripts;
                    }
                } else if (dataStore.getGenerateDdlType().isCreatable()) {
                    if (ddlLoader.initScriptsExist(dataStore)) {
                        dsDetails.dbState = DbStateType.NOT_EXIST_WITH_INIT_SCRIPTS;
                    }
                } else {
                    // A missing DB that cannot be created is dropped from the result entirely.
                    dsDetails = null;
                }

                if (dsDetails != null) {
                    details.add(dsDetails);
                }
            } catch (DbmsConnectionException e) {
                // Wraps the failure together with the store that caused it; the first failure ends
                // the whole call and no partial state is returned.
                throw new CubaDbmsConnectionException(dataStore, e);
            }
        }

        return new DataStoreToDbState(details);
    }

    /**
     * Mutable per-store record filled in by get; unappliedUpdates starts as an empty list so
     * stores with no pending scripts are skipped by getAllUnappliedUpdates.
     */
    static class DataStoreDetails {
        RdbmsStore dataStore;
        DbStateType dbState;
        List<String> unappliedUpdates = new ArrayList<>();

        public DataStoreDetails(RdbmsStore dataStore) {
            this.dataStore = dataStore;
        }
    }

    public enum DbStateType {
        NOT_EXIST, NOT_EXIST_WITH_INIT_SCRIPTS, EXISTS, EXISTS_WITH_UNAPPLIED_SCRIPTS;

        /**
         * Both states that mean the DB was found count as existing; the two NOT_EXIST states do
         * not.
         */
        public boolean isExist() {
            return this == EXISTS || this == EXISTS_WITH_UNAPPLIED_SCRIPTS;
        }
    }

    /**
     * Selects which DdlLoader query get uses; NO_CHECK skips the query.
     */
    public enum UnappliedType {
        ONLY_PROJECT, PROJECT_AND_ADDON_IN_BUILD_CATALOG, NO_CHECK
    }
}
