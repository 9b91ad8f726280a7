package com.iflytek.home.app.main.collection;

import androidx.lifecycle.A;
import androidx.lifecycle.s;

import com.iflytek.home.app.model.Data;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.iflytek.home.sdk.model.CollectionBody;

import h.e.b.i_2;
import h.k_2;
import h.l_2;

import k.P;

import n.J;
import n.b_2;

/**
 * Runs delete and play requests for the collection list. Each outcome goes to the delete or play
 * holder for the UI to read.
 */
public final class CollectionListViewModel extends A {
   private final s<k_2<Data<String>>> delete = new s<>();
   private final s<k_2<String>> play = new s<>();

   /**
    * songId is not sent; only body is. songId is paired with the response so the reader knows
    * which song the result belongs to.
    */
   public final void deleteSong(String songId, CollectionBody body) {
      i_2.b(songId, "songId");
      i_2.b(body, "body");
      IFlyHome.INSTANCE.deleteCollected(body, new ResponseCallback() {
         public void onFailure(b_2<String> call, Throwable t) {
            i_2.b(call, "call");
            i_2.b(t, "t");
            t.printStackTrace();
            s<k_2<Data<String>>> delete = CollectionListViewModel.this.getDelete();
            k_2.a_2 companion = k_2.a;
            // The original throwable is only printed. The published failure carries no message.
            Object failure = l_2.a(new Throwable(null, null));
            k_2.b(failure);
            delete.a(k_2.a(failure));
         }

         public void onResponse(J<String> response) {
            i_2.b(response, "response");
            s<k_2<Data<String>>> delete;
            k_2 result;
            if (response.d()) {
               delete = CollectionListViewModel.this.getDelete();
               k_2.a_2 companion = k_2.a;
               Data data = new Data<>(songId, response.a());
               k_2.b(data);
               result = k_2.a(data);
            } else {
               delete = CollectionListViewModel.this.getDelete();
               k_2.a_2 companion = k_2.a;
               P errorBody = response.c();
               // The failure message comes from the error body, or is null when there is none.
               Object failure = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
               k_2.b(failure);
               result = k_2.a(failure);
            }

            delete.a(result);
         }
      });
   }

   public final s<k_2<Data<String>>> getDelete() {
      return this.delete;
   }

   public final s<k_2<String>> getPlay() {
      return this.play;
   }

   /**
    * type, deviceId and mediaId are passed through unchanged. Every outcome, success or failure,
    * goes to play.
    */
   public final void playSong(int type, String deviceId, String mediaId) {
      i_2.b(deviceId, "deviceId");
      i_2.b(mediaId, "mediaId");
      IFlyHome.INSTANCE.musicControlPlayCollections(type, deviceId, mediaId, "", new ResponseCallback() {
         public void onFailure(b_2<String> call, Throwable t) {
            i_2.b(call, "call");
            i_2.b(t, "t");
            t.printStackTrace();
            s<k_2<String>> play = CollectionListViewModel.this.getPlay();
            k_2.a_2 companion = k_2.a;
            Object failure = l_2.a(new Throwable(null, null));
            k_2.b(failure);
            play.a(k_2.a(failure));
         }

         public void onResponse(J<String> response) {
            i_2.b(response, "response");
            s<k_2<String>> play;
            Object value;
            if (response.d()) {
               play = CollectionListViewModel.this.getPlay();
               k_2.a_2 companion = k_2.a;
               value = response.a();
            } else {
               play = CollectionListViewModel.this.getPlay();
               k_2.a_2 companion = k_2.a;
               P errorBody = response.c();
               value = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
            }

            k_2.b(value);
            play.a(k_2.a(value));
         }
      });
   }
}
