/*
 * Stand-in for the SRB client library's SRBFileSystem and for the SRB server behind it, which no
 * registry serves. The grid is the local folder named by the system property srb.root: the
 * collection /zone/home/x is the folder <srb.root>/zone/home/x and a data file is a file in it.
 * The storage resources are the names listed, comma-separated, in the system property
 * srb.resources. Checksums registered by SRBFile.checksum are shared by every connection.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.MetaDataCondition;
import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataSelect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SRBFileSystem {

  /** Registered checksums, keyed by the data file's absolute local path. */
  static final Map<String, String> CHECKSUMS = new ConcurrentHashMap<String, String>();

  private static final List<String> FILE_FIELDS =
      Arrays.asList("file name", "file size", "File Checksum", "PATH_NAME");

  /** The client's link to the server; on a local folder it holds no socket or streams. */
  private final Commands commands = new Commands();

  private final File root;
  private boolean closed;

  private static class Commands {
    Socket connection;
    InputStream in;
    OutputStream out;
  }

  /**
   * Connects; refuses an account whose home directory is not a collection of the grid.
   */
  public SRBFileSystem(SRBAccount account) throws IOException {
    String rootName = System.getProperty("srb.root");
    if (rootName == null || !new File(rootName).isDirectory()) {
      throw new IOException("srb.root is not a folder: " + rootName);
    }
    root = new File(rootName);
    if (!local(account.getHomeDirectory()).isDirectory()) {
      throw new IOException("No collection " + account.getHomeDirectory() + " in the grid " + root);
    }
  }

  public void close() throws IOException {
    closed = true;
  }

  public MetaDataRecordList[] query(MetaDataCondition[] conditions, MetaDataSelect[] selects)
      throws IOException {
    return query(conditions, selects, 300);
  }

  /**
   * Evaluates the conditions over the grid and returns the first page of the selected fields.
   */
  public MetaDataRecordList[] query(MetaDataCondition[] conditions, MetaDataSelect[] selects,
      int pageSize) throws IOException {
    checkOpen();
    Set<String> named = new HashSet<String>();
    for (MetaDataCondition c : conditions) {
      named.add(c.getFieldName());
    }
    for (MetaDataSelect s : selects) {
      named.add(s.getFieldName());
    }
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    if (!Collections.disjoint(named, FILE_FIELDS)) {
      for (Path p : walk()) {
        if (Files.isRegularFile(p)) {
          Map<String, String> row = new HashMap<String, String>();
          row.put("file name", p.getFileName().toString());
          row.put("file size", String.valueOf(Files.size(p)));
          String checksum = CHECKSUMS.get(p.toFile().getAbsolutePath());
          row.put("File Checksum", checksum == null ? "" : checksum);
          row.put("PATH_NAME", p.toString());
          row.put("directory name", logical(p.getParent()));
          rows.add(row);
        }
      }
    } else if (named.contains("Zone Name")) {
      for (Path p : walk()) {
        if (Files.isDirectory(p) && root.toPath().equals(p.getParent())) {
          rows.add(row("Zone Name", p.getFileName().toString()));
        }
      }
    } else if (named.contains("Resource Name")) {
      for (String resource : resources()) {
        rows.add(row("Resource Name", resource));
      }
    } else {
      for (Path p : walk()) {
        if (Files.isDirectory(p) && !p.equals(root.toPath())) {
          Map<String, String> row = row("directory name", logical(p));
          row.put("parent directory name", logical(p.getParent()));
          rows.add(row);
        }
      }
    }
    List<MetaDataRecordList> result = new ArrayList<MetaDataRecordList>();
    for (Map<String, String> row : rows) {
      boolean matches = true;
      for (MetaDataCondition c : conditions) {
        matches &= c.matches(row.get(c.getFieldName()));
      }
      if (matches) {
        Map<String, String> values = new HashMap<String, String>();
        for (MetaDataSelect s : selects) {
          values.put(s.getFieldName(), row.get(s.getFieldName()));
        }
        result.add(new MetaDataRecordList(values));
      }
    }
    return MetaDataRecordList.page(result, 0, pageSize);
  }

  /** The storage resources that srb.resources lists. */
  static List<String> resources() {
    List<String> resources = new ArrayList<String>();
    for (String name : System.getProperty("srb.resources", "").split(",")) {
      if (name.trim().length() > 0) {
        resources.add(name.trim());
      }
    }
    return resources;
  }

  /** The local file or folder that stands for a grid path. */
  File local(String path) {
    return new File(root, path);
  }

  void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Connection closed");
    }
  }

  private List<Path> walk() throws IOException {
    Stream<Path> paths = Files.walk(root.toPath());
    try {
      return paths.sorted().collect(Collectors.toList());
    } finally {
      paths.close();
    }
  }

  private String logical(Path p) {
    return "/" + root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
  }

  private static Map<String, String> row(String field, String value) {
    Map<String, String> row = new HashMap<String, String>();
    row.put(field, value);
    return row;
  }
}
