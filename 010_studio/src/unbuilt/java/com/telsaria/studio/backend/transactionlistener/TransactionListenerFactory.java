/*
 * Keeps transaction listener files on disk in step with model events, maps a source path back to
 * its TransactionListener, and creates new listeners from a per-language template. Save and remove
 * events whose source is a ListenerSource are ignored. For any other event, the file at the
 * listener's reference under its module source path is written or deleted through appLock. init
 * registers with sourceFinder and destroy unregisters.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.listener.AbstractListener;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.events.TypeDescriptorChangeEvent;
import com.telsaria.studio.common.events.TypeDescriptorEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.TransactionListener;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerFactory extends AbstractListener {

    public TransactionListenerFactory(Project project,
                                      ProjectFileService fileService,
                                      ListenerCodeGenerator parser,
                                      EventHub eventBus,
                                      SourcesLoader sourcesLoader,
                                      TemplateProcessor templateProcessor, ErrorReporter errorReporter) {
        super(project, fileService, eventBus, sourcesLoader, templateProcessor, errorReporter);
        this.parser = parser;
    }

    @PostConstruct
    public void init() {
        sourceFinder.register(this);
    }

    @PreDestroy
    public void destroy() {
        sourceFinder.unregister(this);
    }

    public TransactionListener getListenerFor(Path path) {
        // Only paths under projectGroup's source root are considered, and the first listener whose
        // reference forms the tail of the path wins. Path.endsWith compares whole name elements,
        // so 'Foo.java' does not match 'MyFoo.java'. Null means no listener matched.
        if (path.startsWith(projectGroup.getSrcPath())) {
            for (TransactionListener listener : project.getTransactionListeners()) {
                if (path.endsWith(listener.getReference())) {
                    return listener;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onListenerSave(TypeDescriptorEvent event) {
        if (event.getSource() instanceof ListenerSource) {
            return;
        }
        TransactionListener listener = event.getObject();
        AbstractModule module = listener.getModule();
        Path path = module.resolveSrcPath(listener.getReference());
        appLock.writeFile(path, listener.getSource());

        // With overrides, the file resolved from the event's fully qualified name and the
        // listener's extension is deleted after the new source has been written.
        if (event.hasOverrides()) {
            Path oldPath = module.resolveSourcePath(event.resolveFqn(), listener.getLanguage().getExt());
            appLock.deleteFile(oldPath);
        }
    }

    @Subscribe
    public void onListenerRemove(TypeDescriptorChangeEvent event) {
        if (event.getSource() instanceof ListenerSource) {
            return;
        }
        TransactionListener listener = event.getObject();
        Path path = listener.getModule().resolveSrcPath(listener.getReference());
        appLock.deleteFile(path);
    }

    public TransactionListener createNewListener(String packagePostfix) {
        String className = uniqueClassName();
        String estimatedPackage = packagePostfix;

        if (StringUtils.isBlank(estimatedPackage)) {
            estimatedPackage = listenerPackage();
        }
        ClassNames classNames = ClassNames.of(estimatedPackage, className);
        Language defaultSourceType = project.getDefaultSourceType();
        TransactionListener listener = new TransactionListener();
        listener.setClassName(className);
        listener.setBeanName(project.getNamespace() + "_" + className);
        listener.setPackageName(estimatedPackage);
        listener.setReference(classNames.getReference(defaultSourceType.getExt()));
        listener.setModule(projectGroup);
        listener.setLanguage(defaultSourceType);
        Map<String, String> values = new HashMap<>();
        values.put("copyright", templateEngine.renderOrKeep(project.getCopyright(),
                estimatedPackage, project.getName()));
        values.put("classComment", templateEngine.renderOrKeep(project.getClassComment(),
                estimatedPackage, project.getName()));
        listener.setSource(templateEngine.renderResource(getTemplateName(defaultSourceType), values));
        return listener;
    }

    /**
     * Tries 'NewTransactionListener' first, then appends _1, _2 and so on. If the plain name and
     * _1 are both taken, the result is 'NewTransactionListener_2'.
     */
    private String uniqueClassName() {
        String className = "NewTransactionListener";
        int index = 1;
        while (isClassNameTaken(className)) {
            className = "NewTransactionListener_" + (index++);
        }
        return className;
    }

    /**
     * Compares class names only, ignoring packages.
     */
    private boolean isClassNameTaken(String className) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            if (className.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTemplateName(Language language) {
        return "transactionlistener/newTransactionListener" + language.getExt();
    }

    @Override
    public SourceElement createListener(Path path) {
        return getListenerFor(path);
    }
}
