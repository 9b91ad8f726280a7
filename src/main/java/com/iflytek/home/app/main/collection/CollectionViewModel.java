package com.iflytek.home.app.main.collection;

import androidx.lifecycle.A;
import androidx.lifecycle.s;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;

import h.e.b.i_2;
import h.k_2;
import h.l_2;

import k.P;

import n.J;
import n.b_2;

/**
 * Loads collection pages and starts asyncCollection. Each has its own holder, so their results
 * never mix.
 */
public final class CollectionViewModel extends A {
   private final s<k_2<String>> async = new s<>();
   private final s<k_2<String>> loader = new s<>();

   public final void asyncCollection() {
      IFlyHome.INSTANCE.asyncCollection(new ResponseCallback() {
         public void onFailure(b_2<String> call, Throwable t) {
            i_2.b(call, "call");
            i_2.b(t, "t");
            t.printStackTrace();
            s<k_2<String>> async = CollectionViewModel.this.getAsync();
            k_2.a_2 companion = k_2.a;
            // The network error is only printed. The published failure has no message.
            Object failure = l_2.a(new Throwable(null, null));
            k_2.b(failure);
            async.a(k_2.a(failure));
         }

         public void onResponse(J<String> response) {
            i_2.b(response, "response");
            s<k_2<String>> async;
            Object value;
            if (response.d()) {
               async = CollectionViewModel.this.getAsync();
               k_2.a_2 companion = k_2.a;
               value = response.a();
            } else {
               async = CollectionViewModel.this.getAsync();
               k_2.a_2 companion = k_2.a;
               P errorBody = response.c();
               // The failure message comes from the error body, or is null when there is none.
               value = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
            }

            k_2.b(value);
            async.a(k_2.a(value));
         }
      });
   }

   public final s<k_2<String>> getAsync() {
      return this.async;
   }

   public final s<k_2<String>> getLoader() {
      return this.loader;
   }

   /**
    * Every page, and every failure, goes to the same loader holder. The reader has to track which
    * page it asked for.
    */
   public final void loadCollection(String deviceId, int page) {
      i_2.b(deviceId, "deviceId");
      IFlyHome.INSTANCE.getSongCollection(deviceId, page, new ResponseCallback() {
         public void onFailure(b_2<String> call, Throwable t) {
            i_2.b(call, "call");
            i_2.b(t, "t");
            t.printStackTrace();
            s<k_2<String>> loader = CollectionViewModel.this.getLoader();
            k_2.a_2 companion = k_2.a;
            Object failure = l_2.a(new Throwable(null, null));
            k_2.b(failure);
            loader.a(k_2.a(failure));
         }

         public void onResponse(J<String> response) {
            i_2.b(response, "response");
            s<k_2<String>> loader;
            Object value;
            if (response.d()) {
               loader = CollectionViewModel.this.getLoader();
               k_2.a_2 companion = k_2.a;
               value = response.a();
            } else {
               loader = CollectionViewModel.this.getLoader();
               k_2.a_2 companion = k_2.a;
               P errorBody = response.c();
               value = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
            }

            k_2.b(value);
            loader.a(k_2.a(value));
         }
      });
   }
}
