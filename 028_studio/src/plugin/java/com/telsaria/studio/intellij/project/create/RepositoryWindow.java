/*
 * Modal dialog that edits one repository's URL, login and password, then checks whether the
 * address is a platform repository before closing with OK. The dialog works on its own copy of the
 * given repository, and doOKAction stores the trimmed values into that copy. After a cancellable
 * modal check it swaps the copy between Repository and CubaRepository to match the result, and
 * getRepository returns that final object. Missing credentials on most URLs raise a separate
 * confirmation dialog first.
 */
package com.telsaria.studio.intellij.project.create;

import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task.Modal;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryWindow extends CubaDialogWrapper {
    /**
     * Replaced rather than edited when the repository check changes its kind, so callers must read
     * it through getRepository after the dialog closes.
     */
    Repository repository;

    private JTextField urlField;
    private JTextField loginField;
    private JPasswordField passwordField;

    public RepositoryWindow() {
        this(new Repository("", "", ""));
    }

    public RepositoryWindow(Repository repository) {
        super(true);
        // The dialog keeps its own new Repository built from the argument, so the setters in
        // doOKAction act on that object and not on the one the caller passed in.
        this.repository = new Repository(repository);
        setTitle(PmResourceBundle.message("RepositoryWindow.repo"));
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel personalPanel = new JBPanel(new GridBagLayout());
        personalPanel.setPreferredSize(new Dimension(500, -1));

        // Column 0 holds the three labels, one per row. Column 1 holds the fields: URL and login
        // span two columns, while the password spans one so the checkbox fits in column 2 of the
        // same row.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, JBUI.insets(2), 0, 0);
        personalPanel.add(new JBLabel(PmResourceBundle.message("RepositoryWindow.url")), constraints);
        final JBLabel userLabel = new JBLabel(PmResourceBundle.message("RepositoryWindow.login"));
        constraints.gridy++;
        personalPanel.add(userLabel, constraints);
        final JBLabel passwordLabel = new JBLabel(PmResourceBundle.message("RepositoryWindow.password"));
        constraints.gridy++;
        personalPanel.add(passwordLabel, constraints);

        constraints.gridx++;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        urlField = new JBTextField(repository.getUrl());
        personalPanel.add(urlField, constraints);

        loginField = new JBTextField(repository.getUser());
        constraints.gridy++;
        personalPanel.add(loginField, constraints);
        passwordField = new JPasswordField(repository.getPassword());
        constraints.gridy++;
        constraints.gridwidth = 1;
        personalPanel.add(passwordField, constraints);

        final JCheckBox showPasswordCheckbox = new JCheckBox("Show password");
        showPasswordCheckbox.addItemListener(
                event -> passwordField.setEchoChar(showPasswordCheckbox.isSelected() ? (char) 0 : (char) 8226));
        constraints.gridx++;
        constraints.weightx = 0;
        personalPanel.add(showPasswordCheckbox, constraints);
        return personalPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String url = urlField.getText();
        if (StringUtils.isBlank(url)) {
            return new ValidationInfo(PmResourceBundle.message("RepositoryWindow.emptyRepoUrl"), urlField);
        }
        try {
            // The URL constructor is used only for its parse check, and a MalformedURLException
            // marks the field invalid.
            new URL(url);
        } catch (MalformedURLException e) {
            return new ValidationInfo(PmResourceBundle.message("RepositoryWindow.invalidRepoUrl"), urlField);
        }
        return null;
    }

    @Override
    protected void doOKAction() {
        // Returns early when the OK action is disabled, for example while validation is failing.
        if (!getOKAction().isEnabled()) {
            return;
        }
        String url = urlField.getText();
        String login = loginField.getText();
        String password = String.valueOf(passwordField.getPassword());

        if (!"https://dl.bintray.com/cuba-platform/main".equals(url)
            && !StringUtils.startsWith(url, "file:///")
            && (StringUtils.isBlank(login) || StringUtils.isBlank(password)) ) {
            final ConfirmationDialog dialog = new ConfirmationDialog();
            if (!dialog.showAndGet()) {
                return;
            }
        }

        // The values are trimmed only here, after the blank checks, which already treat
        // whitespace-only input as blank.
        repository.setUrl(url.trim());
        repository.setUser(login.trim());
        repository.setPassword(password.trim());

        final AtomicReference<Boolean> checkCuba = new AtomicReference<>();

        // Runs the repository check as a cancellable modal task, with the result passed back
        // through the atomic reference. Cancelling stores false, so the repository is then treated
        // as an ordinary one.
        ProgressManager.getInstance().run(new Modal(project, PmResourceBundle.message("RepositoryWindow.checkingRepository.title"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                checkCuba.set(BaseProjectsRepo.getInstance().isCubaRepository(project, repository, false));
            }

            @Override
            public void onCancel() {
                checkCuba.set(false);
            }
        });

        final Boolean isCubaRepository = checkCuba.get();
        // Rebuilds the object as the matching type: a positive check on a plain Repository yields
        // a CubaRepository, and a negative check on a CubaRepository yields a plain Repository;
        // otherwise the object is kept.
        if (isCubaRepository && !(repository instanceof CubaRepository)) {
            repository = new CubaRepository(repository);
        } else if (!isCubaRepository && repository instanceof CubaRepository) {
            repository = new Repository(repository);
        }

        close(OK_EXIT_CODE);
    }

    public Repository getRepository() {
        return repository;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return urlField;
    }

    /**
     * Holds only a message label; showAndGet in doOKAction is true only when the user presses the
     * renamed OK button.
     */
    private static class ConfirmationDialog extends CubaDialogWrapper {
        ConfirmationDialog() {
            super(false);
            setTitle(AppResourceBundle.message("ConfirmDialog.title"));
            init();
            setOKButtonText("Continue");
        }

        @Override
        protected JComponent createCenterPanel() {
            return new JBLabel(PmResourceBundle.message("RepositoryWindow.userOrPasswordAreEmpty"));
        }
    }
}
