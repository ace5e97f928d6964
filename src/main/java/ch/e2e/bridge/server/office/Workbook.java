/*
 * Reads every sheet of a POI workbook into Sheet, Row and Cell objects and then closes the POI
 * workbook. Every cell is turned into a string while reading, formulas included. Because of this
 * the model needs nothing from POI afterwards.
 */
package ch.e2e.bridge.server.office;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
 * A spreadsheet's sheets, read in full from a POI workbook, which is closed afterwards.
 */
public class Workbook {
  private final List<Sheet> sheets = new ArrayList<>();

  /**
   * Reads the workbook and keeps empty cells, so fields stay in their columns.
   *
   * @param workbook the POI workbook to read
   * @throws IOException
   */
  public Workbook(org.apache.poi.ss.usermodel.Workbook workbook) throws IOException {
    // Keeps empty cells, so each value's list index is its column.
    this(workbook, false);
  }

  /**
   * Reads the workbook.
   *
   * @param workbook the POI workbook to read
   * @param omitEmptyCells skip empty cells when true or include otherwise
   * @throws IOException
   */
  public Workbook(org.apache.poi.ss.usermodel.Workbook workbook, boolean omitEmptyCells) throws IOException {
    // The finally block closes the POI workbook even when reading a sheet throws. The caller's POI
    // workbook can't be used after either constructor returns.
    try {
      // Formulas are evaluated while reading, so the evaluator must be made before the workbook is
      // closed.
      FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
      DataFormatter formatter = new DataFormatter();

      // Sheets are read in workbook order, so list indexes match POI sheet indexes.
      for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
        sheets.add(new Sheet(workbook.getSheetAt(i), formatter, evaluator, omitEmptyCells));
      }
    } finally {
      workbook.close();
    }
  }

  /**
   * @param sheetNumber the number of the sheet (zero based)
   * @return the sheet
   */
  public Sheet getSheet(int sheetNumber) {
    // A number outside 0 to sheets-1 throws IndexOutOfBoundsException from List.get.
    return sheets.get(sheetNumber);
  }
}
