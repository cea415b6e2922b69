/*
 * Test support over the storage fund and an agent control graph. registerInforesource files an
 * inforesource in the fund under the test section path joined with the inforesource's name.
 * getNextAgentName walks the "дуга" children of a control graph to find which agent a labelled arc
 * leads to.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class TesterHelper {

	public static void registerInforesource(IInforesourceInt inforesource) throws StorageException {
		((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).registerInforesource(Pathes.split(Pathes.join(Names.TEST_SECTION_FULL_NAME, inforesource.getName())), inforesource);
	}

	/**
	 * On the first arc whose "метка" value equals label, it follows "вершина-получатель" to its
	 * first child, then the "агент" link, and returns that inforesource's full name. It returns ""
	 * when no arc matches. A null label throws NullPointerException at label.equals.
	 */
	public static String getNextAgentName(IConcept controlGraph, String label) throws StorageException {
		assert controlGraph != null;
		for (IConcept arc: controlGraph.nextSetByMeta("дуга")) {
			if (label.equals(arc.nextByMeta("метка").getValue())) {
				IConcept recv = arc.nextByMeta("вершина-получатель");
				return InforesourceUtils.getInforesourceFullName(recv.getChildren()[0].goToULink("агент").getInforesource());
			}
		}
		return "";
	}
}
