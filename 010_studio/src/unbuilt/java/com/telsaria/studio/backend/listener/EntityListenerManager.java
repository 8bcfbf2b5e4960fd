/*
 * Creates, locates and persists entity listener models for the project. Saved and deleted listener
 * events from the event hub are written to, or removed from, the module's source folder through
 * the application lock, while events whose source is a ListenerSource are passed over.
 * createListener builds an unsaved model with a unique class name and source text rendered from a
 * per-language template. The manager registers with the inherited source finder after construction
 * and unregisters before destruction, and the loader's file handling reaches it through
 * findElementByPath.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.events.TypeInfoEvent;
import com.telsaria.studio.common.events.TypeInfoSimpleEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class EntityListenerManager extends AbstractListener {

    public EntityListenerManager(Project project, ProjectFileService fileService, EntityListenerParser parser,
                                 EventHub eventHub, SourcesLoader sourcesLoader, TemplateProcessor templateProcessor,
                                 ErrorReporter eventRegistry) {
        super(project, fileService, eventHub, sourcesLoader, templateProcessor, eventRegistry);
        this.parser = parser;
    }

    @PostConstruct
    public void register() {
        sourceFinder.register(this);
    }

    @PreDestroy
    public void unregister() {
        sourceFinder.unregister(this);
    }

    public EntityListener findListenerByPath(Path path) {
        // Only paths inside the group's source folder are matched. The first listener whose
        // reference forms the trailing name elements of the path wins; otherwise the result is
        // null.
        if (path.startsWith(projectGroup.getSrcPath())) {
            for (EntityListener listener : project.getEntityListeners()) {
                if (path.endsWith(listener.getReference()))
                    return listener;
            }
        }
        return null;
    }

    @Subscribe
    public void onListenerSaved(TypeInfoEvent event) {
        if (event.getSource() instanceof ListenerSource)
            return;

        EntityListener listener = event.getObject();
        AbstractModule module = listener.getModule();
        Path path = module.resolveSrcPath(listener.getReference());
        appLock.writeFile(path, listener.getSource());

        // When the event carries overrides, the file at the location derived from the event's FQN
        // is deleted after the new file is written, so the old copy does not remain beside the new
        // one.
        if (event.hasOverrides()) {
            Path oldPath = module.resolveSourcePath(event.resolveFqn(), listener.getLanguage().getExt());
            appLock.deleteFile(oldPath);
        }
    }

    @Subscribe
    public void onListenerDeleted(TypeInfoSimpleEvent event) {
        if (event.getSource() instanceof ListenerSource)
            return;

        EntityListener listener = event.getObject();
        Path path = listener.getModule().resolveSrcPath(listener.getReference());
        appLock.deleteFile(path);
    }

    public EntityListener createListener(String packageName) {
        String className = generateUniqueClassName();
        // A blank or null package falls back to listenerPackage().
        if (StringUtils.isBlank(packageName)) packageName = listenerPackage();
        ClassNames classNames = ClassNames.of(packageName, className);
        Language language = project.getDefaultSourceType();

        EntityListener listener = new EntityListener();
        listener.setClassName(className);
        // The bean name joins the project namespace and the class name with an underscore. The
        // model is returned without being added to the project or written to disk.
        listener.setBeanName(project.getNamespace() + "_" + className);
        listener.setPackageName(packageName);
        listener.setReference(classNames.getReference(language.getExt()));
        listener.setModule(projectGroup);
        listener.setLanguage(language);

        Map<String, Object> vars = new HashMap<>();
        vars.put("copyright", templateEngine.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        vars.put("classComment", templateEngine.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        listener.setSource(templateEngine.renderResource(getTemplateName(language), vars));

        return listener;
    }

    private String generateUniqueClassName() {
        // Tries NewEntityListener, then NewEntityListener_1, NewEntityListener_2 and so on until
        // no project listener uses the name. Only class names are compared, so a clash in any
        // package counts.
        String className = "NewEntityListener";
        int counter = 1;
        while (isClassNameTaken(className)) {
            className = "NewEntityListener" + "_" + counter++;
        }
        return className;
    }

    private boolean isClassNameTaken(String className) {
        for (EntityListener listener : project.getEntityListeners()) {
            if (className.equals(listener.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    protected String getTemplateName(Language language) {
        // The language extension is appended as is, so the template name follows the source file's
        // extension.
        return "listener/newEntityListener" + language.getExt();
    }

    @Override
    public SourceElement findElementByPath(Path path) {
        return findListenerByPath(path);
    }
}
