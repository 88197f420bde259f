/*
 * Replacement for the maker's file library (edu.cmu.oli.common.file), which cannot be had here:
 * a small working stand-in with only the members that this project calls.
 */
package edu.cmu.oli.common.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path below a root folder, named by its '/'-separated href from that root.
 */
public final class FilePath {

  // root folder that every href is relative to
  private final File root;

  // '/'-separated path from the root; empty for the root itself
  private final String href;

  /**
   * Creates the path of the given root folder itself.
   *
   * @param root root folder
   */
  public FilePath(final File root) {
    this(root, "");
  }

  /**
   * Creates the path of the given href below the given root folder.
   *
   * @param root root folder
   * @param href '/'-separated path from the root
   */
  private FilePath(final File root, final String href) {
    this.root = root;
    this.href = href;
  }

  /**
   * @return '/'-separated path from the root folder
   */
  public String getHref() {
    return href;
  }

  /**
   * @return file name of this path
   */
  public String getName() {
    return toFile().getName();
  }

  /**
   * @return whether this path names an existing folder
   */
  public boolean isDirectory() {
    return toFile().isDirectory();
  }

  /**
   * Resolves the given relative path below this one.
   *
   * @param relative '/'-separated path relative to this one
   * @return the path below this one, or null when nothing exists there
   */
  public FilePath resolve(final String relative) {
    final FilePath path = new FilePath(root, href.isEmpty() ? relative : href + "/" + relative);
    return path.toFile().exists() ? path : null;
  }

  /**
   * @return the files and folders directly below this path, in name order; none for a file
   */
  public List<FilePath> listFiles() {
    final List<FilePath> children = new ArrayList<FilePath>();
    final String[] names = toFile().list();
    if (names != null) {
      Arrays.sort(names);
      for (final String name : names) {
        children.add(resolve(name));
      }
    }
    return children;
  }

  /**
   * @return the local file of this path
   */
  private File toFile() {
    return new File(root, href);
  }

  @Override
  public String toString() {
    return href;
  }
}
