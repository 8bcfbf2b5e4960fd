/*
 * Runs a multi-step dialog in which the user first picks a template in a gallery and then fills in
 * one settings form for each step of that template. When the wizard is not in front mode, a
 * localized-messages step follows the settings forms. Choosing a template inserts its settings
 * steps right after the gallery, and going back to the gallery removes them, so the step list is
 * rebuilt for each choice. Next and OK both validate through the current step. A "screen exists"
 * error for a base-project screen becomes a dialog that offers to extend or override that screen
 * instead.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.psi.PsiClass;
import com.intellij.ui.JBCardLayout;
import com.intellij.ui.mac.touchbar.Touchbar;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses decide front or non-front mode and build the form for each template step. The model
 * carries the selected template across all steps.
 */
public abstract class CreateFromTemplateWizard<M extends CreateFromTemplateModel> extends AbstractWizard<CreateFromTemplateWizardStep> {

    final Project project;
    final List<CommonTemplate> templates;
    protected final TemplateWizardContext context;
    protected final M model;

    private final TemplateGalleryStep galleryStep;
    private final CopyTemplateHelper copyTemplateHelper;

    private JButton copyTemplateButton;
    private ValidationDelegate validationDelegate;

    /**
     * This is called from the constructor before the subclass's own fields are set, so
     * implementations must not depend on those fields.
     */
    protected abstract boolean isFront();
    protected abstract BaseTemplateCreationForm<M> createTemplateForm(CommonTemplate template, TemplateStep step);

    public CreateFromTemplateWizard(Project project, List<CommonTemplate> templates, String title, TemplateWizardContext context, M model) {
        super(title, project);
        this.project = project;
        this.templates = templates;
        this.context = context;
        this.model = model;

        // The steps are added before init() because init() builds the south panel, and that panel
        // reads mySteps and isFront().
        copyTemplateHelper = new CopyTemplateHelper(project);
        galleryStep = new TemplateGalleryStep(this, this.templates, isFront());
        addStep(galleryStep);
        // Non-front wizards end with a messages step, which settings steps are later inserted in
        // front of.
        if (!isFront()) {
            addStep(new LocMessagesStep(this));
        }
        init();

        getHelpButton().setVisible(false);
        // The copy button is created during init(), so it can still be null here. It is shown only
        // while the first gallery tab is selected.
        galleryStep.addTabListener(e -> {
            if (copyTemplateButton != null) {
                copyTemplateButton.setVisible(galleryStep.getTabbedPane().getSelectedIndex() == 0);
            }
        });
        // Next starts enabled only if the gallery already has a template selected.
        updateButtons(false, galleryStep.getSelectedTemplate() != null, true);
    }

    @Override
    protected JComponent createSouthPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // The newer wizard look gets 15-pixel side insets and a 4-pixel top and bottom. The older
        // look gets an 8-pixel top only.
        int lr = isNewWizard() ? 15 : 0;
        panel.setBorder(isNewWizard() ? BorderFactory.createEmptyBorder(4, lr, 4, lr) : BorderFactory.createEmptyBorder(8, lr, 0, lr));
        JPanel buttonsPanel = new JPanel();
        // On macOS, Help and Cancel sit on the left and Copy, Previous and Next on the right, and
        // the same buttons are mapped to the Touch Bar. Other systems put everything on one
        // right-aligned row.
        if (SystemInfo.isMac) {
            panel.add(buttonsPanel, "East");
            buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
            if (!UIUtil.isUnderDarcula()) {
                getHelpButton().putClientProperty("JButton.buttonType", "help");
            }
            List<JButton> helpAndCancel = new ArrayList<>();
            JPanel panel1 = new JPanel();
            if (ApplicationInfo.contextHelpAvailable()) {
                panel1.add(getHelpButton());
                helpAndCancel.add(getHelpButton());
            }

            panel1.add(getCancelButton());
            helpAndCancel.add(getCancelButton());
            panel.add(panel1, "West");
            List<JButton> navigationButtons = new ArrayList<>();
            if (mySteps.size() >= 1) {
                buttonsPanel.add(Box.createHorizontalStrut(5));
                if (!isFront()) {
                    // The copy button is only offered in non-front mode. It copies whichever
                    // template the gallery currently has selected.
                    copyTemplateButton = new JButton("Copy template");
                    copyTemplateButton.addActionListener(e -> copyTemplateHelper.copySelectedTemplate(galleryStep.getSelectedTemplate()));
                    buttonsPanel.add(copyTemplateButton);
                }
                buttonsPanel.add(getPreviousButton());
                navigationButtons.add(getPreviousButton());
            }

            buttonsPanel.add(Box.createHorizontalStrut(5));
            buttonsPanel.add(getNextButton());
            navigationButtons.add(getNextButton());
            Touchbar.setButtonActions(panel, helpAndCancel, navigationButtons, this.getNextButton());
        } else {
            panel.add(buttonsPanel, "Center");
            GroupLayout layout = new GroupLayout(buttonsPanel);
            buttonsPanel.setLayout(layout);
            layout.setAutoCreateGaps(true);
            GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
            GroupLayout.ParallelGroup vGroup = layout.createParallelGroup();
            // Buttons collected here are given equal sizes by linkSize below. The copy button is
            // not linked, so it keeps its own width.
            Collection<Component> linked = new ArrayList<>(5);
            boolean toolbarAssigned = ApplicationInfo.contextHelpAvailable();
            // The glue comes first and pushes every button after it to the right edge.
            add(hGroup, vGroup, null, Box.createHorizontalGlue());
            if (!isFront()) {
                copyTemplateButton = new JButton("Copy template");
                copyTemplateButton.addActionListener(e -> copyTemplateHelper.copySelectedTemplate(galleryStep.getSelectedTemplate()));
                add(hGroup, vGroup, null, copyTemplateButton);
            }

            if (mySteps.size() >= 1) {
                add(hGroup, vGroup, linked, getPreviousButton());
            }

            add(hGroup, vGroup, linked, getNextButton(), getCancelButton());
            if (toolbarAssigned) {
                add(hGroup, vGroup, linked, getHelpButton());
            }

            layout.setHorizontalGroup(hGroup);
            layout.setVerticalGroup(vGroup);
            layout.linkSize(linked.toArray(new Component[0]));
        }

        // Previous starts disabled because the wizard opens on the gallery. The handlers are wired
        // here, so the button behavior depends on this panel being built.
        getPreviousButton().setEnabled(false);
        getPreviousButton().addActionListener(e -> doPreviousAction());
        getNextButton().addActionListener(e -> {
            // On the last step, Next acts as Finish. It commits the step and then runs doOKAction.
            // A CommitStepException keeps the dialog open, and its message is shown only when it
            // has one.
            if (isLastStep()) {
                Step step = mySteps.get(myCurrentStep);

                try {
                    step._commit(true);
                    doOKAction();
                } catch (CommitStepException ex) {
                    String message = ex.getMessage();
                    if (message != null) {
                        Messages.showErrorDialog(myContentPanel, message);
                    }
                }
            } else {
                doNextAction();
            }

        });
        getCancelButton().addActionListener(e -> doCancelAction());
        if (!this.isNewWizard()) {
            getHelpButton().addActionListener(e -> helpAction());
        }

        return panel;
    }

    /**
     * No help topic is given; the constructor hides the help button.
     */
    @Nullable
    protected String getHelpID() {
        return null;
    }

    @Override
    protected void doNextAction() {
        // The current step must implement ValidationDelegate, or this cast throws. Keeping it as
        // the delegate is what makes doValidateAll check this step.
        this.validationDelegate = (ValidationDelegate)this.getCurrentStepObject();
        if (!this.doValidateAll().isEmpty()) {
            // When there are errors, the step does not advance. Validation is tracked instead, so
            // the errors are shown while the user edits.
            this.startTrackingValidation();
        } else {
            // The delegate is cleared before advancing so that later validation does not check a
            // step the user has left.
            this.validationDelegate = null;
            // A step can still stop the move, for example through a confirmation it asks for.
            if (((CreateFromTemplateWizardStep)this.getCurrentStepObject()).doConfirmations()) {
                // Leaving the gallery hides the copy button, because copying only makes sense
                // while a template is being chosen.
                if (this.myCurrentStep == 0 && !isFront()) {
                    copyTemplateButton.setVisible(false);
                }
                super.doNextAction();
            }
        }

    }

    protected void doPreviousAction() {
        this.validationDelegate = null;
        // Returning from step 1 lands on the gallery, so the copy button is shown again.
        if (this.myCurrentStep == 1 && !isFront()) {
            copyTemplateButton.setVisible(true);
        }
        myCurrentStep = getPreviousStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.BACKWARD);
        // Back on the gallery, every inserted settings step is removed, so the next template
        // choice starts from [gallery, messages]. setSelectedTemplate then inserts that template's
        // steps again.
        if (this.myCurrentStep == 0) {
            mySteps.removeIf(item -> item instanceof TemplateSettingsStep);
        }
    }

    @Override
    protected void doOKAction() {
        this.validationDelegate = (ValidationDelegate)this.getCurrentStepObject();
        if (!this.doValidateAll().isEmpty()) {
            this.startTrackingValidation();
        } else {
            // For each settings step, every template property code is looked up in that step's
            // form. Any component that implements PostProcessScreenComponentAction runs its
            // post-processing, and only then does the dialog close.
            for (CreateFromTemplateWizardStep step : mySteps) {
                if (step instanceof TemplateSettingsStep) {
                    BaseTemplateCreationForm form = ((TemplateSettingsStep)step).getForm();
                    StreamEx.of(getModel().getTemplate().getProperties())
                            .map(prop -> form.getComponent(prop.getCode()))
                            .nonNull()
                            .select(PostProcessScreenComponentAction.class)
                            .forEach(PostProcessScreenComponentAction::postProcessAction);
                }
            }
            super.doOKAction();
        }

    }

    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // With no delegate, for example after a redirect cleared it, validation always passes.
        if (this.validationDelegate == null) {
            return Collections.emptyList();
        } else {
            ValidationInfo infoSource = this.validationDelegate.doValidate();
            if (infoSource == null) {
                return Collections.emptyList();
            } else {
                // The special handling applies only when the message text equals the bundle's
                // screen-exists message. Any other error is returned as it is.
                if (infoSource.message.equals(TemplateResourceBundle.message("TemplatePropertiesLayout.validation.screenExists"))) {
                    // The screen id belongs to a base project: offer to extend or override that screen
                    RedirectToExtendHelper helper = new RedirectToExtendHelper(this, infoSource);
                    // If a redirect is impossible, the error is normally kept. It is dropped when
                    // the user is already in the extend template, or when the id is one of the
                    // fixed overridden screens such as "login".
                    if (helper.isRedirectImpossible()) {
                        return !helper.isExtendsScreenTemplate && !helper.isOverriddenScreens ? Collections.singletonList(infoSource) : Collections.emptyList();
                    }

                    // The delegate is cleared so that validation does not reopen this dialog while
                    // the redirect changes steps.
                    this.validationDelegate = null;
                    BaseScreen baseScreen = helper.selectedScreen;
                    String answerExtend = "Extend";
                    String answerOverride = "Override";
                    String answerCancel = "Cancel";
                    String[] options = new String[]{answerExtend, answerOverride, answerCancel};
                    // For a base screen with a new-style controller, Override is not offered. The
                    // options then become [Extend, Cancel], which changes what index 1 means
                    // below.
                    if (baseScreen != null && CubaWindows.isNewScreenController(baseScreen.getSingleController())) {
                        options = new String[]{answerExtend, answerCancel};
                    }

                    int answer = Messages.showDialog(project,
                            AppResourceBundle.message("ScreenCreationForm.screenIdExistInBaseProject", "app"),
                            "",
                            options,
                            0,
                            Messages.getQuestionIcon());
                    switch (answer) {
                        // Answer 0 is Extend. The wizard switches to the "Extend an existing
                        // screen" template with the base screen preselected. The returned
                        // non-empty list keeps the caller from moving on by itself.
                        case 0:
                            helper.redirectToOverrideScreenTemplate();
                            return Collections.singletonList(new ValidationInfo(""));
                        case 1:
                            // With three options, index 1 is Override. With two options, index 1
                            // is Cancel, and it falls through to the original error.
                            if (options.length != 2) {
                                // Override is accepted only when the base screen controller and
                                // the template are of the same screen kind. The wizard then moves
                                // on directly.
                                if (helper.isScreenAndTemplateOfOneType()) {
                                    super.doNextAction();
                                    return Collections.singletonList(null);
                                }

                                // When the kinds differ, the user is told, and the error is
                                // attached to the screen-id component that failed.
                                Messages.showDialog(project,
                                        AppResourceBundle.message("ScreenCreationForm.overrideError"),
                                        "",
                                        new String[]{"Ok"},
                                        0,
                                        Messages.getQuestionIcon());
                                return Collections.singletonList(new ValidationInfo(AppResourceBundle.message("ScreenCreationForm.overrideError"), infoSource.component));
                            }
                    }
                }

                // Cancel, closing the dialog, or any answer not handled above keeps the original
                // screen-exists error.
                return Collections.singletonList(infoSource);
            }
        }
    }

    /**
     * A fixed key makes the dialog's saved size shared by every subclass of this wizard.
     */
    protected String getDimensionServiceKey() {
        return "com.telsaria.studio.intellij.action.creation.template.CreateFromTemplateWizard";
    }

    /**
     * Each component is added to both layout groups so that it has a horizontal and a vertical
     * position. It is added to linked only when a collection is given.
     */
    private static void add(GroupLayout.Group hGroup, GroupLayout.Group vGroup, @Nullable Collection<? super Component> linked, Component... components) {
        for (Component component : components) {
            hGroup.addComponent(component);
            vGroup.addComponent(component);
            if (linked != null) {
                linked.add(component);
            }
        }

    }

    /**
     * Reads the template from the model, which setSelectedTemplate fills in.
     */
    final CommonTemplate getSelectedTemplate() {
        return getModel().getTemplate();
    }

    public void setSelectedTemplate(CommonTemplate commonTemplate) {
        model.setTemplate(commonTemplate);
        // The template steps are inserted at indexes 1..n, between the gallery and any messages
        // step. For example, a two-step template in non-front mode gives [gallery, settings1,
        // settings2, messages].
        for (int i = 0, templateStepsSize = commonTemplate.getTemplateSteps().size(); i < templateStepsSize; i++) {
            TemplateStep templateStep = commonTemplate.getTemplateSteps().get(i);
            BaseTemplateCreationForm<M> creationForm = createTemplateForm(commonTemplate, templateStep);
            addStep(new TemplateSettingsStep(this, creationForm, templateStep), i + 1);
        }
    }

    public Project getProject() {
        return project;
    }

    @Override
    protected boolean isLastStep() {
        // The gallery is never last. A settings step followed by the messages step counts as last
        // when the template has no messages, so Next turns into Finish and the empty messages step
        // is skipped.
        Step nextStep = mySteps.get(myCurrentStep);
        if (nextStep instanceof TemplateGalleryStep) {
            return false;
        } else if (nextStep instanceof TemplateSettingsStep) {
            CreateFromTemplateWizardStep loc = mySteps.get(getNextStep());
            if (loc instanceof LocMessagesStep) {
                M model = getModel();
                return model.getTemplate().getMessages().isEmpty();
            }
        }

        return super.isLastStep();
    }

    public M getModel() {
        return model;
    }

    @Nullable
    final BaseTemplateCreationForm<M> getCurrentTemplateForm() {
        // Returns null on the gallery and messages steps, so callers must check for null.
        Step step = mySteps.get(myCurrentStep);
        if (!(step instanceof TemplateSettingsStep)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        BaseTemplateCreationForm<M> form = (BaseTemplateCreationForm<M>) ((TemplateSettingsStep) step).getForm();
        return form;
    }

    /**
     * Works out whether a screen-exists error can be turned into extending or overriding a
     * base-project screen, and carries out the switch to the extend template.
     */
    static class RedirectToExtendHelper {

        private final ValidationInfo info;

        final CreateFromTemplateWizard<?> wizard;
        final boolean isExtendsScreenTemplate;

        private List<BaseScreen> baseScreens;

        /**
         * Set by isRedirectImpossible when the entered id is in overriddenScreens. In that case
         * doValidateAll drops the error.
         */
        boolean isOverriddenScreens;
        private Set<String> overriddenScreens;

        BaseScreen selectedScreen;

        RedirectToExtendHelper(@NotNull CreateFromTemplateWizard<?> wizard, @NotNull ValidationInfo info) {
            this.wizard = wizard;
            this.isOverriddenScreens = false;
            // The ids in this set are treated as always overridable, so a clash with them is not
            // reported.
            this.overriddenScreens = new HashSet<>(Collections.singletonList("login"));
            // True when the user is already in the "Extend an existing screen" template, where no
            // redirect is attempted.
            this.isExtendsScreenTemplate = wizard.getSelectedTemplate() != null && wizard.getSelectedTemplate().getName().equals("Extend an existing screen");
            this.info = info;
            // Gathers the screens of every base project of the current project. These are used to
            // find the screen the entered id refers to.
            baseScreens = StreamEx.of(StudioProject.getInstance(wizard.getProject()))
                    .flatCollection(ProjectInfoProvider::allBaseProjects)
                    .flatCollection(BaseProject::getScreens)
                    .collect(Collectors.toList());
            // The screen is resolved once, here, from the first screen-id property's current
            // value.
            selectedScreen = getSelectedScreen();
        }

        /**
         * Switches the wizard to the extend template and preselects the base screen whose id the
         * user entered.
         */
        final void redirectToOverrideScreenTemplate() {
            // Throws if the template list has no "Extend an existing screen" entry.
            CommonTemplate commonTemplate = wizard.templates.stream()
                    .filter(t -> t.getName().equals("Extend an existing screen"))
                    .findFirst().orElseThrow(() -> new IllegalStateException("CommonTemplate is null"));
            List<TemplateProperty> templateProperties = StreamEx.of(wizard.getSelectedTemplate().getProperties())
                    .filter(it -> it.getPropertyType() == TemplateProperty.PropertyType.SCREEN_ID).toList();

            BaseTemplateCreationForm currentForm = wizard.getCurrentTemplateForm();
            assert currentForm != null;
            // Picks the screen-id property whose form component is the one the validation error
            // points at, so the id is read from the right field.
            TemplateProperty templateProperty = templateProperties.stream()
                    .filter(it -> currentForm.getComponent(it.getCode()).equals(info.component))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("TemplateProperty is null"));
            String screenId = (String) Objects.requireNonNull(currentForm.getValue(templateProperty.getCode(), info.component));
            // Forcing step 1 first makes doPreviousAction show the copy button again, land on the
            // gallery at step 0, and remove the old settings steps.
            wizard.myCurrentStep = 1;
            wizard.doPreviousAction();
            StreamEx.of(baseScreens)
                    .findFirst(it -> it.getId().equals(screenId))
                    .ifPresent(screen -> {
                        // After going back, the current step is the gallery. The extend template
                        // is selected there, and the wizard moves forward into its settings form.
                        TemplateGalleryStep galleryStep = ((TemplateGalleryStep) wizard.mySteps.get(wizard.myCurrentStep));
                        PsiClass psiClass = screen.getSingleController();
                        if (psiClass != null) {
                            galleryStep.setCommonTemplate(commonTemplate, CubaWindows.isNewScreenController(psiClass));
                            wizard.doNextAction();
                            // The base screen is set on both the template property and its combo
                            // box, so the model and the form agree.
                            commonTemplate.getProperty("extendScreen").setValue(screen);
                            JComboBox<Object> extendScreen = (JComboBox<Object>) wizard.getCurrentTemplateForm().getComponent("extendScreen");
                            extendScreen.setSelectedItem(screen);
                        }
                    });
        }

        /**
         * Returns true whenever the error cannot be redirected. Only the first screen-id property
         * of the template is checked.
         */
        final boolean isRedirectImpossible() {
            BaseTemplateCreationForm currentForm = wizard.getCurrentTemplateForm();
            if (info == null || currentForm == null ||
                    wizard.getSelectedTemplate() == null || isExtendsScreenTemplate) {
                return true;
            }

            List<TemplateProperty> screenProperties = wizard.getSelectedTemplate().getProperties().stream()
                    .filter(it -> it.getPropertyType() == TemplateProperty.PropertyType.SCREEN_ID)
                    .collect(Collectors.toList());
            if (screenProperties.size() == 0) {
                return true;
            }

            Set<String> baseScreenIds = StreamEx.of(baseScreens).map(Screen::getId).toSet();
            Set<String> currentProjectsScreenIds = StudioProject.getInstance(wizard.getProject()).getScreens()
                    .stream().map(Screen::getId).collect(Collectors.toSet());

            TemplateProperty templateProperty = screenProperties.get(0);
            String screenId = (String) currentForm.getValue(templateProperty.getCode());

            // For example, entering "login" sets the flag and returns true. doValidateAll then
            // returns no error.
            if (overriddenScreens.contains(screenId)) {
                isOverriddenScreens = true;
                return true;
            }

            // A redirect needs three things: the error must belong to this screen-id field, the id
            // must not already exist in the current project, and the id must be a base-project
            // screen. For example, an id found only in a base project passes all three, so this
            // returns false.
            return !currentForm.getComponent(templateProperty.getCode()).equals(info.component)
                    || currentProjectsScreenIds.contains(screenId)
                    || !baseScreenIds.contains(screenId);

        }

        /**
         * Compares whether the base screen has a new-style controller with whether the template
         * creates new-style screens. It returns false if there is no screen or no controller.
         */
        final boolean isScreenAndTemplateOfOneType() {
            if (selectedScreen != null) {
                PsiClass controller = selectedScreen.getSingleController();
                if (controller != null) {
                    return CubaWindows.isNewScreenController(controller) == TemplateUtils.isNewScreensTemplate(wizard.getSelectedTemplate());
                }
            }
            return false;
        }

        @Nullable
        private BaseScreen getSelectedScreen() {
            // Only the first screen-id property is used. Its form value is matched against the
            // base-project screen ids.
            List<TemplateProperty> screenProperties = wizard.getSelectedTemplate().getProperties().stream()
                    .filter(it -> it.getPropertyType() == TemplateProperty.PropertyType.SCREEN_ID)
                    .collect(Collectors.toList());
            if (screenProperties.size() > 0) {
                TemplateProperty templateProperty = screenProperties.get(0);
                BaseTemplateCreationForm currentForm = wizard.getCurrentTemplateForm();
                if (currentForm != null) {
                    String screenId = (String) currentForm.getValue(templateProperty.getCode());
                    return StreamEx.of(baseScreens)
                            .findFirst(it -> it.getId().equals(screenId))
                            .orElse(null);
                }
            }

            return null;
        }
    }
}
