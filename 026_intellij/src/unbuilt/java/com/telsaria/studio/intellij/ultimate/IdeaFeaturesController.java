/*
 * Removes Spring facets from every module of a project and excludes Spring from framework
 * detection, but only when the platform prefix property is empty. The constructor subscribes to
 * the project-data-imported topic. Each such event schedules disableSpring on the UI thread, where
 * it does its changes inside one write command.
 */
package com.telsaria.studio.intellij.ultimate;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.framework.FrameworkType;
import com.intellij.framework.detection.DetectionExcludesConfiguration;
import com.intellij.framework.detection.impl.FrameworkDetectorRegistry;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import java.util.Set;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

public class IdeaFeaturesController {

    private static final Set<String> CONFLICTING_LINE_MARKERS =
            Sets.newHashSet("CdiDisposerMethodsClassAnnotator", "CdiInjectionsClassAnnotator");

    private Project project;

    /**
     * Returns the project-level component registered for this class.
     */
    public static IdeaFeaturesController getInstance(Project project) {
        return project.getComponent(IdeaFeaturesController.class);
    }

    public IdeaFeaturesController(Project project) {
        this.project = project;

        project.getMessageBus().connect()
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, () -> {
                    // The project's disposed condition drops the queued call if the project closes
                    // before it runs.
                    ApplicationManager.getApplication().invokeLater(this::disableSpring, project.getDisposed());
                });
    }

    /**
     * Module facets are edited through a modifiable model, so removals take effect only at commit.
     * Facets already disposed are left alone. If no detector is registered under the name
     * "Spring", no exclusion is added.
     */
    public void disableSpring() {
        if (!isUltimate()) {
            return;
        }

        Module[] modules = ModuleManager.getInstance(project).getModules();

        WriteCommandAction.runWriteCommandAction(project, () -> {
            for (Module module : modules) {
                ModifiableFacetModel model = FacetManager.getInstance(module).createModifiableModel();
                for (Facet facet : model.getSortedFacets()) {
                    if (!facet.isDisposed() && facet.getTypeId().toString().equals("spring")) {
                        model.removeFacet(facet);
                    }
                }
                model.commit();
            }

            FrameworkType type = FrameworkDetectorRegistry.getInstance().findFrameworkType("Spring");
            if (type != null) {
                DetectionExcludesConfiguration.getInstance(project).addExcludedFramework(type);
            }
        });
    }

    /**
     * Returns true when the system property is unset or empty; any non-empty value makes
     * disableSpring return at once.
     */
    public static boolean isUltimate() {
        return StringUtils.isEmpty(System.getProperty("idea.platform.prefix"));
    }
}
