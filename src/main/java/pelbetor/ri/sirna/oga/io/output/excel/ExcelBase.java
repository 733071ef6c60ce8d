/*
 * Shared workbook writing for the Excel outputters. The spreadsheet version fixed at construction
 * decides the file extension. The cell helpers create cells in a row, optionally attaching a
 * comment box that holds a CalculationDetails text. getColumnHeaderMap and autoSizeAllColumns both
 * read row 0, so the header row must exist before either is called.
 */
package pelbetor.ri.sirna.oga.io.output.excel;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.CalculationDetails;
import pelbetor.ri.util.ExtString;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Workbook helpers shared by the Excel writers.
 */
public abstract class ExcelBase extends OGAAnalysisBase {
    private SpreadsheetVersion spreadsheetVersion;

    protected ExcelBase(SpreadsheetVersion spreadsheetVersion, CalculationOptions calculationOptions) {
        super(calculationOptions);
        this.spreadsheetVersion = spreadsheetVersion;
    }

    public SpreadsheetVersion getSpreadsheetVersion() {
        return spreadsheetVersion;
    }

    /**
     * Writes the workbook to the base name plus .xls or .xlsx, opening it afterwards when asked.
     */
    protected File writeWorkbook(Workbook wb, File baseFile, boolean launch) throws IOException {
        // EXCEL97 gives .xls and any other version gives .xlsx; for example, base "out/run"
        // becomes "out/run.xlsx". The stream is closed before launch, so the opened file is
        // complete.
        File file = new File(baseFile.getPath() + (spreadsheetVersion == SpreadsheetVersion.EXCEL97 ? ".xls" : ".xlsx"));
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        if (launch) {
            launchExcel(file);
        }
        return file;
    }

    /**
     * Opens the file with the desktop's program for it; does nothing where there is no desktop.
     */
    protected void launchExcel(File file) throws IOException {
        // Desktop throws on a headless system or where OPEN is unsupported, so all three checks
        // must pass before open is tried.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
        }
    }

    /**
     * Maps the header text of row 0 to its column.
     */
    protected Map<String, Integer> getColumnHeaderMap(Sheet sheet) {
        Map<String, Integer> columnMap = new HashMap<String, Integer>();
        // Each header cell must hold text, because getStringCellValue throws on a numeric cell.
        // When two headers repeat, the later column wins.
        for (Cell cell : sheet.getRow(0)) {
            columnMap.put(cell.getStringCellValue(), cell.getColumnIndex());
        }
        return columnMap;
    }

    protected void autoSizeAllColumns(Sheet sheet) {
        // getLastCellNum is one past the last cell, so every header column is sized; it is -1 for
        // an empty row, and then nothing is sized.
        for (int column = 0; column < sheet.getRow(0).getLastCellNum(); column++) {
            sheet.autoSizeColumn(column);
        }
    }

    /**
     * Joins the given parts with spaces into a valid sheet name (at most 31 characters).
     */
    protected String getSheetName(String qualifier, String source, String suffix) {
        // Null or blank parts are dropped and the rest are trimmed; for example, (" Liver ", null,
        // "hits") gives "Liver hits". createSafeSheetName then replaces the characters Excel
        // forbids and cuts the name to 31 characters.
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{qualifier, source, suffix}) {
            if (ExtString.hasTrimmedLength(part)) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return WorkbookUtil.createSafeSheetName(name.toString());
    }

    protected void setCellValue(Row row, int column, String value, String comment, Drawing drawing, CellStyle style) {
        createCell(row, column, comment, drawing, style).setCellValue(value);
    }

    protected void setCellValue(Row row, int column, String value, CellStyle style) {
        setCellValue(row, column, value, null, null, style);
    }

    /**
     * Sets the cell of the named column: numbers as numeric cells, anything else as text. A name
     * the map does not hold is skipped.
     */
    protected void setCellValue(Row row, Map<String, Integer> columnMap, String columnName, Object value, CalculationDetails details, Drawing drawing, CellStyle style) {
        Integer column = columnMap.get(columnName);
        if (column == null) {
            return;
        }
        String comment = details == null ? null : details.toString();
        // Every boxed number type is stored as a double. Null and all other values go through the
        // text path.
        if (value instanceof Number) {
            createCell(row, column, comment, drawing, style).setCellValue(((Number) value).doubleValue());
        } else {
            setCellValue(row, column, value == null ? null : value.toString(), comment, drawing, style);
        }
    }

    /**
     * Creates a new cell at the column in place of any earlier one there, and applies the style
     * even when it is null. A comment is added only when both its text and a drawing are given.
     */
    private Cell createCell(Row row, int column, String comment, Drawing drawing, CellStyle style) {
        Cell cell = row.createCell(column);
        cell.setCellStyle(style);
        if (comment != null && drawing != null) {
            CreationHelper helper = row.getSheet().getWorkbook().getCreationHelper();
            ClientAnchor anchor = helper.createClientAnchor();
            // The box spans three columns and five rows from the cell. For example, C10 (column 2,
            // row 9) gets an anchor from column 2 to 5 and from row 9 to 14.
            anchor.setCol1(column);
            anchor.setCol2(column + 3);
            anchor.setRow1(row.getRowNum());
            anchor.setRow2(row.getRowNum() + 5);
            Comment cellComment = drawing.createCellComment(anchor);
            cellComment.setString(helper.createRichTextString(comment));
            cell.setCellComment(cellComment);
        }
        return cell;
    }
}
