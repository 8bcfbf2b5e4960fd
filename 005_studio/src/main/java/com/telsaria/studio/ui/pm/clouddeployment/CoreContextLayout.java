/*
 * Config-path editor for a context file in the core web module, whose file name and caption depend
 * on the deployment type. Generating opens ContextXmlSettingsDialog with the project's main
 * database properties. When that dialog closes after a successful commit, the file is rendered
 * from the template with the same name, optionally post-processed and written under the project,
 * and the field is set to its path.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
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

    private final String customContextXmlName;
    private Type type;
    private final String customContextXmlPath;
    private Function<String, String> sourcePostProcessor;

    /**
     * UBER_JAR maps to jetty-env.xml; the other types give the lowercased constant name plus
     * "-context.xml", so WAR gives war-context.xml.
     */
    enum Type {
        JELASTIC,
        WAR,
        UBER_JAR
    }

    public CoreContextLayout(Messages msg, App app, Project project, final Type type) {
        super(app, project, msg);
        this.type = type;
        this.customContextXmlName = type == Type.UBER_JAR
                ? "jetty-env.xml"
                : type.toString().toLowerCase() + "-context.xml";
        // Example: WAR yields modules/core/web/META-INF/war-context.xml relative to the project
        // root; the same file name picks the template under deployment/.
        this.customContextXmlPath = "modules/core/web/META-INF/" + customContextXmlName;

        String captionKey = type == Type.UBER_JAR
                ? "UberJarDeploymentPropertiesPanel.jettyEnvironmentXml"
                : "CloudDeploymentPropertiesPage.coreContextXml";
        setCaption(msg.get(captionKey));
    }

    @Override
    protected String getFilePath() {
        return customContextXmlPath;
    }

    @Override
    protected String getFileName() {
        // A short name used only in messages; JELASTIC and WAR both show context.xml even though
        // their files differ.
        return type == Type.UBER_JAR ? "jetty-env.xml" : "context.xml";
    }

    @Override
    protected void generateFile() {
        ContextXmlSettingsDialog contextXmlSettingsDialog
                = new ContextXmlSettingsDialog(app, project.getMainDbProperties(), type);
        app.showWindow(contextXmlSettingsDialog);

        // Showing the window does not wait for the user, so this listener carries the result back;
        // a close without a successful commit writes nothing.
        contextXmlSettingsDialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (contextXmlSettingsDialog.isCommitted()) {
                createDefaultContextXml(
                        contextXmlSettingsDialog.getDbUser(),
                        contextXmlSettingsDialog.getDbPassword(),
                        contextXmlSettingsDialog.getDbUrl());
                setDefaultPath();
            }
        });
    }

    private void createDefaultContextXml(String dbUser, String dbPassword, String dbUrl) {
        Map<String,Object> binding = new HashMap<>(1);
        binding.put("platform_6_0_plus", BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()));
        binding.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        // URL, user and password come from the dialog and are XML-escaped before going into the
        // template; driver and type id are inserted as they are.
        binding.put("project_dbProperties_url", StringEscapeUtils.escapeXml(dbUrl));
        binding.put("project_dbProperties_user", StringEscapeUtils.escapeXml(dbUser));
        binding.put("project_dbProperties_password", StringEscapeUtils.escapeXml(dbPassword));
        binding.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        String source = templateEngine.processFile("deployment/" + customContextXmlName, binding);
        // If a post-processor is set, it receives the fully rendered text, and its result is what
        // gets written.
        if (sourcePostProcessor != null)
            source = sourcePostProcessor.apply(source);
        // Writes to the default path; an existing file there is only reached after the base
        // class's overwrite confirmation.
        fileProc.writeString(Paths.get(project.getPath(), customContextXmlPath), source);

        app.showWrapNotification(msg.format("CloudDeploymentPropertiesPage.defaultContextXmlCreated", customContextXmlPath));
    }

    /**
     * Applies to files generated after this call; passing null turns post-processing off.
     */
    public void setSourcePostProcessor(Function<String, String> sourcePostProcessor) {
        this.sourcePostProcessor = sourcePostProcessor;
    }

}
