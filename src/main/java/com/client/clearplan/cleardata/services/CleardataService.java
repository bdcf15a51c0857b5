/*
 * Retrofit interface declaring three POST endpoints. Each takes a request object that the Retrofit
 * converter serializes as the body, and each returns a Call that does nothing until the caller
 * executes or enqueues it.
 */
package com.client.clearplan.cleardata.services;

import com.client.clearplan.cleardata.objects.cleardata.MultiSignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentRequest;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentResponse;
import com.client.clearplan.cleardata.objects.cleardata.SignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.SignatureResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Description: Contains the services needed to interact with the backend
 */

public interface CleardataService {
    @POST("/agent/postSignatureRequest")
    Call<SignatureResponse> postSignatureRequest(@Body SignatureRequest requestBody);

    /**
     * The multi-signature call reuses SignatureResponse, so callers handle both signature
     * endpoints with the same response type.
     */
    @POST("/agent/postMultiSignatureRequest")
    Call<SignatureResponse> postMultiSignatureRequest(@Body MultiSignatureRequest requestBody);

    @POST("/agent/relatedAppointments")
    Call<RelatedAppointmentResponse> postRelatedAppointments(@Body RelatedAppointmentRequest requestBody);
}
