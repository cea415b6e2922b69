/*
 * Declares an empty final class with no members.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

public final class ThreadLocalDataStorage {
}
