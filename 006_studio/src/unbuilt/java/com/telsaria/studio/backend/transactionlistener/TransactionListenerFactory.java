package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendFacade;
import com.telsaria.studio.backend.FreemarkerTemplateRenderer;
import com.telsaria.studio.backend.ModulesManager;
import com.telsaria.studio.backend.ProjectProperties;
import com.telsaria.studio.backend.source.AbstractSourceFactory;
import com.telsaria.studio.common.FileSystemOrigin;
import com.telsaria.studio.common.ProjectModule;
import com.telsaria.studio.common.TypeResolver;
import com.telsaria.studio.common.event.TransactionListenerChangedEvent;
import com.telsaria.studio.common.event.TransactionListenerRemovedEvent;
import com.telsaria.studio.common.model.ModuleInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerFactory extends AbstractSourceFactory {

    public TransactionListenerFactory(Project project,
                                      ModulesManager modulesManager,
                                      TransactionListenerSourceGenerator transactionListenerSourceGenerator,
                                      ProjectProperties projectProperties,
                                      FreemarkerTemplateRenderer freemarkerTemplateRenderer, BackendFacade backendFacade, ProjectModule group) {
        super(project, modulesManager, projectProperties, freemarkerTemplateRenderer, backendFacade, group);
        this.generator = transactionListenerSourceGenerator;
    }

    @PostConstruct
    public void init() {
        // The @Subscribe handlers below receive no events until this registration runs, and
        // destroy undoes it.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public TransactionListener findListener(Path path) {
        // Paths outside the module source folder return null without scanning. Otherwise the first
        // listener whose reference matches the tail of the path wins, and Path.endsWith compares
        // whole name elements, so "a/B.java" matches ".../src/a/B.java" but not
        // ".../src/xa/B.java".
        if (path.startsWith(module.getSrcPath())) {
            for(TransactionListener listener : project.getTransactionListeners()) {
                if(path.endsWith(listener.getReference())) {
                    return listener;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onSourceChanged(TransactionListenerChangedEvent event) {
        // Changes that came from the file system are ignored here, and only edits from other
        // origins are written to disk.
        if (event.getOrigin() instanceof FileSystemOrigin) {
            return;
        }

        TransactionListener transactionListener = event.getTransactionListener();
        ModuleInfo module = transactionListener.getModule();
        // The current source is written at the path built from the module and the reference before
        // any old file is removed.
        Path newFilePath = module.resolvePath(transactionListener.getReference());
        fileManager.writeFile(newFilePath, transactionListener.getSource());

        /* Delete old file if class name was changed */
        if(event.isClassNameChanged()) {
            // The old file path is rebuilt from the previous class name with the listener's
            // current language extension.
            Path oldFilePath = module.resolveSourceFile(event.getOldClassName(), transactionListener.getLanguage().getExt());
            fileManager.deleteFile(oldFilePath);
        }
    }

    @Subscribe
    public void onSourceDeleted(TransactionListenerRemovedEvent event) {
        // This is the same origin filter as in onSourceChanged, so deletions seen on disk are not
        // repeated.
        if (event.getOrigin() instanceof FileSystemOrigin) {
            return;
        }

        TransactionListener transactionListener = event.getTransactionListener();
        // The file is located the same way onSourceChanged writes it, so the removed listener must
        // still carry its module and reference.
        Path filePath = transactionListener.getModule().resolvePath(transactionListener.getReference());
        fileManager.deleteFile(filePath);
    }

    public TransactionListener createListener(String packageName) {
        // Uniqueness is checked against the class names of all project listeners, regardless of
        // package, so the name can be chosen before the package is known.
        String className = nextFreeClassName();
        // A null, empty or whitespace-only package falls back to getDefaultPackage.
        if (StringUtils.isBlank(packageName)) {
            packageName = getDefaultPackage();
        }

        TypeResolver types = TypeResolver.of(packageName, className);
        SourceType sourceType = project.getDefaultSourceType();

        TransactionListener listener = new TransactionListener();
        listener.setClassName(className);
        // The bean name is prefixed with the project namespace, so namespace "demo" and class
        // NewTransactionListener_2 give "demo_NewTransactionListener_2".
        listener.setBeanName(project.getNamespace() + "_" + className);
        listener.setPackageName(packageName);
        listener.setReference(types.getReference(sourceType.getExt()));
        listener.setModule(module);
        listener.setLanguage(sourceType);

        Map<String, String> binding = new HashMap<>();
        binding.put("copyright", templateRenderer.renderText(project.getCopyright(), packageName, project.getName()));
        binding.put("classComment", templateRenderer.renderText(project.getClassComment(), packageName, project.getName()));

        listener.setSource(templateRenderer.render(getTemplatePath(sourceType), binding));
        return listener;
    }

    /**
     * Tries the plain name first, then an increasing suffix: with NewTransactionListener and
     * NewTransactionListener_1 taken, the loop moves to _1 and then to _2, which is free, and
     * returns NewTransactionListener_2. Each attempt rescans all listeners.
     */
    private String nextFreeClassName() {
        String listenerName = "NewTransactionListener";
        int i = 1;
        while (classNameExists(listenerName)) {
            listenerName = "NewTransactionListener_" + (i++);
        }
        return listenerName;
    }

    /**
     * The comparison is exact and case-sensitive on the class name alone, so an equal name in
     * another package still counts as taken.
     */
    private boolean classNameExists(String className) {
        for(TransactionListener listener : project.getTransactionListeners()) {
            if(className.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTemplatePath(SourceType type) {
        // The extension is appended exactly as SourceType.getExt returns it, with no separator
        // added.
        return "transactionlistener/newTransactionListener" + type.getExt();
    }

    @Override
    public SourceElement getListener(Path path) {
        // Satisfies the base class lookup by delegating to findListener, so it also returns null
        // for paths that match no listener.
        return findListener(path);
    }
}
