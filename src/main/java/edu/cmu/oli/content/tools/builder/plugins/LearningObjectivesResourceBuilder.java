/*
 * Turns one learning-objectives XML file into a ResourceInfo, records the ids of the root's
 * objective children in a set shared through the Resources attributes, and registers the resource.
 * discoverResource follows the same steps as the feedback builder: resolve the href, reject an
 * empty file, parse, require an 'objectives' root, match the id to the file name, and copy the
 * title and optional short title. It then runs the inherited validateActivity with an extra true
 * argument. Because the id set lives on rsrcs, an objective id repeated in a later file is
 * reported there, so which file gets the error depends on discovery order.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.Resources;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class LearningObjectivesResourceBuilder extends BasicResourceBuilder
{
	public LearningObjectivesResourceBuilder()
	{
	}

	/* (non-Javadoc)
	 * @see edu.cmu.oli.content.tools.builder.ResourceBuilder#init()
	 */
	@Override
	public void init() throws BuildException
	{
	}

	/**
	 * Validates one objectives file, adds its objective ids to the set shared through rsrcs, and
	 * registers the resource last.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void discoverResource(FilePath filePath, Resources rsrcs) throws BuildException
	{
		if(filePath == null)
			throw new NullPointerException("'filePath' cannot be null");
		if(rsrcs == null)
			throw new NullPointerException("'rsrcs' cannot be null");

		final ResourceType rType = getResourceType();
		final FileMapper mapper = getFileMapper();
		
		final String href = filePath.getHref();
		final File file = mapper.getLocalFile(href);
		final edu.cmu.oli.content.model.File manifestFile = mapper.getManifestFile(href);
		
		log.info("Creating learning objectives resource: " + filePath);
		
		// An empty or missing file is always fatal, since File.length returns 0 in both cases.
		if(file.length() == 0)
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("File contains zero bytes, empty file: ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}

		Document doc;
		try {
			doc = getXMLDocumentParser().parseDocument(file, true);
		} catch (IOException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append("I/O error while loading resource file: ");
			sb.append("file=").append(file);
			log.error(sb, e);
			throw new BuildException(sb.toString(), e);
		} catch (JDOMException e) {
			throw new BuildException("Error while parsing learning objectives XML.", e);
		}
		
		final Element rootElt = doc.getRootElement();
		if(!"objectives".equals(rootElt.getName()))
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("Invalid document. Root element must ");
			sb.append("be named 'objectives': ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		final String fileName = filePath.getName();
		final String rsrcId = rootElt.getAttributeValue("id");
		// With failOnError false a mismatch is only logged, and the resource keeps the id from the
		// XML.
		if(!fileName.equals(rsrcId + ".xml"))
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("Resource ID does not match filename: ");
			sb.append("id=").append(rsrcId).append(", ");
			sb.append("filename=").append(fileName);
			log.error(sb);
			if(failOnError())
				throw new BuildException(sb.toString());
		}
		
		// Create resource
		final ResourceInfo rsrcInfo = new ResourceInfo(rsrcId, rType, manifestFile);
		
		final Element titleElt = rootElt.getChild("title");
		if(!titleElt.getChildren().isEmpty())
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("Document title may contain only text, XML was ");
			sb.append("found within title:");
			sb.append("resource=").append(rsrcId).append(", ");
			sb.append("href=").append(href);
			log.error(sb);
			if(failOnError())
				throw new BuildException(sb.toString());
		}
		rsrcInfo.setTitle(titleElt.getTextNormalize());
		final Element shortTitleElt = rootElt.getChild("short_title");
		if(shortTitleElt != null)
		{
			if(!shortTitleElt.getChildren().isEmpty())
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Short title may contain only text, XML was ");
				sb.append("found within title:");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				if(failOnError())
					throw new BuildException(sb.toString());
			}
			rsrcInfo.setShortTitle(shortTitleElt.getTextNormalize());
		}
		
		// Unlike the feedback builder, this passes a fourth argument of true, and indexObjectives
		// and createLinkEdges are not called.
		validateActivity(filePath, rsrcInfo, doc, true);
		
		// The set is created on the first objectives file and stored back on rsrcs, so every later
		// file adds to the same instance; the unchecked cast is why the method suppresses
		// warnings.
		Set<String> objectives = (Set<String>) rsrcs.getAttribute("objectives");
		if(objectives == null)
		{
			objectives = new HashSet<String>();
			rsrcs.setAttribute("objectives", objectives);
		}
		// Only direct objective children of the root are collected; objectives nested deeper are
		// not checked.
		for(Iterator<Element> iter = rootElt.getChildren("objective").iterator(); iter.hasNext();)
		{
			final Element objElt = iter.next();
			final String id = objElt.getAttributeValue("id");
			// Set.add returns false for an id already present from this file or an earlier one; a
			// missing id adds null, so a second objective without an id is reported as a duplicate
			// of null.
			if(!objectives.add(id))
			{
				// Duplicate ID
				final StringBuilder sb = new StringBuilder();
				sb.append("Duplicate learning objective found, each ");
				sb.append("objective must have a unique ID:");
				sb.append("id=").append(id).append(", ");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				// With failOnError false the duplicate is only logged, and the set keeps a single
				// copy of the id.
				if(failOnError())
					throw new BuildException(sb.toString());
			}
		}
		
		
		// The objective ids are already in the shared set before this call, whatever it does with
		// the resource.
		rsrcs.validateAndAddResource(rsrcInfo);
	}

}
