/*
 * Edit window for one repository's URL, login and password. bindRepository must run before commit
 * or getRepository: it wraps the repository in a BeanItem, builds the three bound fields and makes
 * the URL required. On commit, the buffered form is written back only after the URL parses as a
 * java.net.URL. For any URL other than the fixed default, the user must also confirm first when
 * login or password is blank. A successful save closes the window and then runs the onSuccess
 * callback.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPasswordField;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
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

public class RepositoryWindow extends AbstractEditWindow {

    private Logger logger = LoggerFactory.getLogger(RepositoryWindow.class);

    private Runnable onSuccess;

    private Messages messages;
    private StudioForm form;
    private Label descriptionLabel;


    public RepositoryWindow(App app, Messages messages) {
        super(app, messages.getMessage("RepositoryWindow.repo"));
        this.messages = messages;

        setWidth("600px");
        setHeightUndefined();
        setResizable(false);
        
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        descriptionLabel = new Label();
        // Stays hidden until setDescription receives non-blank text.
        descriptionLabel.setVisible(false);

        contentLayout.addComponent(descriptionLabel);
        contentLayout.setHeightUndefined();

        form = new StudioForm();
        // Buffered, so edits reach the Repository bean only when form.commit succeeds in
        // saveRepository.
        form.setBuffered(true);
        form.getContainer().setMargin(false);
        form.setHeight("100px");

        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1.0f);

        // The superclass hook runs last, so the description label and form are added to
        // contentLayout first.
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    public void setDescription(String descr) {
        descriptionLabel.setValue(descr);
        // Blank or null text hides the label; for example "  " leaves it invisible.
        descriptionLabel.setVisible(StringUtils.isNotBlank(descr));
    }

    public void bindRepository(@Nonnull Repository repository) {
        BeanItem repoItem = new BeanItem(repository);
        form.setItemDataSource(repoItem);

        TextField urlField = form.buildAndBind(messages.getMessage("RepositoryWindow.url"), "url", TextField.class);
        urlField.addValueChangeListener(new FieldChangeListener());
        FormHelper.makeRequired((Field) urlField);
        form.addField(urlField);

        TextField loginField = form.buildAndBind(messages.getMessage("RepositoryWindow.login"), "user", TextField.class);
        loginField.addValueChangeListener(new FieldChangeListener());
        form.addField(loginField);

        StudioPasswordField passField = form.buildAndBind(messages.getMessage("RepositoryWindow.password"), "password", StudioPasswordField.class);
        form.addField(passField);
    }
    
    public void setFieldEnabled(String fieldName, boolean enabled) {
        Field field = form.getFieldGroup().getField(fieldName);
        if (field == null)
            return;
        
        field.setEnabled(enabled);
    }

    @Nonnull
    public Repository getRepository() {
        Item item = form.getItemDataSource();
        // Throws when bindRepository has not run or the data source is not a BeanItem over a
        // Repository.
        if (item == null || !(item instanceof BeanItem))
            throw new IllegalStateException("Incorrect item datasource for repository fieldGroup");

        Object bean = ((BeanItem) item).getBean();
        if (!(bean instanceof Repository))
            throw new IllegalStateException("Incorrect item type for repository fieldGroup");

        return (Repository) bean;
    }

    @Override
    protected void commit() {
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        // Values are read from the fields, not the bean, because the buffered form has not written
        // them back yet.
        String url = (String) fieldGroup.getField("url").getValue();
        String user = (String) fieldGroup.getField("user").getValue();
        String password = (String) fieldGroup.getField("password").getValue();

        // Ask user confirmation if user or password are empty (except for the default repository)
        if (!"https://repository.example/main".equals(url) && (StringUtils.isBlank(user) || StringUtils.isBlank(password))) {
            // Reached when the URL is not the default one and login or password is blank. The save
            // is deferred to the dialog callback; if the user declines, nothing is saved and the
            // window stays open.
            app.showConfirmDialog(messages.getMessage("RepositoryWindow.userOrPasswordAreEmpty"), confirmed -> {
                if (confirmed)
                    saveRepository(url);
            });
        } else {
            saveRepository(url);
        }
    }

    private void saveRepository(String url) {
        try {
            // Only checks that the text parses as a URL and discards the object; text without a
            // known protocol fails here and blocks the save with a notification.
            new URL(url);
        } catch (MalformedURLException e) {
            app.showTrayNotification(messages.getMessage("RepositoryWindow.invalidRepoUrl"));
            return;
        }

        // If form.commit reports false, the window stays open and onSuccess does not run.
        if (!form.commit(app)) {
            return;
        }
        // close runs before onSuccess, so the callback sees the window closed and the bean already
        // updated.
        close();

        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }
}
