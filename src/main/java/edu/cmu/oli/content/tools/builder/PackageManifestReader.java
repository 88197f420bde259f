package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.File;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.MetadataReader;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceReader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Static-only reader that turns a package manifest document into a PackageManifest. It reads two
 * forms: a simplified one where the icon is a bare href, and a full one where files are declared
 * once and referenced by id.
 */
final public class PackageManifestReader {

  // static namespace for package meta data elements
  private static final Namespace _METADATA_NS =
    Namespace.getNamespace("cmd", "http://oli.web.cmu.edu/content/metadata/");

  // static namespace for package preferences data elements
  private static final Namespace _PREFERENCES_NS =
    Namespace.getNamespace("pref", "http://oli.web.cmu.edu/preferences/");

  // static logger for this class
  private static final Logger log = Logger.getLogger(PackageManifestReader.class);

  /**
   * Private constructor for PackageManifestReader instances; this class
   * is not meant to be extended.
   */
  private PackageManifestReader() {

    // intentionally blank
    ;
  }

  /**
   * Reads the given simplified manifest document into a <code>PackageManifest</code>
   * instance.
   *
   * @param mnfstDoc XML document containing a simplified OLI package manifest
   * @return simplified package manifest representation
   * @throws BuildException if unable to generate the manifest
   */
  public static PackageManifest documentToSimpleManifest(final Document mnfstDoc) throws BuildException {
    // A missing document is reported as NullPointerException rather than BuildException. Callers
    // catching only BuildException will not see it.
    if (mnfstDoc == null) {
      throw new NullPointerException("'mnfstDoc' cannot be null");
    }
    final Element packageElt = mnfstDoc.getRootElement();
    final PackageManifest mnfst = parsePackageElement(packageElt);

    // In the simplified form the icon carries its own href and no id. It is registered under a
    // fixed "application/binary" mime type, added to both the file list and the web content, and
    // then set as the icon.
    final Element iconElt = packageElt.getChild("icon");
    if (iconElt != null) {
      final String href = iconElt.getAttributeValue("href");
      final File cFile = new File(href, "application/binary");
      mnfst.addFile(cFile);
      final WebContentFile wCntFile = new WebContentFile(cFile);
      mnfst.addWebContentFile(wCntFile);
      mnfst.setIcon(wCntFile);
    }
    return mnfst;
  }

  /**
   * Reads the given manifest document into a <code>PackageManifest</code>
   * instance.
   *
   * @param mnfstDoc XML document containing the OLI package manifest
   * @param rsrcTypeRslvr resource type resolver for this session
   * @return package manifest representation
   * @throws BuildException if unable to generate the manifest
   */
  public static PackageManifest documentToManifest(
                                                  final Document mnfstDoc,
                                                  final ResourceTypeResolver rsrcTypeRslvr)
                                                  throws BuildException {
    if (mnfstDoc == null) {
      throw new NullPointerException("'mnfstDoc' cannot be null");
    }
    if (rsrcTypeRslvr == null) {
      throw new NullPointerException("'rsrcTypeRslvr' cannot be null");
    }
    final Element packageElt     = mnfstDoc.getRootElement();
    final PackageManifest mnfst = parsePackageElement(packageElt);

    // retrieve files
    final Collection fileEltColln = packageElt.getChild("files").getChildren("file");
    // Maps file id to File. A repeated id keeps only the last File here, though every file element
    // is still added to the manifest.
    final Map fileIdMap = new HashMap(fileEltColln.size());
    // Files must be read before web content, icon and resources, because all of those resolve
    // their idrefs through this map.
    for (Iterator iter = fileEltColln.iterator(); iter.hasNext();) {
      final Element fileElt  = (Element)iter.next();
      final String fileID   = fileElt.getAttributeValue("id");
      final String fileHRef = fileElt.getAttributeValue("href");
      final String mimeType = fileElt.getAttributeValue("mime_type");
      final File cFile = new File(fileHRef, mimeType);
      fileIdMap.put(fileID, cFile);
      mnfst.addFile(cFile);
    }

    // retrieve web content
    final Element webCntElt = packageElt.getChild("web_content");
    // The web_content section is optional; without it the manifest has no web content files.
    if (webCntElt != null) {
      for (Iterator iter = webCntElt.getChildren("fileref").iterator(); iter.hasNext();) {
        mnfst.addWebContentFile(toWebContentFile((Element)iter.next(), fileIdMap));
      }
    }

    // retrieve icon
    final Element iconElt = packageElt.getChild("icon");
    if (iconElt != null) {
      // In the full form the icon refers to a declared file through a fileref child, not an href.
      final Element iconFileRefElt = iconElt.getChild("fileref");
      mnfst.setIcon(toWebContentFile(iconFileRefElt, fileIdMap));
    }

    // retrieve resources
    final Resources resources = mnfst.getResources();
    final Element resourcesElt = packageElt.getChild("resources");
    for (Iterator iter = resourcesElt.getChildren("resource").iterator(); iter.hasNext();) {
      final Element resourceElt = (Element)iter.next();
      final String id = resourceElt.getAttributeValue("id");

      // retrieve resource type
      final String rsrcTypeID = resourceElt.getAttributeValue("type");
      // An unknown resource type is logged and aborts the whole read with BuildException; no
      // partial manifest is returned.
      if (!rsrcTypeRslvr.hasResourceType(rsrcTypeID)) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Unsupported resource type referenced: ");
        sb.append("resource=").append(id).append(", ");
        sb.append("type=").append(rsrcTypeID);
        log.error(sb);
        throw new BuildException(sb.toString());
      }

      // assembly resource
      final ResourceType type = rsrcTypeRslvr.getResourceType(rsrcTypeID);
      final String fileIDRef = resourceElt.getAttributeValue("file_idref");
      // An unknown file_idref throws BuildException from resolveFileRef.
      final File cFile = resolveFileRef(fileIDRef, fileIdMap);
      final ResourceInfo rsrc = new ResourceInfo(id, type, cFile);

      // set resource title
      final Element titleElt = resourceElt.getChild("title");
      if (titleElt != null) {
        final String title = titleElt.getTextNormalize();
        // A title that is empty after whitespace normalization is stored as null, so "  " and a
        // missing title read the same.
        rsrc.setTitle("".equals(title) ? null : title);
      }

      // set short resource title
      final Element shortTitleElt = resourceElt.getChild("short_title");
      if (shortTitleElt != null) {
        final String shortTitle = shortTitleElt.getTextNormalize();
        rsrc.setShortTitle("".equals(shortTitle) ? null : shortTitle);
      }

      // set resource meta data
      final Element metadataElt = resourceElt.getChild("metadata", _METADATA_NS);
      // Metadata is only found in the cmd namespace; a metadata element without that namespace is
      // ignored.
      if (metadataElt != null) {
        rsrc.setMetadata(elementToMetadata(metadataElt));
      }

      // set additional resource files
      for (Iterator iter2 = resourceElt.getChildren("fileref").iterator(); iter2.hasNext();) {
        final Element fileRefElt = (Element)iter2.next();
        final File additionalCFile = resolveFileRef(fileRefElt, fileIdMap);
        rsrc.addResourceFile(additionalCFile);
      }
      // Every resource is added before dependencies and edges are read, so edges can look up any
      // resource regardless of document order.
      resources.addResource(rsrc);
    }

    // retrieve resource dependencies
    final Element dependenciesElt = resourcesElt.getChild("dependencies");
    if (dependenciesElt != null) {
      for (Iterator iter = dependenciesElt.getChildren("dependency").iterator(); iter.hasNext();) {
        final Element dependencyElt = (Element)iter.next();
        final String source = dependencyElt.getAttributeValue("src");
        final DependencyType type = DependencyType.valueOf(dependencyElt.getAttributeValue("type"));
        final String destination = dependencyElt.getAttributeValue("dst");
        final ResourceDependency dependency =
          new ResourceDependency(source, type, destination);
        resources.addResourceDependency(dependency);
      }
    }

    // retrieve resource edges
    final Element edgesElt = resourcesElt.getChild("edges");
    // Edges are optional.
    if (edgesElt != null) {
      for (Iterator iter = edgesElt.getChildren("edge").iterator(); iter.hasNext();) {
        final Element edgeElt = (Element)iter.next();
        final String source = edgeElt.getAttributeValue("src");
        final Relationship relationship =
          Relationship.valueOf(edgeElt.getAttributeValue("relationship"));
        final String destination = edgeElt.getAttributeValue("dst");
        // The destination's type is copied onto the edge, so the destination must be a resource
        // declared in this manifest.
        final ResourceInfo rsrcInfo = resources.getResource(destination);
        final String destinationType = rsrcInfo.getResourceTypeId();
        final ResourceEdge edge =
          new ResourceEdge(source, relationship, destination);
        edge.setDestinationType(destinationType);
        final String purposeStr = edgeElt.getAttributeValue("purpose");
        // Purpose is optional on an edge and stays unset when the attribute is absent.
        if (purposeStr != null) {
          edge.setPurpose(Purpose.valueOf(purposeStr));
        }
        resources.addResourceEdge(edge);
      }
    }
    return mnfst;
  }

  /**
   * Returns a manifest, without file, web content, icon, resource, resource
   * dependency, or resource edge elements, populated from the contents of
   * the given root package element. <code>pkgElt</code> must be
   * non-null and associated with an OLI package manifest file.
   *
   * @param pkgElt package root element to use
   * @return package manifest without files, web content, icon, resources,
   * resource dependencies, or resource edges
   * @throws BuildException if unable to generate the manifest
   */
  private static PackageManifest parsePackageElement(final Element pkgElt)
                                                    throws BuildException {
    assert pkgElt != null;
    // The root must be named "package"; anything else is logged and rejected with BuildException.
    if (!"package".equals(pkgElt.getName())) {
      final StringBuilder sb = new StringBuilder();
      sb.append("Invalid manifest, root element must be named ");
      sb.append("'package': name=").append(pkgElt.getName());
      log.error(sb);
      throw new BuildException(sb.toString());
    }

    // create the manifest
    final String id = pkgElt.getAttributeValue("id");
    final String version = pkgElt.getAttributeValue("version");
    final PackageManifest mnfst = new PackageManifest(id, version);

    // set the manifest product identifier
    final String product = pkgElt.getAttributeValue("product");
    // An absent product attribute sets the product to null.
    mnfst.setProduct(product);

    // set the manifest title
    final Element titleElt = pkgElt.getChild("title");
    if (titleElt != null) {
      final String title = titleElt.getTextNormalize();
      mnfst.setTitle("".equals(title) ? null : title);
    }

    // set the manifest description
    final Element descEl = pkgElt.getChild("description");
    if (descEl != null) {
      // Unlike the title, an empty description is kept as an empty string, not turned into null.
      mnfst.setDescription(descEl.getTextNormalize());
    }

    // set the manifest meta data
    final Element mdElt = pkgElt.getChild("metadata", _METADATA_NS);
    if (mdElt != null) {
      mnfst.setMetadata(elementToMetadata(mdElt));
    }

    // set the manifest preferences
    final Element prefElt =
      pkgElt.getChild("preferences", _PREFERENCES_NS);
    // Preferences are only found in the pref namespace and are optional.
    if (prefElt != null) {
      mnfst.setPreferenceSet(elementToPreferenceSet(prefElt));
    }
    return mnfst;
  }

  /**
   * Populates a metadata map from the contents of the given <code>Element</code>
   * assumed to contain children with meta data values, using the package
   * meta data namespace.
   *
   * @param mdElt meta data container element
   * @return meta data
   */
  private static Metadata elementToMetadata(final Element mdElt) {
    assert mdElt != null;
    return MetadataReader.elementToMetadata(mdElt, _METADATA_NS);
  }

  /**
   * Transforms the given preference set element into an actual preference
   * set instance using the given preference namespace.
   *
   * @param prefElt preference set element
   * @return preference set instance
   */
  private static PreferenceSet elementToPreferenceSet(final Element prefElt) {
    assert prefElt != null;
    return PreferenceReader.elementToPreferenceSet(prefElt, _PREFERENCES_NS);
  }

  /**
   * Converts the given <code>WebCntFileElt</code> to its respective
   * <code>WebContentFile</code> representation using the given file
   * id -&gt; File map.
   *
   * @param webCntFileElt web content file element to be converted
   * @param fileIDMap file id -&gt; File map
   * @return WebContentFile instance
   */
  private static WebContentFile toWebContentFile(
                                                final Element webCntFileElt,
                                                final Map fileIDMap) {
    assert webCntFileElt != null;
    assert fileIDMap != null;
    final File cFile = resolveFileRef(webCntFileElt, fileIDMap);
    return new WebContentFile(cFile);
  }

  /**
   * Resolves the file reference contained in the given element, assumed
   * to represent a file reference element, using the given file id -&gt;
   * File map.
   *
   * @param fileRefElt file reference
   * @param fileIDMap file id -&gt; File map
   * @return resolved file instance
   * @throws BuildException if the reference cannot be resolved
   */
  private static File resolveFileRef(
                                    final Element fileRefElt,
                                    final Map fileIDMap) {
    assert fileRefElt != null;
    assert fileIDMap != null;
    // File references carry the target id in an "idref" attribute.
    final String fileIDRef = fileRefElt.getAttributeValue("idref");
    return resolveFileRef(fileIDRef, fileIDMap);
  }

  /**
   * Resolves the given file reference using the given file id -&gt; File
   * map.
   *
   * @param idref file reference
   * @param fileIDMap file id -&gt; File map
   * @return resolved file instance
   * @throws BuildException if the reference cannot be resolved
   */
  private static File resolveFileRef(
                                    final String idref,
                                    final Map fileIDMap) {
    assert idref != null;
    assert fileIDMap != null;
    // An unresolved reference throws BuildException without logging, unlike the type and root-name
    // checks.
    if (!fileIDMap.containsKey(idref)) {
      final StringBuilder sb = new StringBuilder();
      sb.append("Unable to resolve file reference: ");
      sb.append("idref=").append(idref);
      throw new BuildException(sb.toString());
    }
    return (File)fileIDMap.get(idref);
  }
}
