/*
 * Item key for a screen location that has not been created yet: a module, a path and an open flag,
 * with a reference built from a dotted package. Equality and hashing use only path and module, so
 * two sources that differ only in flag or reference are equal.
 */
package com.telsaria.studio.ui.screendesign;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Path;

class NewScreenSource implements ItemKey {
    private Module module;
    private Path path;
    private boolean open;
    private String reference;

    NewScreenSource(Module module, Path path, String screenPack, boolean open) {
        this.module = module;
        this.path = path;
        this.open = open;

        // The package's dots become slashes and the messages file name is appended; for example,
        // com.x.web becomes com/x/web/ followed by that name.
        this.reference = screenPack.replaceAll("\\.", "/") + "/" + Messages.getMessagesFileName();
    }

    public Module getModule() {
        return module;
    }

    /**
     * Returns the open argument given to the constructor.
     */
    public boolean isFlag() {
        return open;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewScreenSource that = (NewScreenSource) o;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return module != null ? module.equals(that.module) : that.module == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: only path and module count, and a null field contributes 0.
        return 31 * (path != null ? path.hashCode() : 0) + (module != null ? module.hashCode() : 0);
    }
}
