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

abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {
  public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

  //region вспомогательные методы
  //region генерации генераций понятий

  private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation) throws PlatformException {
    // Stays null, and null is returned, when metaConcept is null, the concept is terminal, it
    // belongs to another inforesource than currentConcept, or this relation does not lead to its
    // first unfolded occurrence.
    Json[] generations = null;
    try {
      if ( (metaConcept != null) && concept.isNonterminal() ) {
        if ( concept.getInforesource().is(currentConcept.getInforesource()) )
          if ( (relation == null) || findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId())) ) {
            IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
            // One slot per potential meta-relation. If the UI size limit stops the loop early, the
            // slots after the error entry stay null.
            generations = new Json[potentialMetaRelations.length];
            if ( potentialMetaRelations.length > 0 )
              for (int i = 0; i < generations.length; ++i) {
                // проверяем, не превышен ли лимит количества веб-элементов на странице
                if ( uij.jmaxUISizeReached() ) {
                  // The error entry takes the current slot, and the break also skips the
                  // mouse-over wrapping below.
                  generations[i] = uij.jsec("iwe-error", null, uij.jtext($$.$$("impossible_display_metaconcepts_text"), $$.$$("impossible_display_metaconcepts_hint")));
                  break;
                }
                boolean needMouseOver = true;
                IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];
                // A generation already open for this meta-relation shows its form instead of the
                // buttons. Only this case is left without the mouse-over class.
                if ( isInGeneration(concept, potentialMetaRelation.getId()) ) {
                  generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
                  needMouseOver = false;
                }
                else {
                  IConcept endMetaConcept = potentialMetaRelation.getEnd();
                  long endMetaConceptId = ((IConceptInt)endMetaConcept).getId();
                  String metaConceptName;
                  // The end meta-concept that is the root gets the fixed name "Λ" rather than a
                  // translation.
                  if ( iruoRootId == endMetaConceptId ) metaConceptName = "Λ";
                  // если понятие является понятием-списком или альтернативным вариантом, то в качестве имени используем локализованное имя понятия
                  else if ( (listElementConceptId == endMetaConceptId) || (altVariantConceptId == endMetaConceptId) ) metaConceptName = $$.$$(endMetaConcept.getName());
                  else
                    metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);
                  // добавить-вставить-связать- и т.д. ссылки/кнопки
                  long cid = concept.getId();
                  // 0 stands for "no incoming relation" in the request parameters.
                  long rid = (relation != null? relation.getId() : 0);
                  long mcid = ((IConceptInt)metaConcept).getId();
                  long mrid = potentialMetaRelation.getId();
                  long endmcid = ((IConceptInt)endMetaConcept).getId();
                  if ( isMetaEditing(potentialMetaRelation) ) // кнопки мета-создания
                    generations[i] = uij.jsec( new Json[]{uij.jtext(metaConceptName + ":"), uij.jspace(),
                                                          uij.jsec("iwe-concept-buttons", null,
                                                                   uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","nont")),
                                                                   uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","tsrt")),
                                                                   uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"), ui.params("cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid, "cTyp","tval")),
                                                                   uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","link")),
                                                                   uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","sbnc")),
                                                                   uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","depc", "depc","true")))});
                  else { // создание, связывание или клонирование понятий
                    // Optional icons stay null unless their marks are set, and the section
                    // receives the nulls as they are.
                    Json newConceptCreation, makeLinkIcon = null, makeDepCloneIcon = null, makeSubnetworkButton = null;
                    boolean mustCreateLink = potentialMetaRelation.mustCreateLink();
                    // When a link is mandatory, nothing may be created here. Only a text label is
                    // shown, and makeSubnetworkButton stays null.
                    if ( mustCreateLink ) newConceptCreation = uij.jtext("« " + metaConceptName + " »", $$.$$("no_new_instance_creation_hint")); // тогда только текст
                    else { // в противном же случае - ссылка-создание/генерация
                      // комментарий метаотношения предпочтительнее, если он пуст - берём комментарий понятия
                      String metaConceptComment = potentialMetaRelation.getComment();
                      // An empty meta-relation comment falls back to the end concept's comment. If
                      // both are empty, the generic hint is used below.
                      if ( "".equals(metaConceptComment) ) metaConceptComment = endMetaConcept.getComment();
                      newConceptCreation = uij.jlink(metaConceptName, "".equals(metaConceptComment)? $$.$$("new_instance_creation_hint") : getTranslation(metaConceptComment), ui.params("act","ogen", "cId",cid, "rId",rid, "mrId",mrid, "mcId",mcid));
                      if ( potentialMetaRelation.isMarkedCreateConceptWhenGenerate() ) makeSubnetworkButton = uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","sbnc"));
                    }
                    if ( potentialMetaRelation.isMarkedCreateLinkWhenGenerate() ) {
                      // The direct save-link button appears only when all four conditions hold. In
                      // every other case the generic linker is opened instead.
                      if ( potentialMetaRelation.isCopySp() && mustCreateLink && potentialMetaRelation.getBegin().isMetaInformation() && !endMetaConcept.isMetaInformation() ) makeLinkIcon = uij.jiconButton("iwe-save-link", "sgen","сослаться на понятие '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) + "' из инфоресурса '" + endMetaConcept.getInforesource().getName() + "'", ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "lnkC",endmcid));
                      else makeLinkIcon = uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","link"));
                    }
                    if ( potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate() ) makeDepCloneIcon = uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), ui.params("cId",cid, "rId",rid, "mcId",mcid, "mrId",mrid, "emcI",endmcid, "mode","depc", "depc","true"));
                    // The leading space is added only when at least one icon is present, so a bare
                    // creation link gets no trailing gap.
                    generations[i] = uij.jsec( new Json[]{newConceptCreation, uij.jsec("iwe-concept-buttons", null, ( (makeLinkIcon!=null) || (makeSubnetworkButton!=null) || (makeDepCloneIcon!=null) )? uij.jspace() : null, makeLinkIcon, makeSubnetworkButton, makeDepCloneIcon)});
                  }
                }
                if ( needMouseOver ) generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
              }
          }
      }
    } catch (StorageException ex) {
      L.trace("При отображении concept-generations возникла ошибка: " + ex.toString());
      // Any storage failure discards the partly built array and returns a single error entry
      // carrying the exception message.
      generations = new Json[]{uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_generations_text"), $$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()))};
    }
    return generations;
  }

  //endregion

  //region методы для редактирования понятий в рамках сети
  //region generateConceptAndRelationInfo
  /**Генерация информации об указанном понятии
   */
  private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept) throws PlatformException {
    // The flag is read from showInfoConcept, but all three blocks are built for currentConcept.
    // The flag hides the incoming and clone blocks and always keeps generations.
    boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
    IConceptInt user = ((IRunningServiceInt)runningService).getUser();
    return uij.jblocks(
            !onlyGeneratedRels? getConceptsInfoIncomings(currentConcept, user) : null,
            getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
            !onlyGeneratedRels? getConceptsInfoClones(currentConcept, user) : null
    );
   }
  //endregion

  private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException {
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    IConcept irOwner = ff.getInforesourceOwner(processedInforesource);
    // A missing owner is shown as "не установлен" rather than failing.
    return ($$.$$("owner") + ": " +
            ((irOwner != null)? UserUtils.getUserNameAndEmailAsString((IConceptInt)irOwner) : "не установлен") +
            (( ff.isInforesourceInPersonalFund(processedInforesource) )? " - в личном Фонде" : " - в общем Фонде") +
            (( ff.getInforesourcePrivacyState(processedInforesource) )? " - приватный" : " - публичный") +
            (( ff.getInforesourceLockState(processedInforesource) )? " - заблокирован" : " - открыт")
    );
  }

  /**
   * Builds the read-access block. Each listed user gets buttons to switch to the other access list
   * or to revoke access, keyed by the user's email.
   */
  private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException {
    // список лиц с доступом на чтение (список может быть пустым)
    Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
    Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user", $$.$$("добавить пользователя"), $$.$$("Введите почтовый адрес пользователя"), "other_user_email", uij.params("operation","add_read"));
    List<Json> readAccessListElements = new ArrayList<>();
    IConcept[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
    Json readAccessList;
    // With users present, the header and add button form one section and the list follows. With
    // none, a single section holds the header, the "отсутствуют" text and the add button.
    if ( readAccessUsers.length > 0 ) {
      for (IConcept irReadAccessUser : readAccessUsers)
        readAccessListElements.add(uij.jsec( new Json[]{
                uij.jtext(UserUtils.getUserNameAndEmailAsString((IConceptInt)irReadAccessUser)),
                uij.jiconButton("iwe-move-down-full", "user", $$.$$("переместить пользователя в другой список"), uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt)irReadAccessUser), "operation","switch_access")),
                uij.jiconButton("iwe-delete", "user", $$.$$("аннулировать доступ пользователя"), true, uij.params("other_user_email",UserUtils.getUserEmailAsString((IConceptInt)irReadAccessUser), "operation","no_access"))
        }));
      readAccessList = uij.jlist(readAccessListElements.toArray(new Json[0]));
      return uij.jblocks(uij.jsec(new Json[]{readAccessTop, readAccessAdd}), readAccessList);
    } else {
      readAccessList = uij.jtext(" "+$$.$$("отсутствуют"));
      return uij.jsec(new Json[]{readAccessTop, readAccessList, readAccessAdd});
    }
  }
  //endregion

}
