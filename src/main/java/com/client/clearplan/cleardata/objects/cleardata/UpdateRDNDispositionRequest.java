/*
 * Carries a case id, a disposition and a VIN as public fields, all three set by the constructor.
 */
package com.client.clearplan.cleardata.objects.cleardata;

public class UpdateRDNDispositionRequest {

  public String case_id;
  public String disposition;
  public String vin;

  public UpdateRDNDispositionRequest(String case_id, String disposition, String vin) {
    this.case_id = case_id;
    this.disposition = disposition;
    this.vin = vin;
  }
}
