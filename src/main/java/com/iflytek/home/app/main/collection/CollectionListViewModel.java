/*
 * Runs two SDK requests for the collection list, deleting a collected song and playing the
 * collection on a device, and publishes each outcome as a kotlin Result through its own
 * MutableLiveData. In each callback, a transport failure becomes a failure wrapping the Throwable
 * as its cause. A non-2xx response becomes a failure built from the error body, and a 2xx response
 * becomes a success. The delete result pairs the song id with the response body, so observers can
 * tell which song it was about. LiveData.setValue must run on the main thread, so these callbacks
 * are expected to arrive there.
 */
package com.iflytek.home.app.main.collection;

import com.iflytek.home.app.main.Results;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.iflytek.home.app.model.Data;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.iflytek.home.sdk.model.CollectionBody;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.ResultKt;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Call;

public final class CollectionListViewModel extends ViewModel {
   /**
    * Holds the latest delete outcome. A later call replaces the value, so an observer that starts
    * late sees only the most recent result.
    */
   private final MutableLiveData<Result<Data<String>>> delete = new MutableLiveData<>();
   private final MutableLiveData<Result<String>> play = new MutableLiveData<>();

   public final void deleteSong(String songId, CollectionBody body) {
      Intrinsics.checkParameterIsNotNull(songId, "songId");
      Intrinsics.checkParameterIsNotNull(body, "body");
      IFlyHome.INSTANCE.deleteCollected(body, new ResponseCallback() {
         public void onFailure(Call<String> call, Throwable t) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(t, "t");
            t.printStackTrace();
            MutableLiveData<Result<Data<String>>> delete = CollectionListViewModel.this.getDelete();
            // The new Throwable has a null message, and the original exception is kept as its
            // cause.
            Object failure = ResultKt.createFailure(new Throwable(null, t));
            delete.setValue(Results.box(failure));
         }

         public void onResponse(Response<String> response) {
            Intrinsics.checkParameterIsNotNull(response, "response");
            MutableLiveData<Result<Data<String>>> delete;
            Result result;
            if (response.isSuccessful()) {
               delete = CollectionListViewModel.this.getDelete();
               // The songId is carried along with the body because the request body alone does not
               // tell the observer which row to drop.
               Data data = new Data<>(songId, response.body());
               result = Results.box(data);
            } else {
               delete = CollectionListViewModel.this.getDelete();
               ResponseBody errorBody = response.errorBody();
               // The failure message is built from the error body, or is null when the response
               // has no error body.
               Object failure = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
               result = Results.box(failure);
            }

            delete.setValue(result);
         }
      });
   }

   public final MutableLiveData<Result<Data<String>>> getDelete() {
      return this.delete;
   }

   public final MutableLiveData<Result<String>> getPlay() {
      return this.play;
   }

   public final void playSong(int type, String deviceId, String mediaId) {
      Intrinsics.checkParameterIsNotNull(deviceId, "deviceId");
      Intrinsics.checkParameterIsNotNull(mediaId, "mediaId");
      // An empty string is passed as the fourth argument of the SDK call.
      IFlyHome.INSTANCE.musicControlPlayCollections(type, deviceId, mediaId, "", new ResponseCallback() {
         public void onFailure(Call<String> call, Throwable t) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(t, "t");
            t.printStackTrace();
            MutableLiveData<Result<String>> play = CollectionListViewModel.this.getPlay();
            Object failure = ResultKt.createFailure(new Throwable(null, t));
            play.setValue(Results.box(failure));
         }

         public void onResponse(Response<String> response) {
            Intrinsics.checkParameterIsNotNull(response, "response");
            MutableLiveData<Result<String>> play;
            Object value;
            if (response.isSuccessful()) {
               play = CollectionListViewModel.this.getPlay();
               // On success the raw response body string becomes the Result value, and it may be
               // null.
               value = response.body();
            } else {
               play = CollectionListViewModel.this.getPlay();
               ResponseBody errorBody = response.errorBody();
               value = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
            }

            play.setValue(Results.box(value));
         }
      });
   }
}
