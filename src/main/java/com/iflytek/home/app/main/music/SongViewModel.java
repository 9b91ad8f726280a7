/*
 * Wraps two IFlyHome calls, a paged song fetch and a group play command, and posts each outcome to
 * its own LiveData as a Result of the response body string. Success carries the body; a failed
 * HTTP response carries a Throwable whose message is the error body text; a transport failure
 * carries a message-less Throwable wrapping the cause. Observers read loader and playMusic after
 * each call instead of getting a return value. Both callbacks use setValue, which LiveData allows
 * only on the main thread.
 */
package com.iflytek.home.app.main.music;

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

public final class SongViewModel extends ViewModel {

    public static final Companion Companion = new Companion();
    /**
     * Holds 20, the same page size loadData passes as a literal.
     */
    private static final int PAGE_LIMIT = 20;
    private final MutableLiveData<Result<String>> loader = new MutableLiveData<>();
    private final MutableLiveData<Result<String>> playMusic = new MutableLiveData<>();

    public final MutableLiveData<Result<String>> getLoader() {
        return loader;
    }

    public final MutableLiveData<Result<String>> getPlayMusic() {
        return playMusic;
    }

    /**
     * Asks for page with a limit of 20; the caller tracks which page to ask for next and reads the
     * outcome from loader.
     */
    public final void loadData(String id, int page) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        IFlyHome.INSTANCE.getSongs(id, page, 20, new ResponseCallback() {
            public void onFailure(Call<String> call, Throwable t) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(t, "t");
                // The stack trace is printed, and loader still gets a value. Its throwable carries
                // no message, so observers show their own text, and t as its cause.
                t.printStackTrace();
                MutableLiveData<Result<String>> loader = SongViewModel.this.getLoader();
                Object result = ResultKt.createFailure(new Throwable((String) null, t));
                loader.setValue(Results.box(result));
            }

            public void onResponse(Response<String> response) {
                Intrinsics.checkParameterIsNotNull(response, "response");
                if (response.isSuccessful()) {
                    MutableLiveData<Result<String>> loader = SongViewModel.this.getLoader();
                    // The body string itself becomes the success value.
                    Object result = response.body();
                    loader.setValue(Results.box(result));
                    return;
                }
                MutableLiveData<Result<String>> loader = SongViewModel.this.getLoader();
                ResponseBody errorBody = response.errorBody();
                // When there is no error body, the Throwable's message is null.
                Object result = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
                loader.setValue(Results.box(result));
            }
        });
    }

    /**
     * groupId is not null-checked and may be null, while deviceId and sectionId must not be; the
     * outcome goes to playMusic with the same three outcome shapes as loadData.
     */
    public final void playMusic(String deviceId, String groupId, String sectionId) {
        Intrinsics.checkParameterIsNotNull(deviceId, "deviceId");
        Intrinsics.checkParameterIsNotNull(sectionId, "sectionId");
        IFlyHome.INSTANCE.musicControlPlayGroup(deviceId, groupId, sectionId, new ResponseCallback() {
            public void onFailure(Call<String> call, Throwable t) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(t, "t");
                t.printStackTrace();
                MutableLiveData<Result<String>> playMusic = SongViewModel.this.getPlayMusic();
                // Same failure shape as in loadData, so observers of playMusic show their own
                // text.
                Object result = ResultKt.createFailure(new Throwable((String) null, t));
                playMusic.setValue(Results.box(result));
            }

            public void onResponse(Response<String> response) {
                Intrinsics.checkParameterIsNotNull(response, "response");
                if (response.isSuccessful()) {
                    MutableLiveData<Result<String>> playMusic = SongViewModel.this.getPlayMusic();
                    Object result = response.body();
                    playMusic.setValue(Results.box(result));
                    return;
                }
                MutableLiveData<Result<String>> playMusic = SongViewModel.this.getPlayMusic();
                ResponseBody errorBody = response.errorBody();
                Object result = ResultKt.createFailure(new Throwable(errorBody != null ? Results.string(errorBody) : null));
                playMusic.setValue(Results.box(result));
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
