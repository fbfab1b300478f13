/*
 * Stand-in for the SRB client library's SRBAccount, which no registry serves: the values that a
 * connection is made with. The stand-in server reads only the home directory.
 */
package edu.sdsc.grid.io.srb;

public class SRBAccount {

  private final String host;
  private final int port;
  private final String userName;
  private final String password;
  private final String homeDirectory;
  private final String domainName;
  private final String defaultStorageResource;
  private final String mcatZone;

  public SRBAccount(String host, int port, String userName, String password, String homeDirectory,
      String domainName, String defaultStorageResource, String mcatZone) {
    this.host = host;
    this.port = port;
    this.userName = userName;
    this.password = password;
    this.homeDirectory = homeDirectory;
    this.domainName = domainName;
    this.defaultStorageResource = defaultStorageResource;
    this.mcatZone = mcatZone;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getHomeDirectory() {
    return homeDirectory;
  }

  public String getDomainName() {
    return domainName;
  }

  public String getDefaultStorageResource() {
    return defaultStorageResource;
  }

  public String getMcatZone() {
    return mcatZone;
  }
}
