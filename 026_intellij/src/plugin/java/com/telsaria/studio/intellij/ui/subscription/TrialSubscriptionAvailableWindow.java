/*
 * Builds a dialog that offers a trial subscription, showing a copyable message with an optional
 * expiration date and, on request, a do-not-ask checkbox. The constructor fills the center panel
 * and sets the option before calling init, since init is where the dialog wrapper asks for the
 * center panel and actions. The two buttons carry bundle texts in place of the default OK and
 * Cancel labels.
 */
package com.telsaria.studio.intellij.ui.subscription;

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

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

public class TrialSubscriptionAvailableWindow extends CubaDialogWrapper {

    private final JPanel centerPanel = new JPanel(new BorderLayout());

    public TrialSubscriptionAvailableWindow(@Nullable Date expirationDate, @Nullable Project project,
                                            boolean doNotAskOption) {
        super(project);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // A null date leaves the inserted argument empty; otherwise it reads " on " followed by
        // the date as year-month-day.
        String formattedDate = "";
        if (expirationDate != null) {
            formattedDate = " on " + dateFormat.format(expirationDate);
        }

        JBLabel label = new JBLabel(
                message("TSA.message", formattedDate), SwingConstants.LEFT);
        label.setCopyable(true);
        centerPanel.add(label, BorderLayout.CENTER);

        if (doNotAskOption) {
            this.setDoNotAskOption(new TrialSubscriptionDoNotAskOption(this));
        }


        this.init();
        this.setTitle(message("TSA.caption"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return new Action[]{
                new CustomOkAction(message("TSA.ok")),
                new CustomCancelAction(message("TSA.cancel"))
        };
    }
}
