/*
 * Defines the data model section of the project tree over the global module. It keeps files that
 * are entities or enums, or whose names pass the message bundle name check.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.openapi.project.Project;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class DataModelSection extends ModuleBasedSection {

    public DataModelSection(Project project, CubaViewSettings settings, int weight) {
        // The lambda is handed to the base section as its file filter. A file passes when any one
        // of the three checks holds, so a message bundle file does not have to be an entity or an
        // enum.
        super(project, message("DataModel.name"), settings, weight, vf ->
                FilesFilterUtil.isEntity(vf) || FilesFilterUtil.isEnum(vf) ||  MessagePackWalker.validateMessageBundleName(vf.getName()), CubaIcons.Tree.DataModel, CubaModule.GLOBAL);
    }
}
