package ch.e2e.bridge.server.office;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Provides APIs to convert Excel spreadsheets to CSV data.
 */
public class SpreadsheetAdapter {
  /**
   * Taken from file.encoding; utf-8 is used only when that property is unset.
   */
  public static final String DEFAULT_ENCODING = System.getProperty("file.encoding", "utf-8");
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * Creates a workbook instance from an Excel spreadsheet.
   *
   * @param filename the relative path of an Excel spreadsheet
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static Workbook createWorkbook(String filename) throws IOException, InvalidFormatException {
    return createWorkbook(new File(filename));
  }

  /**
   * Creates a workbook instance from an Excel spreadsheet.
   *
   * @param filename the relative path of an Excel spreadsheet
   * @param omitEmptyCells skip empty cells when true or include otherwise
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static Workbook createWorkbook(String filename, boolean omitEmptyCells) throws IOException, InvalidFormatException {
    return createWorkbook(new File(filename), omitEmptyCells);
  }

  /**
   * Creates a workbook instance from an Excel spreadsheet.
   *
   * @param input a byte sequence that represents an Excel spreadsheet
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static Workbook createWorkbook(byte[] input) throws IOException, InvalidFormatException {
    // The byte array is wrapped in a stream so both byte variants share the stream path.
    return createWorkbook(new ByteArrayInputStream(input));
  }

  /**
   * Creates a workbook instance from an Excel spreadsheet.
   *
   * @param input a byte sequence that represents an Excel spreadsheet
   * @param omitEmptyCells skip empty cells when true or include otherwise
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static Workbook createWorkbook(byte[] input, boolean omitEmptyCells) throws IOException, InvalidFormatException {
    return createWorkbook(new ByteArrayInputStream(input), omitEmptyCells);
  }

  /**
   * @param input an InputStream
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  private static Workbook createWorkbook(InputStream input) throws IOException, InvalidFormatException {
    // Passes no omitEmptyCells flag, leaving that choice to the Workbook constructor.
    return new Workbook(WorkbookFactory.create(input));
  }

  /**
   * @param input an InputStream
   * @param omitEmptyCells skip empty cells when true or else include empty cells
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  private static Workbook createWorkbook(InputStream input, boolean omitEmptyCells) throws IOException, InvalidFormatException {
    return new Workbook(WorkbookFactory.create(input), omitEmptyCells);
  }


  /**
   * @param input a File
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  private static Workbook createWorkbook(File input) throws IOException, InvalidFormatException {
    return new Workbook(WorkbookFactory.create(input, null, true));
  }

  /**
   * @param input a File
   * @param omitEmptyCells skip empty cells when true or else include empty cells
   * @return a workbook instance
   * @throws IOException
   * @throws InvalidFormatException
   */
  private static Workbook createWorkbook(File input, boolean omitEmptyCells) throws IOException, InvalidFormatException {
    return new Workbook(WorkbookFactory.create(input, null, true), omitEmptyCells);
  }

  /**
   * Converts an Excel spreadsheet to CSV data using comma (,) as default delimiter.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename) throws IOException, InvalidFormatException {
    // The filename variants convert through CSVConverter, which pads every line to the sheet's
    // widest row. The Workbook and Sheet variants below use the sheet's column count instead.
    return toCSV(filename, 0, CSVConverter.DEFAULT_SEPARATOR, DEFAULT_ENCODING);
  }

  /**
   * Converts an Excel spreadsheet to CSV data.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @param separator the delimiter character
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename, String separator) throws IOException, InvalidFormatException {
    return toCSV(filename, 0, separator, DEFAULT_ENCODING);
  }

  /**
   * Converts an Excel spreadsheet to CSV data.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @param separator the delimiter character
   * @param encoding the encoding to encode the CSV data
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename, String separator, String encoding) throws IOException, InvalidFormatException {
    return toCSV(filename, 0, separator, encoding);
  }

  /**
   * Converts the specified sheet of an Excel spreadsheet to CSV data using comma (,) as default delimiter.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename, int sheetNumber) throws IOException, InvalidFormatException {
    // getBytes() encodes with the platform default charset, unlike the overload that takes an
    // encoding. CSVConverter closes the workbook it opened from the file.
    return new CSVConverter(new File(filename)).convertToCSV(sheetNumber).getBytes();
  }

  /**
   * Converts the specified sheet of an Excel spreadsheet to CSV data.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @param separator the delimiter character
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename, int sheetNumber, String separator) throws IOException, InvalidFormatException {
    return new CSVConverter(new File(filename), separator).convertToCSV(sheetNumber).getBytes();
  }

  /**
   * Converts the specified sheet of an Excel spreadsheet to CSV data.
   *
   * @param filename the relative path of the Excel spreadsheet to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @param separator the delimiter character
   * @param encoding the encoding to encode the CSV data
   * @return a byte sequence that represents the CSV data of the specified Excel spreadsheet
   * @throws IOException
   * @throws InvalidFormatException
   */
  public static byte[] toCSV(String filename, int sheetNumber, String separator, String encoding) throws IOException, InvalidFormatException {
    return new CSVConverter(new File(filename), separator).convertToCSV(sheetNumber).getBytes(encoding);
  }

  /**
   * Converts the first sheet of the specified workbook to CSV data using comma (,) as default delimiter.
   *
   * @param workbook the workbook to convert
   * @return a byte sequence that represents the CSV data of the specified workbook
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook) throws IOException {
    // The Workbook variants convert sheet 0 unless a sheet number is given.
    return toCSV(workbook, CSVConverter.DEFAULT_SEPARATOR, DEFAULT_ENCODING);
  }

  /**
   * Converts the first sheet of the specified workbook to CSV data.
   *
   * @param workbook the workbook to convert
   * @param separator the delimiter character
   * @return a byte sequence that represents the CSV data of the specified workbook
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook, String separator) throws IOException {
    return toCSV(workbook, separator, DEFAULT_ENCODING);
  }


  /**
   * Converts the first sheet of the specified workbook to CSV data.
   *
   * @param workbook the workbook to convert
   * @param separator the delimiter character
   * @param encoding the encoding to encode the CSV data
   * @return a byte sequence that represents the CSV data of the specified workbook
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook, String separator, String encoding) throws IOException {
    return toCSV(workbook, 0, separator, encoding);
  }

  /**
   * Converts the specified sheet of the specified workbook to CSV data using comma (,) as
   * default delimiter.
   *
   * @param workbook    the workbook with a sheet to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @return a byte sequence that represents the CSV data of the specified workbook's sheet
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook, int sheetNumber) throws IOException {
    return toCSV(workbook.getSheet(sheetNumber), CSVConverter.DEFAULT_SEPARATOR);
  }

  /**
   * Converts the specified sheet of the specified workbook to CSV data.
   *
   * @param workbook the workbook to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @param separator the delimiter character
   * @return a byte sequence that represents the CSV data of the specified workbook
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook, int sheetNumber, String separator) throws IOException {
  	return toCSV(workbook.getSheet(sheetNumber), separator);
  }
  
  /**
   * Converts the specified sheet of the specified workbook to CSV data.
   *
   * @param workbook the workbook to convert
   * @param sheetNumber the number of the sheet to convert (zero based)
   * @param separator the delimiter character
   * @param encoding the encoding to encode the CSV data
   * @return a byte sequence that represents the CSV data of the specified workbook
   * @throws IOException
   */
  public static byte[] toCSV(Workbook workbook, int sheetNumber, String separator, String encoding) throws IOException {
    return toCSV(workbook.getSheet(sheetNumber), separator, encoding);
  }

  /**
   * Converts the specified sheet to CSV data using comma (,) as default delimiter.
   *
   * @param sheet the sheet to convert
   * @return a byte sequence that represents the CSV data of the specified sheet
   * @throws IOException
   */
  public static byte[] toCSV(Sheet sheet) throws IOException {
    return toCSV(sheet, CSVConverter.DEFAULT_SEPARATOR, DEFAULT_ENCODING);
  }

  /**
   * Converts the specified sheet to CSV data.
   *
   * @param sheet the sheet to convert
   * @param separator the delimiter character
   * @return a byte sequence that represents the CSV data of the specified sheet
   * @throws IOException
   */
  public static byte[] toCSV(Sheet sheet, String separator) throws IOException {
    return toCSV(sheet, separator, DEFAULT_ENCODING);
  }

  /**
   * Converts the specified sheet to CSV data.
   *
   * @param sheet the sheet to convert
   * @param separator the delimiter character
   * @param encoding the encoding to encode the CSV data
   * @return a byte sequence that represents the CSV data of the specified sheet
   * @throws IOException
   */
  public static byte[] toCSV(Sheet sheet, String separator, String encoding) throws IOException {
    // precondition
    if (separator == null) {
      // Null separator and encoding fall back to the defaults, so callers may pass null for
      // either.
      separator = CSVConverter.DEFAULT_SEPARATOR;
    }

    if (encoding == null) {
      encoding = DEFAULT_ENCODING;
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
    Iterator<Row> iterator = sheet.getRows().iterator();

    // Lines are separated by LINE_SEPARATOR, encoded like the data, with none after the last line.
    // A sheet with no rows gives an empty array.
    if (iterator.hasNext()) {
      // getNumberOfColumns fixes the field count of every line. With 3 columns, a row holding only
      // a gives a,, and a row holding a, b, c, d gives a,b,c, since CellIterator stops after 3.
      String line = rowToCSV(iterator.next(), sheet.getNumberOfColumns(), separator);
      os.write(line.getBytes(encoding));

      while (iterator.hasNext()) {
        os.write(LINE_SEPARATOR.getBytes(encoding));
        line = rowToCSV(iterator.next(), sheet.getNumberOfColumns(), separator);
        os.write(line.getBytes(encoding));
      }
    }

    return os.toByteArray();
  }

  private static String rowToCSV(Row row, int numberOfColumns, String separator) {
    // A null row counts as having no cells, so it still yields numberOfColumns - 1 separators and
    // keeps the line count.
    List<Cell> cells = row == null ? Collections.emptyList() : row.getCells();
    return join(new CellIterator(cells, numberOfColumns), separator);
  }

  /**
   * The first field has no leading separator, and each later one is preceded by it. With size 0
   * the result is an empty string.
   */
  private static String join(CellIterator iterator, String separator) {
    String result = "";

    if (iterator.hasNext()) {
      Cell next = iterator.next();
      StringBuilder builder;
      String value;

      // A null cell or a null value gives an empty first field. value is read only when next is
      // not null.
      if (next == null || (value = next.getValue()) == null) {
        builder = new StringBuilder();
      } else {
        builder = new StringBuilder(CSVConverter.escapeEmbeddedCharacters(value, separator, CSVConverter.Escaping.EXCEL_STYLE));
      }

      while (iterator.hasNext()) {
        builder.append(separator);
        next = iterator.next();

        // A missing cell or value still got its separator above, so later fields stay in place.
        if (next != null && (value = next.getValue()) != null) {
          builder.append(CSVConverter.escapeEmbeddedCharacters(value, separator, CSVConverter.Escaping.EXCEL_STYLE));
        }
      }

      result = builder.toString();
    }

    return result;
  }

  private SpreadsheetAdapter() {
    // Cannot be instantiated!
  }

  /**
   * Yields exactly size elements whatever the list length: cells in list order first, then null
   * once the list runs out. A field's position comes from its order in the list, not from any
   * column index of the cell.
   */
  private static class CellIterator implements Iterator<Cell> {
    private final Iterator<Cell> cells;
    private final int size;
    private int cursor = 0;

    /**
     * The list's iterator is taken once here, so the cells are walked a single time.
     */
    private CellIterator(Iterable<Cell> cells, int size) {
      this.cells = cells.iterator();
      this.size = size;
    }

    @Override
    public boolean hasNext() {
      return cursor < size;
    }

    @Override
    public Cell next() {
      // The cursor advances even when null is returned, so hasNext turns false after size calls.
      cursor++;
      if (cells.hasNext()) {
        return cells.next();
      }
      
      return null;
    }

    @Override
    public void remove() {
      // Removal is not supported; the iterator only reads cells.
      throw new UnsupportedOperationException();
    }
  }
}
