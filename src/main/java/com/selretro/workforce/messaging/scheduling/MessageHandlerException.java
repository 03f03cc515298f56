package com.selretro.workforce.messaging.scheduling;

/**
 * Unchecked, so it can pass through handler code without throws clauses. The constructors taking a
 * cause keep the original stack trace.
 */
public class MessageHandlerException extends RuntimeException {

  /**
   * Construct a new <code>MessageHandlerException</code> instance.
   * 
   * @param message
   *          a descriptive message
   */
  public MessageHandlerException(String message) {
    super(message);
  }

  /**
   * Construct a new <code>MessageHandlerException</code> instance.
   * 
   * @param message
   *          a descriptive message
   * @param e
   *          embedded exception
   */
  public MessageHandlerException(String message, Throwable e) {
    super(message, e);
  }

  /**
   * Construct a new <code>MessageHandlerException</code> instance.
   * 
   * @param e
   *          embedded exception
   */
  public MessageHandlerException(Throwable e) {
    super(e);
  }
}
