// Stand-in for IntelliJ's com.intellij.openapi.ui.Messages (IDE platform, not in kotlin-compiler): the
// message, question and input boxes as Swing option panes. Without a display nothing is shown: the
// message is logged, and a question answers with the caller's default option, or else Cancel (No for
// a Yes / No question, null for an input).
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.PairFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Each dialog method ends in ask, tell or a JOptionPane input dialog; ask turns the position of
 * the chosen label into the returned index, and the typed wrappers map that index to the OK, YES,
 * NO and CANCEL constants, where OK and YES share the value 0. The Project arguments never reach a
 * dialog: each Project overload passes a null parent, unlike IntelliJ, whose dialogs take the
 * project's frame as their owner.
 */
public class Messages {
    private static final Logger LOG = Logger.getInstance(Messages.class);

    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    public static final String OK_BUTTON = "OK";
    public static final String YES_BUTTON = "Yes";
    public static final String NO_BUTTON = "No";
    public static final String CANCEL_BUTTON = "Cancel";

    public static String getOkButton() {
        return OK_BUTTON;
    }

    public static String getCancelButton() {
        return CANCEL_BUTTON;
    }

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static Icon getInformationIcon() {
        return UIManager.getIcon("OptionPane.informationIcon");
    }

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    /**
     * Asks with the given buttons (an '&' marks a mnemonic in IntelliJ's labels and is dropped here).
     * Returns the index of the chosen button, or -1 when the dialog was closed; without a display the
     * default option.
     */
    private static int ask(@Nullable Component parent, Object message, String title, String[] options,
                           int defaultOptionIndex, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; answered option " + defaultOptionIndex + ")");
            return defaultOptionIndex;
        }
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].replace("&", "");
        }
        Object initial = defaultOptionIndex >= 0 && defaultOptionIndex < labels.length ? labels[defaultOptionIndex] : null;
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, labels, initial);
    }

    private static void tell(@Nullable Component parent, String message, String title, int type, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, type, icon);
    }

    public static int showDialog(String message, String title, String[] options, int defaultOptionIndex,
                                 @Nullable Icon icon) {
        return ask(null, message, title, options, defaultOptionIndex, icon);
    }

    /**
     * focusedOptionIndex is ignored here, while IntelliJ puts keyboard focus on that button; only
     * the default option is preselected.
     */
    public static int showDialog(String message, String title, String[] options, int defaultOptionIndex,
                                 int focusedOptionIndex, @Nullable Icon icon,
                                 @Nullable DialogWrapper.DoNotAskOption doNotAskOption) {
        return showIdeaMessageDialog(null, message, title, options, defaultOptionIndex, icon, doNotAskOption);
    }

    public static int showDialog(@Nullable Project project, String message, String title, String[] options,
                                 int defaultOptionIndex, @Nullable Icon icon) {
        return ask(null, message, title, options, defaultOptionIndex, icon);
    }

    /**
     * moreInfo is appended below the message after a blank line rather than shown in an area of
     * its own, and focusedOptionIndex goes unused.
     */
    public static int showDialog(@Nullable Project project, String message, String title, @Nullable String moreInfo,
                                 String[] options, int defaultOptionIndex, int focusedOptionIndex, @Nullable Icon icon) {
        return ask(null, moreInfo == null ? message : message + "\n\n" + moreInfo, title, options, defaultOptionIndex, icon);
    }

    /** The question with a "do not ask again" box; the box's choice is handed to the option. */
    public static int showIdeaMessageDialog(@Nullable Project project, String message, String title, String[] options,
                                            int defaultOptionIndex, @Nullable Icon icon,
                                            @Nullable DialogWrapper.DoNotAskOption doNotAskOption) {
        if (doNotAskOption == null || !doNotAskOption.canBeHidden()) {
            return ask(null, message, title, options, defaultOptionIndex, icon);
        }
        JCheckBox checkBox = new JCheckBox(doNotAskOption.getDoNotShowMessage());
        int answer = ask(null, withCheckBox(message, checkBox), title, options, defaultOptionIndex, icon);
        if (answer != -1 || doNotAskOption.shouldSaveOptionsOnCancel()) {
            doNotAskOption.setToBeShown(!checkBox.isSelected(), answer);
        }
        return answer;
    }

    public static int showCheckboxMessageDialog(String message, String title, String[] options, String checkboxText,
                                                boolean checked, int defaultOptionIndex, int focusedOptionIndex,
                                                @Nullable Icon icon,
                                                @Nullable PairFunction<? super Integer, ? super JCheckBox, Integer> exitFunc) {
        JCheckBox checkBox = new JCheckBox(checkboxText, checked);
        int answer = ask(null, withCheckBox(message, checkBox), title, options, defaultOptionIndex, icon);
        return exitFunc != null ? exitFunc.fun(answer, checkBox) : answer;
    }

    private static JPanel withCheckBox(String message, JCheckBox checkBox) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(message), BorderLayout.CENTER);
        panel.add(checkBox, BorderLayout.SOUTH);
        return panel;
    }

    /** The index of the chosen value, as the IDE's answers it; -1 when the dialog is cancelled. */
    public static int showChooseDialog(String message, String title, String[] values, String initialValue,
                                       @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; answered " + initialValue + ")");
            return java.util.Arrays.asList(values).indexOf(initialValue);
        }
        Object chosen = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, values,
                initialValue);
        return chosen != null ? java.util.Arrays.asList(values).indexOf(chosen.toString()) : -1;
    }

    // --- OK / Cancel: OK or CANCEL

    public static int showOkCancelDialog(String message, String title, String okText, String cancelText,
                                         @Nullable Icon icon) {
        return showOkCancelDialog((Component) null, message, title, okText, cancelText, icon);
    }

    public static int showOkCancelDialog(@Nullable Project project, String message, String title, String okText,
                                         String cancelText, @Nullable Icon icon) {
        return showOkCancelDialog((Component) null, message, title, okText, cancelText, icon);
    }

    public static int showOkCancelDialog(@Nullable Component parent, String message, String title, String okText,
                                         String cancelText, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; answered Cancel)");
            return CANCEL;
        }
        return ask(parent, message, title, new String[]{okText, cancelText}, 0, icon) == 0 ? OK : CANCEL;
    }

    public static int showOkCancelDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        return showOkCancelDialog(project, message, title, OK_BUTTON, CANCEL_BUTTON, icon);
    }

    // --- Yes / No: YES or NO

    public static int showYesNoDialog(@Nullable Project project, String message, String title, String yesText,
                                      String noText, @Nullable Icon icon) {
        return showYesNoDialog((Component) null, message, title, yesText, noText, icon);
    }

    public static int showYesNoDialog(@Nullable Component parent, String message, String title, String yesText,
                                      String noText, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; answered No)");
            return NO;
        }
        return ask(parent, message, title, new String[]{yesText, noText}, 0, icon) == 0 ? YES : NO;
    }

    public static int showYesNoDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        return showYesNoDialog(project, message, title, YES_BUTTON, NO_BUTTON, icon);
    }

    public static int showYesNoDialog(@Nullable Component parent, String message, String title, @Nullable Icon icon) {
        return showYesNoDialog(parent, message, title, YES_BUTTON, NO_BUTTON, icon);
    }

    public static int showYesNoDialog(String message, String title, String yesText, String noText, @Nullable Icon icon) {
        return showYesNoDialog((Component) null, message, title, yesText, noText, icon);
    }

    public static int showYesNoDialog(String message, String title, @Nullable Icon icon) {
        return showYesNoDialog((Component) null, message, title, YES_BUTTON, NO_BUTTON, icon);
    }

    // --- Yes / No / Cancel: YES, NO or CANCEL

    public static int showYesNoCancelDialog(@Nullable Project project, String message, String title, String yesText,
                                            String noText, String cancelText, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; answered Cancel)");
            return CANCEL;
        }
        int answer = ask(null, message, title, new String[]{yesText, noText, cancelText}, 0, icon);
        return answer == 0 ? YES : answer == 1 ? NO : CANCEL;
    }

    public static int showYesNoCancelDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        return showYesNoCancelDialog(project, message, title, YES_BUTTON, NO_BUTTON, CANCEL_BUTTON, icon);
    }

    public static int showYesNoCancelDialog(String message, String title, @Nullable Icon icon) {
        return showYesNoCancelDialog(null, message, title, YES_BUTTON, NO_BUTTON, CANCEL_BUTTON, icon);
    }

    // --- Plain messages

    public static void showMessageDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        tell(null, message, title, JOptionPane.PLAIN_MESSAGE, icon);
    }

    public static void showMessageDialog(String message, String title, @Nullable Icon icon) {
        tell(null, message, title, JOptionPane.PLAIN_MESSAGE, icon);
    }

    public static void showMessageDialog(@Nullable Component parent, String message, String title, @Nullable Icon icon) {
        tell(parent, message, title, JOptionPane.PLAIN_MESSAGE, icon);
    }

    public static void showErrorDialog(@Nullable Project project, String message, String title) {
        tell(null, message, title, JOptionPane.ERROR_MESSAGE, null);
    }

    public static void showErrorDialog(@Nullable Component parent, String message, String title) {
        tell(parent, message, title, JOptionPane.ERROR_MESSAGE, null);
    }

    public static void showErrorDialog(@Nullable Component parent, String message) {
        tell(parent, message, "Error", JOptionPane.ERROR_MESSAGE, null);
    }

    public static void showErrorDialog(String message, String title) {
        tell(null, message, title, JOptionPane.ERROR_MESSAGE, null);
    }

    public static void showWarningDialog(@Nullable Project project, String message, String title) {
        tell(null, message, title, JOptionPane.WARNING_MESSAGE, null);
    }

    public static void showWarningDialog(@Nullable Component parent, String message, String title) {
        tell(parent, message, title, JOptionPane.WARNING_MESSAGE, null);
    }

    public static void showWarningDialog(String message, String title) {
        tell(null, message, title, JOptionPane.WARNING_MESSAGE, null);
    }

    public static void showInfoMessage(@Nullable Project project, String message, String title) {
        tell(null, message, title, JOptionPane.INFORMATION_MESSAGE, null);
    }

    public static void showInfoMessage(@Nullable Component parent, String message, String title) {
        tell(parent, message, title, JOptionPane.INFORMATION_MESSAGE, null);
    }

    public static void showInfoMessage(String message, String title) {
        tell(null, message, title, JOptionPane.INFORMATION_MESSAGE, null);
    }

    // --- Input

    /**
     * Asks for a line of text until the validator accepts it (checkInput and canClose); null when
     * cancelled.
     */
    @Nullable
    public static String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon,
                                         @Nullable String initialValue, @Nullable InputValidator validator) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info(title + ": " + message + " (no display; no input)");
            return null;
        }
        String prompt = message;
        String value = initialValue;
        // Unlike IntelliJ, which keeps its dialog open and disables OK while checkInput fails,
        // this opens a new option pane after each rejected entry, prefilled with the rejected text
        // and with the validator's error text under the message.
        while (true) {
            Object answer = JOptionPane.showInputDialog(null, prompt, title, JOptionPane.QUESTION_MESSAGE, icon, null, value);
            if (answer == null) {
                return null;
            }
            value = answer.toString();
            if (validator == null || validator.checkInput(value) && validator.canClose(value)) {
                return value;
            }
            String error = validator instanceof InputValidatorEx ? ((InputValidatorEx) validator).getErrorText(value) : null;
            prompt = error != null ? message + "\n" + error : message;
        }
    }

    @Nullable
    public static String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        return showInputDialog(project, message, title, icon, null, null);
    }

    @Nullable
    public static String showInputDialog(String message, String title, @Nullable Icon icon) {
        return showInputDialog(null, message, title, icon, null, null);
    }

    /**
     * Whether messages show as sheets of the parent window: only on a Mac with a display (the host's
     * Mac sheets are JBMacMessages' option panes).
     */
    public static boolean canShowMacSheetPanel() {
        return System.getProperty("os.name", "").startsWith("Mac") && !GraphicsEnvironment.isHeadless();
    }
}
