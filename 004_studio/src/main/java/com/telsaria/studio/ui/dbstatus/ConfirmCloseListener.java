package com.telsaria.studio.ui.dbstatus;

import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.dbupdates.DbUtils;

public class ConfirmCloseListener implements ConfirmListener {
	final boolean createOnConfirm;
	final DbUtils.Command callback;
	final DbUtils helper;


	public ConfirmCloseListener(DbUtils dbSetupHelper, boolean createOnConfirm, DbUtils.Command callback) {
		this.helper = dbSetupHelper;
		this.createOnConfirm = createOnConfirm;
		this.callback = callback;
	}

	@Override
	public void onClose(boolean commit) {
		// Dismissing without commit does nothing; on commit, createOnConfirm picks between the
		// create confirmation and creating the database directly.
		if (commit) {
			if (createOnConfirm) {
				helper.createDatabase(callback);
			} else {
				helper.projectControl.createDatabase();
			}
		}
	}
}
