/*
 * Carries a single token string in a public field.
 */
package com.client.clearplan.cleardata.objects.cleardata;

public class SignatureResponse {

  public String token;

}
