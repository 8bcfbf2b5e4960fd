/*
 * Walks a source tree and maps each given service to the Java or Groovy file whose comment-free
 * text matches that service's interface class pattern. The visitor is handed to
 * Files.walkFileTree, which calls visitFile once per file. Results build up in one map, read
 * afterwards through getClassesByService.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.util.LanguageDetector;
import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.model.FtsConfigHolder;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BeanClassFinder extends SimpleFileVisitor {
	private Map<ServiceDescriptor, ClassRef> classesByService = new HashMap<>();
	private Path srcRoot;
	private Collection<ServiceDescriptor> services;

	final ServiceFileManager owner;

	public BeanClassFinder(ServiceFileManager ref, Collection services) {
		super();
		owner = ref;
		this.services = services;
		srcRoot = owner.project.getComponent(FtsConfigHolder.class).getSrcPath();
	}

	public FileVisitResult visitSourceFile(Path path, BasicFileAttributes attr) {
		// Entries that are not regular files are passed over, and the walk goes on.
		if (!attr.isRegularFile() || Files.isDirectory(path))
			return FileVisitResult.CONTINUE;
		if (LanguageDetector.isSourceFile(path, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
			String content = FileUtils.read(path);
			// Comments are stripped first, so a mention of the interface inside a comment does not
			// count as a match.
			String commentlessContent = Patterns.COMMENT.matcher(content).replaceAll("");
			for (ServiceDescriptor service : services) {
				Pattern pattern = Patterns.forClass(service.getInterfaceClassName().getFqn());
				Matcher matcher = pattern.matcher(commentlessContent);
				if (matcher.find()) {
					// One file may match several services. If several files match one service, the
					// file visited last wins, because put replaces the earlier entry. The ClassRef
					// is built from the path relative to srcRoot.
					classesByService.put(service, ClassRef.fromPath(srcRoot.relativize(path)));
				}
			}
		}

		return FileVisitResult.CONTINUE;
	}

	public Map<ServiceDescriptor, ClassRef> getClassesByService() {
		return classesByService;
	}

	@Override
	public FileVisitResult visitFile(Object path, BasicFileAttributes attr) {
        return visitSourceFile((Path) path, attr);
	}
}
