package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * A plugin's point that finds the post index of a house.
 */
public interface GetIndexPoint {
    /**
     * The index of the house, or null/empty when the plugin knows none.
     */
    String getIndex(Connection con, Logger log, int streetId, int house, String frac);
}
