// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
// (not in kotlin-compiler): imports the project data of one key (plugin.xml's externalProjectDataService
// extensions); the import hooks do nothing unless the subclass overrides them.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.IdeModelsProvider;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractProjectDataService<E, I> {
    @NotNull
    public abstract Key<E> getTargetDataKey();

    public void importData(@NotNull Collection<DataNode<E>> toImport, @Nullable ProjectData projectData,
                           @NotNull Project project, @NotNull IdeModifiableModelsProvider modelsProvider) {
    }

    public void onSuccessImport(@NotNull Collection<DataNode<E>> imported, @Nullable ProjectData projectData,
                                @NotNull Project project, @NotNull IdeModelsProvider modelsProvider) {
    }
}
