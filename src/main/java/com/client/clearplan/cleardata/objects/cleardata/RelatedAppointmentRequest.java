/*
 * Carries a VIN, a scheduled value, an appointment type and a lot id as public fields, all four
 * set by the constructor.
 */
package com.client.clearplan.cleardata.objects.cleardata;

public class RelatedAppointmentRequest {

    public String vin;
    public String scheduled;
    public String apptType;
    public String lotId;

    public RelatedAppointmentRequest(String vin, String scheduled, String apptType, String lotId) {
        this.vin = vin;
        this.scheduled = scheduled;
        this.apptType = apptType;
        this.lotId = lotId;
    }

}
