// Stand-in for JetBrains' org.jetbrains.jps.model.module.JpsModuleSourceRoot (JPS project model,
// not in kotlin-compiler): a module source root; its properties are read for a given root type.
package org.jetbrains.jps.model.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JpsModuleSourceRoot {
    @Nullable
    <P> P getProperties(@NotNull JpsModuleSourceRootType<P> type);
}
