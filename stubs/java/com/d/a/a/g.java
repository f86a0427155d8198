// Stand-in for the media player that model/Visibility calls by its scrambled name com.d.a.a.g (not served by any
// registry): only c(), which tells whether it is playing.
package com.d.a.a;

public interface g {
    boolean c();
}
