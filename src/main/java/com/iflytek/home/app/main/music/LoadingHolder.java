/*
 * Holds the footer row of a song list, a progress spinner and a finish label found in the row's
 * view, and switches which of the two shows when the adapter binds that row with the list's
 * loading state.
 */
package com.iflytek.home.app.main.music;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingHolder extends RecyclerView.ViewHolder {

    private final ProgressBar progressBar;
    private final TextView finishText;

    public LoadingHolder(View view) {
        super(view);
        // Rejects a null view before any lookup. The finish label lookup below is checked too, so
        // a layout lacking R.id.finish_text fails here rather than on first bind.
        Intrinsics.checkParameterIsNotNull(view, "itemView");
        // The spinner lookup is not checked here, so a missing spinner only fails when showLoading
        // checks it.
        progressBar = view.findViewById(R.id.progressBar);
        View findViewById = view.findViewById(R.id.finish_text);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "itemView.findViewById(R.id.finish_text)");
        this.finishText = ((TextView) findViewById);
    }

    public final TextView getFinishText() {
        return this.finishText;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * When finished is true the spinner is hidden and the finish text is shown. Otherwise the
     * reverse, so each call leaves exactly one of the two visible.
     */
    public final void showLoading(boolean finished) {
        if (finished) {
            ProgressBar progressBar = this.progressBar;
            Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
            progressBar.setVisibility(View.GONE);
            this.finishText.setVisibility(View.VISIBLE);
            return;
        }
        ProgressBar progressBar = this.progressBar;
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
        progressBar.setVisibility(View.VISIBLE);
        this.finishText.setVisibility(View.GONE);
    }
}
