/*
 * Runs the fund bootstrap chain first, then sets up the associative OS layer on top of the toolbox
 * it prepared. On the central node it imports platform inforesource bundles from the configured
 * directory, checks each key structure against storage by its registered full name, and links
 * structures to their translation resources. On every node it then builds a MasFacetImpl from
 * whatever was imported, which is all nulls off the central node, installs it in the toolbox, and
 * copies the startup options into public static fields, logging most of them.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.RunStyle;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Программа загрузки инфраструктуры ассоциативной ОС
 */
public class MasBootstrapper extends FundBootstrapper {

	
	/**
	 * Records the option values copied into the static fields at the end of bootstrapping.
	 */
	public final static Logger L = LoggerFactory.getLogger(MasBootstrapper.class);

	
  // static paramaters
  public static RunStyle runStyle;

  /**
   * Assigned only at the end of internalBootstrap, so it stays null until bootstrap has run.
   */
  public static String initialUserAndService;

  public static String[] subUsersAndServices;

  /**
   * Both values are copied from the options and logged once the facet has been installed.
   */
  public static boolean isSecondAdmSys;
  public static byte    workNodeCount;

  /**
   * Parses the arguments into MasOptions and runs the whole storage, fund and MAS chain.
   */
  public static void bootstrap(String toolname, String[] args) throws StorageException{
    internalBootstrap(new MasOptions(toolname, args));
  }

  /**
	 * Создаем и регистрируем (если не существуют) инфраструктуру ассоциативной ОС
	 */
  protected static void internalBootstrap(MasOptions options)
    throws StorageException {

    // Must run first: it prepares storage, the toolbox and the fund facet that tb.storage() and
    // the imports below depend on.
    FundBootstrapper.internalBootstrap(options);
	  // получение текущей конфигурации системы
    IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();
    StorageFacet sf = tb.storage();

    // These locals start as null and stay null on a non-central node, so the facet then receives
    // nulls.
    IInforesourceInt
        agentStructure = null,
        messageTemplateStructure = null,
        solverStructure = null,
        runningServiceStructure = null;

    IInforesource
        initMessageStructure = null,
        finMessageStructure = null,
        failureMessageStructure = null;

    IInforesourceInt allRunningServices = null;
    IInforesourceInt logStructure = null;

    IInforesource uiStructure = null;
    IInforesourceInt serviceStructure = null;
    IInforesourceInt userStructure = null;

    // Only the central node imports platform resources; other nodes skip straight to building the
    // facet.
    if(isCentralNode){

      // The returned list is not used here; the bundle is only imported.
      importInforesources("platform/languages.irs");

      List<IInforesourceInt> messageTemplateStructureList = importInforesources("platform/message_template_structure.irs");
      // These size checks run only with assertions enabled; without them, a bundle that is too
      // short fails at the get call instead.
      assert messageTemplateStructureList.size()==2;

      // In each two-entry bundle, index 0 is the structure and index 1 is its translation
      // resource, which is attached via setLanguageResourcesIr.
      messageTemplateStructure = messageTemplateStructureList.get(0);
      // Comparing with the storage lookup by full name confirms that the import registered the
      // structure under the name other code expects.
      assert messageTemplateStructure.equals(sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)) :
          "Структура шаблонов сообщений называется неправильно или импортирована некорректно";

      IInforesourceInt messageTemplateStructureTranslations = messageTemplateStructureList.get(1);
      messageTemplateStructure.setLanguageResourcesIr(messageTemplateStructureTranslations);

      List<IInforesourceInt> agentStructureList = importInforesources("platform/agent_structure.irs");
      assert agentStructureList.size()==2;

      agentStructure = agentStructureList.get(0);
      assert agentStructure.equals(sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME)):
          "Структура агентов называется неправильно или импортирована некорректно";

      IInforesourceInt agentStructureTranslations = agentStructureList.get(1);
      agentStructure.setLanguageResourcesIr(agentStructureTranslations);

      // Unlike most bundles here, this one takes its structure from index 1, and there is no size
      // assertion.
      uiStructure = (IInforesource) importInforesources("platform/ui.irs").get(1);
      assert uiStructure.equals(sf.getInforesource(Names.UI_STRUCTURE_FULL_NAME)):
          "Структура интерфейса называется неправильно или импортирована некорректно";

      // The result is discarded; this bundle is imported ahead of the solver structures.
      importInforesources("platform/log_structure_base.ir");

      List<IInforesourceInt> solverStructureList = importInforesources("platform/solver_structure.irs");
      assert solverStructureList.size()==2;

      solverStructure = solverStructureList.get(0);
      assert solverStructure.equals(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME)):
          "Структура решателей задач называется неправильно или импортирована некорректно";

      IInforesourceInt solverStructureTranslations = solverStructureList.get(1);
      solverStructure.setLanguageResourcesIr(solverStructureTranslations);

      initMessageStructure = (IInforesource) importInforesources("platform/init_message_structure.ir").get(0);
      assert initMessageStructure.equals(sf.getInforesource(Names.INIT_MESSAGE_STRUCTURE_FULL_NAME)):
          "Шаблон инициализирующего сообщения называется неправильно или импортирован некорректно"      ;

      finMessageStructure = (IInforesource) importInforesources("platform/fin_message_structure.ir").get(0);
      assert finMessageStructure.equals(sf.getInforesource(Names.FIN_MESSAGE_STRUCTURE_FULL_NAME)):
          "Шаблон финализирующего сообщения называется неправильно или импортирован некорректно";

      List<IInforesourceInt> serviceStructureList = importInforesources("platform/service_structure.irs");
      assert serviceStructureList.size()==2;

      serviceStructure = serviceStructureList.get(0);
      assert serviceStructure.equals(sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME)):
          "Структура сервисов называется неправильно или импортирована некорректно";

      IInforesourceInt serviceStructureTranslations = serviceStructureList.get(1);
      serviceStructure.setLanguageResourcesIr(serviceStructureTranslations);

      List<IInforesourceInt> users = importInforesources("platform/users.irs");
      assert users.size()==2;

      userStructure = users.get(0);
      assert userStructure.equals(sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME)):
          "Структура пользователей и сервисов называется неправильно или импортирована некорректно";

      // This structure is also taken from index 1 and cast to IInforesourceInt.
      runningServiceStructure = (IInforesourceInt) importInforesources("platform/running_service_structure.ir").get(1);
      assert runningServiceStructure.equals(sf.getInforesource(Names.RUNNING_SERVICE_STRUCTURE_FULL_NAME)):
          "Структура работающих сервисов называется неправильно или импортирована некорректно";

      // Taken from index 1; its generator is what the facet receives below.
      allRunningServices = (IInforesourceInt) importInforesources("platform/running_services.irs").get(1);
      assert allRunningServices.equals(sf.getInforesource(Names.ALL_RUNNING_SERVICES_FULL_NAME)):
          "Структура всех запущенных сервисов называется неправильно или импортирована некорректно";

      logStructure = (IInforesourceInt) importInforesources("platform/log_structure.ir").get(0);
      assert logStructure.equals(sf.getInforesource(Names.LOG_STRUCTURE_FULL_NAME)):
          "Структура логов называется неправильно или импортирована некорректно";

      failureMessageStructure = (IInforesource) importInforesources("platform/failure_message_structure.ir").get(0);
      assert failureMessageStructure.equals(sf.getInforesource(Names.FAILURE_MESSAGE_STRUCTURE_FULL_NAME)):
          "Шаблон сообщения об ошибке называется неправильно или импортирован некорректно";

      // The results of this and the next three imports are ignored.
      importInforesources("platform/metastructure.ir");

      importInforesources("platform/code_verifier_agent.irs");
      importInforesources("platform/system_agent.irs");
      importInforesources("platform/http_agent.irs");

      // There is no size check here, so a bundle with fewer than two entries throws at get(1).
      List<IInforesourceInt> icgIrs = importInforesources("platform/icg_structure.ir");
      icgIrs.get(0).setLanguageResourcesIr(icgIrs.get(1));

      importInforesources("platform/icg_interpreter_agent.ir");
      importInforesources("platform/technology_work_structure.irs");

      List<IInforesourceInt> queriesAndConditionsStructuresList = importInforesources("platform/queries_and_conditions_structures.irs");
      // The five entries pair as 0 with 3 and 1 with 4; index 2 is left untouched here.
      assert queriesAndConditionsStructuresList.size()==5;

      IInforesourceInt contextConditionsStructure = queriesAndConditionsStructuresList.get(0);
      IInforesourceInt contextConditionsStructureTranslations = queriesAndConditionsStructuresList.get(3);
      contextConditionsStructure.setLanguageResourcesIr(contextConditionsStructureTranslations);

      IInforesourceInt queriesStructure = queriesAndConditionsStructuresList.get(1);
      IInforesourceInt queriesStructureTranslations = queriesAndConditionsStructuresList.get(4);
      queriesStructure.setLanguageResourcesIr(queriesStructureTranslations);
      importInforesources("platform/lib_oper.irs");
    }

    // Built on every node; the generator is read only when allRunningServices was imported, so a
    // non-central node passes null.
    MasFacetImpl mas = new MasFacetImpl(
        allRunningServices==null ? null : allRunningServices.getGenerator(),
        runningServiceStructure,
        messageTemplateStructure,
        initMessageStructure,
        finMessageStructure,
        failureMessageStructure,
        agentStructure,
        logStructure, uiStructure,
        serviceStructure,
        solverStructure,
        userStructure);
    // From here on, toolbox users can reach the MAS facet.
    tb.setMasFacet(mas);

    runStyle = options.runStyle;
    L.info("runStyle = " + runStyle);
    initialUserAndService = options.initialUserAndService;
    L.info("initialUserAndService = " + initialUserAndService);
    // Stored without logging.
    subUsersAndServices = options.subUsersAndServices;

    isSecondAdmSys = options.isSecondAdmSys;
    L.info("isSecondAdmSys = " + isSecondAdmSys);

    workNodeCount = options.workNodeCount;
    L.info("workNodeCount = " + workNodeCount);

    // This option is only logged here and is not kept in a static field.
    L.info("cleanServices = " + options.cleanServices);
  }

}
