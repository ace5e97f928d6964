/*
 * Writes a small workbook in both xls and xlsx format into a temporary directory. It then checks
 * SpreadsheetAdapter's CSV output and its Workbook model against known text. The tests also cover
 * CSVConverter's UNIX-style escaping, that reading does not touch the file, and the error for a
 * missing file. Every test except the escaping test needs the file that write creates.
 */
package ch.e2e.bridge.server.office;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SpreadsheetAdapterTest {
  /**
   * Rows 2 and 5 are missing or have no cells, and they come out as ",,,". Every line is padded to
   * the sheet's four columns. Fields holding a quote, comma or newline are quoted, with inner
   * quotes doubled. The embedded "\n" stays raw inside its quotes, while lines are joined with the
   * system separator.
   */
  private static final String FIRST_SHEET = String.join(System.lineSeparator(),
      "Name,Qty,Price,Total",
      "Apple,3,1.500,4.5",
      ",,,",
      "Pear,,,",
      "\"say \"\"hi\"\"\",,\"a,b\",2026-12-16",
      ",,,",
      "\"two\nlines\",,,");

  /**
   * JUnit gives each test a fresh directory, so files from one test never reach another.
   */
  @TempDir
  Path dir;

  /**
   * Sheet 0 holds text, numbers in a built-in and a user-defined format, a formula, a date, a gap in
   * a row, a missing row (2) and a row with no cells (5); sheet 1 holds one row.
   */
  private String write(String extension) throws IOException {
    // "xls" picks HSSF, and any other extension picks XSSF.
    try (org.apache.poi.ss.usermodel.Workbook workbook = extension.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook()) {
      org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet("Fruit");
      org.apache.poi.ss.usermodel.Row row = sheet.createRow(0);
      String[] header = {"Name", "Qty", "Price", "Total"};
      for (int i = 0; i < header.length; i++) {
        row.createCell(i).setCellValue(header[i]);
      }
      row = sheet.createRow(1);
      row.createCell(0).setCellValue("Apple");
      row.createCell(1).setCellValue(3);
      CellStyle price = workbook.createCellStyle();
      // The user-defined format makes 1.5 read as "1.500".
      price.setDataFormat(workbook.createDataFormat().getFormat("0.000"));
      row.createCell(2).setCellValue(1.5);
      row.getCell(2).setCellStyle(price);
      // No result is stored, so reading must evaluate B2*C2 = 3*1.5 and get "4.5".
      row.createCell(3).setCellFormula("B2*C2");
      // Row 2 is never created, so the model holds null there.
      sheet.createRow(3).createCell(0).setCellValue("Pear");
      row = sheet.createRow(4);
      row.createCell(0).setCellValue("say \"hi\"");
      row.createCell(2).setCellValue("a,b");
      CellStyle date = workbook.createCellStyle();
      date.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
      row.createCell(3).setCellValue(java.time.LocalDate.of(2026, 12, 16));
      row.getCell(3).setCellStyle(date);
      // A row with no cells becomes a Row with an empty cell list.
      sheet.createRow(5);
      sheet.createRow(6).createCell(0).setCellValue("two\nlines");

      row = workbook.createSheet("Second").createRow(0);
      // The semicolon is quoted only when ";" is the separator, as in the test below.
      row.createCell(0).setCellValue("b;c");
      row.createCell(1).setCellValue(2);

      Path file = dir.resolve("fruit." + extension);
      try (OutputStream out = Files.newOutputStream(file)) {
        workbook.write(out);
      }
      return file.toString();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"xls", "xlsx"})
  void convertsAFileToCSV(String extension) throws Exception {
    String filename = write(extension);

    assertEquals(FIRST_SHEET, new String(SpreadsheetAdapter.toCSV(filename)));
    // The cast picks the overload whose second parameter is a String. A null there gives the same
    // output as the default.
    assertEquals(FIRST_SHEET, new String(SpreadsheetAdapter.toCSV(filename, (String) null)));
    // Java's UTF-16 encoder writes a byte-order mark, so the expected bytes include one.
    assertArrayEquals("\"b;c\";2".getBytes(StandardCharsets.UTF_16),
        SpreadsheetAdapter.toCSV(filename, 1, ";", "UTF-16"));
  }

  @ParameterizedTest
  @ValueSource(strings = {"xls", "xlsx"})
  void loadsAWorkbookModel(String extension) throws Exception {
    String filename = write(extension);

    Sheet sheet = SpreadsheetAdapter.createWorkbook(filename).getSheet(0);
    // The widest row holds four cells.
    assertEquals(4, sheet.getNumberOfColumns());
    // Rows 0 to 6 make seven entries, row 2 being null.
    assertEquals(7, sheet.getRows().size());
    assertNull(sheet.getRows().get(2));
    assertEquals(0, sheet.getRows().get(5).getCells().size());
    assertEquals(Arrays.asList("Apple", "3", "1.500", "4.5"), values(sheet.getRows().get(1)));
    assertEquals(Arrays.asList("say \"hi\"", "", "a,b", "2026-12-16"), values(sheet.getRows().get(4)));

    byte[] bytes = Files.readAllBytes(Paths.get(filename));
    // With empty cells omitted, row 4 drops its gap and "a,b" moves to index 1.
    sheet = SpreadsheetAdapter.createWorkbook(bytes, true).getSheet(0);
    assertEquals(Arrays.asList("say \"hi\"", "a,b", "2026-12-16"), values(sheet.getRows().get(4)));
  }

  @ParameterizedTest
  @ValueSource(strings = {"xls", "xlsx"})
  void convertsALoadedWorkbookToCSV(String extension) throws Exception {
    String filename = write(extension);
    Workbook workbook = SpreadsheetAdapter.createWorkbook(filename);

    // Both paths give the same text, a missing and an empty row included.
    assertEquals(FIRST_SHEET, new String(SpreadsheetAdapter.toCSV(workbook)));
    // With a null separator a comma is used, so "b;c" needs no quotes.
    assertEquals("b;c,2", new String(SpreadsheetAdapter.toCSV(workbook, 1, null, null)));
    assertEquals("\"b;c\";2", new String(SpreadsheetAdapter.toCSV(workbook.getSheet(1), ";")));
  }

  @Test
  void unixStyleEscapesTheSeparatorAsText() {
    // UNIX_STYLE puts a backslash before the separator and does not quote the field.
    assertEquals("a\\|b", CSVConverter.escapeEmbeddedCharacters("a|b", "|", CSVConverter.Escaping.UNIX_STYLE));
  }

  @Test
  void readingLeavesTheFileAsItIs() throws Exception {
    Path file = Paths.get(write("xlsx"));
    // A fixed time is set so that any rewrite during reading would change it.
    FileTime written = FileTime.fromMillis(0);
    Files.setLastModifiedTime(file, written);

    SpreadsheetAdapter.toCSV(file.toString());
    SpreadsheetAdapter.createWorkbook(file.toString());

    assertEquals(written, Files.getLastModifiedTime(file));
  }

  @Test
  void failsOnAMissingFile() {
    // The file is never written, so opening it must fail with IOException.
    String filename = dir.resolve("missing.xlsx").toString();

    assertThrows(IOException.class, () -> SpreadsheetAdapter.toCSV(filename));
    assertThrows(IOException.class, () -> SpreadsheetAdapter.createWorkbook(filename));
  }

  /**
   * Collects a row's cell texts in column order for list comparison.
   */
  private static List<String> values(Row row) {
    List<String> values = new ArrayList<>();
    row.getCells().forEach(cell -> values.add(cell.getValue()));
    return values;
  }
}
