// Stand-in for the view properties that the kotlin-android-extensions compiler plugin (not
// supported by Kotlin 2) generated for layout activity_device_info: one findViewById each.
package kotlinx.android.synthetic.main.activity_device_info

import android.app.Activity
import com.iflytek.home.app.R

/**
 * Each access searches the view tree again, whereas the plugin's properties kept found views in a
 * per-activity cache. These extensions also exist only on Activity, while the plugin generated
 * them for fragments too.
 */
val Activity.toolbar: com.iflytek.home.app.widget.HigToolbar
    get() = findViewById(R.id.toolbar)

val Activity.info_scroll_view: androidx.core.widget.NestedScrollView
    get() = findViewById(R.id.info_scroll_view)

val Activity.item_device: android.widget.LinearLayout
    get() = findViewById(R.id.item_device)

val Activity.device_name: android.widget.TextView
    get() = findViewById(R.id.device_name)

val Activity.iv_playing: com.airbnb.lottie.LottieAnimationView
    get() = findViewById(R.id.iv_playing)

val Activity.device_bottom_line: android.view.View
    get() = findViewById(R.id.device_bottom_line)

val Activity.item_wake_word: android.widget.LinearLayout
    get() = findViewById(R.id.item_wake_word)

val Activity.tv_wake_word: android.widget.TextView
    get() = findViewById(R.id.tv_wake_word)

val Activity.word_bottom_line: android.view.View
    get() = findViewById(R.id.word_bottom_line)

val Activity.item_zone: android.widget.LinearLayout
    get() = findViewById(R.id.item_zone)

val Activity.zone_name: android.widget.TextView
    get() = findViewById(R.id.zone_name)

val Activity.zone_bottom_line: android.view.View
    get() = findViewById(R.id.zone_bottom_line)

val Activity.item_disturb: android.widget.LinearLayout
    get() = findViewById(R.id.item_disturb)

val Activity.tv_do_not_disturb: android.widget.TextView
    get() = findViewById(R.id.tv_do_not_disturb)

val Activity.disturb_bottom_line: android.view.View
    get() = findViewById(R.id.disturb_bottom_line)

val Activity.item_music_access: android.widget.LinearLayout
    get() = findViewById(R.id.item_music_access)

val Activity.tv_music_name: android.widget.TextView
    get() = findViewById(R.id.tv_music_name)

val Activity.tv_music_date: android.widget.TextView
    get() = findViewById(R.id.tv_music_date)

val Activity.iv_music_arrow: android.widget.ImageView
    get() = findViewById(R.id.iv_music_arrow)

val Activity.item_check_update: android.widget.LinearLayout
    get() = findViewById(R.id.item_check_update)

val Activity.new_version: android.widget.TextView
    get() = findViewById(R.id.new_version)

val Activity.version_bottom_line: android.view.View
    get() = findViewById(R.id.version_bottom_line)

val Activity.item_children_mode: android.widget.LinearLayout
    get() = findViewById(R.id.item_children_mode)

val Activity.switch_children_mode: com.iflytek.home.app.widget.SwitchButton
    get() = findViewById(R.id.switch_children_mode)

val Activity.children_bottom_line: android.view.View
    get() = findViewById(R.id.children_bottom_line)

val Activity.continous_content: android.widget.LinearLayout
    get() = findViewById(R.id.continous_content)

val Activity.switch_continous_mode: com.iflytek.home.app.widget.SwitchButton
    get() = findViewById(R.id.switch_continous_mode)

val Activity.item_leave_msg: android.widget.LinearLayout
    get() = findViewById(R.id.item_leave_msg)

val Activity.leave_msg: android.widget.TextView
    get() = findViewById(R.id.leave_msg)

val Activity.msg_bottom_line: android.view.View
    get() = findViewById(R.id.msg_bottom_line)

val Activity.item_bluetooth: android.widget.LinearLayout
    get() = findViewById(R.id.item_bluetooth)

val Activity.tv_bluetooth_status: android.widget.TextView
    get() = findViewById(R.id.tv_bluetooth_status)

val Activity.bluetooth_bottom_line: android.view.View
    get() = findViewById(R.id.bluetooth_bottom_line)

val Activity.item_infrared: android.widget.LinearLayout
    get() = findViewById(R.id.item_infrared)

val Activity.infrared_bottom_line: android.view.View
    get() = findViewById(R.id.infrared_bottom_line)

val Activity.device_controller_label: android.widget.TextView
    get() = findViewById(R.id.device_controller_label)

val Activity.extra_container: android.widget.LinearLayout
    get() = findViewById(R.id.extra_container)

val Activity.device_extra: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.device_extra)

val Activity.item_feature_content: android.widget.LinearLayout
    get() = findViewById(R.id.item_feature_content)

val Activity.feature_list: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.feature_list)

val Activity.item_controller: android.widget.LinearLayout
    get() = findViewById(R.id.item_controller)

val Activity.controller_list: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.controller_list)

val Activity.item_info: android.widget.LinearLayout
    get() = findViewById(R.id.item_info)

val Activity.info_list: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.info_list)

val Activity.item_reboot_device: android.widget.LinearLayout
    get() = findViewById(R.id.item_reboot_device)

val Activity.reboot_bottom_line: android.view.View
    get() = findViewById(R.id.reboot_bottom_line)

val Activity.item_reset_network: android.widget.LinearLayout
    get() = findViewById(R.id.item_reset_network)

val Activity.network_bottom_line: android.view.View
    get() = findViewById(R.id.network_bottom_line)

val Activity.item_reset_factory: android.widget.LinearLayout
    get() = findViewById(R.id.item_reset_factory)

val Activity.delete_device: android.widget.Button
    get() = findViewById(R.id.delete_device)

