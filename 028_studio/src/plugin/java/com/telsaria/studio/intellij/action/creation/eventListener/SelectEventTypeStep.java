/*
 * First wizard step, where the user picks a module (core or web) and one of three event types from
 * radio buttons. Each button has a help button that opens a documentation page. The entity-changed
 * option is shown only for the core module, and switching away from core moves the selection off
 * it. _commit writes the chosen type and module into the wizard, and SelectEventStep reads them in
 * its _init.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.documentation.CubaDocumentationManager;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiClass;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.GridBagLayout;
import java.awt.Label;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;

import org.jdesktop.swingx.JXPanel;
import org.jetbrains.annotations.NotNull;

public class SelectEventTypeStep extends SubscribeToEventWizardStep {

    private SubscribeToEventWizard wizard;

    private CubaDocumentationManager cubaDocumentationManager;

    private ComboBox<CubaModule> moduleComboBox;

    private JBRadioButton entityEventRbtn;
    private JBRadioButton appLifecycleEvenRbtn;
    private JBRadioButton authEventRbtn;
    private JXPanel panel;
    private JButton entityEventHelpButton;

    /**
     * The passed module is preselected. A non-null psiClass locks the module combo so it cannot be
     * changed.
     */
    public SelectEventTypeStep(Project project, SubscribeToEventWizard wizard, CubaModule module, PsiClass psiClass) {
        this.wizard = wizard;

        JBLabel lblEventType = new JBLabel("Event type");
        entityEventRbtn = new JBRadioButton("Entity Changed Event");
        // Entity events are the default selection and sit in the same ButtonGroup as the other
        // two, so selecting one deselects the others.
        entityEventRbtn.setSelected(true);
        entityEventRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.entityLifecycle"));
        appLifecycleEvenRbtn = new JBRadioButton("Application Lifecycle Event");
        appLifecycleEvenRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.appContext"));
        authEventRbtn = new JBRadioButton("Authentication Hook");
        authEventRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.authHooks"));

        // Only CORE and WEB are offered. The first item added becomes the initial selection.
        moduleComboBox = new ComboBox<>();
        moduleComboBox.addItem(CubaModule.CORE);
        moduleComboBox.addItem(CubaModule.WEB);

        // Shows each module by its getModuleName rather than by toString.
        moduleComboBox.setRenderer(new ColoredListCellRenderer<CubaModule>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends CubaModule> list, CubaModule value, int index, boolean selected, boolean hasFocus) {
                this.append(value.getModuleName());
            }
        });

        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(entityEventRbtn);
        btnGroup.add(appLifecycleEvenRbtn);
        btnGroup.add(authEventRbtn);

        cubaDocumentationManager = CubaDocumentationManager.getInstance(project);

        panel = new JXPanel(new GridBagLayout());
        panel.add(new Label("Module"), getLabelConstraint());
        panel.add(moduleComboBox, getFieldConstraint());
        panel.add(lblEventType, getEventTypeLabelConstraint());
        panel.add(entityEventRbtn, getFieldConstraintWithHelp());

        entityEventHelpButton = createHelpButton("entityChangedEvent.html");
        panel.add(entityEventHelpButton, getHelpButtonConstraint());

        // The entity option is hidden up front for WEB. The item listener below handles changes to
        // the module after that.
        if (module == CubaModule.WEB) {
            entityEventRbtn.setVisible(false);
            entityEventHelpButton.setVisible(false);
        }

        panel.add(appLifecycleEvenRbtn, getFieldConstraintWithHelp());

        JButton lifecycleHelpButton = createHelpButton("app_lifecycle_events.html");
        panel.add(lifecycleHelpButton, getHelpButtonConstraint());

        panel.add(authEventRbtn, getFieldConstraintWithHelp());

        JButton authHelpBtn = createHelpButton("login.html#login_events");
        panel.add(authHelpBtn, getHelpButtonConstraint());

        Spacer spacer = new Spacer();
        panel.add(spacer, getSpacerConstraint());

        // Registered before the module is selected below, so selecting WEB, which changes the
        // selection away from CORE, runs updateRadioButtons and its fallback selection.
        moduleComboBox.addItemListener(l -> updateRadioButtons());

        moduleComboBox.setSelectedItem(module);

        if(psiClass != null) {
            moduleComboBox.setEnabled(false);
        }
    }

    private void updateRadioButtons() {

        // Any selection other than CORE hides the entity-changed option and its help button.
        boolean isCore = moduleComboBox.getSelectedItem() == CubaModule.CORE;

        entityEventRbtn.setVisible(isCore);
        entityEventHelpButton.setVisible(isCore);

        // Moves the selection off the hidden entity option, so _commit records application
        // lifecycle instead of entity events for the web module.
        if(!isCore && entityEventRbtn.isSelected())
            appLifecycleEvenRbtn.setSelected(true);
    }

    /**
     * The "help" client property gives the button IntelliJ's help style. The URL is the
     * documentation base URL with the page appended, e.g. base + "login.html#login_events".
     */
    private JButton createHelpButton(String docPage) {
        JButton btn = new JButton();
        btn.putClientProperty("JButton.buttonType", "help");
        btn.addActionListener(e -> BrowserUtil.browse(cubaDocumentationManager.getBaseDocumentationUrl() + docPage));
        return btn;
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Stores the event type of the selected radio button; if none is selected, the wizard's type
     * is left unchanged.
     */
    @Override
    public void _commit(boolean finishChosen) {
        if (entityEventRbtn.isSelected()) wizard.setType(EventType.EntityLifecycle);
        else if (appLifecycleEvenRbtn.isSelected()) wizard.setType(EventType.ApplicationLifecycle);
        else if(authEventRbtn.isSelected()) wizard.setType(EventType.AuthHooks);

        // Cast needed because getSelectedItem returns Object. The module stored here replaces the
        // one the wizard was constructed with.
        wizard.setCubaModule((CubaModule) moduleComboBox.getSelectedItem());
    }
}
