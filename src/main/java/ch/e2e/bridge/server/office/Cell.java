/*
 * Holds one cell's text, made by Row from a POI cell and only read afterwards.
 */
package ch.e2e.bridge.server.office;

/**
 * A cell's text, as CSV holds it.
 */
public class Cell {
  private final String value;

  Cell(String value) {
    this.value = value;
  }

  /**
   * @return the cell's formatted text, a formula's evaluated result, or an empty string
   */
  public String getValue() {
    return value;
  }
}
