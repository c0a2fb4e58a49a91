// Stand-in for Google Play Games Services v2, a sign-in service with a saved-games store behind it.
package com.google.android.gms.games;

public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
