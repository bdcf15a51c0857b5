/*
 * Holds VIN signature requests grouped as a list of lists, starting empty.
 */
package com.client.clearplan.cleardata.objects.cleardata;

import java.util.ArrayList;
import java.util.List;

public class MultiSignatureRequest {

	  public List<List<SignatureRequest>> vins = new ArrayList<>();

}
