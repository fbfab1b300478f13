/*
 * Stand-in for the SRB client library's MetaDataSelect, which no registry serves: names a field
 * that a query returns.
 */
package edu.sdsc.grid.io;

public class MetaDataSelect {

  private final String fieldName;

  MetaDataSelect(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
