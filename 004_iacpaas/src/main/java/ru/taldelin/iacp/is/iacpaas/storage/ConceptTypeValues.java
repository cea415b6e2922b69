package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Константы для обозначения типов понятий.<br>
 */
public abstract class ConceptTypeValues {

	/**
	 * Аксиома.
	 */
	public static final byte AXIOM = 0;
	/**
	 * Нетерминал.
	 */
	public static final byte NONTERMINAL = 1;
	/**
	 * Терминал-сорт.
	 */
	public static final byte TERMINAL_SORT = 2;
	/**
	 * Терминал-значение.
	 */
	public static final byte TERMINAL_VALUE = 3;
}
