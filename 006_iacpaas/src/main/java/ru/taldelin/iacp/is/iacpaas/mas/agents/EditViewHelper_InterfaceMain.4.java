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

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub
{
	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

	private Json generateConceptAndRelationInfo(IConceptInt showInfoConcept, boolean isViewOnly) throws PlatformException
	{
		// Only the flag is read from showInfoConcept; every block below describes currentConcept.
		// With the flag set, external info replaces the incoming and clone blocks, and generations
		// are always shown.
		boolean onlyGeneratedRels = showInfoConcept.hasDirectSuccessorWithNameOrValue("только порожденные отношения");
		IConceptInt user = ((IRunningServiceInt) runningService).getUser();
		IInforesourceInt stateIr = (IInforesourceInt)currentConcept.getInforesource();
		return uij.jblocks(
			getDatesAndUsersInfo(currentConcept),
			onlyGeneratedRels ? getExternalConceptInfo(currentConcept, user) : null,
			!onlyGeneratedRels ? getConceptsInfoIncomings(currentConcept, user) : null,
			getConceptsInfoGenerations(currentConcept, getInRelationToCurrentConcept(), user),
			!onlyGeneratedRels ? getConceptsInfoClones(currentConcept, user) : null,
			currentConcept.isNonterminal() ?
				(
					currentConcept.is(stateIr.getRoot()) ?
					getStateInforesourceFullCompletenessStatus(stateIr, isViewOnly) :
					getStateSubgraphFullCompletenessStatus(currentConcept, isViewOnly)
				) :
				null
		);
	}

	/**
	 * Returns null unless metaConcept is given, the concept is a nonterminal in the current
	 * concept's inforesource and, when a relation is given, it unfolds to the same place.
	 * Otherwise it returns one entry per potential meta relation, which may be an empty array.
	 */
	private Json[] generateGenerations(IConceptInt concept, IConcept metaConcept, IRelationInt relation) throws PlatformException
	{
		Json[] generations = null;

		try
		{
			if
			(
				metaConcept != null &&
				concept.isNonterminal() &&
				concept.getInforesource().is(currentConcept.getInforesource()) &&
				(relation == null || findFirstInUnfolded(concept).is(findInUnfolded(concept, relation.getId())))
			)
			{
				IRelation[] potentialMetaRelations = concept.getGenerator().getPotentialMetaRelations();
				generations = new Json[potentialMetaRelations.length];

				if (potentialMetaRelations.length > 0)
					for (int i = 0; i < generations.length; i++)
					{
						// When the UI size limit is hit, slot i gets the error section and the
						// method returns at once. Later slots stay null, and this slot is not
						// wrapped for mouse-over.
						if (uij.jmaxUISizeReached())
						{
							generations[i] = uij.jsec("iwe-error", null, uij.jtext(
								$$.$$("impossible_display_metaconcepts_text"),
								$$.$$("impossible_display_metaconcepts_hint")
							));

							return generations;
						}

						boolean needMouseOver = true;

						IRelationInt potentialMetaRelation = (IRelationInt)potentialMetaRelations[i];

						// A relation already in the generation gets its form instead of creation
						// controls, and skips the mouse-over wrapper.
						if (isInGeneration(concept, potentialMetaRelation.getId()))
						{
							generations[i] = generateConceptGenerateForm(concept, potentialMetaRelation);
							needMouseOver = false;
						}
						else
						{
							IConcept endMetaConcept = potentialMetaRelation.getEnd();
							String metaConceptName;
							long endmcid = ((IConceptInt)endMetaConcept).getId();

							// The display name depends on the end meta concept's id. The iruo root
							// is shown as "Λ", list element and alternative variant concepts are
							// localized by their name, and anything else is translated.
							if (iruoRootId == endmcid)
								metaConceptName = "Λ";
							else if (listElementConceptId == endmcid || altVariantConceptId == endmcid)
								metaConceptName = $$.$$(endMetaConcept.getName());
							else
								metaConceptName = getTranslation(endMetaConcept, potentialMetaRelation);

							// rId is sent as 0 when no relation is given.
							long cid = concept.getId(), rid = relation != null ? relation.getId() : 0;
							long mcid = ((IConceptInt)metaConcept).getId(), mrid = potentialMetaRelation.getId();

							// In meta editing every creation and linking button is offered,
							// whatever the relation's marks say.
							if (isMetaEditing(potentialMetaRelation))
								generations[i] = uij.jsec
								(new Json[]{
									uij.jtext(metaConceptName + ":"),
									uij.jspace(),
									uij.jsec("iwe-concept-buttons", null,
										uij.jiconButton("iwe-create-nt", "ogen", $$.$$("create_nonterminal_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "nont")),
										uij.jiconButton("iwe-create-ts", "ogen", $$.$$("create_terminal_sort_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tsrt")),
										uij.jiconButton("iwe-create-tv", "ogen", $$.$$("create_terminal_value_hint"), ui.params("cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid, "cTyp", "tval")),
										uij.jiconButton("iwe-open-linker", "olnk", $$.$$("start_create_link_hint"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")),
										uij.jiconButton("iwe-open-subnetwork-cloner", "olnk", $$.$$("start_create_subnetwork_clone_hint"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")),
										uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint_meta"), ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true"))
									)
								});
							else
							{
								String metaConceptComment = potentialMetaRelation.getComment();

								// An empty relation comment falls back to the end meta concept's
								// comment. The hint is added only if one of them is non-empty.
								if ("".equals(metaConceptComment))
									metaConceptComment = endMetaConcept.getComment();

								Json newConceptCreationHint = null, makeSubnetworkButton = null, makeLinkIcon = null, makeDepCloneIcon = null;

								if (!"".equals(metaConceptComment))
									newConceptCreationHint = uij.jtext("*", getTranslation(metaConceptComment));

								// hasAgentCallForGenerating is looked up at most once per
								// relation. isAgentCallAlreadyGot records whether it has already
								// been fetched.
								boolean hasAgentCallForGenerating = false;
								boolean isAgentCallAlreadyGot = false;

								// если отношение помечено как чистое, то новую конкретизацию создать нельзя
								// поэтому создаем вместо гиперссылки текст (чтобы не убирать выбор рода/числа/падежа и др., если такие категории есть)
								boolean mustCreateLink = potentialMetaRelation.mustCreateLink();
								Json newConceptCreation;

								if (mustCreateLink)
									newConceptCreation = uij.jtext("« " + metaConceptName + " »", $$.$$("no_new_instance_creation_hint"));
								else
								{
									newConceptCreation = uij.jlink(metaConceptName, $$.$$("new_instance_creation_hint"), ui.params("act", "ogen",
											"cId", cid, "rId", rid, "mrId", mrid, "mcId", mcid));

									// The subnetwork cloner appears only when a new instance may
									// be created, the relation is marked for it, and no agent call
									// handles generating.
									if (potentialMetaRelation.isMarkedCreateConceptWhenGenerate())
									{
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
										isAgentCallAlreadyGot = true;

										if (!hasAgentCallForGenerating)
											makeSubnetworkButton = uij.jiconButton(
												"iwe-open-subnetwork-cloner", "olnk",
												$$.$$("start_create_subnetwork_clone_hint"),
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "sbnc")
											);
									}
								}

								if (potentialMetaRelation.isMarkedCreateLinkWhenGenerate())
								{
									if (!isAgentCallAlreadyGot)
									{
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);
										isAgentCallAlreadyGot = true;
									}

									if (!hasAgentCallForGenerating)
									{
										// если создание связи в режиме CopySp и ее создание запрещено
										if (
											potentialMetaRelation.isCopySp() &&
											mustCreateLink &&
											potentialMetaRelation.getBegin().isMetaInformation() &&
											!endMetaConcept.isMetaInformation()
										)
											makeLinkIcon = uij.jiconButton(
												"iwe-save-link", "sgen",
												"сослаться на понятие '" + DataConverter.getConceptNameOrStringedValue(endMetaConcept) +
												"' из инфоресурса '" + endMetaConcept.getInforesource().getName() + "'",
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "lnkC", endmcid)
											);
										else
											makeLinkIcon = uij.jiconButton(
												"iwe-open-linker", "olnk",
												$$.$$("start_create_link_hint"),
												ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "link")
											);
									}
								}

								if (potentialMetaRelation.isMarkedCreateClonedConceptWhenGenerate())
								{
									// The flag is not updated here because nothing reads it after
									// this block.
									if (!isAgentCallAlreadyGot)
										hasAgentCallForGenerating = hasAgentCallForGenerating(endMetaConcept);

									if (!hasAgentCallForGenerating)
										makeDepCloneIcon = uij.jiconButton(
											"iwe-open-dep-clone", "olnk",
											$$.$$("start_create_dep_clone_hint"),
											ui.params("cId", cid, "rId", rid, "mcId", mcid, "mrId", mrid, "emcI", endmcid, "mode", "depc", "depc", "true")
										);
								}

								generations[i] = uij.jsec(new Json[]{
									newConceptCreation,
									newConceptCreationHint,
									uij.jsec("iwe-concept-buttons",
										null,
										makeLinkIcon != null || makeSubnetworkButton != null || makeDepCloneIcon != null ? uij.jspace() : null,
										makeLinkIcon,
										makeSubnetworkButton,
										makeDepCloneIcon
									)
								});
							}
						}

						if (needMouseOver)
							generations[i] = uij.jklass("iwe-concept-mouse-over", generations[i]);
					}
			}
		}
		catch (StorageException ex)
		{
			L.error("При отображении concept-generations возникла ошибка: ", ex);
			generations = new Json[1];
			generations[0] = uij.jsec("iwe-error", null, uij.jtext(
				$$.$$("cannot_show_generations_text"),
				$$.$$("cannot_show_generations_hint") + ": " + ex.getMessage()
			));
		}

		return generations;
	}

	private String getInforesourceDetails(IInforesourceInt processedInforesource) throws StorageException
	{
		FundFacet ff = IacpaasToolboxImpl.get().fund();

		IConceptInt irOwner = ff.getInforesourceOwner(processedInforesource);

		return
			$$.$$("owner") + ": " +
			(irOwner != null ? UserUtils.getUserNameAndEmailAsString(irOwner) : "не установлен") +
			(ff.isInforesourceInPersonalFund(processedInforesource) ? " - в личном Фонде" : " - в общем Фонде") +
			(ff.getInforesourcePrivacyState(processedInforesource) ? " - приватный" : " - публичный") +
			(ff.getInforesourceLockState(processedInforesource) ? " - заблокирован" : " - открыт");
	}

	private Json getInforesourceReadUsersUi(IInforesourceInt processedInforesource) throws StorageException, UiException
	{
		Json readAccessTop = uij.jtext($$.$$("Пользователи с доступом на чтение"));
		Json readAccessAdd = uij.jiconButton("iwe-show-gens", "user",
			$$.$$("добавить пользователя"), $$.$$("Введите почтовый адрес пользователя"),
			"other_user_email", uij.params("operation", "add_read")
		);
		List<Json> readAccessListElements = new ArrayList<>();
		Json readAccessList;

		IConceptInt[] readAccessUsers = IacpaasToolboxImpl.get().fund().getInforesourceReadUsers(processedInforesource);
		// The bulk revoke button and the unfoldable list appear only when at least one reader
		// exists.
		if (readAccessUsers.length > 0)
		{
			Json readAccessClear = uij.jiconButton("iwe-delete", "user",
				$$.$$("iwe_revoke_access_to_ir"),
				$$.$$("iwe_revoke_access_to_ir") + "?",
				uij.params("operation", "revoke_access", "access", "read")
			);

			for (IConceptInt irReadAccessUser : readAccessUsers)
			{
				String userNameAndEmail = UserUtils.getUserNameAndEmailAsString(irReadAccessUser);
				String userEmail = UserUtils.getUserEmailAsString(irReadAccessUser);

				// The per-user move and revoke buttons identify the user by email.
				readAccessListElements.add(uij.jsec(new Json[]{
					uij.jtext(userNameAndEmail),
					uij.jiconButton("iwe-move-down-full", "user",
						$$.$$("переместить пользователя в другой список"),
						uij.params("other_user_email", userEmail, "operation", "switch_access")
					),
					uij.jiconButton("iwe-delete", "user",
						$$.$$("аннулировать доступ пользователя"),
						$$.$$("аннулировать доступ пользователя") + " '" + userNameAndEmail + "'?",
						uij.params("other_user_email", userEmail, "operation", "no_access")
					)
				}));
			}

			readAccessList =
				uij.jklass("iwe-specifier-info",
					uij.junfolder($$.$$("iwe_list_unfoldable"),
						uij.jlist(readAccessListElements.toArray(new Json[0]))
					)
				);

			return uij.jblocks(
				uij.jsec(new Json[]{readAccessTop, readAccessAdd, readAccessClear}),
				readAccessList
			);
		}
		else
		{
			// With no readers, the "отсутствуют" text sits between the header and the add button
			// in a single section.
			readAccessList =
				uij.jtext(" " + $$.$$("отсутствуют"));

			return uij.jsec(new Json[]{readAccessTop, readAccessList, readAccessAdd});
		}
	}
}
