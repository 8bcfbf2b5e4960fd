/*
 * Opens an imported sample project through the project selection screen, and returns that screen
 * to the sample list if opening fails. SampleProjectLayout runs it through
 * app.accessSynchronously.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.telsaria.studio.common.model.Project;

class SampleOpenTask implements Runnable {
  final Project descriptor;
  final SampleProjectLayout owner;

  SampleOpenTask(SampleProjectLayout owner, Project descriptor) {
    this.owner = owner;
    this.descriptor = descriptor;
  }

  @Override
  public void run() {
    if (!owner.projectSelectionScreen.openProject(descriptor)) {
      owner.projectSelectionScreen.showSamples();
    }
  }
}
