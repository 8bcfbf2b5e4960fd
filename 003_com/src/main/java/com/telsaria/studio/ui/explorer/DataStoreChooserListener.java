/*
 * Callback that receives the data store chosen when the chooser window commits.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.DataStore;

public interface DataStoreChooserListener {
    void onClose(DataStore dataStore);
}
