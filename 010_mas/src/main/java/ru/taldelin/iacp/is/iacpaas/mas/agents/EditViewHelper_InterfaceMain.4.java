package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
  public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

  private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation)
          throws PlatformException {
    Json[] generations = null;
    try {
      // Returns null, not an empty array, when there is no meta-concept, the concept is terminal,
      // it belongs to another inforesource than currentConcept, or a relation is given and
      // findFirstInUnfolded(concept) is not the concept found for that relation id. Callers must
      // handle null.
      if(metaConcept == null || !concept.isNonterminal() || !concept.getInforesource().is(currentConcept.getInforesource())
        || (relation != null && !findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId()))))
         return generations;
      IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
      // One slot per potential meta-relation. With zero of them the loop is skipped and an empty,
      // non-null array is returned.
      generations = new Json[potentialMetaRelations.length];
      if(potentialMetaRelations.length > 0) {
        for(int i = 0; i < generations.length; i++) {
          // Once the UI size limit is hit, slot i gets an error section and the array is returned
          // at once. The slots after it stay null, and the earlier slots keep their content.
          if (uij.jmaxUISizeReached()) {
            generations[i] = uij.jsec("iwe-error", null, new Json[] { uij.jtext($$.$$("impossible_display_metaconcepts_text"), $$.$$("impossible_display_metaconcepts_hint")) });
            return generations;
          }
          boolean needMouseOver = true;
          IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];
          // Concepts already in generation get the generation form instead of creation controls,
          // and that form is not wrapped in the mouse-over class.
          if(isInGeneration(concept, potentialMetaRelation.getId())) {
            generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
            needMouseOver = false;
          }
          else {
            IConcept endMetaConcept = potentialMetaRelation.getEnd();
            long endmcid = ((IConceptInt)endMetaConcept).getId();
            String metaConceptName;
            // The IRUO root is shown as a fixed symbol. List-element and alternative-variant
            // meta-concepts are localised by name, and all others are translated through the
            // relation.
            if(iruoRootId == endmcid)
               metaConceptName = "\u039B";
            else if(listElementConceptId == endmcid || altVariantConceptId == endmcid)
               metaConceptName = $$.$$(endMetaConcept.getName());
            else metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);
            long cid = concept.getId();
            // rId is 0 when no relation is given.
            long rid = relation != null ? relation.getId() : 0L;
            long mcid = ((IConceptInt)metaConcept).getId();
            long mrid = potentialMetaRelation.getId();
            // Meta-editing relations always get the full button set, whatever marks the relation
            // has.
            if(isMetaEditing(potentialMetaRelation)) {
              generations[i] = uij.jsec(new Json[] {
                  uij.jtext(metaConceptName + ":"),
                  uij.jspace(),
                  uij.jsec("iwe-concept-buttons", null,
                      new Json[] {
                        uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "nont")),
                        uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tsrt")),
                        uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"),
                          ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tval")),
                        uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")),
                        uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")),
                        uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"),
                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true"))
                    })
              });
            } else {
              Json newConceptCreationHint = null, newConceptCreation, makeLinkIcon = null, makeSubnetworkButton = null, makeDepCloneIcon = null;
              String metaConceptComment = potentialMetaRelation.getComment();
              // An empty relation comment falls back to the end meta-concept's comment. The "*"
              // hint is added only if the result is non-empty.
              if("".equals(metaConceptComment))
                 metaConceptComment = endMetaConcept.getComment();
              if(!"".equals(metaConceptComment))
                 newConceptCreationHint = uij.jtext("*", getTranslation(metaConceptComment));
              // mustCreateLink is assigned inside the condition. When it is true, the name is
              // plain text with no creation link and no subnetwork-clone button. This flag also
              // gates the direct save-link button below.
              boolean hasAgentCallForGenerating = false, isAgentCallAlreadyGot = false, mustCreateLink;
              if(mustCreateLink = potentialMetaRelation.mustCreateLink())
                 newConceptCreation = uij.jtext("\u00ab " + metaConceptName + " \u00bb", $$.$$("no_new_instance_creation_hint"));
              else {
                 newConceptCreation = uij.jlink(metaConceptName, $$.$$("new_instance_creation_hint"),
                                      ui.params("act", "ogen", "cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid));
                // hasAgentCallForGenerating is looked up at most once across the three "when
                // generate" marks, via isAgentCallAlreadyGot. If it is true, none of the link,
                // subnetwork or dep-clone buttons are produced.
                if (potentialMetaRelation.isMarkedCreateConceptWhenGenerate()) {
                  hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                  isAgentCallAlreadyGot = true;
                  if (!hasAgentCallForGenerating)
                    makeSubnetworkButton = uij.jiconButton("iwe-open-subnetwork-cloner", "olnk",
                                              $$.$$("start_create_subnetwork_clone_hint"),
                                              ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid,
                                                        "emcI", endmcid, "mode", "sbnc"));
                }
              }
              if (potentialMetaRelation.isMarkedCreateLinkWhenGenerate()) {
                if (!isAgentCallAlreadyGot) {
                  hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                  isAgentCallAlreadyGot = true;
                }
                if (!hasAgentCallForGenerating) {
                  // A direct save-link button, which skips the linker, is offered only when the
                  // relation copies, the link is mandatory, its begin is meta-information and its
                  // end is not. Otherwise the linker is opened.
                  if (potentialMetaRelation.isCopySp() && mustCreateLink && potentialMetaRelation.getBegin().isMetaInformation() && !endMetaConcept.isMetaInformation()) {
                    makeLinkIcon = uij.jiconButton("iwe-save-link", "sgen", "\u0441\u043E\u0441\u043B\u0430\u0442\u044C\u0441\u044F \u043D\u0430 \u043F\u043E\u043D\u044F\u0442\u0438\u0435 '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) + "' \u0438\u0437 \u0438\u043D\u0444\u043E\u0440\u0435\u0441\u0443\u0440\u0441\u0430 '" + endMetaConcept.getInforesource().getName() + "'",
                        ui.params("cId", cid, "rId", rid,
                                  "mcId", mcid, "mrId", mrid, "emcI", endmcid, "lnkC", endmcid));
                  } else
                    makeLinkIcon = uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"),
                                      ui.params("cId", cid, "rId", rid,
                                                "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link"));
                }
              }
              if (potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate()) {
                // The flag is not updated here because no later step reads it.
                if (!isAgentCallAlreadyGot) hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
                if (!hasAgentCallForGenerating)
                  makeDepCloneIcon = uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"),
                                          ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid,
                                                    "emcI", endmcid, "mode", "depc", "depc", "true"));
              }
              generations[i] = uij.jsec(new Json[] {
                                  newConceptCreation,
                                  newConceptCreationHint,
                                  uij.jsec("iwe-concept-buttons", null,
                                    new Json[] {
                                      (makeLinkIcon == null && makeSubnetworkButton == null && makeDepCloneIcon == null)
                                        ? null : uij.jspace(),
                                      makeLinkIcon, makeSubnetworkButton, makeDepCloneIcon })});
            }
          }
          if(needMouseOver)
            generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
        }
        return generations;
      }
    } catch (StorageException ex) {
      L.error("При отображении concept-generations возникла ошибка: ", ex);
      generations = new Json[1];
      generations[0] = uij.jsec("iwe-error", null, new Json[] { uij.jtext($$.$$("cannot_show_generations_text"),
                                                $$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()) });
    }
    return generations;
  }

  private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept, boolean isViewOnly) throws PlatformException {
    // The flag comes from showInfoConcept's direct successor named by this literal. Every block
    // below describes currentConcept. With the flag set, incomings and clones are replaced by
    // external-concept info.
    boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
    IConceptInt user = ((IRunningServiceInt)runningService).getUser();
    IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
    return uij.jblocks(new Json[] {getDatesAndUsersInfo(currentConcept),
                       onlyGeneratedRels ? getExternalConceptInfo(currentConcept, user) : null,
                       !onlyGeneratedRels ? getConceptsInfoIncomings(currentConcept, user) : null,
                       getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
                       !onlyGeneratedRels ? getConceptsInfoClones(currentConcept, user) : null,
                       currentConcept.isNonterminal() ? currentConcept.is(stateIr.getRoot()) ? getStateInforesourceFullCompletenessStatus(stateIr, isViewOnly)
                                                                                             : getStateSubgraphFullCompletenessStatus(currentConcept, isViewOnly)
                                                      : null});
  }

  /**
   * Builds one line: owner (or a fallback text when unset), personal or common fund, privacy, and
   * lock state.
   */
  private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException  {
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    IConceptInt irOwner = ff.getInforesourceOwner(processedInforesource);
    return $$.$$("owner") + ": " + (irOwner != null ? UserUtils.getUserNameAndEmailAsString(irOwner) : "не установлен")
        + (ff.isInforesourceInPersonalFund(processedInforesource) ? " - в личном Фонде" : " - в общем Фонде" )
        + (ff.getInforesourcePrivacyState(processedInforesource) ? " - приватный" : " - публичный")
        + (ff.getInforesourceLockState(processedInforesource) ? " - заблокирован" : " - открыт");
  }

  /**
   * With readers present, the header also carries a revoke-all button, and the readers form an
   * unfoldable list. Without readers, the "absent" text sits between the header and the add
   * button.
   */
  private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
    Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
    Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user",
        $$.$$("добавить пользователя"),
        $$.$$("Введите почтовый адрес пользователя"), "other_user_email", uij.params("operation", "add_read"));
    List<Json> readAccessListElements = new ArrayList<>();
    IConceptInt[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
    Json readAccessList;
    if (readAccessUsers.length > 0) {
      Json readAccessClear = uij.jiconButton("iwe-delete", "user", $$.$$("iwe_revoke_access_to_ir"),
        $$.$$("iwe_revoke_access_to_ir") + "?", uij.params("operation", "revoke_access", "access", "read"));
      // Each row's switch and revoke buttons identify the user by email only, while the
      // confirmation text shows name and email.
      for (IConceptInt irReadAccessUser : readAccessUsers) {
        String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irReadAccessUser);
        String userEmail = UserUtils.getUserEmailAsString(irReadAccessUser);
        readAccessListElements.add(uij.jsec(new Json[] {
          uij.jtext(userNameAndEmail),
          uij.jiconButton("iwe-move-down-full", "user", $$.$$("переместить пользователя в другой список"),
            uij.params("other_user_email", userEmail, "operation", "switch_access")),
          uij.jiconButton("iwe-delete", "user", $$.$$("аннулировать доступ пользователя"),
              $$.$$("аннулировать доступ пользователя") + " '" + userNameAndEmail + "'?",
            uij.params("other_user_email", userEmail, "operation", "no_access"))
          }));
      }
      readAccessList = uij.jklass("iwe-specifier-info", uij.junfolder($$.$$("iwe_list_unfoldable"),
        uij.jlist(readAccessListElements.toArray(new Json[0]))
      ));
      return uij.jblocks(new Json[] {uij.jsec(new Json[] {readAccessTop, readAccessAdd, readAccessClear}),
              readAccessList});
    }
    readAccessList = uij.jtext(" " + $$.$$("отсутствуют"));
    return uij.jsec(new Json[] {readAccessTop, readAccessList, readAccessAdd});
  }
}
