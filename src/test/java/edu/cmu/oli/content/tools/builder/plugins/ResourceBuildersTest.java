/*
 * Runs each resource builder through the full PackageBuilder task on a fresh package folder that
 * holds only package.xml. Each test then checks the manifest's resources, dependencies and edges,
 * a logged warning, or the BuildException that a broken file raises. Many tests first build a
 * valid file, then rewrite it with one rule broken so the failure message can be pinned to that
 * rule. Production builds (dev false) stop on such breaks, while dev true marks checks that fail
 * even development builds. Dependency targets such as banks, sections, pages and datasets need not
 * exist in the package.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import static edu.cmu.oli.content.tools.builder.PackageBuilderTest.assertFails;
import static edu.cmu.oli.content.tools.builder.PackageFolder.dependencies;
import static edu.cmu.oli.content.tools.builder.PackageFolder.edges;
import static edu.cmu.oli.content.tools.builder.PackageFolder.resources;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.oli.content.tools.builder.PackageFolder;
import edu.cmu.oli.content.tools.builder.PackageManifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a resource builder, each through the PackageBuilder task; then the rules they rest on.
 */
public class ResourceBuildersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private PackageFolder pkg;

  @Before
  public void createPackage() throws Exception {
    // A new package folder per test, so files written by one test never reach another.
    pkg = new PackageFolder(tmp.getRoot());
  }

  @Test
  public void andesAssignmentFindsItsProblemBelowTheContentRoot() throws Exception {
    // The title " Free   Fall " reads back as "Free Fall", and the problem file is found in the
    // problems folder named by path, under the package folder rather than the andes folder.
    pkg.file("x-oli-andes/kin1.xml", "<andes_assignment id='kin1'><title> Free   Fall </title><path>problems</path></andes_assignment>")
       .file("problems/kin1.prb", "problem");
    assertEquals("kin1 x-oli-andes Free Fall", resources(pkg.build()));

    // With the problem file gone, the build fails even in development mode.
    new java.io.File(pkg.srcdir, "problems/kin1.prb").delete();
    assertFails(pkg, true, "Required problem file does not exist: problem=kin1.prb");
  }

  @Test
  public void assessmentUtilizesTheObjectBankOfItsSelection() throws Exception {
    // The bank named by sourcebank_ref is not in the package, yet the build passes with a UTILIZES
    // dependency on it.
    pkg.file("x-oli-assessment/a1.xml", "<questestinterop><assessment ident='a1' title='Quiz'><section ident='s1'><item ident='q1'/>"
             + "<selection_ordering><selection><sourcebank_ref>bank1</sourcebank_ref></selection></selection_ordering>"
             + "</section></assessment></questestinterop>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("a1 x-oli-assessment Quiz", resources(mnfst));
    assertEquals("a1 UTILIZES bank1", dependencies(mnfst));
  }

  @Test
  public void autolabChecksItsActivityAndLinks() throws Exception {
    // The flash file sits beside the autolab file, and the activity_link names an exercise that is
    // also in the package.
    pkg.file("x-oli-autolab/lab3.xml", "<autolab id='lab3'><title>Lab</title><description><p>Measure.</p></description>"
             + "<flash src='sim.swf'/><activity_link idref='ex1' type='x-oli-causality_lab'>Try</activity_link></autolab>")
       .file("x-oli-autolab/sim.swf", "swf")
       .file("x-oli-causality_lab/ex1.xml", "<exercise id='ex1' title='Ex'/>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("lab3 x-oli-autolab Lab; ex1 x-oli-causality_lab Ex", resources(mnfst));
    // The activity_link becomes a LINKS edge from the autolab to the exercise.
    assertEquals("lab3 LINKS ex1", edges(mnfst));
  }

  @Test
  public void autolabParseErrorNamesAutolab() throws Exception {
    // An unclosed root element makes the file unparsable, and the message names the autolab type.
    pkg.file("x-oli-autolab/lab3.xml", "<autolab id='lab3'>");
    assertFails(pkg, false, "Error while parsing autolab XML.");
  }

  @Test
  public void cplAssignmentContainsItsSections() throws Exception {
    pkg.file("x-cmu-phil-cpl-assignment/asg1.xml", "<assignment id='asg1' title='A1'><section id='s1'/><section id='s2'/></assignment>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("asg1 x-cmu-phil-cpl-assignment A1", resources(mnfst));
    // Each section gives a CONTAINS dependency and a reverse MEMBEROF, pair by pair in document
    // order.
    assertEquals("asg1 CONTAINS s1; s1 MEMBEROF asg1; asg1 CONTAINS s2; s2 MEMBEROF asg1", dependencies(mnfst));

    pkg.file("x-cmu-phil-cpl-assignment/asg1.xml", "<assignment id='asg1' title='A1'><section id='s1'/><section id='s1'/></assignment>");
    // A repeated section id fails the production build, while the development build keeps only the
    // first pair for s1.
    assertFails(pkg, false, "Invalid CPL assignment, duplicate section: section=s1, resource=asg1");
    assertEquals("asg1 CONTAINS s1; s1 MEMBEROF asg1", dependencies(pkg.build(true, false)));
  }

  @Test
  public void cplItemsOfBothRootsAreFoundInNestedFolders() throws Exception {
    // The cptTask and problem roots both make items, the file in tasks/ is found below the type
    // folder, and notes.txt is not a resource.
    pkg.file("x-cmu-phil-cpl-item/tasks/t1.xml", "<cptTask id='t1' title='T1'/>")
       .file("x-cmu-phil-cpl-item/p7.xml", "<problem id='p7' title='P7'/>")
       .file("x-cmu-phil-cpl-item/notes.txt", "not a resource");
    assertEquals("p7 x-cmu-phil-cpl-item P7; t1 x-cmu-phil-cpl-item T1", resources(pkg.build()));
  }

  @Test
  public void cplSectionContainsItsItems() throws Exception {
    pkg.file("x-cmu-phil-cpl-section/sec1.xml", "<section id='sec1' title='S1'><item id='p7'/></section>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("sec1 x-cmu-phil-cpl-section S1", resources(mnfst));
    assertEquals("sec1 CONTAINS p7; p7 MEMBEROF sec1", dependencies(mnfst));
  }

  @Test
  public void causalityLabTitleComesFromElementOrAttribute() throws Exception {
    pkg.file("x-oli-causality_lab/ex1.xml", "<exercise id='ex1' title='Attr'><title>Element</title></exercise>")
       .file("x-oli-causality_lab/ex2.xml", "<exercise id='ex2' title='Attr'/>");
    // When both exist, the title element wins, as in ex1; ex2 falls back to the title attribute.
    assertEquals("ex1 x-oli-causality_lab Element; ex2 x-oli-causality_lab Attr", resources(pkg.build()));
  }

  @Test
  public void discussionWarnsWhenRepliesExceedPosts() throws Exception {
    // posts='2' with replies='3' still builds but logs a warning; short_title becomes the
    // resource's short title.
    pkg.file("x-oli-discussion/d1.xml", "<discussion id='d1'><title>Talk</title><short_title>T</short_title>"
             + "<description><p>Say.</p></description><requirements posts='2' replies='3'/></discussion>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("d1 x-oli-discussion Talk", resources(mnfst));
    assertEquals("T", mnfst.getResources().getResource("d1").getShortTitle());
    assertTrue(pkg.log.toString(), pkg.log.toString().contains(
      "WARN Replies required is greater than posts required: posts=2, replies=3"));

    // A negative posts count fails the production build.
    pkg.file("x-oli-discussion/d1.xml", "<discussion id='d1'><title>Talk</title><description><p>Say.</p></description>"
             + "<requirements posts='-1'/></discussion>");
    assertFails(pkg, false, "Number of posts must be a positive integer: posts=-1");
  }

  @Test
  public void feedbackLabelsStayWithinTheLikertScale() throws Exception {
    // The scale has five points, so label value 5 lies within it and 6 is outside.
    final String scale = "<feedback id='fb1'><title>Survey</title><description><p>Tell us.</p></description>"
                         + "<question><prompt>How?</prompt><likert_scale size='5' center='3'>"
                         + "<label value='1'>Low</label><label value='%s'>High</label></likert_scale></question></feedback>";
    pkg.file("x-oli-feedback/fb1.xml", String.format(scale, "5"));
    assertEquals("fb1 x-oli-feedback Survey", resources(pkg.build()));

    pkg.file("x-oli-feedback/fb1.xml", String.format(scale, "6"));
    assertFails(pkg, false, "Label value not within bounds of likert scale: value=6");
  }

  @Test
  public void learningObjectiveIdsAreSharedAcrossFiles() throws Exception {
    // Objective ids must be unique across all objectives files: o1 and o2 pass, but o1 in both
    // files fails, naming obj_b.
    pkg.file("x-oli-learning_objectives/obj_a.xml", "<objectives id='obj_a'><title>A</title><objective id='o1'>x</objective></objectives>")
       .file("x-oli-learning_objectives/obj_b.xml", "<objectives id='obj_b'><title>B</title><objective id='o2'>y</objective></objectives>");
    assertEquals("obj_a x-oli-learning_objectives A; obj_b x-oli-learning_objectives B", resources(pkg.build()));

    pkg.file("x-oli-learning_objectives/obj_b.xml", "<objectives id='obj_b'><title>B</title><objective id='o1'>y</objective></objectives>");
    assertFails(pkg, false, "Duplicate learning objective found, each objective must have a unique ID:id=o1, resource=obj_b");
  }

  @Test
  public void objectiveReferencesOfAutolabDiscussionAndFeedbackAreChecked() throws Exception {
    // Pairs of href and template, where %s takes the objref id and the text between the first two
    // quotes is the resource id, so split("'")[1] gives lab3, d1 or fb1.
    final String[] files = {
      "x-oli-autolab/lab3.xml", "<autolab id='lab3'><title>Lab</title><description><objref idref='%s'/></description></autolab>",
      "x-oli-discussion/d1.xml", "<discussion id='d1'><title>Talk</title><description><objref idref='%s'/></description><requirements/></discussion>",
      "x-oli-feedback/fb1.xml", "<feedback id='fb1'><title>Survey</title><description><objref idref='%s'/></description></feedback>"};
    // One objectives file defines o1, the only id the templates may name without failing.
    pkg.file("x-oli-learning_objectives/objs.xml", "<objectives id='objs'><title>O</title><objective id='o1'>x</objective></objectives>");
    for (int i = 0; i < files.length; i += 2) {
      pkg.file(files[i], String.format(files[i + 1], "o1"));
    }
    pkg.build();
    for (int i = 0; i < files.length; i += 2) {
      pkg.file(files[i], String.format(files[i + 1], "o9"));
      assertFails(pkg, false, "Referenced learning objective does not exist: objective=o9, resource=" + files[i + 1].split("'")[1]);
      // Each file is set back to o1 before the next is broken, so each failing build has exactly
      // one bad reference.
      pkg.file(files[i], String.format(files[i + 1], "o1"));
    }
  }

  @Test
  public void objectBankNeedsAnIdentifierOnEachItem() throws Exception {
    // %s fills the item's attributes: ident='i1' passes, and an empty fill leaves the item without
    // an identifier.
    final String bank = "<questestinterop><objectbank ident='bank1'><section ident='s1'><item %s/></section></objectbank></questestinterop>";
    pkg.file("x-ims-objectbank/bank1.xml", String.format(bank, "ident='i1'"));
    // The bank has no title element, and its title reads back as bank1, the same as its id.
    assertEquals("bank1 x-ims-objectbank bank1", resources(pkg.build()));

    pkg.file("x-ims-objectbank/bank1.xml", String.format(bank, ""));
    assertFails(pkg, false, "Identifier not specified: element=item, attribute=ident, resource=bank1, href=x-ims-objectbank/bank1.xml");
  }

  @Test
  public void virtualLabTemplateAndExerciseAreBelowTheContentRoot() throws Exception {
    // Template and exercise paths are resolved from the package folder; only the exercise exists
    // at first, so the template check fails.
    pkg.file("x-oli-virtual_lab/vl1.xml", "<vlab id='vl1'><title>Titration</title><template>vlab/template.xml</template>"
             + "<exercise>vlab/exercise.xml</exercise></vlab>")
       .file("vlab/exercise.xml", "<exercise/>");
    assertFails(pkg, false, "Invalid template file specified: template=vlab/template.xml");

    // Adding the template lets the same package build.
    pkg.file("vlab/template.xml", "<template/>");
    assertEquals("vl1 x-oli-virtual_lab Titration", resources(pkg.build()));
  }

  @Test
  public void workbookContainsPagesAndUtilizesDatasets() throws Exception {
    // The page becomes a CONTAINS and MEMBEROF pair and the dataset reference a UTILIZES
    // dependency, though neither p1 nor d1 is in the package.
    pkg.file("x-oli-workbook/wb1.xml", "<workbook id='wb1'><metadata><title>Book</title></metadata><structure><pages>"
             + "<page id='p1'/></pages></structure><processing><datasets><dataset idref='d1'/></datasets></processing></workbook>");
    final PackageManifest mnfst = pkg.build();
    assertEquals("wb1 x-oli-workbook Book", resources(mnfst));
    assertEquals("wb1 CONTAINS p1; p1 MEMBEROF wb1; wb1 UTILIZES d1", dependencies(mnfst));
  }
}
