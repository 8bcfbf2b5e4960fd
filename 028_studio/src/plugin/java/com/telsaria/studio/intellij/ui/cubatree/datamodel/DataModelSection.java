/*
 * Defines the Data Model section of the tree as a module-based section limited to the global
 * module, with its own icon and a position the caller sets.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.openapi.project.Project;

public class DataModelSection extends ModuleBasedSection {
    public DataModelSection(Project project, CubaViewSettings viewSettings, int orderIndex) {
        // A file is listed when FilesFilterUtil treats it as an entity or an enum, or when
        // LocMessageLoader's pattern matches its whole name, since matches() rejects partial
        // matches.
        super(project, CubaTreeBundle.message("DataModel.name"),
                viewSettings,
                orderIndex,
                file -> FilesFilterUtil.isEntity(file) || FilesFilterUtil.isEnum(file) || LocMessageLoader.pattern.matcher(file.getName()).matches(),
                CubaIcons.Tree.DataModel, CubaModule.GLOBAL);
    }
}
