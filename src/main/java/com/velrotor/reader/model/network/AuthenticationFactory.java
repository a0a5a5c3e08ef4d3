/*
 * Chooses the authentication provider by the authenticate_class string resource: an empty value
 * gives StandardAuthenticationProvider, any other value is loaded by reflection.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

/**
 * Makes the authentication provider: the class configured in authenticate_class, else the standard one.
 */
public class AuthenticationFactory {

    public static boolean isCustomLogin() {
        return Application.getVolatileResources().getString(R.string.authenticate_class).length() > 0;
    }

    public static AuthenticationProvider create() {
        String className = Application.getVolatileResources().getString(R.string.authenticate_class);
        if (className.length() > 0) {
            try {
                // Needs a public no-argument constructor; a wrong name, a failing constructor or a
                // class that is not a provider all become a RuntimeException naming the class.
                return (AuthenticationProvider) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Custom authentication provider could not be instantiated: " + className);
            }
        }
        return new StandardAuthenticationProvider();
    }
}
