// Stand-in for Fragmentation's fragment contract (me.yokeyword.fragmentation.ISupportFragment,
// not served by Maven Central). Only the callbacks the app overrides.
package me.yokeyword.fragmentation;

import android.os.Bundle;

public interface ISupportFragment {
    /** Called each time the fragment becomes visible to the user (shown and resumed). */
    void onSupportVisible();

    /** Called each time the fragment stops being visible (hidden, paused or covered). */
    void onSupportInvisible();

    /** Called once, the first time the fragment becomes visible. */
    void onLazyInitView(Bundle savedInstanceState);

    /** Back press for this fragment; true when handled. */
    boolean onBackPressedSupport();
}
