/*
 * Retrofit interface with a single POST to the sync endpoint; the returned Call has no response
 * body and does nothing until executed or enqueued.
 */
package com.client.clearplan.cleardata.services;

import com.client.clearplan.cleardata.objects.cleardata.UpdateRDNDispositionRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CDRDNSyncService {
    @POST("/sync/cd-sync")
    Call<Void> updateRDNDisposition(@Body UpdateRDNDispositionRequest propertyRequest);
}
