/*
 * Builds small workbook packages in a temporary folder and checks the resources and edges in the
 * manifest, the failure messages and the logged warnings. Before each test, createPackage writes
 * page p2 with section 'sec', objectives 'objs' with objective o1, and exercise ex1. Each test
 * then adds page p1 through page(), choosing the objective, the cross-reference id, the command
 * target and any extra body markup.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import static edu.cmu.oli.content.tools.builder.PackageBuilderTest.assertFails;
import static edu.cmu.oli.content.tools.builder.PackageFolder.edges;
import static edu.cmu.oli.content.tools.builder.PackageFolder.resources;
import static org.junit.Assert.assertEquals;

import edu.cmu.oli.content.tools.builder.PackageFolder;
import edu.cmu.oli.content.tools.builder.PackageManifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workbook pages through the PackageBuilder task: links, cross-references, inlines and commands,
 * and the checks after discovery.
 */
public class WorkbookPageResourceBuilderTest {

  /**
   * The format slots fill in this order: the objref idref, the xref idref on page p2, the command
   * target, then extra body markup. Page p1 always has an alternate link to p2 and inlines ex1
   * with purpose MYRESPONSE.
   */
  private static final String PAGE = "<workbook_page id='p1' xmlns:wb='http://oli.web.cmu.edu/content/workbook/'>"
    + "<head><title>One</title><objref idref='%s'/></head><body><p id='top'>See <xref page='p2' idref='%s'>two</xref>.</p>"
    + "<alternate idref='p2'>Other</alternate><wb:inline idref='ex1' purpose='MYRESPONSE'/>"
    + "<command type='highlight' target='%s'/>%s</body></workbook_page>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private PackageFolder pkg;

  @Before
  public void createPackage() throws Exception {
    pkg = new PackageFolder(tmp.getRoot())
      .file("x-oli-workbook_page/p2.xml", "<workbook_page id='p2'><head><title>Two</title></head>"
            + "<body><section id='sec'><title>S</title><body><p>Text</p></body></section></body></workbook_page>")
      .file("x-oli-learning_objectives/objs.xml", "<objectives id='objs'><title>O</title><objective id='o1'>x</objective></objectives>")
      .file("x-oli-causality_lab/ex1.xml", "<exercise id='ex1' title='Ex'/>");
  }

  private PackageFolder page(final String objref, final String xref, final String target, final String more) throws Exception {
    // Every call writes the same p1.xml path, so a test can build one page and then check a
    // changed one.
    return pkg.file("x-oli-workbook_page/p1.xml", String.format(PAGE, objref, xref, target, more));
  }

  @Test
  public void pageLinksInlinesAndCrossReferences() throws Exception {
    final PackageManifest mnfst = page("o1", "sec", "ex1", "").build();
    assertEquals("ex1 x-oli-causality_lab Ex; objs x-oli-learning_objectives O; "
                 + "p1 x-oli-workbook_page One; p2 x-oli-workbook_page Two", resources(mnfst));
    // Only the alternate link, the xref link and the inline show up as edges; the objref and the
    // command add none.
    assertEquals("p1 LINKS p2 ALTERNATE; p1 LINKS p2; p1 INLINES ex1 MYRESPONSE", edges(mnfst));
  }

  @Test
  public void referencesAreCheckedAfterDiscovery() throws Exception {
    // 'nothere' is no id on p2 and 'o9' is no objective in objs, so each build must fail.
    assertFails(page("o1", "nothere", "ex1", ""), false,
                "Cross-referenced element does not exist: page=p2, idref=nothere, resource=p1");
    assertFails(page("o9", "sec", "ex1", ""), false,
                "Referenced learning objective does not exist: objective=o9, resource=p1");
  }

  @Test
  public void commandTargetMustBeOnItsPage() throws Exception {
    // 'top' is the paragraph id on p1 itself, while 'sec' exists only on p2.
    page("o1", "sec", "top", "").build();
    assertFails(page("o1", "sec", "sec", ""), false, "Target of command does not exist: target=sec, resource=p1");
  }

  @Test
  public void deprecatedWbActivityWarnsOncePerPage() throws Exception {
    page("o1", "sec", "ex1", "<wb:activity idref='ex1'/><wb:activity idref='ex1'/>").build();
    final String log = pkg.log.toString();
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of warnings; two activities must warn once.
    assertEquals(log, 1, log.split("WARN <wb:activity> has been deprecated", -1).length - 1);
  }

  @Test
  public void embeddedFlashNeedsItsFileAndASize() throws Exception {
    page("o1", "sec", "ex1", "<flash src='movie.swf' height='10' width='0'/>");
    assertFails(pkg, false, "Referenced file does not exist: element=flash, path=movie.swf, resource=p1");

    // Once the file exists, the zero width becomes the reported failure.
    pkg.file("x-oli-workbook_page/movie.swf", "swf");
    assertFails(pkg, false, "Height and width must be positive integers: element=flash, id=null, width=0, resource=p1");
  }
}
