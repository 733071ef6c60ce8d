package pelbetor.ri.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads delimited text one line per record, without quoting.
 */
public class CSVReader {
    private final BufferedReader reader;
    private final Pattern delimiter;
    private final Map<String, Integer> headerIndex = new HashMap<String, Integer>();
    private String[] values;

    public CSVReader(Reader reader, char delimiter) {
        this.reader = new BufferedReader(reader);
        // Quoted, so a delimiter such as '|' or '.' matches itself rather than acting as a regex.
        this.delimiter = Pattern.compile(Pattern.quote(String.valueOf(delimiter)));
    }

    /**
     * Reads the first record as the column names; false when there is no record.
     */
    public boolean readHeaders() throws IOException {
        if (!readRecord()) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            // A header name that appears twice maps to its last column.
            headerIndex.put(values[i], i);
        }
        return true;
    }

    public boolean readRecord() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return false;
        }
        // The limit -1 keeps trailing empty fields: with a comma delimiter "a,," gives three
        // values, not one.
        values = delimiter.split(line, -1);
        return true;
    }

    /**
     * The current record's value in the named column, or null when the column is not there.
     */
    public String get(String header) throws IOException {
        Integer index = headerIndex.get(header);
        // A record shorter than the header gives null for its missing columns.
        return index == null || index >= values.length ? null : values[index];
    }

    public String[] getValues() throws IOException {
        return values;
    }

    /**
     * Quiet: a failure to close is ignored.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
