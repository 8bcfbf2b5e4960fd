// Stand-in for the IDE's database plug-in's com.intellij.database.autoconfig.DataSourceDetector (not in
// kotlin-compiler): its Builder, which collects a detected data source's name, DBMS, user, password
// and URL and commits it to its registry.
package com.intellij.database.autoconfig;

import com.intellij.database.Dbms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSourceDetector {
    interface Builder {
        @NotNull
        Builder withName(@Nullable String name);

        @NotNull
        Builder driver(@Nullable Dbms dbms);

        @NotNull
        Builder withUser(@Nullable String user);

        @NotNull
        Builder withPassword(@Nullable String password);

        @NotNull
        Builder withUrl(@Nullable String url);

        @NotNull
        Builder commit();
    }
}
