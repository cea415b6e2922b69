package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Маркерный интерфейс для объектов, на которые может ссылаться кэш.<br>
 */
public interface ICacheReferencable {
}
