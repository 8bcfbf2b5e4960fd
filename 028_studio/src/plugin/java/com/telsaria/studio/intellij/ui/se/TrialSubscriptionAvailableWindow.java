/*
 * Shows a modal dialog stating the trial subscription's expiration date, offering OK and cancel
 * buttons whose result the caller reads through showAndGet(). When the dialog is a startup
 * suggestion it also gets a do-not-ask checkbox, and that choice is written to the application
 * config flag that gates later suggestions.
 */
package com.telsaria.studio.intellij.ui.se;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

public class TrialSubscriptionAvailableWindow extends CubaDialogWrapper {
  private JPanel contentPanel = new JPanel(new BorderLayout());

  public TrialSubscriptionAvailableWindow(Date expirationDate, @Nullable Project project,
                                          boolean showSuggestionUponStart) {
    super(project);

    // The date is printed as four-digit year, month and day joined by hyphens, in the JVM's
    // default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    contentPanel.add(new JBLabel(message("TSA.message", dateFormat.format(expirationDate)), JBLabel.LEFT), BorderLayout.CENTER);

    // The checkbox only appears for startup suggestions; explicitly requested dialogs never offer
    // it.
    if (showSuggestionUponStart) {
      setDoNotAskOption(new DialogWrapper.DoNotAskOption.Adapter() {
        @Override
        public void rememberChoice(boolean isSelected, int exitCode) {
          // Ticking the box stores false, which makes the caller skip later startup suggestions.
          PluginApplicationConfigState.getInstance().suggestTrialSubscription = !isSelected;
        }

        @Override
        public boolean shouldSaveOptionsOnCancel() {
          // Returning true keeps the checkbox choice even when the user closes with cancel.
          return true;
        }

        @NotNull
        @Override
        public String getDoNotShowMessage() {
          return message("TSA.doNotAsk");
        }
      });
    }

    // The do-not-ask option and content panel are prepared before init(), which builds the dialog
    // from them.
    init();
    setTitle(message("TSA.caption"));
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return contentPanel;
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    return new Action[] {
        new CustomOkAction(message("TSA.ok")),
        new CustomCancelAction(message("TSA.cancel"))
    };
  }
}
