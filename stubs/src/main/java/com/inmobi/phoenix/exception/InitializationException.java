package com.inmobi.phoenix.exception;

/**
 * Stand-in for the Phoenix framework's InitializationException (in-house, served by no registry).
 */
public class InitializationException extends Exception {
  public InitializationException(final String message) {
    super(message);
  }

  public InitializationException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public InitializationException(final Throwable cause) {
    super(cause);
  }
}
