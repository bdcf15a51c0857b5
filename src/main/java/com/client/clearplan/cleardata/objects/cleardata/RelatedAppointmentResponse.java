/*
 * Carries a list of VIN strings, null until something assigns it.
 */
package com.client.clearplan.cleardata.objects.cleardata;

import java.util.List;

public class RelatedAppointmentResponse {

    public List<String> vins;
}
