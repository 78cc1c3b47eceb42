/*
 * Plays a timed boost screen, then moves on to ConnectedActivity. One ValueAnimator drives
 * everything: its 0 to 100 run over 6 seconds fills the progress bar, and its start schedules the
 * first row after 800 ms. Its end stops pending rows and, 800 ms later, opens ConnectedActivity
 * with TO_BOOST set to true and finishes. Rows come from the net_proxy_boost string array and are
 * moved one at a time into addedItems, which the adapter displays, while mainHandler carries every
 * delayed step.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ktx.immersionBar
import mobi.elrozo.livemit.libs.ConnectAdapter
import mobi.elrozo.livemit.libs.ConnectBoostBinding
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.toolkit.config.Configs

class ConnectBoostActivity : LiveBaseActivity() {
    override val myBinding by lazy {
        ConnectBoostBinding.inflate(layoutInflater)
    }
    private lateinit var boostRecycler: RecyclerView
    private val mainHandler = Handler(Looper.getMainLooper())
    // proxies still to be shown; each one is taken off as it is added to the list
    private val proxyList: MutableList<String> by lazy {
        resources.getStringArray(R.array.net_proxy_boost).toMutableList()
    }
    /**
     * The interpolator is linear, so progress grows by one every 60 ms; for example, 3000 ms in,
     * the bar reads 50.
     */
    private val animator: ValueAnimator by lazy {
        ValueAnimator.ofInt(0, 100).apply {
            duration = 6000L
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                myBinding.boostProgress.progress = animation.animatedValue as Int
            }
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Dropping queued callbacks here stops row additions. Rows land at about 0.8
                    // s, 1.6 s and so on, so roughly seven fit in the 6 s run, and any remaining
                    // proxies are never shown.
                    mainHandler.removeCallbacksAndMessages(null)
                    mainHandler.postDelayed({
                        val intent = intentOf(this@ConnectBoostActivity, ConnectedActivity::class)
                        intent.putExtra("TO_BOOST", true)
                        toActivity(intent) {
                            finish()
                        }
                    }, 800L)
                }

                override fun onAnimationStart(animation: android.animation.Animator) {
                    mainHandler.postDelayed({ startBoostingOnce() }, 800L)
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
    }
    /**
     * Guards startBoostingOnce so the row sequence begins only once.
     */
    private var started: Boolean = false
    private val addedItems: MutableList<String> = mutableListOf()
    private val adapter: ConnectAdapter by lazy {
        ConnectAdapter(this, addedItems)
    }
    private val endHandler = Handler(Looper.getMainLooper())

    fun getBinding(): ConnectBoostBinding {
        return myBinding
    }
    override fun onInitToolBar() {
        val toolbar = myBinding.liveToolbar
        setSupportActionBar(toolbar)

        immersionBar {
            statusBarDarkFont(!Configs.getOrCreate(this@ConnectBoostActivity).isDarkMode)
            titleBar(toolbar)
        }

        registerBackPressed {
            // back presses are ignored while boosting
        }
    }

    override fun onInitValue(savedInstanceState: Bundle?) {
        super.onInitValue(savedInstanceState)
    }

    override fun onInitView() {
        boostRecycler = myBinding.boostRecycler
        boostRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        boostRecycler.adapter = adapter
        boostRecycler.addItemDecoration(ItemSpacingDecoration())
        animator.start()
    }

    // A destroyed screen adds no rows and opens no result screen.
    override fun onDestroy() {
        super.onDestroy()
        // ValueAnimator.cancel calls onAnimationEnd on its listeners, so they are removed first;
        // this keeps the cancel from scheduling the ConnectedActivity launch.
        animator.removeAllListeners()
        animator.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Seven pixels below every row; item offsets are raw pixels, not scaled for screen
            // density.
            val spacing: Int = 7
            outRect.bottom = spacing
        }
    }

    private fun addNextItem() {
        // An empty array gives null, so nothing is added. The insert index is the new last
        // position, which is 0 for the first row.
        val nextItem = proxyList.removeFirstOrNull()
        if (nextItem != null) {
            addedItems.add(nextItem)
            adapter.notifyItemInserted(addedItems.size - 1)
        }
        val delayMs: Long = 800L
        // Rescheduling only while proxies remain ends the chain after the last one.
        if (proxyList.isNotEmpty()) {
            mainHandler.postDelayed({ addNextItem() }, delayMs)
        }
    }

    private fun startBoostingOnce() {
        if (!started) {
            started = true
            addNextItem()
        }
    }
}
