package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.vaadin.ui.Button;

class RunScriptListener implements Button.ClickListener {
    final GenerateModelFromDbPage page;

    RunScriptListener(GenerateModelFromDbPage generateModelFromDbPage) {
        this.page = generateModelFromDbPage;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Model already generated: run directly behind a progress dialog. Otherwise save first and
        // run the script from inside the save job.
        if (!page.backButton.isVisible()) {
            page.runSelectedScript(true);
        } else {
            page.confirmAndSave(new RunScriptTask(this));
        }
    }
}
