package ru.cyvezo.transport

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.text.Html
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.CompoundButton
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.map.MapHandle
import app.ui.MapFragment
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Runs a steps file (-Dstart.steps=FILE) on the started app, one user action or host event a line,
 * and prints the screen after each. It does the user's and the host's part only: it finds views by
 * their text or id and clicks, types and presses back as a user does, and hands the app the intents
 * another app would send. A line that can't be done throws with the reason. Blank lines and lines
 * starting with # are skipped. The verbs are in the README.
 */
class StepsDriver(var controller: ActivityController<out FragmentActivity>, val relaunch: (Intent?) -> ActivityController<out FragmentActivity>) {
    private val app = RuntimeEnvironment.getApplication()
    private var toastsSeen = 0
    private var dialogsSeen = 0
    private val notificationsSeen = mutableSetOf<Notification>()
    /** The widgets placed on the home screen (widget add), in order. */
    private val widgets = mutableListOf<Int>()
    private var file: File? = null
    private val forResult = mutableMapOf<Int, Intent>()

    /** The intents the app started for other apps (and to start itself again) so far, in order. */
    val started = mutableListOf<Intent>()

    val activity: FragmentActivity get() = controller.get()

    /** The HCE service's answers to the validator (apdu), in hex, in order. */
    val apduAnswers = mutableListOf<String>()

    /** The answers partner apps got from the card service (bind), in order. */
    val answers = mutableListOf<Any?>()

    class StepFailed(message: String) : AssertionError(message)

    fun run(file: File) {
        this.file = file
        file.readLines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            println("== step ${index + 1}: $line")
            try {
                step(line)
            } catch (e: StepFailed) {
                println("== FAILED at line ${index + 1} ($line): ${e.message}")
                throw StepFailed("line ${index + 1} ($line): ${e.message}")
            }
            settle()
            restartedByTheApp()
            configured()
            print()
        }
    }

    fun step(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (verb) {
            "tab" -> tab(arg)
            "menu" -> menu(arg)
            "tap" -> tap(find(arg) ?: fail("no visible view shows \"$arg\""))
            "longtap" -> longClickable(find(arg) ?: fail("no visible view shows \"$arg\"")).performLongClick()
            "tapid" -> clickable(findId(arg)).performClick()
            "type" -> type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
            "field" -> type(field(arg.substringBefore(" = ")), arg.substringAfter(" = ", ""))
            "mailcode" -> type(arg.substringAfter(' ', ""), mailedCode(arg.substringBefore(' ')) ?: fail("no code was mailed to ${arg.substringBefore(' ')}"))
            "ime" -> ime(arg)
            "scroll" -> scroll(arg)
            "swipe" -> swipe(arg)
            "back" -> back()
            "wait" -> idle(((arg.toDoubleOrNull() ?: fail("wait needs seconds")) * 1000).toLong())
            "link" -> link(arg)
            "weblink" -> webLink(arg)
            "restart" -> restart(arg.takeIf { it.isNotEmpty() }?.let { linkIntent(it) })
            "home" -> controller.pause().stop()
            "include" -> include(arg)
            "result" -> result(arg.split(' ').filter { it.isNotEmpty() })
            "location" -> location(arg)
            "marker" -> marker(arg)
            "nfc" -> nfc(arg)
            "apdu" -> apdu(arg)
            "ble" -> ble(arg)
            "bluetooth" -> bluetooth(arg == "on")
            "backend" -> backend(arg)
            "phone" -> phone(arg.split(' ').filter { it.isNotEmpty() })
            "permissions" -> permissions(arg)
            "push" -> push(arg)
            "notification" -> notification(arg)
            "widget" -> widget(arg.split(' ').filter { it.isNotEmpty() })
            "work" -> work(arg)
            "bind" -> bind(arg.split(' ').filter { it.isNotEmpty() })
            "print" -> {}
            else -> fail("unknown verb \"$verb\"")
        }
    }

    fun fail(message: String): Nothing = throw StepFailed(message)

    /** Lets the main looper run while background work and HTTP calls answer. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            bleValidators.values.forEach { it.advertise() }
            Thread.sleep(20)
            noteScreen()
        } while (System.currentTimeMillis() < end)
    }

    private var lastScreen: List<String>? = null

    /** A screen the app passes through while it settles (the splash of a restart, say) is printed as it comes. */
    private fun noteScreen() {
        val screen = shownFragments(activity.supportFragmentManager).map { it.javaClass.simpleName }
        if (lastScreen != null && screen != lastScreen) println("== screen now: $screen")
        lastScreen = screen
    }

    private fun settle() {
        idle(1500)
        slideDrawers()
        if (handMaps()) idle(1000)
    }

    /**
     * The display's part for what moves by drawing: a drawer sliding in or out gets its frames
     * (its scroll is computed frame after frame) until it is at its end.
     */
    private fun slideDrawers() {
        val drawers = roots().flatMap { views(it) }.filterIsInstance<DrawerLayout>()
        if (drawers.isEmpty()) return
        repeat(10) {
            drawers.forEach { it.computeScroll() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * The map SDK's part: a shown map screen still waiting for its map gets a ready one, the
     * renderer stand-in wrapped in the app's MapHandle, where the SDK hands it. True if one was handed.
     */
    private fun handMaps(): Boolean {
        val waiting = allFragments(activity.supportFragmentManager).filterIsInstance<MapFragment>().filter { it.isVisible && !it.mapReady }
        for (fragment in waiting) fragment.mapReadyCallback(MapHandle(MapRendererStandIn()))
        return waiting.isNotEmpty()
    }

    private fun allFragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { f -> listOf(f) + (if (f.isAdded) allFragments(f.childFragmentManager) else emptyList()) }

    /**
     * The device's location (Robolectric's location shadow), the app being allowed to use it:
     * `location LAT LON` turns location services on and sets a fix there; `location off` turns them off.
     */
    private fun location(arg: String) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadow = shadowOf(manager)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (arg == "off") {
            shadow.setLocationEnabled(false)
            return
        }
        val parts = arg.split(' ').mapNotNull { it.toDoubleOrNull() }
        if (parts.size != 2) fail("location needs LAT LON or off")
        shadow.setLocationEnabled(true)
        shadow.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = parts[0]
            longitude = parts[1]
            time = System.currentTimeMillis()
        })
    }

    /** A user's tap on the map's marker named NAME (exact, else containing it). */
    private fun marker(name: String) {
        val fragment = allFragments(activity.supportFragmentManager).filterIsInstance<MapFragment>().firstOrNull { it.isVisible }
            ?: fail("no map is shown")
        val renderer = fragment.mapHandle?.map as? MapRendererStandIn ?: fail("the map has no renderer yet")
        if (!renderer.tapMarker(name)) fail("no marker \"$name\"; markers: ${renderer.markers.map { it.name }}")
    }

    /** The app closed and started again from the launcher, or by a link ([intent]); its stored data stays. */
    private fun restart(intent: Intent?) {
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.pause().stop()
        controller.destroy()
        controller = relaunch(intent)
    }

    /**
     * The app started its own activity again in a cleared task (a language change does): the
     * system closes the current one and starts that one with the app's intent.
     */
    private fun restartedByTheApp() {
        val intent = shadowOf(app).peekNextStartedActivity() ?: return
        if (intent.component?.packageName == app.packageName && intent.component?.className != activity.javaClass.name &&
            intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
            // Another screen of the app started in a task of its own (the fast-pay screen): the system starts it on top.
            shadowOf(app).nextStartedActivity
            shadowOf(activity).nextStartedActivityForResult
            started += intent
            println("== the app starts: $intent")
            @Suppress("UNCHECKED_CAST")
            controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out FragmentActivity>, intent).setup()
            settle()
            return
        }
        if (intent.component?.className != activity.javaClass.name || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) return
        shadowOf(app).nextStartedActivity
        shadowOf(activity).nextStartedActivityForResult
        started += intent
        println("== the app starts again: $intent")
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(activity.javaClass, intent).setup()
        settle()
    }

    /** Runs the lines of another steps file (a path beside this one, or a test resource under /steps). */
    private fun include(name: String) {
        val current = file
        val beside = current?.parentFile?.let { File(it, name) }
        val found = beside?.takeIf { it.isFile } ?: javaClass.getResource("/steps/$name")?.let { File(it.toURI()) }
            ?: fail("no steps file \"$name\"")
        run(found)
        file = current
    }

    /**
     * Another app's answer to the activity's request REQUEST (the request code printed with the
     * intent): RESULT is OK, CANCELED or a number; then key=value extras, data=URI for the answer's
     * data, or file=NAME for a test resource handed over as a file URI.
     */
    private fun result(args: List<String>) {
        val request = args.getOrNull(0)?.toIntOrNull() ?: fail("result needs a request code")
        val code = when (val r = args.getOrNull(1) ?: "OK") {
            "OK" -> Activity.RESULT_OK
            "CANCELED" -> Activity.RESULT_CANCELED
            else -> r.toIntOrNull() ?: fail("unknown result \"$r\"")
        }
        // Requests made before any screen was printed (the start without -Dstart.print) are taken too.
        val asked = forResult.remove(request) ?: run { while (true) shadowOf(activity).nextStartedActivityForResult?.let { forResult[it.requestCode] = it.intent } ?: break; forResult.remove(request) } ?: fail("the app asked for no result with request $request; asked: ${forResult.keys}")
        val data = Intent()
        for (pair in args.drop(2)) {
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            when (key) {
                "data" -> data.data = Uri.parse(value)
                "file" -> {
                    val res = javaClass.getResource("/$value") ?: fail("no test resource \"$value\"")
                    val copy = File(app.cacheDir, File(value).name)
                    res.openStream().use { input -> copy.outputStream().use { input.copyTo(it) } }
                    data.data = Uri.fromFile(copy)
                }
                else -> data.putExtra(key, value)
            }
        }
        shadowOf(activity).receiveResult(asked, code, data)
    }

    /** The shown web page's link to URI is tapped: the page's client decides, else the page loads it. */
    private fun webLink(url: String) {
        val web = roots().flatMap { views(it) }.filterIsInstance<WebView>().firstOrNull { it.isShown } ?: fail("no web page is shown")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, request) != true) web.loadUrl(url)
    }

    /**
     * A card held to the phone: a tag with the chip id HEX and the NFC-A technology (one of those reader
     * mode asks for), handed by the NFC service to the reader callback the activity registered, on
     * the service's thread as Android does.
     */
    private fun nfc(hex: String) {
        val id = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val nfcA = Bundle().apply {
            putShort("sak", 0x08)
            putByteArray("atqa", byteArrayOf(0x04, 0x00))
        }
        val tag = Tag.createMockTag(id, intArrayOf(1), arrayOf(nfcA), 0L)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity) ?: fail("the phone has no NFC"))
        if (!adapter.isInReaderMode) fail("the app is not reading cards (no reader mode)")
        val service = Thread { adapter.dispatchTagDiscovered(tag) }
        service.start()
        service.join()
    }

    private var hceService: HostApduService? = null
    private var validator: ValidatorStandIn? = null

    /**
     * The phone held to a validator: Android's NFC service sends the command HEX to the app's registered HCE
     * service (processCommandApdu, on the main thread) and the answer goes back to the validator stand-in,
     * which fills `{CT}` in a command and says what it found in an answer. `apdu off` takes the phone away.
     */
    private fun apdu(hex: String) {
        if (hex == "off") {
            hceService?.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
            hceService = null
            return
        }
        val service = hceService ?: run {
            val intent = Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.packageName)
            val found = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: fail("the app has no HCE service")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(found.name) as Class<out HostApduService>, intent).create().get()
        }
        hceService = service
        val terminal = validator ?: ValidatorStandIn(app.getSharedPreferences("settings", 0).getString("api_url", null) ?: fail("the backend address is not set"))
        validator = terminal
        val command = terminal.command(hex)
        val answer = service.processCommandApdu(command, null)
        apduAnswers.add(ValidatorStandIn.hex(answer))
        println("== apdu ${ValidatorStandIn.hex(command)} -> ${apduAnswers.last()}")
        terminal.answer(command, answer)?.let { println("== validator: $it") }
    }

    /** The Bluetooth validators in range (`ble validator`), by their number. */
    val bleValidators = mutableMapOf<Int, BleValidatorStandIn>()

    /**
     * `ble validator [NUMBER [ROUTE VEHICLE]]`: a BLE validator comes in range of the phone: from then on it
     * advertises every 100 ms of the looper's time (idle) to the app's running scans, with the card service UUID the
     * region's configuration names, and plays the validator's side of the session (BleValidatorStandIn).
     */
    private fun ble(arg: String) {
        val args = arg.split(' ').filter { it.isNotEmpty() }
        if (args.firstOrNull() != "validator") fail("ble needs validator")
        val number = args.getOrNull(1)?.toIntOrNull() ?: 4201
        val base = app.getSharedPreferences("settings", 0).getString("api_url", null) ?: fail("the backend address is not set")
        val config = File("stubs/backend/data/config.json").readText()
        val uuid = Regex("\"card_ble_uuid\": *\"([^\"]+)\"").find(config)?.groupValues?.get(1) ?: fail("no card_ble_uuid configured")
        val validator = bleValidators.getOrPut(number) {
            BleValidatorStandIn(app, base, number, args.getOrNull(2) ?: "000000000042", args.getOrNull(3) ?: "00000000A123")
        }
        validator.inRange(java.util.UUID.fromString(uuid))
    }

    /** Bluetooth switched on or off by the user in the system's settings: the adapter's state and the system's broadcast. */
    private fun bluetooth(on: Boolean) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        shadowOf(adapter).setEnabled(on)
        app.sendBroadcast(Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, if (on) android.bluetooth.BluetoothAdapter.STATE_ON else android.bluetooth.BluetoothAdapter.STATE_OFF))
    }

    /**
     * `link URI`: the system's part of a link another app opens: the activity whose manifest filter
     * takes the VIEW intent gets it (this app's launcher activity, running), else no app does.
     */
    private fun link(uri: String) {
        controller.newIntent(linkIntent(uri))
    }

    private fun linkIntent(uri: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (target?.name != activity.javaClass.name) fail("no activity of the app takes $uri (${target?.name})")
        return intent
    }

    /**
     * The backend's operator or a look into its store: `backend PATH` prints what the stand-in answers to
     * GET PATH, `backend POST PATH JSON` posts JSON there (e.g. publishes a news item).
     */
    private fun backend(arg: String) {
        val base = app.getSharedPreferences("settings", 0).getString("api_url", null) ?: fail("the backend address is not set")
        if (arg == "stop" || arg == "start") return backendStopStart(arg == "start", java.net.URL(base).port)
        val post = arg.startsWith("POST ")
        val path = if (post) arg.removePrefix("POST ").substringBefore(' ') else arg
        val connection = java.net.URL(base + path).openConnection() as java.net.HttpURLConnection
        if (post) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(arg.removePrefix("POST ").substringAfter(' ', "{}").toByteArray()) }
        }
        println("== backend ${if (post) "POST " else ""}$path: " + connection.inputStream.bufferedReader().readText())
    }

    /** The backend stand-in the app talks to: `backend stop` takes it down, `backend start` runs it again on its address (with the data it ships). */
    var server: com.sun.net.httpserver.HttpServer? = null

    private fun backendStopStart(start: Boolean, port: Int) {
        if (start) server = BackendServer.start(port)
        else (server ?: fail("the driver was not given the backend")).stop(0)
        println("== backend ${if (start) "started" else "stopped"}")
    }

    /**
     * `phone EMAIL VENDOR MODEL`: another phone of the user with that e-mail signs in (the code mailed to it) and
     * uses the app, so the backend lists it among the user's devices.
     */
    private fun phone(args: List<String>) {
        if (args.size < 3) fail("phone needs EMAIL VENDOR MODEL")
        val email = args[0]
        val userId = backendCall("auth/signup", mapOf("email" to email), null).asJsonObject["user_id"].asString
        val code = mailedCode(email) ?: fail("no code was mailed to $email")
        val key = backendCall("auth/confirm", mapOf("user_id" to userId, "code" to code), null).asJsonObject["key"].asString
        val token = backendCall("auth/login", mapOf("user_id" to userId, "key" to key), null).asJsonObject["access_token"].asString
        val device = backendCall("device/token", mapOf("token" to "push-${args[2]}-$userId",
            "platform" to 0, "vendor" to args[1], "model" to args[2], "version" to "14"), null).asJsonObject["device_id"].asString
        backendCall("user/devices/sync", mapOf("device_id" to device, "group" to 1), token)
        println("== phone ${args[1]} ${args[2]} of $email signed in")
    }

    /** A POST to the backend stand-in as another client; the answer's data, or a failed step with its status. */
    private fun backendCall(path: String, body: Map<String, Any?>, token: String?): com.google.gson.JsonElement {
        val base = app.getSharedPreferences("settings", 0).getString("api_url", null) ?: fail("the backend address is not set")
        val connection = java.net.URL(base + path).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(com.google.gson.Gson().toJson(body).toByteArray()) }
        val answer = com.google.gson.JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
        if (answer["status"].asInt != 0) fail("the backend answered $path with status ${answer["status"]}")
        return answer["data"]
    }

    /**
     * The push host's part: a message with title=, body= (its notification) and data key=value pairs
     * (words joined by "_" stand for spaces) is handed to each messaging service the app registers,
     * as Play services (FCM) or the RuStore push app would deliver it.
     */
    private fun push(arg: String) {
        val pairs = arg.split(' ').filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=').replace('_', ' ') }
        val data = pairs - "title" - "body"
        val fcm = Bundle().apply {
            data.forEach { (k, v) -> putString(k, v) }
            putString("gcm.n.e", "1"); putString("gcm.n.title", pairs["title"]); putString("gcm.n.body", pairs["body"])
        }
        val hosts = listOf<Pair<String, (Service) -> Unit>>(
            "com.google.firebase.MESSAGING_EVENT" to { (it as FirebaseMessagingService).onMessageReceived(RemoteMessage(fcm)) },
            "ru.rustore.sdk.pushclient.MESSAGING_EVENT" to { (it as RuStoreMessagingService).onMessageReceived(ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(data, ru.rustore.sdk.pushclient.messaging.model.Notification(pairs["title"], pairs["body"]))) })
        for ((action, deliver) in hosts) {
            val found = app.packageManager.resolveService(Intent(action).setPackage(app.packageName), 0)?.serviceInfo ?: fail("no service answers $action")
            @Suppress("UNCHECKED_CAST")
            deliver(Robolectric.buildService(Class.forName(found.name) as Class<out Service>).create().get())
        }
    }

    /** The user taps the posted notification whose title or text holds TEXT; the system starts what it opens. */
    private fun notification(text: String) {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val tapped = posted.lastOrNull { n -> listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.contains(text) == true } }
            ?: fail("no notification shows \"$text\"")
        tapped.contentIntent.send()
        opened("the notification")
    }

    /** What the tapped notification or widget started reaches the app. */
    private fun opened(what: String) {
        val intent = shadowOf(app).nextStartedActivity ?: fail("$what opens nothing")
        shadowOf(activity).nextStartedActivityForResult
        started += intent
        println("== $what opens: $intent" + (intent.extras?.let { e -> " " + e.keySet().associateWith { e.get(it) } } ?: ""))
        // The activity is singleTask: a running one gets the intent, after coming back to the front.
        if (activity.lifecycle.currentState == Lifecycle.State.DESTROYED) controller = Robolectric.buildActivity(activity.javaClass, intent).setup()
        else if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.restart().newIntent(intent).resume()
        else controller.newIntent(intent)
    }

    /** The widget being set up and the screen that was shown before its set-up screen. */
    private var settingUp: Pair<Int, ActivityController<out FragmentActivity>>? = null

    /** The `android:configure` activity of the widget provider's appwidget-provider xml, if any. */
    private fun configureActivity(receiver: android.content.pm.ActivityInfo): String? {
        val xml = app.packageManager.getReceiverInfo(ComponentName(app, receiver.name), PackageManager.GET_META_DATA)
            .metaData?.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)?.let { app.resources.getXml(it) } ?: return null
        while (xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")?.let { return it }
        }
        return null
    }

    /** The set-up screen has finished: the launcher keeps the widget on OK (else removes it) and the home screen shows again. */
    private fun configured() {
        val (id, before) = settingUp ?: return
        if (!activity.isFinishing) return
        val ok = shadowOf(activity).resultCode == Activity.RESULT_OK
        println("== the widget set-up answers " + (if (ok) "OK" else "CANCELED"))
        if (!ok) widgets.remove(id)
        controller.pause().stop().destroy()
        controller = before
        settingUp = null
    }

    /**
     * The launcher's part: `widget add NAME` places the app's widget whose provider is NAME (CardWidget,
     * CardShortcutWidget); `widget update` has the system ask every placed widget's provider to update
     * it; `widget tap N` taps the N-th placed widget. The screen print lists the placed widgets.
     */
    private fun widget(args: List<String>) {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        when (args.getOrNull(0)) {
            "add" -> {
                val found = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0)
                    .firstOrNull { it.activityInfo.name.substringAfterLast('.') == args.getOrNull(1) } ?: fail("the app has no widget \"${args.getOrNull(1)}\"")
                @Suppress("UNCHECKED_CAST")
                val id = manager.createWidget(Class.forName(found.activityInfo.name) as Class<out AppWidgetProvider>, R.layout.widget_initial)
                widgets += id
                val configure = configureActivity(found.activityInfo) ?: return widget(listOf("update"))
                // The provider names a set-up screen: the launcher starts it for the new widget and keeps
                // the widget only if it answers OK (configured() below).
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                println("== the launcher starts: $intent")
                settingUp = id to controller
                @Suppress("UNCHECKED_CAST")
                controller = Robolectric.buildActivity(Class.forName(configure) as Class<out FragmentActivity>, intent).setup()
            }
            "update" -> for (id in widgets) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClassName(app, manager.getAppWidgetProviderFor(id).javaClass.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            "tap" -> {
                val id = widgets.getOrNull((args.getOrNull(1)?.toIntOrNull() ?: 0) - 1) ?: fail("no widget ${args.getOrNull(1)} is placed")
                manager.getViewFor(id).performClick()
                opened("the widget")
            }
            else -> fail("widget add NAME, widget update or widget tap N")
        }
    }

    /**
     * WorkManager's part: the works of the unique name NAME that wait run now, as when their delay has
     * passed and their constraints are met; their states are printed once they are done.
     */
    private fun work(name: String) {
        val manager = WorkManager.getInstance(app)
        val testDriver = WorkManagerTestInitHelper.getTestDriver(app) ?: fail("WorkManager has no test driver")
        val works = manager.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }
        if (works.isEmpty()) fail("no work \"$name\" waits")
        for (work in works) {
            runCatching { testDriver.setPeriodDelayMet(work.id) }
            runCatching { testDriver.setInitialDelayMet(work.id) }
            testDriver.setAllConstraintsMet(work.id)
        }
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && manager.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.RUNNING }) idle(100)
        println("== work $name: " + manager.getWorkInfosForUniqueWork(name).get().map { "${it.state} (run ${it.runAttemptCount})" })
    }

    /**
     * A partner app's call to the card service: it binds the service the system finds for the action
     * ICardService and calls METHOD with the region and the other ARGS through the binder, on a thread
     * of its own as binder calls run, and prints the answer.
     */
    private fun bind(args: List<String>) {
        val intent = Intent(ICardService.DESCRIPTOR).setPackage(app.packageName)
        val found = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: fail("no service answers ${ICardService.DESCRIPTOR}")
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(found.name) as Class<out Service>, intent).create().get()
        val card = ICardService.Proxy(service.onBind(intent))
        val region = args.getOrNull(1)?.toIntOrNull() ?: fail("bind needs a method and a region")
        val rest = args.drop(2) + listOf("", "")
        var answer: Any? = null
        val call = Thread {
            answer = try {
                when (args[0]) {
                    "checkAuth" -> card.checkAuth(region, rest[0])
                    "cardStatus" -> card.cardStatus(region, rest[0])
                    "cardActivate" -> card.cardActivate(region, rest[0])
                    "signup" -> card.signup(region, rest[0])
                    "signupConfirm" -> card.signupConfirm(region, rest[0], rest[1])
                    "offer" -> card.offer(region)
                    else -> "unknown method"
                }
            } catch (e: Exception) {
                e
            }
        }
        call.start()
        while (call.isAlive) idle(100)
        answers.add(answer)
        println("== bind ${args.joinToString(" ")}: $answer")
    }

    /** The system's permission dialog, if one is open: OK grants what it asks, anything else refuses it. */
    private fun permissions(answer: String) {
        while (true) shadowOf(activity).nextStartedActivityForResult?.let { forResult[it.requestCode] = it.intent } ?: break
        val code = if (answer == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
        for ((request, asked) in forResult.filterValues { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }) {
            forResult.remove(request)
            answerPermissions(asked, request, code)
        }
    }

    /** The system's permission dialog: OK grants all the permissions asked, anything else denies them. */
    private fun answerPermissions(asked: Intent, request: Int, code: Int) {
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: emptyArray()
        if (code == Activity.RESULT_OK) shadowOf(app).grantPermissions(*names)
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (code == Activity.RESULT_OK) 0 else -1 })
        Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(activity, "@android:requestPermissions:", request, code, answer, "steps")
    }

    private fun tab(title: String) {
        val nav = views(activity.window.decorView).filterIsInstance<BottomNavigationView>().firstOrNull { it.isShown }
            ?: fail("no bottom navigation is shown")
        val items = (0 until nav.menu.size()).map { nav.menu.getItem(it) }
        val item = items.firstOrNull { it.title.toString() == title && it.isVisible }
            ?: fail("no tab \"$title\"; tabs: ${items.filter { it.isVisible }.map { it.title }}")
        (nav.findViewById<View>(item.itemId) ?: fail("tab \"$title\" has no view")).performClick()
    }

    /** An options item of a shown toolbar or of the activity, else a row of an open sheet or dialog. */
    private fun menu(title: String) {
        for (toolbar in roots().flatMap { views(it) }.filterIsInstance<Toolbar>().filter { it.isShown }) {
            val menu = toolbar.menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.title?.toString() == title && item.isVisible) {
                    menu.performIdentifierAction(item.itemId, 0)
                    return
                }
            }
        }
        shadowOf(activity).optionsMenu?.let { menu ->
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.title?.toString() == title && item.isVisible) {
                    activity.onOptionsItemSelected(item)
                    return
                }
            }
        }
        val row = roots().dropLast(1).firstNotNullOfOrNull { find(title, listOf(it)) }
            ?: fail("no menu item or open menu row \"$title\"")
        tap(row)
    }

    private fun type(idName: String, text: String) = type(findId(idName) as? EditText ?: fail("$idName is not a text field"), text)

    /** The shown text field with this hint (its label when it has no id). */
    private fun field(hint: String): EditText = roots().flatMap { views(it) }.filterIsInstance<EditText>()
        .firstOrNull { it.isShown && it.hint?.toString() == hint } ?: fail("no text field \"$hint\"")

    private fun type(edit: EditText, text: String) {
        edit.requestFocus()
        edit.text.clear()
        for (ch in text) {
            val start = edit.selectionStart.takeIf { it >= 0 } ?: edit.text.length
            val end = edit.selectionEnd.takeIf { it >= 0 } ?: start
            edit.text.replace(minOf(start, end), maxOf(start, end), ch.toString())
        }
    }

    private fun ime(idName: String) {
        val edit = findId(idName) as? TextView ?: fail("$idName is not a text field")
        val action = (edit.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it != EditorInfo.IME_ACTION_UNSPECIFIED }
            ?: EditorInfo.IME_ACTION_DONE
        edit.onEditorAction(action)
    }

    /** The user scrolls the shown list with that id (the first one shown) to its end. */
    private fun scroll(idName: String) {
        val pager = findId(idName)
        // A pager: the user swipes to its next page, or back from its last one.
        if (pager is ViewPager2) return run { pager.currentItem += if (pager.currentItem + 1 < (pager.adapter?.itemCount ?: 0)) 1 else -1 }
        val list = pager as? RecyclerView ?: fail("$idName is not a list")
        list.scrollToPosition((list.adapter?.itemCount ?: 1) - 1)
    }

    /** The user swipes the pager ("cardScroller", or "cardScroller back") on to its next or previous page. */
    private fun swipe(arg: String) {
        val pager = findId(arg.substringBefore(' ')) as? ViewPager2 ?: fail("$arg is not a pager")
        pager.currentItem = pager.currentItem + if (arg.endsWith(" back")) -1 else 1
    }

    private fun back() {
        val dialog = shownDialogs().lastOrNull()
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressed()
    }

    /** Windows a user can see, the topmost first: open dialogs and sheets, then the activity. */
    fun roots(): List<View> = shownDialogs().reversed().mapNotNull { it.window?.decorView } + activity.window.decorView

    private fun shownDialogs(): List<Dialog> {
        val fromFragments = dialogFragments(activity.supportFragmentManager).mapNotNull { it.dialog }
        return (ShadowDialog.getShownDialogs() + fromFragments).distinct().filter { it.isShowing && ownerOf(it) === activity }
    }

    /** The activity a dialog was opened on: one left open on an activity closed by `restart` is gone for the user. */
    private fun ownerOf(dialog: Dialog): Activity? {
        var context: android.content.Context? = dialog.context
        while (context is android.content.ContextWrapper && context !is Activity) context = context.baseContext
        return context as? Activity
    }

    private fun dialogFragments(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { f -> listOfNotNull(f as? DialogFragment) + (if (f.isAdded) dialogFragments(f.childFragmentManager) else emptyList()) }

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The shown view whose text (or description) is TEXT; an exact match first, then one that contains it. */
    fun find(text: String, in_: List<View> = roots()): View? {
        val shown = in_.flatMap { views(it) }.filter { it.isShown }
        fun label(v: View) = ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.trim()
        return shown.firstOrNull { label(it) == text } ?: shown.firstOrNull { label(it)?.contains(text) == true }
    }

    private fun findId(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 } ?: fail("no id \"$name\"")
        return roots().flatMap { views(it) }.firstOrNull { it.id == id && it.isShown } ?: fail("no shown view with id \"$name\"")
    }

    /** A row of a list is tapped as the list's item, any other view through its nearest clickable parent. */
    private fun tap(view: View) {
        var v: View = view
        while (!(v.isClickable || v.hasOnClickListeners())) {
            val parent = v.parent as? View ?: break
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                return
            }
            v = parent
        }
        clickable(view).performClick()
    }

    private fun clickable(view: View): View {
        var v: View? = view
        while (v != null && !(v.isClickable || v.hasOnClickListeners())) v = v.parent as? View
        return v ?: view
    }

    private fun longClickable(view: View): View {
        var v: View? = view
        while (v != null && !v.isLongClickable) v = v.parent as? View
        return v ?: view
    }

    /** What the user sees now: the shown fragments, the tabs, the texts, what is open on top, toasts and started intents. */
    fun print() {
        val a = activity
        println("== activity: " + a.javaClass.simpleName + " (locale " + a.resources.configuration.locales[0].language + ")")
        println("== screen: " + shownFragments(a.supportFragmentManager).map { it.javaClass.simpleName })
        views(a.window.decorView).filterIsInstance<BottomNavigationView>().firstOrNull()?.let { nav ->
            val items = (0 until nav.menu.size()).map { nav.menu.getItem(it) }
            println("== tabs: " + items.filter { it.isVisible }.map { it.title } +
                (if (nav.isShown) "" else " (hidden)") + ", selected: " + items.firstOrNull { it.itemId == nav.selectedItemId }?.title)
        }
        val actions = roots().flatMap { views(it) }.filterIsInstance<Toolbar>().filter { it.isShown }
            .flatMap { t -> (0 until t.menu.size()).map { t.menu.getItem(it) }.filter { it.isVisible }.map { it.title } }
        if (actions.isNotEmpty()) println("== toolbar items: $actions")
        println("== texts:")
        dump(a.window.decorView, "  ")
        for (dialog in shownDialogs()) {
            val owner = dialogFragments(a.supportFragmentManager).firstOrNull { it.dialog === dialog }
            val kind = if (dialog is BottomSheetDialog) "sheet" else "dialog"
            println("== on top ($kind): " + (owner?.javaClass?.simpleName ?: dialog.javaClass.simpleName))
            dialog.window?.decorView?.let { dump(it, "  ") }
        }
        // A message that came and went by itself since the last screen (a snackbar's few seconds).
        val dialogs = ShadowDialog.getShownDialogs()
        for (dialog in dialogs.drop(dialogsSeen).filter { !it.isShowing }) {
            println("== shown and gone (dialog):")
            dialog.window?.decorView?.let { dump(it, "  ") }
        }
        dialogsSeen = dialogs.size
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            println("== toast: " + ShadowToast.getTextOfLatestToast())
            toastsSeen = toasts
        }
        val shadowActivity = shadowOf(a)
        while (true) {
            val asked = shadowActivity.nextStartedActivityForResult ?: break
            forResult[asked.requestCode] = asked.intent
            println("== intent for result (request ${asked.requestCode}): ${asked.intent}")
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in posted.filter { notificationsSeen.add(it) }) println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
        widgets.forEachIndexed { i, id ->
            println("== widget ${i + 1} (" + shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).javaClass.simpleName + "):")
            dump(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), "  ")
        }
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            started += intent
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("== intent: $intent" + (intent.data?.let { " data=$it" } ?: "") + (inner?.let { " of $it" + (it.data?.let { d -> " data=$d" } ?: "") } ?: ""))
        }
    }

    companion object {
        /** The mail server's part: the code of the last mail the backend stand-in logged for email. */
        fun mailedCode(email: String): String? =
            BackendServer.mailLog().toFile().takeIf { it.isFile }?.readLines()
                ?.lastOrNull { it.contains(" to=$email ") }?.substringAfter(" code=")?.trim()
    }

    private fun shownFragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.filter { it.isVisible && it !is DialogFragment }.flatMap { listOf(it) + shownFragments(it.childFragmentManager) }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) {
            val name = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            println(indent + "[edit ${name ?: "?"}] " + (view.text?.toString()?.ifEmpty { null } ?: "(${view.hint ?: ""})"))
        } else if (view is WebView) {
            val page = shadowOf(view).lastLoadDataWithBaseURL
            if (page != null) println(indent + "[web] " + Html.fromHtml(page.data.replace(Regex("(?s)<style.*?</style>"), ""), 0).toString().trim().replace("\n", " "))
            else println(indent + "[web] " + shadowOf(view).lastLoadedUrl)
        } else if (view is ImageView && !view.contentDescription.isNullOrBlank()) {
            println(indent + "[image] " + view.contentDescription)
        } else if (view is TextView && view.text.isNotBlank()) {
            println(indent + (if (view is CompoundButton && view.isChecked) "[x] " else "") + view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
    }
}
