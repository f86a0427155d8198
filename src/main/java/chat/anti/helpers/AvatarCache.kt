/*
 * Top-level functions here are exposed to Java callers as static methods of a class named
 * AvatarCache; they share the bitmaps map and the config stored on SessionCache.instance.
 */
@file:JvmName("AvatarCache")

package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import chat.anti.model.Accessory
import org.json.JSONObject

/**
 * ensureCache runs first so that bitmaps is non-null, and the clear then empties the shared map in
 * place.
 */
fun clearCache() {
    ensureCache()
    SessionCache.instance.bitmaps?.clear()
}

fun getAvatar(name: String): Bitmap? {
    ensureCache()
    // Sums rowBytes times height for each cached bitmap; a 128x128 ARGB_8888 bitmap has 512 row
    // bytes, so it adds 65536 bytes, logged as 0.065536 after dividing by one million.
    var size = 0L
    SessionCache.instance.bitmaps?.iterator()?.forEach {
        size += (it.value.rowBytes * it.value.height)
    }
    log("avatar cache size: "+(size.toFloat()/1000000))
    return SessionCache.instance.bitmaps?.get(name)
}

/**
 * Returns true only for a non-null, non-empty url whose lowercased form is already a key in the
 * shared map; null or empty input returns false without a lookup.
 */
fun containsAvatar(url: String?): Boolean {

    ensureCache()
    url?.let {
        if (it.isNotEmpty()) {

            SessionCache.instance?.bitmaps?.let {
                if (it.containsKey(url.lowercase())) {
                    return true
                }
            }
        }
    }
    return false
}

fun putAvatar(name: String, avatar: Bitmap) {

    ensureCache()
}

/**
 * Creates the shared map on first use; every accessor here calls this before touching bitmaps.
 */
fun ensureCache() {

    if (SessionCache.instance.bitmaps == null) {
        SessionCache.instance.bitmaps = mutableMapOf()
    }
}

/**
 * Builds a cache key from the avatar id, the accessory keys and adjustBusdy, and returns the
 * cached bitmap when that key is present; otherwise it renders a new bitmap and passes a non-null
 * result to putAvatar.
 */
fun composeAvatar(
    avatarId: Int,
    key: MutableList<String>?,
    activity: Context,
    adjustBusdy: Float,
    sizeQuality: Int,
    accsInput: MutableList<Accessory>? = null
): Bitmap? {
    // Copies key so the caller's list is never modified; when key is null or empty, the keys are
    // derived from accsInput instead.
    var keyX = mutableListOf<String>()
    key?.let {
        it.forEach { keyX.add(it) }
    }
    if(keyX.isEmpty()||key==null) {
        keyX =accessoryKeys(accsInput)
    }
    var avatarKey: String = buildCacheKey(avatarId, keyX, adjustBusdy)
    val accs = AppHelper.parseAccessoryKeys(keyX)
    // Accessories parsed from the keys take precedence; accsInput is used directly only when no
    // key was found at all.
    val accss = if (keyX.isEmpty() && accsInput != null) accsInput else accs

    return if (containsAvatar(avatarKey)) {
        getAvatar(avatarKey)
    } else {

        val newBitmap = renderAvatar(
            avatarId,
            accss,
            activity,
            adjustBusdy,
            sizeQuality
        )

        if (newBitmap != null) {
            putAvatar(avatarKey, newBitmap)
        }
        newBitmap
    }

}


/**
 * Joins the id, all keys with no separator between them, and adjustBusdy; id 5 with ["h3","e2"]
 * and 1.0 gives "5_h3e2_1.0", and no keys gives "5_noaccs_1.0".
 */
fun buildCacheKey(avatarId: Int, keys: MutableList<String>?, adjustBusdy: Float): String {
    var avatarKey = "$avatarId" + "_"
    if (keys != null && keys.isNotEmpty()) {
        for (key in keys) {
            avatarKey += "$key"
        }
    } else {
        avatarKey += "noaccs"
    }
    avatarKey += "_$adjustBusdy"
    return avatarKey
}


/**
 * Loads the base avatar at the chosen quality and, when accs is given, draws each accessory at the
 * position listed for this avatar in the accessories config, shrinking and moving the avatar first
 * so that the accessories stay inside the square.
 */
private fun renderAvatar(
    avatarId: Int, accs: MutableList<Accessory>?, context: Context,
    adjustBusdy: Float, qualityIndex: Int
): Bitmap? {
    //qualityIndex: 3 = high, 2 = med 1 = low

    var qualityIndexSuffix = ""
    var qualityIndexPrefix = ""
    // The asset name is prefix, underscore, id and suffix: id 12 at quality 3 gives "hd/_12x3", at
    // quality 2 "hd/_12x2", and any other value gives "_12".
    when (qualityIndex) {
        3 -> {
            qualityIndexSuffix = "x3"
            qualityIndexPrefix = "hd/"
        }
        2 -> {
            qualityIndexSuffix = "x2"
            qualityIndexPrefix = "hd/"
        }
    }
    // Either block, when its lambda runs, drops back to the plain asset name.
    runIfLite {
        qualityIndexSuffix = ""
        qualityIndexPrefix = ""
    }
    runIfDev {
        qualityIndexSuffix = ""
        qualityIndexPrefix = ""
    }
    val avatar: String? = qualityIndexPrefix + "_" + avatarId.toString() + qualityIndexSuffix

    var newBitmap: Bitmap? = null
    if (accs != null) {
        // The first value of the returned pair is used as the side length of the square output.
        val dimensionAvatar = BitmapLoader.getAvatarSize(avatar, context, adjustBusdy)

        val accessoriesJson: JSONObject? = loadAccessoriesConfig(context)
        dimensionAvatar?.let {
            var scale: Float = 1.0f
            var finalSize = it.first
            // Config placements are measured on a 128-pixel avatar, so a 384-pixel avatar gives
            // scale 3; only a zero size yields 0, which falls back to 1.
            scale = finalSize.toFloat() / 128
            if (scale == 0f) {
                scale = 1.toFloat()
            }
            val accesoriesMutable = AppHelper.toMutableAccessories(accs)

            // A ratio of exactly 1 means that no accessory overflows, so the avatar is loaded as
            // is, with no canvas.
            val avWalk = computeAccessoryLayout(avatarId, accesoriesMutable, finalSize, accessoriesJson)
            var adjustImageRatio = avWalk.first
            var adjustImageSide = avWalk.second
            // The shrink ratio is multiplied by the caller's adjustBusdy, and the product is
            // passed to the loader as the load factor.
            var adjustImageRadio_x = adjustImageRatio * adjustBusdy
            // offset of the shrunk avatar inside the canvas, applied to every accessory
            var rPlus = 0f
            var rPlusLeft = 0f


            if (adjustImageRatio == 1f) {
                newBitmap = BitmapLoader.loadAvatarBitmap(avatar, context, adjustImageRadio_x)

            }else {
                // The canvas stays at full size while the avatar drawn into it is loaded smaller,
                // which leaves room for overflowing accessories.
                newBitmap = Bitmap.createBitmap(
                    finalSize,
                    finalSize,
                    Bitmap.Config.ARGB_8888
                )

                val cvContainer = Canvas(newBitmap!!)

                val bitmap = BitmapLoader.loadAvatarBitmap(avatar, context, adjustImageRadio_x)
                bitmap?.let {

                    // Centres the shrunk bitmap; integer division rounds an odd difference down.
                    val startXContainer =  (finalSize / 2 - bitmap.width / 2).toFloat()
                    val startYContainer = (finalSize / 2 - bitmap.height / 2).toFloat()


                    // "up" pulls the avatar to the top edge and "down" pushes it to the bottom
                    // edge; any other side keeps it centred.
                    val shiftY = when (adjustImageSide) {
                        "up" -> -startYContainer
                        "down" -> startYContainer
                        "left" -> {
                            TODO()
                        }
                        "right" -> {
                            TODO()
                        }
                        else -> 0f
                    }
                    cvContainer.drawBitmap(
                        it,
                        startXContainer,
                        startYContainer + shiftY, null
                    )
                    // With finalSize 384 and a 336-pixel bitmap, plusY is 48, rPlusLeft is 24 and,
                    // for "down", rPlus is 24 plus 24 = 48; finalSize then becomes 336 so that
                    // accessories are scaled to the shrunk avatar.
                    val plusY = finalSize - bitmap.height
                    rPlusLeft = (plusY / 2).toFloat()
                    rPlus = shiftY + plusY / 2
                    finalSize = bitmap.height
                }
                // Without a base bitmap, the empty canvas is discarded and nothing is drawn.
                if (bitmap == null) {
                    newBitmap = null
                }
            }
            if(newBitmap!=null){
                if (AppHelper.useFileRecycle) {
                    newBitmap = BitmapLoader.recycleViaFile(
                        newBitmap,
                        context
                    )
                } else {
                    // A Canvas on Android needs a mutable bitmap, so the result is copied as
                    // mutable; if the copy throws, the earlier bitmap is kept and a toast is
                    // shown.
                    try {
                        newBitmap = newBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                    }catch (error: Exception){
                        context.showToast("if you see this error a lot, please go to settings/storate and allow access to write storage")
                    }

                }
            }

            newBitmap?.let {

                val cvContainer2 = Canvas(it)

                // Recomputed because finalSize may have shrunk; 336 gives a scale of 2.625.
                scale = finalSize.toFloat() / 128
                if (scale == 0f) {
                    scale = 1.toFloat()
                }

                for (acc in accesoriesMutable) {

                    // No accessory is drawn when its id is "0" or when the avatar id is 0.
                    if (acc.id != "0"&& avatarId !=0) {
                        try{
                            val strAcc = slotKeyPair(acc)
                            if (strAcc != null) {
                                // The pair's second value is the full name, such as "acc_hat_3",
                                // used to load the image; its first value, such as "h3", keys this
                                // avatar's placement entry.
                                val accessory: Bitmap? = BitmapLoader.loadRawBitmap(strAcc.second, context, 1f)


                                if (accessoriesJson != null && accessory != null) {
                                    // JSONObject.get throws when the "a" plus id entry or the
                                    // accessory key is missing; the outer catch logs the error and
                                    // skips only that accessory.
                                    val avatar: JSONObject? =
                                        accessoriesJson["a$avatarId"] as JSONObject

                                    val accplacer: JSONObject? = avatar?.get(strAcc.first) as JSONObject


                                    // x, y, w and h are in 128-pixel units; w 40 at scale 3 gives
                                    // a 120-pixel-wide accessory, which is offset by the avatar's
                                    // shift from the layout step.
                                    val startX = toFloat(accplacer?.get("x")) * scale
                                    val startY = toFloat(accplacer?.get("y")) * scale
                                    val startW = toInt(accplacer?.get("w"))

                                    val startH = toInt(accplacer?.get("h"))

                                    val startWW = startW * scale
                                    val startHH = startH * scale

                                    // Sizes are truncated to whole pixels; a zero size makes
                                    // createScaledBitmap throw, and the outer catch absorbs it.
                                    val accBitmap = Bitmap.createScaledBitmap(
                                        accessory,
                                        startWW.toInt(),
                                        startHH.toInt(),
                                        false
                                    )


                                    try {
                                        cvContainer2.drawBitmap(accBitmap, startX +rPlusLeft , startY +rPlus, null)
                                    }catch (e: Error) {
                                        e.printStackTrace()
                                    }catch (e: Throwable) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }catch (e: Error) {
                            e.printStackTrace()
                        }catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }

            }

        }
    } else {

        // Without an accessory list, the avatar is loaded directly with adjustBusdy and no canvas
        // work.
        newBitmap = BitmapLoader.loadAvatarBitmap(avatar, context, adjustBusdy)
    }

    return newBitmap
}

// Returns the ratio by which the avatar has to shrink, and the side it moves to, so that all accessories fit
fun computeAccessoryLayout(avatarId: Int, accesories: MutableList<Accessory>, finalSize: Int, accessoriesJson: JSONObject?): Pair<Float, String> {
    // Scans the scaled top and bottom of every placed accessory; yPlus keeps the lowest top below
    // zero and yPlusBottom the largest bottom, and both start at 0.
    var adjustBusdy: Float = 1f
    val avWalk = if (accessoriesJson != null) {
        var yPlus = 0.toFloat()
        var yPlusBottom = 0.toFloat()
        var scale = finalSize.toFloat() / 128
        if (scale == 0f) {
            scale = 1.toFloat()
        }

        // A missing avatar entry makes the cast or the get throw; the catch keeps the extents
        // found so far and goes on to the decision below.
        try {
            accesories.forEach { acc ->
                if (acc.id != "0"&& avatarId !=0) {
                    val strAcc = slotKeyPair(acc)
                    if (strAcc != null) {
                        val avatar: JSONObject? =
                            accessoriesJson["a$avatarId"] as JSONObject
                        // An accessory without a placement entry is passed over, as when it is drawn.
                        val accplacer: JSONObject? = avatar?.optJSONObject(strAcc.first) ?: return@forEach
                        val startH = (toInt(accplacer?.get("h")) * scale).toInt()
                        val startY = toFloat(accplacer?.get("y")) * scale
                        val startBottom = startH + startY

                        if (startY < yPlus) yPlus = startY
                        if (startBottom > yPlusBottom) yPlusBottom = startBottom
                    }
                }
            }
        }catch (e: Error){
            e.printStackTrace()
        }catch (e: Throwable){
            e.printStackTrace()
        }


        // When both edges overflow, the avatar shrinks around its centre until the larger overflow
        // fits; otherwise it moves away from the one edge that overflows.
        if (yPlus < 0 && yPlusBottom > finalSize) {

            // With finalSize 384, top -30 and bottom 414, the ratio is 384 / (384 + 60), about
            // 0.865; a top of -48 alone gives 336 / 384 = 0.875 and "down"; a bottom of 480 alone
            // gives 384 / 480 = 0.8 and "up".
            adjustBusdy = finalSize / (finalSize + 2 * Math.max(-yPlus, yPlusBottom - finalSize))
            Pair(adjustBusdy, "")

        } else if (yPlus < 0) {

            adjustBusdy = ((finalSize + yPlus) / finalSize);
            Pair(adjustBusdy, "down")

        } else if (yPlusBottom > finalSize) {

            adjustBusdy = (finalSize / yPlusBottom);
            Pair(adjustBusdy, "up")
        } else {
            Pair(adjustBusdy, "")
        }
    } else
        Pair(adjustBusdy, "")

    return avWalk
}

/**
 * When config is not yet cached, this call returns null and hands the asset read to
 * runInBackground; once config is set, calls return the cached object.
 */
fun loadAccessoriesConfig(c: Context): JSONObject? {
    var accessoriesJson: JSONObject? = null
    if (SessionCache.instance.config == null) {
        runInBackground {
            SessionCache.instance.config =
                AppHelper.readJsonAsset("accessories", c)
        }
    } else
        accessoriesJson = SessionCache.instance.config

    return accessoriesJson
}

/**
 * Returns the short key and the full accessory name: slot "acc_hat" with id "3" gives ("h3",
 * "acc_hat_3"), and an unknown slot such as "acc_x" gives ("acc_x3", "acc_x_3").
 */
fun slotKeyPair(acc: Accessory?): Pair<String, String>? {
    return if (acc != null) {
        val first = acc.slot + "_" + acc.id

        var corrSlot = acc.slot
        acc.slot?.let {
            corrSlot = when (it) {
                "acc_hat" -> "h"
                "acc_mouth" -> "c"
                "acc_eyes" -> "e"
                else -> acc.slot
            }
        }

        val second = corrSlot + acc.id
        return Pair(second, first)

    } else {
        null
    }
}

/**
 * For known slots, produces the same short keys as the first value of slotKeyPair, so hat 3 and
 * eyes 2 give ["h3","e2"]; an unknown slot contributes just its id, and null input gives an empty
 * list.
 */
fun accessoryKeys(accsDetected: MutableList<Accessory>?): MutableList<String> {
    var accs = mutableListOf<String>()


    accsDetected?.let {
        accs = it.map {
            when (it.slot) {
                "acc_hat" -> {
                    "h"
                }
                "acc_mouth" -> {
                    "c"
                }
                "acc_eyes" -> {
                    "e"
                }
                else -> ""
            } + it.id

        }.toMutableList()
    }

    return accs
}
