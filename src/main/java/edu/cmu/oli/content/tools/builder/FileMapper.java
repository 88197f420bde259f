package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the hrefs of a package's files to the local files below the package folder and to the
 * files of the package manifest.
 */
public final class FileMapper {

  // package folder, the root of every href
  private final File srcDir;

  // path of the package folder
  private final FilePath rootPath;

  // manifest that the package's files are added to
  private final PackageManifest mnfst;

  // manifest files by href, each added to the manifest once
  private final Map<String, edu.cmu.oli.content.model.File> manifestFiles =
    new HashMap<String, edu.cmu.oli.content.model.File>();

  /**
   * Creates a file mapper for the given package folder.
   *
   * @param srcDir package folder
   * @param mnfst manifest that the package's files are added to
   */
  public FileMapper(final File srcDir, final PackageManifest mnfst) {
    this.srcDir = srcDir;
    this.rootPath = new FilePath(srcDir);
    this.mnfst = mnfst;
  }

  /**
   * @return path of the package folder, the content root
   */
  public FilePath getRootPath() {
    return rootPath;
  }

  /**
   * @param href path within the package
   * @return the local file of the given href
   */
  public File getLocalFile(final String href) {
    return new File(srcDir, href);
  }

  /**
   * Returns the manifest file of the given href, adding it to the manifest's files the first
   * time; its mime type is taken from the file name.
   *
   * @param href path within the package
   * @return the manifest file
   */
  public edu.cmu.oli.content.model.File getManifestFile(final String href) {
    edu.cmu.oli.content.model.File cFile = manifestFiles.get(href);
    if (cFile == null) {
      final String mimeType = URLConnection.guessContentTypeFromName(href);
      cFile = new edu.cmu.oli.content.model.File(href, mimeType == null ? "application/binary" : mimeType);
      manifestFiles.put(href, cFile);
      mnfst.addFile(cFile);
    }
    return cFile;
  }
}
