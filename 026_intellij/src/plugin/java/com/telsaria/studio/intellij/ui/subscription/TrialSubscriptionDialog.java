/*
 * Shows a dialog saying a trial subscription is available, optionally naming a date, with
 * relabelled OK and Cancel buttons and an optional do-not-ask checkbox. The constructor builds the
 * message panel and attaches the checkbox option, then calls init(), which asks createCenterPanel
 * and createActions for the dialog's content.
 */
package com.telsaria.studio.intellij.ui.subscription;

import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrialSubscriptionDialog extends CubaDialogWrapper {

    private final JPanel panel;

    public TrialSubscriptionDialog(@Nullable Date date, @Nullable Project project, boolean showDoNotAskOption) {
        super(project);

        panel = new JPanel(new BorderLayout());

        // Formats the date as a four-digit year, month and day joined by hyphens, in the default
        // time zone.
        SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd");

        String onDateWording;
        // With a null date the wording is empty, so the message has no date clause.
        if (date != null)
            onDateWording = " on " + sdt.format(date);
        else
            onDateWording = "";

        JBLabel trialSubscriptionAvailableLabel = new JBLabel(UtilResourceBundle.message("TSA.message", onDateWording),
                SwingConstants.LEFT);
        // Lets the user select and copy the message text.
        trialSubscriptionAvailableLabel.setCopyable(true);

        panel.add(trialSubscriptionAvailableLabel, BorderLayout.CENTER);

        if (showDoNotAskOption)
            setDoNotAskOption(new TrialDoNotAskOption(this));

        // Must come after the panel field and the do-not-ask option are set, because init() builds
        // the dialog from them.
        init();

        setTitle(UtilResourceBundle.message("TSA.caption"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return panel;
    }

    @Override
    protected @NotNull Action[] createActions() {
        // Replaces the default buttons with ones whose labels come from the resource bundle.
        return new Action[]{
                new CustomOkAction(UtilResourceBundle.message("TSA.ok")),
                new CustomCancelAction(UtilResourceBundle.message("TSA.cancel"))
        };
    }

}
