/*
 * Stand-in for the SRB client library's SRBFile, which no registry serves: a collection or data
 * file of the local grid that SRBFileSystem describes.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SRBFile {

  public static final String PATH_SEPARATOR = "/";

  private final SRBFileSystem fileSystem;
  private final String path;
  private String resource;

  public SRBFile(SRBFileSystem fileSystem, String path) {
    this.fileSystem = fileSystem;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public SRBFileSystem getFileSystem() {
    return fileSystem;
  }

  public boolean isDirectory() {
    return fileSystem.local(path).isDirectory();
  }

  /** The storage resource that a copy to this file goes to. */
  public void setResource(String resource) {
    this.resource = resource;
  }

  /**
   * With force, computes an MD5 digest of the file's bytes and registers it; returns the
   * registered checksum, null when none is.
   */
  public String checksum(boolean force) throws IOException {
    fileSystem.checkOpen();
    String key = fileSystem.local(path).getAbsolutePath();
    if (force) {
      byte[] bytes = Files.readAllBytes(fileSystem.local(path).toPath());
      try {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
          hex.append(String.format("%02x", b));
        }
        SRBFileSystem.CHECKSUMS.put(key, hex.toString());
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException(ex);
      }
    }
    return SRBFileSystem.CHECKSUMS.get(key);
  }

  /**
   * Copies the bytes to dest on dest's resource, creating its missing collections.
   */
  public void copyTo(SRBFile dest, boolean forceOverwrite, boolean bulk) throws IOException {
    fileSystem.checkOpen();
    dest.fileSystem.checkOpen();
    if (!SRBFileSystem.resources().contains(dest.resource)) {
      throw new IOException("No storage resource " + dest.resource);
    }
    File target = dest.fileSystem.local(dest.path);
    if (target.exists() && !forceOverwrite) {
      throw new IOException(dest.path + " exists");
    }
    target.getParentFile().mkdirs();
    Files.copy(fileSystem.local(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    SRBFileSystem.CHECKSUMS.remove(target.getAbsolutePath());
  }
}
