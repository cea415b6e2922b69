/*
 * Holds the tool name and arguments for fund bootstrapping, unchanged.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

public class FundOptions extends StorageOptions {

  public FundOptions(String toolname, String[] args) {
    super(toolname, args);
  }
}
