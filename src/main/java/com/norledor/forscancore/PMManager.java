package com.norledor.forscancore;

/**
 * Held by MainListActivity; the monitoring itself runs through PidsModel.
 */
public class PMManager {
}
