/*
 * Turns one POI row into a list of Cell texts, column by column from index 0. A missing POI cell
 * becomes an empty string, so each cell stays at its column index unless empty cells are omitted.
 * When they are omitted, later cells move left.
 */
package ch.e2e.bridge.server.office;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
 * A row's cells in column order.
 */
public class Row {
  private final List<Cell> cells = new ArrayList<>();

  Row(org.apache.poi.ss.usermodel.Row row, DataFormatter formatter, FormulaEvaluator evaluator, boolean omitEmptyCells) {
    // getLastCellNum is one past the last cell index, and -1 when the row has no cells.
    for (int i = 0; i < row.getLastCellNum(); i++) {
      org.apache.poi.ss.usermodel.Cell cell = row.getCell(i);
      // Cells that exist are turned into text by CSVConverter.process, with the formatter and
      // evaluator shared by the whole workbook.
      String value = cell == null ? "" : CSVConverter.process(cell, formatter, evaluator);

      // With omitEmptyCells a row "x", gap, "y" keeps two cells, so "y" moves from index 2 to
      // index 1.
      if (!omitEmptyCells || !value.isEmpty()) {
        cells.add(new Cell(value));
      }
    }
  }

  /**
   * @return one cell for each column up to the last cell, or only the cells that have a value when
   * empty cells are omitted
   */
  public List<Cell> getCells() {
    return cells;
  }
}
