/*
 * Carries the outcome of a schema scan: the tables found, whether foreign key loading stopped
 * early because the time estimate passed its limit, and that estimate in milliseconds. The fields
 * start as an empty list, false and zero until the setters fill them.
 */
package com.telsaria.studio.backend.dbmapping;

import com.telsaria.studio.common.model.DbTable;

import java.util.ArrayList;
import java.util.List;

    public class SchemaLoadResult {
        private List<DbTable> tables = new ArrayList<>();
        private boolean truncated = false;
        private long loadTimeMs;

        public List<DbTable> getTables() {
            return tables;
        }

        public void setTables(List<DbTable> tables) {
            this.tables = tables;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        public long getLoadTimeMs() {
            return loadTimeMs;
        }

        public void setLoadTimeMs(long loadTimeMs) {
            this.loadTimeMs = loadTimeMs;
        }
    }
