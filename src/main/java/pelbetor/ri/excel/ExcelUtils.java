package pelbetor.ri.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelUtils {

    /**
     * The name is a file path.
     */
    public static Workbook readWorkbook(String fileName) throws IOException {
        return readWorkbook(new File(fileName));
    }

    /**
     * Reads a .xls or .xlsx workbook wholly into memory, so the file may be written over later.
     */
    public static Workbook readWorkbook(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return WorkbookFactory.create(in);
        } catch (InvalidFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * The cell's text as Excel shows it, or null when the row has no such cell.
     */
    public static String getCellStringValue(Row row, int column) {
        Cell cell = row.getCell(column);
        // A cell that exists but is blank gives an empty string, not null.
        return cell == null ? null : new DataFormatter().formatCellValue(cell);
    }
}
