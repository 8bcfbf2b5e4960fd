/*
 * A table row for one event subscription, named by the event's short class name. It finds an
 * existing handler either by component id and a single parameter of the event type or, for
 * subscriptions without an id, among the controller's active subscriptions that have none.
 * Creation gives the component an id when it needs one, then adapts an existing method or
 * generates a new one in the controller's editor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.intellij.action.handler.GenerateHandlerActionHandler;
import com.telsaria.studio.intellij.action.handler.HandlerGenerator;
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

    public SdSubscriptionItem(Project project, PsiClass controllerClass, Subscription subscription, Component component) {
        super(project, controllerClass, component);

        this.subscription = subscription;
        this.handlersUtil = HandlersUtil.getInstance(controllerClass.getProject());
        this.eventScanner = EventSubscriptionsScanner.getInstance(controllerClass.getProject());
        this.project = project;
    }

    @NotNull
    @Override
    public String getName() {
        // The greedy pattern removes everything from the first "<" to the last ">", so
        // "ItemClickEvent<Customer>" and "A<B<C>>" become "ItemClickEvent" and "A".
        return subscription.getEventShortClassName().replaceAll("<.*>", "");
    }

    @Nullable
    @Override
    protected PsiMethod findHandledMethod() {
        String componentId = subscription.getComponentId();
        // Subscriptions with no component id can't be matched through id-based lookup, so they
        // take the separate active-subscription search.
        if (StringUtil.isEmpty(componentId)) {
            return findSubscriptionWithoutIdMethods(subscription);

        } else {
            for (PsiMethod subscriptionMethod : handlersUtil.findSubscriptionMethods(getControllerClass(), componentId)) {
                PsiParameter[] parameters = subscriptionMethod.getParameterList().getParameters();

                // Only methods with exactly one parameter, whose type text equals the full event
                // class name, count as the handler; the first such method wins.
                if (parameters.length == 1 && parameters[0].getType().equalsToText(subscription.getEventClassName())) {
                    return subscriptionMethod;
                }
            }
        }

        return null;
    }

    @Nullable
    private PsiMethod findSubscriptionWithoutIdMethods(Subscription subscription) {
        // A component that needs an id can't be served by an id-less subscription, so nothing
        // matches.
        if (isComponentRequiresId()) {
            return null;
        }

        for (Pair<PsiMethod, Subscription> pair : eventScanner.findActiveSubscriptions(getControllerClass())) {
            Subscription activeSubscription = pair.second;
            // The first active subscription with no component id and the same event class name
            // gives the handler method.
            if (StringUtil.isEmpty(activeSubscription.getComponentId())
                    && Objects.equals(activeSubscription.getEventClassName(), subscription.getEventClassName())) {
                return pair.first;
            }
        }

        return null;
    }

    @Override
    protected void createHandlerMethod(String methodName) {
        Subscription subscription = this.subscription;
        // Only a component that needs an id, has a subscription without one, and is backed by a
        // tag gets a new id; a missing writable tag or a failure to set the id stops creation.
        if (isComponentRequiresId() && StringUtil.isEmpty(this.subscription.getComponentId()) && component instanceof XmlTagOwner) {
            XmlTag tag = ((XmlTagOwner) component).getWritableTag();
            if (tag == null) {
                return;
            }

            if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
                return;
            }
            // The event names and target are kept; only the component id is taken from the tag
            // that now has one.
            subscription = new Subscription(this.subscription.getEventClassName(),
                    this.subscription.getEventShortClassName(),
                    tag.getAttributeValue("id"),
                    this.subscription.getTarget());
        }

        PsiClass controllerClass = getControllerClass();

        Editor classEditor = getClassEditor(project, controllerClass);

        if (classEditor == null) {
            return;
        }

        // IDE-wide option read from PropertiesComponent and passed unchanged to the generator.
        boolean createProtected = PropertiesComponent.getInstance().isTrueValue("InjectObjectChooser.createProtectedFields");

        // An existing method that the generator can adapt under this name is reused instead of
        // generating a new one.
        if (HandlerGenerator.getAcceptableGenerator(getControllerClass(), subscription).adaptExistingMethod(subscription, getControllerClass(), methodName)) {
            return;
        }

        GenerateHandlerActionHandler handler = GenerateHandlerActionHandler.getInstance(getControllerClass());
        if (handler != null) {
            handler.generate(project, classEditor, getControllerClass(), Collections.singletonList(subscription),
                    methodName, createProtected, true);
        }
    }

    @Override
    public void setValue(@Nullable Object value) {
        //not implemented
    }
}
