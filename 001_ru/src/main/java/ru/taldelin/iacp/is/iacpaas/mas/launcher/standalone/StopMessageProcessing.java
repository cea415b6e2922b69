package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

/**
 * Выбрасывается при получении StopStandaloneMessage и завершает цикл обработки узла.
 */
public class StopMessageProcessing extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
