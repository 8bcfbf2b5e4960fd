/*
 * Callback that receives the data store once an editor has committed it.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.DataStore;

public interface AfterCommitListener {
    void afterCommit(DataStore dataStore);
}
