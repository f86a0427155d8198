/*
 * Holds one serializable conversation. The constructor fixes the ids, creation time, read flags
 * and message count. The mutable properties carry names, flags, avatars and accessories that are
 * set after construction. `copy()` rebuilds an instance from the constructor values plus a chosen
 * subset of those properties. The companion holds four tag strings.
 */
package chat.anti.model

import java.io.Serializable
import java.util.Date

class Conversation(val chatId: String?,
                   val founderId: String?,
                   val guestId: String?,
                   var lastMessage: String?,
                   var guestName: String?,
                   private val readByGuest: Boolean,
                   private val readByFounder: Boolean,
                   val createdAt: Date?,
                   var founderName: String?,
                   val lastActive: Date?,
                   val msgCount: Long) : Serializable {

    // Replaces a missing or empty guest name with "Anonymous" before returning it
    fun guestNameOrAnonymous(): String {
        // The fallback is written into `guestName` itself, so later reads and `toString` also see
        // "Anonymous".
        if (guestName == null || guestName!!.length == 0)
            guestName = "Anonymous"

        return guestName as String
    }

    fun updateGuestName(guestname: String) {
        guestName = guestname
    }

    /**
     * `title` can only be set inside this class. In this file only `copy()` sets it, so a newly
     * constructed conversation keeps null.
     */
    var title: String? = null
        private set
    var guest: String? = null
    var readFlag: Int = 0
    var groupAdmins: List<String>? = null
    var pornFree: Boolean = true
    var privateFlag: Int = 0
    var publicFlag: Int = 0
    var spFounder: Int = 0
    var spGuest: Int = 0
    var founderAvatar: Int = 0
    var guestAvatar: Int = 0
    var favourite: Int = 0
    var acceptRandoms: Int = 1
    var systemDialogue: Int = 0
    var guestAccessories: List<String>? = null
    var founderAccessories: List<String>? = null
    var secret: Boolean = false
    var selected: Boolean = true

    /**
     * Shallow copy: groupAdmins is shared by reference with the source. favourite, systemDialogue,
     * guestAccessories, founderAccessories and secret are not carried over and fall back to their defaults.
     */
    fun copy(): Conversation {
        // The private read flags are reachable only from inside the class, so they are carried
        // over through the constructor here.
        val copy = Conversation(this.chatId, this.founderId, this.guestId, this.lastMessage, this.guestName, this.readByGuest, this.readByFounder, this.createdAt, this.founderName, this.lastActive, this.msgCount)
        copy.title = title
        copy.guest = guest
        copy.readFlag = readFlag
        copy.groupAdmins = groupAdmins
        copy.pornFree = pornFree
        copy.privateFlag = privateFlag
        copy.publicFlag = publicFlag
        copy.spFounder = spFounder
        copy.spGuest = spGuest
        copy.founderAvatar = founderAvatar
        copy.guestAvatar = guestAvatar
        copy.acceptRandoms = acceptRandoms
        // The copy is always marked selected, whatever the source holds.
        copy.selected = true

        return copy
    }

    /**
     * Shows the guest name and at most the first six characters of the last message; for example,
     * "Hello world" becomes "Hello ".
     */
    override fun toString(): String {
        var preview = ""
        if (lastMessage != null) {
            preview = lastMessage!!
            if (preview.length > 6) preview = preview.substring(0, 6)
        }
        // Unlike `guestNameOrAnonymous`, a null `guestName` appears here as the text "null".
        return guestName + " : " + preview
    }

    companion object {

        val favesTag = "faves"
        val allTag = "all"
        val groupsTag = "groups"
        val privatesTag = "privates"
    }
}
