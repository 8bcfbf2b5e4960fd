/*
 * Manages the core module's context file for one deployment type: uber-jar uses jetty-env.xml, and
 * every other type uses its lowercased name plus -context.xml, under modules/core/web/META-INF.
 * Generating opens a dialog for database credentials. When that dialog closes confirmed, the
 * template of the same name is filled with those values and the main database settings. The result
 * is written into the project and the field is reset to the default path.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.ui.pm.clouddeployment.UberJarDeploymentPropertiesPanel;

import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CoreContextXmlLayout extends AbstractFileSettingsLayout {

    private DeploymentType deploymentType;
    private final String contextFileName;
    private final String filePath;

    public CoreContextXmlLayout(Messages messages,
                                App app,
                                Project project,
                                DeploymentType deploymentType) {
        super(app, project, messages);
        this.deploymentType = deploymentType;
        // For example, a type whose toString were ABC would give abc-context.xml and the path
        // modules/core/web/META-INF/abc-context.xml.
        this.contextFileName = deploymentType == DeploymentType.UBER_JAR ? "jetty-env.xml" :
                deploymentType.toString().toLowerCase() + "-context.xml";
        this.filePath = "modules/core/web/META-INF/" + contextFileName;
        setCaption(messages.getMessage(deploymentType == DeploymentType.UBER_JAR ?
                "UberJarDeploymentPropertiesPanel.jettyEnvironmentXml" : "CloudDeploymentPropertiesPage.coreContextXml"));
    }

    @Override
    protected String getRelativePath() {
        return filePath;
    }

    @Override
    protected String getDisplayName() {
        return deploymentType == DeploymentType.UBER_JAR ? "jetty-env.xml" : "context.xml";
    }

    @Override
    protected void generateFile() {
        // The dialog starts from the project's main database properties.
        ContextXmlSettingsDialog dialog = new ContextXmlSettingsDialog(app, project.getMainDbProperties(), deploymentType);
        app.showWindow(dialog);

        dialog.addCloseListener((Window.CloseListener & Serializable) event -> {
            // Closing without confirmation writes nothing and leaves the field value as it is.
            if (dialog.isConfirmed()) {
                writeContextFile(dialog.getDbUser(), dialog.getDbPassword(), dialog.getDbUrl());
                resetToDefault();
            }
        });
    }

    private void writeContextFile(String dbUserName, String dbPassword, String dbURL) {
        Map<String, Object> properties = new HashMap<>(1);
        // Lets the template branch on whether the base project group is platform 6 or later.
        properties.put("platform_6_0_plus", ProjectGroups.isPlatform6OrLater(project.getBaseProjectsGroup()));

        // set context.xml properties from jdbc url and user
        properties.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        properties.put("project_dbProperties_url", dbURL);
        properties.put("project_dbProperties_user", dbUserName);
        properties.put("project_dbProperties_password", dbPassword);
        properties.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());

        // The template name matches the output file name, so each deployment type needs its own
        // template under deployment/.
        String webXmlContext = deploymentService.processTemplate("deployment/" + contextFileName, properties);
        // The base-class button has already asked about overwriting an existing file before this
        // write.
        fileService.writeFile(Paths.get(project.getPath(), filePath), webXmlContext);

        app.showTrayNotification(messages.format("CloudDeploymentPropertiesPage.defaultContextXmlCreated",
                new Object[]{filePath}));
    }
}
