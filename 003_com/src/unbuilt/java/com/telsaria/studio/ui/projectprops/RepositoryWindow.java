/*
 * An editor window for one repository's URL, login and password. setRepository binds a Repository
 * bean to a buffered form, and commit checks the entered values before saving. Two built-in URLs
 * are refused outright. A remote URL with a missing login or password needs the user's
 * confirmation. The URL must parse, and then the form is committed, the window closes and the
 * optional close callback runs.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPasswordField;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryWindow extends AbstractEditor {

    private Logger log = LoggerFactory.getLogger(RepositoryWindow.class);

    private Runnable closeCallback;
    private Messages messages;

    private StudioForm form;
    private Label descriptionLabel;

    public RepositoryWindow(App app, Messages messages) {
        // The window caption comes from the RepositoryWindow.repo message.
        super(app, messages.getMessage("RepositoryWindow.repo"));

        this.messages = messages;

        setWidth("600px");
        // The window is a fixed 600 pixels wide and not resizable, and its height follows the
        // content.
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout mainLayout) {
        descriptionLabel = new Label();
        descriptionLabel.setVisible(false);
        // The description label is added first so it sits above the form. It stays hidden until
        // setDescription is given non-blank text.
        contentLayout.addComponent(descriptionLabel);

        contentLayout.setHeightUndefined();

        form = new StudioForm();
        // With buffering, edits reach the Repository only when form.commit succeeds; closing
        // without saving leaves it unchanged.
        form.setBuffered(true);
        form.getContainer().setMargin(false);
        form.setHeight("100px");
        contentLayout.addComponent(form);
        // An expand ratio of 1 gives the form whatever height is left in the content layout.
        contentLayout.setExpandRatio(form, 1f);

        // The base setup runs after the label and form are added, so anything it adds to the
        // layout follows them.
        super.initContentLayout(contentLayout, mainLayout);
    }

    public void setDescription(String description) {
        descriptionLabel.setValue(description);
        // A null or blank description hides the label again.
        descriptionLabel.setVisible(StringUtils.isNotBlank(description));
    }

    public void setRepository(@Nonnull Repository repository) {

        BeanItem<Repository> item = new BeanItem<>(repository);
        // initContentLayout must have run before this, because the form is created there.
        form.setItemDataSource(item);

        // The property ids url, user and password must match the Repository bean's properties, and
        // setFieldEnabled uses the same ids.
        TextField urlField = form.buildAndBind(messages.getMessage("RepositoryWindow.url"), "url", TextField.class);
        // Login and URL values are trimmed as they change. The password is left as typed.
        urlField.addValueChangeListener(new TrimValueChangeListener());
        // The URL is required, so an empty URL fails when the form is committed.
        FormHelper.makeRequired(urlField);
        form.addField(urlField);

        TextField loginField = form.buildAndBind(messages.getMessage("RepositoryWindow.login"), "user", TextField.class);
        loginField.addValueChangeListener(new TrimValueChangeListener());
        form.addField(loginField);

        StudioPasswordField passwordField = form.buildAndBind(messages.getMessage("RepositoryWindow.password"), "password", StudioPasswordField.class);
        form.addField(passwordField);
    }

    public void setFieldEnabled(String field, boolean enabled) {
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        // A field id with no bound field is ignored, for example when setRepository has not run
        // yet.
        Field f = fieldGroup.getField(field);
        if (f != null) {
            f.setEnabled(enabled);
        }
    }

    @Nonnull
    public Repository getRepository() {
        Item item = form.getItemDataSource();
        // Throws instead of returning null, keeping @Nonnull, when the form has no bean or holds
        // something other than a Repository.
        if (item != null && item instanceof BeanItem) {
            Object o = ((BeanItem) item).getBean();
            if (o instanceof Repository) {
                return (Repository) o;
            } else {
                throw new IllegalStateException("Incorrect item type for repository fieldGroup");
            }
        }
        throw new IllegalStateException("Incorrect item datasource for repository fieldGroup");
    }

    @Override
    protected void commit() {
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        // Values are read from the fields, not the bean, because with buffering the bean still
        // holds the old values until the form commits.
        String url = (String) fieldGroup.getField("url").getValue();
        String user = (String) fieldGroup.getField("user").getValue();
        String password = (String) fieldGroup.getField("password").getValue();

        // These two URLs are refused with a warning, and the window stays open.
        if ("https://repo.example/content/groups/work".equals(url)
                || "https://dl.bintray.com/example/main".equals(url)) {
            app.showWarningMessage(messages.format("RepositoryWindow.useSystemRepositoryUrl", new Object[]{url}));
            return;
        }

        if (!"https://dl.bintray.com/example/main".equals(url) && !StringUtils.startsWith(url, "file:///")
                && (StringUtils.isBlank(user) || StringUtils.isBlank(password))) {
            app.showConfirmDialog(messages.getMessage("RepositoryWindow.userOrPasswordAreEmpty"),
                    proceed -> {
                        if (proceed) {
                            // If the user declines, nothing is saved and the window stays open.
                            saveRepository(url);
                        }
                    });
        } else {
            saveRepository(url);
        }
    }

    private void saveRepository(String url) {
        try {
            // A URL that cannot be parsed, such as host/repo with no scheme, makes the constructor
            // throw, so the user sees a warning and the window stays open.
            new URL(url);// 为了校验url的有效性
        } catch (MalformedURLException e) {
            app.showWarningMessage(messages.getMessage("RepositoryWindow.invalidRepoUrl"));
            return;
        }

        // If the form commit fails, for example because the required URL is empty, the window
        // stays open and the callback does not run.
        if (!form.commit(app)) {
            return;
        }
        close();

        // The callback runs only after a successful save and close. A null callback is allowed.
        if (closeCallback != null) {
            closeCallback.run();
        }
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }
}
