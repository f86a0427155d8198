/*
 * Shows each blocked person as a row with name, avatar and a pair of buttons, only one of which is
 * visible at a time: unblock or block. Tapping a button calls the remote `unblockUser` or
 * `blockUser` helper. The local database writes run on a background thread inside that call's
 * `onStart` callback. The row's buttons swap at once, and the `unblocked` set records the change.
 * The set lives in the adapter rather than in the rows, so `getView` can rebuild the right button
 * state when a recycled row is bound to a person.
 */
package chat.anti.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import chat.anti.callbacks.BaseCallback
import chat.anti.helpers.AntiChatDatabase
import chat.anti.helpers.AppHelper
import chat.anti.helpers.blockUser
import chat.anti.helpers.composeAvatar
import chat.anti.helpers.openProfile
import chat.anti.helpers.runInBackground
import chat.anti.helpers.unblockUser
import chat.anti.lite.R
import chat.anti.model.KeyValue
import chat.anti.model.Person

/**
 * `userList` is read directly by position in `getView`, so the rows follow this exact list.
 */
class BlockedUsersAdapter(context: Activity, private val userList: List<Person>) : ArrayAdapter<Person>(context, R.layout.blocked_user_view, userList) {

    private val activity: Activity = context
    // Emails unblocked from this list; their rows show the block button.
    private val unblocked = HashSet<String?>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // Only newly inflated rows look up their views. Recycled rows reuse the holder stored in
        // the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.blocked_user_view, null)
            viewHolder = ViewHolder()
            viewHolder.usernameView = view.findViewById<View>(R.id.username) as TextView
            viewHolder.avatarView = view.findViewById<View>(R.id.avatar) as ImageView
            viewHolder.unblockButton = view.findViewById<View>(R.id.unblock) as Button
            viewHolder.blockButton = view.findViewById<View>(R.id.block) as Button
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val person = userList[position]
        val userId = person.userId
        // The current user is read on every bind. A null user leaves `myId` null, which makes the
        // unblock button do nothing.
        val currentUser = AppHelper.getCurrentUser(activity)
        val myId = currentUser?.objectId

        viewHolder.usernameView?.text = person.name
        // Visibility is reset on every bind because a recycled row still shows the previous
        // person's button state.
        viewHolder.unblockButton?.visibility = if (userId in unblocked) View.GONE else View.VISIBLE
        viewHolder.blockButton?.visibility = if (userId in unblocked) View.VISIBLE else View.GONE

        val bitmap: Bitmap? = composeAvatar(person.avatarId, null, activity, 0.3f, 0)
        viewHolder.avatarView?.setImageBitmap(bitmap)

        // The listeners are replaced on each bind, so a recycled row's buttons always act on the
        // person at this position.
        viewHolder.unblockButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both ids are needed because the local block and silence records are keyed by
                // owner id and blocked user id.
                if (myId != null && userId != null) {
                    unblockUser(userId, activity, false, object : BaseCallback() {
                        // The local records are deleted only when `unblockUser` invokes `onStart`,
                        // and that work runs off the calling thread.
                        override fun onStart(result: Any) {
                            runInBackground {
                                // Remove block via local DB
                                val db = AntiChatDatabase.getInstance(activity)
                                db.deleteBlock(myId, userId)
                                // `removeSilent` takes `(userId, myId)`, the reverse of
                                // `deleteBlock`'s `(myId, userId)`; keep each order as written.
                                db.removeSilent(userId, myId)
                            }
                        }
                    })

                    // The buttons flip without waiting for the remote call. The set keeps the flip
                    // when the row is rebound later.
                    unblocked.add(userId)
                    viewHolder.unblockButton?.visibility = View.GONE
                    viewHolder.blockButton?.visibility = View.VISIBLE
                }
            }
        })

        viewHolder.blockButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike unblocking, this path checks only `userId`, so `myId` may be null here.
                if (userId != null) {
                    blockUser(userId, activity, false, object : BaseCallback() {
                        override fun onStart(sender: Any?) {
                            runInBackground {
                                val block = KeyValue(myId, userId)
                                val db = AntiChatDatabase.getInstance(activity)
                                db.saveBlock(block)
                                db.addSilent(userId, myId)
                                // After saving the block and silence records, messages already
                                // stored from this sender are censored locally.
                                db.censorMessagesBySender(userId)
                            }
                        }
                    })

                    // The buttons swap back at once, as for unblocking.
                    unblocked.remove(userId)
                    viewHolder.unblockButton?.visibility = View.VISIBLE
                    viewHolder.blockButton?.visibility = View.GONE
                }
            }
        })

        // Tapping either the name or the avatar opens the same profile.
        viewHolder.usernameView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openProfile(person.userId, activity, person.avatarId, true)
            }
        })

        viewHolder.avatarView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openProfile(person.userId, activity, person.avatarId, true)
            }
        })

        return view
    }

    /**
     * Caches the row's views so a recycled row skips the `findViewById` lookups.
     */
    internal class ViewHolder {
        var usernameView: TextView? = null
        var avatarView: ImageView? = null
        var blockButton: Button? = null
        var unblockButton: Button? = null
    }
}
