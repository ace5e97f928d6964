/*
 * Turns one POI sheet into a list of Row objects, one slot per row number from 0 to the last row.
 * Rows the sheet does not hold are stored as null, so list indexes match row numbers. The sheet's
 * width is the widest row's cell count, gaps included.
 */
package ch.e2e.bridge.server.office;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
 * A sheet's rows, from row 0 to its last row.
 */
public class Sheet {
  private final List<Row> rows = new ArrayList<>();
  /**
   * Stays 0 when no row has cells.
   */
  private int numberOfColumns;

  Sheet(org.apache.poi.ss.usermodel.Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator, boolean omitEmptyCells) {
    for (int i = 0; i <= sheet.getLastRowNum(); i++) {
      org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);

      if (row == null) {
        // The null placeholder keeps later rows at their own index. Skipping it would move every
        // following row up one line.
        rows.add(null);
      } else {
        rows.add(new Row(row, formatter, evaluator, omitEmptyCells));
        // getLastCellNum counts raw POI cells, not the Row's list, so the width ignores
        // omitEmptyCells. A row without cells gives -1 and leaves the maximum unchanged.
        numberOfColumns = Math.max(numberOfColumns, row.getLastCellNum());
      }
    }
  }

  /**
   * @return the rows in order, with null where the sheet has no row, so that every row keeps its
   * line
   */
  public List<Row> getRows() {
    return rows;
  }

  /**
   * @return the width of the sheet's widest row, empty cells included
   */
  public int getNumberOfColumns() {
    return numberOfColumns;
  }
}
