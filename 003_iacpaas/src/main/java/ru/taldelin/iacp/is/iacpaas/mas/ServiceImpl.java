/*
 * Wraps one service inforesource and reads its parts through named paths: the input and output
 * parameter lists, the solver link and the default folder. getReadyToRunError validates the
 * service before a run. It checks the completeness of the service and its solver, then matches
 * actual parameters to the solver's formal ones. With prepareToStart set, it also creates missing
 * output inforesources in the user's fund and grants the user read access to the solver. It
 * returns an empty string on success or the first failure message.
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

public class ServiceImpl extends AggregatedIacpaasToolbox implements IService, IServiceInt {
  public ServiceImpl(IInforesource serviceInforesource) {
    // The cast means a plain IInforesource without the internal interface fails here with
    // ClassCastException. Path lookups and completeness checks below need that interface.
    this.serviceInforesource = (IInforesourceInt) serviceInforesource;
  }

  @Override
  public IInforesource getInforesource() {
    return serviceInforesource;
  }

  @Override
  public IInforesource[] getInputs()
    throws StorageException
  {
    // Inputs are the inforesources attached under the "входные инфоресурсы" branch of the service.
    return new InforesourcePathes().
      //TODO: move names to MasUtils or something
      getAttachedInforesources(serviceInforesource, "входные инфоресурсы");
  }

  public Map<String, IInforesource> getInputsMap()
    throws StorageException
  {
    return new InforesourcePathes().
      //TODO: move names to MasUtils or something
      getAttachedInforesourcesMap(serviceInforesource, "входные инфоресурсы");
  }

  public IInforesource getInput(String paramName)
    throws StorageException
  {
    return new InforesourcePathes().
      //TODO: move names to MasUtils or something
      getAttachedInforesourceByParamName(serviceInforesource, "входные инфоресурсы", paramName);
  }

  @Override
  public IInforesourceGenerator[] getOutputs()
    throws StorageException
  {
    // Outputs are handed out as generators so callers can write into them, unlike the read-only
    // inputs.
    return FundUtils.convertToGenerators(
            //TODO: move names to MasUtils or something
      new InforesourcePathes().getAttachedInforesources(serviceInforesource, "выходные инфоресурсы"));
  }

  public Map<String, IInforesourceGenerator> getOutputsMap()
    throws StorageException
  {
    return FundUtils.convertToGeneratorsMap(
      //TODO: move names to MasUtils or something
      new InforesourcePathes().getAttachedInforesourcesMap(serviceInforesource, "выходные инфоресурсы"));
  }

  public IInforesourceGenerator getOutput(String paramName)
    throws StorageException
  {
    IInforesource outIr = new InforesourcePathes().
      //TODO: move names to MasUtils or something
      getAttachedInforesourceByParamName(serviceInforesource, "выходные инфоресурсы", paramName);
    // Converts the single output found by parameter name into its generator.
    return ((IInforesourceInt) outIr).getGenerator();

  }

  @Override
  public ISolver getSolver()
    throws StorageException {
    // A new SolverImpl is created on every call from the inforesource linked by "решатель".
    return new SolverImpl(serviceInforesource.getSingleLinkedSuccessorByPath("решатель").
      getInforesource());
  }

  public String getDefaultPath() throws StorageException {
    //TODO: move names to MasUtils or something
    return (String) serviceInforesource.getRoot().
      getDirectSuccessorByMeta("папка по умолчанию").getValue();
  }

  @Override
  public String correctPath(String path)
    throws StorageException
  {
    // A complex path is kept as is. A simple one is placed under the default folder: "out" becomes
    // the default folder path joined with "out".
    if (Pathes.isComplex(path))
      return path;
    else return Pathes.join(getDefaultPath(), path);
  }

  @Override
  public IConcept getRoot() throws StorageException {
    return serviceInforesource.getRoot();
  }

  @Override
  public String getName() throws StorageException {
    return serviceInforesource.getName();
  }

  public String getReadyToRunError(IConcept user, boolean prepareToStart)
    throws StorageException
  {
    //need a full service
    try {
      // An incomplete service is reported through the exception's message instead of being thrown
      // on.
      serviceInforesource.checkCompleteness(MasUtils.getServiceTraverser());
    }
    catch (StorageException ex) {
      return ex.getMessage();
    }

    //need solver-inforesource
    IConceptInt solverRoot = serviceInforesource.getRoot().
      getSingleLinkedSuccessorByPath("решатель");
    // This check must come before getInforesource below, which would otherwise run on null.
    if (solverRoot == null)
      return "не задан решатель";
    IInforesourceInt solverIr = (IInforesourceInt)solverRoot.getInforesource();

    //need a complete solver-inforesource
    try {
      solverIr.checkCompleteness(MasUtils.getSolverTraverser());
    }
    catch (StorageException ex) {
      return ex.getMessage();
    }

    //compare solvers and services
    IConceptInt serviceRoot = serviceInforesource.getRoot();
    // Service and solver parameters are paired by position, so the order of successors under each
    // branch decides the pairing.
    IConceptInt[] srvInParams =
      serviceRoot.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
    IConceptInt[] srvOutParams =
      serviceRoot.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors();
    IConceptInt[] slvInParams =
      solverRoot.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
    IConceptInt[] slvOutParams =
      solverRoot.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors();

    // A formal parameter equal to this initial inforesource accepts an actual parameter of any
    // meta.
    IInforesource IRUO =
      IacpaasToolboxImpl.get().storage().getInitialInforesource();

    //input params
    if (srvInParams.length < slvInParams.length)
      return "заданы не все фактические входные параметры (ошибка формирования сервиса)";
    if (srvInParams.length > slvInParams.length)
      return "задано слишком много фактических входных параметров (ошибка формирования сервиса)";
    // For index i with formal X, the actual input must be generated by meta X, unless X is the
    // initial inforesource.
    for (int i =  0; i < srvInParams.length; i++) {
      IInforesource solverInIr = slvInParams[i].getSingleDirectSuccessor().getInforesource();
      IInforesource serviceInIr = srvInParams[i].getSingleDirectSuccessor().getInforesource();
      //fact should be either same as formal or be generated by the same meta
      if (!((serviceInIr.getMetaInforesource().is(solverInIr)) || solverInIr.is(IRUO))) {
          return
            "обнаружено несоответствие входного формального (" + solverInIr.getName() +
            ") и фактического (" + serviceInIr.getName() + ", создан по метаинформации "
              + serviceInIr.getMetaInforesource().getName() + ") параметров с индексом " +
              i + " (ошибка формирования сервиса)";
      }
    }

    //output params
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    // Extra actual outputs always fail. Missing ones fail only when not preparing to start;
    // otherwise they are created below.
    if (srvOutParams.length > slvOutParams.length)
      return "задано слишком много фактических выходных параметров (ошибка формирования сервиса)";
    if (srvOutParams.length < slvOutParams.length) {
      if (!prepareToStart)
        return "заданы не все фактические выходные параметры (ошибка формирования сервиса)";

      //in case !is_ready, there should be no free IRUO's among solver's outputs
      for (IConceptInt solverOutParam : slvOutParams)
        if (solverOutParam.getSingleDirectSuccessor().getInforesource().is(IRUO) &&
            !serviceRoot.getDirectSuccessor("выходные инфоресурсы").
              hasDirectSuccessorWithNameOrValue(solverOutParam.getName()))
          return "указаны не все фактические выходные параметры сервиса и при этом среди выходных " +
            "формальных параметров (решателя) присутствует Язык ИРУО - невозможно автоматически " +
            "создать недостающий выходной инфоресурс (ошибка формирования сервиса)";

      //in case !is_ready, autocreate
      IConceptInt serviceContainerFolder = (IConceptInt)
        UserUtils.getContainerToItemRelInUserFund(serviceRoot, user).getBegin();
      IConceptGenerator serviceOutIrsHead =
        serviceRoot.getDirectSuccessor("выходные инфоресурсы").getGenerator();
      for (IConceptInt solverParam : slvOutParams) {
        // Here formal outputs are matched to actual ones by name, not by position.
        if (!((IConceptInt) serviceOutIrsHead).hasDirectSuccessorWithNameOrValue(solverParam.getName())) {
          IInforesource metaInSolver = solverParam.getSingleDirectSuccessor().getInforesource();
          //generate an output inforesource with a name not yet used in the container folder
          String newItemName = "Целевой ресурс по метаинформации " +
                                metaInSolver.getName();
          // Appends " (1)" until the name is free: if "N" is taken, the result is "N (1)", then "N
          // (1) (1)".
          while (serviceContainerFolder.hasDirectSuccessorWithNameOrValue(newItemName))
            newItemName += " (1)";
          // The inforesource is created persistent and linked into the folder. It is then given an
          // owner and a personal-fund flag, and later closed by resetPersistent.
          IInforesource newOutIr =
            ((IInforesourceInt)metaInSolver).getGeneratorByMeta().generatePersistent(newItemName);
          serviceContainerFolder.getGenerator().generateLink("Язык ИРУО", newOutIr);
          //TODO: add properties to outsourser
          //add the new outsourcing ir to folder etc...
          ff.setInforesourceOwner(newOutIr, user);
          ff.setInforesourceIsInPersonalFund(newOutIr, true);
          //add the name param
          serviceOutIrsHead.generateWithClonedName("имя параметра", solverParam).
            generateLink("Язык ИРУО", newOutIr);
          //the new ir should be closed
          ((IInforesourceInt)newOutIr).resetPersistent();
        }
      }
      // The folder date is updated once after all missing outputs are created.
      FundUtils.updateFolderDate(serviceContainerFolder, null);
    }

    // Outputs use the same positional rule as the inputs.
    for (int i =  0; i < srvOutParams.length; i++) {
      IInforesource solverOutIr = slvOutParams[i].getSingleDirectSuccessor().getInforesource();
      IInforesource serviceOutIr = srvOutParams[i].getSingleDirectSuccessor().getInforesource();
      //fact should be either same as formal or be generated by the same meta
      if (!((serviceOutIr.getMetaInforesource().is(solverOutIr)) || solverOutIr.is(IRUO))) {
        return
          "обнаружено несоответствие выходного формального (" + solverOutIr.getName() +
            ") и фактического (" + serviceOutIr.getName() + ", создан по метаинформации "
            + serviceOutIr.getMetaInforesource().getName() + ") параметров с индексом " +
            i + " (ошибка формирования сервиса)";
      }
    }
    //solver is available to user - give him read access
    if (prepareToStart && !ff.userHasReadAccessToIr(solverRoot.getInforesource(), user))
      ff.addInforesourceReadUser(solverIr, user);
    return "";
  }

  /**
   * Held as the internal interface so that path and completeness methods can be called without
   * casting.
   */
  private final IInforesourceInt serviceInforesource;
}
