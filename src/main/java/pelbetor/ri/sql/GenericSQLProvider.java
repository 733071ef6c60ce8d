package pelbetor.ri.sql;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads named statements from an XML resource: {@code <query name="...">SQL</query>} elements.
 * The resource is looked for in the class's package, then in each parent package up to the root,
 * so classes of several packages can share one file.
 */
public class GenericSQLProvider implements SQLProvider {
    /**
     * Keyed by the name attribute. A later query with the same name replaces an earlier one, and a
     * query with no name is stored under "".
     */
    private final Map<String, SQLQuery> queries = new HashMap<String, SQLQuery>();

    public GenericSQLProvider(Class<?> resourceClass, String resourceName) {
        ClassLoader loader = resourceClass.getClassLoader();
        String folder = resourceClass.getPackage().getName().replace('.', '/') + "/";
        URL resource = loader.getResource(folder + resourceName);
        while (resource == null && folder.length() > 0) {
            // Drops the last folder: "a/b/" becomes "a/", then "". The empty folder is the
            // classpath root, the final place tried.
            folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            resource = loader.getResource(folder + resourceName);
        }
        if (resource == null) {
            throw new IllegalArgumentException("SQL resource not found: " + resourceName);
        }
        try (InputStream in = resource.openStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("query");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element query = (Element) nodes.item(i);
                // The SQL text is trimmed, so leading and trailing whitespace or newlines in the
                // XML never reach the statement.
                queries.put(query.getAttribute("name"), new SQLQuery(query.getTextContent().trim()));
            }
        } catch (Exception e) {
            // Any read or parse failure surfaces as the same unchecked exception, carrying the URL
            // that was found.
            throw new IllegalArgumentException("Unable to read SQL resource " + resource, e);
        }
    }

    public SQLQuery getSQLQuery(String name) {
        // Null for a name the resource does not define.
        return queries.get(name);
    }
}
