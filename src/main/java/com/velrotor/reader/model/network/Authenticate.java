/*
 * Gathers the arguments for an access check and hands them to the provider from
 * AuthenticationFactory, which makes a new provider on every call. The short forms fill in the
 * stored user's username, password, subscription number and voucher code with an empty extra
 * value, or take customer and catalog from catalog data.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

/**
 * Asks the authentication server for access to an issue, through the configured provider.
 */
public class Authenticate {

    /** With the stored credentials of the user. */
    public static AuthenticateResponse authenticate(String customer, int catalog) throws IOException {
        return authenticate(customer, catalog, User.getUsername(), User.getPassword(), User.getSubscriptionNumber(), User.getVoucherCode(), "");
    }

    public static AuthenticateResponse authenticate(AbstractCatalogData catalog) throws IOException {
        return authenticate(catalog.getCustomer(), catalog.getCatalog());
    }

    public static AuthenticateResponse authenticate(String customer, int catalog, String username, String password,
                                                    String subscription, String voucher, String extra) throws IOException {
        return AuthenticationFactory.create().authenticate(customer, catalog, username, password, subscription, voucher, extra);
    }
}
