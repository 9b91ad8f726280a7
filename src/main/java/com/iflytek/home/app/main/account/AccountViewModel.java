/*
 * Holds device data for observers in two LiveData values. loadDevices asks the IFlyHome SDK for
 * the user's devices and stores the outcome in loader. A successful HTTP response stores its body
 * text, an unsuccessful one stores a failure whose message is the error body, and a failed call
 * stores the transport error itself. devicesUpdated is filled separately by updateList, so
 * observers of the list see only what callers push.
 */
package com.iflytek.home.app.main.account;

import com.iflytek.home.app.main.Results;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.iflytek.home.app.model.UserDeviceV1;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.ResultKt;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public final class AccountViewModel extends ViewModel {
    /**
     * Holds the outcome of the latest loadDevices call as a Kotlin Result carrying either the raw
     * response text or the error.
     */
    private final MutableLiveData<Result<String>> loader = new MutableLiveData<>();
    /**
     * Device list pushed in through updateList; loadDevices does not write to it.
     */
    private final MutableLiveData<ArrayList<UserDeviceV1>> devicesUpdated = new MutableLiveData<>();

    public final MutableLiveData<Result<String>> getLoader() {
        return this.loader;
    }

    public final MutableLiveData<ArrayList<UserDeviceV1>> getDevicesUpdated() {
        return this.devicesUpdated;
    }

    public final void updateList(ArrayList<UserDeviceV1> devices) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        // setValue must run on the main thread, and it notifies active observers at once.
        this.devicesUpdated.setValue(devices);
    }

    public final void loadDevices() {
        IFlyHome.INSTANCE.getUserDevices(new ResponseCallback() {
            // This callback writes with setValue, not postValue, so it must be delivered on the
            // main thread.
            public void onResponse(Response<String> response) {
                Intrinsics.checkNotNullParameter(response, "response");
                MutableLiveData<Result<String>> loader;
                // A 2xx response passes its body, which may be null, through Results.box as the
                // success value.
                if (response.isSuccessful()) {
                    loader = AccountViewModel.this.getLoader();
                    loader.setValue(Results.box(response.body()));
                } else {
                    loader = AccountViewModel.this.getLoader();
                    ResponseBody errorBody = response.errorBody();
                    // Stays null when there is no error body, which gives a failure Throwable with
                    // a null message.
                    String errorMessage = null;
                    if (errorBody != null) {
                        try {
                            errorMessage = errorBody.string();
                        } catch (IOException e) {
                            // If reading the error body fails, the error is rethrown unchecked
                            // from the callback and is not stored in loader.
                            throw new RuntimeException(e);
                        }
                    }
                    loader.setValue(Results.box(ResultKt.createFailure(new Throwable(errorMessage))));
                }

            }

            public void onFailure(Call<String> call, Throwable t) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(t, "t");
                MutableLiveData<Result<String>> loader = AccountViewModel.this.getLoader();
                // The failure carries the original error t.
                Throwable failure = t;
                loader.setValue(Results.box(ResultKt.createFailure(failure)));
            }
        });
    }
}
