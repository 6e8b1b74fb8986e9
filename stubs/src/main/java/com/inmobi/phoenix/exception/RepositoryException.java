package com.inmobi.phoenix.exception;

/**
 * Stand-in for the Phoenix framework's RepositoryException (in-house, served by no registry).
 */
public class RepositoryException extends Exception {
  public RepositoryException(final String message) {
    super(message);
  }

  public RepositoryException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
