/*
 * Click handler for the run-script button: while the page's back button is hidden it calls
 * runScriptAction(true) at once; otherwise it passes saveAll a RunScriptTask, which calls
 * runScriptAction(false) when run.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.vaadin.ui.Button;

public class RunScriptListener implements Button.ClickListener {
    final GenerateModelFromDbPage page;

    public RunScriptListener(GenerateModelFromDbPage generateModelFromDbPage) {
        this.page = generateModelFromDbPage;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!page.backBtn.isVisible()) {
            page.runScriptAction(true);
        } else {
            page.saveAll(new RunScriptTask(this));
        }
    }
}
