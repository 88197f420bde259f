/*
 * Turns one discussion XML file into a resource, checking its content and reading its posting
 * requirements. discoverResource runs the empty-file, parse, root-name and id-versus-filename
 * checks, warns if the description holds no child elements, and sets the required title and the
 * optional short title. It then passes the parsed document to the inherited activity, objective
 * and link helpers in that order; the link helper also gets the shared Resources. Next it reads
 * the posts and replies counts from 'requirements' and warns when more replies than posts are
 * required, and it adds the resource last. Checks that are not fatal log, and they throw only when
 * failOnError() is true.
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
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class DiscussionResourceBuilder extends BasicResourceBuilder {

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
        
        log.info("Creating discussion resource: " + filePath);
        
        // An empty file is rejected before parsing, whatever failOnError() says, so the error
        // names the href.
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
            throw new BuildException("Error while parsing discussion XML.", e);
        }
        
        Element rootElem = doc.getRootElement();
        
        // Validate root element
        if (!"discussion".equals(rootElem.getName())) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("Invalid discussion document. Root element ");
            buf.append("must be named 'discussion': href=").append(href);
            
            log.error(buf);
            throw new BuildException(buf.toString());
        }
        
        // Check resource ID against filename
        String filename = filePath.getName();
        String id = rootElem.getAttributeValue("id");

        // "forum.xml" needs id "forum"; with failOnError() false a mismatch is logged and the XML
        // id is kept.
        if (!filename.equals(id + ".xml")) {
            StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(id).append(", ");
            buf.append("filename=").append(filename);
            
            log.error(buf);
            
            if (failOnError())
                throw new BuildException(buf.toString());
        }

        // description: required
        Element descElem = rootElem.getChild("description");
        
        // Only child elements count as content, so a description holding bare text with no markup
        // also triggers the warning; this check never stops the build.
        if (descElem.getChildren().isEmpty()) {
            StringBuilder buf = new StringBuilder();

            buf.append("Description is empty, document contains no ");
            buf.append("content: resource=").append(id).append(", ");
            buf.append("href=").append(href);

            log.warn(buf);
        }

        // The resource is created only once the document has passed the root and id checks.
        ResourceInfo rsrc = new ResourceInfo(id, resourceType, manifestFile);
        
        // title: required
        Element titleElem = rootElem.getChild("title");
        
        // The 'title' child must exist, since it is read without a null check, and it may hold
        // only text.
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

        // Whitespace is trimmed and collapsed, so "  Week   1 " becomes "Week 1"; text inside
        // nested elements is left out.
        String title = titleElem.getTextNormalize();
        
        rsrc.setTitle(title);

        // short_title: optional
        Element shortTitleElem = rootElem.getChild("short_title");
        
        // When 'short_title' is absent, the short title is never set on the resource.
        if (shortTitleElem != null) {
            if (!shortTitleElem.getChildren().isEmpty()) {
                StringBuilder buf = new StringBuilder();
                
                buf.append("Short title may contain only text, XML was ");
                buf.append("found within title:");
                buf.append("resource=").append(id).append(", ");
                buf.append("href=").append(href);
                
                log.error(buf);
                
                if (failOnError())
                    throw new BuildException(buf.toString());
            }

            // Normalized in the same way as the title, using only the element's own text.
            String shortTitle = shortTitleElem.getTextNormalize();
            
            rsrc.setShortTitle(shortTitle);
        }
		
        // activity
        validateActivity(filePath, rsrc, doc);
		
		// objectives
		indexObjectives(rsrc, doc);

		// links
		createLinkEdges(rsrc, doc, rsrcs);

        // <requirements posts="..." replies="..."/>
        Element requiresElem = rootElem.getChild("requirements");
        // The 'requirements' child must exist, since it is read without a check, but each of its
        // attributes is optional.
        Attribute postsAttr = requiresElem.getAttribute("posts");
        // The value -1 stands for a count that is absent or could not be parsed, and it takes part
        // in the comparison below.
        int posts = -1;
        
        if (postsAttr != null) {
            try {
                // Text that is not an integer, such as "two", goes to the catch below, and posts
                // stays -1.
                posts = postsAttr.getIntValue();
                
                // Zero passes and only negative numbers are reported; when failOnError() is false
                // the negative value is kept for the comparison below.
                if (posts < 0) {
                    StringBuilder buf = new StringBuilder();

                    buf.append("Number of posts must be a positive integer: ");
                    buf.append("posts=").append(posts).append(", ");
                    buf.append("resource=").append(id).append(", ");
                    buf.append("href=").append(href);

                    log.error(buf);

                    if (failOnError())
                        throw new BuildException(buf.toString());
                }
            }
            catch (DataConversionException e) {
                StringBuilder buf = new StringBuilder();

                buf.append("Number of posts must be a positive integer: ");
                buf.append("posts=").append(postsAttr.getValue()).append(", ");
                buf.append("resource=").append(id).append(", ");
                buf.append("href=").append(href);

                log.error(buf, e);

                if (failOnError())
                    throw new BuildException(buf.toString());
            }
        }
        
        // Replies are read with the same rules as posts: optional, an integer, and not negative.
        Attribute repliesAttr = requiresElem.getAttribute("replies");
        // The same -1 convention as posts applies when the attribute is absent or unparsable.
        int replies = -1;
        
        if (repliesAttr != null) {
            try {
                // A value that fails to parse leaves replies at -1 and falls into the catch below.
                replies = repliesAttr.getIntValue();
                
                // As with posts, zero is accepted and a negative value survives into the
                // comparison when failOnError() is false.
                if (replies < 0) {
                    StringBuilder buf = new StringBuilder();

                    buf.append("Number of replies must be a positive integer: ");
                    buf.append("replies=").append(replies).append(", ");
                    buf.append("resource=").append(id).append(", ");
                    buf.append("href=").append(href);

                    log.error(buf);

                    if (failOnError())
                        throw new BuildException(buf.toString());
                }
            }
            catch (DataConversionException e) {
                StringBuilder buf = new StringBuilder();

                buf.append("Number of replies must be a positive integer: ");
                buf.append("replies=").append(repliesAttr.getValue()).append(", ");
                buf.append("resource=").append(id).append(", ");
                buf.append("href=").append(href);

                log.error(buf, e);

                if (failOnError())
                    throw new BuildException(buf.toString());
            }
        }
        
        // Warn if replies required is greater than posts required
        if (replies > posts) {
            // This only warns: posts 3 with replies 2 passes, posts absent (-1) with replies 1
            // warns, and both absent (-1 and -1) passes.
            StringBuilder buf = new StringBuilder();

            buf.append("Replies required is greater than posts required: ");
            buf.append("posts=").append(posts).append(", ");
            buf.append("replies=").append(replies).append(", ");
            buf.append("resource=").append(id).append(", ");
            buf.append("href=").append(href);

            log.warn(buf);
        }

		// The resource is added last, after the link helper has already passed its edges to the
		// shared Resources.
		rsrcs.validateAndAddResource(rsrc);
	}
}
