/*
 * Turns one CPL section XML file into a section resource, plus two dependency edges for each item
 * it lists. discoverResource checks that the file is not empty, parses it with the inherited XML
 * parser, requires a 'section' root and compares the root id with the filename. It then walks the
 * 'item' children and registers a CONTAINS edge and a MEMBEROF edge for each distinct item id on
 * the shared Resources. The section resource itself is validated and added only after that. Empty,
 * unreadable or wrongly rooted files always throw, while id mismatches and duplicate items throw
 * only when failOnError() is true and are otherwise logged and passed over.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class CPLSectionResourceBuilder extends BasicResourceBuilder {

	/**
	 * No setup is needed, since all work happens per file in discoverResource.
	 */
	@Override
	public void init() throws BuildException {
	}

	@Override
	public void discoverResource(final FilePath filePath, final Resources rsrcs) 
			throws BuildException {

        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");
        
        ResourceType resourceType = getResourceType();
        FileMapper fileMapper = getFileMapper();
        String href = filePath.getHref();
        File f = fileMapper.getLocalFile(href);
        edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(href);
        
        log.info("Creating CPL section resource: " + filePath);
        
        // An empty file is rejected before parsing whatever failOnError() says, so the error
        // reports the href rather than a parser fault.
        if (f.length() == 0) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("File contains zero bytes, empty file: ");
            buf.append("href=").append(href);

            log.error(buf);
            throw new BuildException(buf.toString());
        }
        
        Document doc = null;
        
        try {
            doc = getXMLDocumentParser().parseDocument(f, true);
        }
        // I/O error
        catch (IOException e) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("I/O error while loading resource file: ");
            buf.append("file=").append(f);
            
            log.error(buf, e);
            throw new BuildException(buf.toString(), e);
        }
        // Parse error
        catch (JDOMException e) {
            // Parse failures always abort the build, and the JDOM exception is kept as the cause.
            throw new BuildException("Error while parsing CPL section XML.", e);
        }
        
        Element rootElem = doc.getRootElement();
        
        // Validate root element
        if (!"section".equals(rootElem.getName())) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("Invalid CPL section document. Root element ");
            buf.append("must be named 'section': ");
            buf.append("href=").append(href);
            
            log.error(buf);
            throw new BuildException(buf.toString());
        }
        
        // Check resource ID against filename
        String filename = filePath.getName();
        String id = rootElem.getAttributeValue("id");

        // The id plus ".xml" must equal the file name, so id "s1" matches "s1.xml" but not
        // "S1.xml"; when failOnError() is false the mismatch is only logged and the id from the
        // XML is still used.
        if (!filename.equals(id + ".xml")) {
            StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(id).append(", ");
            buf.append("filename=").append(filename);
            
            log.error(buf);
            
            if (failOnError())
                throw new BuildException(buf.toString());
        }
        
        ResourceInfo rsrc = new ResourceInfo(id, resourceType, manifestFile);
        
        // title: optional
        String title = rootElem.getAttributeValue("title");
        
        // A missing title attribute is passed on as null.
        rsrc.setTitle(title);
        
        // Get a list of all the items
        Set<String> itemIds = new HashSet<String>();
        // Only direct 'item' children of the root are read, in document order.
        List items = rootElem.getChildren("item");
        
        for (Iterator iter = items.iterator(); iter.hasNext(); ) {
            Element item = (Element) iter.next();

            // Add resource dependency
            String itemRef = item.getAttributeValue("id");

            // For items "a", "b", "a" the third entry is logged as a duplicate and, unless
            // failOnError() stops the build, skipped, so four edges are added rather than six.
            if (itemIds.contains(itemRef)) {
                StringBuilder buf = new StringBuilder();
                
                buf.append("Invalid CPL section, duplicate item: ");
                buf.append("item=").append(itemRef).append(", ");
                buf.append("resource=").append(id).append(", ");
                buf.append("href=").append(href);
                
                log.error(buf);
                
                if (failOnError())
                    throw new BuildException(buf.toString());
            }
            else {
                ResourceDependency rd = null;
                
                // Forward edge: the section contains the item, and the destination is typed as a
                // CPL item.
                rd = new ResourceDependency(id, DependencyType.CONTAINS, itemRef);
                rd.setDestinationType("x-cmu-phil-cpl-item");

                rsrcs.addResourceDependency(rd);

                // Reverse edge: the item is a member of this section, typed as a CPL section, so
                // the relation can be followed from either end.
                rd = new ResourceDependency(itemRef, DependencyType.MEMBEROF, id);
                rd.setDestinationType("x-cmu-phil-cpl-section");

                rsrcs.addResourceDependency(rd);

                // The id is recorded only after both edges are added, so the first occurrence of
                // an id is the one that gets linked.
                itemIds.add(itemRef);
            }
        }
				
		// The section is handed over only after every one of its item edges has been registered.
		rsrcs.validateAndAddResource(rsrc);
	}
}
