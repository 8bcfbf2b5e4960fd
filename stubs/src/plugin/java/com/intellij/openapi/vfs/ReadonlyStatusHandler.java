// Stand-in for IntelliJ's com.intellij.openapi.vfs.ReadonlyStatusHandler (not in kotlin-compiler):
// makes files writable before an edit. The host has no VCS to check files out from: a file that is
// not writable is reported in the status, not changed.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReadonlyStatusHandler {
    private static final ReadonlyStatusHandler INSTANCE = new ReadonlyStatusHandler();

    @NotNull
    public static ReadonlyStatusHandler getInstance(@NotNull Project project) {
        return INSTANCE;
    }

    @NotNull
    public OperationStatus ensureFilesWritable(@NotNull VirtualFile... files) {
        return ensureFilesWritable(Arrays.asList(files));
    }

    @NotNull
    public OperationStatus ensureFilesWritable(@NotNull Collection<? extends VirtualFile> files) {
        List<VirtualFile> readonly = new ArrayList<>();
        for (VirtualFile file : files) {
            if (!file.isWritable()) {
                readonly.add(file);
            }
        }
        return new OperationStatus(readonly.toArray(VirtualFile.EMPTY_ARRAY));
    }

    public static class OperationStatus {
        private final VirtualFile[] readonlyFiles;

        public OperationStatus(@NotNull VirtualFile[] readonlyFiles) {
            this.readonlyFiles = readonlyFiles;
        }

        public boolean hasReadonlyFiles() {
            return readonlyFiles.length > 0;
        }
    }
}
