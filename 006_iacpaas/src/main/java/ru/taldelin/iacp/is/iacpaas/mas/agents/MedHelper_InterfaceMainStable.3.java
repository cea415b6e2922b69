package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mjson.Json;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {

	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

	/**
	 * Builds the form for one concept. A root form also gets the state history on top. When the
	 * state has "показать информацию о понятии", the details show that info instead of the
	 * children, and the header is drawn view-only. The generations section is left out in link,
	 * read-only and view-only modes.
	 */
	Json generateFormForConcept(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		IConceptInt showInfoConcept =
			currentState.getDirectSuccessor("показать информацию о понятии");

		// Once lookup tables say to stop changes at this meta concept, the children below become
		// view-only. The header itself still gets the plain isViewOnly, so this concept keeps its
		// own buttons.
		boolean isViewOnlyFromHereOn = isViewOnly || hasLookupTables && isStopFurtherModifications(metaConcept);

		return
			uij.jsec(
				isRootForm? uij.jsec(generateHistory()) : null,
				uij.jsec("iwe-concept", null,
					generateConceptHeader(concept, relation, metaConcept, isRootForm, isViewOnly || showInfoConcept != null),
					showInfoConcept != null?
						uij.jsec("iwe-concept-details", null,
							generateConceptAndRelationInfo(showInfoConcept)
						) :
						uij.jsec("iwe-concept-details", null,
							uij.jsec(generateChildren(concept, metaConcept, isViewOnlyFromHereOn, relation)),
							!isLinkMode && !isReadOnlyMode && !isViewOnlyFromHereOn?
								uij.jsec("iwe-concept-generations", null,
									generateGenerations(concept, metaConcept, relation)
								) : null
						)
				)
			);
	}

	//состоит из - свернуть иконка/шрифт свернуть, имя, мета, кнопки(создание/редктирование, удаление, скрыть след/скрыть след всё)
	private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		// Any StorageException from here on is turned into an "iwe-error" section, so one broken
		// concept does not break the whole page. A PlatformException still reaches the caller.
		try {
			// Zero stands for "no relation". It is passed as rId and used as the key part in every
			// lookup by concept and relation below.
			long relId = 0;
			if (relation != null)
				relId = relation.getId();
			// Editing can be switched off by view-only here. Read-only mode then blocks the edit
			// form on its own in the next check.
			boolean headerContainsEdition = (isInEditing(concept, relId) && !isViewOnly);

			Json conceptHeader;
			if (headerContainsEdition && !isReadOnlyMode) {
				conceptHeader = uij.jklass("iwe-concept-edition-form",
					generateConceptEditForm(concept, relation)
				);
			} else {
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				Json depCloneSymbol = null;
				IConcept originalConcept = concept.getOriginalConcept();
				if (originalConcept != null) {
					IInforesourceInt originalConceptInforesource =
						(IInforesourceInt) originalConcept.getInforesource();

					IInforesource conceptInforesource = concept.getInforesource();

					// A clone inside its own inforesource gets a short localized hint. A clone
					// from another inforesource gets a hint that names the full path of that
					// inforesource.
					if (conceptInforesource.is(originalConceptInforesource)) {
						depCloneSymbol = uij.jtext("↕",
							$$.$$("dep_clone_of_concept_0", "'" +
								conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
						);
					} else {
						String hint;

						if (ConceptType.ROOT == originalConcept.getType()) {
							hint =
								"зависимый клон корневого понятия инфоресурса '" +
									getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
						} else {
							// The path inside another user's personal fund is hidden when the
							// current user can't read it. Only the concept name is shown then.
							boolean doNotShowFullPath =
								ff.isInforesourceInPersonalFund(originalConceptInforesource) &&
									!ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());

							String pathToConceptHint =
								doNotShowFullPath?
									("(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)") :
									("(путь к понятию: '" + originalConceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')");
							hint = "зависимый клон понятия из инфоресурса '" +
								getCachedInforesourceFullPath(originalConceptInforesource, true) + "' "
								+ pathToConceptHint;
						}

						depCloneSymbol = uij.jtext("↕", hint);
					}
				}

				Json originalConceptSymbol = null;
				IConcept[] clonedConcepts = concept.getClonedConcepts();
				// The hint shows the clone count and the number of distinct inforesources, e.g. 3
				// clones lying in 2 inforesources give "3 (2)".
				if (clonedConcepts.length > 0) {
					Set<Long> irSet = new HashSet<>();
					for (IConcept cc : clonedConcepts) {
						irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
					}

					originalConceptSymbol = uij.jtext("✲",
						"число понятий зависимых клонов - " + clonedConcepts.length + " " +
							"(число инфоресурсов - " + irSet.size() + ")");
				}

				Json inRelationsSymbol = null;
				IRelationInt[] relsFromSameIr =
					concept.getIncomingRelations(true);
				IRelationInt[] relsFromOtherIrs =
					getIncomingRelations(concept, true);

				// Incoming relations from the same inforesource and from other ones are counted
				// together. The symbol appears only when there are two or more. Buffer concepts
				// never get it.
				IRelationInt[] incomingRelations =
					(IRelationInt[]) ArrayUtils.addAll(
						relsFromSameIr, relsFromOtherIrs
					);

				if (!metaConcept.is(bufferMetaConcept) && incomingRelations.length > 1) {
					Set<Long> irSet = new HashSet<>();
					for (IRelation ir : incomingRelations) {
						irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());
					}

					inRelationsSymbol = uij.jtext("\u2b43",
						"число входящих отношений - " + incomingRelations.length + " " +
							"(число инфоресурсов - " + irSet.size() + ")");
				}

				Json conceptName = null, conceptSymbol, foldAllChildren = null;
				long cId = concept.getId();
				ConceptType conceptType = concept.getType();

				// In a root form the concept symbol is plain text and can't be folded. Only roots
				// and nonterminals get the "fold all" link.
				if (isRootForm) {
					conceptSymbol =
						uij.jtext(
							ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
								"▼" : "◊"
						);

					foldAllChildren = ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
						uij.jlink("↺", $$.$$("hide_root_contents"), ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId)) : null;

					// In link mode the title is replaced by a prompt for what is being picked. The
					// mode is the first successor of "ссылка" / "режим" in the state. A mode not
					// listed leaves conceptName null, so no title is shown.
					if (isLinkMode) {
						IConceptInt mode =
							currentState.
								getDirectSuccessor("ссылка").
								getDirectSuccessor("режим");
						String modeStr = null;
						if (mode != null)
							modeStr = (String) mode.getDirectSuccessors()[0].getValue();

						switch (modeStr) {
							case "link":
								conceptName = uij.jtext($$.$$("concept_for_link_selection"));
								break;
							case "sbnc":
								conceptName = uij.jtext($$.$$("concept_for_subnetwork_cloning_selection"));
								break;
							case "depc":
								conceptName = uij.jtext($$.$$("concept_for_dep_cloning_selection"));
								break;
							case "cntx":
								conceptName = uij.jtext($$.$$("context_ir_selection"));
								break;
							case "frml":
								conceptName = uij.jtext($$.$$("formulas_ir_selection"));
								break;
							case "trns":
								conceptName = uij.jtext($$.$$("translations_ir_selection"));
								break;
						}
					} else {
						conceptName =
							uij.jtext(
								getTranslation(concept, relation),
								ConceptType.ROOT == conceptType? $$.$$("inforesource_root_concept") : $$.$$("selected_subgraph_root_concept")
							);
					}
				} else {
					conceptSymbol =
						ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType?
							uij.jlink(
								"▼", $$.$$("fold_subgraph"),
								ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId)
							) : uij.jtext("◊", $$.$$("terminal_concept_text"));

					conceptName =
						uij.jlink(
							getTranslation(concept, relation), $$.$$("hide_successors"),
							ui.params("act", "fld", "cId", cId, "rId", relId)
						);
				}

				IRelationInt metaRelation = null;
				boolean isMetaEditing;
				// metaRelation stays null when there is no relation. Every later use of it checks
				// for null first.
				if (relation != null) {
					metaRelation = relation.getMetaRelation();
					isMetaEditing = isMetaEditing(metaRelation);
				}
				else
					isMetaEditing = isMetaEditing(null);

				boolean makeSpaceBeforeMeta = true;

				Json conceptMeta = null;

				List<IRelationInt> outRels = null;

				// The meta label is skipped for a root form in link mode. outRels then stays null,
				// and it is passed as-is to showInvertSetRelTypeIcon.
				if (metaConcept != null && !(isLinkMode && isRootForm)) {
					String metaConceptRichNameOrValue = "";

					if (!isMetaEditing) {
						if ((metaRelation != null &&
								!metaRelation.isCopySp()) ||
							ConceptType.ROOT == conceptType) {
							// In link mode, a concept whose meta is the IRUO root is labelled by
							// the real meta relation instead. For a root, that is the root of the
							// meta inforesource. Otherwise it is the meta relation of the first
							// incoming relation from the same inforesource. No label is shown if
							// that end is the IRUO root again.
							if (isLinkMode && metaConcept.is(iruoRootId)) {
								//при выборе связи метапонятия выбираем не понятие из языка ИРУО, а
								//непосредственное отношение!
								IRelationInt correctedMetaRelation = null;
								IConcept endMetaConcept;
								if (ConceptType.ROOT==conceptType) {
									endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
								}
								else {
									correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
									endMetaConcept = correctedMetaRelation.getEnd();
								}
								if (!endMetaConcept.is(iruoRootId))
									metaConceptRichNameOrValue = "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]";
							} else
								metaConceptRichNameOrValue =
											"[" + (metaConcept.is(iruoRootId) ? "Λ" : getTranslation(metaConcept, metaRelation)) + "]";
						} else
							if (metaRelation != null && metaRelation.isCopySp()) {
								//пошукать дальше в метаконцепте
								String deepMetaText = getDeepMetaText(relation, metaRelation);
								if (null != deepMetaText)
									metaConceptRichNameOrValue = deepMetaText;
							}
					}

					String iruoPrimitivName = "";

					outRels = getOutRelationsInMeta(concept);
					// Only the first outgoing meta relation decides between list and alternative.
					if (outRels.size() > 0 && !isLinkMode) {
						iruoPrimitivName =
							outRels.get(0).getMetaRelationEnd().is(listElementConceptId)?
								"{" + $$.$$("iwe_list") + "}": "{" + $$.$$("iwe_alternative") + "}";
					}

					if (isMetaEditing) {
						if (!isLinkMode)
							conceptMeta = uij.jtext(
								outRels.size() > 0?
									(outRels.get(0).getMetaRelationEnd().is(listElementConceptId)?
										"{" + $$.$$("iwe_list") + "}":
										"{" + $$.$$("iwe_alternative") + "}"):
									""
							);
					} else {
						conceptMeta = uij.jtext(
							getTranslation(metaConceptRichNameOrValue) +
								("".equals(iruoPrimitivName)? "" : (" " + iruoPrimitivName)),
							ConceptType.ROOT == conceptType?
								getCachedInforesourceFullPath((IInforesourceInt) metaConcept.getInforesource(), true) :
								metaConcept.is(iruoRootId)?
									"Язык ИРУО" : null
						);
					}

					// The space before the meta label is dropped when there is nothing to show.
					// That is an empty label outside meta editing, or meta editing with no
					// outgoing relations and not in link mode.
					if (("".equals(metaConceptRichNameOrValue)
							&& !isMetaEditing) ||
						(isMetaEditing && !isLinkMode && outRels.size() <= 0))
						makeSpaceBeforeMeta = false;
				}

				String comment = "";
				Json conceptComment = null;

				// The relation comment wins. The concept comment is used only when the relation
				// comment is the empty string.
				if (relation != null)
					comment = relation.getComment();
				if ("".equals(comment))
					comment = concept.getComment();

				if (!"".equals(comment))
					conceptComment = uij.jtext("*", getTranslation(comment));

				Json showAsText = null, showAsStructure = null;
				if (!isMetaEditing && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);

					if (grammarConcept != null) {
						boolean isDefaultViewStruct =
							grammarConcept.getDirectSuccessor("структурный вид") != null;

						// These two tests are exact complements, so once a grammar exists exactly
						// one toggle appears. With a structural default, "to text" shows unless
						// the concept is already in the text list. With a text default, it shows
						// only while the concept is in the structural list.
						if ((isDefaultViewStruct && (findInTextRepresentationList(concept, relId) == null)) ||
							(!isDefaultViewStruct && (findInStructRepresentationList(concept, relId) != null))
							) {
							showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
								ui.params("cId", cId, "rId", relId));
						} else
							if ((!isDefaultViewStruct && (findInStructRepresentationList(concept, relId) == null)) ||
								(isDefaultViewStruct && (findInTextRepresentationList(concept, relId) != null)))
								showAsStructure = uij.jiconButton("iwe-to-struct", "stct",
									"отобразить в структурном виде",
									ui.params("cId", cId, "rId", relId));
					}
				}

				// The link mode string is read only when there is a relation in link mode.
				// Otherwise it stays "" and the "frml" and "trns" branches can't match.
				String linkMode = "";
				if (relation != null && isLinkMode) {
					linkMode =
						(String) currentState.
							getDirectSuccessor("ссылка").
							getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
				}

				// The branches are tried in order and the first match wins. They are: save link,
				// save dependent clone, context inforesource, formulas inforesource, translations
				// inforesource. Anything else gets the ordinary header.
				if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveLinkForm(
						concept, conceptType, conceptSymbol, foldAllChildren,
						inRelationsSymbol, originalConceptSymbol,
						depCloneSymbol, conceptName,
						conceptMeta, relation, conceptComment,
						makeSpaceBeforeMeta, showAsText, showAsStructure
					);
				} else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveDepCloneForm(
						concept, conceptType, conceptSymbol, foldAllChildren,
						inRelationsSymbol, originalConceptSymbol,
						depCloneSymbol, conceptName,
						conceptMeta, relation, conceptComment,
						makeSpaceBeforeMeta, showAsText, showAsStructure
					);
				} else if (relation != null && isLinkMode &&
					"cntx".equals(currentState.
						getDirectSuccessor("ссылка").
						getDirectSuccessor("режим").getDirectSuccessors()[0].getValue()) &&
					relation.getEnd().getType()==ConceptType.ROOT) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-add-context", "seir",
									"добавить инфоресурс в конец списка контекстных инфоресурсов",
									ui.params("mode", "cntx",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else if (relation != null && isLinkMode && "frml".equals(linkMode)
						&& relation.getEnd().getType()==ConceptType.ROOT &&
							relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-set-formulas", "seir",
									"установить инфоресурс в качестве инфоресурса с формулами",
									ui.params("mode", "frml",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else if (relation != null && isLinkMode && "trns".equals(linkMode)
						&& relation.getEnd().getType()==ConceptType.ROOT &&
							relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
					conceptHeader =
						uij.jform("fLnk",
							uij.jsec(
								conceptSymbol,
								conceptSymbol == null ? null : uij.jspace(),
								foldAllChildren,
								foldAllChildren == null ? null : uij.jspace(),

								inRelationsSymbol,
								inRelationsSymbol == null ? null : uij.jspace(),

								originalConceptSymbol,
								originalConceptSymbol == null ? null : uij.jspace(),

								depCloneSymbol,
								depCloneSymbol == null ? null : uij.jspace(),

								conceptName,
								uij.jspace(),
								uij.jiconButton("iwe-set-lang-res", "seir",
									$$.$$("translation_ir_select_make"),
									ui.params("mode", "trns",
										"irid", ((IInforesourceInt)concept.getInforesource()).getId()))

							)
						);
				} else {
					Json allIncomingRelsInfo = null;
					// In enforce-edit mode the tooltip starts with "total/broken", e.g. 5 incoming
					// relations with 1 unreadable begin give "5/1 a; b; c; d;". Broken relations
					// are counted but not named.
					if (isEnforceEditMode) {
						int brokenRelsAmount = 0;
						StringBuilder incomingConceptNames = new StringBuilder();
						IRelationInt[] inRels = concept.getIncomingRelations();
						for (IRelation inRel : inRels) {
							try {
								incomingConceptNames.
									append(" ").
									append(inRel.getBegin().getName()).
									append(";");
							} catch (StorageException ex) {
								brokenRelsAmount++;
							}
						}
						incomingConceptNames.insert(0, inRels.length + "/" + brokenRelsAmount);
						allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
					}

					IConceptInt invertListElement;
					Json invertSetRelType;

					// A concept not yet in the inverting list gets only a button. One already in
					// it gets an inline form to pick which relations to keep.
					if (null == (invertListElement = (IConceptInt) findInInverting(concept, relId))) {
						invertSetRelType = showInvertSetRelTypeIcon(isViewOnly, isLinkMode, isReadOnlyMode, outRels) ?
							uij.jiconButton("iwe-invert-set-type", "inv",
								"изменить тип набора исходящих из понятия отношений (при изменении СПИСОК на АЛЬТЕРНАТИВА возможно потребуется выбрать понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" +
									DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
								ui.params("cId", cId, "rId", relId)) :
							null;
					} else {
						Map<Long, String> optionValues = new HashMap<>();

						// Key 0 stands for "any concept". Options come from a HashMap, so their
						// order is not kept, and a repeated label id keeps only its last value.
						optionValues.put(0L, "[любое понятие]");
						for (IConcept metaConceptLabelC : invertListElement.getDirectSuccessorsByMeta("метка метапонятия")) {
							optionValues.put(((IConceptInt) metaConceptLabelC).getId(),
								(String) metaConceptLabelC.getValue());
						}

						List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
						for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
							metaConceptsNameOrValuesOptions.add(
								uij.jklass("iwe-option",
									uij.joption(
										optionValuesEntry.getValue(), String.valueOf(optionValuesEntry.getKey()), ""
									)
								));
						}

						invertSetRelType = uij.jklass("iwe-inline-form",
							uij.jform("formInvertSetRelType",
								uij.jselect("invert_set_rel_type",
									"выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" +
										DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
									metaConceptsNameOrValuesOptions.toArray(new Json[metaConceptsNameOrValuesOptions.size()])
								),
								uij.jbutton($$.$$("Изменить"), "inv"),
								uij.jbutton($$.$$("Отменить"), "cinv"),
								uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
							)
						);
					}

					Json spec = null, restr = null;
					// Specifier and restrictor are shown only in meta editing. A PROXY specifier
					// has no restrictor.
					if (isMetaEditing && relation!=null && !isLinkMode) {
						RelationSpecifierType relEndSp = relation.getEndSp();
						spec =
							uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());

						if (RelationSpecifierType.PROXY != relEndSp) {
							RelationRestrictorType relRestrType = relation.getRestrictorType();
							restr =
								uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
						}
					}

					// "Make current" is offered only below the root form, for a concept reached by
					// a relation, and not for terminal sorts or values.
					Json curr = !isRootForm && !isLinkMode && relation!=null &&
						ConceptType.TERMINAL_SORT != conceptType && ConceptType.TERMINAL_VALUE != conceptType?
						uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false,
							ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt)metaConcept).getId())
						) : null;

					Json edit = !isViewOnly && !isLinkMode && !isReadOnlyMode?
						uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", cId, "rId", relId)) :
						null;

					long relBegId = 0;
					if (relation != null)
						relBegId = ((IConceptInt) relation.getBegin()).getId();

					IRelation[] generatedRelations = null;
					boolean hasGeneratedRelations = false;
					// Deleting removes relation relId from its begin concept relBegId. The current
					// concept can never be deleted from its own form.
					Json delete =
						(isViewOnly || concept.is(currentConcept) || isLinkMode || isReadOnlyMode ?
							null:
							uij.jiconButton("iwe-delete",
								"del", $$.$$("iwe_delete"), !isViewOnly,
									ui.params("rDel", relId, "cId", relBegId)
							));

					if (!isViewOnly && !concept.is(currentConcept) && !isLinkMode && !isReadOnlyMode) {
						boolean hasRelationsFromOtherIrs = false;
						boolean hasClonedConcepts = false;

						// The warning checks apply only when this is the sole incoming relation
						// from the same inforesource, which means the concept would be lost, and
						// only for non-roots.
						boolean hasOnlyInRelFromSameIr =
							(relsFromSameIr.length <= 1);

						// Generated relations are fetched only in meta editing. Otherwise
						// generatedRelations stays null and is recomputed for the info icon below.
						if (isMetaEditing)
							hasGeneratedRelations =
								(generatedRelations = relation.getGeneratedRelations()).length > 0;

						if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
							hasClonedConcepts =
								clonedConcepts.length > 0;
							hasRelationsFromOtherIrs =
								relsFromOtherIrs.length > 0;
						}

						if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs) {
							delete = uij.jiconButton(
								"iwe-delete-with-warning",
								"del",
								$$.$$("iwe_delete") + " " +
									(hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + ". ":"") +
									(hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + ". ":"") +
									(hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + ". ":""),
								true,
								ui.params("rDel", relId, "cId", relBegId)
							);
						}

					}

					Json infoIcon = null;

					// Buffer concepts keep the info icon even in link mode. It is hidden while the
					// info is already open or the concept is being edited.
					boolean isConceptInBuffer = metaRelation != null && metaRelation.getBegin().is(bufferMetaConcept);
					if ((!isLinkMode || isConceptInBuffer) &&
						!(currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии") ||
							isInEditing(concept, relId))) {

						if (generatedRelations == null)
							hasGeneratedRelations =
								(relation != null && relation.getGeneratedRelations().length > 0);

						// A root needs one incoming relation to get the icon. A non-root needs
						// two, since its own parent link does not count.
						if (hasGeneratedRelations ||
							clonedConcepts.length > 0 ||
							incomingRelations.length > 1 && ConceptType.ROOT != conceptType ||
							incomingRelations.length > 0 && ConceptType.ROOT == conceptType ||
							isConceptInBuffer
							)
							infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
								ui.params("rId", relId, "cId", cId)
							);
					}
					// With no relation, outRelations is null, and that hides all four move
					// buttons.
					IRelation[] outRelations = relation != null?
						((IConceptInt)relation.getBegin()).getOutcomingRelations() : null;

					// the first outgoing relation can't be moved up
					boolean additionalConditions = outRelations == null ||
						(outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]));

					// "rRel" picks the direction, and "full" moves the relation all the way to the
					// top or bottom.
					Json moveUp = !(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
						uij.jiconButton("iwe-move-up",
							"num", $$.$$("move_up"),
							ui.params("rId", relId, "cId", relBegId, "rRel", "fals")
						) : null;

					Json moveToTop =
						!(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
							uij.jiconButton("iwe-move-up-full",
								"num", $$.$$("move_top"),
								ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true")
							) : null;

					// the last outgoing relation can't be moved down
					additionalConditions = outRelations == null ||
						(outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]));

					Json moveDown = !(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
						uij.jiconButton("iwe-move-down",
							"num", $$.$$("move_down"),
							ui.params("rId", relId, "cId", relBegId, "rRel", "true")
						) : null;

					Json moveToBottom =
						!(isLinkMode || isReadOnlyMode || isViewOnly || concept.is(currentConcept) || additionalConditions)?
							uij.jiconButton("iwe-move-down-full",
								"num", $$.$$("move_bottom"),
								ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true")
							) : null;

					Json saveBlob = null;
					if (conceptType==ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB && isIweIwvService()) {
						saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
							ui.params("cId", cId)
						);
					}

					// только для корневого понятия ИРЗ, и только при первом выборе ИРЗ, если нет
					// ИРЗ с данными для функциональности - не показываем
					Json switchMode = null;
					// A history length of 1 means this is the first state since the inforesource
					// was chosen.
					if (isRootForm && concept.is(currentConcept) && getHistory().length==1
						&& runningService.getService().getOutputs().length > 0
						&& !isEnforceEditMode
						&& !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
						switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
							$$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")),
							ui.params("tsm","edit-view", "mode", Boolean.toString(isEditMode)));
					}

					Json autoGeneratedInfo = null;
					IConceptInt agen;
					if (!isLinkMode && !isReadOnlyMode && !isMetaEditing
						&& null != (agen = findInAutoGenerated(concept, relId))) {

						autoGeneratedInfo = uij.jklass("iwe-concept-subheader",
							uij.jtext("(" + $$.$$("created_automatically") + " " +
								DataConverter.date2strNoMillisec((Date)agen.getDirectSuccessorByMeta("дата").getValue()) + ")")
						);
					}

					conceptHeader =
						uij.jsec(
							allIncomingRelsInfo, allIncomingRelsInfo == null? null : uij.jspace(),

							conceptSymbol, conceptSymbol==null? null : uij.jspace(),
							foldAllChildren, foldAllChildren==null? null : uij.jspace(),

							inRelationsSymbol, inRelationsSymbol==null? null : uij.jspace(),

							originalConceptSymbol, originalConceptSymbol==null? null : uij.jspace(),

							depCloneSymbol, depCloneSymbol==null? null : uij.jspace(),

							conceptName, conceptComment==null? null : uij.jspace(),
							conceptComment, !makeSpaceBeforeMeta? null : uij.jspace(),
							conceptMeta,
							uij.jsec("iwe-concept-buttons", null,
								invertSetRelType, uij.jspace(),
								spec, spec == null ? null : uij.jspace(),

								restr, restr == null ? null : uij.jspace(),
								saveBlob,
								curr,

								edit,
								delete, moveToTop,

								moveUp, moveDown, moveToBottom, showAsText, showAsStructure,
								switchMode,

								infoIcon,
								autoGeneratedInfo
							)
						);

					if (isReadOnlyMode && !"".equals(comment))
						conceptHeader = uij.jblocks(
							conceptHeader, uij.jklass("iwe-concept-comment", uij.jtext(comment))
						);
				}

				// The last touched concept is highlighted. It is also anchored so the page scrolls
				// to it, unless scrolling is turned off.
				if (needMarkAsLastConcept(concept, relId) ||
					isLastLinkedConceptAndRel(concept, relId))
					conceptHeader =
						isDoNotScroll()?
							uij.jklass("iwe-last-concept", conceptHeader) :
							uij.janchor(
								uij.jklass("iwe-last-concept", conceptHeader)
							);
			}

			Json pathToIrDescription = null, pathToConceptDescription = null;
			if (isRootForm && concept.is(currentConcept)) {
				if (!isLinkMode) {
					String irFullOrShortName = getCachedInforesourceFullPath((IInforesourceInt) concept.getInforesource(), true);
					// A path with more than one part counts as registered in the fund. A single
					// part gets the "not registered" hint.
					String[] splittedIrPath = Pathes.split(irFullOrShortName);
					pathToIrDescription =
						splittedIrPath.length > 1?
							uij.jsec("iwe-path-to-ir", null,
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
							) :
							uij.jklass("iwe-path-to-ir",
								uij.jtext(irFullOrShortName, $$.$$("ir_not_registered"))
							);

					InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);

					Json[] pathElementsView = new Json[pathElements.length];

					for (int i = 0; i < pathElements.length; i++) {
						InforesourcePathes.PathElement pathElement = pathElements[i];
						pathElementsView[i] = uij.jklass("iwe-path-to-concept-element", uij.jtext(Pathes.checkAndQuote(
							getTranslation(pathElement.concept, pathElement.inRelation)
						)));
					}

					pathToConceptDescription =
						uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"), pathElementsView);
				} else {
					pathToIrDescription = uij.jsec(
						uij.jtext(
							((MasFacetImpl)IacpaasToolboxImpl.get().mas()).isSecondAdmSys()?
								$$.$$("user_fund_content") + ". " : $$.$$("available_fund_content") + ". "
						),
						uij.jextlink($$.$$("linking_and_cloning_guide_text"), null, $$.$$("linking_and_cloning_guide_link"))
					);
				}
			}

			IConcept iFaceFromAgent = null;
			// An interface attached by an agent to this unfolded concept is shown only when the
			// header is not an edit form.
			IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
			if (unfEl != null) {
				iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");
			}

			String usedCSSclass = "iwe-concept-header-with-hover";
			if (headerContainsEdition)
				usedCSSclass = "iwe-concept-header";

			return
				uij.jsec(usedCSSclass, null, conceptHeader,
					uij.jsec("iwe-concept-subheader", null, pathToIrDescription, pathToConceptDescription),
					iFaceFromAgent != null && !headerContainsEdition?
						uij.graphInterface(iFaceFromAgent) :
						null
				);
		} catch (StorageException ex) {
			L.trace("При отображении concept-header возникла ошибка: " + ex.toString());
			return uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_header_text"), $$.$$("cannot_show_header_hint") + ": " + ex.getMessage()));
		}
	}

	/**
	 * Every state but the last becomes a link back to it. The last one is the current state.
	 * Returns null when there is at most one state.
	 */
	private Json generateHistory() throws PlatformException {
		IConceptInt[] h = getHistory();
		if (h.length > 1) {
			Json[] hh = new Json[h.length - 1];
			for (int i = 0; i < h.length - 1; i++) {
				hh[i] = uij.jlink(
					getTranslation(h[i].
						getDirectSuccessor("текущее понятие").
						getDirectSuccessorByMeta("Язык ИРУО").getName()),
					$$.$$("goto_state"), ui.params("act", "prev", "stateId", h[i].getId())
				);
			}
			return uij.jsec("iwe-history", $$.$$("state_history"), hh);
		} else
			return null;
	}
}
