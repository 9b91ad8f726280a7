/*
 * Asks the IFlyHome SDK for one group section for a device and publishes the result in loader as a
 * boxed Kotlin Result. On success the Result holds the response body string. On a network error or
 * a non-success response it holds a failure. Observers of getLoader() get one value for each
 * loadData call, set from the SDK callback.
 */
package com.iflytek.home.app.main.music.category;

import com.iflytek.home.app.main.Results;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.ResultKt;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Call;

public final class CategoryViewModel extends ViewModel {
    /**
     * Keeps the most recent load result so an observer that starts watching later still gets it.
     */
    private final MutableLiveData<Result<String>> loader = new MutableLiveData<>();

    public final MutableLiveData<Result<String>> getLoader() {
        return this.loader;
    }

    public final void loadData(String sectionId, String deviceId) {
        Intrinsics.checkParameterIsNotNull(sectionId, "sectionId");
        Intrinsics.checkParameterIsNotNull(deviceId, "deviceId");
        IFlyHome.INSTANCE.getGroupSection(sectionId, deviceId, new ResponseCallback() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(t, "t");
                // The failure has no message, so observers show the generic server text. The
                // Throwable t is passed on as its cause.
                loader.setValue(Results.box(ResultKt.createFailure(new Throwable(null, t))));
            }

            @Override
            public void onResponse(Response<String> response) {
                Intrinsics.checkParameterIsNotNull(response, "response");
                // On a non-success status the error body's text becomes the failure message. If
                // there is no error body, the message is null.
                if (response.isSuccessful()) {
                    CategoryViewModel.this.getLoader().setValue(Results.box(response.body()));
                } else {
                    ResponseBody errorBody = response.errorBody();
                    loader.setValue(Results.box(ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null))));
                }
            }
        });
    }
}
