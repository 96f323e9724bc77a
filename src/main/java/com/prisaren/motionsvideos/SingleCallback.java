/*
 * A three-argument callback; MusicAdapter passes a flag, the tapped item and its position.
 */
package com.prisaren.motionsvideos;

public interface SingleCallback<T, U, V> {
    void onSingleCallback(T t, U u, V v);
}
