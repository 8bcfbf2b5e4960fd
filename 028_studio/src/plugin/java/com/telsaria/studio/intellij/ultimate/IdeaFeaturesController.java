/*
 * Turns off Spring support in the IDE's full edition and reads or toggles two gutter line-marker
 * options. The constructor subscribes to the project's message bus, so after each project data
 * import disableSpring is queued on the UI thread. disableSpring first removes every facet whose
 * type id is "spring" from each module inside one write command. It then excludes the Spring
 * framework from detection. The static marker methods find matching gutter descriptors among the
 * registered line-marker providers and read or set them through the global LineMarkerSettings.
 */
package com.telsaria.studio.intellij.ultimate;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.intellij.codeInsight.daemon.GutterIconDescriptor;
import com.intellij.codeInsight.daemon.LineMarkerSettings;
import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.framework.FrameworkType;
import com.intellij.framework.detection.DetectionExcludesConfiguration;
import com.intellij.framework.detection.impl.FrameworkDetectorRegistry;
import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

public class IdeaFeaturesController {

    /**
     * Ids compared with each candidate's id in getConflictingGutterIconDescriptors; only
     * descriptors or options with these ids are read or toggled.
     */
    private static final Set<String> CONFLICTING_LINE_MARKERS = Sets.newHashSet("CdiDisposerMethodsClassAnnotator", "CdiInjectionsClassAnnotator");

    private Project project;

    public IdeaFeaturesController(Project project) {
        this.project = project;

        // The connection is not kept in a field, so this class never disconnects it.
        MessageBusConnection connection = project.getMessageBus().connect();
        // invokeLater defers disableSpring to the event dispatch thread. project.getDisposed() is
        // the expired condition, so the call is dropped if the project was disposed before it
        // runs.
        ProjectDataImportedListener listener = () -> ApplicationManager.getApplication().invokeLater(this::disableSpring, project.getDisposed());
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, listener);
    }

    /**
     * Looks up the project-level component registration of this class; that instance's constructor
     * is what installs the import listener.
     */
    public static IdeaFeaturesController getInstance(Project project) {
        return project.getComponent(IdeaFeaturesController.class);
    }

    public void disableSpring() {
        // Outside the full edition, as decided by isUltimate, nothing is changed.
        if (!isUltimate())
            return;

        // The module array is read before the write command starts and captured by the lambda.
        Module[] modules = ModuleManager.getInstance(project).getModules();
        WriteCommandAction.runWriteCommandAction(project, () -> {
            for (Module module : modules) {
                FacetManager facetManager = FacetManager.getInstance(module);
                // Removals are staged in a modifiable model and only take effect on commit.
                ModifiableFacetModel model = facetManager.createModifiableModel();
                for (Facet f : model.getSortedFacets()) {
                    // Disposed facets are skipped. The type id is compared through toString, so it
                    // matches any type id object whose text is "spring".
                    if (!f.isDisposed() && f.getTypeId().toString().equals("spring")) {
                        model.removeFacet(f);
                    }
                }
                // Commit runs for each module even when no facet was removed.
                model.commit();
            }

            // The lookup returns null when no framework type with this id is registered; the
            // exclusion is then skipped and the facet removal still stands.
            FrameworkType frameworkType = FrameworkDetectorRegistry.getInstance().findFrameworkType("Spring");
            if (frameworkType != null) {
                DetectionExcludesConfiguration.getInstance(project).addExcludedFramework(frameworkType);
            }
        });
    }

    /**
     * True if at least one matched descriptor is enabled; false when none match, since anyMatch
     * over an empty list is false.
     */
    public static boolean isConflictingLineMarkersEnabled() {
        LineMarkerSettings settings = LineMarkerSettings.getSettings();
        return getConflictingGutterIconDescriptors().stream()
                .anyMatch(settings::isEnabled);
    }

    /**
     * Applies the same value to every matched descriptor; with no matches it changes nothing.
     */
    public static void setConflictingLineMarkersEnabled(boolean value) {
        LineMarkerSettings settings = LineMarkerSettings.getSettings();

        getConflictingGutterIconDescriptors()
                .forEach(descriptor -> settings.setEnabled(descriptor, value));
    }

    /**
     * Takes each registered lineMarkerProvider extension whose instance is itself a
     * GutterIconDescriptor. A provider with options is replaced by its options, so only the option
     * ids are tested: a provider with two options yields two candidates and its own id is ignored.
     * A provider without options is tested by its own id.
     */
    private static List<GutterIconDescriptor> getConflictingGutterIconDescriptors() {
        return
                StreamEx.of((LanguageExtensionPoint[]) Extensions.getRootArea().getExtensionPoint("com.intellij.codeInsight.lineMarkerProvider").getExtensions())
                        .map(LanguageExtensionPoint::getInstance)
                        .filter(provider -> provider instanceof GutterIconDescriptor)
                        .<GutterIconDescriptor>map(provider -> (GutterIconDescriptor) provider)
                        .flatArray(descriptor -> {
                            GutterIconDescriptor.Option[] options = descriptor.getOptions();
                            if (options.length == 0) {
                                return new GutterIconDescriptor[]{descriptor};
                            } else {
                                return options;
                            }
                        })
                        .filter(descriptor -> CONFLICTING_LINE_MARKERS.contains(descriptor.getId()))
                        .toList();
    }

    /**
     * An unset or empty idea.platform.prefix system property means the full edition; any non-empty
     * prefix means another platform edition.
     */
    public static boolean isUltimate() {
        return StringUtils.isEmpty(System.getProperty("idea.platform.prefix"));
    }
}
