/*
 * Runs two SDK requests for collected songs, a collection sync call and a paged fetch of a
 * device's collection, and publishes each outcome as a kotlin Result through its own
 * MutableLiveData. In both callbacks, a transport failure becomes a failure Result whose cause is
 * the Throwable. A non-2xx response becomes a failure built from the error body, and a 2xx
 * response wraps the raw body string. Each request only sets the LiveData it owns, so sync and
 * page loads can be observed separately.
 */
package com.iflytek.home.app.main.collection;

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

public final class CollectionViewModel extends ViewModel {
   /**
    * Receives the outcome of asyncCollection and nothing else.
    */
   private final MutableLiveData<Result<String>> async = new MutableLiveData<>();
   /**
    * Each page load replaces this value rather than adding to it, so the observer has to merge
    * pages itself.
    */
   private final MutableLiveData<Result<String>> loader = new MutableLiveData<>();

   public final void asyncCollection() {
      IFlyHome.INSTANCE.asyncCollection(new ResponseCallback() {
         public void onFailure(Call<String> call, Throwable t) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(t, "t");
            t.printStackTrace();
            MutableLiveData<Result<String>> async = CollectionViewModel.this.getAsync();
            // The new Throwable has a null message and keeps the network exception as its cause.
            Object failure = ResultKt.createFailure(new Throwable(null, t));
            async.setValue(Results.box(failure));
         }

         public void onResponse(Response<String> response) {
            Intrinsics.checkParameterIsNotNull(response, "response");
            MutableLiveData<Result<String>> async;
            Object value;
            if (response.isSuccessful()) {
               async = CollectionViewModel.this.getAsync();
               value = response.body();
            } else {
               async = CollectionViewModel.this.getAsync();
               ResponseBody errorBody = response.errorBody();
               // The failure message comes from the error body when there is one, and is null
               // otherwise.
               value = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
            }

            async.setValue(Results.box(value));
         }
      });
   }

   public final MutableLiveData<Result<String>> getAsync() {
      return this.async;
   }

   public final MutableLiveData<Result<String>> getLoader() {
      return this.loader;
   }

   /**
    * The page number goes to the SDK unchanged. This method keeps no paging state of its own.
    */
   public final void loadCollection(String deviceId, int page) {
      Intrinsics.checkParameterIsNotNull(deviceId, "deviceId");
      IFlyHome.INSTANCE.getSongCollection(deviceId, page, new ResponseCallback() {
         public void onFailure(Call<String> call, Throwable t) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(t, "t");
            t.printStackTrace();
            MutableLiveData<Result<String>> loader = CollectionViewModel.this.getLoader();
            Object failure = ResultKt.createFailure(new Throwable(null, t));
            loader.setValue(Results.box(failure));
         }

         public void onResponse(Response<String> response) {
            Intrinsics.checkParameterIsNotNull(response, "response");
            MutableLiveData<Result<String>> loader;
            Object value;
            if (response.isSuccessful()) {
               loader = CollectionViewModel.this.getLoader();
               // On success the value is the body string exactly as received, and it may be null.
               value = response.body();
            } else {
               loader = CollectionViewModel.this.getLoader();
               ResponseBody errorBody = response.errorBody();
               value = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
            }

            loader.setValue(Results.box(value));
         }
      });
   }
}
