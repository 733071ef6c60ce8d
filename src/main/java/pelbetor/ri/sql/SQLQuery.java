package pelbetor.ri.sql;

/**
 * SQL text with named binds (:NAME).
 */
public class SQLQuery {
    private final String sql;

    public SQLQuery(String sql) {
        // Held exactly as given. GenericSQLProvider passes it trimmed.
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
