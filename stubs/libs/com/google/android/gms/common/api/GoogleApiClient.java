// Stand-in for Play services' GoogleApiClient: connecting succeeds at once (no Play services host here).
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
