/*
 * Implements UserApi.UserCallback with empty bodies, so a user fetch given this listener discards
 * the profile, every error and every error dismissal.
 */
package com.solsalor.android.activities;

import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;

/**
 * User callback that ignores every result.
 */
class NoOpUserLoadListener implements UserApi.UserCallback {
    /**
     * The activity argument is neither stored nor used.
     */
    NoOpUserLoadListener(MainActivity activity) {}

    @Override
    public void onUser(UserProfile userProfile) {

    }

    @Override
    public void handleError(int httpCode, ErrorMapper.ErrorType errorType) {

    }

    @Override
    public void dismissError() {

    }
}
