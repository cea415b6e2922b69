package ru.taldelin.iacp.is.iacpaas.utils;

/**
 * Результат сравнения: флаг равенства и, если объекты не равны, описание отличия.
 */
public class EqualsInfo {
	private final boolean isEquals;
	private final String description;

	public EqualsInfo(boolean isEquals, String description) {
		this.isEquals = isEquals;
		this.description = description;
	}

	public boolean isEquals() {
		return isEquals;
	}

	public String getDescription() {
		return description;
	}
}
