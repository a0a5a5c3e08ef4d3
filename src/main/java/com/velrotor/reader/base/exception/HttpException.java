package com.velrotor.reader.base.exception;

import java.io.IOException;

/**
 * A request that failed: the server answered with a status outside 2xx, or (status -1) it could not be reached.
 */
public class HttpException extends IOException {
  private final int statusCode;

  public HttpException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Status -1 marks that no server answered. The cause's message becomes this message.
   */
  public HttpException(IOException cause) {
    super(cause.getMessage(), cause);
    this.statusCode = -1;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
