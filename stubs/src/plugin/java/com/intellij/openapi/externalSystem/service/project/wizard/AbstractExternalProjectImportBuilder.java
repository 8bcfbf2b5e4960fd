// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.wizard.AbstractExternalProjectImportBuilder
// (not in kotlin-compiler): the builder of an external-system import wizard: it makes the code's
// settings control once per wizard and holds the refreshed project data (none here: the refresh is
// the external system plug-in's work), with the hooks the code implements.
package com.intellij.openapi.externalSystem.service.project.wizard;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.projectImport.ProjectImportBuilder;

import java.io.File;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractExternalProjectImportBuilder<C> extends ProjectImportBuilder<DataNode<ProjectData>> {
    private final ProjectDataManager projectDataManager;
    private final Supplier<C> controlFactory;
    private final ProjectSystemId externalSystemId;
    private C control;
    private DataNode<ProjectData> externalProjectNode;

    protected AbstractExternalProjectImportBuilder(@NotNull ProjectDataManager projectDataManager,
                                                   @NotNull Supplier<C> controlFactory,
                                                   @NotNull ProjectSystemId externalSystemId) {
        this.projectDataManager = projectDataManager;
        this.controlFactory = controlFactory;
        this.externalSystemId = externalSystemId;
    }

    @NotNull
    public ProjectSystemId getExternalSystemId() {
        return externalSystemId;
    }

    @NotNull
    public C getControl(@Nullable Project currentProject) {
        if (control == null) {
            control = controlFactory.get();
        }
        return control;
    }

    @Nullable
    public DataNode<ProjectData> getExternalProjectNode() {
        return externalProjectNode;
    }

    public void prepare(@NotNull WizardContext context) {
        // IntelliJ's prepare first sets up the settings control for the file being imported; this
        // stub only calls doPrepare.
        doPrepare(context);
    }

    @Nullable
    protected Sdk resolveProjectJdk(@NotNull WizardContext context) {
        // Always null in this stub, whereas IntelliJ's picks an available Java JDK for the new
        // project.
        return null;
    }

    protected abstract void doPrepare(@NotNull WizardContext context);

    protected abstract void beforeCommit(@NotNull DataNode<ProjectData> dataNode, @NotNull Project project);

    @NotNull
    protected abstract ExternalProjectRefreshCallback createFinalImportCallback(@NotNull Project project,
                                                                                @NotNull ExternalProjectSettings projectSettings);

    protected abstract void applyExtraSettings(@NotNull WizardContext context);

    @NotNull
    protected abstract File getExternalProjectConfigToUse(@NotNull File file);
}
