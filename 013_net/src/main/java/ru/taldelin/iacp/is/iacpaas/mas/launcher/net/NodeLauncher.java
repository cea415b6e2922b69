/*
 * Starts one node of the multi-agent platform running as a separate process. main bootstraps
 * configuration, gets the MAS facet and a node-set launcher, and, when the configured role is
 * central node, runs the initial service and then each listed sub-service beneath it. It then
 * creates a UI agent wired to an in-process connector and serves it on a background listener
 * thread. Every role then calls launch, unBootstrap runs in a finally block, and any exception is
 * logged instead of propagating.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.net;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.BaseOptions;
import ru.taldelin.iacp.is.iacpaas.bootstrap.UiBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemOptions;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.CentralNodeConnector;
import ru.taldelin.iacp.is.iacpaas.mas.CentralNodeLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.INodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.LocalWorkNodeConnector;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.RCHolder;
import ru.taldelin.iacp.is.iacpaas.mas.ResultExtractor;
import ru.taldelin.iacp.is.iacpaas.mas.ReturnResultInfo;
import ru.taldelin.iacp.is.iacpaas.mas.RunStyle;
import ru.taldelin.iacp.is.iacpaas.mas.RunningServiceCentralNodeImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.agents.UiAgentImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiStarter;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class NodeLauncher {
  public static final Logger L = LoggerFactory.getLogger(NodeLauncher.class);

  public static void main(String[] args) {
    try {
      try {
        L.info("Настраиваюсь...");
        UiBootstrapper.bootstrap("NodeLauncher", args);

        L.trace("Создаю запускатель процесса");

        // The cast assumes the bootstrap produced WholeSystemOptions; the run-style assert is
        // checked only when assertions are enabled.
        WholeSystemOptions options = (WholeSystemOptions) WholeSystemBootstrapper.options;
        assert options.runStyle == RunStyle.SEPARATE_PROCESSES: "Должен запускаться как раздельный процесс";

        MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        // The launcher is created before the role check because every role calls launch on it, and
        // the central branch also uses it to start sub-services.
        INodeSetLauncher launcher = mfi.createLauncher();
        if (WholeSystemBootstrapper.options.runRole == BaseOptions.RunRole.CENTRAL_NODE) {
          // это центральный узел. слушаю и запускаю все службы

          L.info("Это центральный узел");

          L.info("Запускаю начальный сервис");
          MasServiceFacet msf = IacpaasToolboxImpl.get().service();
          IService initialService = msf.getService(WholeSystemBootstrapper.initialUserAndService);
          IConcept initialServiceUser = msf.getUser(WholeSystemBootstrapper.initialUserAndService);

          // Access is granted before the service runs, and each sub-service below follows the same
          // order.
          mfi.grantAccessToServiceAndComponents(initialServiceUser, initialService);

          // The returned running service is passed as the parent to each sub-service and to the UI
          // agent.
          IRunningService runningService = SystemAgentToMasFacetImplBridge.runService(mfi, initialService, initialServiceUser, null);
          // A null list means only the initial service runs.
          if (WholeSystemBootstrapper.subUsersAndServices != null) {
            L.trace("Запускаю остальные сервисы");
            for (String subUserAndService : WholeSystemBootstrapper.subUsersAndServices) {
              IService subService = msf.getService(subUserAndService);
              IConcept subServiceUser = msf.getUser(subUserAndService);
              // The cast below relies on the launcher being a CentralNodeLauncher in the central
              // role.
              mfi.grantAccessToServiceAndComponents(subServiceUser, subService);
              ((CentralNodeLauncher)launcher).runService(subService, subServiceUser, runningService);
            }
          }

          // The UI agent is built only after all sub-services have been started.
          UiAgentImpl uia = createUiAgent(launcher, runningService);

          // The listener has its own thread, so main goes on to launch without waiting for it.
          runIOagent(uia);
        }

        L.trace("Запускаю процесс");
        launcher.launch();
      } finally {
        // Runs whether launch returned normally or any earlier step threw.
        WholeSystemBootstrapper.unBootstrap();
      }
    } catch (Exception e) {
      L.error("Обнаружена ошибка, завершаю работу процесса", e);
    }
  }

  private static UiAgentImpl createUiAgent(INodeSetLauncher launcher, IRunningService runningService) throws PlatformException {
    final MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();

    // ui view
    final UiAgentImpl uia;

    // The agent is made the UI view of the running service so that service can address it.
    uia = (UiAgentImpl) mas.createAgentImpl(Pathes.join(Names.UI_FOLDER_FULL_NAME, "Интерфейсный Агент"), runningService, true);
    ((RunningServiceCentralNodeImpl)runningService).setUiView(uia.getAgentPtr());

    // Connects the UI agent to the central node inside this process. sendMessage pushes onto the
    // running service's queue instead of sending over a network. runLocally runs one block
    // production for the UI agent and extracts the result fields from the holder.
    LocalWorkNodeConnector localNodeConnector = new LocalWorkNodeConnector(){
      @Override
      public void sendMessage(IRunningService runningService, AgentPtr recepient, Message message, AgentPtr sender)
          throws StorageException {
        ((RunningServiceCentralNodeImpl)runningService).pushToQueue(message, recepient, sender);
      }
      @Override
      public ReturnResultInfo runLocally(long messageId, final long senderId, final long runningServiceId) throws PlatformException {
        RCHolder rch = new RCHolder();
        // runningServiceId is not used; the production always runs against the captured UI agent.
        mas.executeSingleBlockProduction(messageId, senderId, uia, rch);

        return ResultExtractor.extractResultCreatorFields(rch.getRC());
      }
      @Override
      public long getNodeId() throws StorageException {
        // Not expected to be called for this connector; with assertions off it returns 0.
        assert false;
        return 0;
      }
    };
    ((CentralNodeConnector)CentralNodeConnector.getInstance()).setLocalNodeForAgent(localNodeConnector, uia.getId());

    // The same connector is also registered with the central connector under the UI agent's id
    // just above.
    uia.setIoNodeConnector(localNodeConnector);
    return uia;
  }

  private static void runIOagent(final UiAgentImpl uia) {

    // The thread is non-daemon by default, so while listen runs it keeps the JVM alive after main
    // returns.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Fixed port. An I/O failure is logged and ends this thread, while the node keeps
          // running.
          UiStarter.listen(2222, uia);
        } catch (IOException e) {
          L.error("Не удалось запустить слушатель интерфейса", e);
        }
      }
    }).start();

  }
}
