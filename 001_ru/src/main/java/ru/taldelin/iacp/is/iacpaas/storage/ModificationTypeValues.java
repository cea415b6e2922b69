/*
 * Holds the byte codes for ModificationType constants, numbered consecutively from 0 to 13 in the
 * same order the enum declares them.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

abstract class ModificationTypeValues {
  native void dummy();

  static final byte NO_MODIFICATION = 0, CREATION = 1, SET_NAME = 2, SET_CLONED_NAME = 3, SET_VALUE = 4,
          SET_CLONED_VALUE = 5, SET_COMMENT = 6, SET_VALUE_TYPE = 7, SET_CONCEPT_TYPE = 8, SET_SPECIFIER = 9,
          SET_RESTRICTOR = 10, SET_META_REL = 11, ATTACH_IR = 12, DETACH_IR = 13;
}
