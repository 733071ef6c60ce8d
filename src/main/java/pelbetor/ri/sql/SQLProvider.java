/*
 * Hands out a named SQLQuery; GenericSQLProvider returns null for unknown names.
 */
package pelbetor.ri.sql;

public interface SQLProvider {
    SQLQuery getSQLQuery(String name);
}
