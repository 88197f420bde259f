/*
 * Turns one object bank file, a 'questestinterop' root wrapping an 'objectbank' element of item
 * sections, into a ResourceInfo and registers it. discoverResource resolves and parses the file,
 * passing false as the parser flag where the other builders pass true. It takes the resource id
 * from the bank's 'ident' attribute and uses the bank's 'title' attribute, falling back to the id.
 * It then walks each section and its items, passing every ident through the inherited
 * validateIdentifier and a per-file set that catches duplicates among bank, sections and items. It
 * also warns once when sections differ in item count.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class discovers and processes object bank resources. Object banks
 * are used as storage elements for test items.
 *
 */
public final class ObjectBankResourceBuilder extends BasicResourceBuilder
{

	/**
	 * Creates an instance of <code>ObjectBankResourceBuilder</code>.
	 */
	public ObjectBankResourceBuilder()
	{
		super();
	}
	
	@Override
	public void init() throws BuildException
	{
	}
	
	/**
	 * Discovers and validates an object bank resource file.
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
		
		log.info("Creating object bank resource: " + filePath);
		
		// An empty or missing file is always fatal, since File.length returns 0 for both.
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
			doc = getXMLDocumentParser().parseDocument(file, false);
		} catch (IOException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append("I/O error while loading resource file: ");
			sb.append("file=").append(file);
			log.error(sb, e);
			throw new BuildException(sb.toString(), e);
		} catch (JDOMException e) {
			throw new BuildException("Error while parsing object bank XML.", e);
		}
		
		final Element rootElt = doc.getRootElement();
		if(!"questestinterop".equals(rootElt.getName()))
		{
			// Invalid object bank document
			final StringBuilder sb = new StringBuilder();
			sb.append("Invalid object bank document. Root element ");
			sb.append("must be named 'questestinterop': ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		// getChild returns the first objectbank child, so any further objectbank elements are
		// ignored.
		final Element bankElt = rootElt.getChild("objectbank");
		if(bankElt == null)
		{
			// Invalid object bank document
			final StringBuilder sb = new StringBuilder();
			sb.append("Invalid object bank. Root element must have ");
			sb.append("a child element named 'objectbank': ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		final String fileName = filePath.getName();
		// The id comes from the objectbank element, not from the root, and must equal the file
		// name without '.xml'.
		final String rsrcId = bankElt.getAttributeValue("ident");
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
		
		// Start creating a list of item identifiers
		final Set<String> idSet = new HashSet<String>();
		// Seeding the set with the bank id means a section or item that reuses the bank's ident is
		// reported as a duplicate.
		idSet.add(rsrcId);

		// Create resource
		final ResourceInfo rsrcInfo = new ResourceInfo(rsrcId, rType, manifestFile);
		
		final String tmpTitle = bankElt.getAttributeValue("title");
		// A missing or whitespace-only title falls back to the id, so title="  " with ident bank01
		// gives "bank01"; a non-blank title is kept untrimmed.
		final String title = (tmpTitle!=null&&!"".equals(tmpTitle.trim())?tmpTitle:rsrcId);
		rsrcInfo.setTitle(title);
		
		// getChildren() returns element children of any name, so stray elements reach the loop and
		// are rejected there; a bank with no child elements at all is always fatal.
		final Collection<Element> sections = bankElt.getChildren();
		if(sections.isEmpty())
		{
			// Empty object bank
			final StringBuilder sb = new StringBuilder();
			sb.append("Object bank is empty, document contains no ");
			sb.append("sections: resources=").append(rsrcId).append(", ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		// Walk the document
		int refSectCount = 0; // Reference (acceptable) size for all sections
		for(Iterator<Element> iter = sections.iterator(); iter.hasNext();)
		{
			final Element elt = iter.next();
			final String sectName = elt.getName();
			if(!"section".equals(sectName))
			{
				// Illegal element name
				final StringBuilder sb = new StringBuilder();
				sb.append("Illegal element. Object banks may contain ");
				sb.append("only sections of items: ");
				sb.append("element=").append(sectName).append(", ");
				sb.append("resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				if(failOnError())
					throw new BuildException(sb.toString());
				// The continue skips the id and item checks for the stray element when failOnError
				// lets the build go on.
				continue;
			}
			
			// Validate this section
			final String id = validateIdentifier(elt, "ident", rsrcInfo);
			if(idSet.contains(id))
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Duplicate identifier in object bank: ");
				sb.append("id=").append(id).append(", ");
				sb.append("resources=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				if(failOnError())
					throw new BuildException(sb.toString());
			}
			// The id is added after the check, so each repeat of the same id is logged again.
			idSet.add(id);
			
			// Walk this section
			final Collection<Element> items = elt.getChildren("item");
			// With failOnError false an empty section is only logged and still takes part in the
			// size check with a size of 0.
			if(items.isEmpty())
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Section must contain at least one item: ");
				sb.append("section=").append(id).append(", ");
				sb.append("resources=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				if(failOnError())
					throw new BuildException(sb.toString());
			}
			
			for(Iterator<Element> iter2 = items.iterator(); iter2.hasNext();)
			{
				final Element elt2 = iter2.next();
				
				// Validate this item
				final String itemId = validateIdentifier(elt2, "ident", rsrcInfo);
				if(idSet.contains(itemId))
				{
					final StringBuilder sb = new StringBuilder();
					sb.append("Duplicate identifier in object bank: ");
					sb.append("id=").append(itemId).append(", ");
					sb.append("resources=").append(rsrcId).append(", ");
					sb.append("href=").append(href);
					log.error(sb);
					if(failOnError())
						throw new BuildException(sb.toString());
				}
				idSet.add(itemId);
			}
			
			// All sections should be the same size
			final int sectSize = items.size();
			// refSectCount is 0 until a non-empty section anchors it, positive once it holds that
			// section's size, and -1 after a mismatch, which stops any further warnings. Sections
			// of 3, 3, 2 and 4 items anchor at 3, warn at 2, then ignore 4. An empty first section
			// leaves it at 0, so the next section anchors instead.
			if(refSectCount > 0 && refSectCount != sectSize)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Sections do not contain the same number of ");
				sb.append("items: resource=").append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.warn(sb);
				refSectCount = -1; // Invalidate reference size counter
			}
			else if(refSectCount == 0)
			{
				refSectCount = sectSize; // Anchor the reference size
			}
		}
		
		// The resource is added only after every section has been walked and no fatal check has
		// thrown.
		rsrcs.validateAndAddResource(rsrcInfo);
	}

}
