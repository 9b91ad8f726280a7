/*
 * Relays a MusicState to observers of the updater LiveData; updateUI uses setValue, so it must be
 * called on the main thread.
 */
package com.iflytek.home.app.main.music;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.iflytek.home.app.model.MusicState;

public final class MusicDetailViewModel extends ViewModel {

    private final MutableLiveData<MusicState> updater = new MutableLiveData<>();

    public final MutableLiveData<MusicState> getUpdater() {
        return this.updater;
    }

    public final void updateUI(MusicState musicState) {
        this.updater.setValue(musicState);
    }
}
