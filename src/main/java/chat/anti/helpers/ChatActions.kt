/*
 * Top-level helpers for the chat screens: number conversion, build-flavor checks, the private
 * "prefs" SharedPreferences file, locale codes for the server, block and ban flows, ban text, and
 * AES encryption of message text and files keyed per dialogue. Block, unblock and ban requests go
 * through ParseCloud.callFunctionInBackground and report back through BaseCallback. The onStart,
 * onFinish and onError slots carry different meanings in each flow, so read each function before
 * wiring a callback. Database work is pushed onto new threads with runInBackground, so a caller
 * cannot assume it has finished when the call returns. Encrypted text carries an eight-character
 * marker prefix that encryptMessage adds and decryptMessage strips, and the file helpers wrap
 * bytes in Base64 so they can use the same text path.
 */
@file:JvmName("ChatActions")

package chat.anti.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.text.ClipboardManager
import android.util.Base64
import android.util.Log
import android.widget.Toast
import chat.anti.activities.ProfileView
import chat.anti.callbacks.BaseCallback
import chat.anti.lite.R
import chat.anti.model.Broadcast
import chat.anti.model.Person
import com.scottyab.aescrypt.AESCrypt
import com.google.gson.JsonObject
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Starts a new thread on every call with no pool, no result and no completion signal; anything the
 * block throws is not caught here.
 */
fun runInBackground(block: () -> Unit) {
    Thread { block() }.start()
}

/**
 * Narrows a boxed number to Int by truncating toward zero, so 2.9 gives 2 and -2.9 gives -2, and a
 * Long outside Int range wraps. Null and any other type, numeric strings included, give 1.
 */
fun toInt(o: Any?): Int {
    return when (o) {
        is Int    -> o
        is Float  -> o.toInt()
        is Double -> o.toInt()
        is Short  -> o.toInt()
        is Long   -> o.toInt()
        else      -> 1
    }
}

/**
 * Same conversion for Float; null and non-numeric values give 1f, and Int or Long values above
 * 2^24 can lose precision when widened.
 */
fun toFloat(o: Any?): Float = when (o) {
    is Float  -> o
    is Double -> o.toFloat()
    is Int    -> o.toFloat()
    is Short  -> o.toFloat()
    is Long   -> o.toFloat()
    else      -> 1f
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * True below API 23, where there are no runtime permission prompts and manifest permissions are
 * granted at install.
 */
fun isBelowMarshmallow(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
}

/**
 * Picked photos are always scaled down to at most 800 pixels before sending.
 */
fun shouldScaleImages(): Boolean {
    return true
}

/**
 * The accessory keys the user wears, as saved on the user ("accesories"); null without a user.
 */
fun getSelectedAccessories(user: ParseUser?, activity: Activity): List<String>? {
    return user?.getList<String>("accesories")
}

fun hasPhoneStatePermission(context: Context): Boolean {
    // checkCallingOrSelfPermission also passes when a process calling in over IPC holds the
    // permission, not only this app.
    return context.checkCallingOrSelfPermission(
        Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED
}

fun describeMediaText(input: String): String {
    // Either tag anywhere in the text replaces the whole text. When both tags appear the photo
    // label wins, because the second check then runs on "New Photo", which has no video tag.
    val out = if (input.contains("[photo]")) "New Photo" else input
    return if (out.contains("[video]")) "New Video" else out
}

fun openProfile(memberId: String?, act: Activity, photo: Int?, isPrivate: Boolean) {
    // A null memberId opens nothing. The private and public extras are always set as an opposite
    // 0/1 pair, and avatar is only added when a photo value is given.
    memberId?.let {
        val intent = Intent(act, ProfileView::class.java)
        intent.putExtra("userId", memberId)
        if (isPrivate) {
            intent.putExtra("private", 1)
            intent.putExtra("public", 0)
        } else {
            intent.putExtra("private", 0)
            intent.putExtra("public", 1)
        }
        photo?.let { intent.putExtra("avatar", photo) }
        // The result returns to the calling activity's onActivityResult under request code 4463.
        act.startActivityForResult(intent, 4463)
    }
}

fun blockUser(userId: String, act: Activity, isPrivate: Boolean, callback: BaseCallback?) {
    // Progress is shown only for private blocks, but hideProgress runs on every path below.
    if (isPrivate) {
        AppHelper.showProgress(act)
    }
    runInBackground {
        // An empty id or the literal "none" skips the cloud call and shows the try-later message
        // instead.
        if (userId.isNotEmpty() && userId != "none") {
            val params = mutableMapOf<String, Any>(
                "blockedId" to userId,
                "v" to AppHelper.getVersionCode(act).toString(),
            )
            // In this build runIfTeen compares two different literals, so the teen flag is never
            // added to the request.
            runIfTeen {
                params["teen"] = true
            }
            params["androidFlavor"] = AppHelper.getFlavor()

            ParseCloud.callFunctionInBackground("BlockPrivate", params,
                    object : FunctionCallback<Any> {
                        // A successful call fires onStart and a failure goes to
                        // AppHelper.handleError. After progress is hidden, onError fires on both
                        // outcomes, so here it marks the end of the request, not an error.
                        override fun done(`object`: Any?, e: ParseException?) {
                            if (e == null) {
                                callback?.onStart("")
                            } else {
                                AppHelper.handleError(e, act)
                            }
                            AppHelper.hideProgress(act)
                            callback?.onError("")
                        }
                    })
        } else {
            AppHelper.hideProgress(act)
            AppHelper.showMessage(act, act.getString(R.string.ERROR_TRY_LATER), 2)
        }
    }
}

fun getBanReasonText(reason: String, context: Context): String {
    // Unknown reason keys are returned unchanged, so a new server reason shows its raw key. The
    // "system" key has an English-only text instead of a string resource.
    return when (reason) {
        "annoying" -> context.getString(R.string.BAN_ANNOYING)
        "underage" -> context.getString(R.string.BAN_UNDERAGE)
        "cp" -> context.getString(R.string.BAN_CP)
        "spam" -> context.getString(R.string.BAN_SPAM)
        "mildly_sexual_content" -> context.getString(R.string.BAN_MILDLY)
        "fraud" -> context.getString(R.string.BAN_FRAUD)
        "personal_data" -> context.getString(R.string.BAN_PERSDATA)
        "genitals" -> context.getString(R.string.BAN_PORN)
        "system" -> "attempt to avoid a ban by creating multiple accounts"
        else -> reason
    }
}

fun isTeen(): Boolean {
    // The flavor is the fixed literal "lite", so isTeen is always false, runIfTeen and runIfDev
    // never run their block, and runIfLite always runs its block.
    return "lite" == "teen"
}

fun runIfTeen(block: () -> Unit) {
    if ("lite" == "teen") {
        block()
    }
}

fun runIfLite(block: () -> Unit) {
    if ("lite" == "lite") {
        block()
    }
}

fun runIfDev(block: () -> Unit) {
    if ("lite" == "dev") {
        block()
    }
}

fun showAlert(title: String?, act: Activity, callback: BaseCallback?) {
    // OK calls onStart(null) and Cancel calls onFinish(null). Closing the dialog any other way,
    // such as with the back key, calls neither.
    val ad = AlertDialog.Builder(act).create()
    title?.let { ad.setTitle(title) }
    ad.setButton(AlertDialog.BUTTON_POSITIVE, act.getString(R.string.OK)) { i, x ->
        callback?.onStart(null)
    }
    ad.setButton(AlertDialog.BUTTON_NEGATIVE, act.getString(R.string.CANCEL)) { i, x ->
        callback?.onFinish(null)
    }
    ad.show()
}

fun Context.readPreferences(block: SharedPreferences.() -> Unit) {
    // Both preference helpers open the same private "prefs" file, so values written through
    // editPreferences are read back through readPreferences.
    val sPref = getSharedPreferences("prefs", Activity.MODE_PRIVATE)
    block.invoke(sPref)
}

fun Context.editPreferences(block: SharedPreferences.Editor.() -> Unit) {
    val sPref = getSharedPreferences("prefs", Activity.MODE_PRIVATE)
    val editor = sPref.edit()
    block.invoke(editor)
    // apply() updates memory at once and writes to disk asynchronously, so a read right after sees
    // the new value.
    editor.apply()
}

fun containsUserMessage(messages: List<Broadcast>, userId: String): Boolean {
    // Scans for a message that has a messageId and whose senderId equals userId, and stops at the
    // first hit.
    var result = false
    for (message in messages) {
        val hasToken = message.messageId != null
        val channel = message.senderId
        if (hasToken && channel != null) {
            if (channel == userId) {
                result = true
                break
            }
        }
    }
    // Any list of more than 40 entries counts as a match whatever its senders, so 41 messages all
    // from others still return true.
    if (messages.size > 40) {
        result = true
    }
    return result
}

fun reorderMessages(messages: List<Broadcast>): List<Broadcast> {

    // The result starts with the final message, followed by each message whose messageId is null,
    // in their original order. Messages that have an id are left out unless one of them is the
    // final message.
    val reorderedMessages = mutableListOf<Broadcast>()

    val restOfList = mutableListOf<Broadcast>()

    for (m in messages) {
        if (m.messageId == null) {
            restOfList.add(m)
        }
    }
    // last() throws NoSuchElementException on an empty list, so callers must pass at least one
    // message.
    val last = messages.last()
    reorderedMessages.add(last)
    reorderedMessages.addAll(restOfList)
    return reorderedMessages
}

fun getLocaleCode(): String {

    // Reduces the default locale to its language part, then remaps some codes. For example,
    // "en_US" gives "en", and Java's legacy Indonesian "in_ID" gives "in" and then "id".
    val loc =  Locale.getDefault()
    val strLoc = loc.toString()
    val country = Locale.getDefault().country
    var lc = stripLocaleRegion(strLoc)
    // A country field equal to "hans" in any case forces "zh_hans", which the mapping below turns
    // into "zh_CN".
    if (country.lowercase(Locale.getDefault()) == "hans") {
        lc = "zh_hans"
    }
    lc = when(lc.lowercase(Locale.getDefault())) {
        "zh_hans" -> "zh_CN"
        "zh_hant" -> "zh"
        "in" -> "id"
        else -> lc
    }
    return lc
}

/**
 * Repeats the mapping in getLocaleCode and adds a "/teen" suffix in teen builds, such as
 * "en/teen", so a change to one mapping must be made in both.
 */
fun getLocaleForServer(): String {

    var loc = Locale.getDefault().toString()
    val country = Locale.getDefault().country
    loc = stripLocaleRegion(loc)
    if (country.lowercase(Locale.getDefault()) == "hans") {
        loc = "zh_hans"
    }
    loc = when(loc.lowercase(Locale.getDefault())) {
        "zh_hans" -> "zh_CN"
        "zh_hant" -> "zh"
        "in" -> "id"
        else -> loc
    }
    runIfTeen {
        loc += "/teen"
    }
    return loc
}

fun stripLocaleRegion(locale: String): String {
    // Keeps the text before the first hyphen, then the text before the first underscore. Both
    // "pt-BR" and "pt_BR" give "pt", and a code with neither separator comes back unchanged.
    var loc = locale
    if (loc.contains("-")) {
        val s = loc.split("-")
        loc = s[0]
    }
    if (loc.contains("_")) {
        val s = loc.split("_")
        loc = s[0]
    }
    return loc
}

fun syncUserData(activity: Activity, callback: BaseCallback?) {
    runInBackground {
        // Without a current user nothing happens.
        val user = AppHelper.getCurrentUser(activity)
        if (user != null) {
            // The newest stored private update time for this user becomes a Date from epoch
            // milliseconds. That same Date goes to loadPrivateHistory and to handlePrivateHistory
            // along with the caller's callback.
            val latest = AntiChatDatabase.getInstance(activity).getLastPrivateUpdate(user.objectId)
            val lastPrivateRead = Date(latest)

            AppHelper.loadPrivateHistory(user.objectId, lastPrivateRead, activity, object : PNCallback<Any> {
                override fun onResponse(messages: Any?, status: PNStatus) {
                    AppHelper.handlePrivateHistory(messages, status, activity, user.objectId, 1, lastPrivateRead, callback)
                }
            })
        }
    }
}

fun splitCommaList(s: String?): MutableList<String> {
    val linked = mutableListOf<String>()
    // Null or empty input gives an empty list. Otherwise split keeps empty pieces and spaces, so
    // "a,,b " gives ["a", "", "b "].
    if (s != null) {
        if (s.isNotEmpty()) {
            linked.addAll(s.split(","))
        }
    }
    return linked
}

fun parseNumericId(text: String) : Int {
    val alphabet = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM"
    var code = ""
    // Each character adds its index in the alphabet as decimal text. A character outside it, a
    // digit included, adds "-1", which becomes "1" once the hyphens are removed.
    for (ch in text) {
        val index = alphabet.indexOf(ch)
        code += index
    }
    var numString = code.replace("-", "")
    var num: Int
    // For codes longer than 10 digits, the first 8 digits and the next 6 are added together. For
    // example, "qwertyuiopas" builds "01234567891011", and 1234567 + 891011 gives 2125578. Empty
    // text, or a 9–10 digit code above Int.MAX_VALUE, makes toInt throw NumberFormatException.
    if (numString.length > 10) {
        numString = numString.take(8)+numString.drop(8).take(6)
        val part1 = numString.take(8)
        val part2 = numString.drop(8)
        num = part1.toInt() + part2.toInt()
    } else {
        num = numString.toInt()
    }
    return num
}

fun Activity.copyToClipboard(s: String?) {
    // Null or empty strings copy nothing and show no message.
    if (s != null) {
        if (s.isNotEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                @Suppress("DEPRECATION")
                val cbm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cbm.text = "text to clip"
            } else {
                val cbm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                // Replaces the primary clip with s as plain text, and the message afterwards
                // echoes the copied value.
                val clip = ClipData.newPlainText("copy from AntiChat", s)
                cbm.setPrimaryClip(clip)
            }
            AppHelper.showMessage(this, "Copied: $s", -1)
        }

    }
}

fun maskBlockedNames(blockedBy: MutableList<String>, messages: MutableList<Broadcast>, activity: Activity, userId: String, dialogueId: String): MutableList<Broadcast>  {

    // Masking is skipped when the local canban list for userId holds dialogueId. That list is only
    // read when there are messages.
    var mask = true
    if (messages.isNotEmpty()) {
        val db = AntiChatDatabase.getInstance(activity)
        val canBan = db.loadCanban(userId)
        if (canBan.contains(dialogueId)) {
            mask = false
        }
    }
    if (mask) {
        for (m in messages) {
            if (blockedBy.contains(m.senderId)) {
                // setText changes the Broadcast objects themselves, so the caller's list holds the
                // masked text; the returned list is that same list.
                m.setText("*****")
            }
        }
    }

    return messages
}

fun applyBlockChange(data: JsonObject, activity: Activity, myid: String) {

    val isBlocked = data.get("blocked")?.asBoolean
    // The other user's id comes from "by", or from "whom" when "by" is absent. Admins ignore these
    // events, and so does any payload missing either field.
    val byUser = data.get("by")?.asString ?: data.get("whom")?.asString

    val db = AntiChatDatabase.getInstance(activity)
    val user = AppHelper.getCurrentUser(activity)
    val isAdmin = user?.getBoolean("isAdmin")

    if (isAdmin != true) {
        if (isBlocked != null && byUser != null) {
            val blocked = mutableListOf<String>()
            blocked.add(byUser)

            if (isBlocked) { // block user locally
                // Blocking stores the id as blocking this user, censors that sender's stored
                // messages, then refreshes with an empty dialogue id, all off the main thread.
                runInBackground {
                    db.saveBlockedBy(blocked, myid)
                    db.censorMessagesBySender(byUser)
                    AppHelper.refreshChat("", activity, false)
                }

            } else { // unblock user locally
                runInBackground {
                    db.removeBlockedBy(byUser, myid)
                    AppHelper.refreshChat("", activity, false)
                }
            }
        }
    }
}

fun getBlockedByList(user: ParseUser?, context: Context): MutableList<String> {
    // The local database list takes precedence. The user's "blockedBy" field is used only when
    // that list is empty and is not written back locally here. A null user gives an empty list.
    val db = AntiChatDatabase.getInstance(context)
    var blocked : MutableList<String> = mutableListOf<String>()
    if (user != null) {
        blocked = db.loadBlockedBy(user.objectId)
        if (blocked.isEmpty()) {
            val blockedServer = user.getList<String>("blockedBy")
            if (blockedServer != null) {
                blocked = blockedServer
            }
        }
    }
    return blocked
}

fun unblockUser(userId: String, activity: Activity, isPrivate: Boolean, callback: BaseCallback?) {
    // Unlike blockUser, this sends the request from the calling thread, with no id check and no
    // onError call. onStart signals success.
    val params = mutableMapOf<String, Any>(
        "blockedId" to userId,
        "v" to AppHelper.getVersionCode(activity).toString(),
    )
    runIfTeen {
        params["teen"] = true
    }
    params["androidFlavor"] = AppHelper.getFlavor()
    if (isPrivate) {
        AppHelper.showProgress(activity)
    }
    ParseCloud.callFunctionInBackground("UnblockPrivate", params, object : FunctionCallback<Any> {
        override fun done(`object`: Any?, e: ParseException?) {
            if (e == null) {
                callback?.onStart("")
            } else {
                AppHelper.handleError(e, activity)
            }
            AppHelper.hideProgress(activity)
        }
    })
}

fun checkCanIBan(dialogueId: String, activity: Activity, callback: BaseCallback?) {
    val params = mutableMapOf<String, Any>(
        "dialogueId" to dialogueId,
        "v" to AppHelper.getVersionCode(activity).toString(),
    )
    runIfTeen {
        params["teen"] = true
    }
    params["androidFlavor"] = AppHelper.getFlavor()

    // onStart means the server allows banning in this dialogue and onFinish means it does not. On
    // an error, or a result that is not a HashMap, neither callback fires.
    ParseCloud.callFunctionInBackground("canIBan", params, object: FunctionCallback<Any> {
        override fun done(`object`: Any?, e: ParseException?) {
            if (e == null && `object` is HashMap<*, *>) {
                val hm = `object` as HashMap<String, *>
                // The result map must hold a Boolean under "canIBan" for this cast to succeed.
                val canban = hm["canIBan"] as Boolean
                if (canban) {
                    callback?.onStart("")
                } else {
                    callback?.onFinish("")
                }
            }
        }
    })
}

fun getWhereCanIBan(userId: String, act: Activity): MutableList<String> {
    // Reads only the local canban list and never asks the server.
    val db = AntiChatDatabase.getInstance(act)
    return db.loadCanban(userId)
}

fun removeDialogueBlock(dialogueId: String, userId: String, act: Activity) {
    // Adds a canban entry for this dialogue and user on a background thread, which later makes
    // maskBlockedNames leave that dialogue's messages unmasked.
    runInBackground {
        val db = AntiChatDatabase.getInstance(act)
        db.addCanbanEntry(dialogueId, userId)
    }
}

fun banUser(duration: String?, blockedId: String?, dialogId: String?, messageId: String?, message: String?, act: Activity, callback: BaseCallback?) {
    // If any of the five text arguments is null, nothing is sent and no callback fires. The
    // duration value is sent under the "reason" key.
    if (duration != null) {
        if (blockedId != null) {
            if (dialogId != null) {
                if (messageId != null) {
                    if (message != null) {
                        val params = mutableMapOf<String, Any>(
                            "blockedId" to blockedId,
                            "dialogueId" to dialogId,
                            "messageId" to messageId,
                            "lastmessage" to message,
                            "v" to AppHelper.getVersionCode(act).toString(),
                            "reason" to duration,
                        )
                        // onError fires before the request is sent, so here it marks the start of
                        // the request. onStart later receives the server result and onFinish
                        // reports a failure.
                        callback?.onError("")
                        AppHelper.showProgress(act)
                        runIfTeen {
                            params["teen"] = true
                        }
                        params["androidFlavor"] = AppHelper.getFlavor()

                        ParseCloud.callFunctionInBackground("BanUser", params, object: FunctionCallback<Any> {
                            override fun done(o: Any?, e: ParseException?) {
                                AppHelper.hideProgress(act)
                                if (e == null) {
                                    callback?.onStart(o)
                                } else {
                                    AppHelper.handleError(e, act)
                                    callback?.onFinish("")
                                }
                            }
                        })
                    }
                }
            }
        }
    }
}

/**
 * Reads ban fields from a ParseObject or a HashMap, where only the map can carry "blocked".
 * Returns the remaining-time text paired with the reason, and null input gives two empty strings.
 */
@Suppress("UNCHECKED_CAST")
fun describeBan(o: Any?) : Pair<String, String> {

    var blockedUser = ""
    var endsAt = Date()
    var today = Date()
    var adminName = ""
    var reason = ""
    var blocked = true
    var until = ""

    if (o != null) {
        if (o is ParseObject) {

            if (o.has("user")) {
                blockedUser = o.getString("user")
            }
            if (o.has("endsAt")) {
                endsAt = o.getDate("endsAt")
            }
            if (o.has("adminName")) {
                adminName = o.getString("adminName")
            }
            if (o.has("reason")) {
                reason = o.getString("reason")
            }
        }

        if (o is HashMap<*, *>) {

            if (o.containsKey("user")) {
                blockedUser = o["user"].toString()
            }
            if (o.containsKey("endsAt")) {
                endsAt = o["endsAt"] as Date
            }
            if (o.containsKey("adminName")) {
                adminName = o["adminName"].toString()
            }
            if (o.containsKey("blocked")) {
                blocked = o["blocked"] as Boolean
            }
            if (o.containsKey("reason")) {
                reason = o["reason"].toString()
            }
        }
        // Whole days and the leftover whole hours come from truncating division. With 2 days, 5
        // hours and 30 minutes left the text is "2 days, 5 hours", and with 40 minutes left it is
        // "less than an hour".
        val diff: Long = endsAt.time - today.time

        val _days: Long = diff / (24 * 60 * 60 * 1000)
        var days = ""
        if (_days > 0) {
            days = "$_days days"
        }
        val _hours = (diff - (_days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        var hours = ""
        var br = ""
        if (_hours > 0) {
            if (days.isNotEmpty()) {
                br = ", "
            }
            hours = "$_hours hours"
        }
        until = "$days$br$hours"

        // An unblocked entry yields an empty time text, but the reason is still returned.
        if (!blocked) {
            until = ""
        }
        if (blocked) {
            until += if (_hours == 0.toLong()  && _days == 0.toLong()) { "less than an hour"} else { "" }
        }
    }
    return Pair(until, reason.toString())
}

fun formatBanMessage(dialogueId: String, data: Any?, act: Activity): String {

    if (data != null) {
        var channel = ""
        var endsAt = Date()
        var admin = ""
        var blocked = true
        var until: String?= ""
        var prefix = ""

        if (data is ParseObject) {
            if (data.has("user")) {
                channel = data.getString("user")
            }
            if (data.has("endsAt")) {
                endsAt = data.getDate("endsAt")
            }
            if (data.has("adminName")) {
                admin = data.getString("adminName")
            }
        }

        if (data is HashMap<*, *>) {
            if (data.containsKey("user")) {
                channel = data["user"].toString()
            }
            if (data.containsKey("endsAt")) {
                endsAt = data["endsAt"] as Date
            }
            if (data.containsKey("adminName")) {
                admin = data["adminName"].toString()
            }
            if (data.containsKey("blocked")) {
                blocked = data["blocked"] as Boolean
            }
        }

        // Null data, or a map whose "blocked" is false, gives an empty string.
        if (!blocked) {
            return ""
        }

        val what: String
        // The scope text compares the ban's user field with the open dialogue. The check for "all"
        // runs last, so it overrides both.
        if (channel != dialogueId) {
            prefix = " ${act.getString(R.string.BANNED_IN_A_CHAT)}"
        } else {
            prefix = " ${act.getString(R.string.BANNED_IN_CURRENT)}"
        }
        if (channel == "all") {
            prefix = " ${act.getString(R.string.BANNED_IN_ALL)}"
        }

        val dateParts = AppHelper.getDateParts(endsAt)

        val weekday = dateParts.weekday
        val hours = dateParts.hours
        val minutes = dateParts.minutes
        val day = dateParts.day
        val year = dateParts.year
        val month = dateParts.month

        // Builds text of the form " weekday, hours:minutes, day month year" from
        // AppHelper.getDateParts, placed after the scope text.
        until = " $weekday, $hours:$minutes, $day $month $year"
        what = prefix + until

        val user = AppHelper.getCurrentUser(act)
        var isAdmin : Boolean = false
        if (user != null) {
            isAdmin = user.getBoolean("isAdmin")
        }
        // The admin's name is appended only when the ban names an admin and the current user has
        // isAdmin set.
        return if (admin.isNotEmpty() && isAdmin) {
            "$what (c) $admin"
        } else what

    } else {
        return ""
    }
}

/*************************************************
 * Encryption Functionality
 */

fun decryptMessage(message: String, dialogue: String, isPerformanceTest: Boolean) : String {

    val timer1 = Date().time
    // The key comes from AppHelper.getDialogueKey, so encrypting and decrypting must use the same
    // dialogue id.
    val pubnubKey = AppHelper.getDialogueKey(dialogue)
    var input = message

    // The eight-character marker is optional here, and input without it is decrypted as it stands.
    if (input.startsWith("[sEcr3T]")) {
        input = input.substring(8, input.length)
    }
    var result = ""

    // On any decryption failure the stack trace is printed and an empty string is returned, never
    // the input text.
    try {
        result = AESCrypt.decrypt(pubnubKey, input)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    val timer2 = Date().time
    val interval = timer2 - timer1
    if (isPerformanceTest) {
        log("text decrypt done in: $interval", "encryption_performance")
    }
    return result
}

fun encryptMessage(message: String, dialogue: String) : String {
    val timer1 = Date().time
    val pubnubKey = AppHelper.getDialogueKey(dialogue)
    var result = ""
    // Exceptions are printed and leave result empty before the marker is added.
    try {
        result = AESCrypt.encrypt(pubnubKey, message)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // The marker lets decryptIfEncrypted recognize this output. Timing is logged on every call,
    // unlike decryption.
    result = "[sEcr3T]$result"
    val timer2 = Date().time
    val interval = timer2-timer1
    log("text encrypt done in: $interval", "encryption_performance")
    return result
}

/**
 * Decrypts only marked text when a dialogue id is known. Other text passes through unchanged, and
 * null becomes an empty string. Java callers also get a two-argument form with timing logs off.
 */
@JvmOverloads
fun decryptIfEncrypted(text: String?, dialogId: String?, isPerformanceTest: Boolean = false): String {
    var result = text
    if (text != null) {
        if (text.startsWith("[sEcr3T]") && dialogId != null) {
            result = decryptMessage(text, dialogId, isPerformanceTest)
        }
    }
    return result ?: ""
}

fun encryptFile(key: String, content: ByteArray): ByteArray {
    val timer1 = Date().time
    // Base64.DEFAULT inserts line breaks, which Base64.decode in decryptFile accepts. The key
    // argument is passed on as the dialogue id.
    val base64 = Base64.encodeToString(content, Base64.DEFAULT)
    val encrypted = encryptMessage(base64, key)
    val bytes = encrypted.toByteArray(charset = Charsets.UTF_8)
    val timer2 = Date().time
    val interval = timer2-timer1
    log("file encrypt done in: $interval", "encryption_performance")
    return bytes
}

/**
 * Expects exactly what encryptFile produced, as UTF-8 text carrying the marker, decrypted with the
 * same key. A decryption failure gives an empty string, which decodes to an empty array.
 */
@JvmOverloads
fun decryptFile(key: String, data: ByteArray, isPerformanceTest: Boolean = true): ByteArray {
    val timer1 = Date().time
    val encoded = data.toString(charset = Charsets.UTF_8)
    // Timing for the inner text step is switched off, so only the file-level timing below can be
    // logged.
    val decrypted = decryptMessage(encoded, key, false)
    val bytes = Base64.decode(decrypted, Base64.DEFAULT)
    val timer2 = Date().time
    val interval = timer2 - timer1
    if (isPerformanceTest) {
        log("file decrypt done in: $interval", "encryption_performance")
    }
    return bytes
}

/**
 * Stores a like from the payload's message, dialogue and liker fields, then refreshes that
 * dialogue, all on a background thread. A missing field leaves get returning null, so asString
 * throws, the catch prints the error and nothing is saved.
 */
@Suppress("UNCHECKED_CAST")
fun handleLikeNotification(data: JsonObject, context: Context) {

    runInBackground {
        try {
            val message = data.get("message").asString
            val dialogue = data.get("dialogue").asString
            val liker = data.get("liker").asString
            val db = AntiChatDatabase.getInstance(context)
            db.addLike(message, dialogue, liker)
            AppHelper.refreshChat(dialogue, context, true)
        } catch (e: Error) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

fun deleteChat(data: JsonObject, activity: Activity, userId: String) {
    runInBackground {
        try {
            // The dialogue to delete is read from the "deleteChat" field and removed for userId
            // before any UI work.
            val dialogue = data.get("deleteChat").asString
            val db = AntiChatDatabase.getInstance(activity)
            db.deleteDialogue(dialogue, userId)
            // The deleted chat's own screen closes if it is open (it hears CONV_UPDATE); the
            // screen that heard the event, such as the main screen, stays.
            activity.runOnUiThread {
                AppHelper.hideProgress(activity)
                try {
                    // The broadcast is sent only when AppHelper reports an open private chat whose
                    // active dialogue is the deleted one.
                    if (AppHelper.privateChatOpen && dialogue == AppHelper.activeDialogueId) {
                        activity.sendBroadcast(Intent("chat.anti.CONV_UPDATE").putExtra("dialogueId", dialogue).putExtra("deleted", true))
                    }
                } catch (e: Error) {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e: Error) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Bubble sort on a copy, ordering by karma from highest to lowest. Equal values keep their order,
 * and the input list is not modified. Lists of size 0 or 1 make the loop range empty.
 */
fun sortUsersByScore(users: MutableList<Person>) : MutableList<Person> {

    val array: MutableList<Person> = mutableListOf()
    array.addAll(users)
    val len = array.size
    // Example with karma [1, 3, 2]: pass 0 swaps to [3, 1, 2] and then [3, 2, 1], and pass 1 finds
    // nothing to swap. Each pass moves the lowest remaining karma to the end.
    for(i in 0..(len - 2)) {
            for(j in 0..(len - i - 2)) {
                val curr = array[j]
                val next = array[(j + 1)]
                if (curr.karma < next.karma) {
                    array[j] = next
                    array[(j + 1)] = curr
                }
            }
    }
    return array
}

/**
 * Logs at info level with a newline before and after the message. Java callers also get a
 * one-argument form that uses the default tag.
 */
@JvmOverloads
fun log(msg: String, tag: String = "antichat_custom") {
    Log.i(tag, "\n $msg \n")
}

fun parseQuotedList(s: String?): MutableList<String> {
    val linked = mutableListOf<String>()
    if (s != null) {
        var list: String = s
        // Every double quote is removed before splitting on commas, so "\"a\",\"b\"" gives [a, b].
        // Unlike splitCommaList, an empty string gives one empty entry, while null gives an empty
        // list.
        list = list.replace("\"", "")
        linked.addAll(list.split(","))
    }
    return linked
}

fun joinWithComma(array: MutableList<String>): String {
    var res = ""

    // A comma goes before each item only once res is non-empty. There is no trailing comma, an
    // empty list gives "", and ["", "b"] gives "b".
    for (item in array) {
        if (res.isNotEmpty()) {
            res += ","
        }
        res += item
    }
    return res
}
