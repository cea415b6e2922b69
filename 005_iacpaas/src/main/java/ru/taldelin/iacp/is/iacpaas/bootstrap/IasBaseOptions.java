/*
 * Bootstrap options for the IAS layer, passing tool name and arguments unchanged to
 * StorageOptions.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

public class IasBaseOptions extends StorageOptions {
  public IasBaseOptions(String toolname, String[] args) {
    super(toolname, args);
  }
}
