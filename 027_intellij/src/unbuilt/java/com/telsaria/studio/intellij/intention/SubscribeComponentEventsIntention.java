/*
 * Offers an intention in UI screen descriptor XML that subscribes controller handlers to events of
 * the component under the caret. checkIsAvailable requires the base checks, platform 7.0 or later,
 * a UI controller descriptor, at least one controller supported by EventHandlerGenerator, and a
 * tag fit for injection. invoke makes sure the tag has an id, builds per-controller subscriptions
 * via searchContext, and shows SubscribeEventWizard. On OK it passes the selected subscriptions to
 * the generator in the chosen controller's editor. startInWriteAction returns false, so invoke
 * runs outside a write action.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.events.EventHandlerGenerator;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.codegeneration.subscribeevent.SubscribeEventWizard;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubscribeComponentEventsIntention extends DescriptorComponentIntentionBase implements HighPriorityAction, Iconable {

    @Override
    public Icon getIcon(int flags) {
        return CubaIcons.EVENT_ICON;
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.subscribeComponentEvents.text");
    }

    @NotNull
    public String getText() {
        return CubaResourceBundle.message("cuba.subscribeComponentEvents.text");
    }

    @Override
    public boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        if (!super.checkIsAvailable(project, editor, file)) {
            return false;
        }

        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false;
        }

        XmlFile xmlFile = (XmlFile) file;
        if (!CubaWindows.isUiControllerDescriptor(xmlFile)) {
            return false;
        }

        // Only controllers that EventHandlerGenerator supports count; with none, no class could
        // receive the generated handlers.
        Collection<PsiClass> classes = DescriptorComponentInjectHelper.getControllers(xmlFile);
        List<PsiClass> supportedClasses = StreamEx.of(classes)
                .filter(EventHandlerGenerator::isSupported)
                .toList();

        if (supportedClasses.isEmpty()) {
            return false;
        }

        XmlTag tag = CubaXmlUtil.findTag(editor, file);
        if (tag == null) {
            return false;
        }

        return DescriptorComponentInjectHelper.isSuitableTagForInject(tag);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        XmlTag tag = CubaXmlUtil.findTag(editor, file);
        if (tag == null) {
            return;
        }

        // A false result ends invoke silently, without a hint.
        if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
            return;
        }

        // Repeats the controller and tag lookup and also resolves the component type and its
        // events; null covers every failure and shows a hint instead.
        SubscribeComponentEventsContext context = searchContext(project, editor, file);

        if (context == null) {
            HintManager.getInstance().showInformationHint(editor, "No events to subscribe were found");
            return;
        }

        SubscribeEventWizard dialog;
        // With a single controller, the wizard gets only that controller's subscriptions;
        // otherwise it gets the whole map, and its getTargetClass decides where the handlers go.
        if (context.getSingleClass() != null) {
            dialog = new SubscribeEventWizard(project, context.candidates.get(context.getSingleClass()));
        } else {
            dialog = new SubscribeEventWizard(project, context.candidates);
        }
        dialog.show();
        if (dialog.isOK()) {
            PsiClass handlerClass = context.getSingleClass() != null ? context.getSingleClass() : dialog.getTargetClass();
            // If no editor is found for the handler class, the accepted wizard produces no code.
            Editor selectedClassEditor = getClassEditor(project, handlerClass);
            if (selectedClassEditor != null) {
                EventHandlerGenerator generator = EventHandlerGenerator.getInstance(handlerClass);
                assert generator != null;
                generator.generate(project, selectedClassEditor, handlerClass, dialog.getSubscriptions(),
                        dialog.isUseProtectedModifiers(), true);
            }
        }
    }

    @Nullable
    private SubscribeComponentEventsContext searchContext(Project project, Editor editor, PsiFile file) {
        EventSubscriptionsScanner eventSubscriptionsScanner = EventSubscriptionsScanner.getInstance(project);
        XmlFile xmlFile = (XmlFile) file;
        Collection<PsiClass> classes = DescriptorComponentInjectHelper.getControllers(xmlFile);
        List<PsiClass> supportedClasses = StreamEx.of(classes)
                .filter(EventHandlerGenerator::isSupported)
                .toList();

        if (supportedClasses.isEmpty()) {
            return null;
        }

        XmlTag tag = CubaXmlUtil.findTag(editor, file);
        if (tag == null) {
            return null;
        }

        // The path from getComponentPath becomes the component id of every subscription built
        // below.
        String componentId = HandlersUtil.getComponentPath(tag);
        PsiClassType componentType = HandlersUtil.getInstance(project).getComponentType(xmlFile, tag);
        if (componentType == null) {
            return null;
        }

        Target target;

        // Facet tags always use the COMPONENT target; other tags map their local name to a target
        // through the component library.
        if (DescriptorComponentInjectHelper.isFacetTag(tag)) {
            target = Target.COMPONENT;
        } else {
            ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

            target = HandlersUtil.getTarget(tag.getLocalName(), componentLibrary);
        }

        // There is one Subscription per event type declared by the component, all sharing the same
        // id and target; a component declaring two events yields two subscriptions.
        List<PsiClassType> eventTypes = eventSubscriptionsScanner.findAllDeclaredEvents(componentType);
        List<Subscription> subscriptions = StreamEx.of(eventTypes)
                .map(eventType -> new Subscription(eventType, componentId, target))
                .toList();

        // A component without declared events leaves nothing to subscribe to, and invoke shows the
        // hint.
        if (subscriptions.isEmpty()) {
            return null;
        }

        // every supported controller is offered the same subscriptions
        Map<PsiClass, List<Subscription>> candidates = StreamEx.of(supportedClasses)
                .toMap(c -> subscriptions);

        if (candidates.values().stream().allMatch(List::isEmpty)) {
            return null;
        }

        return new SubscribeComponentEventsContext(candidates);
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
