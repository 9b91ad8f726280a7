/*
 * Shows one music category group as swipeable tabs, one page per distinct category name among the
 * group's items. The group arrives through the arguments. Its sectionId and the selected device's
 * id drive a CategoryViewModel load, and the loaded JSON replaces the group and builds the pager.
 * StateView switches between loading, content and retry. Music state events, received only while
 * the fragment is visible, play or reset the playing animation.
 */
package com.iflytek.home.app.main.music.category

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import androidx.core.os.bundleOf

import com.airbnb.lottie.LottieAnimationView
import com.github.nukc.stateview.StateView
import com.google.android.material.tabs.TabLayout
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.main.BaseSwipeFragment
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.Group
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.InsetsUtils
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.widget.HigToolbar

import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus

class CategoryDetailFragment : BaseSwipeFragment() {

    /**
     * Created on the first successful load and then kept, so later loads never rebuild the pages.
     */
    private var adapter: Adapter? = null
    private lateinit var categoryViewModel: CategoryViewModel
    private lateinit var container: RelativeLayout
    /**
     * Starts as the argument value and is replaced by each successfully parsed load result;
     * Adapter.getItem reads it when giving arguments to a page.
     */
    private var group: Group? = null
    private lateinit var ivPlaying: LottieAnimationView
    private lateinit var stateView: StateView
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: HigToolbar
    private lateinit var viewPager: ViewPager

    companion object {
        @JvmStatic
        fun newInstance(group: Group): CategoryDetailFragment {
            val fragment = CategoryDetailFragment()
            val args = bundleOf(Pair("group", group))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_category_detail, container, false)
        // Scoped to this fragment's ViewModelStore, so the loader and its observed result stay
        // tied to this fragment.
        categoryViewModel = ViewModelProviders.of(this).get(CategoryViewModel::class.java)
        return attachToSwipeBack(root)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {
        if (musicState?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            ivPlaying.setProgress(0f)
            ivPlaying.pauseAnimation()
        }
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Pairs with the register in onSupportVisible, so events arrive only while this fragment
        // is shown.
        EventBus.getDefault().unregister(this)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Syncs the animation with the stored state before registering, since events posted while
        // unregistered were never received.
        onMusicStateUpdated(MusicStateStore.musicState)
        EventBus.getDefault().register(this)
        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ors in the light-status-bar flag so the two layout flags set just above are kept.
            requireActivity().window.decorView.systemUiVisibility = (requireActivity().window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        requireActivity().window.statusBarColor = Color.WHITE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.container)
        stateView = view.findViewById(R.id.state_view)
        toolbar = view.findViewById(R.id.toolbar)
        viewPager = view.findViewById(R.id.view_pager)
        tabLayout = view.findViewById(R.id.tab_layout)
        ivPlaying = view.findViewById(R.id.iv_playing)
        InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
        toolbar.setBackButtonOnClickListener {
            requireActivity().onBackPressed()
        }
        toolbar.setPlayButtonOnClickListener {
            startMusicDetailActivity()
        }
        stateView.setOnInflateListener { i, view ->
            // 1 is the retry view; the loading view has no button
            if (i != 1) return@setOnInflateListener
            val btnRetry = view.findViewById<TextView>(R.id.btn_retry)
            btnRetry.setOnClickListener {
                // Retry does nothing while the network is unavailable, leaving the retry view in
                // place.
                if (NetworkUtils.isAvailable(requireActivity())) {
                    stateView.showLoading()
                    loadData()
                }
            }
        }
        ivPlaying.setOnClickListener {
            startMusicDetailActivity()
        }
        // Must be read before loadData, which needs its sectionId.
        group = arguments?.getParcelable("group")
        loadData()
        handleObserver()
    }

    private fun handleObserver() {
        // A success with a non-null value shows content and rebuilds from the parsed group. A
        // failure shows retry and toasts a generic message when the exception has no message;
        // otherwise that message goes to ErrorResponse. A success with a null value changes
        // nothing.
        categoryViewModel.loader.observe(this@CategoryDetailFragment, Observer {
            val result = it.getOrNull()
            if (it.isSuccess && result != null) {
                stateView.showContent()
                val gson = Gson()
                group = gson.fromJson(result, Group::class.java)
                group?.let { g ->
                    setupViewPager(g)
                }
            } else if (it.isFailure) {
                stateView.showRetry()
                if (it.exceptionOrNull()?.message.isNullOrEmpty()) {
                    Toast.makeText(requireActivity(), R.string.cannot_visit_server, Toast.LENGTH_SHORT).show()
                } else {
                    ErrorResponse.showMessage(requireActivity(), it.exceptionOrNull()?.message)
                }
            }
        })
    }

    private fun setupViewPager(group: Group) {
        toolbar.setTitle(group.name)
        val titles = ArrayList<String>() // 分类名称
        // Collects distinct non-null category names in first-seen order; items named A, B, A, null
        // give titles [A, B].
        group.items?.forEach { child ->
            if (child.categoryName != null && !titles.contains(child.categoryName)) {
                titles.add(child.categoryName)
            }
        }
        // Pages are added only when the adapter is first made. On a later load the existing pages
        // and titles stay, and only the toolbar title, tab binding and tab visibility are
        // refreshed.
        when (adapter == null) {
            true -> {
                adapter = Adapter(childFragmentManager)
                titles.forEach {
                    adapter?.addFragment(ItemFragment(), it)
                }
                viewPager.adapter = adapter
            }
            false -> {}
        }
        tabLayout.setupWithViewPager(viewPager)
        // With one category the tab row is hidden and the single page fills the pager.
        tabLayout.visibility = if (titles.size == 1) View.GONE else View.VISIBLE
        // Posted so the tab strip and its tab views exist first; each tab then gets 20dp
        // horizontal padding and wrap_content width, so tabs size to their text.
        tabLayout.post {
            val mTabStrip = tabLayout.getChildAt(0) as LinearLayout
            for (i in 0 until mTabStrip.childCount) {
                val tabView: LinearLayout = tabLayout.getChildAt(0)
                        as LinearLayout
                val mTextView: LinearLayout = tabView.getChildAt(i) as LinearLayout
                val layoutParams: LinearLayout.LayoutParams = mTextView.layoutParams as LinearLayout.LayoutParams
                mTextView.setPadding(dp2Px(20), 0, dp2Px(20), 0)
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                mTextView.layoutParams = layoutParams
            }
            tabLayout.invalidate()
        }
    }

    fun loadData() {
        // Does nothing if no device is selected or the group has no sectionId, so the state view
        // keeps whatever it showed.
        val currentSelectedDevice = DevicesStorage.get(requireActivity()).currentSelectedDevice
        val deviceId = currentSelectedDevice?.deviceId
        val sectionId = group?.sectionId
        if (deviceId != null && sectionId != null) {
            categoryViewModel.loadData(sectionId, deviceId)
        }
    }

    /**
     * Keeps one ItemFragment per title at the same index; addFragment grows both lists together.
     */
    inner class Adapter(sm: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(sm) {
        private val fragments = ArrayList<ItemFragment>()
        private val titles = ArrayList<String>()

        fun addFragment(fragment: ItemFragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): ItemFragment {
            val fragment = fragments[position]
            // Sets the page title and the outer fragment's current group each time a page is
            // requested, so the page filters the latest loaded items by its title.
            fragment.arguments = bundleOf(
                    Pair("title", titles[position]),
                    Pair("group", group)
            )
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
