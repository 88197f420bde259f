/*
 * Reads a workbook XML file, checks its form, and records the workbook resource and its links to
 * pages and datasets in a shared Resources collection. discoverResource parses the file with the
 * inherited XML parser and rejects empty files or a root element other than workbook. It then
 * checks the id against the filename and the title for markup; these two checks throw only when
 * failOnError is set. Each distinct page adds a pair of dependencies, and each dataset reference
 * adds a utilizes dependency. The resource itself is validated and registered only after all its
 * dependencies are added.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.ResourceDependency;
import edu.cmu.oli.content.tools.builder.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

final public class WorkbookResourceBuilder extends BasicResourceBuilder {
	/**
	 * No setup is needed, because all work happens per file in discoverResource.
	 */
	@Override
	public void init()
	throws BuildException {
	}

	@Override
	public void discoverResource(FilePath filePath, Resources rsrcs)
	throws BuildException {
		if (filePath == null)
				throw new NullPointerException(
						"'filePath' cannot be null");
		if (rsrcs == null)
				throw new NullPointerException(
						"'rsrcs' cannot be null");
		
		ResourceType resType = getResourceType();
		FileMapper fileMapper = getFileMapper();
		String href = filePath.getHref();
		File file = fileMapper.getLocalFile(href);
		edu.cmu.oli.content.model.File file_manifest = fileMapper.getManifestFile(href);
		
		log.info("Creating workbook resource: " + filePath);
		
		// Checked before parsing so that a zero-byte file gets its own message rather than a
		// parser error.
		if (file.length() == 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("File contains zero bytes, empty file: ");
			msg.append("href=").append(href);
			log.error(msg);
			throw new BuildException(msg.toString());
		}
		
		Document doc;
		try {
			doc = getXMLDocumentParser().parseDocument(file, true);
		} catch (IOException exception) {
			StringBuilder msg = new StringBuilder();
			msg.append("I/O error while loading resource file: ");
			msg.append("file=").append(file);
			log.error(msg, exception);
			throw new BuildException(msg.toString(), exception);
		} catch (JDOMException exception) {
			throw new BuildException("Error while parsing workbook XML.",
					exception);
		}
		
		Element rootElem = doc.getRootElement();
		if (!"workbook".equals(rootElem.getName())) {
			StringBuilder msg = new StringBuilder();
			msg.append("Invalid workbook document. Root element ");
			msg.append("must be named 'workbook': ");
			msg.append("href=").append(href);
			log.error(msg);
			throw new BuildException(msg.toString());
		}
		
		String filenameFromHref = filePath.getName();
		String resourceId = rootElem.getAttributeValue("id");
		// For a file named intro.xml the root id must be intro; a missing id gives null.xml and so
		// a mismatch. Without failOnError the build goes on using the id as given.
		if (!filenameFromHref.equals(resourceId + ".xml")) {
			StringBuilder msg = new StringBuilder();
			msg.append("Resource ID does not match filename: ");
			msg.append("id=").append(resourceId).append(", ");
			msg.append("filename=").append(filenameFromHref);
			log.error(msg);
			if (failOnError()) {
				throw new BuildException(msg.toString());
			}
		}
		
		ResourceInfo ri = new ResourceInfo(resourceId, resType, file_manifest);
		
		// Metadata
		Element metadata = rootElem.getChild("metadata");
		// The metadata and title elements are required here, since JDOM's getChild returns null
		// when a child is absent.
		Element title = metadata.getChild("title");
		if (!title.getChildren().isEmpty()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Document title may contain only text, XML was ");
			msg.append("found within title:");
			msg.append("resource=").append(resourceId).append(", ");
			msg.append("href=").append(href);
			log.error(msg);
			if (failOnError()) {
				throw new BuildException(msg.toString());
			}
		}
		// getTextNormalize trims and collapses whitespace in the title's own text, so text inside
		// any nested elements is not included.
		ri.setTitle(title.getTextNormalize());
		
		// Document structure
		Element structure = rootElem.getChild("structure");
		Element pages = structure.getChild("pages");
		
		@SuppressWarnings("unchecked")
		Collection<Element> pageList = pages.getChildren("page");
		
		// Records page ids already seen, so a repeated page is logged and skipped and each page
		// gets exactly one pair of dependencies.
		Set<String> pageIdSet = new HashSet<String>();
		for (Element page : pageList) {
			String pageId = page.getAttributeValue("id");
			if (pageIdSet.contains(pageId)) {
				StringBuilder msg = new StringBuilder();
				msg.append("Invalid workbook, duplicate page: ");
				msg.append("page=").append(pageId).append(", ");
				msg.append("resource=").append(resourceId).append(", ");
				msg.append("href=").append(href);
				log.error(msg);
				if (failOnError()) {
					throw new BuildException(msg.toString());
				}
			} else {
				pageIdSet.add(pageId);
				// Forward link: the workbook contains the page, typed as a workbook page.
				ResourceDependency rd = new ResourceDependency(resourceId,
						DependencyType.CONTAINS, pageId);
				rd.setDestinationType("x-oli-workbook_page");
				rsrcs.addResourceDependency(rd);
				
				// Reverse link from the page back to this workbook, typed with this builder's
				// resource type.
				rd = new ResourceDependency(pageId, DependencyType.MEMBEROF,
						resourceId);
				rd.setDestinationType(getResourceType().getId());
				rsrcs.addResourceDependency(rd);
			}
		}
		
		// Pre-defined datasets used in the file.
		Element processing = rootElem.getChild("processing");
		// Processing and datasets are optional; when either is absent the workbook has no utilizes
		// dependencies.
		if (processing != null) {
			Element datasets = processing.getChild("datasets");
			if (datasets != null) {
				@SuppressWarnings("unchecked")
				Collection<Element> dsList = datasets.getChildren("dataset");
				for (Element ds : dsList) {
					// Every dataset entry adds a dependency, with no duplicate check as there is
					// for pages.
					String dsid = ds.getAttributeValue("idref");
					ResourceDependency rd = new ResourceDependency(resourceId,
							DependencyType.UTILIZES, dsid);
					rd.setDestinationType("x-oli-dataset");
					rsrcs.addResourceDependency(rd);
				}
			}
		}
		
		// Validate and register the resource
		rsrcs.validateAndAddResource(ri);
	}

}
