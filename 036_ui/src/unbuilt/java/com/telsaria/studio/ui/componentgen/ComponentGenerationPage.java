/*
 * Shows a page where the user picks one of three component kinds, fills in the matching panel and
 * generates the component on save. One panel per kind is built up front and kept in a map keyed by
 * the option label, so the selector's value doubles as the lookup key. Only one panel sits in the
 * container at a time, and the current-panel field must match it because swapping and saving both
 * act on that field. Saving validates and generates with the current panel, then closes the page.
 */
package com.telsaria.studio.ui.componentgen;

import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.PageEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.pm.componentgen.types.AbstractComponentPanel;
import com.telsaria.studio.ui.pm.componentgen.types.GwtComponentPanel;
import com.telsaria.studio.ui.pm.componentgen.types.JavaScriptComponentPanel;
import com.telsaria.studio.ui.pm.componentgen.types.VaadinAddonPanel;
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

    private static final String PAGE_ID = "ui_component_generation";

    private static final Logger log = LoggerFactory.getLogger(ComponentGenerationPage.class);

    protected static final String VAADIN_ADDON_TYPE = "Vaadin add-on";
    protected static final String JS_COMPONENT_TYPE = "JavaScript component";
    protected static final String GWT_COMPONENT_TYPE = "New GWT component";

    /**
     * Keys are the same strings added to the selector, so any selector value maps straight to its
     * panel.
     */
    protected Map<String, AbstractComponentPanel> componentPages = new HashMap<>();

    protected Project project;

    protected AbstractComponentPanel currentPage;

    protected VerticalLayout pageContainer;

    protected OptionGroup typeSelector;

    public ComponentGenerationPage(App app, AppNavigator navigator, Messages messages,
                                   ItemStore itemStore, Project project) {
        super(app, navigator, messages, itemStore);
        this.project = project;

        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        componentPages.put(VAADIN_ADDON_TYPE, new VaadinAddonPanel(project, app));
        componentPages.put(JS_COMPONENT_TYPE, new JavaScriptComponentPanel(project, app));
        componentPages.put(GWT_COMPONENT_TYPE, new GwtComponentPanel(project, app));

        Label typeLabel = new Label(messages.getMessage("ComponentGenerationPage.componentType"));
        contentLayout.addComponent(typeLabel);

        typeSelector = new OptionGroup();

        typeSelector.addItems(VAADIN_ADDON_TYPE, JS_COMPONENT_TYPE, GWT_COMPONENT_TYPE);
        typeSelector.setValue(VAADIN_ADDON_TYPE);
        // Projects that are not web toolkit ones get the add-on and GWT choices disabled, which
        // leaves JavaScript component as the only enabled and selected option.
        if (project.isWebToolkit()) {
            typeSelector.setValue(VAADIN_ADDON_TYPE);
        } else {
            typeSelector.setItemEnabled(VAADIN_ADDON_TYPE, false);
            typeSelector.setItemEnabled(GWT_COMPONENT_TYPE, false);
            typeSelector.setValue(JS_COMPONENT_TYPE);
        }
        // The listener is registered after the initial value is set, so the setup selection above
        // does not reach it.
        typeSelector.addValueChangeListener(new ComponentTypeListener(this));

        VerticalLayout selectorLayout = new VerticalLayout();
        selectorLayout.setMargin(true);
        selectorLayout.setStyleName("border-panel");
        selectorLayout.addComponent(typeSelector);
        contentLayout.addComponent(selectorLayout);

        // Reads the chosen label back to pick the first panel, so a non web toolkit project starts
        // on the JavaScript panel.
        currentPage = componentPages.get(typeSelector.getValue());
        pageContainer = new VerticalLayout();
        pageContainer.addComponent(currentPage);
        contentLayout.addComponent(pageContainer);

        // An empty layout with expand ratio 1 takes the leftover space in the content layout.
        VerticalLayout rightStub = new VerticalLayout();
        contentLayout.addComponent(rightStub);
        contentLayout.setExpandRatio(rightStub, 1);

        addButtonsPanel(createButtonsPanel());
    }

    /**
     * replaceComponent needs the old panel to find its slot, so currentPage is updated only
     * afterwards; skipping that would make the next swap and save act on a stale panel.
     */
    protected void switchPage(AbstractComponentPanel page) {
        pageContainer.replaceComponent(currentPage, page);
        currentPage = page;
    }

    @Override
    public String getPageCaption() {
        return messages.getMessage("ComponentGenerationPage.caption");
    }

    @Override
    protected void finishSave(boolean close) {
        try {
            if (!currentPage.validateInput())
                return;

            currentPage.generate();

            app.showNotification(messages.getMessage("ComponentGenerationPage.generated"));
            navigator.closeCurrentPage(false);
        } catch (Exception e) {
            log.error("Unable to create component", e);
            app.showErrorNotification("Unable to create component", e.getMessage());
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public void onActivate() {
        openPage();
    }

    private void openPage() {
        eventBus.post(new PageEvent(this, "ui_component_generation_page", null, null));
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        return messages.getMessage("LocalHistory.applyComponentGeneration");
    }
}
