package com.velrotor.reader.model.network;

import android.app.Fragment;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

/**
 * Asks the server for access to an issue, and gives the login and buy screens that go with it.
 */
public interface AuthenticationProvider {

    /**
     * Declares no checked exception; DownloadService reads refusal from isOk() of the response.
     */
    AuthenticateResponse authenticate(String customer, int catalog, String username, String password, String subscription, String voucher, String extra);

    Fragment getBuyFragment();

    Fragment getLoginFragment();

    boolean logout();
}
