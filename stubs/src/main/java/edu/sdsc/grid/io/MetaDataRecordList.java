/*
 * Stand-in for the SRB client library's MetaDataRecordList, which no registry serves: one record
 * of a query's result. Results come in pages; the last record of a page that is not the last one
 * answers isQueryComplete() false and fetches the next page.
 */
package edu.sdsc.grid.io;

import java.util.List;
import java.util.Map;

public class MetaDataRecordList {

  private final Map<String, String> values;
  private List<MetaDataRecordList> result;
  private int next;
  private int pageSize;

  public MetaDataRecordList(Map<String, String> values) {
    this.values = values;
  }

  /**
   * Returns the page of result that starts at from; its last record remembers where the next
   * page starts.
   */
  public static MetaDataRecordList[] page(List<MetaDataRecordList> result, int from, int pageSize) {
    int to = Math.min(result.size(), from + pageSize);
    MetaDataRecordList[] page = result.subList(from, to).toArray(new MetaDataRecordList[0]);
    if (page.length > 0) {
      MetaDataRecordList last = page[page.length - 1];
      last.result = result;
      last.next = to;
      last.pageSize = pageSize;
    }
    return page;
  }

  public Object getValue(String fieldName) {
    return values.get(fieldName);
  }

  public boolean isQueryComplete() {
    return result == null || next >= result.size();
  }

  public MetaDataRecordList[] getMoreResults() {
    return isQueryComplete() ? new MetaDataRecordList[0] : page(result, next, pageSize);
  }
}
