/*
 * Lets the user pick an entity class and one of several generation options, then gathers text from
 * ArtifactGenerator into a map keyed by artifact kind. A null result means no class was chosen,
 * and an empty map means the option dialog was cancelled.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.intellij.ui.ChooseClassPopup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;

import java.util.HashMap;
import java.util.Map;

public class ArtifactGenerationComponent {

    private Project project;

    public ArtifactGenerationComponent(Project project) {
        this.project = project;
    }

    public Map<String, String> generateViews(String entitiesFolder) {
        ChooseClassPopup chooseClassDialog = new ChooseClassPopup(project);
        chooseClassDialog.setTitle("Choose Entity Class to Generate Artifacts For");
        chooseClassDialog.show();

        if (!chooseClassDialog.isOK()) {
            return null;
        }
        PsiClass selectedClass = chooseClassDialog.getSelectedClass();
        if (selectedClass == null) {
            return null;
        }

        String[] options = {"ALL", "LOG", "SQL", "VIEW", "MESSAGES", "MESSAGES&LOG"};

        int messageResult = Messages.showChooseDialog("Files to generate",
                "Generate View",
                options,
                "",
                Messages.getQuestionIcon());

        Map<String, String> artifactsMap = new HashMap<>();

        // A result of -1 means the choice dialog was cancelled, so the map is returned empty and
        // no generator is built.
        if(messageResult == -1) {
            return artifactsMap;
        }

        ArtifactGenerator gen = new ArtifactGenerator(selectedClass, project, entitiesFolder);

        // Every artifact is generated whatever option was picked, because the option is only
        // stored under "generate". If a generator call throws, the map keeps only the entries put
        // before it and is still returned.
        try {
            artifactsMap.put("generate", String.valueOf(options[messageResult]));
            artifactsMap.put("table", gen.generateTableScript());
            artifactsMap.put("view", gen.generateViews());
            artifactsMap.put("edit", gen.generateEdit());
            artifactsMap.put("browse", gen.generateBrowse());
            artifactsMap.put("messages", gen.generateMessages());
            artifactsMap.put("logging", gen.generateLoggingScript());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return artifactsMap;
    }
}
