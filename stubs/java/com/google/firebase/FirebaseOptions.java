// Stand-in for Firebase's FirebaseOptions: Google's telemetry service is not reachable here; the options are only kept.
package com.google.firebase;

import androidx.annotation.Nullable;

public final class FirebaseOptions {
    private final @Nullable String mApiKey;
    private final @Nullable String mApplicationId;
    private final @Nullable String mProjectId;
    private final @Nullable String mGcmSenderId;

    private FirebaseOptions(Builder builder) {
        mApiKey = builder.mApiKey;
        mApplicationId = builder.mApplicationId;
        mProjectId = builder.mProjectId;
        mGcmSenderId = builder.mGcmSenderId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{applicationId=" + mApplicationId + ", projectId=" + mProjectId + ", gcmSenderId=" + mGcmSenderId
                + ", apiKey " + (mApiKey != null ? "set" : "unset") + "}";
    }

    public static final class Builder {
        private @Nullable String mApiKey;
        private @Nullable String mApplicationId;
        private @Nullable String mProjectId;
        private @Nullable String mGcmSenderId;

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Builds even when no application ID or API key was set, unlike Firebase, which throws
         * IllegalStateException for an empty application ID.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
