// Stand-in for Google Play services' InstanceID (not served by any registry): the token is made on the device,
// a random UUID kept in the app's own "prefs", and nothing is asked of any server.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        String token = prefs.getString("instance_id_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("instance_id_token", token).apply();
        }
        return token;
    }
}
