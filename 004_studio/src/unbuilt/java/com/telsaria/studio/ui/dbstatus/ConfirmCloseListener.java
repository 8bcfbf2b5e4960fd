package com.telsaria.studio.ui.dbstatus;

import com.telsaria.studio.ui.common.ConfirmListener;

class ConfirmCloseListener implements ConfirmListener {
	final boolean createOnConfirm;
	final OperationCallback callback;
	final DbSetupHelper helper;


	ConfirmCloseListener(DbSetupHelper dbSetupHelper, boolean createOnConfirm, OperationCallback callback) {
		this.helper = dbSetupHelper;
		this.createOnConfirm = createOnConfirm;
		this.callback = callback;
	}

	@Override
	public void onClose(boolean commit) {
		// Dismissing without commit does nothing; on commit, createOnConfirm picks between the
		// create confirmation and continuing without a database.
		if (commit) {
			if (createOnConfirm) {
				helper.confirmCreateDatabase(callback);
			} else {
				helper.dbController.continueWithoutDatabase();
			}
		}
	}
}
