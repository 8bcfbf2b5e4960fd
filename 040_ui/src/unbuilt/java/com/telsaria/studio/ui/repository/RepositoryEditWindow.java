/*
 * Fixed-width dialog for editing a repository's URL, login and password through a buffered form
 * bound to a Repository bean. initContentLayout creates the description label and the form, so
 * setDescription, bindRepository and the other form methods work only after it has run. On commit
 * the window reads the unsaved field values and asks for confirmation when credentials are blank.
 * It then checks the URL's syntax and tries to download a metadata file from the repository with
 * those credentials. Only when that succeeds is the form committed, the window closed and onSaved
 * run; every failure leaves the window open.
 */
package com.telsaria.studio.ui.repository;

import com.google.common.io.CharStreams;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ReadOnlyTarget;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPasswordField;
import com.telsaria.studio.ui.listener.FieldChangeListener;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryEditWindow extends AbstractEditWindow {
    private Logger log = LoggerFactory.getLogger(RepositoryEditWindow.class);

    private Runnable onSaved;

    private Messages messages;

    /**
     * Created in initContentLayout and null until then.
     */
    private StudioForm form;
    private Label descriptionLabel;

    public RepositoryEditWindow(App app, Messages messages) {
        super(app, messages.getMessage("RepositoryWindow.repo"));

        this.messages = messages;

        setWidth("600px");
        setHeightUndefined();

        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttons) {
        descriptionLabel = new Label();
        descriptionLabel.setVisible(false);
        content.addComponent(descriptionLabel);

        content.setHeightUndefined();

        // form layout
        form = new StudioForm();
        form.getContainer().setMargin(false);
        form.setHeight("100px");
        content.addComponent(form);
        content.setExpandRatio(form, 1);

        super.initContentLayout(content, buttons);
    }

    /**
     * A null or blank description hides the label, so no empty gap is left above the form.
     */
    public void setDescription(String description) {
        descriptionLabel.setValue(description);
        descriptionLabel.setVisible(StringUtils.isNotBlank(description));
    }

    public void bindRepository(@Nonnull Repository repository) {
        BeanItem fieldDatasource = new BeanItem<>(repository);
        form.setItemDataSource(fieldDatasource);
        // With buffering on, typed values stay in the fields until form.commit, so the bean keeps
        // its old url, user and password until a successful save; commit therefore reads the
        // fields, not the bean.
        form.setBuffered(true);

        // The property ids url, user and password are the keys that setFieldEnabled and commit use
        // to look these fields up.
        TextField urlField = form.buildAndBind(messages.getMessage("RepositoryWindow.url"), "url", TextField.class);
        urlField.addValueChangeListener(new FieldChangeListener());
        FormHelper.makeRequired((Field) urlField);
        form.addField(urlField);

        TextField loginField = form.buildAndBind(messages.getMessage("RepositoryWindow.login"), "user", TextField.class);
        loginField.addValueChangeListener(new FieldChangeListener());
        form.addField(loginField);

        final StudioPasswordField passField = form.buildAndBind(messages.getMessage("RepositoryWindow.password"), "password", StudioPasswordField.class);
        form.addField(passField);
    }

    /**
     * key is a bound property id such as url, user or password; a key with no bound field is
     * ignored.
     */
    public void setFieldEnabled(String key, boolean enabled) {
        com.vaadin.ui.Field field = form.getFieldGroup().getField(key);
        if (field != null)
            field.setEnabled(enabled);
    }

    /**
     * Returns the bean passed to bindRepository. Before binding, or when the data source is of
     * another kind, it throws IllegalStateException instead of returning null.
     */
    @Nonnull
    public Repository getRepository() {
        Item item = form.getItemDataSource();
        if (item != null && item instanceof BeanItem) {
            Object bean = ((BeanItem) item).getBean();
            if (!(bean instanceof Repository))
                throw new IllegalStateException("Incorrect item type for repository fieldGroup");
            return (Repository) bean;
        }

        throw new IllegalStateException("Incorrect item datasource for repository fieldGroup");
    }

    @Override
    protected void commit() {
        StudioFieldGroup fieldGroup = form.getFieldGroup();

        String url = (String) fieldGroup.getField("url").getValue();
        String login = (String) fieldGroup.getField("user").getValue();
        String password = (String) fieldGroup.getField("password").getValue();
        // A blank login or password triggers a confirmation for every URL except one fixed
        // address, which is saved without asking. Declining leaves the window open with nothing
        // saved.
        if (!"https://dl.bintray.com/cuba-platform/main".equals(url)
                && (StringUtils.isBlank(login) || StringUtils.isBlank(password))) {
            app.showConfirmDialog(messages.getMessage("RepositoryWindow.userOrPasswordAreEmpty"), result -> {
                if (result) {
                    saveRepository(url, login, password);
                }
            });
        } else {
            saveRepository(url, login, password);
        }
    }

    private void saveRepository(String url, String login, String password) {
        try {
            // Only the URL's syntax is checked here. A string without a known protocol, such as
            // host/repo, is rejected with a notification and the window stays open.
            new URL(url);
        } catch (MalformedURLException e) {
            app.showNotification(messages.getMessage("RepositoryWindow.invalidRepoUrl"));
            return;
        }

        if (checkRepositoryAccess(url, login, password)) {
            // The form is committed only after the access check passes. If the commit itself
            // fails, the window stays open and onSaved is not run.
            if (!form.commit(app)) return;
            close();

            if (onSaved != null)
                onSaved.run();
        }
    }

    private boolean checkRepositoryAccess(String repositoryUrl, String login, String password) {
        // For a read-only target no network check is made, and the repository counts as reachable.
        if (app.getBean(ReadOnlyTarget.class).isReadOnly())
            return true;

        log.info("Checking access to repository " + repositoryUrl + " for user " + login);

        URLConnection connection = null;
        try {
            // The trailing slash makes the metadata path append as a child: a URL ending in /repo
            // becomes /repo/ before the fixed relative path is added.
            if (!repositoryUrl.endsWith("/")) {
                repositoryUrl += "/";
            }
            connection = new URL(repositoryUrl + "com/telsaria/cuba/cuba-global/maven-metadata.xml").openConnection();
            // Scoped to this connection, so these credentials answer only its authentication
            // challenges.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setAuthenticator(new RepositoryAuthenticator(this, login, password));
            }
            // Connecting and reading each give up after 15 seconds (15000 ms), raising an
            // IOException that lands in the error branch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // Reading the whole body is the access test. For HTTP, a 4xx or 5xx status makes
            // getInputStream throw, so a rejected login or a missing file fails here.
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                String response = CharStreams.toString(reader);
                // Only the first 500 characters, ellipsis included, are logged.
                log.debug("Repository response:\n" + StringUtils.abbreviate(response, 500));
            }

            return true;
        } catch (IOException e) {
            log.error("Repository access error", e);
            StringBuilder sb = new StringBuilder("Cannot get information about platform versions.");
            // The status code and message are appended when they can still be read. A second
            // failure while fetching them is swallowed, so the original error is still shown.
            if (connection instanceof HttpURLConnection) {
                try {
                    sb.append("\nCode: ").append(((HttpURLConnection) connection).getResponseCode())
                            .append(", Message: ").append(((HttpURLConnection) connection).getResponseMessage());
                } catch (IOException ignored) {
                }
            }
            sb.append("\n")
                    .append(e.toString());

            app.showError("Repository access error", sb.toString());

            return false;
        }
    }

    /**
     * Runs after a successful save and close; when it is null, nothing runs.
     */
    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }
}
