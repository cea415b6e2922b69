/*
 * Holds one package-private string constant naming the current folder; abstract, so never
 * instantiated.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

abstract class TbSymbols {
	static final String CURRENT_FOLDER = "текущая папка";
}
