// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.ProjectJdkTable (not in kotlin-compiler):
// the JDKs set up in the IDE, here the ones the code adds while the host runs.
package com.intellij.openapi.projectRoots;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectJdkTable {
    private static final ProjectJdkTable INSTANCE = new ProjectJdkTable();

    private final List<Sdk> jdks = new CopyOnWriteArrayList<>();

    @NotNull
    public static ProjectJdkTable getInstance() {
        return INSTANCE;
    }

    @NotNull
    public Sdk[] getAllJdks() {
        return jdks.toArray(new Sdk[0]);
    }

    @NotNull
    public List<Sdk> getSdksOfType(@NotNull SdkTypeId type) {
        List<Sdk> result = new ArrayList<>();
        for (Sdk sdk : jdks) {
            if (sdk.getSdkType().getName().equals(type.getName())) {
                result.add(sdk);
            }
        }
        return result;
    }

    @Nullable
    public Sdk findJdk(@NotNull String name) {
        for (Sdk sdk : jdks) {
            if (sdk.getName().equals(name)) {
                return sdk;
            }
        }
        return null;
    }

    /**
     * Unlike IntelliJ, which asserts write access here, this stub adds the JDK from any thread
     * without a write action.
     */
    public void addJdk(@NotNull Sdk jdk) {
        jdks.add(jdk);
    }
}
