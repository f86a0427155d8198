/*
 * Fetches the current blocked-user list from the Parse cloud function "getBlockedUsers" and shows
 * it in the screen's list view through a BlockedUsersAdapter. onCreate must find the list view
 * before loading starts, because the background callback hands the parsed users to showUsers,
 * which sets the adapter on that view. A progress indicator is shown before the call and hidden at
 * the end of the callback, both on success and on error.
 */
package chat.anti.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ListView
import chat.anti.adapters.BlockedUsersAdapter
import chat.anti.helpers.AppHelper
import chat.anti.lite.R
import chat.anti.model.Person
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class BlockedUsersActivity : AppCompatActivity() {

    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)

        // The layout must contain a ListView with the platform list id, or this cast fails at
        // startup.
        listView = findViewById(android.R.id.list) as ListView

        loadBlockedUsers()
    }

    private fun loadBlockedUsers() {
        AppHelper.showProgress(this)
        val params = LinkedHashMap<String, Any>()
        ParseCloud.callFunctionInBackground("getBlockedUsers", params, object : FunctionCallback<Any> {
            override fun done(result: Any?, e: ParseException?) {
                if (e == null) {
                    // A result that is not a list is ignored, so nothing is shown, but the
                    // progress indicator is still hidden.
                    if (result is List<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val response = result as ArrayList<HashMap<String, Any>>
                        val users = ArrayList<Person>()
                        for (row in response) {
                            // Each row is converted on its own, so a row with a missing key or a
                            // wrong type only skips that row; for example, three rows where one
                            // has a non-Int avatar give two users.
                            try {
                                val userId = row["userId"] as String
                                val profileName = row["profilename"] as String
                                val avatar = row["avatar"] as Int
                                val person = Person()
                                person.name = profileName
                                person.userId = userId
                                person.avatarId = avatar

                                users.add(person)
                            } catch (err: Error) {
                                err.printStackTrace()
                            } catch (err: Throwable) {
                                err.printStackTrace()
                            }
                        }
                        // If no row converts, no adapter is set and the list stays empty.
                        if (users.isNotEmpty()) {
                            showUsers(users)
                        }
                    }
                } else {
                    AppHelper.handleError(e, this@BlockedUsersActivity)
                }
                AppHelper.hideProgress(this@BlockedUsersActivity)
            }
        })
    }

    private fun showUsers(list: List<Person>) {
        val adapter = BlockedUsersAdapter(this@BlockedUsersActivity, list)
        listView?.adapter = adapter
    }

}
