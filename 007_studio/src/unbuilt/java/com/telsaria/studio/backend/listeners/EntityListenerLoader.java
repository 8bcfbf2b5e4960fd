/*
 * Finds entity listener source files under a module's source folder and registers them on the
 * project, posting a configuration change event when the project's entity listener list ends up
 * different. A full reload clears the list, collects paths through a file tree walk, and passes
 * each file to the handler, which prepares and loads it before it is added. Source text counts as
 * an entity listener when, after one shared pattern strips it, a second pattern finds a match.
 */
package com.telsaria.studio.backend.listeners;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.ExceptionDetails;
import com.telsaria.studio.common.ListenerPatterns;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ProjectModule;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.ListenerDescriptor;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class EntityListenerLoader extends AbstractListenerLoader {
	
	public EntityListenerLoader(Project project, EventBus eventBus, ListenerHandler handler, ProjectModule module) {
		super(project, eventBus, module);
		this.handler = handler;
	}
	
	@PostConstruct
	public void init() {
	}
	
	@PreDestroy
	public void destroy() {
		// Stops this loader from receiving bus events once the container destroys it.
		eventBus.unregister(this);
	}
	
	@Override
	protected void loadListeners() {
		log.debug("Entity listeners");
		// The event is created before the list is cleared and finished only after every collected
		// file has been tried, and it is posted only if it reports changes.
		ConfigChangedEvent event = new ConfigChangedEvent(project, this);
		project.getEntityListeners().clear();
		
		Path folder = module.getSrcPath();
		
		PathCollector collector = new PathCollector(this, folder);
		try {
			Files.walkFileTree(folder, collector);
		} catch (IOException e) {
			// A failed walk aborts the reload after the list has already been cleared.
			throw new RuntimeException(e);
		}
		
		for (Path path : collector.collectPaths()) {
			loadListener(path);
		}
		event.finish();
		
		if (event.hasChanges()) {
			eventBus.post(event);
		}
	}
	
	@Override
	protected void loadListener(Path path) {
		String fileName = path.getFileName().toString();
		// The extension keeps its leading dot, e.g. Foo.groovy gives .groovy, and is used both for
		// the reference and for the language lookup.
		String ext = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
		ClassNames names = ClassNames.parse(path);
		EntityListener listener = new EntityListener();
		listener.setPackageName(names.getPackageName());
		listener.setClassName(names.getClassName());
		listener.setReference(names.toReference(ext));
		listener.setModule(module);
		listener.setLanguage(Language.fromExtension(ext));
		
		try {
			handler.prepare(listener);
			handler.load(listener);
			project.getEntityListeners().add(listener);
		} catch (Exception e) {
			notifier.showError("Error loading entity listener " + names.getFullName()
					+ "<br/>" + ExceptionDetails.describe(e).toString());
		}
	}
	
	@Override
	protected void removeListener(ListenerDescriptor listener) {
		ConfigChangedEvent event = new ConfigChangedEvent(project, this);
		project.getEntityListeners().remove(listener);
		event.finish();
		if (event.hasChanges()) {
			eventBus.post(event);
		}
	}
	
	@Override
	public String extractEntityClass(String javaSource) {
		// Returns group 1 of the first match in the stripped source, or null when there is none;
		// matchesListener runs the same search and only reports whether it matched.
		String source = ListenerPatterns.STRIP.matcher(javaSource).replaceAll("");
		Matcher matcher = ListenerPatterns.ENTITY.matcher(source);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}
	
	public boolean matchesListener(String javaSource) {
		String source = ListenerPatterns.STRIP.matcher(javaSource).replaceAll("");
		return ListenerPatterns.ENTITY.matcher(source).find();
	}
}
