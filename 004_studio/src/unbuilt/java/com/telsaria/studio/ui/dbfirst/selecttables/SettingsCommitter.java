/*
 * Callback run when the settings dialog saves; true lets it close.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.GenerationSettings;

public interface SettingsCommitter {
    boolean commit(GenerationSettings settings);
}
