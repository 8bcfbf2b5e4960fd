/*
 * An IntelliJ intention for XML screen descriptors that generates event-subscription handlers in a
 * controller class for the component tag under the caret. It is offered only on platform 7.0+,
 * only when the descriptor has at least one controller that EventHandlerGenerator supports, and
 * only when the caret is in a known component tag. When invoked, it gives the tag an id if needed
 * and then builds an IntentionContext with searchContext. It shows SubscribeEventWizard and passes
 * the chosen subscriptions to the generator for the target class.
 */
package com.telsaria.studio.intellij.intention;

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

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementing HighPriorityAction raises this intention in the popup list, and Iconable supplies
 * the event icon shown next to it.
 */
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
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.subscribeComponentEvents.text");
    }

    @Override
    public boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // The base-class check runs first, and the cast to XmlFile below relies on the file being
        // an XML file.
        if (!super.checkIsAvailable(project, editor, file))
            return false;

        if (!PlatformVersion.platform_7_0_plus(project))
            return false;

        // there are no controller classes supported to handle events
        if (StreamEx.of(DescriptorComponentInjectHelper.getControllers((XmlFile) file))
                .filter(EventHandlerGenerator::isSupported).toList().isEmpty())
            return false;

        // it's inside screen component tag
        XmlTag tag = findTag(editor, file);
        if (tag == null)
            return false;

        return DescriptorComponentInjectHelper.isKnownComponent(tag);
    }

    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        XmlTag tag = findTag(editor, file);
        if (tag == null)
            return;

        // If the helper reports false, the intention stops before any context is searched or the
        // wizard is shown.
        if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
            return;
        }

        // show wizard here
        IntentionContext context = searchContext(project, editor, file);
        // A null context covers every failure in searchContext: no supported controller, no tag,
        // no resolvable component type, or no declared events.
        if (context == null) {
            HintManager.getInstance().showInformationHint(editor, "No events to subscribe were found");
            return;
        }

        SubscribeEventWizard wizard;
        // With exactly one controller, the wizard gets only that controller's subscription list.
        // With several, it gets the whole map so the user can pick the target class.
        if (context.getSingleClass() != null) {
            wizard = new SubscribeEventWizard(project, context.candidates.get(context.getSingleClass()));
        } else {
            wizard = new SubscribeEventWizard(project, context.candidates);
        }
        wizard.show();
        if (wizard.isOK()) {
            // The target class comes from the context when only one controller exists, and from
            // the user's choice in the wizard otherwise.
            PsiClass pc = context.getSingleClass() != null ? context.getSingleClass() : wizard.getTargetClass();
            Editor classEditor = getClassEditor(project, pc);
            // If no editor can be obtained for the class, nothing is generated and no message is
            // shown.
            if (classEditor != null) {
                EventHandlerGenerator generator = EventHandlerGenerator.getInstance(pc);
                // The class is either the single candidate or one picked from the candidates, and
                // all candidates passed the isSupported filter, so a generator is expected to
                // exist.
                assert generator != null;
                generator.generate(
                        project,
                        classEditor,
                        pc,
                        wizard.getSubscriptions(),
                        wizard.isUseProtectedModifiers(), true
                );
            }
        }

    }

    @Nullable
    private IntentionContext searchContext(Project project, Editor editor, PsiFile file) {
        EventSubscriptionsScanner scanner = EventSubscriptionsScanner.getInstance(project);

        final XmlFile xmlFile = (XmlFile) file;

        final List<PsiClass> classes = StreamEx.of(DescriptorComponentInjectHelper.getControllers(xmlFile))
                .filter(EventHandlerGenerator::isSupported)
                .toList();
        if (classes.isEmpty())
            return null;

        // The tag is looked up again from the caret because only the editor and file are passed
        // in.
        XmlTag tag = findTag(editor, file);
        if (tag == null)
            return null;

        final String componentPath = HandlersUtil.getComponentPath(tag);

        ComponentLibrary library = ComponentLibrary.getInstance(project);

        Target target = HandlersUtil.getTarget(tag.getLocalName(), library);

        HandlersUtil handlersUtil = HandlersUtil.getInstance(project);

        // The component's Java type drives the event lookup; if it cannot be resolved, there is
        // nothing to subscribe to.
        PsiClassType psiClassType = handlersUtil.getComponentType(xmlFile, tag);
        if (psiClassType != null) {
            final List<Subscription> subscriptions = StreamEx.of(scanner.findAllDeclaredEvents(psiClassType))
                    .map(type -> new Subscription(type, componentPath, target))
                    .toList();

            if (!subscriptions.isEmpty()) {
                // Each supported controller becomes a key mapped to the same subscription list, so
                // every candidate class is offered the identical set of events.
                Map<PsiClass, List<Subscription>> map = StreamEx.of(classes)
                        .toMap(pc -> subscriptions);

                if (map.values().stream().allMatch(List::isEmpty))
                    return null;

                return new IntentionContext(map);
            }
        }

        return null;
    }

    @Override
    public boolean startInWriteAction() {
        // Returning false stops the platform from wrapping invoke in a write action, which lets
        // the modal wizard be shown from inside it.
        return false;
    }

    static class IntentionContext {
        final Map<PsiClass, List<Subscription>> candidates;

        IntentionContext(Map<PsiClass, List<Subscription>> candidates) {
            this.candidates = candidates;
        }

        /**
         * Returns the sole key only when the map has exactly one entry. For example, a descriptor
         * with two supported controllers yields null here, and the wizard then asks for the class.
         */
        PsiClass getSingleClass() {
            if (candidates.size() == 1) {
                return candidates.keySet().iterator().next();
            }
            return null;
        }
    }
}
