package edu.cmu.oli.content.model;

/**
 * A package file that is served as web content.
 */
public final class WebContentFile {

  // the package file served
  private final File file;

  /**
   * Creates web content for the given package file.
   *
   * @param file package file
   */
  public WebContentFile(final File file) {
    this.file = file;
  }

  /**
   * @return the package file served
   */
  public File getFile() {
    return file;
  }
}
