/*
 * Callback deciding whether a given path is accepted.
 */
package unnamed;

public interface GeoDataListener {
    boolean accept(String path);
}
