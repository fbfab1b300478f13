/*
 * Stand-in for the SRB client library's MetaDataCondition, which no registry serves: one test of
 * a metadata field, as SRBFileSystem.query evaluates it.
 */
package edu.sdsc.grid.io;

public class MetaDataCondition {

  public static final int EQUAL = 0;
  public static final int NOT_EQUAL = 1;
  public static final int LIKE = 10;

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
      case LIKE:
        // SQL's pattern: % stands for any run of characters, _ for any one character
        return actual != null && actual.matches(
            ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
      default:
        return false;
    }
  }
}
