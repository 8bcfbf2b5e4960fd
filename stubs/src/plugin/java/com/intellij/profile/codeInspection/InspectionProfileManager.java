// Stand-in for IntelliJ's com.intellij.profile.codeInspection.InspectionProfileManager (not in kotlin-compiler): the project's current inspection profile.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class InspectionProfileManager {
    private static final Key<InspectionProfileImpl> PROFILE = Key.create("InspectionProfileManager.currentProfile");

    private final Project myProject;

    private InspectionProfileManager(Project project) {
        myProject = project;
    }

    public static InspectionProfileManager getInstance(@NotNull Project project) {
        // A new manager on each call, unlike IntelliJ's single project service; the profile still
        // stays one per project, in its user data.
        return new InspectionProfileManager(project);
    }

    @NotNull
    public synchronized InspectionProfileImpl getCurrentProfile() {
        InspectionProfileImpl profile = myProject.getUserData(PROFILE);
        if (profile == null) {
            profile = new InspectionProfileImpl();
            myProject.putUserData(PROFILE, profile);
        }
        return profile;
    }
}
