/*
 * Module entry whose getServerPackages returns a single package, this reports package.
 */
package seltevo.billing.server.reports;

import seltevo.billing.server.ModuleBase;

public class Module extends ModuleBase {

    private static final String[] PACKAGES = {
            "seltevo.billing.server.reports"
    };

    public String[] getServerPackages() {
        return PACKAGES;
    }

}
