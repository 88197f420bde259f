/*
 * Turns one feedback XML file into a ResourceInfo and registers it with the shared Resources
 * collection. The file is refused if it is empty, is not parseable XML, or has a root that is not
 * 'feedback'. After those checks, discoverResource compares the root id plus '.xml' with the file
 * name and copies the title and optional short title. It then hands the document to the inherited
 * validateActivity, indexObjectives and createLinkEdges. Finally it scans prompts and labels for
 * empty ones and checks each likert scale's size, center and label values before calling
 * validateAndAddResource. Checks wrapped in failOnError() throw only when it returns true; the
 * rest either always throw or only warn.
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
import java.util.Collection;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class FeedbackResourceBuilder extends BasicResourceBuilder
{
	public FeedbackResourceBuilder()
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
	 * Discovers and validates a feedback resource file.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void discoverResource(FilePath filePath, Resources rsrcs) throws BuildException
	{
		// Both arguments are checked before any mapper lookup, so a null fails fast with a
		// NullPointerException rather than a BuildException.
		if(filePath == null)
			throw new NullPointerException("'filePath' cannot be null");
		if(rsrcs == null)
			throw new NullPointerException("'rsrcs' cannot be null");

		final ResourceType rType = getResourceType();
		final FileMapper mapper = getFileMapper();
		
		final String href = filePath.getHref();
		// The same href resolves to the local file that is read from disk and to the manifest
		// entry that is stored in the resource.
		final File file = mapper.getLocalFile(href);
		final edu.cmu.oli.content.model.File manifestFile = mapper.getManifestFile(href);
		
		log.info("Creating feedback resource: " + filePath);
		
		// An empty file is fatal whatever failOnError says; java.io.File.length also returns 0 for
		// a file that does not exist, so a missing file ends here too.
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
			throw new BuildException("Error while parsing feedback XML.", e);
		}
		
		final Element rootElt = doc.getRootElement();
		if(!"feedback".equals(rootElt.getName()))
		{
			// Invalid feedback document
			final StringBuilder sb = new StringBuilder();
			sb.append("Invalid feedback document. Root element ");
			sb.append("must be named 'feedback': ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		final String fileName = filePath.getName();
		final String rsrcId = rootElt.getAttributeValue("id");
		// If the id attribute is absent, rsrcId is null and the name compared is "null.xml", so
		// the mismatch is reported; a file named intro_survey.xml with id="intro_survey" passes.
		if(!fileName.equals(rsrcId + ".xml"))
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("Resource ID does not match filename: ");
			sb.append("id=").append(rsrcId).append(", ");
			sb.append("filename=").append(fileName);
			log.error(sb);
			// When failOnError is false, processing goes on with the document's id, so the
			// resource is registered under the XML id, not the file name.
			if(failOnError())
				throw new BuildException(sb.toString());
		}
		
		// Only child elements are counted, so a description holding plain text alone also draws
		// this warning; it never stops the build.
		if(rootElt.getChild("description").getChildren().isEmpty())
		{
			// Empty description
			final StringBuilder sb = new StringBuilder();
			sb.append("Description is empty, document contains no ");
			sb.append("content: resource=").append(rsrcId).append(", ");
			sb.append("href=").append(href);
			log.warn(sb);
		}
		
		// Create resource
		final ResourceInfo rsrcInfo = new ResourceInfo(rsrcId, rType, manifestFile);
		
		// A title must hold only text; getTextNormalize then trims and collapses whitespace, so "
		// Course   Survey " becomes "Course Survey".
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
		// short_title is optional; when it is absent the short title is simply never set.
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
		
		// These inherited checks run after the title is set on rsrcInfo; only createLinkEdges is
		// given rsrcs.
		validateActivity(filePath, rsrcInfo, doc);
		indexObjectives(rsrcInfo, doc);
		createLinkEdges(rsrcInfo, doc, rsrcs);
		
		final Collection<Element> promptElts;
		try {
			// The XPath union picks up every prompt and every label at any depth, including the
			// labels inside likert_scale elements that are checked again below.
			promptElts = getXPathInstance("//prompt | //label").selectNodes(doc);
		} catch (JDOMException e) {
			// Shouldn't happen
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		for(Iterator<Element> iter = promptElts.iterator(); iter.hasNext();)
		{
			final Element promptElt = iter.next();
			final String s = promptElt.getTextNormalize();
			
			final boolean hasChildElts = !promptElt.getChildren().isEmpty();
			// An element counts as empty only when it has neither child elements nor
			// non-whitespace text; the break means the first empty one ends the scan.
			if(!hasChildElts && (s == null || "".equals(s)))
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Document contains empty ");
				sb.append(promptElt.getName()).append("(s): ");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.warn(sb);
				break; // Only log this warning once per file
			}
		}
		
		final Collection<Element> scaleElts;
		try {
			scaleElts = getXPathInstance("//likert_scale").selectNodes(doc);
		} catch (JDOMException e) {
			// Shouldn't happen
			throw new RuntimeException(e);
		}
		for(Iterator<Element> iter = scaleElts.iterator(); iter.hasNext();)
		{
			final Element scaleElt = iter.next();
			
			int size = 0;
			int center = 0;
			boolean hasError = false;
			
			// Get scale size
			final Attribute sizeAttr = scaleElt.getAttribute("size");
			try {
				size = sizeAttr.getIntValue();
				// A scale needs the same number of points on each side of its center, so an even
				// size such as 4 is rejected.
				if(size % 2 == 0)
				{
					final StringBuilder sb = new StringBuilder();
					sb.append("Size of likert scale must be an odd integer: ");
					sb.append("size=").append(size).append(", ");
					sb.append("resource=").append(rsrcId).append(", ");
					sb.append("href=").append(href);
					log.error(sb);
					// Setting hasError makes the bounds check below skip this scale even when
					// failOnError lets the loop continue.
					hasError = true;
					if(failOnError())
						throw new BuildException(sb.toString());
				}
			} catch(DataConversionException e) {
				final StringBuilder sb = new StringBuilder();
				sb.append("Size of likert scale must be an odd integer: ");
				sb.append("size=").append(sizeAttr.getValue()).append(", ");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				hasError = true;
				if(failOnError())
					throw new BuildException(sb.toString());
			}
			
			// Get center value
			final Attribute centerAttr = scaleElt.getAttribute("center");
			try {
				center = centerAttr.getIntValue();
			} catch(DataConversionException e) {
				final StringBuilder sb = new StringBuilder();
				sb.append("Center of likert scale must be an integer: ");
				sb.append("center=").append(centerAttr.getValue()).append(", ");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				hasError = true;
				if(failOnError())
					throw new BuildException(sb.toString());
			}
			
			// The continue skips only this scale's labels; later scales are still checked.
			if(hasError)
			{
				// Can't proceed if these attributes have malformed values
				continue;
			}
			
			// Get likert scale labels
			final Collection<Element> labels = scaleElt.getChildren("label");
			// Integer division gives the half-width, so size 5 with center 3 allows values 1 to 5,
			// and size 7 with center 0 allows -3 to 3.
			final int lowerBound = center - (size/2);
			final int upperBound = center + (size/2);
			for(Iterator<Element> iter2 = labels.iterator(); iter2.hasNext();)
			{
				final Element labelElt = iter2.next();
				
				final Attribute valueAttr = labelElt.getAttribute("value");
				try {
					final int value = valueAttr.getIntValue();
					// Both bounds are inclusive, so with bounds 1 to 5 a label value of 0 or 6 is
					// reported and 5 passes.
					if(value < lowerBound || value > upperBound)
					{
						final StringBuilder sb = new StringBuilder();
						sb.append("Label value not within bounds of likert scale: ");
						sb.append("value=").append(value).append(", ");
						sb.append("resource=").append(rsrcId).append(", ");
						sb.append("href=").append(href);
						log.error(sb);
						if(failOnError())
							throw new BuildException(sb.toString());
					}
				} catch(DataConversionException e) {
					final StringBuilder sb = new StringBuilder();
					sb.append("Value of likert scale label must be an integer: ");
					sb.append("value=").append(valueAttr.getValue()).append(", ");
					sb.append("resource=").append(rsrcId).append(", ");
					sb.append("href=").append(href);
					log.error(sb);
					if(failOnError())
						throw new BuildException(sb.toString());
				}
			}
		}
		
		// The resource is registered only after every check has passed or, with failOnError false,
		// been reduced to a log entry.
		rsrcs.validateAndAddResource(rsrcInfo);
	}
	
}
