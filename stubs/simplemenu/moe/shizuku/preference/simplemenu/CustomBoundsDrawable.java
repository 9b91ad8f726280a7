// Stand-in for moe.shizuku.preference.simplemenu.CustomBoundsDrawable (RikkaW SimpleMenu
// preference, not served by Maven Central; package-private there, public here because
// main/account/address/ContextualMenu creates one): only the members this app calls.
package moe.shizuku.preference.simplemenu;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Wraps a view's background drawable, so a menu animation can draw it within bounds of its own.
 */
public class CustomBoundsDrawable extends DrawableWrapper {

    public CustomBoundsDrawable(Drawable wrappedDrawable) {
        super(wrappedDrawable);
    }
}
