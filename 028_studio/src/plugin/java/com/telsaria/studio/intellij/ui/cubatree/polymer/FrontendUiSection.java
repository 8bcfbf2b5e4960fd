/*
 * Declares a frontend tree section over the FRONT module whose weight comes from the caller rather
 * than being fixed. All tree behaviour is inherited from ModuleBasedSection.
 */
package com.telsaria.studio.intellij.ui.cubatree.polymer;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class FrontendUiSection extends ModuleBasedSection {

    public FrontendUiSection(Project project,
                             ViewSettings viewSettings,
                             int weight) {
        // Passes null where the other module sections pass a file predicate.
        super(project,
                CubaTreeBundle.message("FrontendUi.name"),
                viewSettings,
                weight,
                null,
                CubaIcons.Tree.Frontend,
                CubaModule.FRONT);
    }
}
