/*
 * Shows a waiting screen with one of three randomly chosen APNG animations, a text and a progress
 * bar that climbs from 4 to 100. When the bar finishes, it opens the LoadingModel's target
 * activity with the caller's other extras and finishes itself. The model must be in the intent
 * extras, because onInitValue reads it before onInitView uses its text, time and target. onDestroy
 * removes the animator's listeners and then cancels it, so leaving early does not start the
 * navigation.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import com.gyf.immersionbar.ImmersionBar
import com.github.penfeizhou.animation.apng.APNGDrawable
import mobi.elrozo.livemit.pro.R
import com.github.penfeizhou.animation.loader.ResourceStreamLoader
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.libs.LoadingBinding
import mobi.elrozo.livemit.libs.getSerializableCompat
import mobi.elrozo.toolkit.model.LoadingModel

class LoadingActivity : LiveBaseActivity() {
    private lateinit var animator: ValueAnimator
    private lateinit var progressView: ProgressBar
    private lateinit var loadingModel: LoadingModel<*>
    private lateinit var apngDrawable: APNGDrawable

    override val myBinding by lazy { LoadingBinding.inflate(layoutInflater) }

    override fun onInitToolBar() {
        val immersionBar = ImmersionBar.with(this, false)
        immersionBar.statusBarDarkFont(Configs.getOrCreate(this).isDarkMode.not())
        immersionBar.init()
        // Passes an empty block, so a back press runs no action while loading.
        registerBackPressed { }
    }

    override fun onInitValue(savedInstance: Bundle?) {
        super.onInitValue(savedInstance)
        // Throws a NullPointerException if the extra is absent.
        loadingModel = intent.getSerializableCompat(LoadingModel.KEY_LOADING, LoadingModel::class.java)!!
    }

    override fun onInitView() {
        // A random number from 1 to 100 mod 5 gives 0 to 4, with 20 numbers each. That makes
        // boombox 40%, happy 40% and bored 20% likely.
        val apngRes = when ((1..100).random() % 5) {
            0, 1 -> R.raw.boombox
            2, 3 -> R.raw.happy
            else -> R.raw.bored
        }
        apngDrawable = APNGDrawable(ResourceStreamLoader(this, apngRes))
        myBinding.loadingImage.setImageDrawable(apngDrawable)
        myBinding.loadingText.text = loadingModel.text
        progressView = myBinding.loadingProgressbar
        animator = ValueAnimator.ofInt(4, 100)
        // The duration is the model's time plus a random 0 to 1000 ms. A timeMillis of 3000 gives
        // between 3000 and 4000 ms.
        animator.duration = loadingModel.timeMillis + (0..1000).random()
        // The bar moves quickly at first and slows as it nears 100.
        animator.interpolator = DecelerateInterpolator(1.5f)
        val activity = this
        animator.addUpdateListener { animation -> progressView.progress = animation.animatedValue as Int }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // A cancelled animator also reaches onAnimationEnd, so onDestroy drops this listener
            // before it cancels.
            override fun onAnimationEnd(animation: Animator) {
                val intent = intentOf(activity, loadingModel.targetActivity.kotlin)
                // Forwards the original extras minus the loading model, so the target gets the
                // caller's other values but not KEY_LOADING.
                val bundle = this@LoadingActivity.intent?.extras
                bundle?.let {
                    it.remove(LoadingModel.KEY_LOADING)
                    intent.putExtras(it)
                }
                // Finishes in toActivity's callback, so this screen does not stay behind the target.
                toActivity(intent) { finish() }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        animator.removeAllListeners()
        animator.cancel()
    }
}
