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
 * CPL item resource builder
 */
public final class CPLItemResourceBuilder extends BasicResourceBuilder {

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

        log.info("Creating CPL item resource: "+filePath);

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
            throw new BuildException("Error while parsing CPL item XML.", e);
        }

        // Validate the root element. Root element must be named 'cptTask' or 'problem'
        final Element root = doc.getRootElement();
        // The root may be either 'cptTask' or 'problem', and the document is rejected only when it
        // is neither.
        final String rootName = root.getName();
        if(!"cptTask".equals(rootName) && !"problem".equals(rootName)) {
            StringBuilder msg = new StringBuilder();
            msg.append("Invalid CPL item document. Root ");
            msg.append("element must be named 'problem': ");
            msg.append("name=").append(rootName).append(", ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Check for matching resource identifiers
        final String filename = filePath.getName();
        // The file name must be the id plus ".xml"; for example, id "p7" requires "p7.xml".
        final String id = root.getAttributeValue("id");
        if(!filename.equals(id + ".xml")) {
            // Resource ID does not match the file name
            StringBuilder msg = new StringBuilder();
            msg.append("Resource ID does not match filename: ");
            msg.append("id=").append(id).append(", ");
            msg.append("filename=").append(filename);
            log.error(msg);
            // When failOnError is off, the mismatch is only logged and the item keeps the
            // attribute's id.
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }

        // --------------------------------------------------
        // ---- RESOURCE FILE VALIDATED BELOW THIS POINT ----
        // --------------------------------------------------

        // Create and add the new resource
        final ResourceInfo rsrcInfo = new ResourceInfo(id, rsrcType, mfstFile);
        // No dependencies are recorded for an item. It is added with only its id, type, manifest
        // file and title, and the title is null if the attribute is absent.
        rsrcInfo.setTitle(root.getAttributeValue("title"));

        // Validate and add the cpl item resource to the collection of resources
        rsrcs.validateAndAddResource(rsrcInfo);
    }

}
