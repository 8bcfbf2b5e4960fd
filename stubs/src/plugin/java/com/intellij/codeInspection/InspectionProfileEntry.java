// Stand-in for IntelliJ's com.intellij.codeInspection.InspectionProfileEntry (not in kotlin-compiler): the names and description of an inspection, as plugin.xml or the code gives them.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InspectionProfileEntry {
    @NotNull
    public String getShortName() {
        String name = getClass().getSimpleName();
        return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
    }

    @NotNull
    public String getDisplayName() {
        return getShortName();
    }

    @NotNull
    public String getGroupDisplayName() {
        return "";
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    @Nullable
    public String getStaticDescription() {
        return null;
    }
}
