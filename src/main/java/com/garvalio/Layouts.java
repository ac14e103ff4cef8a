/*
 * Copies two layout ids of R into camelCase constants.
 */
package com.garvalio;

public final class Layouts {
    public static final int remoteTotalConnections = R.layout.remote_total_connections;
    public static final int saveLoadList = R.layout.save_load_list;
}
