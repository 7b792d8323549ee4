/*
 * Routes many library and view callbacks through one class. Each instance holds a target object
 * and a mode number, and every callback method casts target to the type its branch needs and
 * forwards the call. Methods that serve two or more callers pick the branch by mode, so a mode
 * must be paired with a target of the matching type or the cast throws ClassCastException. Methods
 * with a single branch ignore mode entirely. Target and mode are the only state, and no method
 * changes them after construction.
 */
package app.ui

import android.content.ClipData
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.background.AppUpdateCallback
import app.events.ErrorEvent
import app.events.ErrorReporter
import app.settings.AppLogger
import app.settings.DeviceUtils
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.vk.push.common.Logger
import com.vk.push.core.feature.FeatureManagerImpl
import com.vk.push.core.remote.config.omicron.Omicron
import com.vk.push.core.remote.config.omicron.deviceid.DeviceIdProvider
import com.vk.push.core.remote.config.omicron.retriever.DataQuery
import com.vk.push.core.remote.config.omicron.retriever.RetrievalStatus
import com.vk.push.core.remote.config.omicron.scheduler.ScheduledExecutor
import com.vk.push.core.remote.config.omicron.segment.SegmentsProvider
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.logging.HttpLoggingInterceptor
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future

/**
 * Mode values tested below are 0, 1, 3, 10, 12, 15, 16, 17, 20 and 23; in each method, any value
 * not tested there goes to that method's else branch.
 */
class ListenerHub(val target: Any, val mode: Int) :
    OnSuccessListener<Any?>,
    SwipeRefreshLayout.OnRefreshListener,
    TabLayoutMediator.TabConfigurationStrategy,
    DeviceIdProvider,
    HttpLoggingInterceptor.Logger,
    SegmentsProvider,
    ScheduledExecutor.ScheduledTask,
    EventListener.Factory,
    Z2.c_2,
    AccessibilityViewCommand,
    SupportSQLiteOpenHelper.Factory,
    SynchronizationGuard.CriticalSection<Any?>,
    CanvasCompat.CanvasOperation,
    OnApplyWindowInsetsListener
{
    // Fixes mode at 14, which no method tests, so every mode-based method takes its else branch
    // for instances built here.
    constructor(future:Future<*>):this(future,14)
    {
        ErrorReporter
    }

    // Only the first refresh sets firstLoadDone and calls adapter.l(); every later pull just stops
    // the spinner, so the loading call runs at most once while firstLoadDone stays true.
    override fun onRefresh() {
        // Mode 1 expects a RefreshableListScreen target and any other mode a PagedRefreshScreen,
        // with the same logic for both.
        when (mode)
        {
            1->
            {
                with(target as RefreshableListScreen) {
                    if (!firstLoadDone) {
                        firstLoadDone = true
                        adapter.l()
                    } else {
                        swipeRefreshLayout.setRefreshing(false)
                    }
                }
            }

            else->
            {
                with(target as PagedRefreshScreen) {
                    if (!firstLoadDone) {
                        firstLoadDone = true
                        adapter.l()
                    } else {
                        swipeRefreshLayout.setRefreshing(false)
                    }
                }
            }

        }
    }

    // Builds a helper that opens the named database using the context held in target; the name
    // check comes first, so a null or empty name fails with IllegalArgumentException before any
    // helper exists.
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val target=target as Context
        val callback = configuration . callback
        require ( ! (configuration.name.isNullOrEmpty() ) ) {
            "Must set a non-null database name to a configuration that uses the no backup directory."
        }
        // The first true selects the no-backup directory, which is why a name is required above.
        return FrameworkSQLiteOpenHelper(target, configuration . name ,callback, true, true)
    }

    // Returns the same EventListener, held in target, for every call.
    override fun create(call: Call): EventListener = target as EventListener

    // Hands content from an input method to the EditText in target and returns true only when
    // performReceiveContent returns null, that is, when the view consumed the whole payload.
    fun commitContent(inputContent: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean
    {
        var copiedExtras = bundle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Only on API 25 or newer with bit 0 of flags set is read permission requested and the
            // wrapped info attached to the extras; a failed permission request returns false
            // before anything is delivered.
            if ((flags and 1) !=0)
            {
                try{
                    // Request temporary read permission for the content URI.
                    inputContent.requestPermission()
                }            catch (e: Exception) {
                    return false
                }


                val inputContentInfo = inputContent.unwrap() as Parcelable
                // The caller's bundle is copied rather than changed, so adding the info key never
                // alters the bundle passed in; a null bundle yields a fresh one.
                copiedExtras = if (bundle == null) {
                    Bundle()
                } else {
                    Bundle(bundle)
                }
                copiedExtras.putParcelable(
                    "androidx.core.view.extra.INPUT_CONTENT_INFO" , inputContentInfo
                )            }
        }

        val inputContentInfoCompat = inputContent
        // The clip carries the content's description and its URI as a single item, while the link
        // URI and extras go on the builder.
        val clip = ClipData(
            inputContentInfoCompat.description,
            ClipData.Item(inputContentInfoCompat.contentUri)
        )
        val builder = ContentInfoCompat.Builder(clip , 2)


        builder . setLinkUri (inputContentInfoCompat.linkUri)
        builder .setExtras(copiedExtras)
        val payload = builder .build()
        return ViewCompat.performReceiveContent(target as AppCompatEditText,payload)==null
    }

    // Mode 17 delegates to Uploader.c, 16 loads client metrics, 15 runs cleanUp on the event
    // store, and any other mode delegates to WorkInitializer.a; that call's result is returned
    // unchanged.
    fun execute_2():Any?
    {
        return when (mode){
            17->
                Uploader.c(target as Uploader)

            16->
                with(target as ClientHealthMetricsStore){
                    loadClientMetrics()
                }

            15->
                with(target as EventStore){
                    cleanUp()
                }

            else->
                WorkInitializer.a(target as WorkInitializer)
        }
    }

    override fun getDeviceId()= (target as FeatureManagerImpl).e.getDeviceIdBlocking()

    // Throws IllegalStateException when target.a.b is null, which the message ties to init() not
    // yet having run.
    override fun getSegments()= (target as Omicron).a.b?.getSegments() ?: throw IllegalStateException("init() must be called before any access to logic")

    // target is a Lazy, so the first log call forces the Logger to be created; each message goes
    // out at info level.
    override fun log(s: String) = ((target as Lazy<*>).value as Logger ).info(
        s
    )

    // The view's left and right padding follow the system bar insets while top and bottom are
    // zeroed; the two load views instead get bottom padding from DeviceUtils.getBottomInset, not
    // from these insets.
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val insetsValue = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(insetsValue.left, 0, insetsValue.right, 0)


        FastPayActivity.MODE_NONE

        (target as FastPayActivity).loadView.setPadding(0,0,0,DeviceUtils.getBottomInset())
        // target was smart-cast to FastPayActivity by the cast on the line above, so no second
        // cast is needed.
        target.loadViewBlue.setPadding(0,0,0,DeviceUtils.getBottomInset())
        return WindowInsetsCompat.CONSUMED // Consume insets
    }

    // Mode 10 counts down a CountDownLatch held in target and ignores error; any other mode wraps
    // error in an ErrorEvent and posts it through ErrorReporter.
    override fun onComplete(error: Throwable?) {
        when(mode)
        {
            10->
                (target as CountDownLatch).countDown()
            else->
                ErrorReporter.post (ErrorEvent(error))
        }
    }


    // Mode 3 expects a FastPayFragment target and any other mode a VirtualCardFragment2; both
    // branches log the position and pick the same tab backgrounds.
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
when(mode){

   3-> (target as FastPayFragment).let {
        AppLogger.log(DeviceUtils.logger,"TAB",position.toString())
try{
    val adapter = it.virtualCardAdapter
    // An item equal to "new" gets the icon selector, and every other item gets the plain mini
    // selector.
    if (adapter.getItem(position) == "new") {
        tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini_icon)
    } else {
        tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini)
    }}catch (e:Exception){
    // Any exception from reading the adapter, such as a position with no item, falls back to the
    // plain mini background.
    tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini)
}

}

 else  ->  (target as VirtualCardFragment2).let {

                AppLogger.log(DeviceUtils.logger,"TAB",position.toString())
                try{
                    val adapter = it.virtualCardAdapter
                    if (adapter.getItem(position) == "new") {
                        tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini_icon)
                    } else {
                        tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini)
                    }}catch (e:Exception){
                    tab.view.setBackgroundResource(R.drawable.tab_indicator_selector_mini)
                }

            }


        }
    }


    // Modes 0 and 23 both pass the result to a CallbackDispatcher; every other mode passes it to
    // an AppUpdateCallback.
    override fun onSuccess(result: Any?) {
        when (mode){
            0->
                (target as CallbackDispatcher).invoke(result)
            23->
                (target as CallbackDispatcher).invoke(result)
            else->
                (target as AppUpdateCallback).invoke(result)
        }
    }

    // Mode 12 closes a drawer view with animation; any other mode delegates to
    // BottomSheetDragHandleView.c with the view and returns its answer.
    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return when (mode){
            12->
            {
                with(target as DrawerLayout){
                    // Returns true only when closeDrawer(view, true) has run. Otherwise it returns false.
                    if (isDrawerOpen (view) && getDrawerLockMode(view) != 2) {
                    this. closeDrawer (view, true)
                    true
                } else false
            } }
                else->BottomSheetDragHandleView.c(target as BottomSheetDragHandleView,view)
        }
    }

    // Mode 20 hands the canvas to MaskableFrameLayout.b, and any other mode hands it to
    // NavigationView.a.
    override fun run(canvas: Canvas) {
        when (mode){
            20->
            {
                MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
            }

            else->NavigationView.a(target as NavigationView, canvas)
        }
    }

    // Refreshes one remote data entry. It looks up the cached copy for the target's id d, builds a
    // query, asks the retriever and records the outcome as a task result.
    override fun execute(): ScheduledExecutor.TaskResult {
        val target=target as com.vk.push.core.remote.config.omicron.c_2
        val g = target.g
        val data = g.a
        val dataId=target.d

        val cachedData=data. getData ( dataId)
        val query:DataQuery
        // With no cached data the query comes from a(); otherwise b(cachedData) builds it from the
        // cached copy.
        if (cachedData==null)
        {
            query=target.a()
        }
        else{
            query= target. b ( cachedData)
        }

        val dataRetriever=g.b
        return when (dataRetriever.retrieve(dataId,query)) {
            // On success the new data is written to the cache, set on target.a, announced through
            // onCacheUpdated and stamped with the current date, so the cache holds the data before
            // listeners hear of it.
            RetrievalStatus.SUCCESS -> {
                // getData() is called separately for the cache and for target.a, so each receives
                // whatever the retriever returns on that call.
                data.putData(dataId,dataRetriever.getData())
                target.a.set(dataRetriever.getData())
                target.c.f.onCacheUpdated(dataId)
                val updateDate = g.d.getCurrentDate()
                g.c.setUpdateDate(dataId, updateDate)
                ScheduledExecutor.TaskResult . SUCCESS
            }
            // NOT_MODIFIED keeps the cached data, only refreshes the update date, and still counts
            // as SUCCESS.
            RetrievalStatus.NOT_MODIFIED -> {
                val updateDate = g.d.getCurrentDate()
                g.c.setUpdateDate(dataId, updateDate)
                ScheduledExecutor.TaskResult . SUCCESS
            }
            else -> {
                // Any other status fails without touching the cache, target.a or the update date.
                ScheduledExecutor.TaskResult.FAIL
            }
        }
    }


}
