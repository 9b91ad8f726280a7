package com.iflytek.home.app.main.music;

import androidx.lifecycle.A;
import androidx.lifecycle.s;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;

import h.e.b.g_2;
import h.e.b.i_2;
import h.k_2;
import h.l_2;

import k.P;

import n.J;
import n.b_2;

public final class SongViewModel extends A {

    public static final Companion Companion = new Companion(null);
    private static final int PAGE_LIMIT = 20;
    private final s<k_2<String>> loader = new s<>();
    private final s<k_2<String>> playMusic = new s<>();

    public final s<k_2<String>> getLoader() {
        return loader;
    }

    public final s<k_2<String>> getPlayMusic() {
        return playMusic;
    }

    /**
     * Requests one page of 20 songs for the list id. Every outcome, success or failure, is posted
     * to loader as exactly one value.
     */
    public final void loadData(String id, int page) {
        i_2.b(id, "id");
        IFlyHome.INSTANCE.getSongs(id, page, 20, new ResponseCallback() {
            public void onFailure(b_2<String> call, Throwable t) {
                i_2.b(call, "call");
                i_2.b(t, "t");
                // The stack trace is printed, but loader still gets a value. Its throwable carries
                // no message or cause, so observers cannot tell which failure happened.
                t.printStackTrace();
                s<k_2<String>> loader = SongViewModel.this.getLoader();
                k_2.a_2 companion = k_2.a;
                Object result = l_2.a(new Throwable((String) null, (Throwable) null));
                k_2.b(result);
                loader.a(k_2.a(result));
            }

            public void onResponse(J<String> response) {
                i_2.b(response, "response");
                if (response.d()) {
                    s<k_2<String>> loader = SongViewModel.this.getLoader();
                    k_2.a_2 companion = k_2.a;
                    Object result = response.a();
                    k_2.b(result);
                    loader.a(k_2.a(result));
                    return;
                }
                // A response that is not successful is posted with the error body text as the
                // message. That message is null when there is no body.
                s<k_2<String>> loader2 = SongViewModel.this.getLoader();
                k_2.a_2 companion2 = k_2.a;
                P errorBody = response.c();
                Object result = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
                k_2.b(result);
                loader2.a(k_2.a(result));
            }
        });
    }

    /**
     * Asks the device to play a group or section. The outcome reaches playMusic the same way
     * loadData reports to loader.
     */
    public final void playMusic(String deviceId, String groupId, String sectionId) {
        // Only deviceId and sectionId are checked, and groupId is passed on as given.
        i_2.b(deviceId, "deviceId");
        i_2.b(sectionId, "sectionId");
        IFlyHome.INSTANCE.musicControlPlayGroup(deviceId, groupId, sectionId, new ResponseCallback() {
            public void onFailure(b_2<String> call, Throwable t) {
                i_2.b(call, "call");
                i_2.b(t, "t");
                t.printStackTrace();
                s<k_2<String>> playMusic = SongViewModel.this.getPlayMusic();
                k_2.a_2 companion = k_2.a;
                Object result = l_2.a(new Throwable((String) null, (Throwable) null));
                k_2.b(result);
                playMusic.a(k_2.a(result));
            }

            public void onResponse(J<String> response) {
                i_2.b(response, "response");
                if (response.d()) {
                    s<k_2<String>> playMusic = SongViewModel.this.getPlayMusic();
                    k_2.a_2 companion = k_2.a;
                    Object result = response.a();
                    k_2.b(result);
                    playMusic.a(k_2.a(result));
                    return;
                }
                s<k_2<String>> playMusic2 = SongViewModel.this.getPlayMusic();
                k_2.a_2 companion2 = k_2.a;
                P errorBody = response.c();
                Object result = l_2.a(new Throwable(errorBody != null ? errorBody.e() : null));
                k_2.b(result);
                playMusic2.a(k_2.a(result));
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
