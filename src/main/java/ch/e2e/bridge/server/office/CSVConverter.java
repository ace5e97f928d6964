package ch.e2e.bridge.server.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.format.CellFormat;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Converts Sheet data to CSV
 */
class CSVConverter {
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
  public static final String DEFAULT_SEPARATOR = ",";
  private org.apache.poi.ss.usermodel.Workbook workbook;
  private FormulaEvaluator evaluator;
  private DataFormatter formatter;
  private int maxRowWidth;
  private String separator;
  private Escaping escaping = Escaping.EXCEL_STYLE;

  CSVConverter(File file) throws IOException, InvalidFormatException {
    this(file, DEFAULT_SEPARATOR);
  }

  /**
   * A null separator falls back to a comma. Each convertToCSV variant closes the workbook in a
   * finally block, so an instance serves one conversion.
   */
  CSVConverter(File file, String separator) throws IOException, InvalidFormatException {
    this.separator = separator == null ? DEFAULT_SEPARATOR : separator;

    // Read-only, so closing does not write the file back.
    workbook = WorkbookFactory.create(file, null, true);
    evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    formatter = new DataFormatter();
  }

  CSVConverter(InputStream stream) throws IOException, InvalidFormatException {
    this(stream, DEFAULT_SEPARATOR);
  }

  /**
   * The stream is closed here even when parsing fails, so the caller must not reuse it.
   */
  CSVConverter(InputStream stream, String separator) throws IOException, InvalidFormatException {
    this.separator = separator == null ? DEFAULT_SEPARATOR : separator;

    try {
      workbook = WorkbookFactory.create(stream);
      evaluator = workbook.getCreationHelper().createFormulaEvaluator();
      formatter = new DataFormatter();
    } finally {
      stream.close();
    }
  }

  /**
   * Converts to CSV.
   *
   * @return all sheets in CSV format.
   * @throws IOException
   */
  String[] convertToCSV() throws IOException {
    try {
      // process() reads every sheet before convert() writes any. So maxRowWidth ends as the widest
      // row in the whole workbook, and every sheet's lines are padded to that width.
      return convert(process());
    } finally {
      workbook.close();
    }
  }

  /**
   * Converts to CSV.
   *
   * @param sheetName the name of the sheet
   * @return the specified sheet in CSV format.
   * @throws IOException
   */
  String convertToCSV(String sheetName) throws IOException {
    try {
      StringBuilder sb = new StringBuilder();
      org.apache.poi.ss.usermodel.Sheet sheet = workbook.getSheet(sheetName);
      if (sheet == null) {
        throw new IllegalArgumentException("No sheet named " + sheetName);
      }
      convertSheet(process(sheet), sb);
      return sb.toString();
    } finally {
      workbook.close();
    }
  }

  /**
   * Converts to CSV.
   *
   * @param sheetNumber the zero based sheet number
   * @return the specified sheet in CSV format.
   * @throws IOException
   */
  String convertToCSV(int sheetNumber) throws IOException {
    try {
      StringBuilder sb = new StringBuilder();
      convertSheet(process(workbook.getSheetAt(sheetNumber)), sb);
      return sb.toString();
    } finally {
      workbook.close();
    }
  }

  /*
   * Processes all sheets of the workbook and returns their text.
   */
  private String[][][] process() {
    int numberOfSheets = workbook.getNumberOfSheets();

    String[][][] sheets = new String[numberOfSheets][][];

    for (int i = 0; i < numberOfSheets; i++) {
      sheets[i] = process(workbook.getSheetAt(i));
    }

    return sheets;
  }

  /*
   * Processes a sheet and returns the text.
   */
  private String[][] process(org.apache.poi.ss.usermodel.Sheet sheet) {
    int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
    String[][] rows;

    if (physicalNumberOfRows == 0) {
      rows = new String[0][];
    } else {
      // Rows keep their positions, so gaps stay. With rows only at 0 and 3 the array has length 4,
      // and rows 1 and 2 become empty arrays that print as lines of separators only.
      int lastRowNum = sheet.getLastRowNum();

      //Note: add one even when index starts from 0
      rows = new String[lastRowNum + 1][];

      for (int i = 0; i <= lastRowNum; i++) {
        rows[i] = process(sheet.getRow(i));
      }
    }

    return rows;
  }

  /*
   * Processes a row and returns the text.
   */
  private String[] process(org.apache.poi.ss.usermodel.Row row) {
    String[] cells;

    if (row == null) {
      cells = new String[0];
    } else {
      //row.getLastCellNum() is -1 when the row has no cells
      int lastCellNum = Math.max(row.getLastCellNum(), 0);
      // getLastCellNum is one past the last cell index, so cells at 0 and 4 give length 5. Absent
      // cells stay null and print as empty fields.
      cells = new String[lastCellNum];

      for (int i = 0; i < lastCellNum; i++) {
        // do not adjust the index!
        org.apache.poi.ss.usermodel.Cell cell = row.getCell(i);
        cells[i] = cell == null ? null : process(cell, formatter, evaluator);
      }

      // maxRowWidth only grows and is shared by every row this instance processes. convertRow pads
      // shorter rows up to it with trailing separators.
      if (lastCellNum > maxRowWidth) {
        maxRowWidth = lastCellNum;
      }
    }

    return cells;
  }

  /*
   * Processes a cell and returns the text. The workbook model's cells take their values here too.
   * Expects a non-null cell.
   */
  static String process(org.apache.poi.ss.usermodel.Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
    String result;

    if (cell.getCellType().equals(CellType.FORMULA)) {
      // The evaluator computes the formula, so its formatted result is written instead of the
      // formula text.
      result = formatter.formatCellValue(cell, evaluator);

    } else if (cell.getCellType().equals(CellType.NUMERIC) && !DateUtil.isCellDateFormatted(cell)) {
      short formatIndex = cell.getCellStyle().getDataFormat();

      // indices above the built-in formats are user-defined formats
      if (formatIndex >= BuiltinFormats.FIRST_USER_DEFINED_FORMAT_INDEX) {
        // The value is formatted with the cell's own format string instead of DataFormatter.
        CellFormat cellFormat =
          CellFormat.getInstance(cell.getCellStyle().getDataFormatString());
        result = cellFormat.apply(cell).text;

      } else {
        result = formatter.formatCellValue(cell);
      }

    } else {
      result = formatter.formatCellValue(cell);
    }

    return result;
  }

  /*
   * Converts sheets into CSV formatted string.
   */
  private String[] convert(String[][][] sheets) {
    int length = sheets.length;
    String[] result = new String[length];

    for (int i = 0; i < length; i++) {
      StringBuilder sb = new StringBuilder();
      convertSheet(sheets[i], sb);
      result[i] = sb.toString();
    }

    return result;
  }

  /*
   * Converts a sheet into CSV formatted string.
   */
  private void convertSheet(String[][] rows, StringBuilder sb) {
    int length = rows.length;

    if (length > 0) {
      convertRow(rows[0], sb);

      for (int i = 1; i < length; i++) {
        // Lines are joined by LINE_SEPARATOR, with none after the last. A sheet with no rows gives
        // an empty string.
        sb.append(LINE_SEPARATOR);
        convertRow(rows[i], sb);
      }
    }
  }

  /*
   * Converts a row into CSV formatted string.
   */
  private void convertRow(String[] cells, StringBuilder sb) {
    // A null cell writes nothing, but its separator is still written, so later fields keep their
    // column. For example, [a, null, b] with maxRowWidth 5 gives a,,b,,
    if (cells.length > 0) {
      String cell = cells[0];

      if (cell != null) {
        sb.append(escapeEmbeddedCharacters(cell));
      }
    }

    for (int i = 1; i < cells.length; i++) {
      sb.append(separator);
      String cell = cells[i];

      if (cell != null) {
        sb.append(escapeEmbeddedCharacters(cell));
      }
    }

    // A row with no cells writes no first field, so it needs one separator less.
    for (int i = Math.max(cells.length, 1); i < maxRowWidth; i++) {
      sb.append(separator);
    }
  }

  private String escapeEmbeddedCharacters(String field) {
    return escapeEmbeddedCharacters(field, separator, escaping);
  }

  /**
   * EXCEL_STYLE doubles each quote and wraps the field in quotes, so say "hi" becomes "say
   * ""hi""". A field holding the separator or a newline is wrapped without doubling.
   */
  static String escapeEmbeddedCharacters(String field, String separator, Escaping escaping) {
    // double quotes must be doubled
    String result;

    switch (escaping) {
      case EXCEL_STYLE:
        if (field.contains("\"")) {
          StringBuilder buffer = new StringBuilder(field.replaceAll("\"", "\\\"\\\""));
          buffer.insert(0, "\"");
          buffer.append("\"");
          result = buffer.toString().trim();
        } else if (field.indexOf(separator) > -1 || field.indexOf("\n") > -1) {
          StringBuilder buffer = new StringBuilder(field);
          buffer.insert(0, "\"");
          buffer.append("\"");
          result = buffer.toString().trim();
        } else {
          // separator and end of line not found, literal cell text
          result = field;
        }
        break;

      case UNIX_STYLE:
        // UNIX_STYLE puts a backslash before each separator and newline instead of quoting. With a
        // comma, a,b becomes a\,b.
        if (field.contains(separator)) {
          field = field.replace(separator, "\\" + separator);
        }

        if (field.contains("\n")) {
          field = field.replaceAll("\n", "\\\\\n");
        }

        result = field;
        break;

      default:
        // Reached only if a constant is added to Escaping without a case here.
        throw new IllegalStateException();
    }

    return result;
  }

  public enum Escaping {
    EXCEL_STYLE, UNIX_STYLE
  }
}
