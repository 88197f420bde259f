package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Base of the resource builders: keeps what <code>init(...)</code> hands over, discovers every
 * XML file of a resource type, and holds the checks and edges that several resource types share.
 * Every error is logged and, unless a development build is made, fails the build.
 */
public abstract class BasicResourceBuilder implements ResourceBuilder {

  /**
   * Namespace URI of workbook elements, bound to the prefix 'wb' in XPath expressions.
   */
  private static final String _WORKBOOK_NS_URI = "http://oli.web.cmu.edu/content/workbook/";

  /**
   * Logger of the concrete builder class.
   */
  protected final Logger log = Logger.getLogger(getClass());

  // resource type to which this builder is associated
  private ResourceType resourceType;

  // file mapper of the current package build
  private FileMapper fileMapper;

  // XML document parser
  private XMLDocumentParser xmlParser;

  // whether the development profile is being built
  private boolean isDevTarget;

  @Override
  public void init(
                  final ResourceType rsrcType,
                  final FileMapper fileMapper,
                  final XMLDocumentParser xmlParser,
                  final boolean isDevTarget,
                  final boolean isVerbose)
                  throws BuildException {
    this.resourceType = rsrcType;
    this.fileMapper = fileMapper;
    this.xmlParser = xmlParser;
    this.isDevTarget = isDevTarget;
    log.setLevel(isVerbose ? Level.INFO : Level.WARN);
    init();
  }

  /**
   * Performs the builder's own processing prior to discovering resources.
   *
   * @throws BuildException if an error occurs
   */
  public abstract void init() throws BuildException;

  /**
   * Discovers, checks and adds the resource of the given file.
   *
   * @param filePath resource file
   * @param rsrcs resources container to add the resource to
   * @throws BuildException if an error occurs or critical resource error found
   */
  public abstract void discoverResource(FilePath filePath, Resources rsrcs) throws BuildException;

  /**
   * Discovers the resource of every XML file below the given root, in name order.
   *
   * @param rfRoot resource file root to search, or null when there is none
   * @param rsrcs resources container to add resources to
   * @throws BuildException if an error occurs or critical resource error found
   */
  @Override
  public void discoverResources(final FilePath rfRoot, final Resources rsrcs) throws BuildException {
    if (rfRoot == null) {
      return;
    }
    for (final FilePath path : rfRoot.listFiles()) {
      if (path.isDirectory()) {
        discoverResources(path, rsrcs);
      } else if (path.getName().endsWith(".xml")) {
        discoverResource(path, rsrcs);
      }
    }
  }

  /**
   * Does nothing; builders that check resources after discovery override it.
   *
   * @param rsrcs resources container
   * @throws BuildException if an error occurs
   */
  @Override
  public void postProcessResources(final Resources rsrcs) throws BuildException {
  }

  /**
   * @return resource type to which this builder is associated
   */
  protected ResourceType getResourceType() {
    return resourceType;
  }

  /**
   * @return file mapper of the current package build
   */
  protected FileMapper getFileMapper() {
    return fileMapper;
  }

  /**
   * @return XML document parser
   */
  protected XMLDocumentParser getXMLDocumentParser() {
    return xmlParser;
  }

  /**
   * @return whether content errors fail the build, which they do unless the development profile
   * is being built
   */
  protected boolean failOnError() {
    return !isDevTarget;
  }

  /**
   * Returns an XPath for the given expression, with the prefix 'wb' bound to the workbook
   * namespace.
   *
   * @param expr XPath expression
   * @return XPath instance
   * @throws JDOMException if the expression is invalid
   */
  protected XPath getXPathInstance(final String expr) throws JDOMException {
    final XPath xpath = XPath.newInstance(expr);
    xpath.addNamespace("wb", _WORKBOOK_NS_URI);
    return xpath;
  }

  /**
   * Returns the given identifier attribute of the given element, which must not be missing or
   * empty.
   *
   * @param elt element to read
   * @param attr name of the identifier attribute
   * @param rsrc resource holding the element
   * @return the identifier
   * @throws BuildException if the identifier is missing or empty and errors fail the build
   */
  protected String validateIdentifier(final Element elt, final String attr, final ResourceInfo rsrc)
                                     throws BuildException {
    final String id = elt.getAttributeValue(attr);
    if (id == null || "".equals(id.trim())) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Identifier not specified: ");
      msg.append("element=").append(elt.getName()).append(", ");
      msg.append("attribute=").append(attr).append(", ");
      msg.append("resource=").append(rsrc.getId()).append(", ");
      msg.append("href=").append(rsrc.getHref());
      error(msg);
    }
    return id;
  }

  /**
   * @param elt element to test
   * @return whether the element has no child elements and no text but white space
   */
  protected boolean isEmptyElement(final Element elt) {
    return elt.getChildren().isEmpty() && "".equals(elt.getTextTrim());
  }

  /**
   * Checks that the given path names an existing file, relative to the folder of the given
   * resource file, or to the given base folder of the package when not null.
   *
   * @param elName name of the element that references the file
   * @param path referenced path
   * @param base base folder within the package, or null for the resource file's folder
   * @param filePath resource file
   * @param rsrc resource holding the reference
   * @throws BuildException if no such file exists and errors fail the build
   */
  protected void validateFileSource(
                                   final String elName,
                                   final String path,
                                   final String base,
                                   final FilePath filePath,
                                   final ResourceInfo rsrc)
                                   throws BuildException {
    final File dir = base != null ? fileMapper.getLocalFile(base)
                                  : fileMapper.getLocalFile(filePath.getHref()).getParentFile();
    if (path == null || !new File(dir, path).isFile()) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Referenced file does not exist: ");
      msg.append("element=").append(elName).append(", ");
      msg.append("path=").append(path).append(", ");
      msg.append("resource=").append(rsrc.getId()).append(", ");
      msg.append("href=").append(rsrc.getHref());
      error(msg);
    }
  }

  /**
   * Checks that the height and width of the given element, when present, are positive integers.
   *
   * @param elt element to check
   * @param required whether both height and width must be present
   * @param id identifier of the element, for the message
   * @param rsrc resource holding the element
   * @throws BuildException if a size is missing or invalid and errors fail the build
   */
  protected void validateHeightWidth(
                                    final Element elt,
                                    final boolean required,
                                    final String id,
                                    final ResourceInfo rsrc)
                                    throws BuildException {
    for (final String attr : new String[] {"height", "width"}) {
      final String value = elt.getAttributeValue(attr);
      if (value == null && !required) {
        continue;
      }
      int size = 0;
      try {
        size = value == null ? 0 : Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        // not an integer: stays 0
      }
      if (size <= 0) {
        final StringBuilder msg = new StringBuilder();
        msg.append("Height and width must be positive integers: ");
        msg.append("element=").append(elt.getName()).append(", ");
        msg.append("id=").append(id).append(", ");
        msg.append(attr).append("=").append(value).append(", ");
        msg.append("resource=").append(rsrc.getId()).append(", ");
        msg.append("href=").append(rsrc.getHref());
        error(msg);
      }
    }
  }

  /**
   * Checks the source file and the required size of the given Flash element.
   *
   * @param filePath resource file
   * @param rsrc resource holding the element
   * @param flashEl Flash element
   * @throws BuildException if the element is invalid and errors fail the build
   */
  protected void validateFlash(final FilePath filePath, final ResourceInfo rsrc, final Element flashEl)
                              throws BuildException {
    validateFileSource(flashEl.getName(), flashEl.getAttributeValue("src"), null, filePath, rsrc);
    validateHeightWidth(flashEl, true, flashEl.getAttributeValue("id"), rsrc);
  }

  /**
   * Checks every Flash activity of the given document, whose size is optional.
   *
   * @param filePath resource file
   * @param rsrc resource of the document
   * @param doc document to check
   * @throws BuildException if an activity is invalid and errors fail the build
   */
  protected void validateActivity(final FilePath filePath, final ResourceInfo rsrc, final Document doc)
                                 throws BuildException {
    validateActivity(filePath, rsrc, doc, false);
  }

  /**
   * Checks the source file and size of every Flash activity of the given document.
   *
   * @param filePath resource file
   * @param rsrc resource of the document
   * @param doc document to check
   * @param embedded whether the activities are embedded, so that their size is required
   * @throws BuildException if an activity is invalid and errors fail the build
   */
  protected void validateActivity(
                                 final FilePath filePath,
                                 final ResourceInfo rsrc,
                                 final Document doc,
                                 final boolean embedded)
                                 throws BuildException {
    for (final Element flashEl : selectElements(doc, "//flash")) {
      validateFileSource(flashEl.getName(), flashEl.getAttributeValue("src"), null, filePath, rsrc);
      validateHeightWidth(flashEl, embedded, flashEl.getAttributeValue("id"), rsrc);
    }
  }

  /**
   * Records on the resource the learning objective referenced by every 'objref' element of the
   * given document.
   *
   * @param rsrc resource of the document
   * @param doc document to search
   */
  protected void indexObjectives(final ResourceInfo rsrc, final Document doc) {
    for (final Element objrefEl : selectElements(doc, "//objref")) {
      rsrc.addObjectiveRef(objrefEl.getAttributeValue("idref"));
    }
  }

  /**
   * Checks that every learning objective recorded on a resource is one of the package's objectives.
   *
   * @param rsrcs resources container holding the set of objective ids as "objectives"
   * @throws BuildException if an objective is unknown and errors fail the build
   */
  protected void validateObjectives(final Resources rsrcs) throws BuildException {
    final Set<?> objectives = (Set<?>)rsrcs.getAttribute("objectives");
    for (final Iterator<ResourceInfo> rsrcIter = rsrcs.resources(); rsrcIter.hasNext();) {
      final ResourceInfo rsrc = rsrcIter.next();
      for (final Iterator<String> refIter = rsrc.objectiveRefs(); refIter.hasNext();) {
        final String ref = refIter.next();
        if (objectives == null || !objectives.contains(ref)) {
          final StringBuilder msg = new StringBuilder();
          msg.append("Referenced learning objective does not exist: ");
          msg.append("objective=").append(ref).append(", ");
          msg.append("resource=").append(rsrc.getId()).append(", ");
          msg.append("href=").append(rsrc.getHref());
          error(msg);
        }
      }
    }
  }

  /**
   * Adds a LINKS edge from the given resource for every 'activity_link' element of its document.
   *
   * @param rsrc resource of the document
   * @param doc document to search
   * @param rsrcs resources container to add the edges to
   * @throws BuildException if an error occurs
   */
  protected void createLinkEdges(final ResourceInfo rsrc, final Document doc, final Resources rsrcs)
                                throws BuildException {
    for (final Element linkEl : selectElements(doc, "//activity_link")) {
      final ResourceEdge edge =
        new ResourceEdge(rsrc.getId(), Relationship.LINKS, linkEl.getAttributeValue("idref"));
      final String destType = linkEl.getAttributeValue("type");
      if (destType != null) {
        edge.setDestinationType(destType);
      }
      rsrcs.addResourceEdge(edge);
    }
  }

  /**
   * Returns the elements of the given document that the given XPath expression selects.
   *
   * @param doc document to search
   * @param expr XPath expression
   * @return selected elements
   */
  @SuppressWarnings("unchecked")
  private List<Element> selectElements(final Document doc, final String expr) {
    try {
      return getXPathInstance(expr).selectNodes(doc);
    } catch (JDOMException e) {
      log.fatal("Unexpected error while searching document.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Logs the given error and fails the build unless the development profile is being built.
   *
   * @param msg error message
   * @throws BuildException if errors fail the build
   */
  private void error(final StringBuilder msg) throws BuildException {
    log.error(msg);
    if (failOnError()) {
      throw new BuildException(msg.toString());
    }
  }
}
