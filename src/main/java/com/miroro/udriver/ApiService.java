package com.miroro.udriver;

import com.miroro.udriver.Messages.BasicMessage;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The HTTP API beside the dispatch connection; its base URL is a setting (see TMobile).
 */
public interface ApiService {
    @FormUrlEncoded
    @POST("ReportUncaughtException")
    Call<BasicMessage> ReportUncaughtException(@Field("appName") String appName, @Field("location") String location,
                                               @Field("message") String message, @Field("driverCode") int driverCode);
}
