/*
 * Runs the PackageBuilder Ant task end to end on package folders and checks the manifest it
 * writes, the failures it raises and the log lines it emits. Most tests copy a sample package into
 * a temporary folder through sample(), and the rest build small packages file by file through
 * PackageFolder. Production builds (dev false) stop on rule breaks that development builds only
 * log as errors. assertFails is the shared check that a build throws BuildException with a given
 * text, and ResourceBuildersTest uses it too.
 */
package edu.cmu.oli.content.tools.builder;

import static edu.cmu.oli.content.tools.builder.PackageFolder.dependencies;
import static edu.cmu.oli.content.tools.builder.PackageFolder.edges;
import static edu.cmu.oli.content.tools.builder.PackageFolder.resources;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageBuilderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A copy of the sample package kept with the test data. */
  private PackageFolder sample() throws Exception {
    // Files.walk yields each directory before its contents, starting with the sample folder
    // itself, so copying in walk order creates every target folder before any file is copied into
    // it; copying a directory makes only an empty one.
    final Path from = new File("src/test/resources/sample-package").toPath();
    final Path to = tmp.getRoot().toPath().resolve("package");
    // try-with-resources closes the walk stream, which holds directory handles open until closed.
    try (var paths = Files.walk(from)) {
      for (final Path path : (Iterable<Path>)paths::iterator) {
        Files.copy(path, to.resolve(from.relativize(path).toString()));
      }
    }
    return new PackageFolder(to.toFile(), new File(tmp.getRoot(), "manifest.xml"));
  }

  /** Asserts that a build fails with a message that holds the given text. */
  public static void assertFails(final PackageFolder pkg, final boolean dev, final String text) throws Exception {
    try {
      pkg.build(dev, false);
      // AssertionError is not a BuildException, so it escapes the catch below and fails the test
      // when the build passes.
      throw new AssertionError("build passed; expected: " + text);
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(text));
    }
  }

  @Test
  public void buildsTheSamplePackageIntoItsManifest() throws Exception {
    final PackageManifest mnfst = sample().build();

    assertEquals("physics 1_0 Physics", mnfst.getId() + " " + mnfst.getVersion() + " " + mnfst.getTitle());
    assertEquals("physics_obj x-oli-learning_objectives Physics objectives; "
                 + "physics_wb x-oli-workbook Physics Workbook; "
                 + "intro x-oli-workbook_page Introduction; motion x-oli-workbook_page Motion",
                 resources(mnfst));
    // Each workbook page gives a CONTAINS dependency from the workbook followed by a MEMBEROF back
    // to it, pair by pair in page order.
    assertEquals("physics_wb CONTAINS intro; intro MEMBEROF physics_wb; "
                 + "physics_wb CONTAINS motion; motion MEMBEROF physics_wb", dependencies(mnfst));
    assertEquals("intro LINKS motion; motion LINKS intro", edges(mnfst));
    assertEquals(4, mnfst.getNumFiles());
    // The href is relative to the package folder, with the type folder as its first part.
    assertEquals("x-oli-workbook_page/intro.xml", mnfst.getResources().getResource("intro").getHref());
  }

  @Test
  public void idNotMatchingFileNameFailsOnlyTheProductionBuild() throws Exception {
    // Renaming the workbook file while its id stays physics_wb breaks the rule that a resource id
    // matches its file name.
    final PackageFolder pkg = sample();
    Files.move(new File(pkg.srcdir, "x-oli-workbook/physics_wb.xml").toPath(),
               new File(pkg.srcdir, "x-oli-workbook/book.xml").toPath());

    assertFails(pkg, false, "Resource ID does not match filename: id=physics_wb, filename=book.xml");
    // A failed production build leaves no manifest at destfile.
    assertFalse(pkg.destfile.exists());

    // The same package builds in development mode and keeps the resource under its id; the broken
    // rule shows only as an ERROR line in the captured log.
    final PackageManifest mnfst = pkg.build(true, false);
    assertEquals("Physics Workbook", mnfst.getResources().getResource("physics_wb").getTitle());
    assertTrue(pkg.log.toString().contains("ERROR Resource ID does not match filename"));
  }

  @Test
  public void verboseShowsTheBuildersInfoLines() throws Exception {
    final PackageFolder pkg = sample();
    pkg.build(false, false);
    // The log writer collects the output of every build of this folder, so the check after the
    // verbose build sees both runs; the quiet run added no builder info lines.
    assertFalse(pkg.log.toString(), pkg.log.toString().contains("Creating"));

    pkg.build(false, true);
    assertTrue(pkg.log.toString(), pkg.log.toString().contains(
      "INFO Creating workbook page resource: x-oli-workbook_page/intro.xml"));
  }

  @Test
  public void emptyFileAndWrongRootFailEvenInDevelopment() throws Exception {
    // This constructor has already written package.xml, so the dataset file is the only resource;
    // passing true for dev shows these checks fail even development builds.
    final PackageFolder pkg = new PackageFolder(tmp.getRoot()).file("x-oli-dataset/d1.xml", "");
    assertFails(pkg, true, "File contains zero bytes, empty file: href=x-oli-dataset/d1.xml");

    // file overwrites the same href, so the second build sees a non-empty file whose root element
    // is not dataset_descriptor.
    pkg.file("x-oli-dataset/d1.xml", "<dataset id='d1'/>");
    assertFails(pkg, true, "Root element must be named 'dataset_descriptor'");
  }

  @Test
  public void resourceIdTakenByAnotherFileIsRefused() throws Exception {
    // Two files in different folders carry the same id; the message names the href of the one
    // refused.
    final PackageFolder pkg = new PackageFolder(tmp.getRoot())
      .file("x-oli-causality_lab/lab.xml", "<exercise id='lab' title='One'/>")
      .file("x-oli-causality_lab/more/lab.xml", "<exercise id='lab' title='Two'/>");
    assertFails(pkg, true, "Duplicate resource ID: id=lab, href=x-oli-causality_lab/more/lab.xml");
  }

  @Test
  public void documentIsValidatedAgainstTheDtdItDeclares() throws Exception {
    // The DTD allows only a title inside dataset, so this document passes validation and its title
    // becomes the resource title.
    final PackageFolder pkg = new PackageFolder(tmp.getRoot())
      .file("x-oli-dataset/dataset.dtd", "<!ELEMENT dataset_descriptor (dataset)><!ATTLIST dataset_descriptor id ID #REQUIRED>"
            + "<!ELEMENT dataset (title)><!ELEMENT title (#PCDATA)>")
      .file("x-oli-dataset/d1.xml", "<!DOCTYPE dataset_descriptor SYSTEM 'dataset.dtd'>"
            + "<dataset_descriptor id='d1'><dataset><title>Heights</title></dataset></dataset_descriptor>");
    assertEquals("Heights", pkg.build().getResources().getResource("d1").getTitle());

    // The extra note element breaks the declared content model, and the validation failure
    // surfaces as the dataset parse error.
    pkg.file("x-oli-dataset/d1.xml", "<!DOCTYPE dataset_descriptor SYSTEM 'dataset.dtd'>"
             + "<dataset_descriptor id='d1'><dataset><title>Heights</title><note/></dataset></dataset_descriptor>");
    assertFails(pkg, true, "Error while parsing dataset XML.");
  }
}
