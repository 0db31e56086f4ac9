// Stand-in for Google Play services' Task (a device program that can't be had here): the
// finished outcome of a call, its result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  public Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
    if (exception == null) {
      return result;
    }
    if (exceptionType.isInstance(exception)) {
      throw exceptionType.cast(exception);
    }
    // Other exceptions come as IllegalStateException here, not Play services'
    // RuntimeExecutionException.
    throw new IllegalStateException(exception);
  }
}
