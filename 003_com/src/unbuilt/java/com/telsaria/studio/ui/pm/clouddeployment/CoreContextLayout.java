/*
 * Custom config row for the core module's database context file. UBER_JAR manages jetty-env.xml;
 * every other type manages a context file named after the type. Generate opens
 * ContextXmlSettingsDialog with the project's main database properties. Once the dialog is
 * committed, the row renders the matching deployment template with the entered credentials,
 * optionally passes the result through contextProcessor, writes it under the project and resets
 * the field to the default path.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringEscapeUtils;

public class CoreContextLayout extends AbstractCustomConfigLayout {
    enum Type { JELASTIC, WAR, UBER_JAR }

    private final String fileName;
    private Type type;
    private final String filePath;
    private Function<String, String> contextProcessor;

    public CoreContextLayout(Messages messages, App app, Project project, Type type) {
        super(app, project, messages);
        this.type = type;
        // E.g. WAR gives "war-context.xml" and the path
        // "modules/core/web/META-INF/war-context.xml", while UBER_JAR gives "jetty-env.xml".
        this.fileName = type == Type.UBER_JAR ? "jetty-env.xml" : type.toString().toLowerCase() + "-context.xml";
        this.filePath = "modules/core/web/META-INF/" + fileName;
        this.setCaption(messages.getMessage(type == Type.UBER_JAR ?
                "UberJarDeploymentPropertiesPanel.jettyEnvironmentXml" :
                "CloudDeploymentPropertiesPage.coreContextXml"));
    }

    @Override
    protected String getFilePath() {
        return filePath;
    }

    @Override
    protected String getFileName() {
        // This is the short name shown in messages, so every non-UBER_JAR type reports
        // "context.xml" whatever its real file name.
        return type == Type.UBER_JAR ? "jetty-env.xml" : "context.xml";
    }

    @Override
    protected void generateFile() {
        ContextXmlSettingsDialog window = new ContextXmlSettingsDialog(app, project.getMainDbProperties(), type);
        app.showWindow(window);

        // The listener runs on every close, but only a committed dialog writes the file; a cancel
        // leaves both the file and the field unchanged.
        window.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (window.isCommitted()) {
                writeContextFile(window.getUser(), window.getPassword(), window.getUrl());
                resetToDefault();
            }
        });
    }

    private void writeContextFile(String user, String password, String url) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("platform_6_0_plus", ProjectGroups.isPlatform60Plus(project.getBaseProjectsGroup()));
        params.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        // The URL, user and password may carry characters such as "&", so they are
        // XML-escaped for the template.
        params.put("project_dbProperties_url", StringEscapeUtils.escapeXml(url));
        params.put("project_dbProperties_user", StringEscapeUtils.escapeXml(user));
        params.put("project_dbProperties_password", StringEscapeUtils.escapeXml(password));
        params.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        // The template name mirrors the file name, e.g. "deployment/war-context.xml", and the
        // rendered text is written to filePath through fileService.
        String contextXml = databaseService.processTemplate("deployment/" + fileName, params);
        // With no processor set, the rendered template is written unchanged.
        if (contextProcessor != null) {
            contextXml = contextProcessor.apply(contextXml);
        }
        fileService.writeFile(Paths.get(project.getPath(), filePath), contextXml);
        app.showMessage(messages.formatMessage("CloudDeploymentPropertiesPage.defaultContextXmlCreated", filePath));
    }

    public void setContextProcessor(Function<String, String> contextProcessor) {
        this.contextProcessor = contextProcessor;
    }
}
