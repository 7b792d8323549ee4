package screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The browser side of a web page shown inside a screen (home or services). File choosing goes to
 * NewMainActivity.pickFile, which reads cameraRequested to decide whether to ask for the camera;
 * location and camera requests of the page are asked with the activity's geolocationRequestCode and
 * cameraRequestCode, and their answers come back through onGeolocationPermission and
 * onCameraPermissionGranted. closePage is called when back finds no page history left.
 */
class WebPageClient(
    val fragment: Fragment,
    val webView: WebView,
    val closePage: () -> Unit
) : WebChromeClient() {

    /** Set when the page's file input accepts a camera capture; the activity clears it once read. */
    var cameraRequested = false

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null
    private var permissionRequest: PermissionRequest? = null

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        // A chooser still open is answered with nothing before the new one takes its place.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        cameraRequested = params?.isCaptureEnabled == true ||
                params?.acceptTypes?.any { it.startsWith("image/") } == true
        val activity = fragment.activity as? NewMainActivity
        if (activity == null) {
            filePathCallback = null
            return false
        }
        activity.pickFile()
        return true
    }

    /** The files picked for the page; Uri.EMPTY, which the activity sends on cancel, means none. */
    fun onFilesChosen(uris: Array<out Uri?>) {
        val chosen = uris.filterNotNull().filter { it != Uri.EMPTY }
        filePathCallback?.onReceiveValue(if (chosen.isEmpty()) null else chosen.toTypedArray())
        filePathCallback = null
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        val context = fragment.context ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback?.invoke(origin, true, false)
            return
        }
        val activity = fragment.activity as? NewMainActivity
        if (activity == null) {
            callback?.invoke(origin, false, false)
            return
        }
        geolocationOrigin = origin
        geolocationCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            activity.geolocationRequestCode
        )
    }

    /** The answer to the location request made for the page; the page is not asked to remember it. */
    fun onGeolocationPermission(allowed: Boolean) {
        geolocationCallback?.invoke(geolocationOrigin, allowed, false)
        geolocationCallback = null
        geolocationOrigin = null
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        // Only the camera is given to pages; any other resource is refused.
        if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny()
            return
        }
        val context = fragment.context
        if (context != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            return
        }
        val activity = fragment.activity as? NewMainActivity
        if (activity == null) {
            request.deny()
            return
        }
        permissionRequest = request
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), activity.cameraRequestCode)
    }

    /** The camera was granted after the page asked for it. */
    fun onCameraPermissionGranted() {
        permissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        permissionRequest = null
    }

    /** One page back in the page's history, or closes the page when it has none. */
    fun goBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            closePage()
        }
    }
}
