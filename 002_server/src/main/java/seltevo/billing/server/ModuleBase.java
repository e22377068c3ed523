package seltevo.billing.server;

/**
 * A module's entry: the packages whose action sub-packages serve its requests.
 */
public abstract class ModuleBase {
    /**
     * Each returned name is a package whose action sub-packages serve this module's requests.
     */
    public abstract String[] getServerPackages();
}
