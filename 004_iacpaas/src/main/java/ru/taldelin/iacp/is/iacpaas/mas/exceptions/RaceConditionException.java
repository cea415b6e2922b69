/*
 * BlockProductException carrying public inforesource and two node ids; package-private
 * constructor.
 */
package ru.taldelin.iacp.is.iacpaas.mas.exceptions;

public class RaceConditionException extends BlockProductException {

	public long inforesourceId;
		
	public long firstNodeId;

	public long secondNodeId;
	
	RaceConditionException() {
	}
}
