package standin.oracle;

import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * Stand-in for an Oracle CLOB: the text held in memory.
 */
public class StandInClob extends CLOB {
    private final StringBuilder text;

    public StandInClob(String text) {
        this.text = new StringBuilder(text);
    }

    public long length() {
        return text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1 || pos - 1 + length > text.length()) {
            throw new SQLException("Invalid CLOB range " + pos + "+" + length);
        }
        return text.substring((int) pos - 1, (int) pos - 1 + length);
    }

    /**
     * Writes the text from the given position on, as Oracle does.
     */
    public int setString(long pos, String str) {
        int start = (int) pos - 1;
        text.replace(start, Math.min(text.length(), start + str.length()), str);
        return str.length();
    }

    /**
     * Unlike a JDBC Clob, the text stays usable after free.
     */
    public void free() {
    }

    public String toString() {
        return text.toString();
    }
}
