/*
 * Signals that a section already links an inforesource with the short name given.
 */
package ru.taldelin.iacp.is.iacpaas.ias.exceptions;

public class StorageIasInforesourceAlreadyExists extends StorageIasException {
  public StorageIasInforesourceAlreadyExists(String inforesourceFullName) {}
}
