/*
 * Asks the user to confirm, then opens the given project file. A path ending in ".gradle" is
 * opened or imported through ProjectUtil; any other file is loaded through ProjectManager, after
 * which an optional follow-up action built by the server from params is run. Failures are logged
 * with the project path instead of being thrown.
 */
package com.telsaria.studio.intellij.studio;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.Messages;

import java.util.Map;

class StudioIntegration$Server$1 implements Runnable {
   final String projectFile;
   final String projectPath;
   final Map params;
   final StudioIntegration$Server outer;

   StudioIntegration$Server$1(StudioIntegration$Server server, String projectFile, String projectPath, Map params) {
      this.outer = server;
      this.projectFile = projectFile;
      this.projectPath = projectPath;
      this.params = params;
   }

   @Override
   public void run() {
      // Any answer other than Yes, including closing the dialog, cancels without opening anything.
      if (Messages.showYesNoDialog("Open project " + this.projectFile + "?", "CUBA Studio integration", Messages.getQuestionIcon()) != Messages.YES) {
         return;
      }
      try {
         // Only the non-Gradle branch uses params; Gradle projects are opened or imported without
         // a follow-up action.
         if (this.projectFile.endsWith(".gradle")) {
            Project project = ProjectUtil.openOrImport(this.projectFile, (Project)null, true);
            // A null result is only logged, with no exception attached.
            if (project == null) {
               StudioIntegration.log.error("Error opening project '" + this.projectPath + "'");
            }
         } else {
            Project project = ProjectManager.getInstance().loadAndOpenProject(this.projectFile);
            StudioIntegration$OpenAction action = this.outer.createOpenAction(project, this.params);
            // createOpenAction may return null, meaning there is nothing to do beyond opening the
            // project.
            if (action != null) {
               action.run();
            }
         }
      } catch (Exception e) {
         StudioIntegration.log.error("Error opening project '" + this.projectPath + "':", e);
      }

   }
}
