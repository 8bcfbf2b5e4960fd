// Stand-in for the IDE's database plug-in's com.intellij.database.psi.DbPsiFacade (not in
// kotlin-compiler): the project's data sources; the host has no database plug-in, so there are none.
package com.intellij.database.psi;

import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DbPsiFacade {
    private static final DbPsiFacade INSTANCE = new DbPsiFacade();

    @NotNull
    public static DbPsiFacade getInstance(@NotNull Project project) {
        return INSTANCE;
    }

    @NotNull
    public List<DbDataSource> getDataSources() {
        return Collections.emptyList();
    }
}
