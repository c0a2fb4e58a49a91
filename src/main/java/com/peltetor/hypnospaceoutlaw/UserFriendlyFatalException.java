package com.peltetor.hypnospaceoutlaw;

/**
 * A fatal exception whose message is meant to be shown to the user.
 */
public class UserFriendlyFatalException extends RuntimeException {
  /**
   * Constructs a new UserFriendlyFatalException with the specified message.
   *
   * @param message The detail message for this exception.
   */
  public UserFriendlyFatalException(String message) {
    super(message);
  }

  /**
   * Constructs a new UserFriendlyFatalException with the specified message and a cause.
   *
   * @param message The detail message for this exception.
   * @param cause The cause of this exception.
   */
  public UserFriendlyFatalException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new UserFriendlyFatalException with the specified cause.
   *
   * @param cause The cause of this exception.
   */
  public UserFriendlyFatalException(Throwable cause) {
    // Without a message, getMessage() returns cause.toString(), or null when cause is null. That
    // text is what a user would be shown.
    super(cause);
  }
}
