/*
 * Stand-in for the QR scanner library's scan settings (not served): the fields that
 * ARouterManager.startToScanQR sets by reflection and hands to the scanner.
 */
package com.garralin.zxing.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private boolean isPlayBeep;
    private boolean isFullScreenScan;
    /** colour resource ids */
    private int reactColor;
    private int frameLineColor;
    private int scanLineColor;
}
