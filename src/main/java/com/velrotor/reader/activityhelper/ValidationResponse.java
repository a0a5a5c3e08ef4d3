package com.velrotor.reader.activityhelper;

/**
 * The answer of a user validation: whether access was granted, the server's message and reason, and what went wrong locally.
 */
public class ValidationResponse {

  /**
   * What failed locally, if anything. NONE means the check itself went through, whatever valid
   * says.
   */
  public enum ValidationStatus { NONE, NETWORK_ERROR, IO_ERROR, JSON_ERROR }

  private final boolean valid;
  private final String message;
  private final String reason;
  private final ValidationStatus status;

  public ValidationResponse(boolean valid, String message, String reason, ValidationStatus status) {
    this.valid = valid;
    this.message = message;
    this.reason = reason;
    this.status = status;
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  public String getReason() {
    return reason;
  }

  public ValidationStatus getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "ValidationResponse(" + valid + ", " + message + ", " + reason + ", " + status + ")";
  }
}
