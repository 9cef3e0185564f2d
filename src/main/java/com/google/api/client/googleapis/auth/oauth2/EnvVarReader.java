/*
 * Looks up process environment variables through a shared static reader instance.
 */
package com.google.api.client.googleapis.auth.oauth2;

/**
 * Reads environment variable values.
 */
class EnvVarReader{
  static final EnvVarReader instance = new EnvVarReader();

  String getEnv(String name){
    // Yields null when the variable is not defined.
    return System.getenv(name);
  }
}
