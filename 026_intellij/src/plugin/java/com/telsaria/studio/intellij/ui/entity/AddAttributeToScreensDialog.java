/*
 * The constructor resolves the entity and fills the checkbox map before init(), because init()
 * calls createCenterPanel, which lays out those same boxes. doOKAction later reads their selection
 * from that map, so the boxes on screen and the containers acted on always match.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.ed.attr.ScreenAttributeAppender;
import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiClass;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Offers the screen containers (forms, tables, ...) that can show the attribute of the entity,
 * one checkbox each, and adds the attribute to the checked ones in one write command.
 */
class AddAttributeToScreensDialog extends DialogWrapper {

    private final Project project;
    private final Entity entity;
    private final EntityAttribute attribute;
    /**
     * LinkedHashMap keeps the finder's order, so the boxes appear and the appenders run in that
     * order. Each key is a new JCheckBox, so two equal container infos still get separate boxes.
     */
    private final Map<JCheckBox, AttributesContainerInfo> containers = new LinkedHashMap<>();

    AddAttributeToScreensDialog(Project project, PsiClass entityClass, EntityAttribute attribute) {
        super(project);
        this.project = project;
        this.entity = EntityPsi.getInstance(entityClass);
        this.attribute = attribute;
        for (AttributesContainerInfo info : ScreenContainersFinder.getInstance(project).getPossibleContainers(entity)) {
            containers.put(new JCheckBox(info.getScreen().getId() + ": " + info.getContainerId()), info);
        }
        setTitle("Add Attribute to Screens");
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // If the finder offers no containers, the panel is empty and OK only closes the dialog.
        containers.keySet().forEach(panel::add);
        return panel;
    }

    @Override
    protected void doOKAction() {
        // All checked containers are changed inside one write command, and unchecked boxes are
        // skipped. The dialog closes only after that command has run.
        WriteCommandAction.runWriteCommandAction(project, "Add attribute", null, () ->
                containers.forEach((checkBox, info) -> {
                    if (checkBox.isSelected()) {
                        new ScreenAttributeAppender(project, info, entity, attribute).execute();
                    }
                }));
        super.doOKAction();
    }
}
