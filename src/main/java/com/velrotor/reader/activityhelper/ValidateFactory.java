/*
 * Chooses the ValidationProvider implementation at runtime by reflection, in a fixed order. A
 * class name in the validate_class resource wins, and it must load or a RuntimeException ends the
 * call. With an empty name, classes behind the "SPID" and then "INFOSOFT" debug flags are tried,
 * each failure falling through. StandardValidationProvider is the final default.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.DebugPrefsUtil;
import com.velrotor.reader.base.utils.L;

public class ValidateFactory {
    private static final String TAG = ValidateFactory.class.getSimpleName();

    public static ValidationProvider create() {
        String className = Application.getVolatileResources().getString(R.string.validate_class);
        if (className.length() > 0) {
            try {
                Class<?> clazz = Class.forName(className);
                // Needs a public no-argument constructor; any failure, including a wrong type, is
                // rethrown without its cause.
                return (ValidationProvider) clazz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Custom validation provider could not be instantiated: " + className);
            }
        } else if (DebugPrefsUtil.isEnabled("SPID")) {
            try {
                Class<?> clazz = Class.forName("com.velrotor.reader.spid.ValidateWrapper");
                return (ValidationProvider) clazz.newInstance();
    
            } catch (Exception e) {
                L.debug(TAG, "No SPiD validation wrapper available");
            }
        }
        // Reached only with an empty class name, when the first flag is off or its class could not
        // be created.
        if (DebugPrefsUtil.isEnabled("INFOSOFT")) {
            try {
                Class<?> clazz = Class.forName("com.velrotor.reader.infosoft.ValidateWrapper");
                return (ValidationProvider) clazz.newInstance();
            } catch (Exception e) {
                L.debug(TAG, "No Infosoft validation wrapper available");
            }
        }
        return new StandardValidationProvider();
    
    }
}
