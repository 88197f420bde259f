/*
 * Turns one dataset descriptor XML file into a resource entry with its id and title.
 * discoverResource rejects empty files, parses the XML, requires a 'dataset_descriptor' root,
 * checks that the root id matches the filename, and reads the title from the 'title' element
 * inside the root's 'dataset' child. Empty, unreadable or wrongly rooted files always fail, while
 * an id mismatch or markup inside the title throws only when failOnError() is true.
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

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class DatasetResourceBuilder extends BasicResourceBuilder {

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
        
        log.info("Creating dataset resource: " + filePath);
        
        // Zero-length files are rejected before parsing regardless of failOnError(), so the error
        // reports the href.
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
            // Parse failures always abort the build, with the JDOM exception kept as the cause.
            throw new BuildException("Error while parsing dataset XML.", e);
        }
        
        Element rootElem = doc.getRootElement();

        // Validate root element
        if (!"dataset_descriptor".equals(rootElem.getName())) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("Invalid dataset document. Root element ");
            buf.append("must be named 'dataset_descriptor': ");
            buf.append("href=").append(href);
            
            log.error(buf);
            throw new BuildException(buf.toString());
        }
        
        // Check resource ID against filename
        String filename = filePath.getName();
        String id = rootElem.getAttributeValue("id");

        // For example, "sales.xml" needs id "sales"; a mismatch with failOnError() false is logged
        // and the XML id is still used.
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

        // title: required
        Element datasetElem = rootElem.getChild("dataset");
        Element titleElem = datasetElem.getChild("title");
        
        // Any child element inside the title is reported, since the title must be plain text.
        if (!titleElem.getChildren().isEmpty()) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("Document title may contain only text, XML was ");
            buf.append("found within title:");
            buf.append("resource=").append(id).append(", ");
            buf.append("href=").append(href);
            
            log.error(buf);
            
            if (failOnError())
                throw new BuildException(buf.toString());
        }

        // Whitespace is trimmed and collapsed, so "  Sales   2x " becomes "Sales 2x"; text inside
        // nested elements is not included.
        String title = titleElem.getTextNormalize();
        
        rsrc.setTitle(title);
				
		// The resource is added only after the title has been set.
		rsrcs.validateAndAddResource(rsrc);
	}
}
