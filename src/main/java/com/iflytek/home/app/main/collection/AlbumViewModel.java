/*
 * Sends SDK requests to play a collected song's album on a device and to delete a collected song,
 * and posts each outcome as a Result into its own LiveData. A successful HTTP response becomes a
 * success holding the body. Delete results also carry the song's id. An unsuccessful response
 * becomes a failure whose message is the error body text, and a transport failure becomes a
 * failure with an empty Throwable.
 */
package com.iflytek.home.app.main.collection;

import com.iflytek.home.app.main.Results;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.iflytek.home.app.model.CollectionSong;
import com.iflytek.home.app.model.Data;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.iflytek.home.sdk.model.CollectionBody;

import kotlin.Result;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;

import retrofit2.Call;
import retrofit2.Response;

/*
 * Album actions on collected songs: play the whole album and delete a collected song.
 */

public final class AlbumViewModel extends ViewModel {

    private final MutableLiveData<Result<String>> playAll = new MutableLiveData<>();
    private final MutableLiveData<Result<Data<String>>> delete = new MutableLiveData<>();

    public final MutableLiveData<Result<String>> getPlayAll() {
        return playAll;
    }

    public final MutableLiveData<Result<Data<String>>> getDelete() {
        return delete;
    }

    public final void playAll(@NotNull String deviceId, @NotNull CollectionSong song) {
        // The request is sent only when album id, source type and business are all non-empty.
        // Otherwise nothing is posted, so observers receive no value for this call.
        if (song.getAlbumId() != null && !song.getAlbumId().isEmpty()
                && song.getSourceType() != null && !song.getSourceType().isEmpty()
                && song.getBusiness() != null && !song.getBusiness().isEmpty()) {
            IFlyHome.INSTANCE.playAlbum(deviceId, song.getAlbumId(), null, song.getSourceType(), song.getBusiness(), new ResponseCallback() {
                @Override
                public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                    t.printStackTrace();
                    // The Throwable from the call is only printed; the posted failure carries no
                    // message or cause.
                    AlbumViewModel.this.getPlayAll().setValue(Results.failure(new Throwable()));
                }

                @Override
                public void onResponse(@NotNull Response<String> response) {
                    AlbumViewModel.this.getPlayAll().setValue(response.isSuccessful() ? Results.success(response.body()) : Results.failure(new Throwable(errorMessage(response))));
                }
            });
        }
    }
    public final void deleteSong(@NotNull CollectionBody body, @NotNull CollectionSong song) {
        IFlyHome.INSTANCE.deleteCollected(body, new ResponseCallback() {
            @Override
            public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                t.printStackTrace();
                AlbumViewModel.this.getDelete().setValue(Results.failure(new Throwable()));
            }

            @Override
            public void onResponse(@NotNull Response<String> response) {
                Result<Data<String>> result;
                if (response.isSuccessful()) {
                    // The song id is paired with the response body, so the observer learns which
                    // song the delete result belongs to.
                    Data<String> data = new Data<>(song.getId(), response.body());
                    result = Results.success(data);
                } else {
                    result = Results.failure(new Throwable(errorMessage(response)));
                }
                AlbumViewModel.this.getDelete().setValue(result);
            }
        });
    }

    // Text of the error body, or null when there is none
    private static String errorMessage(Response<String> response) {
        // Reading the error body consumes it. An IOException while reading is rethrown unchecked
        // and so escapes from onResponse instead of posting a result.
        ResponseBody errorBody = response.errorBody();
        try {
            return errorBody != null ? errorBody.string() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
