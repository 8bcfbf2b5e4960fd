/*
 * First wizard step: groups the offered templates into GalleryListTab lists and, on commit, stores
 * the chosen template in the wizard. In Polymer mode all items go into one tab. Otherwise base
 * templates are split into new-screen and legacy tabs, and non-base templates go into a project
 * tab. A lone tab is shown without the tabbed pane, so component and selection lookups check the
 * tab count first. The first successful commit also computes the project model synchronously, once
 * per step instance.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.intellij.StudioProjectInitializer;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateGalleryStep extends CreateFromTemplateWizardStep {

    private CreateFromTemplateWizard wizard;
    private JBTabbedPane tabbedPane;
    private List<Pair<String, GalleryListTab>> tabs = new ArrayList<>();
    /**
     * Set before the model computation runs, so that computation is not repeated by later commits
     * even if it throws.
     */
    private boolean cachesInitialized;
    private boolean isPolymer;

    public TemplateGalleryStep(CreateFromTemplateWizard wizard, List<CommonTemplate> items, boolean isPolymer) {
        this.wizard = wizard;
        this.isPolymer = isPolymer;
        tabbedPane = new JBTabbedPane() {
            @NotNull
            @Override
            protected Insets getInsetsForTabComponent() {
                return JBUI.emptyInsets();
            }
        };

        // createTabs always yields at least one tab, because the Screen Templates tab is added
        // whenever there are no legacy templates.
        createTabs(items);
        // if we have only one tab then we shouldn't add it into tabbedPane
        if (tabs.size() == 1) {
            return;
        }

        for (Pair<String, GalleryListTab> tab : tabs) {
            tabbedPane.add(tab.first, tab.second.getComponent());
        }
    }

    private void createTabs(List<CommonTemplate> items) {
        if (isPolymer) {
            tabs.add(new Pair<>("Polymer", new GalleryListTab(this.wizard, items)));
            return;
        }

        // For example, 5 base templates of which 2 are new-screen ones give Screen Templates with
        // 2 and Legacy Screen Templates with 3.
        List<CommonTemplate> baseTemplates = items.stream().filter(CommonTemplate::isBase).collect(Collectors.toList());
        List<CommonTemplate> newScreenTemplates = StreamEx.of(baseTemplates)
                .filter(TemplateUtils::isNewScreensTemplate)
                .toList();
        List<CommonTemplate> legacyTemplates = new ArrayList<>(baseTemplates);
        // removeAll matches by equals, so legacy holds the base templates that are not new-screen
        // ones.
        legacyTemplates.removeAll(newScreenTemplates);
        // the screen templates tab is also added, possibly empty, when there are no legacy templates
        if (!newScreenTemplates.isEmpty() || legacyTemplates.isEmpty()) {
            tabs.add(new Pair<>("Screen Templates", new GalleryListTab(this.wizard, newScreenTemplates)));
        }

        if (!legacyTemplates.isEmpty()) {
            tabs.add(new Pair<>("Legacy Screen Templates", new GalleryListTab(this.wizard, legacyTemplates)));
        }

        List<CommonTemplate> projectTemplates = items.stream().filter(s -> !s.isBase()).collect(Collectors.toList());
        if (!projectTemplates.isEmpty()) {
            tabs.add(new Pair<>("Project Templates", new GalleryListTab(this.wizard, projectTemplates)));
        }
    }

    @Override
    public JComponent getComponent() {
        if (tabs.size() == 1) {
            return getSingleTab().getComponent();
        }
        return tabbedPane;
    }

    private GalleryListTab getSingleTab() {
        return tabs.get(0).second;
    }

    private GalleryListTab getSelectedTab() {
        if (tabs.size() == 1) {
            return getSingleTab();
        }
        // With two or more tabs added to the pane, the selected pane index lines up with the tabs
        // list, which keeps the same order.
        return tabs.get(tabbedPane.getSelectedIndex()).second;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return getSelectedTab().getPreferredFocusedComponent();
    }

    @Override
    public void _commit(boolean finishChosen) throws CommitStepException {
        CommonTemplate selectedTemplate = getSelectedTemplate();
        if (selectedTemplate == null) {
            // Throwing keeps the wizard on this step when the active tab has no selection.
            throw new CommitStepException("Choose template");
        }

        wizard.setSelectedTemplate(selectedTemplate);

        initializeCachesIfNeeded();
    }

    @Nullable
    CommonTemplate getSelectedTemplate() {
        return getSelectedTab().getSelectedTemplate();
    }

    private void initializeCachesIfNeeded() {
        if (!cachesInitialized) {
            cachesInitialized = true;

            // initialize cache here
            StudioProjectInitializer.getInstance(wizard.getProject()).calcModelSynchronously();
        }
    }
}
