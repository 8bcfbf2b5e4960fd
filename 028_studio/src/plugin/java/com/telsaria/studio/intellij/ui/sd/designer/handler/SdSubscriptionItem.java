/*
 * Represents one event subscription of a component and connects it to a controller method that
 * handles that event for that component, creating one through EventHandlerGenerator when none
 * exists. The row is named after the short event class name without its type arguments. When the
 * subscription has a component id, the lookup checks the methods HandlersUtil returns for that id.
 * Without an id, it checks the active subscriptions EventSubscriptionsScanner reports for the
 * controller. Creation assigns a missing component id first, then opens the controller editor and
 * generates the method.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.intellij.action.events.EventHandlerGenerator;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdSubscriptionItem extends SdHandlerItem {

    private Subscription subscription;

    private HandlersUtil handlersUtil;
    private EventSubscriptionsScanner eventScanner;

    public SdSubscriptionItem(Project project, PsiClass controllerClass, Subscription subscription,
                              Component component) {
        super(project, controllerClass, component);

        this.subscription = subscription;

        // Both helpers are project-level instances obtained from the controller class's project.
        this.handlersUtil = HandlersUtil.getInstance(controllerClass.getProject());
        this.eventScanner = EventSubscriptionsScanner.getInstance(controllerClass.getProject());

        this.project = project;
    }

    @NotNull
    @Override
    public String getName() {
        // Removes type arguments, for example "ValueChangeEvent<String>" becomes
        // "ValueChangeEvent". The match is greedy, so "A<B<C>>" becomes "A".
        return subscription.getEventShortClassName().replaceAll("<.*>", "");
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected PsiMethod findHandledMethod() {
        String targetId = subscription.getComponentId();
        if (StringUtil.isEmpty(targetId)) {
            return findSubscriptionWithoutIdMethods(subscription);
        } else {
            // Returns the first method for this id that has exactly one parameter whose type text
            // equals the full event class name. Methods with zero or several parameters are
            // skipped.
            for (PsiMethod subscriptionMethod : handlersUtil.findSubscriptionMethods(getControllerClass(), targetId)) {
                PsiParameter[] parameters = subscriptionMethod.getParameterList().getParameters();

                if (parameters.length == 1) {
                    String eventClassName = subscription.getEventClassName();
                    if (parameters[0].getType().equalsToText(eventClassName)) {
                        return subscriptionMethod;
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    private PsiMethod findSubscriptionWithoutIdMethods(Subscription subscription) {

        // Do not check subscriptions without id if component require id
        if (isComponentRequiresId()) {
            return null;
        }

        // Each pair holds a method and the subscription it declares; the first pair with no
        // component id and the same event class name wins.
        for (Pair<PsiMethod, Subscription> psiMethodSubscriptionPair : eventScanner.findActiveSubscriptions(getControllerClass())) {
            Subscription existSubscription = psiMethodSubscriptionPair.second;
            if (StringUtil.isEmpty(existSubscription.getComponentId())) {
                if (Objects.equals(existSubscription.getEventClassName(), subscription.getEventClassName())) {
                    return psiMethodSubscriptionPair.first;
                }
            }
        }
        return null;
    }

    @Override
    protected void createHandlerMethod(String name) {
        // Works on a local copy so that a newly assigned id is used only for this generation.
        Subscription subscription = this.subscription;

        if (this.isComponentRequiresId()) {
            if (StringUtil.isEmpty(this.subscription.getComponentId())) {
                // If the component is not an XmlTagOwner, generation continues with the empty id.
                if (component instanceof XmlTagOwner) {
                    XmlTag tag = ((XmlTagOwner) component).getTag();
                    if (tag != null) {
                        // If no id could be set on the tag, the method returns without generating
                        // anything.
                        boolean set = HandlersUtil.setComponentIdIfEmpty(tag);
                        if (set) {
                            // Keeps the event classes and target and takes the id now present on
                            // the tag.
                            subscription = new Subscription(
                                    this.subscription.getEventClassName(),
                                    this.subscription.getEventShortClassName(),
                                    tag.getAttributeValue("id"),
                                    this.subscription.getTarget()
                            );
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }

        PsiClass controllerClass = getControllerClass();

        Editor editor = getClassEditor(project, controllerClass);
        if (editor == null) {
            return;
        }

        // The generator depends on the controller class and can be missing; in that case nothing
        // is generated.
        EventHandlerGenerator eventHandlerGenerator = EventHandlerGenerator.getInstance(controllerClass);
        if (eventHandlerGenerator == null) {
            return;
        }

        PropertiesComponent properties = PropertiesComponent.getInstance();
        // Reads the IDE-wide setting stored under the injection chooser key and passes it to the
        // generator as createProtected.
        boolean createProtected = properties.isTrueValue("InjectObjectChooser.createProtectedFields");

        // Generates the handler for this single subscription under the requested name.
        eventHandlerGenerator.generate(
                project,
                editor,
                controllerClass,
                Collections.singletonList(subscription),
                name,
                createProtected,
                true
        );
    }

    @Override
    public void setValue(@Nullable Object value) {

    }
}
