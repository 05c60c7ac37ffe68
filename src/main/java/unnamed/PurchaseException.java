package unnamed;

/**
 * Used to wrap any exceptions thrown by the billing implementation
 */
public class PurchaseException extends Exception {
    public PurchaseException()
    {
        super();
    }

    public PurchaseException(String message) {
        super(message);
    }

    public PurchaseException(Exception ex) {
        super(ex);
    }
}
