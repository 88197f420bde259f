/*
 * Turns one causality lab exercise XML file into a resource entry that carries its id and title.
 * discoverResource rejects empty files, parses the XML, requires an 'exercise' root and checks
 * that the root id matches the filename. It then picks the title: a text-only 'title' child when
 * one exists, otherwise the root's 'title' attribute. Empty, unreadable or wrongly rooted files
 * always fail, while the other checks throw only when failOnError() is true.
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

public final class CausalityLabResourceBuilder extends BasicResourceBuilder {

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
        
        log.info("Creating causality lab resource: " + filePath);
        
        // Zero-length files stop the build before parsing, so the error names the href.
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
            throw new BuildException("Error while parsing causality lab XML.", e);
        }
        
        Element rootElem = doc.getRootElement();
        
        // Validate root element
        if (!"exercise".equals(rootElem.getName())) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("Invalid causality lab exercise. Root element ");
            buf.append("must be named 'exercise': href=").append(href);
            
            log.error(buf);
            throw new BuildException(buf.toString());
        }
        
        // Check resource ID against filename
        String filename = filePath.getName();
        String id = rootElem.getAttributeValue("id");

        // A file named "lab1.xml" needs id "lab1"; with failOnError() false a mismatch is only
        // logged and the id from the XML is kept.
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

        // title: optional, falls back to the title attribute
        Element titleElem = rootElem.getChild("title");

        // The child element wins over the attribute, which is read only when there is no 'title'
        // child at all.
        if (titleElem != null) {
            // Any nested element counts, so a title that wraps part of its text in markup is
            // reported.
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

            // Only text held directly by the element is taken, with whitespace trimmed and
            // collapsed, so "  Lab   One " becomes "Lab One"; this also runs after a nested-markup
            // error that failOnError() let through.
            String title = titleElem.getTextNormalize();

            rsrc.setTitle(title);
        }
        else {
            String title = rootElem.getAttributeValue("title");
            
            // This is null when the attribute is absent as well.
            rsrc.setTitle(title);
        }
				
		// The resource is registered only after the id and title checks have passed or been
		// logged.
		rsrcs.validateAndAddResource(rsrc);
	}
}
