/*
 * Pairs two final strings that the constructor sets once, and callers read the public fields
 * directly.
 */
package store;

/** A store app's package and the link that opens this app's page in it. */
public final class StoreTarget {
    public final String packageName;
    public final String uri;

    public StoreTarget(String packageName, String uri) {
        this.packageName = packageName;
        this.uri = uri;
    }
}
