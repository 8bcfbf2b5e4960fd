/*
 * Builds a dialog telling the user a trial subscription is available until a given date, with
 * custom OK and Cancel buttons and, when asked for, a don't-ask checkbox. The constructor
 * assembles contentPanel before init(), which then pulls it back through createCenterPanel and the
 * button set through createActions.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

public class TrialSubscriptionAvailableWindow extends CubaDialogWrapper {

    private JPanel contentPanel;

    public TrialSubscriptionAvailableWindow(Date dueDate, @Nullable Project project, boolean doNotAskEnabled) {
        super(project);
        contentPanel = new JPanel(new BorderLayout());
        // The due date is rendered as year-month-day, using the default locale and time zone of
        // the running JVM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        JBLabel messageLabel = new JBLabel(message("TSA.message", sdf.format(dueDate)), JLabel.LEFT);
        messageLabel.setCopyable(true);
        contentPanel.add(messageLabel, BorderLayout.CENTER);
        if (doNotAskEnabled) {
            // Set before init() so the dialog builds the checkbox together with its other bottom
            // controls.
            setDoNotAskOption(new TrialDoNotAskOption(this));
        }
        init();
        setTitle(message("TSA.caption"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return contentPanel;
    }

    @Override
    protected @NotNull Action[] createActions() {
        return new Action[]{
                new CustomOkAction(message("TSA.ok")),
                new CustomCancelAction(message("TSA.cancel"))
        };
    }

}
