/*
 * Contract for ComponentsManager components: init once with context and callback, then invoke per
 * action.
 */
package app.component;

import android.content.Context;

import app.ComponentCallback;

public interface ServiceComponent {

    public void init(Context context, ComponentCallback callback);

    public ExecResult invoke(String action, String args) ;

}
