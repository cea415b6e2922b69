package ru.taldelin.iacp.is.iacpaas.common;

/**
 * Общий предок фасадов платформы (хранилища, фонда, транзакций, МАС).
 */
public interface IacpaasFacet {
}
