package com.milador.liveforms.milador;

import com.milador.live.penaccess.client.ISettings;

/**
 * Settings for scanning for new pens.
 */
public class PenSettings implements ISettings {

    /**
     * Both options are off unless the constructor sets them.
     */
    private boolean scanForNewPens = false;

    private boolean enableDP201 = false;

    /**
     * @param scanForNewPens Whether to scan for new pens.
     * @param enableDP201 Whether DP-201 devices are enabled.
     */
    public PenSettings(boolean scanForNewPens, boolean enableDP201) {
        this.scanForNewPens = scanForNewPens;
        this.enableDP201 = enableDP201;
    }

    /**
     * Automatic discovery is always off.
     */
    public boolean autoDiscover() {
        // Ignores the constructor arguments.
        return false;
    }

    public boolean scanForNewPen() {
        return this.scanForNewPens;
    }

    public boolean enableDP201() {
        return this.enableDP201;
    }

}
