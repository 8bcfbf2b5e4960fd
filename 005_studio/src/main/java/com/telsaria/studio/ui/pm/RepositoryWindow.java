/*
 * A dialog for editing a single Repository's URL, login and password in a buffered form.
 * setRepository binds the bean and builds the fields, so it must run before setEnabledField,
 * getRepository or commit. Commit rejects two fixed system URLs and asks for confirmation when
 * credentials are incomplete. _commit then checks URL syntax, writes the form to the bean, closes
 * the window and runs the optional after-commit action.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPasswordField;
import com.telsaria.studio.ui.ed.TrimListener;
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

    private Messages msg;
    private StudioForm form;
    private Label descriptionLabel;
    private Runnable afterCommitAction;

    public RepositoryWindow(App app, Messages msg) {
        super(app, msg.get("RepositoryWindow.repo"));
        this.msg = msg;

        setWidth("600px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        descriptionLabel = new Label();
        // Stays hidden until setDescription receives non-blank text.
        descriptionLabel.setVisible(false);
        contentLayout.addComponent(descriptionLabel);

        contentLayout.setHeightUndefined();

        form = new StudioForm();
        // Buffered, so field edits reach the repository bean only when form.commit runs in
        // _commit.
        form.setBuffered(true);
        form.getContainer().setMargin(false);
        form.setHeight("100px");
        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    public void setDescription(String description) {
        descriptionLabel.setValue(description);
        descriptionLabel.setVisible(StringUtils.isNotBlank(description));
    }

    public void setRepository(@Nonnull Repository repository) {
        // Fields are bound by the property ids "url", "user" and "password", the same ids that
        // commit and setEnabledField look up.
        BeanItem<Repository> repositoryItem = new BeanItem<>(repository);
        form.setItemDataSource(repositoryItem);

        TextField repoUrlField = form.buildAndBind(msg.get("RepositoryWindow.url"), "url", TextField.class);
        repoUrlField.addValueChangeListener(new TrimListener());
        // The URL is the only required field.
        FormHelper.makeRequired(repoUrlField);
        form.addField(repoUrlField);

        TextField repoUserField = form.buildAndBind(msg.get("RepositoryWindow.login"), "user", TextField.class);
        repoUserField.addValueChangeListener(new TrimListener());
        form.addField(repoUserField);

        StudioPasswordField repoPasswordField = form.buildAndBind(msg.get("RepositoryWindow.password"), "password", StudioPasswordField.class);
        form.addField(repoPasswordField);
    }

    public void setEnabledField(String propertyId, boolean enabled) {
        // Returns null for an unbound property id, in which case the call does nothing.
        Field<?> field = form.getFieldGroup().getField(propertyId);
        if (field != null) {
            field.setEnabled(enabled);
        }
    }

    @Nonnull
    public Repository getRepository() {
        Item itemDataSource = form.getItemDataSource();
        // Throws if setRepository was never called or if the form holds an item that is not a
        // Repository bean.
        if (itemDataSource == null || !(itemDataSource instanceof BeanItem)) {
            throw new IllegalStateException("Incorrect item datasource for repository fieldGroup");
        }

        Object repo = ((BeanItem) itemDataSource).getBean();
        if (!(repo instanceof Repository)) {
            throw new IllegalStateException("Incorrect item type for repository fieldGroup");
        }

        return (Repository) repo;
    }

    @Override
    protected void commit() {
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        // Values are read from the fields rather than the bean, because the buffered form has not
        // yet written them.
        String url = (String) fieldGroup.getField("url").getValue();
        String user = (String) fieldGroup.getField("user").getValue();
        String password = (String) fieldGroup.getField("password").getValue();

        // Either of these two fixed URLs is refused with a notification that names the URL, and
        // nothing is saved.
        if (!"https://repo.cuba-platform.com/content/groups/work".equals(url)
                && !"https://dl.bintray.com/cuba-platform/main".equals(url)) {
            if ("https://dl.bintray.com/cuba-platform/main".equals(url)
                    || StringUtils.startsWith(url, "file:///")
                    || (!StringUtils.isBlank(user) && !StringUtils.isBlank(password))) {
                _commit(url);
            } else {
                app.showConfirmDialog(msg.get("RepositoryWindow.userOrPasswordAreEmpty"),
                        confirmed -> { if (confirmed) { _commit(url); } });
            }
        } else {
            app.showWrapNotification(msg.format("RepositoryWindow.useSystemRepositoryUrl", url));
            return;
        }
    }

    private void _commit(String url) {
        try {
            // The URL object is built only to check syntax; a MalformedURLException leaves the
            // window open with an error.
            new URL(url);
        } catch (MalformedURLException e) {
            app.showWrapNotification(msg.get("RepositoryWindow.invalidRepoUrl"));
            return;
        }
        // A false result leaves the window open and skips the after-commit action.
        if (!form.commit(app)) {
            return;
        }
        // The window closes before afterCommitAction runs, so the action runs with this dialog
        // already closed.
        close();

        if (afterCommitAction != null) {
            afterCommitAction.run();
        }
    }

    public void setAfterCommitAction(Runnable afterCommitAction) {
        this.afterCommitAction = afterCommitAction;
    }
}
