/*
 * A checked exception that carries the cause's message along with the cause.
 */
package pelbetor.ri.json;

public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
