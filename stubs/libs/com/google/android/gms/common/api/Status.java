// Stand-in for Play services' Status.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status();

    public Status getStatus() {
        return this;
    }
}
