/*
 * Wraps another toolbox and delegates to it through the superclass. It overrides mas() and ui() to
 * return null, and exposes a separate TestMasFacet through testMas().
 */
package ru.taldelin.iacp.is.iacpaas.mas.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedAndDelegatedIacpaasToolbox;

/** Типовая аугментация тулбокса.
 */
public class TestToolbox extends AggregatedAndDelegatedIacpaasToolbox
{
	/** Фасетик тестера.
	 * */ 
	private TestMasFacet mas;
	
	/** Конструктор.
	 * 
	 * @param toolbox
	 */
	public TestToolbox(IacpaasToolbox toolbox)
	{
		super(toolbox);
	}

	/* (non-Javadoc)
	 * @see ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox#mas()
	 */
	@Override
	public MasFacet mas()
	{
		// This replaces delegation, so callers of mas() on this wrapper get null, not the wrapped
		// toolbox's facet.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox#ui()
	 */
	@Override
	public UiFacet ui()
	{
		return null;
	}

	public TestMasFacet testMas()
	{
		return mas;
	}
}
