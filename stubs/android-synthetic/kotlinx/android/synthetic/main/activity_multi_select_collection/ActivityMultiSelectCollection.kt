// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates
// for layout activity_multi_select_collection (the plugin does not run with Kotlin 2): each looks
// its view up in the activity by id.
package kotlinx.android.synthetic.main.activity_multi_select_collection

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.iflytek.home.app.R
import com.iflytek.home.app.view.CircleCheckBox

val Activity.selectable_collections: RecyclerView
    get() = findViewById(R.id.selectable_collections)

val Activity.unlike_songs: TextView
    get() = findViewById(R.id.unlike_songs)

val Activity.select_all: CircleCheckBox
    get() = findViewById(R.id.select_all)

val Activity.close: View
    get() = findViewById(R.id.close)

val Activity.delete_content: View
    get() = findViewById(R.id.delete_content)

val Activity.multi_select_collection_container: View
    get() = findViewById(R.id.multi_select_collection_container)
