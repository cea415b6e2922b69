/*
 * Serves a JavaScript viewer and editor of inforesources. Each UI parameter message is dispatched
 * on its action to one of several replies: the editor page, compressed JSON exports of whole
 * inforesources or subtrees, blobs or language resources. A request can also be forwarded to an
 * external agent found through a lookup-table agent call. The exporters recurse over concepts and
 * append to the shared `json` buffer while recording ids in `visitedConcepts`, so each export
 * resets both before it starts and one export must finish before the next begins. External agents
 * answer through the `ShowSubnetworkReplyMessage` production, which either shows their interface
 * again or renders it to HTML. The current state stores the unfolded concepts and the last seen
 * modification date, and both feed later exports and `checkReload`.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Реализация агента, отвечающего за просмотр информации для управления отображением/редактированием
 * JavaScript-интерфейса.
 */
public class ViewJavaScriptInterfaceControllerAgentImpl extends EditViewHelper_Act {
  public static final Logger L = LoggerFactory.getLogger(ViewJavaScriptInterfaceControllerAgentImpl.class);

  /**
   * Output buffer shared by every exporter. It is replaced by `exportToJson` and by the subnetwork
   * branch of `callViewerAction`, and the recursive methods only ever append to it.
   */
  StringBuilder json;
  /**
   * Set on each navigation request before any export runs. When true, `exportRelatedConcept`
   * leaves out the potential-relation nodes, so the client gets existing children only.
   */
  boolean isViewController;

  static {
    // Runs once when the class is loaded, before any instance exists, and passes this class to the
    // inherited production description.
    describeAgentProductionsSimple(ViewJavaScriptInterfaceControllerAgentImpl.class);
  }

  public ViewJavaScriptInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
    super(runningService, agentInforesource);
    // Starts each agent instance with an empty list. `exportRelatedConcept` checks this list to
    // mark a node with "open".
    unfoldedConceptsIds = new ArrayList<>();
    needTranslation = false;
  }

  /**
   * Handles a UI parameters message. The UI abstract model is saved first, because every reply
   * below fetches it again with `loadUIAbstractModel`. The action comes from "act", then "action",
   * then defaults to "init", and "submit", "raw" and "show" are also folded into "init" (for
   * example act absent and action=show gives init). When actionForExternalAgent=view, the request
   * goes straight to an external agent and skips the action dispatch and `prepareForNavigation`.
   */
  public void runProduction(UiParamsMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
    UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
    IInforesource irUI = msg.getUIAbstractModel();
    saveUIAbstractModel(irUI);
    ui = new UiBuildHelper(irUI);
    String solver;
    // This marker parameter short-circuits everything else and shows a plain text window that
    // names the solver.
    if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
      rc.uiShowWindowResultMessage.create(rc.getSender(), loadUIAbstractModel())
          .setInterface(ui.text("У Вас отсутствуют запущенные сервисы для решателя '" + solver + "'."));
      return;
    }
    String action = msg.getParam("act");
    if (action == null) {
      action = msg.getParam("action");
    }
    if (action == null) {
      action = "init";
    }
    if (ParamChecker.equalsToSome(action, new String[]{"submit", "raw", "show"})) {
      action = "init";
    }
    // Only the value "view" is acted on here. Any other value, or the default "none", falls
    // through to normal navigation.
    String actionForExternalAgent = msg.getParam("actionForExternalAgent", "none");
    if ("view".equals(actionForExternalAgent)) {
      long conceptId;
      try {
        // A missing cId defaults to "0" and parses without error, so only a non-numeric value
        // reaches the catch block.
        conceptId = Long.parseLong(msg.getParam("cId", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent, ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения параметра cId для actionForExternalAgent="
                + actionForExternalAgent + ": " + ex.getMessage(), false));
        return;
      }
      IConceptInt concept = getConcept(conceptId);
      if (concept != null) {
        long relId = 0L;
        IConcept mc = null;
        String relIdParam = msg.getParam("rId", "");
        // With no rId, the code takes the meta end of the first incoming relation whose meta end
        // is not the root of the initial inforesource. If every incoming relation points there,
        // `mc` keeps the last one examined, and with no incoming relations it stays null. `relId`
        // stays 0.
        if ("".equals(relIdParam)) {
          long iruoRootId = IacpaasToolboxImpl.get().storage().getInitialInforesource().getRoot().getId();
          for (IRelationInt r : concept.getIncomingRelations()) {
            mc = r.getMetaRelationEnd();
            if (!mc.is(iruoRootId)) {
              break;
            }
          }
        } else {
          // This parse is not inside a try block, so a non-numeric rId throws out of the method.
          // If no incoming relation has this id, `mc` stays null.
          relId = Long.parseLong(relIdParam);
          for (IRelationInt r : concept.getIncomingRelations()) {
            if (r.is(relId)) {
              mc = r.getMetaRelationEnd();
              break;
            }
          }
        }

        // The lookup table maps the meta concept to an agent call. The agent's inforesource comes
        // through the "агент" link, and the extra parameters sit under "параметры".
        IConceptInt agentCall = getLookupTableAgentCall(mc);
        IInforesourceInt agentIr = (IInforesourceInt)agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
        IConcept lookupParameters = agentCall.getDirectSuccessor("параметры");

        // call agent
        long agentIrCode = agentIr.getCode();
        ShowSubnetworkIntMessage ssMsg;
        // An agent whose root has no "локальная структура данных" is addressed by its inforesource
        // code alone. Otherwise the message goes to the instance whose structure was linked under
        // "Структура агента" in the concept's unfolded record, a link that the callAgent branch
        // creates.
        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
          ssMsg = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage
              .create(agentIrCode)
              .getInforesource(), mas);
        } else {
          ssMsg = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage
              .create(mas.getAgentPtr(
                  ((IConceptInt)findFirstInUnfolded(concept))
                      .getDirectSuccessorByMeta("Структура агента")
                      .getInforesource()
              ))
              .getInforesource(), mas);
        }
        // Forwards the concept, the relation id (0 when rId was absent), every incoming parameter
        // and file, the lookup parameters and the UI model. The agent's answer returns through the
        // `ShowSubnetworkReplyMessage` production.
        ssMsg
            .setData(concept, relId)
            .setParams(msg)
            .setFiles(msg)
            .setLookupTableParameters(lookupParameters)
            .setUIAbstractModel(loadUIAbstractModel());
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для actionForExternalAgent="
                + actionForExternalAgent, false));
      }
    } else {
      // Prepares navigation state, then hashes the unfolded concepts of the current state. Because
      // the flag is a local set to false, the hashing runs on every navigation request.
      prepareForNavigation(msg, rc, true);
      IConceptInt currentState = getCurrentState();
      boolean unfoldedHashed = false;
      if (!unfoldedHashed) {
        hashUnfoldedConcepts(currentState);
      }

      // Must be computed before `callViewerAction`, because the exports it triggers read this
      // field to decide whether to emit potential relations.
      isViewController = ExViewJSUiControllerIr.is(runningService.getService().getSolver().getUiControllerAgentInforesource());

      // A false result means the action matched no known branch. Errors inside a known branch have
      // already produced their own reply.
      if (!callViewerAction(msg, rc, action)) {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Неожиданное значение параметра action=" + action, false));
      }
    }
  }

  /**
   * Dispatches on the action through a chain of independent checks. Every matched branch sends
   * exactly one reply and returns true, even when that reply is an error built with `asJson(...,
   * false)`; false is returned only for an unknown action. Large string replies get
   * `setSizeQuotaFactor((byte)-1)` on their inforesource before the result is stored. Defaults for
   * "full", "loadExternal" and "exportForLinks" differ between branches.
   */
  @SuppressWarnings("unchecked")
  boolean callViewerAction(UiParamsIntMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc, String action)
      throws PlatformException {

    if ("init".equals(action)) {
      // Records the inforesource's current date in the local state, so that a later "checkReload"
      // can tell whether the resource changed since the page was opened.
      setLastModificationDateToLocal(processedInforesource);

      String agentInternalName = msg.getParam("agentInternalName", "EditViewJavaScriptInterfaceControllerAgent");
      String jsFileName = msg.getParam("jsfilename", "InfoeditorInit");
      // All incoming parameters except "action" are passed to the script page, plus a direct
      // window mode and the read-only flag. The page is requested at 800 by 750.
      Map<String, Object> jsParams = msg.getAllParams();
      jsParams.remove("action");
      jsParams.put("wmode", "direct");
      jsParams.put("isViewOnlyMode", isReadOnlyMode);
      rc.uiShowWindowResultMessage.create(rc.getSender(), loadUIAbstractModel())
          .setInterface(ui.js(agentInternalName, jsFileName, 800, 750, jsParams));

      return true;
    }

    if ("load".equals(action)) {
      // Full export (simple-load false) of the processed inforesource. Unlike the other branches,
      // external concepts are loaded by default here.
      String jsonStr = exportToJson(processedInforesource, false,
          "true".equals(msg.getParam("loadExternal", "true")),
          "true".equals(msg.getParam("exportForLinks", "false")));
      jsonStr = zip(jsonStr);
      UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
          rc.getSender(), loadUIAbstractModel());
      ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
      returnStringMessage.setResult(jsonStr);

      return true;
    }

    // Exports one subtree. "loadSubNetwork" measures externality against the processed
    // inforesource, while "loadExternalSubNetwork" uses the subroot's own inforesource, so
    // concepts there are not flagged external. This branch resets `visitedConcepts` and `json`
    // itself because it calls the recursive exporters directly.
    if ("loadSubNetwork".equals(action) || "loadExternalSubNetwork".equals(action)) {
      long subNetworkRootId;
      try {
        // No default is given here, so a missing subRootId reaches `Long.parseLong(null)`, which
        // throws `NumberFormatException` and is caught below.
        subNetworkRootId = Long.parseLong(msg.getParam("subRootId"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра subRootId для action=" + action, ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения целочисленного параметра subRootId для action="
                + action + ": " + ex.getMessage(), false));
        return true;
      }

      IConceptInt subNetworkRoot = getConcept(subNetworkRootId);

      if (subNetworkRoot != null) {
        visitedConcepts.clear();
        json = new StringBuilder();
        // The "full" parameter defaults to "false", which selects the simple exporter. Only the
        // exact value "false" does so.
        boolean isSimpleLoad = "false".equals(msg.getParam("full", "false"));
        if (isSimpleLoad) {
          exportRelatedConceptSimple(subNetworkRoot, null,
              "loadSubNetwork".equals(action) ? processedInforesource : (IInforesourceInt)subNetworkRoot.getInforesource(),
              "true".equals(msg.getParam("loadExternal", "false")),
              "true".equals(msg.getParam("exportForLinks", "false")));
        } else {
          exportRelatedConcept(subNetworkRoot, null,
              "loadSubNetwork".equals(action) ? processedInforesource : (IInforesourceInt)subNetworkRoot.getInforesource(),
              "true".equals(msg.getParam("loadExternal", "false")),
              "true".equals(msg.getParam("exportForLinks", "false")));
        }
        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(zip(json.toString()));
      } else {
        // The local `json` shadows the field. On a missing subroot, the reply bundles the error
        // text, itself a JSON string, with a full export of the processed inforesource, and both
        // are zipped together.
        Json json = Json.object();
        json.set("errorMessage",
            asJson("В хранилище не найдено понятие с идентификатором, "
                + "равным значению параметра subRootId=" + subNetworkRootId + " для action=" + action, false));
        json.set("data",
            exportToJson(processedInforesource, false, true, "true".equals(msg.getParam("exportForLinks", "false"))));
        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(zip(json.toString()));
      }

      return true;
    }

    // The index is parsed as a byte, so values outside -128..127 fail in the parse and get the
    // error reply. Access "full" (case-insensitive, and the default) picks the solver's owned
    // resources; any other value picks the read-only ones.
    if ("getOwnIr".equals(action)) {
      byte number;
      try {
        number = Byte.parseByte(msg.getParam("number"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра number для action=getOwnIr", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения целочисленного параметра number для action="
                + "getOwnIr: " + ex.getMessage(), false));
        return true;
      }
      boolean fullAccess = "full".equalsIgnoreCase(msg.getParam("access", "full"));
      IInforesource[] owns = fullAccess
          ? runningService.getService().getSolver().getOwns()
          : runningService.getService().getSolver().getReadOnlyOwns();
      // Negative indices parse as valid bytes, so both bounds are checked. For example, number=2
      // with three owned resources is accepted, and number=3 is answered with the range [0, 3).
      if (number >= 0 && number < owns.length) {
        IInforesourceInt ownIr = (IInforesourceInt)owns[number];
        IInforesource lookupTableStructure =
            IacpaasToolboxImpl.get().storage().getInforesource(Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME);
        // Resources structured as lookup tables are refused and never exported.
        if (!ownIr.getMetaInforesource().is(lookupTableStructure)) {
          // Simple export is chosen when full equals "false", which is also the default. Any other
          // value, such as "true", gives the full exporter.
          String jsonStr = exportToJson(ownIr,
              "false".equals(msg.getParam("full", "false")),
              "true".equals(msg.getParam("loadExternal", "false")),
              "true".equals(msg.getParam("exportForLinks", "false")));
          jsonStr = zip(jsonStr);
          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
              rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
          returnStringMessage.setResult(jsonStr);
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Выполняется запрос собственного информационного ресурса (action=getOwnIr) '"
                  + ownIr.getName() + "' который является таблицей соответствий", false));
        }
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Полученное значение параметра number=" + number
                + " не принадлежит целочисленному диапазону [0, " + owns.length + ") для action=getOwnIr", false));
      }

      return true;
    }

    // Same flow as getOwnIr but over the service's outputs, without the access switch and without
    // the lookup-table check.
    if ("getOutputIr".equals(action)) {
      byte number;
      try {
        number = Byte.parseByte(msg.getParam("number"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра number для action=getOutputIr", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения целочисленного параметра number для action="
                + "getOutputIr: " + ex.getMessage(), false));
        return true;
      }
      IInforesource[] outputs = runningService.getService().getOutputs();
      if (number >= 0 && number < outputs.length) {
        IInforesourceInt outputIr = (IInforesourceInt)outputs[number];
        String jsonStr = exportToJson(outputIr,
            "false".equals(msg.getParam("full", "false")),
            "true".equals(msg.getParam("loadExternal", "false")),
            "true".equals(msg.getParam("exportForLinks", "false")));
        jsonStr = zip(jsonStr);
        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
            rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(jsonStr);
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Полученное значение параметра number=" + number
                + " не принадлежит целочисленному диапазону [0, " + outputs.length + ") для action=getOutputIr", false));
      }

      return true;
    }

    // Finds a processed inforesource by its parameter name. An empty or missing name and an
    // unknown name each get their own error reply.
    if ("getProcessedIr".equals(action)) {
      String paramName = msg.getParam("paramName", "");
      if (!"".equals(paramName)) {
        IInforesourceInt processedIr = (IInforesourceInt)runningService.getProcessedInforesource(paramName);
        if (processedIr != null) {
          IInforesource lookupTableStructure =
              IacpaasToolboxImpl.get().storage().getInforesource(Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME);
          // Lookup-table resources are refused here just as in getOwnIr.
          if (!processedIr.getMetaInforesource().is(lookupTableStructure)) {
            String jsonStr = exportToJson(processedIr,
                "false".equals(msg.getParam("full", "false")),
                "true".equals(msg.getParam("loadExternal", "false")),
                "true".equals(msg.getParam("exportForLinks", "false")));
            jsonStr = zip(jsonStr);
            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
                rc.getSender(), loadUIAbstractModel());
            ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
            returnStringMessage.setResult(jsonStr);
          } else {
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
                .setResult(asJson("Выполняется запрос обрабатываемого информационного ресурса (action=getProcessedIr) '"
                    + processedIr.getName() + "' который является таблицей соответствий", false));
          }
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Среди обрабатываемых информационных ресурсов не найден ресурс по имени "
                  + "параметра '" + paramName + "' для action=getProcessedIr", false));
        }
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Не найден параметр paramName или не удалось получить его значение "
                + "для action=getProcessedIr", false));
      }

      return true;
    }

    // Compares the resource's date with the one stored by "init". If they differ, or nothing was
    // stored, the full export is sent unzipped. The stored date is not refreshed here, so after a
    // change every check returns the export until the next "init".
    if ("checkReload".equals(action)) {
      if (!processedInforesource.getDate().equals(getLastModificationDateFromLocal())) {
        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
            rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(exportToJson(processedInforesource, false, true, "true".equals(msg.getParam("exportForLinks", "false"))));
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("ok", true));
      }

      return true;
    }

    // The code defaults to "0", which is treated as missing and answered with an error.
    if ("loadIr".equals(action)) {
      long irCode;
      try {
        irCode = Long.parseLong(msg.getParam("irCode", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра irCode для action=loadIr", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения параметра irCode для action=loadIr: "
                + ex.getMessage(), false));
        return true;
      }
      // `switchCode` converts the client's code before the storage lookup.
      if (irCode != 0L) {
        IInforesourceInt irToLoad = IacpaasToolboxImpl.get().storage()
            .getInforesource(IacpaasToolboxImpl.get().storage().switchCode(irCode));
        // The condition refuses the request when the resource is missing, or when the user lacks
        // read access and the resource is in a personal fund. Resources outside personal funds
        // load without the read check. The user id is the user name parsed as a long.
        if (irToLoad == null || !(IacpaasToolboxImpl.get().fund().userHasReadAccessToIr(irToLoad,
            Long.parseLong(((IRunningServiceInt) runningService).getUser().getName()))
            || !IacpaasToolboxImpl.get().fund().isInforesourceInPersonalFund(irToLoad))) {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Информационный ресурс с кодом irCode=" + irCode + " недоступен для action=loadIr",
                  false));
          return true;
        }

        // This export is sent without zipping.
        String jsonStr = exportToJson(irToLoad,
            "false".equals(msg.getParam("full", "false")),
            "true".equals(msg.getParam("loadExternal", "false")),
            "true".equals(msg.getParam("exportForLinks", "false")));

        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
            rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(jsonStr);
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Не найден параметр irCode или не удалось получить его значение для action=loadIr",
                false));
      }

      return true;
    }

    // Returns a terminal blob value as Base64 of its raw bytes, with name, size and mime type.
    // Here "success" is a JSON boolean, unlike the string produced by `asJson`.
    if ("getBlob".equals(action)) {
      long conceptId;
      try {
        // No default is given here, so a missing cId fails in the parse and is caught.
        conceptId = Long.parseLong(msg.getParam("cId"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра cId для action=getBlob", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения параметра cId для action=getBlob: " + ex.getMessage(),
                false));
        return true;
      }

      IConceptInt blobConcept = getConcept(conceptId);

      if (blobConcept != null) {
        if (ConceptType.TERMINAL_VALUE == blobConcept.getType() && ValueType.BLOB == blobConcept.getValueType()) {
          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
              rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
          Blob blob = (Blob)blobConcept.getValue();
          Json json = Json.object();
          json.set("success", true);
          json.set("data", Base64.getEncoder().encodeToString(blob.getBytes()));
          json.set("name", blob.getName());
          json.set("size", blob.getSize());
          json.set("mime-type", blob.getMime());
          returnStringMessage.setResult(json.toString());
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Понятие " + blobConcept + " не является терминалом-значением типа "
                  + ValueType.BLOB.toHumanString() + " для action=getBlob", false));
        }
      } else {
        // Same fallback as the missing-subroot case: the error is zipped together with a full
        // export of the processed inforesource.
        Json json = Json.object();
        json.set("errorMessage",
            asJson("В хранилище не найдено понятие с идентификатором, равным значению параметра cId="
                + conceptId + " для action=getBlob", false));
        json.set("data",
            exportToJson(processedInforesource, false, true, "true".equals(msg.getParam("exportForLinks", "false"))));
        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
            rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult(zip(json.toString()));
      }

      return true;
    }

    // Returns the language-resource inforesource tied either to the concept's own inforesource or,
    // with meta=true, to that of its meta concept. It is exported in simple form without external
    // concepts and without zipping.
    if ("getTranslationIr".equals(action)) {
      long cId;
      try {
        cId = Long.parseLong(msg.getParam("irCid", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра irCid для action=getTranslationIr", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения параметра irCid для action=getTranslationIr: "
                + ex.getMessage(), false));
        return true;
      }
      IConceptInt concept = getConcept(cId);
      if (concept != null) {
        boolean needTraslationForMeta = "true".equals(msg.getParam("meta", "false"));
        IInforesourceInt languageResourcesIr = (IInforesourceInt)(needTraslationForMeta
            ? concept.getMetaConcept().getInforesource().getLanguageResourcesIr()
            : concept.getInforesource().getLanguageResourcesIr());
        if (languageResourcesIr != null) {
          String jsonStr = exportToJson(languageResourcesIr, true, false,
              "true".equals(msg.getParam("exportForLinks", "false")));
          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(
              rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
          returnStringMessage.setResult(jsonStr);
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Инфоресурсу " + concept.getInforesource() + " не сопоставлен "
                  + "инфоресурс с языковыми переводами (action=getTranslationIr)", false));
        }
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Не найден параметр irCid или не удалось получить его значение для action=getTranslationIr",
                false));
      }

      return true;
    }

    // Only agentCallMode=view is handled. It starts an external agent for the concept chosen on
    // the client, and any other mode gets an error reply.
    if ("callAgent".equals(action)) {
      String agentCallMode = msg.getParam("agentCallMode", "");
      if ("view".equals(agentCallMode)) {
        long conceptId;
        try {
          conceptId = Long.parseLong(msg.getParam("cId", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode="
              + agentCallMode, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Ошибка при получении значения параметра cId для action=" + action
                  + ", agentCallMode=" + agentCallMode + ": " + ex.getMessage(), false));
          return true;
        }
        IConceptInt c = getConcept(conceptId);
        if (c != null) {
          // The meta concept is taken from the concept's generator, and the lookup table then
          // gives the agent to call and its extra parameters.
          IConceptGenerator concept = c.getGenerator();
          IConcept metaConcept = concept.getMetaConcept();
          IConceptInt agentCall = getLookupTableAgentCall(metaConcept);
          IInforesourceInt agentIr =
              (IInforesourceInt)agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
          long agentIrCode = agentIr.getCode();
          IConcept lookupParams = agentCall.getDirectSuccessor("параметры");
          long rid = 0L;
          try {
            // rId defaults to "0", and a non-numeric value gets an error reply before any unfolded
            // state is touched.
            rid = Long.parseLong(msg.getParam("rId", "0"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра rId для action=" + action + ", agentCallMode="
                + agentCallMode, ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
                .setResult(asJson("Ошибка при получении значения параметра rId для action=" + action
                    + ", agentCallMode=" + agentCallMode + ": " + ex.getMessage(), false));
            return true;
          }
          // Marks the concept as unfolded through this relation. The returned record is needed
          // below to attach the agent structure.
          IConceptGenerator unfoldedHead = addToUnfolded(concept, rid, true);

          ShowSubnetworkIntMessage ssMsg;
          if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
            ssMsg = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage
                .create(agentIrCode)
                .getInforesource(), mas)
                .setData(concept, rid)
                .setLookupTableParameters(lookupParams)
                .setUIAbstractModel(loadUIAbstractModel());
          } else {
            // Agents with local data get a fresh instance. Its inforesource is linked under
            // "Структура агента" in the unfolded record, which is where the
            // actionForExternalAgent=view path later finds the same instance through
            // `findFirstInUnfolded`.
            AgentPtr agentInst = createAgentInstance(agentIrCode);
            unfoldedHead.generateLink("Структура агента", agentInst.getAgentInforesource());

            ssMsg = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage
                .create(agentInst)
                .getInforesource(), mas);
          }
          // Unlike the actionForExternalAgent path, no incoming parameters or files are forwarded,
          // only the concept, the relation id, the lookup parameters and the UI model.
          ssMsg
              .setData(concept, rid)
              .setLookupTableParameters(lookupParams)
              .setUIAbstractModel(loadUIAbstractModel());
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action="
                  + action + ", agentCallMode=" + agentCallMode, false));
        }
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Не найден параметр agentCallMode или не удалось получить его значение для action="
                + "callAgent", false));
      }

      return true;
    }
    return false;
  }

  /**
   * Handles an external agent's answer. The concept must be present and already unfolded,
   * otherwise a `MasException` is thrown. Replies go to `getUiView()` rather than to the sender.
   * The kind of the interface's first attribute element decides how the answer is shown.
   */
  public void runProduction(ShowSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
    ShowSubnetworkReplyIntMessage msg = new ShowSubnetworkReplyIntMessage(message.getInforesource(), mas);
    IConcept concept = msg.getConcept();
    IConceptInt iFace = (IConceptInt)msg.getInterface();
    if (concept == null) {
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource())
          + "' пришло сообщение по шаблону ShowSubnetworkReplyMessage с неверными данными: не указано отображаемое понятие.");
    }
    IConceptGenerator unfoldedHead = findFirstInUnfolded(concept);
    if (unfoldedHead == null) {
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource())
          + "' пришло сообщение по шаблону ShowSubnetworkReplyMessage с неверными данными: отображаемое понятие = '"
          + concept + "' не является развернутым.");
    }

    // Takes the first outgoing relation of the interface's "atrs" node. The name of the
    // inforesource holding that relation's meta end selects the branch below.
    IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
    IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
    if ("aRdr".equals(elementMetaIr.getName())) {
      // ref from 'returning agent'
      IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
      // Adds system attributes actionForExternalAgent=view and cId, so that a submission from this
      // interface comes back through the view branch of the UI parameters production with the same
      // concept.
      sysAttrs.generateWithName("атрибут", "actionForExternalAgent").generateWithValue("значение", "view");
      sysAttrs.generateWithName("атрибут", "cId").generateWithValue("числовое значение", ((IConceptInt)concept).getId());
      rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel())
          .setInterface(iFace);
    } else if ("aDoB".equals(elementMetaIr.getName())) {
      // doBusinessByAgent from 'returning agent'
      rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel())
          .setInterface(iFace);
    } else {
      // otherwise the interface is rendered to HTML
      Object html = HtmlRender.render(iFace);
      // Only a String result is sent back; any other render result produces no reply.
      if (html instanceof String) {
        UiReturnStringMessage returnStringMessage =
            rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel());
        ((IInforesourceInt)returnStringMessage.getInforesource()).setSizeQuotaFactor((byte)-1);
        returnStringMessage.setResult((String)html);
      }
    }
  }

  /**
   * Resets the shared visited set and buffer, then exports from the root with no incoming
   * relation, which makes the exporter write the inforesource header. Returns the finished buffer
   * as a string.
   */
  protected String exportToJson(IInforesourceInt exportedInforesource,
                                boolean isSimpleLoad, boolean loadForExternalConcepts, boolean exportForLinks)
      throws PlatformException {

    visitedConcepts.clear();
    json = new StringBuilder();

    if (isSimpleLoad) {
      exportRelatedConceptSimple(exportedInforesource.getRoot(),
          null, exportedInforesource, loadForExternalConcepts, exportForLinks);
    } else {
      exportRelatedConcept(exportedInforesource.getRoot(),
          null, exportedInforesource, loadForExternalConcepts, exportForLinks);
    }

    return json.toString();
  }

  /**
   * Writes one JSON object for a concept and, recursively, its children into `json`. Fields cover
   * ids, name or value, meta name, node type, comments, externality, dependent clones, reuse,
   * cycles, unfolded state and agent calls. Children are followed along outgoing relations under
   * the same exported inforesource and flags.
   */
  protected void exportRelatedConcept(IConceptInt concept, IRelationInt inRelation,
                                      IInforesourceInt exportedInforesource,
                                      boolean loadForExternalConcepts,
                                      boolean exportForLinks) throws PlatformException {

    json.append("{");

    long relId = 0L;
    if (inRelation != null) {
      relId = inRelation.getId();
    }

    // The header is written only for the exported root reached without a relation.
    if (concept.is(exportedInforesource.getRoot()) && relId == 0L) {
      Locale irLang = exportedInforesource.getInforesourceLanguage();
      // An inforesource with no language gets Russian written back to it, and the ISO 639-2
      // three-letter code ("rus") is emitted.
      if (irLang == null) {
        exportedInforesource.setInforesourceLanguage(irLang = new Locale("ru"));
      }
      json.append("\"irLang\":\"").append(irLang.getISO3Language()).append("\",");
      json.append("\"uiLang\":\"").append(getCurrentLanguage().getISO3Language()).append("\",");
      json.append("\"irCode\":\"").append(exportedInforesource.getCode()).append("\",");
      json.append("\"pathToIr\":\"").append(ConceptAndAttrUtils.forJSON(getCachedInforesourceFullPath(exportedInforesource, false))).append("\",");
      IInforesourceInt metaIr = (IInforesourceInt)exportedInforesource.getMetaInforesource();
      // The meta code is omitted when the meta inforesource's root is `iruoRootId`.
      if (!metaIr.getRoot().is(iruoRootId)) {
        json.append("\"metaIrCode\":\"").append(metaIr.getCode()).append("\",");
      }
    }

    long cid = concept.getId();
    json.append('\"').append("cId").append("\":\"").append(cid).append("\",");
    json.append('\"').append("rId").append("\":\"").append(relId).append("\",");
    ConceptType conceptType = concept.getType();
    // Terminal values are emitted under "value"; every other type is emitted under "name".
    json.append(ConceptType.TERMINAL_VALUE == conceptType ? "\"value\":\"" : "\"name\":\"")
        .append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(concept))).append("\",");

    IRelationInt inMetaRelation = inRelation != null ? inRelation.getMetaRelation() : null;
    // With an incoming relation, the meta concept is the end of that relation's meta relation. For
    // the root, it comes from the generator.
    IConcept metaConcept = inRelation != null ? inMetaRelation.getEnd() : concept.getGenerator().getMetaConcept();
    json.append("\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(metaConcept))).append("\",");

    boolean isTerminal = concept.isTerminal();

    // The node-type literal closes its own quote, so each later field starts with a comma.
    json.append("\"nodeType\":\"").append(isTerminal ? "terminal\"" : "noterminal\"");
    if (isTerminal) {
      json.append(",\"valueType\":\"").append(concept.getValueType().toString()).append('\"');
    }
    String conceptComment = concept.getComment();
    if (!"".equals(conceptComment)) {
      json.append(",\"comment\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(conceptComment))).append('\"');
    }

    boolean isMetaInformation = concept.isMetaInformation();
    if (!isMetaInformation && isAlt((IConceptInt)metaConcept)) {
      json.append(",\"isAlt\":\"true\"");
    }
    // Metainformation concepts report the specifier and restrictor of their own incoming relation;
    // other concepts report those of its meta relation.
    if (inRelation != null) {
      json.append(",\"specifier\":\"")
          .append(
              isMetaInformation ? inRelation.getEndSp().toString() : inRelation.getMetaRelation().getEndSp().toString()
          ).append('\"');
      json.append(",\"restrictor\":\"")
          .append(
              isMetaInformation ? inRelation.getRestrictorType().toString() : inRelation.getMetaRelation().getRestrictorType().toString()
          ).append('\"');
      if (isMetaInformation) {
        String relationComment = inRelation.getComment();
        if (!"".equals(relationComment)) {
          json.append(",\"rComment\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(relationComment))).append('\"');
        }
      }
    }

    IInforesourceInt conceptIR = (IInforesourceInt)concept.getInforesource();
    // A concept is external when it belongs to an inforesource other than the one being exported.
    // Its hint gives the inforesource path and, for non-root concepts, the path from the root.
    boolean isExternalConcept = !conceptIR.is(exportedInforesource);
    if (isExternalConcept) {
      json.append(",\"externalConcept\":\"true\"");
      String externalConceptHint;
      if (ConceptType.ROOT == conceptType) {
        externalConceptHint = "ссылка на корневое понятие ИР '" + getCachedInforesourceFullPath(conceptIR, false) + "'";
      } else {
        externalConceptHint = "ссылка в ИР '" + getCachedInforesourceFullPath(conceptIR, false)
            + "' (путь к понятию: " + conceptIR.getName() + InforesourcePathes.getPathFromRoot(concept, true) + ")";
      }
      json.append(",\"externalConceptHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(externalConceptHint))).append('\"');
    }

    IConcept originalConcept = concept.getOriginalConcept();
    if (originalConcept != null) {
      IInforesourceInt originalConceptIR = (IInforesourceInt)originalConcept.getInforesource();
      json.append(",\"depClone\":\"true\"");
      String depCloneHint;
      if (conceptIR.is(originalConceptIR)) {
        depCloneHint = "зависимый клон понятия '" + conceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'";
      } else {
        depCloneHint = "зависимый клон понятия из инфоресурса '" + getCachedInforesourceFullPath(originalConceptIR, false) +
            " (путь к понятию: " + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + ")'";
      }
      json.append(",\"depCloneHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('\"');
      json.append(",\"origConceptId\":\"").append(((IConceptInt)originalConcept).getId()).append('\"');
    }

    IConcept[] clonedConcepts = concept.getClonedConcepts();
    // The hint counts clones and distinct inforesources; for example, three clones spread over two
    // inforesources give 3 and 2. Ids are joined with "; " and the last two characters are cut, so
    // 5 and 9 become "5; 9".
    if (clonedConcepts.length > 0) {
      json.append(",\"hasDepClones\":\"true\"");
      Set<Long> irSet = new HashSet<>();
      StringBuilder clonedConceptIds = new StringBuilder();
      for (IConcept cc : clonedConcepts) {
        irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
        clonedConceptIds.append(((IConceptInt)cc).getId()).append("; ");
      }
      String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length
          + " (число инфоресурсов - " + irSet.size() + ")";

      json.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");
      json.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('\"');
    }

    String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(concept);
    if (incomingRelationsBriefInfo != null) {
      json.append(",\"hasManyInRels\":\"true\"");
      json.append(",\"hasManyInRelsHint\":\"").append(incomingRelationsBriefInfo).append('\"');
    }

    // Checked before this concept's id is added below, so only a concept reached a second time in
    // this export is marked as reused.
    boolean isVisitedConcept = visitedConcepts.contains(cid);
    if (isVisitedConcept) {
      json.append(",\"reusedConcept\":\"true\"");
    }
    boolean isInLoopOrCycle = inRelation != null && checkLoopOrCycle(inRelation.getBegin(), concept);
    if (isInLoopOrCycle) {
      json.append(",\"inLoopOrCycle\":\"true\"");
    }
    if (unfoldedConceptsIds.contains(cid)) {
      json.append(",\"open\":\"true\"");
    }

    // Only non-metainformation concepts with a hashed lookup-table agent call get flags. The list
    // keeps the order view, edit, delete, with commas only between present entries; for example,
    // edit and delete give ["edit","delete"].
    if (!isMetaInformation) {
      IConceptInt agentCall = getHashedLookupTableAgentCall(metaConcept);
      if (agentCall != null) {
        IConceptInt callAgentFor = agentCall.getDirectSuccessor("типы операций");
        if (callAgentFor != null) {
          boolean callForEditing = callAgentFor.getDirectSuccessor("модификация") != null;
          boolean callForViewing = callAgentFor.getDirectSuccessor("отображение") != null;
          boolean callForDeleting = callAgentFor.getDirectSuccessor("удаление") != null;
          if (callForViewing || callForEditing || callForDeleting) {
            json.append(",\"agentCall\":\"true\", \"callAgentFor\":[");
            if (callForViewing) json.append("\"view\"");
            if (callForEditing) json.append(callForViewing ? "," : "").append("\"edit\"");
            if (callForDeleting) json.append(callForViewing || callForEditing ? "," : "").append("\"delete\"");
            json.append("]");
          }
        }
      }
    }

    // External concepts are expanded only when loading external concepts was requested and the
    // user, identified by the name parsed as a long, has read access.
    boolean loadExternalConcept = false;
    if (isExternalConcept) {
      loadExternalConcept = loadForExternalConcepts
          && IacpaasToolboxImpl.get().fund()
              .userHasReadAccessToIr(
                  conceptIR,
                  Long.parseLong(((IRunningServiceInt) runningService).getUser().getName())
              );
    }
    boolean loadFuther = !isExternalConcept || loadExternalConcept;

    // Children are emitted for an expandable non-terminal on its first visit. With exportForLinks,
    // a revisit is expanded again unless it is reached through a loop or cycle, and that exception
    // is what stops endless recursion.
    if (!isTerminal && (!isVisitedConcept || (exportForLinks && !isInLoopOrCycle)) && loadFuther) {
      // Recorded before recursing, so a path that leads back to this concept sees it as visited.
      visitedConcepts.add(cid);
      json.append(",\"childs\":[");
      IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
      if (outcomingRelations.length > 0) {
        for (IRelationInt outcomingRelation : outcomingRelations) {
          exportRelatedConcept((IConceptInt) outcomingRelation.getEnd(), outcomingRelation,
              exportedInforesource, loadForExternalConcepts, exportForLinks);
          json.append(",");
        }
        // Drops the comma written after the last child.
        json.deleteCharAt(json.length() - 1);
      }

      // Potential relations share the "childs" array with the real children. The separating comma
      // is added only when both lists are non-empty.
      if (!isViewController) {
        IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
        if (outcomingRelations.length > 0 && potentialMetaRelations.length > 0) {
          json.append(',');
        }

        exportPotentialRelations(potentialMetaRelations, concept);
      }

      json.append("]");
    }

    json.append("}");
  }

  /**
   * Overload that reads the concept's potential meta relations itself before exporting them.
   */
  protected void exportPotentialRelations(IConceptInt concept) throws PlatformException {
    IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
    exportPotentialRelations(potentialMetaRelations, concept);
  }
  /**
   * Writes the objects separated by commas and removes the trailing one; an empty array writes
   * nothing.
   */
  protected void exportPotentialRelations(IRelation[] potentialMetaRelations, IConceptInt concept) throws PlatformException {
    if (potentialMetaRelations.length > 0) {
      for (IRelation potentialMetaRelation : potentialMetaRelations) {
        exportPotentialRelation(potentialMetaRelation, concept);
        json.append(",");
      }
      json.deleteCharAt(json.length() - 1);
    }
  }
  /**
   * Writes a "rel" node describing a relation that could still be generated from the concept: the
   * owner id, the meta relation id, the end meta concept's id, type and translated name, and its
   * specifier and restrictor.
   */
  protected void exportPotentialRelation(IRelation potentialMetaRelation, IConceptInt concept) throws PlatformException {
    json.append("{");
    json.append("\"nodeType\":\"rel\",");
    json.append('\"').append("cId").append("\":\"").append(concept.getId()).append("\",");
    json.append('\"').append("mrId").append("\":\"").append(((IRelationInt)potentialMetaRelation).getId()).append('\"');
    IConcept endMetaConcept = potentialMetaRelation.getEnd();
    json.append(",\"emcI\":\"").append(((IConceptInt)endMetaConcept).getId()).append('\"');
    json.append(",\"conceptType\":\"").append(endMetaConcept.getType().toString()).append('\"');
    json.append(",\"name\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(DataConverter.getConceptNameOrStringedValue(endMetaConcept)))).append('\"');
    if (endMetaConcept.isTerminal()) {
      json.append(",\"valueType\":\"").append(endMetaConcept.getValueType().toString()).append('\"');
    }
    json.append(",\"specifier\":\"").append(potentialMetaRelation.getEndSp().toString()).append('\"');
    json.append(",\"restrictor\":\"").append(potentialMetaRelation.getRestrictorType().toString()).append('\"');
    // The link-copy flag requires all four conditions: a copy specifier, a mandatory link, a
    // metainformation begin and a non-metainformation end.
    boolean isLinkCopy = potentialMetaRelation.isCopySp()
        && potentialMetaRelation.mustCreateLink()
        && potentialMetaRelation.getBegin().isMetaInformation()
        && !endMetaConcept.isMetaInformation();
    if (isLinkCopy) {
      json.append(",\"isLinkCopy\":\"true\"");
    }
    // Agent-call flags are skipped for meta editing and need a lookup-table agent call that allows
    // generating.
    if (!isMetaEditing(potentialMetaRelation)) {
      IConceptInt agentCall = getHashedLookupTableAgentCall(endMetaConcept);
      if (agentCall != null && callAgentForGenerating(agentCall)) {
        json.append(",\"agentCall\":\"true\"");
      }
    }
    json.append("}");
  }

  /**
   * Lighter variant of `exportRelatedConcept`. It has no language fields, comments, specifiers,
   * hints, reuse or cycle flags, open state, agent calls or potential relations. The meta name is
   * written only for non-metainformation concepts. It follows the same rules for expansion,
   * visiting and external access.
   */
  protected void exportRelatedConceptSimple(IConceptInt concept, IRelationInt inRelation,
                                            IInforesourceInt exportedInforesource,
                                            boolean loadForExternalConcepts,
                                            boolean exportForLinks) throws PlatformException {

    json.append("{");

    long relId = 0L;
    if (inRelation != null) {
      relId = inRelation.getId();
    }

    if (concept.is(exportedInforesource.getRoot()) && relId == 0L) {
      json.append("\"irCode\":\"").append(exportedInforesource.getCode()).append("\",");
      json.append("\"pathToIr\":\"").append(ConceptAndAttrUtils.forJSON(getCachedInforesourceFullPath(exportedInforesource, false))).append("\",");
      IInforesourceInt metaIr = (IInforesourceInt)exportedInforesource.getMetaInforesource();
      if (!metaIr.getRoot().is(iruoRootId)) {
        json.append("\"metaIrCode\":\"").append(metaIr.getCode()).append("\",");
      }
    }

    long cid = concept.getId();
    json.append('\"').append("cId").append("\":\"").append(cid).append("\",");
    json.append('\"').append("rId").append("\":\"").append(relId).append("\",");
    ConceptType conceptType = concept.getType();
    json.append(ConceptType.TERMINAL_VALUE == conceptType ? "\"value\":\"" : "\"name\":\"")
        .append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(concept))).append("\",");

    if (!concept.isMetaInformation()) {
      IRelationInt inMetaRelation = inRelation != null ? inRelation.getMetaRelation() : null;
      IConcept metaConcept = inRelation != null
          ? inMetaRelation.getEnd()
          : concept.getGenerator().getMetaConcept();
      json.append("\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(metaConcept))).append("\",");
    }

    boolean isTerminal = concept.isTerminal();

    json.append("\"nodeType\":\"").append(isTerminal ? "terminal\"" : "noterminal\"");
    if (isTerminal) {
      json.append(",\"valueType\":\"").append(concept.getValueType().toString()).append('\"');
    }

    IInforesource conceptIR = concept.getInforesource();
    boolean isExternalConcept = !exportedInforesource.is(conceptIR);
    if (isExternalConcept) {
      json.append(",\"externalConcept\":\"true\"");
    }

    IConcept originalConcept = concept.getOriginalConcept();
    if (originalConcept != null) {
      json.append(",\"depClone\":\"true\"");
      json.append(",\"origConceptId\":\"").append(((IConceptInt)originalConcept).getId()).append('\"');
    }

    IConcept[] clonedConcepts = concept.getClonedConcepts();
    if (clonedConcepts.length > 0) {
      json.append(",\"hasDepClones\":\"true\"");
      StringBuilder clonedConceptIds = new StringBuilder();
      for (IConcept cc : clonedConcepts) {
        clonedConceptIds.append(((IConceptInt)cc).getId()).append("; ");
      }

      json.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('\"');
    }

    boolean loadExternalConcept = false;
    if (isExternalConcept) {
      loadExternalConcept = loadForExternalConcepts
          && IacpaasToolboxImpl.get().fund()
              .userHasReadAccessToIr(
                  conceptIR,
                  Long.parseLong(((IRunningServiceInt) runningService).getUser().getName())
              );
    }
    boolean loadFuther = !isExternalConcept || loadExternalConcept;

    // Same expansion rule as the full exporter. The loop check runs only when the concept was
    // already visited and exportForLinks is set.
    if (!isTerminal && (!visitedConcepts.contains(cid)
        || (exportForLinks && !(inRelation != null && checkLoopOrCycle(inRelation.getBegin(), concept)))) && loadFuther) {
      visitedConcepts.add(cid);
      json.append(",\"childs\":[");
      IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
      if (outcomingRelations.length > 0) {
        for (IRelationInt outcomingRelation : outcomingRelations) {
          exportRelatedConceptSimple((IConceptInt) outcomingRelation.getEnd(), outcomingRelation,
              exportedInforesource, loadForExternalConcepts, exportForLinks);
          json.append(",");
        }
        json.deleteCharAt(json.length() - 1);
      }

      json.append("]");
    }

    json.append("}");
  }

  /**
   * Synchronises the stored unfolded records with the tree the client sends. The concept is marked
   * unfolded. Each child whose id appears among the JSON object's "childs" is recursed into with
   * that object, and any other child is removed from the unfolded records. Children are matched by
   * concept id alone, taking the first match.
   */
  protected void saveInUnfolded(IConceptInt concept, long relToConceptId, Json jsonObject)
      throws PlatformException {

    addToUnfolded(concept, relToConceptId, true);

    IRelationInt[] outcomingRelations = concept.getOutcomingRelations();

    for (IRelationInt outcomingRelation : outcomingRelations) {
      IConceptInt child = (IConceptInt)outcomingRelation.getEnd();
      long childId = child.getId();
      long relToChildId = outcomingRelation.getId();

      boolean isChildInUnfolded = false;
      List<Json> childs = jsonObject.at("childs").asJsonList();
      for (Json jsonObj : childs) {
        long unfoldedConceptId = jsonObj.at("cId").asLong();
        if (unfoldedConceptId == childId) {
          saveInUnfolded(child, relToChildId, jsonObj);
          isChildInUnfolded = true;
          break;
        }
      }
      if (!isChildInUnfolded) {
        removeFromUnfolded(child, relToChildId);
      }
    }
  }

  /**
   * Returns the date saved by `setLastModificationDateToLocal`, or null when there is no current
   * state or no date has been saved.
   */
  protected Date getLastModificationDateFromLocal() throws PlatformException {
    IConceptInt currentState = getCurrentState();

    if (currentState != null) {
      IConcept lastModificationDate = currentState.getDirectSuccessorByMeta("дата последней модификации инфоресурса");
      if (lastModificationDate != null) {
        return (Date)lastModificationDate.getValue();
      }
    }

    return null;
  }

  /**
   * "success" is written as the string "true" or "false", not as a boolean. For example,
   * `asJson("ok", true)` carries success "true" and message "ok".
   */
  protected String asJson(String message, boolean isSuccess) {
    Json json = Json.object();
    json.set("success", Boolean.toString(isSuccess));
    json.set("message", message);
    return json.toString();
  }

  /**
   * Gzips the UTF-8 bytes and returns them as a Base64 string. The inner resource block closes the
   * gzip stream before the bytes are read, which writes the gzip trailer; reading earlier would
   * give truncated data. An `IOException` is rethrown unchecked.
   */
  protected String zip(String jsonStr) {
    try {
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(jsonStr.length())) {
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
          gzipOutputStream.write(jsonStr.getBytes(StandardCharsets.UTF_8));
        }
        return DatatypeConverter.printBase64Binary(byteArrayOutputStream.toByteArray());
      }
    } catch (IOException ex) {
      throw new RuntimeException("Не удалось сжать json-строку", ex);
    }
  }

  /**
   * Only the first outgoing relation in the meta is checked. The result is true when its meta end
   * is `altVariantConceptId`, and false when there are no such relations.
   */
  protected boolean isAlt(IConceptInt metaConcept) throws StorageException {
    List<IRelationInt> outMetaRelations = getOutRelationsInMeta(metaConcept);
    if (outMetaRelations.size() > 0) {
      return outMetaRelations.get(0).getMetaRelationEnd().is(altVariantConceptId);
    }
    return false;
  }

  /**
   * Creates the date concept under the current state or overwrites the existing one. Nothing is
   * stored when there is no current state, and `checkReload` then treats the resource as changed.
   */
  protected void setLastModificationDateToLocal(IInforesource processedInforesource) throws PlatformException {
    IConceptInt currentState = getCurrentState();
    if (currentState != null) {
      IConceptInt lastModificationDate = currentState.getDirectSuccessorByMeta("дата последней модификации инфоресурса");
      if (lastModificationDate == null) {
        ((IConceptGenerator)currentState).generateWithValue("дата последней модификации инфоресурса", processedInforesource.getDate());
      } else {
        lastModificationDate.getEditor().setValue(processedInforesource.getDate());
      }
    }
  }
}
