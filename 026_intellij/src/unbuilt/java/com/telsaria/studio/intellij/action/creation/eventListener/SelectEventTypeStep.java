/*
 * Builds the first wizard page for subscribing to an event: a module combo box, three mutually
 * exclusive radio buttons for entity, application-lifecycle and authentication events, and a help
 * button beside each that opens a documentation article. Changing the module reruns
 * updateRadioButtons, which asks EventListenerUtils whether each EventType is supported for that
 * module and the project's platform version, then hides each unsupported button together with its
 * help button. Two maps tie each radio button to its EventType and to its help button. On commit,
 * _commit hands the selected button's EventType and the selected module to the
 * SubscribeToEventWizard.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.EventListenerUtils;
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
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;

import one.util.streamex.StreamEx;

import org.jdesktop.swingx.JXPanel;
import org.jetbrains.annotations.NotNull;

public class SelectEventTypeStep extends SubscribeToEventWizardStep {

    private SubscribeToEventWizard wizard;
    private CubaDocumentationManager cubaDocumentationManager;
    private ComboBox<CubaModule> moduleComboBox;
    private JBRadioButton entityEventRbtn;
    private JBRadioButton appLifecycleEvenRbtn;
    private JBRadioButton authEventRbtn;
    /**
     * Keyed by radio button and filled by initTypesMapping; read both to decide visibility and to
     * find the chosen type on commit.
     */
    private Map<JBRadioButton, EventType> buttonTypes;
    /**
     * Filled by createHelpButton during layout; updateRadioButtons looks up every key of
     * buttonTypes here, so each radio button needs a help button entry.
     */
    private Map<JBRadioButton, JButton> helpButtons;
    private JXPanel panel;
    private StudioProject studioProject;

    public SelectEventTypeStep(Project project, SubscribeToEventWizard wizard, CubaModule activeModule, PsiClass activeClass) {
        this.wizard = wizard;
        this.studioProject = StudioProject.getInstance(project);
        this.helpButtons = new HashMap<>();
        JBLabel typeLabel = new JBLabel("Event type:");

        entityEventRbtn = new JBRadioButton("Entity Changed Event");
        // Entity events start selected, so the group has a selection even if the user never
        // touches it.
        entityEventRbtn.setSelected(true);
        entityEventRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.entityLifecycle"));

        appLifecycleEvenRbtn = new JBRadioButton("Application Lifecycle Event");
        appLifecycleEvenRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.appContext"));

        authEventRbtn = new JBRadioButton("Authentication Hook");
        authEventRbtn.setToolTipText(CubaResourceBundle.message("cuba.tooltips.event.authHooks"));

        moduleComboBox = new ComboBox<>();
        moduleComboBox.addItem(CubaModule.CORE);
        moduleComboBox.addItem(CubaModule.WEB);
        // PORTAL is offered only when the project has a portal; otherwise the list holds CORE and
        // WEB.
        if(studioProject.isPortal())
            moduleComboBox.addItem(CubaModule.PORTAL);
        moduleComboBox.setRenderer(new ColoredListCellRenderer<CubaModule>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends CubaModule> list,
                                                 CubaModule value, int index, boolean selected, boolean hasFocus) {
                if (value != null) {
                    append(value.getName());
                }
            }
        });

        ButtonGroup bg = new ButtonGroup();
        bg.add(entityEventRbtn);
        bg.add(appLifecycleEvenRbtn);
        bg.add(authEventRbtn);

        this.cubaDocumentationManager = CubaDocumentationManager.getInstance(project);

        panel = new JXPanel(new GridBagLayout());
        panel.add(new JBLabel("Module:"), getLabelConstraint());
        panel.add(moduleComboBox, getFieldConstraint());
        panel.add(typeLabel, getEventTypeLabelConstraint());
        panel.add(entityEventRbtn,getFieldConstraintWithHelp());
        panel.add(createHelpButton("entityChangedEvent.html", entityEventRbtn), getHelpButtonConstraint());
        panel.add(appLifecycleEvenRbtn,getFieldConstraintWithHelp());
        panel.add(createHelpButton("app_lifecycle_events.html", appLifecycleEvenRbtn), getHelpButtonConstraint());
        panel.add(authEventRbtn,getFieldConstraintWithHelp());
        panel.add(createHelpButton("login.html#login_events", authEventRbtn), getHelpButtonConstraint());
        Spacer spacer = new Spacer();
        panel.add(spacer, getSpacerConstraint());
        // Must run before the item listener is added below, because updateRadioButtons iterates
        // buttonTypes and would fail on a null map.
        initTypesMapping();

        // Registered before the initial selection so that moving from the first added item to
        // activeModule already filters the buttons; JComboBox fires for both the deselected and
        // the selected item, and the second run gives the same result.
        moduleComboBox.addItemListener(e -> updateRadioButtons());

        moduleComboBox.setSelectedItem(activeModule);
        // When an active class is given, the module is fixed and the user can only pick the event
        // type.
        if(activeClass!=null)
            moduleComboBox.setEnabled(false);


    }

    // hides event types unsupported by the selected module and moves the selection to a supported one
    private void updateRadioButtons() {
        String platformVer = PlatformVersion.getVersion(studioProject.getProject());

        // Example: if the Entity button is selected and the new module does not support
        // EntityLifecycle, the loop hides it and records it here; if another type is supported,
        // the second loop selects a still-visible button.
        JBRadioButton selectedNotSupported = null;
        boolean oneSupportedTypeFound = false;
        for (JBRadioButton rBtn : buttonTypes.keySet()) {
            EventType type = buttonTypes.get(rBtn);
            boolean notSupported = !EventListenerUtils.isEventTypeSupported(type, (CubaModule) moduleComboBox.getSelectedItem(),platformVer);
            if (!notSupported && !oneSupportedTypeFound)
                oneSupportedTypeFound = true;

            if (rBtn.isSelected() && notSupported)
                selectedNotSupported = rBtn;

            rBtn.setVisible(!notSupported);
            helpButtons.get(rBtn).setVisible(!notSupported);
        }

        // If no type is supported, every button is hidden and the hidden selection is left as it
        // was.
        if (selectedNotSupported != null && oneSupportedTypeFound) {
            // Iterates in HashMap order, which is not tied to the on-screen order, so the newly
            // selected button is the first visible one in that order.
            for (JBRadioButton rBtn : buttonTypes.keySet()) {
                if (!rBtn.isVisible()) continue;
                // Selecting a button in the ButtonGroup deselects the hidden one.
                rBtn.setSelected(true);
                break;
            }
        }
    }


    private JButton createHelpButton(String articleName, JBRadioButton rBtn) {
        JButton  helpButton = new JButton();
        // Asks the look and feel to draw the button as a help button rather than a plain one.
        helpButton.putClientProperty("JButton.buttonType", "help");
        // The article name is appended directly to the base URL, so an anchor such as
        // "login.html#login_events" carries through to the browser.
        helpButton.addActionListener(e -> BrowserUtil.browse(cubaDocumentationManager.getBaseDocumentationUrl() + articleName));
        // Stored under its radio button so updateRadioButtons can hide or show both together.
        helpButtons.put(rBtn, helpButton);
        return helpButton;
    }

    private void initTypesMapping() {
        buttonTypes = new HashMap<>();
        buttonTypes.put(entityEventRbtn, EventType.EntityLifecycle);
        buttonTypes.put(appLifecycleEvenRbtn, EventType.ApplicationLifecycle);
        buttonTypes.put(authEventRbtn, EventType.AuthHooks);

    }

    public JComponent getComponent() {
        return panel;
    }


    @Override
    public void _commit(boolean finish) {
        // The ButtonGroup allows at most one selected button, so findFirst yields that one; null
        // reaches the wizard only if none is selected.
        wizard.setType(StreamEx.of(buttonTypes.entrySet())
                .filter(e -> e.getKey().isSelected())
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null));
        wizard.setCubaModule((CubaModule) moduleComboBox.getSelectedItem());
    }

}
