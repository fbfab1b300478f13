/*
 * Stand-in for the SRB client library's MetaDataSet, which no registry serves: makes the
 * conditions and selections of a metadata query.
 */
package edu.sdsc.grid.io;

public class MetaDataSet {

  private MetaDataSet() {
  }

  public static MetaDataCondition newCondition(String fieldName, int operator, String value) {
    return new MetaDataCondition(fieldName, operator, value);
  }

  public static MetaDataSelect newSelection(String fieldName) {
    return new MetaDataSelect(fieldName);
  }

  public static MetaDataSelect[] newSelection(String[] fieldNames) {
    MetaDataSelect[] selects = new MetaDataSelect[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      selects[i] = newSelection(fieldNames[i]);
    }
    return selects;
  }
}
