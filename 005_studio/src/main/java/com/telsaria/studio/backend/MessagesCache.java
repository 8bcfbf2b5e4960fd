/*
 * Caches message-pack maps under a key made of a project-qualified module name and a pack name,
 * for both project modules and base-project modules. It registers itself with the event engine
 * when it is built. From then on, file-change and message-pack-change events mark the matching
 * module entries invalid. An invalid entry stays stored, but get treats it like a missing one and
 * returns null, so the caller reloads the pack and puts it again. Maps are copied on both put and
 * get, so callers never hold the cached TreeMap itself, though the LocMessage objects inside are
 * shared.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.MessagePackChangeEvent;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;

import java.nio.file.Path;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

public class MessagesCache {

    private Project project;

    /**
     * A TreeMap compares keys with MessagePackKey.compareTo, so that method, not hashCode, decides
     * which entries match here.
     */
    private TreeMap<MessagePackKey, MessagePackValue> messagesCache = new TreeMap<>();

    public MessagesCache(Project project, EventEngine eventEngine) {
        this.project = project;

        eventEngine.register(this);
    }

    /**
     * Replaces any earlier entry for the same key, including an invalidated one, with a new valid
     * value.
     */
    public void put(Module module, String messagePack, TreeMap<String, LocMessage> map) {
        MessagePackKey key = new MessagePackKey(module, messagePack);
        MessagePackValue value = new MessagePackValue(map);
        messagesCache.put(key, value);
    }

    public void put(BaseModule baseModule, String messagePack, TreeMap<String, LocMessage> map) {
        MessagePackKey key = new MessagePackKey(baseModule, messagePack);
        MessagePackValue value = new MessagePackValue(map);
        messagesCache.put(key, value);
    }

    /**
     * Marks the entry invalid instead of removing it. A key that was never put is ignored. Only
     * entries put for a Module can be reached here.
     */
    public void invalidate(Module module, String messagePack) {
        MessagePackValue value = messagesCache.get(new MessagePackKey(module, messagePack));
        if (value != null) {
            value.invalidate();
        }
    }

    @Nullable
    public TreeMap<String, LocMessage> get(Module module, String messagePack) {
        MessagePackValue value = messagesCache.get(new MessagePackKey(module, messagePack));
        return value != null && value.isValid() ? value.getMap() : null;
    }

    @Nullable
    public TreeMap<String, LocMessage> get(BaseModule baseModule, String messagePack) {
        MessagePackValue value = messagesCache.get(new MessagePackKey(baseModule, messagePack));
        return value != null && value.isValid() ? value.getMap() : null;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        Path path = event.getPath();

        // Only file names that match the loader's message file pattern cause invalidation; all
        // other file changes are ignored.
        String fileName = path.getFileName().toString();
        Matcher matcher = LocMessageLoader.pattern.matcher(fileName);
        if (!matcher.find()) {
            return;
        }

        invalidate(path);
    }

    @Subscribe
    public void onMessagePackChange(MessagePackChangeEvent event) {
        invalidate(event.getPath());
    }

    /**
     * The first module whose source root contains the path is used. A path outside every module's
     * source root is ignored.
     */
    private void invalidate(Path path) {
        Module module = null;
        for (Module m : project.getModules()) {
            if (path.startsWith(m.getSrcPath())) {
                module = m;
                break;
            }
        }

        if (module == null) {
            return;
        }
        Path relative = module.getSrcPath().relativize(path);
        // The pack name is the package that ClassName derives from the file's path relative to the
        // module's source root.
        String messagePack = ClassName.fromPath(relative).getPackage();

        invalidate(module, messagePack);
    }

    /**
     * The module part is "project.module" for modules and "baseProject.artifact" for base modules.
     * A module entry and a base-module entry share a key only if these strings are equal.
     */
    private class MessagePackKey implements Comparable<MessagePackKey> {
        private String module;
        private String messagePack;

        private MessagePackKey(Module module, String messagePack) {
            this.module = module.getProject().getName() + "." + module.getName();
            this.messagePack = messagePack;
        }

        private MessagePackKey(BaseModule baseModule, String messagePack) {
            this.module = baseModule.getBaseProject().getName() + "." + baseModule.getArtifactName();
            this.messagePack = messagePack;
        }

        @Override
        public int compareTo(MessagePackKey o) {
            // Orders by pack name first and then by module string, so two keys compare equal
            // exactly when equals says they are.
            if (messagePack.equals(o.messagePack))
                return module.compareTo(o.module);
            else
                return messagePack.compareTo(o.messagePack);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessagePackKey that = (MessagePackKey) o;
            return Objects.equals(module, that.module) &&
                    Objects.equals(messagePack, that.messagePack);
        }

        @Override
        public int hashCode() {
            return Objects.hash(module, messagePack);
        }

        @Override
        public String toString() {
            return messagePack + " (" + module + ")";
        }
    }

    /**
     * A value starts out valid and can only be switched to invalid; a fresh put is the only way to
     * get a valid entry back.
     */
    private class MessagePackValue {
        private TreeMap<String, LocMessage> map = new TreeMap<>();
        private boolean valid = true;

        private MessagePackValue(TreeMap<String, LocMessage> map) {
            this.map = new TreeMap<>(map);
        }

        private TreeMap<String, LocMessage> getMap() {
            return new TreeMap<>(map);
        }

        private void invalidate() {
            valid = false;
        }

        private boolean isValid() {
            return valid;
        }
    }
}
