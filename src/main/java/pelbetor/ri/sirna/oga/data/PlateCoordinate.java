package pelbetor.ri.sirna.oga.data;

/**
 * A well of a plate: its barcode, row letter and column number.
 */
public class PlateCoordinate {
    private String barcode;
    private char row;
    private int column;

    public PlateCoordinate(String barcode, char row, int column) {
        this.barcode = barcode;
        this.row = row;
        this.column = column;
    }

    public String getBarcode() {
        return barcode;
    }

    public char getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Barcode and well, e.g. "PLATE1:A3".
     */
    public String toString() {
        // The row is a char, so it joins as a letter; the column is not padded: ("P", 'B', 7)
        // gives "P:B7".
        return barcode + ":" + row + column;
    }
}
