/*
 * Shows the records held in LatestRecordStorage in a selectable list so the user can pick entries,
 * toggle select-all, and delete them on the server. onCreate loads the stored items into a
 * LatestMediaAdapter that is in selection mode. The adapter's count callback and the select-all
 * click handler both keep the delete label and the select-all checkbox in step with the selection.
 * A delete click sends the selected ids through IFlyHome.deleteRecord; on success it posts a
 * sticky MultiSelectAction and closes. onDestroy clears the selection and the shared storage.
 */
package com.iflytek.home.app.main.latest

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.model.MultiSelectAction
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.InsetDividerDecoration
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Response

@ParallaxBack
class MultiSelectActivity : AppCompatActivity(), View.OnClickListener {

    //列表
    private lateinit var recyclerView: RecyclerView
    //适配器
    private var adapter: LatestMediaAdapter? = null
    //删除
    private lateinit var deleteTextView: TextView
    //全选
    private lateinit var selectAllButton: CircleCheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //设置亮色状态栏
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // The light status bar flag and the status bar colour need API 23, so older devices keep
        // only the fullscreen layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        }

        setContentView(R.layout.activity_multi_select_collection)

        recyclerView = findViewById(R.id.selectable_collections)
        deleteTextView = findViewById(R.id.unlike_songs)
        deleteTextView.text = "删除"
        selectAllButton = findViewById(R.id.select_all)
        selectAllButton.text = "全选"

        val toolbar = findViewById<Toolbar>(R.id.deleteContent)
        toolbar.elevation = dp2Px(24f)

        // 全选
        findViewById<View>(R.id.select_all).setOnClickListener(this)
        // 删除
        findViewById<View>(R.id.deleteContent).setOnClickListener(this)
        //返回
        findViewById<View>(R.id.btn_back).setOnClickListener(this)

        // With the safe call this is a nullable Boolean, and only an explicit true selects the
        // cover layout below.
        val isVideo = intent?.getBooleanExtra("isVideo", false)

        // 列表适配器
        adapter = LatestMediaAdapter({ _, _ -> }, { _, _ ->
        }, { count ->
            deleteTextView.text = "删除" + if (count > 0) "($count)" else ""
            // For example, with 5 items and 5 selected the label reads "删除(5)" and the button
            // switches to cancel-all. With 0 selected the label is plain "删除". An empty list with
            // a count of 0 also counts as all selected.
            if (count == adapter?.items?.size) {
                selectAllButton.isChecked = true
                selectAllButton.text = "取消全选"
            } else {
                selectAllButton.isChecked = false
                selectAllButton.text = "全选"
            }
        })
        if (isVideo == true) {
            // 显示视频
            adapter?.isShowCover(true)
        } else {
            adapter?.isShowCover(false)
            // Only the non-cover list gets a divider, which is half a dp thick and inset 20dp from
            // the start edge.
            val insetDividerDecoration = InsetDividerDecoration(dp2Px(.5f).toInt(), Color.parseColor("#E6E6E6"), RecyclerView.VERTICAL)
            insetDividerDecoration.setStartPadding(dp2Px(20))
            recyclerView.addItemDecoration(insetDividerDecoration)
        }

        // Selection mode and the loading state are set before the items are loaded and the adapter
        // is attached.
        adapter?.isSelected = true
        adapter?.loadingFinish(true)
        adapter?.setItems(LatestRecordStorage.getItems())
        recyclerView.adapter = adapter
    }

    /**
     * 删除
     */
    private fun deleteRecord(selectedIds: ArrayList<Int>) {
        IFlyHome.deleteRecord(selectedIds, object : ResponseCallback {
            // On failure the error is printed and a message is shown, and the selection is kept.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                toast(this@MultiSelectActivity, getString(R.string.cannot_visit_server))
            }

            override fun onResponse(response: Response<String>) {
                // A response that is not successful shows nothing and keeps the screen open.
                if (response.isSuccessful) {
                    toast(this@MultiSelectActivity, "删除成功")
                    // The event is posted sticky, so a subscriber that registers after this screen
                    // closes still receives the deleted ids.
                    EventBus.getDefault().postSticky(MultiSelectAction(-1, selectedIds))
                    finish()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                finish()
            }
            R.id.select_all -> {
                // The button is set from the state read before selectAll runs, so it shows the
                // opposite of the earlier state. The count is read after the call.
                val hadSelectAll = adapter?.isSelectAll
                if (hadSelectAll == true) {
                    selectAllButton.isChecked = false
                    selectAllButton.text = "全选"
                } else {
                    selectAllButton.isChecked = true
                    selectAllButton.text = "取消全选"
                }
                adapter?.selectAll()
                val selectedCount = adapter?.selectIds?.size ?: 0
                deleteTextView.text = "删除" + if (selectedCount > 0) "($selectedCount)" else ""
            }
            R.id.deleteContent -> {
                val selectedIds = adapter?.selectIds
                // Clicking delete with nothing selected makes no request.
                if (selectedIds?.isNotEmpty() == true) {
                    deleteRecord(selectedIds)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The selection is cleared and the shared storage is emptied, so each later start must
        // find the storage filled again.
        adapter?.clearSelectedIds()
        adapter?.notifyDataSetChanged()
        LatestRecordStorage.clear()
    }

    companion object {

        /**
         * isVideo : 是否为视频
         */
        fun start(context: Context, isVideo: Boolean) {
            val intent = Intent(context, MultiSelectActivity::class.java)
            // This key must match the one onCreate reads.
            intent.putExtra("isVideo", isVideo)
            context.startActivity(intent)
        }
    }
}
