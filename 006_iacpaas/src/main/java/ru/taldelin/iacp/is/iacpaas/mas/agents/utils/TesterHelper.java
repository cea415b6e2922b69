/*
 * Test helpers: one registers an inforesource in the fund under the test folder, the other follows
 * a control graph from an arc label to the full name of the receiving agent's inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class TesterHelper {
	/**
	 * The registration path is the test folder full name joined with the resource name, then split
	 * back into segments.
	 */
	public static void registerInforesource(IInforesourceInt inforesource) throws StorageException {
		  ((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).
	        registerInforesource(Pathes.split(
	                Pathes.join( Names.TEST_FOLDER_FULL_NAME,inforesource.getName())),//неважно, как зовётся тестовый сервис
	          inforesource);
	        
	}

	public static String getNextAgentName(IConcept controlGraph, String label) throws StorageException {
		assert controlGraph != null;
		// The first arc whose 'метка' value equals label wins; from its 'вершина-получатель' the
		// first direct successor's single 'агент' link gives the inforesource. If no arc matches,
		// an empty string is returned.
		for (IConceptInt arc : ((IConceptInt) controlGraph).getDirectSuccessorsByMeta("дуга")) {
			if (label.equals(arc.getDirectSuccessorByMeta("метка").getValue())) {
				IConceptInt recv = arc.getDirectSuccessorByMeta("вершина-получатель");
				return InforesourcePathes.getInforesourceFullName(recv.getDirectSuccessors()[0].getSingleLinkedSuccessorByPath("агент").getInforesource());
			}
		}
		return "";
	}
	
}
