/*
 * Immutable event naming a VIN and which of its picture sets it concerns.
 */
package com.client.clearplan.cleardata.events;

public class PicturesEvent {

    public final String vin;

    public final PICS picType;

    public PicturesEvent(String vin, PICS picType) {
        this.vin = vin;
        this.picType = picType;
    }

    public enum PICS {
        MAIN, PP, RELEASES
    }
}
