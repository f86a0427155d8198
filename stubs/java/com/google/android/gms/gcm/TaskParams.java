// Stand-in for Google Play services' TaskParams (not served by any registry): the code reads nothing from it.
package com.google.android.gms.gcm;

public class TaskParams {
}
