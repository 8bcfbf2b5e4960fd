// Stand-in for IntelliJ's com.intellij.ide.wizard.AbstractWizard (not in kotlin-compiler): a dialog that
// shows its steps one at a time in a card panel, with Back / Next (Finish on the last step) / Cancel /
// Help buttons. Next commits the current step (a CommitStepException keeps it, with its message) and
// moves on; Finish commits the last step, then validates and runs the dialog's OK handling.
package com.intellij.ide.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.JBCardLayout;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractWizard<T extends Step> extends DialogWrapper {
    protected int myCurrentStep;
    protected final ArrayList<T> mySteps = new ArrayList<>();
    private final JButton previousButton = new JButton("Back");
    private final JButton nextButton = new JButton("Next");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton helpButton = new JButton("Help");
    private final JBCardLayout cardLayout = new JBCardLayout();
    protected final JPanel myContentPanel = new JPanel(cardLayout);
    private final List<Component> addedComponents = new ArrayList<>();

    public AbstractWizard(String title, @Nullable Project project) {
        super(project, true);
        setTitle(title);
    }

    public void addStep(T step) {
        addStep(step, mySteps.size());
    }

    /** A StepAdapter's state changes update the buttons (Next may become possible). */
    public void addStep(T step, int index) {
        mySteps.add(index, step);
        if (step instanceof StepAdapter) {
            ((StepAdapter) step).registerStepListener(this::updateButtons);
        }
    }

    @Override
    protected void init() {
        super.init();
        updateStep();
    }

    @Override
    protected JComponent createCenterPanel() {
        return myContentPanel;
    }

    /** Back, Next, Cancel and Help, wired to this wizard's actions. */
    @Override
    protected JComponent createSouthPanel() {
        previousButton.addActionListener(e -> doPreviousAction());
        nextButton.addActionListener(e -> {
            if (isLastStep()) {
                // the last step is committed before the OK handling, which a wizard may override
                if (mySteps.isEmpty() || commitStepData(getCurrentStepObject(), true)) {
                    getOKAction().actionPerformed(new ActionEvent(nextButton, ActionEvent.ACTION_PERFORMED, "Finish"));
                }
            } else {
                doNextAction();
            }
        });
        cancelButton.addActionListener(e -> doCancelAction());
        helpButton.addActionListener(e -> helpAction());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(previousButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        if (getHelpID() != null) {
            buttons.add(helpButton);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.EAST);
        return south;
    }

    protected void helpAction() {
        doHelpAction();
    }

    @Nullable
    protected String getHelpID() {
        return null;
    }

    @Override
    protected String getHelpId() {
        return getHelpID();
    }

    protected JButton getNextButton() {
        return nextButton;
    }

    protected JButton getPreviousButton() {
        return previousButton;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    protected JButton getHelpButton() {
        return helpButton;
    }

    public int getCurrentStep() {
        return myCurrentStep;
    }

    public T getCurrentStepObject() {
        return mySteps.get(myCurrentStep);
    }

    public int getStepCount() {
        return mySteps.size();
    }

    private boolean isFirstStep() {
        return myCurrentStep == 0;
    }

    protected boolean isLastStep() {
        return myCurrentStep == mySteps.size() - 1;
    }

    protected int getNextStep(int step) {
        return Math.min(step + 1, mySteps.size() - 1);
    }

    protected int getNextStep() {
        return getNextStep(myCurrentStep);
    }

    protected int getPreviousStep(int step) {
        return Math.max(step - 1, 0);
    }

    protected boolean canGoNext() {
        return true;
    }

    protected void doNextAction() {
        if (isLastStep()) {
            if (commitStepData(getCurrentStepObject(), true)) {
                doOKAction();
            }
            return;
        }
        if (!commitStepData(getCurrentStepObject(), false)) {
            return;
        }
        myCurrentStep = getNextStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.FORWARD);
    }

    protected void doPreviousAction() {
        if (!commitStepData(getCurrentStepObject(), false)) {
            return;
        }
        myCurrentStep = getPreviousStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.BACKWARD);
    }

    private boolean commitStepData(T step, boolean finishChosen) {
        try {
            step._commit(finishChosen);
            return true;
        } catch (CommitStepCancelledException e) {
            return false;
        } catch (CommitStepException e) {
            // The message goes to the dialog's error text in this stub, unlike IntelliJ, which
            // shows it in a separate error dialog.
            if (e.getMessage() != null) {
                setErrorText(e.getMessage());
            }
            return false;
        }
    }

    protected void updateStep() {
        updateStep(JBCardLayout.SwipeDirection.AUTO);
    }

    /** Shows the current step's component and sets the buttons for its place. */
    protected void updateStep(JBCardLayout.SwipeDirection direction) {
        if (mySteps.isEmpty()) {
            return;
        }
        T step = getCurrentStepObject();
        step._init();
        JComponent component = step.getComponent();
        String card = "step" + myCurrentStep;
        if (component != null) {
            if (!addedComponents.contains(component)) {
                addedComponents.add(component);
                myContentPanel.add(component, "c" + addedComponents.indexOf(component));
            }
            card = "c" + addedComponents.indexOf(component);
        }
        cardLayout.swipe(myContentPanel, card, direction);
        setErrorText(null);
        updateButtons();
        JComponent focused = step.getPreferredFocusedComponent();
        if (focused != null) {
            focused.requestFocusInWindow();
        }
    }

    protected void updateButtons() {
        updateButtons(isLastStep(), canGoNext(), isFirstStep());
    }

    public void updateButtons(boolean lastStep, boolean canGoNext, boolean firstStep) {
        nextButton.setText(lastStep ? "Finish" : "Next");
        nextButton.setEnabled(canGoNext);
        previousButton.setEnabled(!firstStep);
    }
}
