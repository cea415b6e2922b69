package ru.taldelin.iacp.is.iacpaas.utils;

/**
 * Упорядоченная пара идентификаторов (например, понятие и метапонятие или понятие и отношение),
 * пригодная для использования в качестве ключа и для поиска в списках.
 */
public class ConceptsPair {
	private final long first;
	private final long second;

	public ConceptsPair(long first, long second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ConceptsPair))
			return false;
		ConceptsPair other = (ConceptsPair) o;
		return first == other.first && second == other.second;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(first) * 31 + Long.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
