// Stand-in for React Native's Promise: how a module method answers JavaScript.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  /**
   * React Native also offers code-and-message overloads.
   */
  void reject(Throwable throwable);
}
