package edu.cmu.oli.content.model;

import java.util.Objects;

/**
 * A file of a content package: its href within the package and its mime type.
 */
public final class File {

  // path of the file within the package
  private final String href;

  // mime type of the file
  private final String mimeType;

  /**
   * Creates a package file.
   *
   * @param href path of the file within the package
   * @param mimeType mime type of the file
   */
  public File(final String href, final String mimeType) {
    this.href = href;
    this.mimeType = mimeType;
  }

  /**
   * @return path of the file within the package
   */
  public String getHref() {
    return href;
  }

  /**
   * @return mime type of the file
   */
  public String getMimeType() {
    return mimeType;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof File)) {
      return false;
    }
    final File other = (File)obj;
    return Objects.equals(href, other.href) && Objects.equals(mimeType, other.mimeType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(href, mimeType);
  }
}
