/*
 * Supplies a base activity that runs its setup hooks in a fixed order in onCreate, tracks resume
 * and pause times, and offers navigation helpers. onCreate records the creation time that
 * maybeShowAd uses to gate its random callback. onResume and onPause keep isResumed current, so
 * the toActivity helpers can refuse to start activities while this one is not in front. The second
 * toActivity marks intents sent through a loading screen, and the next activity reads that mark
 * back through isFromLoading.
 */
package mobi.elrozo.toolkit.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import kotlin.random.Random
import kotlin.reflect.KClass
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.ToastUtil
import mobi.elrozo.livemit.libs.ViewClicks
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.model.LoadingModel

abstract class BaseActivity: AppCompatActivity(), ForegroundCallbacks.ForegroundListener {
    private var createdTime = 0L

    private var lastToastTime = 0L
    private var resumeTime = 0L
    private var pauseTime = 0L
    /**
     * Returns false here, so maybeShowAd only reaches its random check in subclasses that override
     * this.
     */
    open fun getForeground() = false
    private var adCounter = 0
    private var isResumed = false
    private var lastVisibleDuration = 0L

    /**
     * Reads the flag once, on first use; it is true when this activity was started through the
     * loading route of the second toActivity.
     */
    private val isFromLoadingLazy = lazy {
        intent.getBooleanExtra(
            LoadingModel.KEY_FROM_LOAD,
            false
        )
    }

    val isFromLoading: Boolean by isFromLoadingLazy

    // 前台且创建后 2.5 秒内，按配置的概率依次决定是否执行 callback
    fun maybeShowAd(callback: () -> Unit) {
        if (getForeground() && System.currentTimeMillis() - createdTime < 2500) {
            if (Configs.getOrCreate(this).backCtrl.isNotEmpty() && adCounter < Configs.getOrCreate(this).backCtrl.size) {
                // Draws 0..100 inclusive. With backCtrl [30, 80], the first call runs callback for
                // 31 of 101 values; a miss moves on to 80, a hit resets to the first entry.
                val value = (0..100).random(Random)
                if (value <= Configs.getOrCreate(this).backCtrl[adCounter]) {
                    callback()
                    adCounter = 0
                } else {
                    adCounter += 1
                }
            } else {
                callback()
            }
        } else {
            callback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the hooks run, so the 2.5 second window in maybeShowAd starts at creation.
        createdTime = System.currentTimeMillis()
        Configs.getOrCreate(this).applyTheme(::setTheme)
        initTheme(savedInstanceState)
        // The hooks run in this order: values, toolbar, views, events, data, then the two
        // after-init callbacks.
        onInitValue(savedInstanceState)
        onInitToolBar()
        onInitView()
        onInitEvent()
        initData()
        onAfterViewInit()
        onAfterDataInit()
    }

    open fun onInitValue(savedInstanceState: Bundle?) {
    }

    open fun onInitToolBar() {
    }

    open fun onInitView() {
    }

    open fun onInitEvent() {
    }

    open fun initData() {
    }
    open fun onAfterViewInit() {
    }

    open fun onAfterDataInit() {
    }

    open fun initTheme(savedInstanceState: Bundle?) {
        Configs.getOrCreate(this).applyTheme(::setTheme)
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        pauseTime = System.currentTimeMillis()
        // Time between the latest onResume and this pause, in milliseconds.
        lastVisibleDuration = pauseTime - resumeTime
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        resumeTime = System.currentTimeMillis()
    }

    fun registerBackPressed(callback: () -> Unit) {
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed; while enabled, it takes back presses instead of the
        // default finish.
        onBackPressedDispatcher.addCallback(this,object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                ViewClicks.safeOnClickListener(this@BaseActivity) {
                    callback()
                }
            }

        })
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up button through the back dispatcher, so callbacks from
        // registerBackPressed handle it too.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * @param requireFront 是否需要前台启动，默认为false
     */
    fun toActivity(intent: Intent,requireFront:Boolean = false,callback:()->Unit = {}) {
        // When refused, the activity is not started and the callback is not run.
        if(requireFront && !isResumed){
            DebugLog.e("Activity is not a front activity")
            return
        }
        startActivity(intent)
        callback()
    }


    fun toActivity(
        requireFront: Boolean,
        loadingModel: LoadingModel<*>,
        kLoadClass: KClass<*>,
        createIntent: Intent.() -> Boolean,
        block: (Boolean) -> Unit
    ) {
        if(requireFront && !isResumed){
            DebugLog.e("Activity is not a front activity")
            return
        }
        val intentForward = Intent()
        // The lambda fills the intent's extras and returns true to go through the loading activity
        // kLoadClass, which then also carries loadingModel and the from-loading flag; false opens
        // loadingModel.targetActivity directly.
        val viaLoading = createIntent(intentForward)
        if (viaLoading) {
            intentForward.setClass(this, kLoadClass.java)
            intentForward.putExtra(LoadingModel.KEY_LOADING, loadingModel)
            intentForward.putExtra(LoadingModel.KEY_FROM_LOAD, true)
        } else {
            intentForward.setClass(this, loadingModel.targetActivity)
        }
        startActivity(intentForward)
        block(viaLoading)
    }

    fun closeVirtualKeyBoard(view: View) {
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun doubleBackToFinish(
        timeout: Long = 5000,
        message: String = "Press again to exit",
        callback: () -> Unit = {}
    ) {
        // With the default 5000 ms timeout, a press at 0 shows the toast, one at 3000 cancels it
        // and runs callback, and a press at 9000 only shows the toast again.
        if (lastToastTime != 0L && System.currentTimeMillis() - lastToastTime < timeout) {
            ToastUtil.cancel(this)
            callback()
        } else {
            ToastUtil.toastOrUpdate(this, message)
        }

        // Updated on every call, including the one that ran callback.
        lastToastTime = System.currentTimeMillis()
    }

}
