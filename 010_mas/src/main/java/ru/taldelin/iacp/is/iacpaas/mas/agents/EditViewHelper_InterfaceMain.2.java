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
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Builds the concept header shown in the inforesource editor/viewer, along with the list of
 * previous editor states.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);
	
	/**
	 * Builds one concept's header. A concept being edited gets an edit form. Otherwise the header
	 * holds marker symbols, the name, the meta part and action buttons. A StorageException becomes
	 * an error section instead of being thrown, but PlatformException still propagates.
	 */
	private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean isViewOnly) throws PlatformException {
		try {
			// Zero stands for "no relation", as in the root form. Every (cId, rId) lookup and
			// request parameter below uses this same value.
			long relId = 0;
			if (relation != null)
				relId = relation.getId();
			boolean headerContainsEdition = isInEditing(concept, relId) && !isViewOnly;
	
			Json conceptHeader;
			// In read-only mode a concept marked as edited still gets the ordinary header.
			// headerContainsEdition is still true, though, so it still changes the CSS class and
			// hides the agent interface at the end.
			if (headerContainsEdition && !isReadOnlyMode) {
				conceptHeader = uij.jklass("iwe-concept-edition-form", generateConceptEditForm(concept, relation));
			} else {
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				Json depCloneSymbol = null;
				IConcept originalConcept = concept.getOriginalConcept();
				if (originalConcept != null) {
					IInforesourceInt originalConceptInforesource = (IInforesourceInt) originalConcept.getInforesource();
					IInforesource conceptInforesource = concept.getInforesource();
					// A dependent clone inside the same inforesource gets a short localized hint
					// with its in-resource path. A clone of a concept from another inforesource
					// names that inforesource.
					if (conceptInforesource.is(originalConceptInforesource)) {
						depCloneSymbol = uij.jtext("↕",
								$$.$$("dep_clone_of_concept_0",
										"'" + conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
						);
					} else {
						String hint;
						if (ConceptType.ROOT == originalConcept.getType()) {
							hint = "зависимый клон корневого понятия инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
						} else {
							// The concept path is hidden when the original lies in a personal fund
							// and the current user has no read access to it.
							boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptInforesource) &&
									!ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());
							String pathToConceptHint = doNotShowFullPath ?
									"(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept)  + "', путь скрыт)" :
									"(путь к понятию: '" + originalConceptInforesource.getName() +
											InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
							hint = "зависимый клон понятия из инфоресурса '" +
									getCachedInforesourceFullPath(originalConceptInforesource, true) + "' " + pathToConceptHint;
						}
						depCloneSymbol = uij.jtext("↕", hint);
					}
				}
				Json originalConceptSymbol = null;
				IConcept[] clonedConcepts = concept.getClonedConcepts();
				// The hint gives the clone count and the number of distinct inforesources holding
				// them. For example, 3 clones spread over 2 inforesources give 3 and 2.
				if (clonedConcepts.length > 0) {
					Set<Long> irSet = new HashSet<>();
					for (IConcept cc : clonedConcepts) 
						irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
					originalConceptSymbol = uij.jtext("✲", 
							$$.$$("clones_amount_hint_01", clonedConcepts.length, irSet.size()));
				}
				Json inRelationsSymbol = null;
				IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true); 
				IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
				// Incoming relations from the same inforesource and from others are counted
				// together. The symbol appears only for more than one, since a single incoming
				// relation is just the parent link. Concepts of the buffer are never marked.
				IRelationInt[] incomingRelations = (IRelationInt[]) ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs); 
				if (!metaConcept.is(bufferMetaConcept)) 
					if (incomingRelations.length > 1) {
						Set<Long> irSet = new HashSet<>();
						for (IRelation ir : incomingRelations) 
							irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());
						inRelationsSymbol = uij.jtext("\u2b43", 
								$$.$$("in_rels_amount_hint_01", incomingRelations.length, irSet.size()));
					}
					
							
				Json conceptName = null;
				Json foldAllChildren = null;
	
				long cId = concept.getId();
				ConceptType conceptType = concept.getType();
	
				Json conceptSymbol;
					if (isRootForm) {
					conceptSymbol =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jtext("▼");
					foldAllChildren =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jlink("↺", $$.$$("hide_root_contents"),
								ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId));
					// In link mode the root's name is replaced by a prompt for the current
					// selection mode. An unlisted mode leaves conceptName null.
					if (isLinkMode) {
						IConceptInt mode = currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим");
						String modeStr = null;
						if (mode != null)
							modeStr = (String) mode.getDirectSuccessors()[0].getValue();

						switch (modeStr) {
							case ("link"):
								conceptName = uij.jtext($$.$$("concept_for_link_selection"));
								break;
							case ("sbnc"):
								conceptName = uij.jtext($$.$$("concept_for_subnetwork_cloning_selection"));
								break;
							case ("depc"):
								conceptName = uij.jtext($$.$$("concept_for_dep_cloning_selection"));
								break;
							case "cntx":
								conceptName = uij.jtext($$.$$("context_ir_selection"));
								break;
							case "frml":
								conceptName = uij.jtext($$.$$("formulas_ir_selection"));
								break;
							case ("trns"):
								conceptName = uij.jtext($$.$$("translations_ir_selection"));
								break;
						}
					}
					else
						conceptName = uij.jtext(getTranslation(concept, relation),
								ConceptType.ROOT == conceptType ? $$.$$("inforesource_root_concept") :
										$$.$$("selected_subgraph_root_concept"));
				} else {
					conceptSymbol =	ConceptType.ROOT != conceptType && ConceptType.NONTERMINAL != conceptType ? null:
							uij.jlink("▼", $$.$$("fold_subgraph"),
								ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId));
					conceptName = uij.jlink(getTranslation(concept, relation), $$.$$("hide_successors"),
							ui.params("act", "fld", "cId", cId, "rId", relId));
				}
	
				IRelationInt metaRelation = null;
				boolean isMetaEditing;
				if (relation != null) {
					metaRelation = relation.getMetaRelation();
					// With no relation, meta editing is decided from a null meta relation.
					isMetaEditing =  isMetaEditing(metaRelation);
				} else isMetaEditing = isMetaEditing(null);
				boolean makeSpaceBeforeMeta = true;
	
				Json conceptMeta = null;
				List<IRelationInt> outRels = null;
				// The meta part is skipped for the root form in link mode.
				if (metaConcept != null && !(isLinkMode && isRootForm)) {
					String metaConceptRichNameOrValue = "";
					String iruoPrimitivName = "";
					outRels = getOutRelationsInMeta(concept);
					// List versus alternative is read from the first outgoing meta relation only.
					if (outRels.size() > 0 && !isLinkMode)
						iruoPrimitivName = outRels.get(0).getMetaRelationEnd().is(listElementConceptId) ? "{" + $$.$$("iwe_list") + "}" : "{" + $$.$$("iwe_alternative") + "}";
					if (isMetaEditing) {
						if (!isLinkMode)
							conceptMeta = uij.jtext(outRels.size() > 0 ?
									outRels.get(0).getMetaRelationEnd().is(listElementConceptId) ? "{" + $$.$$("iwe_list") + "}" : "{" + $$.$$("iwe_alternative") + "}"
									: "");
					} else {
						// Non-copy relations and the root show the meta concept in brackets, with
						// "Λ" when the meta concept is the IRUO root.
						if ((metaRelation != null && !metaRelation.isCopySp()) || ConceptType.ROOT == conceptType) {
							// In link mode, under the IRUO root, the real meta end is shown
							// instead. For the root it is the meta inforesource's root. Otherwise
							// it comes from the first incoming relation in the same inforesource,
							// which this branch relies on existing. Nothing is shown if that end
							// is the IRUO root or belongs to the initial inforesource.
							if (isLinkMode && metaConcept.is(iruoRootId)) {
								IRelationInt correctedMetaRelation = null;
								IConcept endMetaConcept;
								if (ConceptType.ROOT == conceptType) {
									endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
								} else {
									correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
									endMetaConcept = correctedMetaRelation.getEnd();
								}
								if (!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
									metaConceptRichNameOrValue = "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]";
							} else
								metaConceptRichNameOrValue = "[" + (metaConcept.is(iruoRootId) ? "Λ" : getTranslation(metaConcept, metaRelation)) + "]";

						} else if (metaRelation != null && metaRelation.isCopySp()) {
							String deepMetaText = getDeepMetaText(relation, metaRelation);
							if (null != deepMetaText)
								metaConceptRichNameOrValue = deepMetaText;
						}
						Json metaHint = getMetaHint(metaRelation, metaConcept);
						IInforesourceInt metaIr = (IInforesourceInt) metaConcept.getInforesource();
						Json goToMetaIrIcon = null;
						IConcept currUser = ((IRunningServiceInt) runningService).getUser();
						// The jump-to-meta button appears only for the root, not meta information,
						// in the root form of the IWE/IWV service. The user must also be the meta
						// inforesource's owner, named "1", or one of its readers or writers.
						if (ConceptType.ROOT == conceptType && !concept.isMetaInformation() && isIweIwvService() && isRootForm &&
								(currUser.is(ff.getInforesourceOwner(metaIr)) || "1".equals(currUser.getName()) ||
										ff.isInforesourceReadUser(metaIr, currUser) ||
										ff.isInforesourceWriteUser(metaIr, currUser)))
							goToMetaIrIcon = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_meta"),
									ui.params("cId", ((IConceptInt)metaConcept).getId(), "mcId", ((IInforesourceInt) metaIr.getMetaInforesource()).getRoot().getId(), "rId", 0));

						conceptMeta = uij.jsec("iwe-inline-form", null, new Json[] {
								uij.jtext(metaConceptRichNameOrValue + ("".equals(iruoPrimitivName) ? "" : " " + iruoPrimitivName),
										ConceptType.ROOT == conceptType ? getCachedInforesourceFullPath(metaIr, true) :
												(metaConcept.is(iruoRootId) ? "Язык ИРУО" : null)),
								metaHint == null ? null : uij.jspace(), metaHint, goToMetaIrIcon
						});
					}
					// && binds tighter than ||. The space is dropped when there is no meta text
					// outside meta editing, or, in meta editing outside link mode, when there are
					// no outgoing relations.
					if ("".equals(metaConceptRichNameOrValue) && !isMetaEditing ||
							isMetaEditing && !isLinkMode && outRels.size() <= 0)
						makeSpaceBeforeMeta = false;
				}
	
				String comment = "";
				Json conceptComment = null;
	
				if (relation != null)
					comment = relation.getComment();
				// A relation comment takes precedence. The concept's own comment is used only when
				// the relation comment is empty.
				if ("".equals(comment))
					comment = concept.getComment();
				if (!"".equals(comment))
					conceptComment = uij.jtext("*", getTranslation(comment));

				Json showAsText = null;
				Json showAsStructure = null;

				// The grammar decides the default view: structural if it has "структурный вид".
				// The two lists hold concepts switched away from that default. The "to text"
				// button shows while a concept is displayed structurally, the "to structure"
				// button otherwise.
				if (!isMetaEditing && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
					if (grammarConcept != null) {
						boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
						if (isDefaultViewStruct && findInTextRepresentationList(concept, relId) == null ||
								!isDefaultViewStruct && findInStructRepresentationList(concept, relId) != null)
							showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
									ui.params("cId", cId, "rId", relId));
						else if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null ||
								isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null)
							showAsStructure = uij.jiconButton("iwe-to-struct", "stct", "отобразить в структурном виде",
									ui.params("cId", cId, "rId", relId));
					}
				}

				// The mode is read from the state only when there is a relation and link mode is
				// on. These state nodes must then exist.
				String linkMode = "";
				if (relation != null && isLinkMode)
					linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
				// Branch order matters. Saving a link wins over saving a dependent clone, which
				// wins over picking a context, formulas or translations inforesource by its root.
				// Everything else gets the full header with buttons.
				if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveLinkForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName, conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
				} else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
					conceptHeader = generateSaveDepCloneForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName, conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
				} else if (relation != null && isLinkMode && "cntx".equals(currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue()) &&
						relation.getEnd().getType() == ConceptType.ROOT) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-add-context", "seir", "добавить инфоресурс в конец списка контекстных инфоресурсов",
									ui.params("mode", "cntx", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				} else if (relation != null && isLinkMode && "frml".equals(linkMode) &&
						(relation.getEnd().getType() == ConceptType.ROOT) &&
						relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-set-formulas", "seir", "установить инфоресурс в качестве инфоресурса с формулами",
									ui.params("mode", "frml", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				} else if (relation != null && isLinkMode && "trns".equals(linkMode) &&
						(relation.getEnd().getType() == ConceptType.ROOT) &&
						relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
					conceptHeader = uij.jform("fLnk", new Json[] { uij.jsec(new Json[] {
							conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
							foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
							inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
							originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
							depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
							conceptName, uij.jspace(),
							uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"),
									ui.params("mode", "trns", "irid", ((IInforesourceInt)concept.getInforesource()).getId())),
					}) } );
				}
				else {
					// Link mode, view-only and read-only all suppress edit, delete, move and
					// invert buttons.
					boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode;
					
					Json allIncomingRelsInfo = null;
					// Enforce-edit mode prefixes the header with "total/broken" incoming relations
					// followed by the begin names that could be read. For example, 5 relations
					// with 1 unreadable begin give "5/1 a; b; c; d;".
					if (isEnforceEditMode) {
						int brokenRelsAmount = 0;
						StringBuilder incomingConceptNames = new StringBuilder();
						IRelationInt[] inRels = concept.getIncomingRelations();
						for (IRelation inRel : inRels)
							try {
								incomingConceptNames.append(" ").append((inRel.getBegin().getName())).append(";");
							}
							catch (StorageException ex) {
								brokenRelsAmount++;
							} 
						incomingConceptNames.insert(0, (inRels.length + "/" + brokenRelsAmount));
						allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
					}

					Json invertSetRelType = null;
					
					Json invertSetRelTypeErrorMsg = null;
					// An entry in the invert list means a set-type inversion is under way for this
					// (concept, relation). Its stored error, and any choice between meta concept
					// labels, are shown.
					IConceptInt invertListElement = (IConceptInt) findInInverting(concept, relId);
					boolean showInvertSetRelTypeIcon = !hideModificationIcons && hasOutrelsToInvertSetRelType(outRels);
					if(invertListElement == null) {
						if (showInvertSetRelTypeIcon) {
							boolean invertFromListToAlt = invertFromListToAlt(outRels);
							// Switching to alternative is offered disabled when it cannot be done;
							// the hint names duplicate successor names/values as the cause.
							if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))
								invertSetRelType = uij.jseq("iwe-icon-button-disabled", null, new Json[] {
										uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями")
								});
							else if (invertFromListToAlt)
								invertSetRelType = uij.jseq(new Json[] {
										uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
												ui.params("cId", cId, "rId", relId)),
										uij.jklass("iwe-error", uij.jtext("🖢 ",
										"1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены. " +
										"\n2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."))
								});
							else
								invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
										ui.params("cId", cId, "rId", relId));
						}
					} else {
						IConceptInt errorMessage = invertListElement.getDirectSuccessorByMeta("сообщение об ошибке");
						if (errorMessage != null)
							invertSetRelTypeErrorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessage.getValue()));
						IConceptInt[] metaConceptLabels = invertListElement.getDirectSuccessorsByMeta("метка метапонятия");
						// A selector appears only for two or more labels, with an extra "any
						// concept" option keyed 0. The options come out in HashMap iteration
						// order.
						if (metaConceptLabels.length > 1) {
							Map<Long, String> optionValues = new HashMap<>();
							optionValues.put(0L, "[любое понятие]");
							for(IConceptInt metaConceptLabelC : metaConceptLabels)
								optionValues.put(metaConceptLabelC.getId(), (String) metaConceptLabelC.getValue());
							List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
							for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
								metaConceptsNameOrValuesOptions.add(
										uij.jklass("iwe-option",
												uij.joption(optionValuesEntry.getValue(), String.valueOf(optionValuesEntry.getKey()), ""))
								);
							}
							invertSetRelType = showInvertSetRelTypeIcon ? uij.jklass("iwe-inline-form", uij.jform("formInvertSetRelType", new Json[] {
									uij.jselect("invert_set_rel_type",
											"выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"+ DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
											metaConceptsNameOrValuesOptions.toArray(new Json[metaConceptsNameOrValuesOptions.size()])
									),
									uij.jbutton($$.$$("Изменить"), "inv"),
									uij.jbutton($$.$$("Отменить"), "cinv"),
									uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
							})) : null;
						} else if (showInvertSetRelTypeIcon) {
							boolean invertFromListToAlt = invertFromListToAlt(outRels);
							if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))
								invertSetRelType = uij.jseq("iwe-icon-button-disabled", null, new Json[] {
										uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями")
								});
							else if (invertFromListToAlt)
								invertSetRelType = uij.jseq(new Json[] {
										uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
												ui.params("cId", cId, "rId", relId)),
										uij.jklass("iwe-error", uij.jtext("🖢 ",
												"1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены\". " +
												"\n2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."))
								});
							else
								invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
										ui.params("cId", cId, "rId", relId));
						}
					}

					Json spec = null;
					Json restr = null;
					// Specifier and restrictor are shown only while meta editing. A PROXY
					// specifier shows no restrictor.
					if (isMetaEditing && relation != null && !isLinkMode) {
						RelationSpecifierType relEndSp = relation.getEndSp();
						spec = uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());
						if (RelationSpecifierType.PROXY != relEndSp) {
							RelationRestrictorType relRestrType = relation.getRestrictorType();
							restr = uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
						}
					}
					// "Make current" is absent in the root form, in link mode, without a relation
					// and for terminal sort/value concepts.
					Json curr = !isRootForm && !isLinkMode && relation != null &&
							ConceptType.TERMINAL_SORT != conceptType &&
							ConceptType.TERMINAL_VALUE != conceptType ?
							uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode ? $$.$$("iwe_make_current_edit") :$$.$$("iwe_make_current_view"),
								false, ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt)metaConcept).getId())) : null;
					Json edit = null;
					if (!hideModificationIcons)
						edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
							ui.params("cId", cId, "rId", relId));
					long relBegId = 0;
					if (relation != null)
						relBegId = ((IConceptInt) relation.getBegin()).getId();


					IRelation[] generatedRelations = null;
					IRelation[] generatedForAfterProxyRelations = null;
					boolean hasGeneratedRelations = false;
					boolean hasGeneratedAfterProxyRelations = false;
					Json delete = null;
					if (!hideModificationIcons) {
						IConceptInt processedIrRoot;
						// For the current concept that is also the processed inforesource's root,
						// delete means clearing the whole inforesource.
						if (concept.is(currentConcept) && currentConcept.is(processedIrRoot = processedInforesource.getRoot())) {
							String hint = $$.$$("iwe_clear_ir") + "\n" +
									"1. В инфоресурсе останется только корневое понятие. " +
									"\n2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. " +
									"\n3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. " +
									"\n4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены."
									;
							// The confirmation text carries line breaks as the escaped
							// two-character sequence, while the hint above uses real line breaks.
							String confirmationText =  $$.$$("iwe_clear_ir") + "?\\n" +
									"1. В инфоресурсе останется только корневое понятие. " +
									"\\n2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. " +
									"\\n3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. " +
									"\\n4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены."
							;
							delete = uij.jiconButton("iwe-delete-with-warning", "del", hint,
									confirmationText, ui.params("rDel", relId, "cId", processedIrRoot.getId()));
						}
						else {
							boolean hasRelationsFromOtherIrs = false;
							boolean hasClonedConcepts = false;
							// Clones and foreign incoming relations block deletion only when this
							// is the concept's sole incoming relation within its inforesource and
							// the concept is not the root. Deleting one of several parent links
							// keeps the concept.
							boolean hasOnlyInRelFromSameIr = relsFromSameIr.length <= 1;
							// Generated relations are checked for non-proxy relations. The
							// violated-relation list is checked only for proxy relations in meta
							// editing.
							if (RelationSpecifierType.PROXY != relation.getEndSp()) {
								generatedRelations = relation.getGeneratedRelations();
								hasGeneratedRelations = generatedRelations.length > 0;
							} else if (isMetaEditing) {
								IRelationEditor relationEditor = relation.getEditorUnsafe();
								generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
								hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
							}
							if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
								hasClonedConcepts = (clonedConcepts.length > 0);
								hasRelationsFromOtherIrs = (relsFromOtherIrs.length > 0);
							}
							// A plain delete is offered only when nothing depends on the concept.
							// Otherwise the hint and confirmation list the dependents.
							if (!hasGeneratedRelations && !hasClonedConcepts &&
									!hasRelationsFromOtherIrs && !hasGeneratedAfterProxyRelations)
								delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
										$$.$$("iwe_delete") + " \"" +
												getConceptNameOrValueTranslationOrShortBlob(concept, relation,
														getConceptNameOrValueWithSortBlob(concept)) + "\"?", ui.params("rDel", relId, "cId", relBegId)
								);
							else {
								String hint = (hasClonedConcepts ?
												getClonedConceptsInfo(clonedConcepts) + " " : "") +
												(hasGeneratedRelations ?
														getGeneratedRelationsInfo(generatedRelations) + " " : "") +
												(hasGeneratedAfterProxyRelations ?
														getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "") +
												(hasRelationsFromOtherIrs ?
														getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");
								delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") +
												" " + hint,
										$$.$$("iwe_delete") + " \"" +
												getConceptNameOrValueTranslationOrShortBlob(concept, relation,
														getConceptNameOrValueWithSortBlob(concept)) + "\"?\\n" + hint,
										ui.params("rDel", relId, "cId", relBegId)
								);
							}
						}
					}
					Json infoIcon = null;
					// The info button is hidden while concept info is already shown or the concept
					// is being edited.
					if (!isLinkMode && !currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии") &&
							!isInEditing(concept, relId))
						infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
                                ui.params("rId", relId, "cId", cId));
					Json moveUp = null;
					Json moveToTop = null;
					Json moveDown = null;
					Json moveToBottom = null;
					IRelation[] outRelations = relation != null ? ((IConceptInt) relation.getBegin()).getOutcomingRelations() : null;
					if (!hideModificationIcons && !concept.is(currentConcept)) {
						// Up/top buttons are hidden when this relation is first among the parent's
						// outgoing relations, down/bottom when it is last. A null relation hides
						// all four.
						boolean additionalConditions = outRelations == null || outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]);
						if (!additionalConditions) {
							moveUp = uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals"));
							moveToTop = uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true"));
						}
						additionalConditions = outRelations == null || outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]);
						if (!additionalConditions) {
							moveDown = uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"), ui.params("rId", relId, "cId", relBegId, "rRel", "true"));
							moveToBottom = uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"), ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true"));
						}
					}
					Json saveBlob = null;
					if (conceptType == ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB &&
						isIweIwvService()) {
						saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
							ui.params("cId", cId));
					}
					Json switchMode = null;
					// "переключиться в режим просмотра/редактирования"
					if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 &&
							runningService.getService().getOutputs().length > 0 &&
							!isEnforceEditMode && !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
						switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
								$$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")), ui.params("tsm", "edit-view", "mode", Boolean.toString(isEditMode)));
					Json switchAutoGeneration = null;
					if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 &&
							runningService.getService().getOutputs().length > 0 &&
							!isViewOnly && isEditMode && !isMetaEditing)
						switchAutoGeneration = isAutoGenerationEnabled ? uij.jiconButton("iwe-open-icons", "swag",
								$$.$$("отключить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled))) :
								uij.jiconButton("iwe-close-icons", "swag",
											$$.$$("включить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)));
					Json autoGeneratedInfo = null;
					IConceptInt agen;
					// The creation time is read from the "дата" successor, which must hold a Date.
					if (!isLinkMode && isEditMode && !isMetaEditing &&
							(agen = findInAutoGenerated(concept, relId)) != null)
						autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext("(" + $$.$$("created_automatically") + " "
								+ DataConverter.date2strNoMillisec((Date)agen.getDirectSuccessorByMeta("дата").getValue()) +  ")"
						));
					// Each optional part is paired with a space that is null when the part is
					// null, so a missing part leaves no stray space.
					conceptHeader = uij.jsec(new Json[] {
							allIncomingRelsInfo, allIncomingRelsInfo == null ? null : uij.jspace(),
						conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
						foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
						inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
						originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
						depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
						conceptName, conceptComment == null ? null : uij.jspace(),
						conceptComment, !makeSpaceBeforeMeta ? null : uij.jspace(),
						conceptMeta, 
						uij.jsec("iwe-concept-buttons", null, new Json[] {
								invertSetRelType, uij.jspace(),
								spec, spec == null ? null : uij.jspace(),
								restr, restr == null ? null : uij.jspace(),
								saveBlob,
								curr, edit, delete, moveToTop, moveUp, moveDown, moveToBottom, showAsText, showAsStructure,
								switchMode, switchAutoGeneration, infoIcon, autoGeneratedInfo
						}), invertSetRelTypeErrorMsg == null ? null : uij.jsec(new Json[] {invertSetRelTypeErrorMsg})
					});
					// In read-only mode the full comment text is added in a collapsible block
					// under the header.
					if (isReadOnlyMode && !"".equals(comment))
						conceptHeader = uij.jblocks(new Json[] { conceptHeader, uij.jklass("iwe-concept-comment",
								uij.junfolder("☰", true,
										uij.jtext(comment)
								)
						)
						});
				}
			}
			
			// The anchor is for scrolling and the class for highlighting; each is dropped by its
			// own flag. With both flags set the header is unchanged.
			boolean needMarkAsLastConcept = needMarkAsLastConcept(concept, relId);
			if (needMarkAsLastConcept || isLastLinkedConceptAndRel(concept, relId)) {
				boolean isDoNotScroll = isDoNotScroll();
				boolean isDoNotHighlight = isDoNotHighlight();
				if (!isDoNotScroll && !isDoNotHighlight)
					conceptHeader = uij.janchor(uij.jklass("iwe-last-concept", conceptHeader));
				else if (isDoNotScroll && !isDoNotHighlight)
					conceptHeader = uij.jklass("iwe-last-concept", conceptHeader);
				else if (!isDoNotScroll && isDoNotHighlight)
					conceptHeader = uij.janchor(conceptHeader);
			}
			
			// Search scroll buttons go only on the marked last concept, never on the last linked
			// one.
			if (needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel())
				conceptHeader = enrichWithSearchScrollButtons(conceptHeader);

			Json pathToIrDescription = null;
			Json pathToConceptDescription = null;
			// Paths are shown only for the root form of the current concept.
			if (isRootForm && concept.is(currentConcept)) {
				if (!isLinkMode) {
					IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
					String irFullOrShortName = getCachedInforesourceFullPath(ir, true);
					FundFacet ff = IacpaasToolboxImpl.get().fund();
					IConceptInt user = ((IRunningServiceInt) runningService).getUser();
					boolean showConceptPath = true;
					// Readers see the inforesource path and the concept path. For a non-personal
					// inforesource the concept path is hidden when its privacy state is set. A
					// personal inforesource without read access shows a "not registered" text and
					// no concept path.
					if (ff.userHasReadAccessToIr(ir, user))
						pathToIrDescription = uij.jsec("iwe-path-to-ir", null, new Json[] {
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
						});
					else if (!ff.isInforesourceInPersonalFund(ir)) {
						pathToIrDescription = uij.jsec("iwe-path-to-ir", null, new Json[] {
								uij.jtext(irFullOrShortName, $$.$$("path_to_ir"))
						});
						if (ff.getInforesourcePrivacyState(ir))
							showConceptPath = false;
					} else {
						pathToIrDescription = uij.jklass("iwe-path-to-ir",
								uij.jtext(irFullOrShortName,
										$$.$$("ir_not_registered")));
						showConceptPath = false;
					}
					if (showConceptPath) {
						InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);
						Json[] pathElementsView = new Json[pathElements.length];
						for (int i = 0; i < pathElements.length; i++) {
							InforesourcePathes.PathElement pathElement = pathElements[i];
							pathElementsView[i] = uij.jklass("iwe-path-to-concept-element",
									uij.jtext(Pathes.checkAndQuote(getTranslation(pathElement.concept, pathElement.inRelation)))
							);
						}
						pathToConceptDescription = uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"),
								pathElementsView
						);
					}
				}
				else
					pathToIrDescription = uij.jsec(new Json[] {
							uij.jtext(((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys() ?
									$$.$$("user_fund_content") + ". " :
									$$.$$("available_fund_content") + ". "
									),
							uij.jextlink($$.$$("linking_and_cloning_guide_text"), null,
									$$.$$("linking_and_cloning_guide_link"))
					});
			}
			IConcept iFaceFromAgent = null;
			// An agent-supplied interface is found by (concept id, relId). It is hidden while the
			// header holds the edit form.
			IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
			if (unfEl != null)
				iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");

            String usedCSSclass = "iwe-concept-header-with-hover";
            if (headerContainsEdition)
				usedCSSclass = "iwe-concept-header";

            return uij.jsec(usedCSSclass, null, new Json[] {
					conceptHeader,
					uij.jsec("iwe-concept-subheader", null, new Json[] { pathToIrDescription, pathToConceptDescription }),
					(iFaceFromAgent != null && !headerContainsEdition) ? uij.graphInterface(iFaceFromAgent) : null
			});
		} catch (StorageException ex) {
			// The error is logged and shown in place of the header, so one bad concept does not
			// break the page.
			L.error("При отображении concept-header возникла ошибка: ", ex);
			return uij.jsec("iwe-error", null, new Json[] {
					uij.jtext($$.$$("cannot_show_header_text"),
							$$.$$("cannot_show_header_hint") + ": " + ex.getMessage())
			});
		}
	}
	//</generateConceptHeader>

	private Json generateHistory() throws PlatformException {
		// The last history entry is the current state and gets no link, so a single state yields
		// null. Each link is named after the state's current concept under its "Язык ИРУО"
		// successor.
		IConceptInt[] h = getHistory();
		if (h.length > 1) {
			Json[] hh = new Json[h.length - 1];
			for (int i = 0; i < h.length - 1; i++)
				hh[i] = uij.jlink(
						getTranslation(h[i].getDirectSuccessor("текущее понятие").getDirectSuccessorByMeta("Язык ИРУО").getName()),
						$$.$$("goto_state"),
						ui.params("act", "prev", "stateId", h[i].getId())
						);
			return uij.jsec("iwe-history", $$.$$("state_history"), hh);
		}
		else
			return null;
	}
	//</generateHistory>

}
