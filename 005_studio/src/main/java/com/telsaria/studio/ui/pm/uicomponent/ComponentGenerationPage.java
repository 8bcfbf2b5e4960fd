/*
 * Builds a page where the user picks the kind of UI component to generate, fills in its options
 * and then generates it on apply. Each option caption maps to one prebuilt ComponentOptionsLayout,
 * created once in the constructor. Selecting an option swaps that layout into optionsPanel and
 * records it in currentOptionsLayout. apply hands validation and generation to whichever layout is
 * current, and it closes the page only when generation succeeds.
 */
package com.telsaria.studio.ui.pm.uicomponent;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.pm.uicomponent.layout.ComponentOptionsLayout;
import com.telsaria.studio.ui.pm.uicomponent.layout.GwtOptionsLayout;
import com.telsaria.studio.ui.pm.uicomponent.layout.JsOptionsLayout;
import com.telsaria.studio.ui.pm.uicomponent.layout.VaadinAddonOptionsLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentGenerationPage extends AbstractPage {
    private static final String NAME = "ui_component_generation";

    private static final Logger log = LoggerFactory.getLogger(ComponentGenerationPage.class);

    protected static final String VAADIN_ADDON_OPTION = "Vaadin add-on";
    protected static final String JS_OPTION = "JavaScript component";
    protected static final String GWT_OPTION = "New GWT component";

    /**
     * Keyed by the option captions shown in componentTypeOptionGroup. All three layouts are built
     * eagerly, so switching back and forth keeps whatever each layout's fields already hold.
     */
    protected Map<String, ComponentOptionsLayout> optionsLayouts = new HashMap<>();
    protected Project project;
    /**
     * The layout currently inside optionsPanel; replaceOptionsLayout needs it to know which
     * component to swap out, and apply delegates to it.
     */
    protected ComponentOptionsLayout currentOptionsLayout;
    protected VerticalLayout optionsPanel;
    protected OptionGroup componentTypeOptionGroup;

    public ComponentGenerationPage(App app, PageContainer pageContainer, Messages msg,
                                   StatManager statManager, final Project project) {
        super(app, pageContainer, msg, statManager);
        this.project = project;

        content.setMargin(true);
        content.setSpacing(true);

        optionsLayouts.put(VAADIN_ADDON_OPTION, new VaadinAddonOptionsLayout(project, app));
        optionsLayouts.put(JS_OPTION, new JsOptionsLayout(project, app));
        optionsLayouts.put(GWT_OPTION, new GwtOptionsLayout(project, app));

        Label componentTypeLabel = new Label(msg.get("ComponentGenerationPage.componentType"));
        content.addComponent(componentTypeLabel);

        componentTypeOptionGroup = new OptionGroup();
        componentTypeOptionGroup.addItems(VAADIN_ADDON_OPTION, JS_OPTION, GWT_OPTION);
        componentTypeOptionGroup.setValue(VAADIN_ADDON_OPTION);

        // Projects without web toolkit support can only get a JavaScript component: the other two
        // items are disabled and JS_OPTION becomes the initial selection.
        if (project.isWebToolkit()) {
            componentTypeOptionGroup.setValue(VAADIN_ADDON_OPTION);
        } else {
            componentTypeOptionGroup.setItemEnabled(VAADIN_ADDON_OPTION, false);
            componentTypeOptionGroup.setItemEnabled(GWT_OPTION, false);

            componentTypeOptionGroup.setValue(JS_OPTION);
        }

        // The listener is registered after the initial value is set, so that setValue does not
        // call replaceOptionsLayout before optionsPanel and currentOptionsLayout exist.
        componentTypeOptionGroup.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String newValue = (String) event.getProperty().getValue();
                ComponentOptionsLayout newLayout = optionsLayouts.get(newValue);
                replaceOptionsLayout(newLayout);
            }
        });

        VerticalLayout componentTypePanel = new VerticalLayout();
        componentTypePanel.setMargin(true);
        componentTypePanel.setStyleName("border-panel");
        componentTypePanel.addComponent(componentTypeOptionGroup);

        content.addComponent(componentTypePanel);

        // Takes the initial selection, VAADIN_ADDON_OPTION or JS_OPTION depending on the project,
        // to seed the options panel.
        currentOptionsLayout = optionsLayouts.get(componentTypeOptionGroup.getValue());

        optionsPanel = new VerticalLayout();

        optionsPanel.addComponent(currentOptionsLayout);
        content.addComponent(optionsPanel);

        // An empty layout with expand ratio 1 takes the leftover height, which pushes the earlier
        // components to the top.
        VerticalLayout spring = new VerticalLayout();
        content.addComponent(spring);
        content.setExpandRatio(spring, 1.0f);

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
    }

    /**
     * Swaps the component in place inside optionsPanel, then updates the reference so the next
     * swap and apply both use the new layout.
     */
    protected void replaceOptionsLayout(ComponentOptionsLayout newLayout) {
        optionsPanel.replaceComponent(currentOptionsLayout, newLayout);
        currentOptionsLayout = newLayout;
    }

    @Override
    public String getPageCaption() {
        return msg.get("ComponentGenerationPage.caption");
    }

    /**
     * Returns quietly when validation fails, because validate already shows its own notification.
     * On success the page is closed. Any exception from generation, including the RuntimeException
     * that wraps an IOException from the template walk, is logged and reported, and the page stays
     * open.
     */
    @Override
    protected void apply(boolean close) {
        try {
            if (!currentOptionsLayout.validate()) {
                return;
            }

            currentOptionsLayout.generateComponent();

            app.showWrapNotification(msg.get("ComponentGenerationPage.generated"));
            pageContainer.closePage(false);
        } catch (Exception e) {
            log.error("Unable to create component", e);

            app.showWrapNotification("Unable to create component", e.getMessage());
        }
    }

    @Override
    public @Nullable TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Posts a help-context event naming this page, so the help context follows the page when it is
     * opened.
     */
    private void postHelpContextChangeEvent() {
        eventEngine.post(new HelpContextChangeEvent(this, "ui_component_generation_page", null, null));
    }

    @Override
    protected @Nullable String generateCommitMessage() {
        return msg.get("LocalHistory.applyComponentGeneration");
    }
}
