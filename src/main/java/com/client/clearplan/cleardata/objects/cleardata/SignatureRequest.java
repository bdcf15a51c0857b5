/*
 * Pairs one VIN with its form names; the constructor keeps a reference to the given list.
 */
package com.client.clearplan.cleardata.objects.cleardata;

import java.util.List;

public class SignatureRequest {

  public String vin;
  public List<String> forms;

  public SignatureRequest(String vin, List<String> forms) {
    this.vin = vin;
    this.forms = forms;
  }
}
