package ru.taldelin.iacp.is.iacpaas.mas.utils;

/** Обертка над утилитным фасетиком тулбокса.
 */
public class TestMasFacet
{
}
