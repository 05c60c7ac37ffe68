// Stand-in for the analytics library's exception parser interface.
package unnamed;

public interface ThreadErrorFormatter {
    String format(String threadName, Throwable e);
}
