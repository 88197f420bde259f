/*
 * Builds a resource from an autolab XML document. After the checks for an empty file, I/O and
 * parse errors, the root name and the id against the file name, it warns on a description with no
 * child elements and checks that the title holds only text. It then sets the title and calls
 * validateActivity, indexObjectives and createLinkEdges, in that order, with the parsed document,
 * before adding the resource. Of the checks made here, the empty-file, I/O, parse and root-name
 * failures always throw. The id and title problems throw only when failOnError is set, and the
 * description problem never throws.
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

/**
 * AutoLab resource builder
 */
public final class AutoLabResourceBuilder extends BasicResourceBuilder {

    /**
     * No per-builder setup is needed.
     */
    @Override
    public void init() throws BuildException { }

    @Override
    public void discoverResource(FilePath filePath, Resources rsrcs) throws BuildException {
        if(filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if(rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        final ResourceType rsrcType = this.getResourceType();
        final FileMapper fileMapper = this.getFileMapper();
        final String rsrcHref = filePath.getHref();
        final File srcFile = fileMapper.getLocalFile(rsrcHref);
        final edu.cmu.oli.content.model.File mfstFile = fileMapper.getManifestFile(rsrcHref);

        log.info("Creating autolab resource: "+filePath);

        // Check for empty file
        if(srcFile.length() == 0) {
            StringBuilder msg = new StringBuilder();
            msg.append("File contains zero bytes, empty file: ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Load the document
        final Document doc;
        try {
            // Parsed with the same second argument as the Andes and CPL builders.
            doc = this.getXMLDocumentParser().parseDocument(srcFile, true);
        }
        catch(IOException e) {
            StringBuilder msg = new StringBuilder();
            msg.append("I/O error while loading resource file: ");
            msg.append("file=").append(srcFile);
            log.error(msg, e);
            throw new BuildException(msg.toString(), e);
        }
        catch(JDOMException e) {
            // A parse error is wrapped without being logged here, unlike the I/O case.
            throw new BuildException("Error while parsing autolab XML.", e);
        }

        // Validate the root element. Root element must be named 'autolab'
        final Element root = doc.getRootElement();
        if(!"autolab".equals(root.getName())) {
            StringBuilder msg = new StringBuilder();
            msg.append("Invalid autolab document. Root element ");
            msg.append("must be named 'autolab': ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Check for matching resource identifiers.
        final String filename = filePath.getName();
        final String id = root.getAttributeValue("id");
        // Example: "lab3.xml" needs id "lab3". With failOnError false, a mismatch is logged and
        // the id from the XML is still used.
        if(!filename.equals(id + ".xml")) {
            StringBuilder msg = new StringBuilder();
            msg.append("Resource ID does not match filename: ");
            msg.append("id=").append(id).append(", ");
            msg.append("filename=").append(filename);
            log.error(msg);
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }

        // Validate the description content
        // The description element must be present. Because only child elements are counted, a
        // description holding just text still triggers the warning.
        final Element descElem = root.getChild("description");
        if(descElem.getChildren().isEmpty()) {
            // Empty description
            StringBuilder msg = new StringBuilder();
            msg.append("Description is empty, document contains no ");
            msg.append("content: resource=").append(id).append(", ");
            msg.append("href=").append(rsrcHref);
            // This is logged as a warning and never thrown, so an empty description does not stop
            // the build even when failOnError is set.
            log.warn(msg);
        }

        // ---------- RESOURCE FILE VALIDATED BELOW THIS POINT ----------

        // Create and add the new resource
        final ResourceInfo rsrcInfo = new ResourceInfo(id, rsrcType, mfstFile);
        final Element titleElem = root.getChild("title");
        // Any child element in the title fails this check. With failOnError false, the title set
        // below is the normalized direct text, without the text of nested elements.
        if(!titleElem.getChildren().isEmpty()) {
            StringBuilder msg = new StringBuilder();
            msg.append("Document title may contain only text, XML was ");
            msg.append("found within title:").append("resource=");
            msg.append(id).append(", ").append("href=").append(rsrcHref);
            log.error(msg);
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }
        // After the title is set, validateActivity, indexObjectives and createLinkEdges run in
        // that order, each with this ResourceInfo and the parsed document. createLinkEdges also
        // receives Resources, and the resource itself is added last.
        rsrcInfo.setTitle(titleElem.getTextNormalize());

        // Validate the document
        validateActivity(filePath, rsrcInfo, doc);

        // Index learning objectives
        this.indexObjectives(rsrcInfo, doc);

        // Create resource edges for all referenced resources within the autolab
        this.createLinkEdges(rsrcInfo, doc, rsrcs);

        // Validate and add the autolab to the collection of resources
        rsrcs.validateAndAddResource(rsrcInfo);
    }

}
