/*
 * A source-file handle for a module's messages file in a given package. The reference turns the
 * package into a slash path and appends the messages file name, e.g. com.acme.web gives
 * com/acme/web/ followed by that name.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Path;

class ScreenDescriptor implements SourceFile {

    private Module module;
    private Path path;
    private boolean primary;
    private String reference;

    ScreenDescriptor(Module module, Path path, String packageName, boolean primary) {
        this.module = module;
        this.path = path;
        this.primary = primary;
        // replaceAll takes a regex, so the dot is escaped to match a literal dot.
        reference = packageName.replaceAll("\\.", "/") + "/" + Messages.getMessagesFileName();
    }

    public Module getModule() {
        return module;
    }

    public boolean isPrimary() {
        return primary;

    }

    public Path getPath() {
        return path;
    }

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Equality uses only path and module, so descriptors that differ just in primary or reference
     * count as equal. hashCode combines the same two fields, and null fields are allowed on both
     * sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScreenDescriptor that = (ScreenDescriptor) o;

        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return module != null ? module.equals(that.module) : that.module == null;

    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (module != null ? module.hashCode() : 0);
        return result;
    }
}
