/*
 * An intention on a descriptor XML tag that opens a wizard and generates install delegate methods
 * into a screen controller. searchContext builds the shared IntentionContext: a map from each
 * controller accepted by GenerateInstallHandler to the install points it does not yet implement. A
 * "column" tag takes its component type and id from the enclosing table. The availability check
 * and invoke both run searchContext. invoke first ensures the tag has an id, then shows the wizard
 * and generates code into the chosen class's editor.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.telsaria.studio.intellij.action.install.GenerateInstallHandler;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.SizedIcon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallDelegateForComponentIntention extends DescriptorComponentIntentionBase
    implements HighPriorityAction {
    /**
     * One 16x16 scaled icon, built once and returned by getIcon.
     */
    public static final SizedIcon ICON = new SizedIcon(AllIcons.General.OverridenMethod, 16, 16);

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
        return CubaResourceBundle.message("cuba.installDelegateForComponent.text");
    }

    @Override
    public @NotNull String getText() {
        return CubaResourceBundle.message("cuba.installDelegateForComponent.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        if (!super.checkIsAvailable(project, editor, file)) {
            return false;
        }

        // Projects that fail the platform 7.0+ check never get this intention, whatever the tag
        // is.
        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false;
        }

        // The full context search runs here too, so the intention is only offered when invoke
        // would find something to generate.
        return searchContext(project, editor, file) != null;
    }

    private IntentionContext searchContext(Project project, Editor editor, PsiFile file) {
        // Only controllers the install generator supports are kept; an empty list ends the search
        // before any tag work.
        List<PsiClass> controllers = StreamEx.of(DescriptorComponentInjectHelper.getControllers((XmlFile) file))
                .filter(GenerateInstallHandler::isSupported)
                .toList();
        if (controllers.isEmpty()) {
            return null;
        }

        XmlTag tag = findTag(editor, file);
        if (tag == null) {
            return null;
        }

        String componentId = HandlersUtil.getComponentPath(tag);


        // Column install points belong to the enclosing table, so column tags are resolved through
        // their parent tags instead.
        if (tag.getLocalName().equals("column")) {
            return searchContextForColumn(project, controllers, (XmlFile) file, componentId, tag);
        } else {
            // A null type means the tag's component type could not be resolved, so nothing can be
            // offered.
            PsiClassType componentType = HandlersUtil.getInstance(project).getComponentType((XmlFile) file, tag);
            if (componentType == null) {
                return null;
            }

            InstallPointsScanner scanner = InstallPointsScanner.getInstance(project);
            // Candidate points come from the component type, a target chosen by the tag's local
            // name in the component library, and the component path.
            List<InstallPoint> installPoints = scanner.findInstallPoints(
                    componentType,
                    HandlersUtil.getTarget(tag.getLocalName(), ComponentLibrary.getInstance(project)),
                    componentId
            );
            // Only controllers with at least one free point are kept. For example, with two
            // controllers where one already implements every point, the map has one key, and
            // invoke skips the class choice.
            Map<PsiClass, List<InstallPoint>> map = new HashMap<>();
            for (PsiClass controller : controllers) {
                List<InstallPoint> installs = scanner.removeOccupiedInstalls(controller, installPoints);
                if (!installs.isEmpty()) {
                    map.put(controller, installs);
                }
            }
            // An empty map yields null, which hides the intention.
            if (map.isEmpty()) {
                return null;
            }

            return new IntentionContext(this, map);
        }
    }

    /**
     * Handles a column that is a direct child of a "columns" tag: the table is that tag's parent,
     * and points are scanned by table type, table path and column path. It returns null when the
     * parent is not "columns", the table or its path is missing, the type is unresolved, or no
     * controller has a free point.
     */
    @Nullable
    private IntentionContext searchContextForColumn(Project project,
                                                           List<PsiClass> controllers,
                                                           XmlFile xmlFile,
                                                           String componentId,
                                                           XmlTag tag) {
        XmlTag columns = tag.getParentTag();
        if (columns != null && columns.getLocalName().equals("columns")) {
            XmlTag table = columns.getParentTag();
            if (table == null) {
                return null;
            } else {
                String tableId = HandlersUtil.getComponentPath(table);
                if (tableId == null) {
                    return null;
                }

                PsiClassType componentType = HandlersUtil.getInstance(project).getComponentType(xmlFile, table);
                if (componentType == null) {
                    return null;
                }

                InstallPointsScanner scanner = InstallPointsScanner.getInstance(project);
                List<InstallPoint> columnInstallPoints = scanner.scanColumnInstallPoints(componentType, tableId, componentId);
                // With no column points at all there is nothing to filter per controller.
                if (columnInstallPoints.isEmpty()) {
                    return null;
                }

                Map<PsiClass, List<InstallPoint>> map = new HashMap<>();
                for (PsiClass controller : controllers) {
                    List<InstallPoint> installs = scanner.removeOccupiedInstalls(controller, columnInstallPoints);
                    if (!installs.isEmpty()) {
                        map.put(controller, installs);
                    }
                }
                if (map.isEmpty()) {
                    return null;
                }

                return new IntentionContext(this, map);
            }
        }

        // The column is not a child of a "columns" element.
        return null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        XmlTag descriptorComponent = findTag(editor, file);

        if (descriptorComponent == null)
            return;

        // If the id cannot be set, the method stops. The context is searched only after this call,
        // so it sees any id just assigned.
        if (!HandlersUtil.setComponentIdIfEmpty(descriptorComponent)) {
            return;
        }

        IntentionContext context = searchContext(project, editor, file);
        if (context == null) {
            return;
        }

        InstallDelegateWizard wizard;
        // When a single controller qualifies, the wizard gets that class's points and the class
        // itself. Otherwise it gets the whole map, and the user picks the class.
        if (context.getSingleClass() != null) {
            wizard = new InstallDelegateWizard(project,
                    context.candidates.get(context.getSingleClass()),
                    context.getSingleClass());
        } else {
            wizard = new InstallDelegateWizard(project,
                    context.candidates);
        }
        // showAndGet is true only when the user confirms. The target is the single candidate or,
        // failing that, the wizard's selection.
        if (wizard.showAndGet()) {
            PsiClass installsTarget = context.getSingleClass() != null ? context.getSingleClass()
                    : wizard.getSelectedClass();

            // Without an editor for the target class, no code is generated.
            Editor classEditor = getClassEditor(project, installsTarget);
            if (classEditor != null) {
                GenerateInstallHandler installHandler = GenerateInstallHandler.getInstance(installsTarget);
                List<InstallPoint> points = wizard.getInstallPoints();
                // The points and the protected-modifier flag both come from the wizard as the user
                // left it.
                installHandler.generate(project, classEditor, installsTarget, points,
                        wizard.isUseProtectedModifiers(), true);
            }
        }
    }

    @Override
    public boolean startInWriteAction() {
        // False makes the platform call invoke outside a write action, so the modal wizard is
        // shown without one.
        return false;
    }

    @Override
    public Icon getIcon(int flags) {
        return ICON;
    }

    /**
     * Result of searchContext: candidates maps each controller to its still-free install points
     * and is never empty when built there.
     */
    static class IntentionContext {
        final InstallDelegateForComponentIntention intention;
        Map<PsiClass, List<InstallPoint>> candidates;

        public IntentionContext(InstallDelegateForComponentIntention intention, Map<PsiClass, List<InstallPoint>> candidates) {
            this.intention = intention;
            this.candidates = candidates;
        }

        /**
         * Returns the only key when exactly one controller qualifies, and null for two or more.
         */
        PsiClass getSingleClass() {
            if (candidates.size() == 1) {
                return candidates.keySet().iterator().next();
            } else {
                return null;
            }
        }
    }
}
