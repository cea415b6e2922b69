/*
 * Wraps a service inforesource and reads its parts by path: attached input and output
 * inforesources (as plain resources or as generators for writing), its solver, and a default
 * folder used to complete relative paths. getReadyToRunError checks the service against its
 * solver. It first checks that both resources are complete, then that input and output parameters,
 * paired by position, match in count and meta-inforesource. When prepareToStart is true it may
 * also create missing output resources in the user's fund and grant the user read access to the
 * solver, so that call writes to storage. An empty string means ready; any other result is the
 * first error message found.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedIacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * The only state is the wrapped inforesource; every method rereads storage through it, and helper
 * objects such as InforesourcePathes are created anew on each call.
 */
public class ServiceImpl extends AggregatedIacpaasToolbox implements IService, IServiceInt {
	private final IInforesourceInt serviceInforesource;

	public ServiceImpl(IInforesource serviceInforesource) {
		// The argument must also implement IInforesourceInt, otherwise construction fails with
		// ClassCastException.
		this.serviceInforesource = (IInforesourceInt) serviceInforesource;
	}

	@Override
	public IInforesource getInforesource() {
		return serviceInforesource;
	}

	@Override
	public IInforesource[] getInputs() throws StorageException {
		return new InforesourcePathes().getAttachedInforesources(serviceInforesource, "входные инфоресурсы");
	}

	@Override
	public Map<String, IInforesource> getInputsMap() throws StorageException {
		return new InforesourcePathes().getAttachedInforesourcesMap(serviceInforesource, "входные инфоресурсы");
	}

	@Override
	public IInforesource getInput(String paramName) throws StorageException {
		return new InforesourcePathes().getAttachedInforesourceByParamName(serviceInforesource, "входные инфоресурсы", paramName);
	}

	@Override
	public IInforesourceGenerator[] getOutputs() throws StorageException {
		// Outputs are converted to generators so callers can write into them, unlike getInputs,
		// which returns read-only inforesources.
		return FundUtils.convertToGenerators(
				new InforesourcePathes().getAttachedInforesources(serviceInforesource, "выходные инфоресурсы"));
	}

	@Override
	public Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException {
		return FundUtils.convertToGeneratorsMap(
				new InforesourcePathes().getAttachedInforesourcesMap(serviceInforesource, "выходные инфоресурсы"));
	}

	@Override
	public IInforesourceGenerator getOutput(String paramName) throws StorageException {
		IInforesource outIr = new InforesourcePathes().getAttachedInforesourceByParamName(serviceInforesource, "выходные инфоресурсы", paramName);
		// The cast is needed because only the internal interface exposes getGenerator.
		return ((IInforesourceInt) outIr).getGenerator();
	}

	@Override
	public ISolver getSolver() throws StorageException {
		// A new SolverImpl is built on every call from the resource linked under the solver path.
		return new SolverImpl(serviceInforesource.getSingleLinkedSuccessorByPath("решатель").getInforesource());
	}

	@Override
	public String getDefaultPath() throws StorageException {
		// The default folder is stored as the value of a concept under the root and is cast to
		// String.
		return (String) serviceInforesource.getRoot().getDirectSuccessorByMeta("папка по умолчанию").getValue();
	}

	@Override
	public String correctPath(String path) throws StorageException {
		// A path that Pathes.isComplex accepts is returned unchanged. Otherwise it is joined after
		// the default folder, so the storage read in getDefaultPath happens only in that case.
		if (Pathes.isComplex(path)) {
			return path;
		} else
			return Pathes.join(getDefaultPath(), path);
	}

	@Override
	public IConcept getRoot() throws StorageException {
		return serviceInforesource.getRoot();
	}

	@Override
	public String getName() throws StorageException {
		return serviceInforesource.getName();
	}

	@Override
	public String getReadyToRunError(IConcept user, boolean prepareToStart) throws StorageException {
		try {
			// Failures are returned as the message text rather than thrown, so callers get one
			// error string from every check.
			serviceInforesource.checkCompleteness(MasUtils.getServiceTraverser());
		} catch (StorageException ex) {
			return ex.getMessage();
		}
		
		IConceptInt solverRoot = serviceInforesource.getRoot().getSingleLinkedSuccessorByPath("решатель");
		// A missing solver link is reported before any solver-side check runs.
		if (solverRoot == null) {
			return "не задан решатель";
		}
		IInforesourceInt solverIr = (IInforesourceInt) solverRoot.getInforesource();
		
		try {
			solverIr.checkCompleteness(MasUtils.getSolverTraverser());
		} catch (StorageException ex) {
			return ex.getMessage();
		}
		
		IConceptInt serviceRoot = serviceInforesource.getRoot();
		// Actual and formal parameters are later paired by their index in these arrays, so the
		// order of successors decides which solver parameter each service parameter is checked
		// against.
		IConceptInt[] srvInParams = serviceRoot.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
		IConceptInt[] srvOutParams = serviceRoot.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors();
		IConceptInt[] slvInParams = solverRoot.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
		IConceptInt[] slvOutParams = solverRoot.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors();
		
		IInforesource IRUO = IacpaasToolboxImpl.get().storage().getInitialInforesource();

		// Input counts must match exactly; unlike outputs, missing inputs are never filled in.
		if (srvInParams.length < slvInParams.length)
			return "заданы не все фактические входные параметры (ошибка формирования сервиса)";
		if (srvInParams.length > slvInParams.length)
			return "задано слишком много фактических входных параметров (ошибка формирования сервиса)";
		for (int i = 0; i < srvInParams.length; i++) {
			IInforesource solverInIr = slvInParams[i].getSingleDirectSuccessor().getInforesource();
			IInforesource serviceInIr = srvInParams[i].getSingleDirectSuccessor().getInforesource();
			if (!serviceInIr.getMetaInforesource().is(solverInIr)) {
				// A differing meta-inforesource is accepted whenever the formal parameter is the
				// storage's initial inforesource.
				if (!solverInIr.is(IRUO)) {
					return "обнаружено несоответствие входного формального (" + solverInIr.getName() + ") и фактического (" + serviceInIr.getName()
							+ ", создан по метаинформации " + serviceInIr.getMetaInforesource().getName() + ") параметров с индексом " + i
							+ " (ошибка формирования сервиса)";
				}
			}
		}

		FundFacet ff = IacpaasToolboxImpl.get().fund();
		
		if (srvOutParams.length > slvOutParams.length)
			return "задано слишком много фактических выходных параметров (ошибка формирования сервиса)";
		// Too many outputs is always an error, while too few is an error only when not preparing
		// to start; in that case the missing outputs are built below.
		if (srvOutParams.length < slvOutParams.length) {
			if (!prepareToStart)
				return "заданы не все фактические выходные параметры (ошибка формирования сервиса)";

			// если выходные параметры не указаны - достроить
	
			for (IConceptInt solverOutParam : slvOutParams) {
				// This pass runs before any writes. A missing formal output typed by the initial
				// inforesource cannot be generated by meta, so the method returns here and leaves
				// storage untouched.
				if (solverOutParam.getSingleDirectSuccessor().getInforesource().is(IRUO)
						&& !serviceRoot.getDirectSuccessor("выходные инфоресурсы").hasDirectSuccessorWithNameOrValue(solverOutParam.getName())) {
				  return "указаны не все фактические выходные параметры сервиса и при этом среди выходных формальных параметров (решателя) присутствует Язык ИРУО - невозможно автоматически создать недостающий выходной ресурс (ошибка формирования сервиса)";
				}
			}
	
			// New output resources are placed in the folder that holds the service in the user's
			// fund.
			IConceptInt serviceContainerFolder = (IConceptInt) UserUtils.getContainerToItemRelInUserFund(serviceRoot, user).getBegin();
			IConceptGenerator serviceOutIrsHead = serviceRoot.getDirectSuccessor("выходные инфоресурсы").getGenerator();
			for (IConceptInt solverParam : slvOutParams) {			
			  if (!((IConceptInt) serviceOutIrsHead).hasDirectSuccessorWithNameOrValue(solverParam.getName())) {
					IInforesource metaInSolver = solverParam.getSingleDirectSuccessor().getInforesource();
					// подбираем имя, не занятое в папке сервиса
					String newItemName = "Целевой ресурс по метаинформации " + metaInSolver.getName();
					// The suffix accumulates until the name is free, e.g. "Целевой ресурс по
					// метаинформации M" becomes "... M (1)", then "... M (1) (1)".
					while (serviceContainerFolder.hasDirectSuccessorWithNameOrValue(newItemName)) {
						newItemName += " (1)";
					}
					// Each new resource is created persistently from the solver's meta. It is then
					// linked into the folder, given the user as owner and marked personal. Last,
					// it is attached to the service outputs under a name cloned from the solver
					// parameter.
					IInforesource newOutIr = ((IInforesourceInt) metaInSolver).getGeneratorByMeta().generatePersistent(newItemName);
					serviceContainerFolder.getGenerator().generateLink("Язык ИРУО", newOutIr);
					ff.setInforesourceOwner(newOutIr, user);
					ff.setInforesourceIsInPersonalFund(newOutIr, true);
					
					serviceOutIrsHead.generateWithClonedName("имя параметра", solverParam).generateLink("Язык ИРУО", newOutIr);
					((IInforesourceInt) newOutIr).resetPersistent();
				} 
			}
			// The folder date is updated once, after all missing outputs have been created.
			FundUtils.updateFolderDate(serviceContainerFolder, null);
		}

		// This loop uses the array read before generation, so it checks only the outputs that
		// already existed; newly created ones are built from the matching meta.
		for (int i = 0; i < srvOutParams.length; i++) {
			IInforesource solverOutIr = slvOutParams[i].getSingleDirectSuccessor().getInforesource();
			IInforesource serviceOutIr = srvOutParams[i].getSingleDirectSuccessor().getInforesource();
			if (!serviceOutIr.getMetaInforesource().is(solverOutIr)) {
				if (!solverOutIr.is(IRUO)) {
					return "обнаружено несоответствие выходного формального (" + solverOutIr.getName() + ") и фактического (" + serviceOutIr.getName()
							+ ", создан по метаинформации " + serviceOutIr.getMetaInforesource().getName() + ") параметров с индексом " + i
							+ " (ошибка формирования сервиса)";
				}
			}
		}
			
		// Read access to the solver is granted only when preparing to start and only if the user
		// does not already have it.
		if (prepareToStart && !ff.userHasReadAccessToIr(solverRoot.getInforesource(), user)) {
			ff.addInforesourceReadUser(solverIr, user);
		}
		return "";
	}

}
