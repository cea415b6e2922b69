/*
 * Serves a JavaScript inforesource editor and fund browser by turning UI parameter messages into
 * storage edits and JSON replies, and by relaying work to external agents. The UiParamsMessage
 * production works out the action, then either continues an external-agent dialog
 * (actionForExternalAgent) or prepares navigation, runs auto-generation, and tries
 * callEditorAction before the inherited callViewerAction. callAgent opens a generation or editing
 * record and sends a Generate, Process or Delete subnetwork message. The three reply productions
 * look that record up again, then show the agent's interface or export the result. The steps share
 * the instance's json buffer, visitedConcepts set, processedInforesource and the saved UI abstract
 * model.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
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
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceJSONImporter;

/**
 * Actions this class does not recognise fall through to callViewerAction, which comes from the
 * superclass, so an action name is tried here first and only then as a viewer action.
 */
public class EditViewJavaScriptInterfaceControllerAgentImpl extends ViewJavaScriptInterfaceControllerAgentImpl {
  public static final Logger L = LoggerFactory.getLogger(
    EditViewJavaScriptInterfaceControllerAgentImpl.class);

  static {
    // Runs once, when the class is loaded, so describeAgentProductionsSimple receives this class
    // before any instance exists.
    describeAgentProductionsSimple(EditViewJavaScriptInterfaceControllerAgentImpl.class);
  }

  /**
   * Конструктор для продукционных интерфейсных агентов.
   *
   * @param runningService  сервис к которому привязан создаваемый агент.
   * @param agentInforesource инфоресурс агента.
   */
  public EditViewJavaScriptInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
    super(runningService, agentInforesource);
  }

  /**
   * Entry point for a UI request. The order of the branches matters: the "no running services"
   * notice wins over everything else, then an actionForExternalAgent value of "generate" or
   * "edit", and only then the ordinary edit/view dispatch. Exactly one of these paths runs per
   * message.
   */
  @Override
  @SuppressWarnings("unused")
  public void
  runProduction(UiParamsMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc)
    throws PlatformException {
    // Wraps the incoming message's inforesource in the internal message view bound to this.mas, so
    // parameters, files and the UI abstract model can be read from it.
    UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), this.mas);

    // The model is saved before anything else because every reply below, including error replies,
    // is built with loadUIAbstractModel(). The ui helper is built from the same model and is used
    // to produce window content.
    IInforesource irUI = msg.getUIAbstractModel();
    saveUIAbstractModel(irUI);
    ui = new UiBuildHelper(irUI);

    String solver;
    // When this parameter is present, its value is the solver name. The reply is a window with a
    // text notice, and the message is otherwise ignored.
    if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
      rc.uiShowWindowResultMessage.create(rc.getSender(), loadUIAbstractModel())
        .setInterface(
          ui.text("У Вас отсутствуют запущенные сервисы для решателя '" + solver + "'.")
        );
      return;
    }

    // "act" takes priority over "action". For example, with act absent and action="show", action
    // becomes "show" here and then "init" below.
    String action = msg.getParam("act");
    if (action == null)
      action = msg.getParam("action");

    // A request with neither parameter is treated as the initial load.
    if (action == null) {
      action = "init";
    }
    // "submit", "raw" and "show" share the initial-load handling, so none of them reach the editor
    // or viewer as distinct actions.
    if (ParamChecker.equalsToSome(action, new String[]{"submit", "raw", "show"})) {
      action = "init";
    }

    // The default "none" matches neither branch below, so ordinary requests go to the final else.
    String actionForExternalAgent = msg.getParam("actionForExternalAgent", "none");
    if ("generate".equals(actionForExternalAgent)) {
      long parentConceptId;
      try {
        // With the "0" default, a missing cId parses to 0 instead of throwing. Only a non-numeric
        // value reaches the catch, which logs the error and replies with an error JSON.
        parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent, ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Ошибка при получении значения параметра cId для actionForExternalAgent=" +
            actionForExternalAgent + ": " + ex.getMessage(), false));
        return;
      }
      // A null result is answered by the else branch further down with a "not found" error.
      IConceptInt parentC = getConcept(parentConceptId);
      if (parentC != null) {
        IConceptGenerator parentConcept = parentC.getGenerator();
        long metaRelationId;
        try {
          metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра mrId для actionForExternalAgent=" + actionForExternalAgent, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра mrId для actionForExternalAgent=" +
              actionForExternalAgent + ": " + ex.getMessage(), false));
          return;
        }
        // Picks the meta relation with the requested id from those the parent may still generate.
        // A matching id that is not in this list counts as absent.
        IRelation metaRelation = null;
        for (IRelation mRel : parentConcept.getPotentialMetaRelations())
          if (mRel.is(metaRelationId))
            metaRelation = mRel;
        // If no meta relation matches, the request stops here with an error result.
        if (metaRelation == null) {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Не найдено метаотношение для создания понятия под понятием " + parentConcept +
              " для actionForExternalAgent=generate", false));
          return;
        }
        // The begin of the meta relation is sent to the agent as the meta concept, and the end of
        // the meta relation is used to look up the agent call.
        IConcept metaConcept = metaRelation.getBegin();

        // The lookup table entry supplies the agent (through the path "агент") and an optional
        // parameter subtree "параметры", which is forwarded unchanged with
        // setLookupTableParameters.
        IConceptInt agentCall = getLookupTableAgentCall(metaRelation.getEnd());
        IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
        IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

        String agentFullName = FundUtils.getInforesourceFullName(agentIr);
        GenerateSubnetworkIntMessage gsm;
        // Chooses the recipient. If the agent's root has no "локальная структура данных"
        // successor, the message is addressed to the agent by its full name. Otherwise it is
        // addressed to the instance whose inforesource hangs under "Структура агента" in the
        // generation record found by findInGeneration. That record and link are created by the
        // callAgent "generate" branch, so this path only works after that call.
        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
          gsm = new GenerateSubnetworkIntMessage(
            rc.generateSubnetworkResultMessage.create(agentFullName).getInforesource(), mas);
        else
          gsm = new GenerateSubnetworkIntMessage(
            rc.generateSubnetworkResultMessage.create(
              mas.getAgentPtr(((IConceptInt) findInGeneration(parentConcept, metaRelationId))
                .getDirectSuccessorByMeta("Структура агента").getInforesource())
            ).getInforesource(), mas
          );
        // Passes the user's form parameters and files on to the agent. No reply to the sender is
        // created on this path; the answer is produced later by the GenerateSubnetworkReplyMessage
        // production.
        gsm.setData(parentConcept, metaConcept, metaRelationId).setParams(msg).setFiles(msg)
          .setLookupTableParameters(lookupParams).setUIAbstractModel(loadUIAbstractModel());
      } else {
        // Reached when getConcept returns null for cId, which includes the 0 produced by a missing
        // parameter.
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр cId или не удалось получить его значение для actionForExternalAgent=" +
            actionForExternalAgent, false));
      }
    } else if ("edit".equals(actionForExternalAgent)) {
      // Continues an external editing dialog. The window that sends this request carries the
      // actionForExternalAgent=edit and cId attributes that the ProcessSubnetworkReplyMessage
      // production injects.
      long conceptId;
      try {
        conceptId = Long.parseLong(msg.getParam("cId", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent, ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Ошибка при получении значения параметра cId для actionForExternalAgent=" +
            actionForExternalAgent + ": " + ex.getMessage(), false));
        return;
      }
      // The concept must already have an editing record. findFirstInEditing is read here, and its
      // "Структура агента" link is used below when the agent keeps local state.
      IConceptInt concept = getConcept(conceptId);
      if (concept != null) {
        IConceptInt editionHead = (IConceptInt) findFirstInEditing(concept);
        long relId = 0;
        IConcept mc = null;
        // Without rId, the meta concept comes from the concept's incoming relations. The loop
        // stops at the first relation whose meta relation end is not the initial inforesource's
        // root. If every relation points to that root, mc keeps the last one's end. If there are
        // no incoming relations, mc stays null and relId stays 0.
        String relIdParam = msg.getParam("rId", "");
        if ("".equals(relIdParam)) {
          long iruoRootId = IacpaasToolboxImpl.get().storage().getInitialInforesource().getRoot().getId();
          for (IRelationInt r : concept.getIncomingRelations()) {
            mc = r.getMetaRelationEnd();
            if (!mc.is(iruoRootId))
              break;
          }
        } else {
          // With an explicit rId, only the incoming relation with exactly that id supplies the
          // meta concept.
          relId = Long.parseLong(relIdParam);
          for (IRelationInt r : concept.getIncomingRelations())
            if (r.is(relId)) {
              mc = r.getMetaRelationEnd();
              break;
            }
        }
        // Same lookup table resolution as the generate branch, but keyed by the meta end of the
        // chosen incoming relation.
        IConceptInt agentCall = getLookupTableAgentCall(mc);
        IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
        IConcept lookupParameters = agentCall.getDirectSuccessor("параметры");
        long agentIrCode = agentIr.getCode();

        ProcessSubnetworkIntMessage psMsg;
        // A stateless agent is addressed by inforesource code. Otherwise the message goes to the
        // instance linked from the editing record, which the callAgent "edit" branch created.
        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
          psMsg = new ProcessSubnetworkIntMessage(
            rc.processSubnetworkResultMessage.create(agentIrCode).getInforesource(), mas);
        else
          psMsg = new ProcessSubnetworkIntMessage(
            rc.processSubnetworkResultMessage.create(
              mas.getAgentPtr(
                editionHead.getDirectSuccessorByMeta("Структура агента").getInforesource()
              )
            ).getInforesource(), mas);
        // As with generation, no reply is sent to the sender here; the
        // ProcessSubnetworkReplyMessage production answers when the agent replies.
        psMsg.setData(concept, relId).setParams(msg).setFiles(msg).setLookupTableParameters(lookupParameters)
          .setUIAbstractModel(loadUIAbstractModel());
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр cId или не удалось получить его значение для actionForExternalAgent=" +
            actionForExternalAgent, false));
      }
    } else {
      // Ordinary edit/view path. prepareForNavigation runs first so that getCurrentState and
      // processedInforesource below reflect this request.
      prepareForNavigation(msg, rc, true);

      IConceptInt currentState = getCurrentState();
      boolean unfoldedHashed = false;
      // autoGenerate defaults to "true". In that case the unfolded concepts are hashed before
      // auto-generation runs from the root, and the flag stops them from being hashed a second
      // time below.
      if ("true".equals(msg.getParam("autoGenerate", "true"))) {
        hashUnfoldedConcepts(currentState);
        unfoldedHashed = true;
        Map<Long, IConcept> autoGeneratedConcepts;
        try {
          // On a StorageException the orphan concepts are removed and auto-generation is retried
          // once. A second failure propagates to the caller. The same retry pattern is used by the
          // createNode and delNode actions.
          autoGeneratedConcepts = performAutoGeneration(msg, rc, processedInforesource.getRoot());
        } catch (StorageException ex) {
          processedInforesource.removeOrphanConcepts();
          autoGeneratedConcepts = performAutoGeneration(msg, rc, processedInforesource.getRoot());
        }
        addCreatorAndModifier(autoGeneratedConcepts.values());
      }

      // When auto-generation is switched off, hashing still happens exactly once, before the
      // action runs.
      if (!unfoldedHashed)
        hashUnfoldedConcepts(currentState);

      // The editor gets the first chance. A false return from both handlers means the action is
      // unknown, and the client receives an error naming the action value.
      if (!callEditorAction(msg, rc, action)) {
        if (!callViewerAction(msg, rc, action))
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Неожиданное значение параметра action=" + action, false));
      }
    }
  }

  /**
   * Returns true whenever the action name belongs to this method, including when it replies with
   * an error. It returns false only for unknown names, so the caller can try the viewer. Every
   * action that changes data first checks isReadOnlyMode and replies with an error instead of
   * acting.
   */
  boolean callEditorAction(UiParamsIntMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc, String action) throws PlatformException {
    // createNode and addLink share parameter parsing, auto-generation and the JSON reply. They
    // differ only in whether a copy or sequence meta relation lets the concept be generated
    // directly.
    if ("createNode".equals(action) || "addLink".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long parentConceptId;
        try {
          // There is no default here, so a missing cId gives Long.parseLong(null). That throws
          // NumberFormatException, which is caught and reported like a malformed value.
          parentConceptId = Long.parseLong(msg.getParam("cId"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=" + action, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
            .setResult(asJson("Ошибка при получении значения целочисленного параметра cId для " +
              "action=" + action + ": " + ex.getMessage(), false));
          return true;
        }
        // If the parent concept is missing, the else branch at the end replies with an error plus
        // a full export of the processed inforesource under "data".
        IConceptInt parentConcept = getConcept(parentConceptId);
        if (parentConcept != null) {
          IConceptInt generatedConcept = null;

          // Stays true unless createNode finds a copy or sequence meta relation. In that case the
          // concept is generated here, and generateRelationAndConcept(msg) is skipped below.
          boolean openGenerationForm = true;
          boolean createNode = "createNode".equals(action);
          if (createNode) {
            long metaRelId;
            try {
              metaRelId = Long.parseLong(msg.getParam("mrId"));
            } catch (Exception ex) {
              L.error("Ошибка при получении значения параметра mrId для " +
                "action=" + action, ex);
              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
                .setResult(asJson("Ошибка при получении значения целочисленного параметра mrId для " +
                  "action=" + action + ": " + ex.getMessage(), false));
              return true;
            }
            // Only the meta relation whose id equals mrId is used. The loop breaks after the first
            // direct generation.
            IConceptGenerator parentConceptGenerator = parentConcept.getGenerator();
            for (IRelation metaRel : parentConceptGenerator.getPotentialMetaRelations())
              if (metaRel.is(metaRelId)) {
                boolean isCopySp;
                // The assignment records whether the meta relation is a copy relation, so the same
                // test chooses between generateCopy and generateNextSeqElement.
                if ((isCopySp = metaRel.isCopySp()) || metaRel.isSeqSp()) {
                  if (isCopySp)
                    generatedConcept = (IConceptInt) parentConceptGenerator.generateCopy(metaRel);
                  else
                    generatedConcept = (IConceptInt) parentConceptGenerator.generateNextSeqElement(metaRel);
                  // The running service's user is recorded as creator, with a CREATION
                  // modification, on both the new concept and the parent's outgoing relation to
                  // it.
                  IConcept user = ((IRunningServiceInt) runningService).getUser();

                  IConceptEditorInt ce = generatedConcept.getEditor();
                  ce.setCreator(user);
                  ce.setModificationInfo(user, ModificationType.CREATION);

                  // The relation is found again from the parent side by its end concept, because
                  // the generator calls return only the concept.
                  IRelationEditor re = ((IConceptInt) parentConceptGenerator).
                    getOutcomingRelation(generatedConcept).getEditorUnsafe();
                  re.setCreator(user);
                  re.setModificationInfo(user, ModificationType.CREATION);
                  openGenerationForm = false;

                  break;
                }
              }
          }

          try {
            EditViewHelper_Stem.ConceptRelation cr = null;
            // For addLink, and for createNode with other meta relations, the concept and its
            // incoming relation come from generateRelationAndConcept(msg). If that returns null,
            // generatedConcept stays null and the reply carries potential relations only.
            if (openGenerationForm) {
              cr = generateRelationAndConcept(msg);
              if (cr != null)
                generatedConcept = cr.concept;
            }

            // Auto-generation runs below the new concept, or with null when nothing was generated.
            // It uses the same single retry after orphan removal as the main path.
            Map<Long, IConcept> autoGeneratedConcepts;
            try {
              autoGeneratedConcepts = performAutoGeneration(msg, rc, generatedConcept);
            } catch (StorageException ex) {
              processedInforesource.removeOrphanConcepts();
              autoGeneratedConcepts = performAutoGeneration(msg, rc, generatedConcept);
            }
            addCreatorAndModifier(autoGeneratedConcepts.values());

            // Stamping here applies only to the generateRelationAndConcept path; the direct path
            // stamped its own objects above.
            if (generatedConcept != null) {
              if (cr != null) {
                IConcept user = ((IRunningServiceInt) runningService).getUser();
                // When cr.isNewConcept is false, the concept existed before and only the new
                // incoming relation receives creation data.
                if (cr.isNewConcept) {
                  IConceptEditorInt ce = generatedConcept.getEditor();
                  ce.setCreator(user);
                  ce.setModificationInfo(user, ModificationType.CREATION);
                }

                IRelationEditor re = cr.inRelation.getEditorUnsafe();
                re.setCreator(user);
                re.setModificationInfo(user, ModificationType.CREATION);
              }

              // exportRelatedConcept writes into this.json and tracks visitedConcepts, so both are
              // reset before each export. Stale state from an earlier request would otherwise
              // corrupt or truncate the output.
              this.visitedConcepts.clear();
              this.json = new StringBuilder();
              // The concept is exported through its new relation. On the direct path this is its
              // first incoming relation from the same inforesource.
              exportRelatedConcept(generatedConcept, cr != null ? cr.inRelation : generatedConcept.
                  getIncomingRelationsFromSameInforesource()[0], this.processedInforesource, true,
                "true".equals(msg.getParam("exportForLinks", "false")));
              // The last character of the exported object is removed and replaced by
              // ',"potentialRels": [ … ]}', so the single object returned carries both the new
              // node and the parent's updated potential relations.
              this.json.deleteCharAt(this.json.length() - 1);
              this.json.append(",\"potentialRels\": [");
            } else {
              // With no generated concept, the reply is just {"potentialRels": [ … ]}.
              this.json = new StringBuilder();
              this.json.append("{\"potentialRels\": [");
            }
            // The parent's potential relations are exported after the generation, so they reflect
            // any limits the new child has just used up.
            exportPotentialRelations(parentConcept);
            this.json.append("]}");

            // The processed inforesource is marked as modified locally before the reply is sent.
            setLastModificationDateToLocal(this.processedInforesource);

            // The reply is compressed with zip, as are most large JSON replies in this class.
            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
            ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            returnStringMessage.setResult(zip(this.json.toString()));
          } catch (Exception ex) {
            // Any failure during generation, auto-generation or export becomes an error result
            // whose wording depends on whether the action was createNode or addLink.
            L.error("Ошибка при создании " + (createNode ? "понятия" : "ссылки на понятие"), ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel())
              .setResult(asJson("Ошибка при создании " + (createNode ? "понятия: " : "ссылки" +
                " на понятие: ") + ex.getMessage(), false));
          }
        } else {
          // This error reply also carries a fresh export of the whole processed inforesource under
          // "data", next to errorMessage. The other "not found" branches below follow the same
          // pattern.
          Json json = Json.object();
          json.set("errorMessage", asJson("В хранилище не найдено понятие с идентификатором," +
            " равным значению параметра cId=" + parentConceptId + " для action=" + action, false));
          json.set("data", this.exportToJson(this.processedInforesource, false, true,
            "true".equals(msg.getParam("exportForLinks", "false"))));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(json.toString()));
        }
      }

      return true;
    } else if ("changeNode".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        try {
          // The modification date is set only if saving did not throw.
          saveConceptAndRelation(msg);
          setLastModificationDateToLocal(this.processedInforesource);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).
            setResult(asJson("ok", true));
        } catch (Exception ex) {
          L.error("Ошибка при редактировании понятия", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при редактировании понятия: " + ex.getMessage(), false));
        }
      }

      return true;
    } else if ("delNode".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long delRelId;
        try {
          // Both rDel and cId are required. A missing value gives Long.parseLong(null) and is
          // reported in the same way as a malformed one.
          delRelId = Long.parseLong(msg.getParam("rDel"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра rDel для action=delNode", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра rDel для action=delNode: " +
              ex.getMessage(), false));
          return true;
        }

        long conceptId;
        try {
          conceptId = Long.parseLong(msg.getParam("cId"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=delNode", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра cId для action=delNode: " +
              ex.getMessage(), false));
          return true;
        }
        IConceptInt concept = getConcept(conceptId);
        if (concept != null) {
          // A relation id unknown to CacheObject is answered with an error and a full export,
          // without scanning the concept's relations.
          if (CacheObject.exists(delRelId)) {
            try {
              // Only an outgoing relation of this concept with the given id is deleted. If none
              // matches, nothing is deleted, but auto-generation and the reply still run.
              for (IRelationInt outRelation : concept.getOutcomingRelations())
                if (outRelation.is(delRelId)) {
                  IConcept endC = outRelation.getEnd();

                  IConceptGenerator unfolded;
                  // Any unfolded-state record for the relation's end is deleted before the
                  // relation itself, so the saved tree state does not keep the removed node.
                  if ((unfolded = findInUnfolded(endC, delRelId)) != null)
                    ((IConceptInt) unfolded).delete();

                  outRelation.delete();

                  break;
                }

              // Auto-generation is re-run below the concept after the deletion, with the usual
              // single retry after orphan removal.
              Map<Long, IConcept> autoGeneratedConcepts;
              try {
                autoGeneratedConcepts = performAutoGeneration(msg, rc, concept);
              } catch (StorageException ex) {
                processedInforesource.removeOrphanConcepts();
                autoGeneratedConcepts = performAutoGeneration(msg, rc, concept);
              }
              addCreatorAndModifier(autoGeneratedConcepts.values());

              // needAllSubNetwork defaults to false. When it is true, the reply is the concept's
              // full export; otherwise it is a compact {"childs": [...]} object.
              boolean needAllSubNetwork = Boolean.parseBoolean(msg.getParam("needAllSubNetwork", "false"));

              this.json = new StringBuilder();

              if (needAllSubNetwork) {
                this.visitedConcepts.clear();
                exportRelatedConcept(concept, null, this.processedInforesource, true,
                  "true".equals(msg.getParam("exportForLinks", "false")));
              } else {
                this.json.append("{\"childs\": [");

                boolean childsExported = false;
                IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
                if ((outcomingRelations.length > 0) && (autoGeneratedConcepts.size() > 0)) {
                  this.visitedConcepts.clear();
                  for (IRelationInt outcomingRelation : outcomingRelations) {
                    IConceptInt directSuccessor = (IConceptInt) outcomingRelation.getEnd();
                    if (autoGeneratedConcepts.containsKey(directSuccessor.getId())) {
                      exportRelatedConcept(directSuccessor, outcomingRelation, this.processedInforesource, true,
                        "true".equals(msg.getParam("exportForLinks", "false")));
                      this.json.append(",");
                      childsExported = true;
                    }
                  }

                  // Each exported child is followed by a comma, and the last one is removed here.
                  if (childsExported)
                    this.json.deleteCharAt(this.json.length() - 1);
                }

                IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
                // A separating comma is needed only when children were written and potential
                // relations follow.
                if (childsExported &&
                  (potentialMetaRelations.length > 0))
                  this.json.append(',');
                exportPotentialRelations(potentialMetaRelations, concept);
                this.json.append("]}");
              }

              // The modification date is set only after the deletion and the export have both
              // succeeded.
              setLastModificationDateToLocal(this.processedInforesource);

              UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
              ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
              returnStringMessage.setResult(zip(this.json.toString()));
            } catch (Exception ex) {
              L.error("Ошибка при удалении отношения", ex);
              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                asJson("Ошибка при удалении отношения: " + ex.getMessage(), false));
            }
          } else {
            // Reached when rDel names no existing relation. The reply carries the error and a full
            // export.
            Json json = Json.object();
            json.set("errorMessage", asJson("В хранилище не найдено отношение с идентификатором," +
              " равным значению параметра rDel=" + delRelId + " для action=delNode", false));
            json.set("data", this.exportToJson(this.processedInforesource, false, true,
              "true".equals(msg.getParam("exportForLinks", "false"))));

            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
            ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            returnStringMessage.setResult(zip(json.toString()));
          }
        } else {
          Json json = Json.object();
          json.set("errorMessage", asJson("В хранилище не найдено понятие с идентификатором," +
            " равным значению параметра cId=" + conceptId + " для action=delNode", false));
          json.set("data", this.exportToJson(this.processedInforesource, false, true,
            "true".equals(msg.getParam("exportForLinks", "false"))));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(json.toString()));
        }
      }

      return true;
    } else if ("moveNode".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long conceptId;
        try {
          conceptId = Long.parseLong(msg.getParam("cId"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=moveNode", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра cId для action=moveNode: " +
              ex.getMessage(), false));
          return true;
        }

        IConceptInt concept = getConcept(conceptId);
        if (concept != null) {
          long relId;
          try {
            relId = Long.parseLong(msg.getParam("rId"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра rId для action=moveNode", ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Ошибка при получении значения параметра rId для action=moveNode: " +
                ex.getMessage(), false));
            return true;
          }
          IRelation outRelation = null;
          // rId must be one of the concept's own outgoing relations. Otherwise the reply is a "not
          // found" error with a full export.
          for (IRelationInt rel : concept.getOutcomingRelations())
            if (rel.is(relId)) {
              outRelation = rel;
              break;
            }

          if (outRelation != null) {
            boolean riseRelation = Boolean.parseBoolean(msg.getParam("rRel", "true"));
            boolean full = Boolean.parseBoolean(msg.getParam("full", "false"));

            IConceptEditor cEditor = concept.getEditor();
            try {
              // The boolean result is not used, so the client receives "ok" whenever the editor
              // call does not throw.
              boolean success = riseRelation ? cEditor.riseOutcomingRelation(outRelation, full) :
                cEditor.sinkOutcomingRelation(outRelation, full);
              setLastModificationDateToLocal(this.processedInforesource);

              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).
                setResult(asJson("ok", true));
              return true;
            } catch (Exception ex) {
              L.error("Ошибка при изменении порядкового номера исходящего из понятия отношения", ex);
              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                asJson("Ошибка при изменении порядкового номера исходящего из понятия отношения: " +
                  ex.getMessage(), false));
              return true;
            }
          } else {
            Json json = Json.object();
            json.set("errorMessage", asJson("В хранилище не найдено отношение с идентификатором," +
              " равным значению параметра rId=" + relId + " для action=moveNode", false));
            json.set("data", this.exportToJson(this.processedInforesource, false, true,
              "true".equals(msg.getParam("exportForLinks", "false"))));

            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
            ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            returnStringMessage.setResult(zip(json.toString()));
          }
        } else {
          Json json = Json.object();
          json.set("errorMessage", asJson("В хранилище не найдено понятие с идентификатором," +
            " равным значению параметра cId=" + conceptId + " для action=moveNode", false));
          json.set("data", this.exportToJson(this.processedInforesource, false, true,
            "true".equals(msg.getParam("exportForLinks", "false"))));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(json.toString()));
        }
      }

      return true;
    } else if ("createSubNetwork".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long parentConceptId;
        try {
          parentConceptId = Long.parseLong(msg.getParam("cId"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=createSubNetwork", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения целочисленного параметра cId для action=createSubNetwork: " +
              ex.getMessage(), false));
          return true;
        }

        IConceptInt parentConcept = getConcept(parentConceptId);
        if (parentConcept != null) {
          IConceptGenerator parentConceptGenerator = parentConcept.getGenerator();
          long metaRelationId;
          try {
            metaRelationId = Long.parseLong(msg.getParam("mrId"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра mrId для action=createSubNetwork", ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Ошибка при получении значения целочисленного параметра mrId для action=createSubNetwork: " +
                ex.getMessage(), false));
            return true;
          }
          // The meta relation must be one the parent may still generate. An unknown mrId falls
          // through to the error reply after this block.
          IRelation metaRelation = null;
          for (IRelation mRel : parentConcept.getPotentialMetaRelations())
            if (mRel.is(metaRelationId)) {
              metaRelation = mRel;
              break;
            }

          if (metaRelation != null) {
            IConceptInt metaParent = (IConceptInt) metaRelation.getBegin();
            // An empty or missing jsonContent skips the import and gives an error reply.
            String jsonContent = msg.getParam("jsonContent", "");
            if (!"".equals(jsonContent)) {
              try {
                Json jsonParent = Json.read(jsonContent);
                L.trace("parentConceptGenerator (3-ий параметр вызова importConceptsFromJSON) = " +
                  parentConceptGenerator + ", metaParent (4-ый параметр вызова importConceptsFromJSON) = " +
                  metaParent);

                InforesourceJSONImporter importer = new InforesourceJSONImporter();
                // The importer reads the fragment's "successors" member and generates through the
                // parent's generator. The meta relation's begin is passed as the meta parent.
                importer.importConceptsFromJSON(jsonParent, "successors", parentConceptGenerator, metaParent);

                this.visitedConcepts.clear();
                this.json = new StringBuilder();
                // The parent is exported with a null incoming relation, and visitedConcepts and
                // json are reset first, as for every export.
                exportRelatedConcept(parentConcept, null, this.processedInforesource, true,
                  "true".equals(msg.getParam("exportForLinks", "false")));

                UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.
                  create(rc.getSender(), loadUIAbstractModel());
                ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
                returnStringMessage.setResult(zip(this.json.toString()));

                return true;
              } catch (Exception ex) {
                L.error("Ошибка при импорте фрагмента инфоресурса в json-представлении для action=createSubNetwork", ex);
                rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                  asJson("Ошибка при импорте фрагмента инфоресурса в json-представлении для action=createSubNetwork: " +
                    ex.getMessage(), false));
                return true;
              }
            }
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Не найден параметр jsonContent или не удалось получить его значение для action=createSubNetwork",
                false));
            return true;
          }
          // Reached when mrId matches no potential meta relation of the parent.
          Json json = Json.object();
          json.set("errorMessage", asJson("В хранилище не найдено метаотношение с идентификатором," +
            " равным значению параметра mrId=" + metaRelationId +
            " для создания содержимого понятия " + parentConcept +
            " для action=" + action, false));
          json.set("data", this.exportToJson(this.processedInforesource, false, true,
            "true".equals(msg.getParam("exportForLinks", "false"))));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(json.toString()));
        } else {
          Json json = Json.object();
          json.set("errorMessage", asJson("В хранилище не найдено понятие с идентификатором," +
            " равным значению параметра cId=" + parentConceptId + " для action=" + action, false));
          json.set("data", this.exportToJson(this.processedInforesource, false, true,
            "true".equals(msg.getParam("exportForLinks", "false"))));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(json.toString()));
        }
      }

      return true;
    } else if ("copyIrContent".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long irCode;
        try {
          // irCode defaults to "0", and 0 is treated as "not given".
          irCode = Long.parseLong(msg.getParam("irCode", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра irCode для action=copyIrContent", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра irCode для action=copyIrContent: " +
              ex.getMessage(), false));
          return true;
        }

        if (irCode != 0) {
          // The given code is first passed through storage().switchCode, and the resulting code is
          // used to fetch the inforesource.
          IInforesourceInt irToBeCopied = IacpaasToolboxImpl.get().storage().
            getInforesource(IacpaasToolboxImpl.get().storage().switchCode(irCode));

          // The meta inforesources must be the same object. Otherwise nothing is changed and an
          // error is returned.
          if (processedInforesource.getMetaInforesource().
            is(irToBeCopied.getMetaInforesource())) {
            // The existing content is cleared before the copy, then the source root's subgraph is
            // copied under a freshly generated root.
            processedInforesource.clear();
            try {
              IConceptGenerator irRootGen = processedInforesource.getGenerator().generateFromRoot();
              irRootGen.generateSubgraphCopy(irToBeCopied.getRoot(), true, false);
              // loadExternal defaults to "true" and exportForLinks to "false". The whole
              // inforesource is exported and compressed.
              String jsonStr = exportToJson(processedInforesource, false,
                "true".equals(msg.getParam("loadExternal", "true")),
                "true".equals(msg.getParam("exportForLinks", "false")));
              jsonStr = zip(jsonStr);

              UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.
                create(rc.getSender(), loadUIAbstractModel());
              ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
              returnStringMessage.setResult(jsonStr);
            } catch (Exception ex) {
              L.error("Формирование содержимого инфоресурса '" + processedInforesource.getName() +
                "' копированием содержимого инфоресурса '" + irToBeCopied.getName() +
                "' (action=copyIrContent)", ex);
              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                asJson("Формирование содержимого инфоресурса '" + processedInforesource.getName() +
                  "' копированием содержимого инфоресурса '" + irToBeCopied.getName() +
                  "' (action=copyIrContent): " + ex.getMessage(), false));
            }
          } else {
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Формирование содержимого инфоресурса '" + processedInforesource.getName() +
                "' копированием содержимого инфоресурса '" + irToBeCopied.getName() +
                "' невозможно, поскольку их метаинформация не совпадает " +
                "(action=copyIrContent)", false));
          }
        } else
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Не найден параметр irCode или не удалось получить его значение для action=copyIrContent", false));
      }

      return true;
    } else if ("copyConceptContent".equals(action)) {
      if (isReadOnlyMode)
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
      else {
        long sourceCid;
        try {
          sourceCid = Long.parseLong(msg.getParam("sourceCid", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра sourceCid для action=copyConceptContent", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра sourceCid для action=copyConceptContent: " +
              ex.getMessage(), false));
          return true;
        }

        long destCid;
        try {
          destCid = Long.parseLong(msg.getParam("destCid", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра destCid для action=copyConceptContent", ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра destCid для action=copyConceptContent: " +
              ex.getMessage(), false));
          return true;
        }

        // A missing source gives a plain error without the full export that the
        // missing-destination branch adds.
        IConceptInt sourceConcept = getConcept(sourceCid);
        if (sourceConcept != null) {
          IConceptInt destConcept = getConcept(destCid);
          if (destConcept != null) {
            IInforesource sourceConceptIr = sourceConcept.getInforesource();
            IInforesource destConceptIr = destConcept.getInforesource();
            // Compares the meta inforesources of the two concepts' inforesources, not the
            // concepts' own meta concepts.
            if (sourceConceptIr.getMetaInforesource().is(destConceptIr.getMetaInforesource())) {
              // All outgoing relations of the destination are removed before copying, so its old
              // content does not remain beside the copy.
              destConcept.getEditor().deleteAllOutcomingRelations();
              try {
                destConcept.getGenerator().
                  generateSubgraphCopy(sourceConcept, true, false);
                this.json = new StringBuilder();

                this.visitedConcepts.clear();
                // The destination is exported through its first incoming relation from the same
                // inforesource. loadExternal defaults to "true".
                exportRelatedConcept(destConcept, destConcept.getIncomingRelationsFromSameInforesource()[0],
                  this.processedInforesource, "true".equals(msg.getParam("loadExternal", "true")),
                  "true".equals(msg.getParam("exportForLinks", "false")));

                UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.
                  create(rc.getSender(), loadUIAbstractModel());
                ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
                returnStringMessage.setResult(this.json.toString());
              } catch (Exception ex) {
                L.error("Формирование содержимого понятия '" + destConcept + "' инфоресурса '" +
                  destConceptIr.getName() + "' копированием содержимого поняти '" + sourceConcept +
                  "' инфоресурса '" + sourceConceptIr.getName() + "' (action=copyConceptContent)", ex);
                rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                  asJson("Формирование содержимого понятия '" + destConcept + "' инфоресурса '" +
                    destConceptIr.getName() + "' копированием содержимого понятия '" + sourceConcept +
                    "' инфоресурса '" + sourceConceptIr.getName() + "' (action=copyIrContent): " +
                    ex.getMessage(), false));
              }
            } else {
              rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
                asJson("Формирование содержимого понятия '" + destConcept + "' инфоресурса '" +
                  destConceptIr.getName() + "' копированием содержимого понятия '" + sourceConcept +
                  "' инфоресурса '" + sourceConceptIr.getName() + "' невозможно, поскольку их метаинформация" +
                  " не совпадает (action=copyConceptContent)", false));
            }
          } else {
            Json json = Json.object();
            json.set("errorMessage", asJson("В хранилище не найдено понятие с идентификатором," +
              " равным значению параметра destCid=" + destCid + " для action=copyConceptContent", false));
            json.set("data", this.exportToJson(this.processedInforesource, false, true,
              "true".equals(msg.getParam("exportForLinks", "false"))));

            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
            ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            returnStringMessage.setResult(zip(json.toString()));
          }
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("В хранилище не найдено понятие с идентификатором," +
              " равным значению параметра sourceCid=" + sourceCid + " для action=copyConceptContent", false));
        }
      }

      return true;
    } else if ("loadFundRoot".equals(action)) {
      // In the second administration-system mode, paths are resolved inside the current user's
      // "Мой Фонд" instead of the shared fund root.
      boolean isAdmSys2 = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys();

      String path = isAdmSys2 ? FundUtils.
        getInforesourcePathInUserFund(processedInforesource, ((IRunningServiceInt) runningService).getUser()) :
        FundUtils.getInforesourcePath(processedInforesource);
      StringBuilder ans = new StringBuilder("{");
      ans.append("\"path\":\"").append(path).append("\",");

      String[] pathElems = Pathes.split(path);
      // In that mode, the first two path segments are dropped and the walk starts at the user's
      // "Мой Фонд". For example, four segments A,B,C,D become C,D, and pathIds becomes
      // "id(C)/id(D)".
      String[] pathElements = isAdmSys2 ? Arrays.copyOfRange(pathElems, 2, pathElems.length) : Arrays.copyOf(pathElems, pathElems.length);
      IConceptInt myFundRoot = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
      IConceptInt concept = isAdmSys2 ? myFundRoot : fundRoot;
      StringBuilder pathIds = new StringBuilder();
      // Each remaining segment must be a direct successor of the previous concept.
      for (String pathElem : pathElements) {
        concept = concept.getDirectSuccessor(pathElem);
        pathIds.append(concept.getId()).append("/");
      }
      // Removes the trailing "/" after the last id.
      if (pathIds.length() > 0)
        pathIds = new StringBuilder(pathIds.substring(0, pathIds.length() - 1));
      ans.append("\"pathIds\":\"").append(pathIds).append("\",");

      // The items are either the user's fund entries or the sections chosen by
      // getOutRelationsToSections.
      IRelationInt[] outRelationsToItems = isAdmSys2 ? myFundRoot.getOutcomingRelations() :
        getOutRelationsToSections();
      ans.append("\"items\":\"");
      // Names are JSON-escaped and comma-joined into one string value. Two sections X and Y give
      // "items":"X,Y". The trailing comma is cut only when at least one item exists.
      for (IRelationInt relToItem : outRelationsToItems)
        ans.append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(relToItem.getEnd()))).append(',');
      if (outRelationsToItems.length > 0)
        ans = new StringBuilder(ans.substring(0, ans.length() - 1));
      ans.append("\",");
      // Ids are listed in the same order as the names, so the client can pair the two lists by
      // position, e.g. "itemIds":"11,12".
      ans.append("\"itemIds\":\"");
      for (IRelationInt relToSection : outRelationsToItems)
        ans.append(((IConceptInt) relToSection.getEnd()).getId()).append(",");
      if (outRelationsToItems.length > 0)
        ans = new StringBuilder(ans.substring(0, ans.length() - 1));
      ans.append("\"}");

      UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
      ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
      returnStringMessage.setResult(ans.toString());

      return true;
    } else if ("getFundNode".equals(action)) {
      long fundConceptId;
      try {
        fundConceptId = Long.parseLong(msg.getParam("fund_cId", "0"));
      } catch (Exception ex) {
        L.error("Ошибка при получении значения параметра fund_cId для action=getFundNode", ex);
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Ошибка при получении значения параметра fund_cId для action=getFundNode: " +
            ex.getMessage(), false));
        return true;
      }

      // fund_cId defaults to 0, which counts as missing. The concept is read straight from storage
      // rather than through getConcept.
      if (fundConceptId != 0) {
        IConceptInt concept = IacpaasToolboxImpl.get().storage().getConcept(fundConceptId);

        String ans = getFundNodeInfo(concept, msg);

        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
        ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
        returnStringMessage.setResult(ans);
      } else
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр fund_cId или не удалось получить его значение для action=getFundNode",
            false));

      return true;
    } else if ("getFundTree".equals(action)) {
      String opendNodesStr = msg.getParam("openedNodes", "");
      if (!"".equals(opendNodesStr)) {
        Json json = Json.read(opendNodesStr);
        if (!json.isNull()) {
          boolean isAdmSys2 = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys();

          // The top level is either the user's "Мой Фонд" entries or the sections from
          // getOutRelationsToSections, depending on the administration-system mode.
          IRelationInt[] relsToSectionOrFolderConcepts = isAdmSys2 ? ((IRunningServiceInt) runningService).
            getUser().getDirectSuccessor("Мой Фонд").getOutcomingRelations() :
            getOutRelationsToSections();
          StringBuilder ans = new StringBuilder();
          // Each top-level node becomes one JSON object. If its id is listed in the opened nodes,
          // getFundTreeInfo appends a recursive "childs" member for it.
          for (IRelationInt relToSectionOrFolderConcept : relsToSectionOrFolderConcepts) {
            IConceptInt unfoldedSectionOrFolderConcept = (IConceptInt) relToSectionOrFolderConcept.getEnd();
            long unfoldedSectionConceptId = unfoldedSectionOrFolderConcept.getId();
            IRelationInt metaRelation = relToSectionOrFolderConcept.getMetaRelation();
            IConcept unfoldedSectionMetaConcept = metaRelation.getEnd();
            long relToSectionConceptId = relToSectionOrFolderConcept.getId();
            long metaRelationId = metaRelation.getId();
            String childMetaNameOrValue = getConceptNameOrValueWithSortBlob(unfoldedSectionMetaConcept);
            String nodeTypeStr = unfoldedSectionOrFolderConcept.isTerminal() ? "terminal" : "noterminal";

            // Terminal value concepts carry their text under "value"; every other concept carries
            // it under "name".
            String nameOrValueAttrName = ConceptType.TERMINAL_VALUE == unfoldedSectionOrFolderConcept.getType() ?
              "value" : "name";

            ans.append("{");

            ans.append("\"nodeType\":\"").append(nodeTypeStr).append('"');
            ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(childMetaNameOrValue)).append('"');
            ans.append(",\"cId\":\"").append(unfoldedSectionConceptId).append('"');
            ans.append(",\"rId\":\"").append(relToSectionConceptId).append('"');
            ans.append(",\"mrId\":\"").append(metaRelationId).append('"');
            ans.append(",\"").append(nameOrValueAttrName).append("\":\"").
              append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(unfoldedSectionOrFolderConcept))).
              append('"');

            // The opened list is searched linearly for every node, and only the first matching
            // entry is expanded.
            List<Json> childs = json.at("childs").asJsonList();
            for (Json jsonObject : childs) {
              long unfoldedConceptId = jsonObject.at("cId").asLong();
              if (unfoldedConceptId == unfoldedSectionConceptId) {
                ans.append(getFundTreeInfo(unfoldedSectionOrFolderConcept, jsonObject, msg));
                break;
              }
            }

            ans.append("},");
          }
          // The objects are comma-joined without surrounding brackets, for example "{…},{…}", and
          // the trailing comma is removed.
          if (ans.length() > 0)
            ans = new StringBuilder(ans.substring(0, ans.length() - 1));

          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult(zip(ans.toString()));
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Получено некорректное значение параметра openedNodes для action=getFundTree " +
              opendNodesStr, false));
        }
      } else
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр openedNodes или не удалось получить его значение для action=getFundTree",
            false));

      return true;
    } else if ("saveTree".equals(action)) {
      String opendNodesStr = msg.getParam("openedNodes", "");
      if (!"".equals(opendNodesStr)) {
        Json json = Json.read(opendNodesStr);
        if (!json.isNull()) {
          // Only direct successors of the processed inforesource's root are considered here.
          // Deeper levels are handled inside saveInUnfolded through the matching JSON object.
          IRelationInt[] outcomingRelations = processedInforesource.getRoot().getOutcomingRelations();
          for (IRelationInt outcomingRelation : outcomingRelations) {
            IConceptInt end = (IConceptInt) outcomingRelation.getEnd();
            long endId = end.getId();
            long relToEndId = outcomingRelation.getId();

            List<Json> childs = json.at("childs").asJsonList();
            boolean isEndInUnfolded = false;
            for (Json jsonObject : childs) {
              long unfoldedConceptId = jsonObject.at("cId").asLong();
              if (unfoldedConceptId == endId) {
                saveInUnfolded(end, relToEndId, jsonObject);
                isEndInUnfolded = true;
                break;
              }
            }

            // Any root child absent from the opened list is explicitly recorded as folded.
            if (!isEndInUnfolded)
              removeFromUnfolded(end, relToEndId);
          }

          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).
            setResult(asJson("ok", true));
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Получено некорректное значение параметра openedNodes для action=saveTree " +
              opendNodesStr, false));
        }
      } else
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр openedNodes или не удалось получить его значение для action=saveTree",
            false));

      return true;
    } else if ("callAgent".equals(action)) {
      // An empty or unknown mode falls through to the final error branch.
      String agentCallMode = msg.getParam("agentCallMode", "");

      if ("generate".equals(agentCallMode)) {
        long parentConceptId;
        try {
          parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=" + action +
            ", agentCallMode=" + agentCallMode, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" +
              agentCallMode + ": " + ex.getMessage(), false));
          return true;
        }
        // A missing cId becomes 0 because of the default, so it ends in the "not found" branch
        // below.
        IConceptInt parentC = getConcept(parentConceptId);
        if (parentC != null) {
          IConceptGenerator parentConcept = parentC.getGenerator();
          long metaRelationId;
          try {
            metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра mrId для action=" + action +
              ", agentCallMode=" + agentCallMode, ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Ошибка при получении значения параметра mrId для action=" + action + ", agentCallMode=" +
                agentCallMode + ": " + ex.getMessage(), false));
            return true;
          }
          // The meta relation must be one the parent may still generate. Its end selects the
          // lookup table entry.
          IRelation metaRelation = null;
          for (IRelation mRel : parentConcept.getPotentialMetaRelations())
            if (mRel.is(metaRelationId))
              metaRelation = mRel;
          if (metaRelation == null) {
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Не найдено метаотношение для создания понятия под понятием " + parentConcept +
                " для action=callAgent", false));
            return true;
          }
          IConcept metaConcept = metaRelation.getBegin();

          IConceptInt agentCall = getLookupTableAgentCall(metaRelation.getEnd());
          IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();

          String agentFullName = FundUtils.getInforesourceFullName(agentIr);
          IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

          // The generation record is created before the message is sent. The
          // GenerateSubnetworkReplyMessage production finds it again with findInGeneration and
          // fails if it is absent. cTyp is passed as given.
          IConceptGenerator generationHead = addToGeneration(parentConcept, metaRelationId, msg.getParam("cTyp"));

          GenerateSubnetworkIntMessage gsm;
          // A stateless agent is addressed by its full name. Otherwise a new instance is created
          // and its inforesource is linked under "Структура агента" in the generation record, so
          // later actionForExternalAgent=generate requests reach the same instance.
          if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
            gsm = new GenerateSubnetworkIntMessage(
              rc.generateSubnetworkResultMessage.create(agentFullName).getInforesource(), mas);
          else {
            AgentPtr agentInst = createAgentInstance(agentFullName);
            generationHead.generateLink("Структура агента", agentInst.getAgentInforesource());
            gsm = new GenerateSubnetworkIntMessage(
              rc.generateSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
          }
          // Unlike the actionForExternalAgent path, no form parameters or files are forwarded
          // here, only the data, the lookup parameters and the UI model.
          gsm.setData(parentConcept, metaConcept, metaRelationId)
            .setLookupTableParameters(lookupParams).setUIAbstractModel(loadUIAbstractModel());
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Не найден параметр cId или не удалось получить его значение для action=" + action +
              ", agentCallMode=" + agentCallMode, false));
        }
      } else if ("edit".equals(agentCallMode)) {
        long conceptId;
        try {
          conceptId = Long.parseLong(msg.getParam("cId", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=" + action +
            ", agentCallMode=" + agentCallMode, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" +
              agentCallMode + ": " + ex.getMessage(), false));
          return true;
        }
        IConceptInt c = getConcept(conceptId);
        if (c != null) {
          IConceptGenerator concept = c.getGenerator();
          IConcept metaConcept = concept.getMetaConcept();

          IConceptInt agentCall = getLookupTableAgentCall(metaConcept);
          IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
          long agentIrCode = agentIr.getCode();
          IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

          // rId defaults to 0 and is stored in the editing record and passed to the agent as
          // given.
          long rid = 0L;
          try {
            rid = Long.parseLong(msg.getParam("rId", "0"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра rId для action=" + action +
              ", agentCallMode=" + agentCallMode, ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Ошибка при получении значения параметра rId для action=" + action + ", agentCallMode=" +
                agentCallMode + ": " + ex.getMessage(), false));
            return true;
          }
          // The editing record must exist before the reply arrives, because the
          // ProcessSubnetworkReplyMessage production throws when findFirstInEditing finds nothing.
          IConceptGenerator editionHead = addToEditing(concept, rid);

          ProcessSubnetworkIntMessage psMsg;
          // As with generation, a stateful agent gets a new instance, and its inforesource is
          // linked from the editing record for later actionForExternalAgent=edit requests.
          if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
            psMsg = new ProcessSubnetworkIntMessage(
              rc.processSubnetworkResultMessage.create(agentIrCode).getInforesource(), mas);
          else {
            AgentPtr agentInst = createAgentInstance(agentIrCode);
            editionHead.generateLink("Структура агента", agentInst.getAgentInforesource());
            psMsg = new ProcessSubnetworkIntMessage(
              rc.processSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
          }

          psMsg.setData(concept, rid).setLookupTableParameters(lookupParams).
            setUIAbstractModel(loadUIAbstractModel());
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Не найден параметр cId или не удалось получить его значение для action=" + action +
              ", agentCallMode=" + agentCallMode, false));
        }
      } else if ("delete".equals(agentCallMode)) {
        long parentConceptId;
        try {
          parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
        } catch (Exception ex) {
          L.error("Ошибка при получении значения параметра cId для action=" + action +
            ", agentCallMode=" + agentCallMode, ex);
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" +
              agentCallMode + ": " + ex.getMessage(), false));
          return true;
        }
        IConceptInt parentConcept = getConcept(parentConceptId);

        if (parentConcept != null) {
          long relationId;
          try {
            relationId = Long.parseLong(msg.getParam("rId", "0"));
          } catch (Exception ex) {
            L.error("Ошибка при получении значения параметра rId для action=" + action +
              ", agentCallMode=" + agentCallMode, ex);
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Ошибка при получении значения параметра rId для action=" + action + ", agentCallMode=" +
                agentCallMode + ": " + ex.getMessage(), false));
            return true;
          }
          // The loop has no break, so if several outgoing relations match rId, the last one is
          // used.
          IRelationInt relation = null;
          for (IRelationInt outRel : parentConcept.getOutcomingRelations())
            if (outRel.is(relationId))
              relation = outRel;
          if (relation == null) {
            rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
              asJson("Не найдено отношение для удаления под понятием " + parentConcept +
                " для action=callAgent", false));
            return true;
          }

          IConceptInt agentCall = getLookupTableAgentCall(relation.getMetaRelationEnd());
          IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();

          String agentFullName = FundUtils.getInforesourceFullName(agentIr);
          IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

          // For a stateful agent, a new instance is created on every call and is not linked
          // anywhere.
          DeleteSubnetworkIntMessage dsm;
          if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
            dsm = new DeleteSubnetworkIntMessage(
              rc.deleteSubnetworkResultMessage.create(agentFullName).getInforesource(), mas);
          else {
            AgentPtr agentInst = createAgentInstance(agentFullName);
            dsm = new DeleteSubnetworkIntMessage(
              rc.deleteSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
          }
          dsm.setData(parentConcept, relationId).setLookupTableParameters(lookupParams);
        } else {
          rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
            asJson("Не найден параметр cId или не удалось получить его значение для action=" + action +
              ", agentCallMode=" + agentCallMode, false));
        }
      } else {
        rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(
          asJson("Не найден параметр agentCallMode или не удалось получить его значение для action=callAgent",
            false));
      }

      return true;
    }
    // Any other action belongs to the viewer or is unknown.
    return false;
  }

  /**
   * Handles the agent's answer to a generation request. It always replies to getUiView() rather
   * than to the sender, because the sender is the external agent. Invalid data raises MasException
   * instead of producing an error result.
   */
  public void runProduction(GenerateSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc)
    throws PlatformException {
    GenerateSubnetworkReplyIntMessage msg = new GenerateSubnetworkReplyIntMessage(message.getInforesource(), this.mas);

    IConcept headConcept = msg.getConcept();
    IConcept metaConcept = msg.getMetaConcept();
    Long metaRelId = msg.getMetaRelationId();
    // Both the head concept and the meta concept must be present.
    if ((headConcept == null) || (metaConcept == null))
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
        "по шаблону GenerateSubnetworkReplyMessage с неверными данными: понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" +
        metaConcept + "'. Ни одно из этих данных не может быть null.");

    // A null meta relation id means the agent could not resolve the meta relation, which is an
    // error. An id of 0 is valid and means there is nothing further to do.
    if (metaRelId == null)
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
        "по шаблону GenerateSubnetworkReplyMessage с неверными данными: не удаётся найти метаотношение для порождения, проверьте передаваемые параметры " +
        "(понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" + metaConcept + "').");

    // With id 0 the UI just receives "ok" and no generation record is consulted.
    if (metaRelId != 0) {
      IConceptInt genConcept = (IConceptInt) msg.getGeneratedConcept();
      IConceptInt iFace = (IConceptInt) msg.getInterface();
      // The record created by callAgent must still exist. It is removed only after the agent
      // returns a generated concept.
      IConceptGenerator generationHead = findInGeneration(headConcept, metaRelId);

      if (generationHead == null)
        throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
          "по шаблону GenerateSubnetworkReplyMessage. По полученным из сообщения данным не удалось найти выполняемое порождение, проверьте передаваемые параметры " +
          "(понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" + metaConcept + "'; метаотношение = '" + metaRelId + "').");

      // Exactly one of the generated concept and the interface must be set. If both are null or
      // both are present, the XOR is false and the method throws.
      if (!((genConcept == null) ^ (iFace == null)))
        throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
          "по шаблону GenerateSubnetworkReplyMessage с неверными данными: порожденное понятие = '" + genConcept + "'; интерфейс = '" +
          iFace + "'. Должно быть получено ЛИБО порожденное понятие, ЛИБО интерфейс.");

      // The interface kind is decided by the name of the meta inforesource that the first relation
      // under "atrs" points to. This is only known for "aRdr" and "aDoB"; any other interface is
      // rendered to HTML.
      if (genConcept == null) {
        IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
        IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
        // For "aRdr", system attributes actionForExternalAgent=generate, cId, mcId and mrId are
        // added under "sats". When the window is submitted, the UiParamsMessage production takes
        // its generate branch with these ids and finds the same generation record.
        if ("aRdr".equals(elementMetaIr.getName())) {
          IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
          sysAttrs.generateWithName("атрибут", "actionForExternalAgent").generateWithValue("значение", "generate");
          sysAttrs.generateWithName("атрибут", "cId").generateWithValue("числовое значение", ((IConceptInt) headConcept).getId());
          sysAttrs.generateWithName("атрибут", "mcId").generateWithValue("числовое значение", ((IConceptInt) metaConcept).getId());
          sysAttrs.generateWithName("атрибут", "mrId").generateWithValue("числовое значение", metaRelId);

          rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
        } else if ("aDoB".equals(elementMetaIr.getName())) {
          // A "aDoB" interface is shown as received, without extra attributes.
          rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
        } else {
          Object html = HtmlRender.render(iFace);

          // A reply is sent only when rendering yields a String. Any other result leaves the UI
          // without an answer.
          if (html instanceof String) {
            UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel());
            ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
            returnStringMessage.setResult((String) html);
          }
        }
      } else {
        // The generated concept is exported exactly as in createNode: the concept through its
        // first incoming relation, followed by the head's potential relations.
        this.visitedConcepts.clear();
        this.json = new StringBuilder();

        exportRelatedConcept(genConcept, genConcept.getIncomingRelationsFromSameInforesource()[0], getProcessedInforesource(), true, false);
        this.json.deleteCharAt(this.json.length() - 1);
        this.json.append(",\"potentialRels\": [");

        exportPotentialRelations((IConceptInt) headConcept);
        this.json.append("]}");

        UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel());
        ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
        returnStringMessage.setResult(zip(this.json.toString()));

        // The generation record is dropped only after the reply has been built, so a failed export
        // leaves it in place.
        removeFromGeneration(headConcept, metaRelId);
      }
    } else
      rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(
        asJson("ok", true));
  }

  /**
   * Handles the agent's answer to an editing request. An interface continues the dialog; its
   * absence means editing is finished.
   */
  public void runProduction(ProcessSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc)
    throws PlatformException {
    ProcessSubnetworkReplyIntMessage msg = new ProcessSubnetworkReplyIntMessage(message.getInforesource(), mas);

    IConcept concept = msg.getConcept();
    IConceptInt iFace = (IConceptInt) msg.getInterface();
    // A missing concept or a missing editing record both raise MasException.
    if (concept == null)
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
        "по шаблону ProcessSubnetworkReplyMessage с неверными данными: не указано обрабатываемое понятие.");

    IConceptGenerator editionHead = findFirstInEditing(concept);
    if (editionHead == null)
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
        "по шаблону ProcessSubnetworkReplyMessage с неверными данными: обрабатываемое понятие = '" + concept + "' не является редактируемым.");

    // The interface branches match the generation reply. Here only actionForExternalAgent=edit and
    // cId are injected, with no rId, so the follow-up request picks the relation by the
    // incoming-relation search in the UiParamsMessage production.
    if (iFace != null) {
      IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
      IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
      if ("aRdr".equals(elementMetaIr.getName())) {
        IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
        sysAttrs.generateWithName("атрибут", "actionForExternalAgent").generateWithValue("значение", "edit");
        sysAttrs.generateWithName("атрибут", "cId").generateWithValue("числовое значение", ((IConceptInt) concept).getId());

        rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
      } else if ("aDoB".equals(elementMetaIr.getName())) {
        rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
      } else {
        Object html = HtmlRender.render(iFace);

        if (html instanceof String) {
          UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel());
          ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
          returnStringMessage.setResult((String) html);
        }
      }
    } else {
      ((IConceptInt) editionHead).delete();
      // After the editing record is removed, a terminal concept also loses its first
      // unfolded-state record.
      if (concept.isTerminal())
        ((IConceptInt) findFirstInUnfolded(concept)).delete();

      rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(
        asJson("ok", true));
    }
  }

  /**
   * Handles the agent's answer to a deletion request by returning a compressed full export of the
   * processed inforesource. No generation or editing record is involved.
   */
  public void runProduction(DeleteSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc)
    throws PlatformException {
    DeleteSubnetworkReplyIntMessage msg = new DeleteSubnetworkReplyIntMessage(message.getInforesource(), mas);

    IConceptInt concept = (IConceptInt) msg.getConcept();
    if (concept == null)
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) +
        "' пришло сообщение по шаблону DeleteSubnetworkReplyMessage с неверными данными: не указано понятие содержимое которого было удалено " +
        "(или модифицировано путем удаления части содержимого - одного или более исходящих отношений).");

    IInforesourceInt processedInforesource;
    // The concept must belong to the processed inforesource, so deletions elsewhere are refused
    // with MasException.
    if (!concept.getInforesource().is(processedInforesource = getProcessedInforesource()))
      throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение " +
        "по шаблону DeleteSubnetworkReplyMessage с неверными данными: понятие = '" + concept + "' содержимое которого было удалено " +
        "(или модифицировано путем удаления части содержимого - одного или более исходящих отношений) не принадлежит обрабатываемому инфоресурсу '" +
        processedInforesource.getName() + "'.");

    // loadExternal is true and exportForLinks is false, regardless of the original request's
    // parameters.
    String jsonStr = exportToJson(processedInforesource, false, true, false);
    jsonStr = zip(jsonStr);

    UiReturnStringMessage returnStringMessage = rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel());
    ((IInforesourceInt) returnStringMessage.getInforesource()).setSizeQuotaFactor((byte) -1);
    returnStringMessage.setResult(jsonStr);
  }

  /**
   * Recursively renders the children of a fund concept as a ',"childs":[…]' fragment, which the
   * caller appends inside the parent's JSON object. It descends only into children listed in the
   * matching opened-nodes JSON.
   */
  protected String getFundTreeInfo(IConceptInt concept, Json jsonObject, UiParamsMessage msg) throws PlatformException {
    IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
    IConcept metaConcept = concept.getGenerator().getMetaConcept();

    // Partition concepts show only folder children. Folder and "my fund" concepts show folders
    // plus children whose meta relation end is iruoRootId. All other concepts show every child.
    if (metaConcept.is(partitionMetaConcept)) {
      List<IRelationInt> outcomingRelationsList = new ArrayList<>();
      for (IRelationInt outcomingRelation : outcomingRelations)
        if (folderMetaConcept.is(outcomingRelation.getMetaRelationEnd()))
          outcomingRelationsList.add(outcomingRelation);
      outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
    } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
      // The same relation is tested against folderMetaConcept and iruoRootId, so both kinds of
      // entries keep their stored order.
      List<IRelationInt> outcomingRelationsList = new ArrayList<>();
      for (IRelationInt outcomingRelation : outcomingRelations)
        if (outcomingRelation.getMetaRelationEnd().is(folderMetaConcept) ||
          outcomingRelation.getMetaRelationEnd().is(iruoRootId))
          outcomingRelationsList.add(outcomingRelation);
      outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
    }

    // An empty child list gives ',"childs":[]'. The trailing-comma cut below runs only when
    // something was written.
    StringBuilder ans = new StringBuilder(",\"childs\":[");
    if (outcomingRelations.length > 0) {
      for (IRelationInt outcomingRelation : outcomingRelations) {
        IConceptInt child = (IConceptInt) outcomingRelation.getEnd();
        long childId = child.getId();
        long relToChildId = outcomingRelation.getId();
        IRelationInt metaRelation = outcomingRelation.getMetaRelation();
        long metaRelationId = metaRelation.getId();
        IConcept childMeta = metaRelation.getEnd();

        boolean isMetaEditing = isMetaEditing(metaRelation);

        String childMetaNameOrValue = "";
        // The meta label stays empty for meta-editing relations and copy relations. Otherwise,
        // when the meta end is iruoRootId, the label comes from the meta inforesource's root (for
        // ROOT children) or from the meta end of the child's first same-inforesource incoming
        // relation.
        if (!(isMetaEditing || metaRelation.isCopySp())) {
          if (childMeta.is(iruoRootId)) {
            if (child.getType() == ConceptType.ROOT)
              childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(((IInforesourceInt) child.
                getInforesource().getMetaInforesource()).getRoot());
            else
              childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(child.
                getIncomingRelationsFromSameInforesource()[0].getMetaRelationEnd());
          } else
            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(childMeta);
        }

        ans.append("{");

        // The closing quote is part of each literal, so no separate quote is appended after
        // nodeType.
        ans.append("\"nodeType\":\"").append(child.isTerminal() ? "terminal\"" : "noterminal\"");

        ans.append(",\"cId\":\"").append(childId).append('"');
        ans.append(",\"rId\":\"").append(relToChildId).append('"');
        ans.append(",\"mrId\":\"").append(metaRelationId).append('"');

        // Terminal value concepts carry "value" and the rest carry "name", matching the top level
        // of getFundTree.
        ans.append(ConceptType.TERMINAL_VALUE == child.getType() ? ",\"value\":\"" : ",\"name\":\"").
          append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(child))).append('"');
        ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(childMetaNameOrValue))).append('"');

        // "saveLink" is added only when canSaveLinkToConcept allows it. It is called with an empty
        // third argument.
        boolean canSaveLink = canSaveLinkToConcept(outcomingRelation, metaRelation, "", msg);
        if (canSaveLink) {
          ans.append(",\"saveLink\":\"true\"");
        }

        // A child with an original concept is flagged as a dependent clone. Its hint names the
        // original by path, and by the full path of the original's inforesource when that differs
        // from the child's.
        IConcept originalConcept = child.getOriginalConcept();
        if (originalConcept != null) {
          IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
          IInforesource childConceptIR = child.getInforesource();

          ans.append(",\"depClone\":\"true\"");

          String depCloneHint;
          if (childConceptIR.is(originalConceptIR))
            depCloneHint = "зависимый клон понятия '" + childConceptIR.getName() +
              InforesourcePathes.getPathFromRoot(originalConcept, true) + "'";
          else
            depCloneHint = "зависимый клон понятия из инфоресурса '" +
              getCachedInforesourceFullPath(originalConceptIR, false) +
              " (путь к понятию: " + originalConceptIR.getName() +
              InforesourcePathes.getPathFromRoot(originalConcept, true) + ")'";
          ans.append(",\"depCloneHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('"');

          ans.append(",\"origConceptId\":\"").append(((IConceptInt) originalConcept).getId()).append('"');
        }

        // Concepts that have clones carry a count hint and their ids. irSet counts distinct
        // inforesources, so three clones in two inforesources give "… - 3 (… - 2)".
        IConcept[] clonedConcepts = child.getClonedConcepts();
        if (clonedConcepts.length > 0) {
          ans.append(",\"hasDepClones\":\"true\"");

          Set<Long> irSet = new HashSet<>();
          StringBuilder clonedConceptIds = new StringBuilder();
          for (IConcept cc : clonedConcepts) {
            irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
            clonedConceptIds.append(((IConceptInt) cc).getId()).append("; ");
          }

          String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length +
            " (число инфоресурсов - " + irSet.size() + ")";
          ans.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");

          // The ids are joined with "; " and the final two characters are cut. Clones 5 and 9 give
          // "5; 9; " and then "5; 9".
          ans.append(",\"depClonesIds\":\"").
            append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('"');
        }

        // Only non-null is checked. The returned text itself is not placed in the JSON.
        String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(child);
        if (incomingRelationsBriefInfo != null)
          ans.append(",\"hasManyInRels\":\"true\"");

        // Recursion goes only into the first opened entry whose cId equals this child's id.
        // Unopened children keep no "childs" member.
        List<Json> childs = jsonObject.at("childs").asJsonList();
        for (Json jsonObj : childs) {
          long unfoldedConceptId = jsonObj.at("cId").asLong();
          if (unfoldedConceptId == childId) {
            ans.append(getFundTreeInfo(child, jsonObj, msg));
            break;
          }
        }

        ans.append("},");
      }
      ans = new StringBuilder(ans.substring(0, ans.length() - 1));
    }
    ans.append("]");

    return ans.toString();
  }

  /**
   * Produces the same per-child fields and filtering as getFundTreeInfo, but as a bare JSON array
   * and without recursion, for loading one fund node on demand.
   */
  protected String getFundNodeInfo(IConceptInt concept, UiParamsMessage msg) throws PlatformException {
    IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
    IConcept metaConcept = concept.getGenerator().getMetaConcept();

    if (metaConcept.is(partitionMetaConcept)) {
      List<IRelationInt> outcomingRelationsList = new ArrayList<>();
      for (IRelationInt outcomingRelation : outcomingRelations)
        if (folderMetaConcept.is(outcomingRelation.getMetaRelationEnd()))
          outcomingRelationsList.add(outcomingRelation);
      outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
    } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
      List<IRelationInt> outcomingRelationsList = new ArrayList<>();
      for (IRelationInt outcomingRelation : outcomingRelations)
        if (outcomingRelation.getMetaRelationEnd().is(folderMetaConcept) ||
          outcomingRelation.getMetaRelationEnd().is(iruoRootId))
          outcomingRelationsList.add(outcomingRelation);
      outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
    }

    // An empty filtered list gives "[]".
    StringBuilder ans = new StringBuilder("[");
    if (outcomingRelations.length > 0) {
      for (IRelationInt outcomingRelation : outcomingRelations) {
        IConceptInt child = (IConceptInt) outcomingRelation.getEnd();
        long childId = child.getId();
        long relToChildId = outcomingRelation.getId();
        IRelationInt metaRelation = outcomingRelation.getMetaRelation();
        long metaRelationId = metaRelation.getId();
        IConcept childMeta = metaRelation.getEnd();

        boolean isMetaEditing = isMetaEditing(metaRelation);

        String childMetaNameOrValue = "";
        if (!(isMetaEditing || metaRelation.isCopySp())) {
          if (childMeta.is(iruoRootId)) {
            if (child.getType() == ConceptType.ROOT)
              childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(((IInforesourceInt) child.
                getInforesource().getMetaInforesource()).getRoot());
            else
              childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(child.
                getIncomingRelationsFromSameInforesource()[0].getMetaRelationEnd());
          } else
            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(childMeta);
        }

        ans.append("{");

        ans.append("\"nodeType\":\"").append(child.isTerminal() ? "terminal\"" : "noterminal\"");

        ans.append(",\"cId\":\"").append(childId).append('"');
        ans.append(",\"rId\":\"").append(relToChildId).append('"');
        ans.append(",\"mrId\":\"").append(metaRelationId).append('"');

        ans.append(ConceptType.TERMINAL_VALUE == child.getType() ? ",\"value\":\"" : ",\"name\":\"").
          append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(child))).append('"');
        ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(childMetaNameOrValue))).append('"');

        boolean canSaveLink = canSaveLinkToConcept(outcomingRelation, metaRelation, "", msg);
        if (canSaveLink) {
          ans.append(",\"saveLink\":\"true\"");
        }

        IConcept originalConcept = child.getOriginalConcept();
        if (originalConcept != null) {
          IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
          IInforesource childConceptIR = child.getInforesource();

          ans.append(",\"depClone\":\"true\"");

          String depCloneHint;
          if (childConceptIR.is(originalConceptIR))
            depCloneHint = "зависимый клон понятия '" + childConceptIR.getName() +
              InforesourcePathes.getPathFromRoot(originalConcept, true) + "'";
          else
            depCloneHint = "зависимый клон понятия из инфоресурса '" +
              getCachedInforesourceFullPath(originalConceptIR, false) +
              " (путь к понятию: " + originalConceptIR.getName() +
              InforesourcePathes.getPathFromRoot(originalConcept, true) + ")'";
          ans.append(",\"depCloneHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('"');

          ans.append(",\"origConceptId\":\"").append(((IConceptInt) originalConcept).getId()).append('"');
        }

        IConcept[] clonedConcepts = child.getClonedConcepts();
        if (clonedConcepts.length > 0) {
          ans.append(",\"hasDepClones\":\"true\"");

          Set<Long> irSet = new HashSet<>();
          StringBuilder clonedConceptIds = new StringBuilder();
          for (IConcept cc : clonedConcepts) {
            irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
            clonedConceptIds.append(((IConceptInt) cc).getId()).append("; ");
          }

          String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length +
            " (число инфоресурсов - " + irSet.size() + ")";
          ans.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");

          ans.append(",\"depClonesIds\":\"").
            append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('"');
        }

        String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(child);
        if (incomingRelationsBriefInfo != null)
          ans.append(",\"hasManyInRels\":\"true\"");

        ans.append("},");
      }
      // Removes the comma after the last child object.
      ans = new StringBuilder(ans.substring(0, ans.length() - 1));
    }
    ans.append("]");

    return ans.toString();
  }

  /**
   * Chooses which fund sections are offered at the top level. In enforced edit mode these are all
   * partition sections of the fund root; otherwise at most three named sections are returned, in a
   * fixed order.
   */
  protected IRelationInt[] getOutRelationsToSections() throws PlatformException {
    IRelationInt[] outRelations = fundRoot.getOutcomingRelations();

    // Only relations whose meta relation end is the partition meta concept are kept, in the fund
    // root's order.
    if (isEnforceEditMode) {
      List<IRelationInt> outRelationsToSections = new ArrayList<>();
      for (IRelationInt rel : outRelations) {
        if (partitionMetaConcept.is(rel.getMetaRelationEnd()))
          outRelationsToSections.add(rel);
      }
      outRelations = outRelationsToSections.toArray(new IRelationInt[outRelationsToSections.size()]);
    } else {
      List<IRelationInt> outRelationsToSections = new ArrayList<>();

      // The current section is the first segment of the processed inforesource's full path. For
      // example, a path starting with X gives X first, followed by the two fixed sections.
      String currentSectionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
      List<String> sectionNames = new ArrayList<>();
      // The current section is skipped when it is one of the two fixed names, so neither fixed
      // section appears twice.
      if (!("Проблемно-независимая предметная область".equals(currentSectionName) ||
        "Платформа IACPaaS".equals(currentSectionName)))
        sectionNames.add(currentSectionName);
      sectionNames.add("Проблемно-независимая предметная область");
      sectionNames.add("Платформа IACPaaS");

      // Names that the fund root has no outgoing relation for are skipped, so the result may hold
      // fewer than three entries.
      for (String sectionName : sectionNames) {
        IRelationInt relToSection = fundRoot.getOutcomingRelation(sectionName);
        if (relToSection != null)
          outRelationsToSections.add(relToSection);
      }
      outRelations = outRelationsToSections.toArray(new IRelationInt[outRelationsToSections.size()]);
    }

    return outRelations;
  }
}
