/*
 * Stand-in for the SRB client library's MetaDataCondition, which no registry serves: one test of
 * a metadata field, as SRBFileSystem.query evaluates it.
 */
package edu.sdsc.grid.io;

public class MetaDataCondition {

  private static final int EQUAL = 0;
  private static final int NOT_EQUAL = 1;
  private static final int BEGINS_WITH = 10;

  private final String fieldName;
  private final int operator;
  private final String value;

  MetaDataCondition(String fieldName, int operator, String value) {
    this.fieldName = fieldName;
    this.operator = operator;
    this.value = value;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * Tests a record's value of this field; an operator that the stand-in does not know matches
   * nothing.
   */
  public boolean matches(String actual) {
    switch (operator) {
      case EQUAL:
        return value.equals(actual);
      case NOT_EQUAL:
        return !value.equals(actual);
      case BEGINS_WITH:
        return actual != null && actual.startsWith(value);
      default:
        return false;
    }
  }
}
