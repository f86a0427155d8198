/*
 * Receives the current user once an asynchronous user load completes; Accesories implements it to
 * finish setup.
 */
package chat.anti.callbacks;

import com.parse.ParseUser;

public interface UserLoadListener {
    void onUserLoaded(ParseUser user);
}
