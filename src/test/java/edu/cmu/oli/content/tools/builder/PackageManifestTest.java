/*
 * Checks that PackageManifestWriter and PackageManifestReader round-trip a manifest, that the
 * simple reader builds a manifest straight from a package.xml, and that reading fails on a
 * resource type the resolver does not know. The round-trip tests build a manifest in memory, write
 * it to a temporary file through readBack, and compare what the reader returns with the objects
 * put in. The string formatters of PackageFolder keep the resource, dependency and edge checks to
 * one line each.
 */
package edu.cmu.oli.content.tools.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.File;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.preference.model.PreferenceSet;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageManifestTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * TemporaryFolder.newFile fails when the file already exists, so each test can call readBack at
   * most once.
   */
  private PackageManifest readBack(final PackageManifest mnfst) throws Exception {
    final java.io.File out = tmp.newFile("manifest.xml");
    PackageManifestWriter.manifestToFile(mnfst, out);
    return PackageManifestReader.documentToManifest(
      new XMLDocumentParser().parseDocument(out, false), new ResourceTypeResolver());
  }

  @Test
  public void writtenManifestReadsBackWhole() throws Exception {
    final ResourceTypeResolver types = new ResourceTypeResolver();
    final PackageManifest mnfst = new PackageManifest("pkg", "1_0");
    mnfst.setProduct("demo");
    mnfst.setTitle("Package");
    mnfst.setDescription("About it");
    final Metadata md = new Metadata();
    md.setValue("author", "Ann");
    mnfst.setMetadata(md);
    final PreferenceSet prefs = new PreferenceSet();
    prefs.setPreference("theme", "plain");
    mnfst.setPreferenceSet(prefs);
    // The icon is added once as a package file; setIcon wraps the same File as web content.
    final File icon = new File("icon.png", "image/png");
    mnfst.addFile(icon);
    mnfst.setIcon(new WebContentFile(icon));
    final File pageFile = new File("x-oli-workbook_page/p1.xml", "application/xml");
    final File bookFile = new File("x-oli-workbook/wb.xml", "application/xml");
    final File image = new File("x-oli-workbook_page/fig.png", "image/png");
    mnfst.addFile(pageFile);
    mnfst.addFile(bookFile);
    mnfst.addFile(image);
    final ResourceInfo page = new ResourceInfo("p1", types.getResourceType("x-oli-workbook_page"), pageFile);
    page.setTitle("Page one");
    page.setShortTitle("One");
    // Page and package share one Metadata object; the author is read back from each of them
    // separately.
    page.setMetadata(md);
    // image is both a package file and the page's resource file; after the read it is the page's
    // first resource file.
    page.addResourceFile(image);
    // The book gets no title, so it reads back as "null" in the resources string.
    final ResourceInfo book = new ResourceInfo("wb", types.getResourceType("x-oli-workbook"), bookFile);
    mnfst.getResources().addResource(page);
    mnfst.getResources().addResource(book);
    mnfst.getResources().addResourceDependency(new ResourceDependency("wb", DependencyType.CONTAINS, "p1"));
    final ResourceEdge edge = new ResourceEdge("p1", Relationship.LINKS, "wb");
    // With a purpose set, the edge string gains a fourth word.
    edge.setPurpose(Purpose.ALTERNATE);
    mnfst.getResources().addResourceEdge(edge);

    final PackageManifest back = readBack(mnfst);

    assertEquals("demo Package About it Ann plain",
                 back.getProduct() + " " + back.getTitle() + " " + back.getDescription() + " "
                 + back.getMetadata().getValue("author") + " " + back.getPreferenceSet().getPreference("theme"));
    assertEquals(icon, back.getIcon().getFile());
    // Four files were added: icon, page, book and image.
    assertEquals(4, back.getNumFiles());
    assertEquals("p1 x-oli-workbook_page Page one; wb x-oli-workbook null", PackageFolder.resources(back));
    final ResourceInfo pageBack = back.getResources().getResource("p1");
    assertEquals(pageFile, pageBack.getFile());
    assertEquals("One", pageBack.getShortTitle());
    assertEquals("Ann", pageBack.getMetadata().getValue("author"));
    assertEquals(image, pageBack.resourceFiles().next());
    assertEquals("wb CONTAINS p1", PackageFolder.dependencies(back));
    assertEquals("p1 LINKS wb ALTERNATE", PackageFolder.edges(back));
    // No destination type was set on the edge before writing; after the round trip it holds the
    // type of resource wb.
    assertEquals("x-oli-workbook", back.getResources().edges().next().getDestinationType());
  }

  @Test
  public void simpleManifestReadsPackageFileWithIcon() throws Exception {
    final java.io.File pkg = tmp.newFile("package.xml");
    // Metadata and preferences come from their own namespaces, and the title has leading, trailing
    // and doubled spaces that the reader collapses to "A title".
    java.nio.file.Files.writeString(pkg.toPath(),
      "<package id='pkg' version='2' xmlns:cmd='http://oli.web.cmu.edu/content/metadata/'"
      + " xmlns:pref='http://oli.web.cmu.edu/preferences/'><title> A  title </title><description/>"
      + "<cmd:metadata><cmd:author>Ann</cmd:author></cmd:metadata>"
      + "<pref:preferences><pref:theme>plain</pref:theme></pref:preferences><icon href='icon.png'/></package>");

    final PackageManifest mnfst =
      PackageManifestReader.documentToSimpleManifest(new XMLDocumentParser().parseDocument(pkg, true));

    // No product element is given, so the product reads back as null.
    assertEquals("pkg 2 null A title", mnfst.getId() + " " + mnfst.getVersion() + " " + mnfst.getProduct()
                 + " " + mnfst.getTitle());
    assertEquals("Ann", mnfst.getMetadata().getValue("author"));
    assertEquals("plain", mnfst.getPreferenceSet().getPreference("theme"));
    // The icon href becomes a package file with MIME type application/binary, which is also the
    // single web content file.
    assertEquals(new File("icon.png", "application/binary"), mnfst.getIcon().getFile());
    assertEquals(1, mnfst.getNumFiles());
    assertEquals(1, mnfst.getNumWebContentFiles());
  }

  @Test
  public void unknownResourceTypeFailsTheRead() throws Exception {
    final PackageManifest mnfst = new PackageManifest("pkg", "1");
    final File file = new File("x/a.xml", "application/xml");
    mnfst.addFile(file);
    // A ResourceType built directly, with an id the resolver has no entry for; writing succeeds
    // and only the read fails.
    mnfst.getResources().addResource(
      new ResourceInfo("a", new edu.cmu.oli.content.model.ResourceType("x-unknown", null), file));
    try {
      readBack(mnfst);
      throw new AssertionError("read an unknown resource type");
    } catch (BuildException e) {
      // The message names both the resource id and the unknown type id.
      assertTrue(e.getMessage(), e.getMessage().contains("resource=a, type=x-unknown"));
    }
  }
}
