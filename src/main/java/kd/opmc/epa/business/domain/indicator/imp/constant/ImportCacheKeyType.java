/*
 * Kinds of the background tasks whose state is kept in the app cache, as their cache keys name
 * them.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public final class ImportCacheKeyType {

    /** 引入 */
    public static final String IMPORT = "import";

    private ImportCacheKeyType() {
    }
}
