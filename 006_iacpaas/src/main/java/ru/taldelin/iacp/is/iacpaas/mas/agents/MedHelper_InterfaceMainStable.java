package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {
	public final static Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

	/**
	 * Both arguments pass straight to the superclass; this layer adds no state of its own.
	 */
	MedHelper_InterfaceMainStable(final IRunningService rs, final IInforesource ir_agent) {
		super(rs, ir_agent);
	}
}
