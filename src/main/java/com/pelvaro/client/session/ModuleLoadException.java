/*
 * Wraps any object as a module loading failure. The message comes from that object, and when the
 * object is a Throwable its own stack trace is printed in place of this one.
 */
package com.pelvaro.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exceptions representing error where modules can not be
 * loaded
 */

final class ModuleLoadException extends Exception {

  final Object obj;

  ModuleLoadException(final Object inputObj) {
    super(getString(inputObj));
    this.obj = inputObj;
  }

  private static String getString(final Object inputObj) {
    // A null object gives a null message, a Throwable gives its message, and anything else gives
    // its toString.
    if (inputObj == null)
      return null;
    if (inputObj instanceof Throwable)
      return ((Throwable)inputObj).getMessage();
    else
      return inputObj.toString();
  }

  public void printStackTrace(final PrintStream ps) {
    // Locking the stream keeps the class name line and the wrapped trace together.
    synchronized (ps) {
      if (obj instanceof Throwable) {
        ps.println(this.getClass().getName());
        ((Throwable)obj).printStackTrace(ps);
      }
      else super.printStackTrace(ps);
    }
  }


  public void printStackTrace(final PrintWriter pw) {
    synchronized (pw) {
      if (obj instanceof Throwable) {
        pw.println(this.getClass().getName());
        ((Throwable)obj).printStackTrace(pw);
      }
      else super.printStackTrace(pw);
    }
  }

}
