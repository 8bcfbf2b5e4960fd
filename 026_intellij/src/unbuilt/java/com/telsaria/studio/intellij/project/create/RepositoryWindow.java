/*
 * Modal dialog for entering or editing a repository's URL, login and password. The constructor
 * works on a new Repository built from the argument, or on an empty one for null, and
 * createCenterPanel fills the fields from it. On OK, doValidate has already required a well-formed
 * URL. doOKAction may ask before saving without credentials, writes the trimmed values back, then
 * checks the repository in a progress task and swaps in a CubaRepository when it is recognised.
 * showAndGetRepository returns that object, or null when the dialog is cancelled.
 */
package com.telsaria.studio.intellij.project.create;

import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryWindow extends CubaDialogWrapper {

    private JBTextField urlField;

    private JBTextField loginField;

    private JPasswordField passwordField;

    Repository repository;

    /**
     * @param repository Null means new repository.
     */
    public RepositoryWindow(@Nullable Project project, @Nullable Repository repository) {
        super(project);

        // The dialog edits its own Repository object rather than the one passed in. The caller
        // receives the result only through showAndGetRepository.
        this.repository = repository == null ? new Repository("", "", "") : new Repository(repository);

        setTitle(PmResourceBundle.message("RepositoryWindow.repo"));

        // init builds the dialog content by calling createCenterPanel, so repository must be
        // assigned before this call.
        init();
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new GridBagLayout());
        panel.setPreferredSize(new Dimension(500, -1));

        // Column 0 holds the three labels, in rows 0 to 2.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, JBUI.insets(2), 0, 0);
        panel.add(new JBLabel(PmResourceBundle.message("RepositoryWindow.url")), constraints);

        JBLabel loginLabel = new JBLabel(PmResourceBundle.message("RepositoryWindow.login"));
        constraints.gridy++;
        panel.add(loginLabel, constraints);

        JBLabel passwordLabel = new JBLabel(PmResourceBundle.message("RepositoryWindow.password"));
        constraints.gridy++;
        panel.add(passwordLabel, constraints);

        // Column 1 holds the inputs. The URL and login fields span two columns, while the password
        // field spans one, leaving column 2 of its row for the checkbox.
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        urlField = new JBTextField(repository.getUrl());
        panel.add(urlField, constraints);

        loginField = new JBTextField(repository.getUser());
        constraints.gridy++;
        panel.add(loginField, constraints);

        passwordField = new JPasswordField(repository.getPassword());
        constraints.gridy++;
        constraints.gridwidth = 1;
        panel.add(passwordField, constraints);

        JBCheckBox checkBox = new JBCheckBox("Show password");
        checkBox.addItemListener(event -> {
            // An echo character of 0 makes the password field show its text; otherwise each
            // character is shown as a bullet.
            passwordField.setEchoChar(checkBox.isSelected() ? (char) 0 : '•');
        });
        constraints.gridx++;
        constraints.weightx = 0.0;
        panel.add(checkBox, constraints);
        return panel;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return urlField;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        String url = urlField.getText();
        // Blank means empty or whitespace only, so "  " is rejected here before any URL parsing.
        if (StringUtils.isBlank(url)) {
            return new ValidationInfo(PmResourceBundle.message("RepositoryWindow.emptyRepoUrl"), urlField);
        }
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return new ValidationInfo(PmResourceBundle.message("RepositoryWindow.invalidRepoUrl"), urlField);
        }
        // Returning null tells the dialog the input is valid.
        return null;
    }

    @Override
    protected void doOKAction() {
        // Returns without closing while validation keeps the OK action disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }

        String url = urlField.getText();
        String user = loginField.getText();
        String password = String.valueOf(passwordField.getPassword());

        if (!"https://repo.example/main".equals(url)
                && !StringUtils.startsWith(url, "file:///")
                && (StringUtils.isBlank(user) || StringUtils.isBlank(password))) {
            final int res = Messages.showYesNoCancelDialog(PmResourceBundle.message("RepositoryWindow.userOrPasswordAreEmpty"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    Messages.getQuestionIcon());
            // Only Yes continues with the save. No and Cancel keep the dialog open.
            if (Messages.YES != res) {
                return;
            }
        }

        // The values are stored trimmed and before the check below, so they remain in repository
        // even if that check fails.
        repository.setUrl(url.trim());
        repository.setUser(user.trim());
        repository.setPassword(password.trim());

        boolean isCubaRepo;
        try {
            // Runs the check under a progress dialog that cannot be cancelled, as the false
            // argument sets, with the repository URL as the progress text.
            isCubaRepo = ProgressManager.getInstance().run(new Task.WithResult<Boolean, Exception>(project,
                    AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"), false) {
                @Override
                protected Boolean compute(@NotNull ProgressIndicator indicator) {
                    indicator.setText(repository.getUrl());
                    return BaseProjectsRepo.getInstance().isCubaRepository(project, repository, project != null);
                }
            });
            if (isCubaRepo) {
                // The checked repository is replaced by a CubaRepository built from it, and that
                // is what showAndGetRepository returns.
                repository = new CubaRepository(repository);
            }
        } catch (Exception e) {
            // On any failure the error message is shown and the dialog stays open.
            Messages.showErrorDialog(e.getMessage(), CommonBundle.getErrorTitle());
            return;
        }

        close(OK_EXIT_CODE);
    }

    @Nullable
    public Repository showAndGetRepository() {
        return showAndGet() ? repository : null;
    }
}
