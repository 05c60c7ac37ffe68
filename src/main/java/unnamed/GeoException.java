/*
 * Checked lookup failure that wraps either a causing exception or a plain message.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

public class GeoException extends ExecutionException {
    public GeoException(Exception e) {
        super(e);
    }

    public GeoException(String message) {
        super(message);
    }
}
