/*
 * Contract for checking credentials and returning a ValidationResponse.
 */
package com.velrotor.reader.activityhelper;

public interface ValidationProvider {
    public ValidationResponse validateUser(String email, String pass, String sourceId, String voucherNumber, String extraQuery);

}
