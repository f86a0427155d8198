package chat.anti.model

import java.io.Serializable
import java.util.Date

class Conversation(val chatId: String?,
                   val roomName: String?,
                   val ownerName: String?,
                   var lastMessage: String?,
                   var guestName: String?,
                   private val pinned: Boolean,
                   private val locked: Boolean,
                   val createdAt: Date?,
                   var lastPreview: String?,
                   val lastActive: Date?,
                   val timestamp: Long) : Serializable {

    // Replaces a missing or empty guest name with "Anonymous" before returning it
    fun guestNameOrAnonymous(): String {
        // Mutates the stored field, so later toString and copy calls see "Anonymous" too.
        if (guestName == null || guestName!!.length == 0)
            guestName = "Anonymous"

        return guestName as String
    }

    fun updateGuestName(guestname: String) {
        guestName = guestname
    }

    /**
     * Only this class can set the title; copy relies on that access.
     */
    var title: String? = null
        private set
    var subtitle: String? = null
    var unread: Int = 0
    var tags: List<String>? = null
    var visible: Boolean = true
    var messageCount: Int = 0
    var memberCount: Int = 0
    var onlineCount: Int = 0
    var guestCount: Int = 0
    var pendingCount: Int = 0
    var reportCount: Int = 0
    var maxMembers: Int = 0
    var priority: Int = 1
    var sortOrder: Int = 0
    var blockedUsers: List<String>? = null
    var moderators: List<String>? = null
    var muted: Boolean = false
    var active: Boolean = true

    /**
     * Shallow copy: tags is shared by reference with the source. maxMembers, sortOrder,
     * blockedUsers, moderators and muted are not carried over and fall back to their defaults.
     */
    fun copy(): Conversation {
        val copy = Conversation(this.chatId, this.roomName, this.ownerName, this.lastMessage, this.guestName, this.pinned, this.locked, this.createdAt, this.lastPreview, this.lastActive, this.timestamp)
        copy.title = title
        copy.subtitle = subtitle
        copy.unread = unread
        copy.tags = tags
        copy.visible = visible
        copy.messageCount = messageCount
        copy.memberCount = memberCount
        copy.onlineCount = onlineCount
        copy.guestCount = guestCount
        copy.pendingCount = pendingCount
        copy.reportCount = reportCount
        copy.priority = priority
        // The copy is always marked active, whatever the source holds.
        copy.active = true

        return copy
    }

    override fun toString(): String {
        var preview = ""
        if (lastMessage != null) {
            preview = lastMessage!!
            // Keeps at most 6 characters, so "Hello there" becomes "Hello ".
            if (preview.length > 6) preview = preview.substring(0, 6)
        }
        // A null guestName shows as "null" here unless guestNameOrAnonymous ran first.
        return guestName + " : " + preview
    }

    companion object {

        /**
         * Tag keys that sort conversations into favourites, all, groups and private chats.
         */
        val favesTag = "faves"
        val allTag = "all"
        val groupsTag = "groups"
        val privatesTag = "privates"
    }
}
