// Stand-in for the IDE's database plug-in's com.intellij.database.autoconfig.DataSourceRegistry (not in
// kotlin-compiler): collects the data sources its builder commits; without the database plug-in
// there is no data-source dialog to show them in, so showDialog logs them and answers false.
package com.intellij.database.autoconfig;

import com.intellij.database.Dbms;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceRegistry {
    private static final Logger LOG = Logger.getInstance(DataSourceRegistry.class);

    private final Project project;
    private final List<String> committed = new ArrayList<>();
    private final DataSourceDetector.Builder builder = new DataSourceDetector.Builder() {
        private String name;
        private Dbms dbms;
        private String user;
        private String url;

        @NotNull
        @Override
        public DataSourceDetector.Builder withName(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NotNull
        @Override
        public DataSourceDetector.Builder driver(@Nullable Dbms dbms) {
            this.dbms = dbms;
            return this;
        }

        @NotNull
        @Override
        public DataSourceDetector.Builder withUser(@Nullable String user) {
            this.user = user;
            return this;
        }

        @NotNull
        @Override
        public DataSourceDetector.Builder withPassword(@Nullable String password) {
            // The password is dropped and never reaches the committed entry, where the database
            // plug-in's builder keeps it with the data source it commits.
            return this;
        }

        @NotNull
        @Override
        public DataSourceDetector.Builder withUrl(@Nullable String url) {
            this.url = url;
            return this;
        }

        @NotNull
        @Override
        public DataSourceDetector.Builder commit() {
            committed.add(name + " (" + dbms + ", " + user + ", " + url + ")");
            return this;
        }
    };

    public DataSourceRegistry(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    public DataSourceDetector.Builder getBuilder() {
        return builder;
    }

    public boolean showDialog() {
        LOG.info("Data sources detected in " + project.getName() + ": " + committed);
        return false;
    }
}
