package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mjson.Json;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.IweCredentials;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub { 

  public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

	/**
	 * Builds the display rows for the outgoing relations of concept: one element per child, plus
	 * optional group-link rows. prevAccess is passed down to the per-child access check.
	 * metaConcept selects the lookup-table grammar and the link-mode filters.
	 */
	private Json[] generateChildren(IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IweCredentials.Access prevAccess, IRelationInt relation) throws PlatformException {
		Json[] result;		
		
		try {				
			long relId = 0;
			if(relation != null)
				relId = relation.getId();

			// Children are built only for a nonterminal concept. In link mode this always happens.
			// Otherwise the concept must belong to the current concept's inforesource, and its
			// first unfolded entry must be the one stored for the pair (concept id, incoming
			// relation id). With no incoming relation the key uses relation id 0. In every other
			// case the method returns null, not an empty array.
			if(!concept.isTerminal() && (isLinkMode || (concept.getInforesource().is(currentConcept.getInforesource()) && findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)))))) {
				if(!concept.isMetaInformation() && hasLookupTables) {
					IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
					if(grammarConcept != null) {
						boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;			
						// && binds tighter than ||. The text form is shown when the grammar's
						// default is text and this concept is not listed for structure view, or
						// when the default is structure and the concept is listed for text view.
						// In both cases a single text element replaces the children.
						if(!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null || isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null) {
							Json[] textResult = new Json[1];
							textResult[0] = uij.jtext(synthesizeText(grammarConcept, metaConcept, concept));
							return textResult;
						}
					}
				}
				long outRelationsLength = concept.getOutcomingRelationsAmount();
				Json prevChildrenLinks = null;
				Json nextChildrenLinks = null;
				Json otherChildrenLinksTop = null;
				Json otherChildrenLinksBottom = null;
				IRelationInt[] outRelations;
				
				// More than 100 outgoing relations are shown in pages of 100. The page number
				// comes from the "группа" successor of this concept's unfold entry and defaults to
				// 1, so that entry must exist at this point. For example, 250 relations give
				// ceil(250 / 100) = 3 groups, and group 3 starts at index 200.
				if(outRelationsLength > 100) {
					IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)).getDirectSuccessorByMeta("группа");
					int groupNumber = 1;	
					if(null != groupNumberC)
						groupNumber = ((Long)groupNumberC.getValue()).intValue();	
					
					if(groupNumber > 1)
						prevChildrenLinks = uij.jsec("iwe-inline-form", null, insertSpaces(getChildrenGroupLinksList(groupNumber, concept, relId, true)));
					int maxGroupNumber = Double.valueOf(Math.ceil(((double)outRelationsLength)/100)).intValue();	
					if(groupNumber < maxGroupNumber)
						nextChildrenLinks = uij.jsec("iwe-inline-form", null, insertSpaces(getChildrenGroupLinksList(groupNumber, concept, relId, false)));
					otherChildrenLinksTop = uij.jsec( new Json[]{uij.jtext($$.$$("iwe_successors") + ":"), uij.jspace(),
							prevChildrenLinks, prevChildrenLinks != null ? uij.jspace() : null, uij.jklass("iwe-bold", uij.jtext(makeGroupRepresentation(groupNumber, concept))),
							nextChildrenLinks != null ? uij.jspace() : null, nextChildrenLinks});
					// dup gives the bottom row its own copy, so the same Json node is not placed
					// twice in the result.
					otherChildrenLinksBottom = otherChildrenLinksTop.dup();
					
					int startOutRelNumber = 100 * (groupNumber -1); 
					long outRelAmount = 100;
					// Only the last group can be partial. In the 250 example, group 3 reads 250 -
					// 200 = 50 relations, and groups 1 and 2 read 100 each.
					if(100 * groupNumber > outRelationsLength) {
						outRelAmount = outRelationsLength - startOutRelNumber;
					}
					outRelations = concept.getOutcomingRelationsRange(startOutRelNumber, outRelAmount);
				} else {
					outRelations = concept.getOutcomingRelations();
				}				

				// Link mode narrows the already paged relation list to the navigation structure of
				// the fund. The result array is then sized from the narrowed list, not from the
				// page.
				if(isLinkMode) {	
					IInforesource[] allGeneratedIrs = new IInforesource[0];
					boolean reduceIrs = false;
					if(concept.is(fundRoot)) { // начальное понятие ФАС
						if(isEnforceEditMode()) { // дополнительно показываем в списке основных разделов раздел Буфер
							List<IRelationInt> outRelsToPartitions = new ArrayList<>();
							for(IRelationInt rel : outRelations) {
								if(partitionMetaConcept.is(rel.getMetaRelationEnd()) &&
										(!reduceIrs || checkIrsInSection(rel.getEnd().getName(), allGeneratedIrs)))
									outRelsToPartitions.add(rel);
							}
							// The relation named here is taken from the root of the local
							// inforesource and inserted at index 0, so it is always listed before
							// the partitions.
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRelsToPartitions.add(0, relToBuffer);
							outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
						} else {
							List<IRelationInt> outRelsToPartitions = new ArrayList<>();
							// The current partition is the first path segment of the processed
							// inforesource. It is listed first unless it is one of the two fixed
							// partitions, which always follow it in this order; this keeps a fixed
							// partition from appearing twice.
							String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
							
							List<String> partitionNames = new ArrayList<>();
							
							if(!"Проблемно-независимая предметная область".equals(currentPartitionName) && !"Платформа IACPaaS".equals(currentPartitionName) && 
									(!reduceIrs || checkIrsInSection(currentPartitionName, allGeneratedIrs)))
								partitionNames.add(currentPartitionName);
							if(!reduceIrs || checkIrsInSection("Проблемно-независимая предметная область", allGeneratedIrs))
								partitionNames.add("Проблемно-независимая предметная область");
							if(!reduceIrs || checkIrsInSection("Платформа IACPaaS", allGeneratedIrs))
								partitionNames.add("Платформа IACPaaS");
							
							// Partitions with no outgoing relation of that name are skipped
							// silently.
							for(String partitionName : partitionNames) {
								IRelationInt relToPartition = concept.getOutcomingRelation(partitionName);
								if(relToPartition != null)
									outRelsToPartitions.add(relToPartition);
							}
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRelsToPartitions.add(0, relToBuffer);
							outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
						}
					} else if(metaConcept.is(partitionMetaConcept)) { // раздел (кроме Моего фонда) содержит только папки
						List<IRelationInt> outRelsToFolders = new ArrayList<>();
						for(IRelationInt outRel : outRelations)
							if(folderMetaConcept.is(outRel.getMetaRelationEnd()) && (!reduceIrs || checkIrsInFolder(outRel.getEnd(), allGeneratedIrs)))
								outRelsToFolders.add(outRel);
						outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
					} else if(metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) { // папка и Мой фонд содержит папки и пакеты ИР
						List<IRelationInt> outRels = new ArrayList<>();
						for(IRelationInt outRel : outRelations)
							if(outRel.getMetaRelationEnd().is(folderMetaConcept) || 
									(outRel.getMetaRelationEnd().is(iruoRootId) && (!reduceIrs || checkIrInIrs(outRel.getEnd().getInforesource(), allGeneratedIrs))))
								outRels.add(outRel);
						// Only My fund gets the buffer relation as its first entry. Plain folders
						// list only subfolders and inforesource roots.
						if(metaConcept.is(myFundMetaConcept)) { // только для Моего фонда добавляем показ связи на буфер
							IRelationInt relToBuffer = ((IConceptInt)local.generateFromRoot()).getOutcomingRelation("📋");
							if(relToBuffer != null)
								outRels.add(0, relToBuffer);
						}
						outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
					}
				}				
			
				// Result layout: when group links exist, slot 0 and the last slot hold the top and
				// bottom group-link rows, and child i goes to slot i + 1. For example, 100
				// children on a page give an array of 102. Every later write uses the same i +
				// (childGroupsShown ? 1 : 0) offset.
				boolean childGroupsShown = false;
				if(otherChildrenLinksTop == null) {
					result = new Json[outRelations.length];
				} else {
					// See the layout rule above. Both group-link rows are filled before any child
					// is rendered.
					result = new Json[outRelations.length + 2]; // в первом и последнем элементах расположим связи на другие группы потомков
					result[0] = otherChildrenLinksTop;
					result[outRelations.length + 1] = otherChildrenLinksBottom;
					childGroupsShown = true;
				}
				
				long cId = concept.getId();
				// The first and last ids come from all outgoing relations, not from the current
				// page or the link-mode filtered list. So "move up" is hidden only for the overall
				// first child and "move down" only for the overall last one.
				long firstOutRelationId = 0;
				long lastOutRelationId = 0;
				IRelationInt[] allOutRelations = concept.getOutcomingRelations();
				if(allOutRelations.length > 0) {
					firstOutRelationId = allOutRelations[0].getId();
					lastOutRelationId = allOutRelations[allOutRelations.length - 1].getId();
				}
									
				FundFacet ff = IacpaasToolboxImpl.get().fund();
				
				for(int i = 0; i < outRelations.length; i++) {
					
					try {
						// Once the UI size limit is hit, one error row is placed in this child's
						// slot and the loop stops. The remaining slots stay null.
						if(uij.jmaxUISizeReached()) {
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = uij.jsec("iwe-error", null, new Json[]{
									uij.jtext($$.$$("impossible_display_successors_text"), $$.$$("impossible_display_successors_hint"))});
							// прекращаем работу
							break;
						}
						long relToChildId = outRelations[i].getId();
						IConceptInt child = (IConceptInt) outRelations[i].getEnd();
						long childId = child.getId();
						IRelationInt metaRelation = outRelations[i].getMetaRelation();
						IConcept metaEnd = metaRelation.getEnd();
						ConceptType childType = child.getType();
						boolean isNonterminal = child.isNonterminal();
						boolean isIruoRoot = child.is(iruoRootId);
						boolean needsMouseOver = true;
						boolean showCurrIcon = isNonterminal && !isLinkMode && !isIruoRoot; 
						
						IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
									child, isViewOnly, hasAccessTable, local, runningService, prevAccess);
						// A null access value means no restriction. Any value other than FULL
						// hides the modifying icons.
						boolean noModifyByReadCredentials = access != null && access != IweCredentials.Access.FULL; 
					
						boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode || noModifyByReadCredentials;
						
						boolean showDeleteIcon = !hideModificationIcons;
						boolean showMoveIcons = !hideModificationIcons;
						// Editing is offered unless the meta relation both must create a link and
						// carries the copy specifier.
						boolean showEditIcon = !hideModificationIcons && 
							(!metaRelation.mustCreateLink() || !metaRelation.isCopySp());
						boolean showInfoIcon = !isLinkMode;
						Json conceptComment = null;
						Json conceptSymbol = null;
						Json inRelationsSymbol = null;
						Json depCloneSymbol = null;
						Json originalConceptSymbol = null;
						Json meta = null;
						Json curr = null;
						Json delete = null;
						Json edit = null;
						Json moveUp = null;
						Json moveToTop = null;
						Json moveDown = null;
						Json moveToBottom = null;
						Json saveBlob = null;
						Json spec = null;
						Json restr = null;
						Json infoIcon = null;
						boolean outLink = false;
						boolean saveLink = false;
						boolean isMetaEditing = isMetaEditing(metaRelation); 
						// строка «создано автоматически» показывается только для терминальных понятий
						// вне режима ссылки, режима только чтения и метаредактирования
						boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal; 
						IConceptInt agen = null;
						
						Json conceptInfo;
						// A child that is already unfolded under this same relation is rendered
						// inline by recursion. All of its action icons and its mouse-over class
						// are suppressed, because the nested form carries them itself.
						if(hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {// если child уже развернут
							showCurrIcon = false;
							showEditIcon = false;
							showDeleteIcon = false;
							showMoveIcons = false;
							showInfoIcon = false;
							conceptInfo = generateFormForConcept(child, outRelations[i], metaEnd, false, isViewOnly, prevAccess, null);
							needsMouseOver = false;
						} else {
							if(!isMetaEditing) {
								if(!metaRelation.isCopySp()) {
									if(isLinkMode && metaEnd.is(iruoRootId)) {
										IRelationInt correctedMetaRelation = null;
										IConcept endMetaConcept;
										if(childType == ConceptType.ROOT) {
											endMetaConcept = ((IInforesourceInt)child.getInforesource().getMetaInforesource()).getRoot();
										} else {
											// A non-root child is expected to have at least one
											// incoming relation from its own inforesource. The
											// first one supplies the meta relation that is used
											// for the label.
											correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
											endMetaConcept = correctedMetaRelation.getEnd();
										}
										// No meta label is shown when the child's own meta concept
										// is the root itself or belongs to the initial
										// inforesource.
										if(!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
											Json metaHint = getMetaHint(correctedMetaRelation, endMetaConcept);
											meta = uij.jsec("iwe-inline-form", null, new Json[]{
													uij.jtext("[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]"), metaHint == null ? null : uij.jspace(), metaHint});
										}
									} else {
										Json metaHint = getMetaHint(metaRelation, metaEnd);
										meta = uij.jsec("iwe-inline-form", null, new Json[]{
												uij.jtext("[" + (metaEnd.is(iruoRootId) ? "Λ" : getTranslation(metaEnd, metaRelation)) + "]", (metaEnd.is(iruoRootId) ? "Язык ИРУО" : null)),
												metaHint == null ? null : uij.jspace(), metaHint});
									}
								} else {
									String metaConceptRichNameOrValue = "";
									String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
									if(null != deepMetaText) {
										metaConceptRichNameOrValue = deepMetaText;
									}
									Json metaHint = getMetaHint(metaRelation, metaEnd);
									// The meta block is added only when there is a hint or a
									// non-empty deep meta text.
									if(metaHint != null || !"".equals(metaConceptRichNameOrValue))
										meta = uij.jsec("iwe-inline-form", null,
												new Json[]{uij.jtext(metaConceptRichNameOrValue), metaHint});
								}
							}
							
							 moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "fals")) : null;
							 moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "fals", "full", "true")) : null; 
							 moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "true")) : null; 
							 moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && 
									 relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"),
										 ui.params("rId", relToChildId, "cId", cId, "rRel", "true", "full", "true")) : null; 
	
							// The blob save button is offered only for blob terminal values
							// outside link mode, and only in the service checked by
							// isIweIwvService.
							saveBlob = null;
							if(childType == ConceptType.TERMINAL_VALUE && !isLinkMode
									&& child.getValueType() == ValueType.BLOB && isIweIwvService())
								saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить двоичные данные в файл",
									 ui.params("cId", childId));
							
							// A non-empty relation comment takes precedence over the concept's
							// comment. An empty string on both means no comment marker is shown.
							String comment = outRelations[i].getComment();
							if("".equals(comment))
								comment = child.getComment();
							if(!"".equals(comment))
								conceptComment = uij.jtext("*", getTranslation(comment));
							
							IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();							
							spec = isMetaEditing && !isLinkMode ? uij.jtext("(" + outRelations[i].getEndSp().toString() + ")", outRelations[i].getEndSp().prompt()) : null;
							restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ? 								
									uij.jtext("(" + outRelations[i].getRestrictorType().toString() + ")",
											outRelations[i].getRestrictorType().prompt()) : null;
							// An outer link is a child from another inforesource than the current
							// concept's. In link mode, relations inside the fund navigation
							// (partition, my fund, folder, buffer) or into the parent's own
							// inforesource are not treated as outer links, and those children fall
							// through to the local branch.
							if(!childIR.is(currentConcept.getInforesource()) &&
									(!isLinkMode || (!metaRelation.getBegin().is(partitionMetaConcept)
											&& !metaRelation.getBegin().is(myFundMetaConcept)
											&& !metaRelation.getBegin().is(folderMetaConcept)
											&& !concept.getInforesource().is(childIR)
											&& !metaRelation.getEnd().is(bufferMetaConcept)
											&& !metaRelation.getBegin().is(bufferMetaConcept)))) {
								IConcept currUser = ((IRunningServiceInt)runningService).getUser();
								String irPath = getCachedInforesourceFullPath(childIR, true);
				
								Json linkSymbol;
								if(ConceptType.ROOT == childType) {
									linkSymbol = uij.jtext("→", "ссылка на корневое понятие информесурса '" + irPath + "'");
								} else {
									// The concept path is hidden only when the inforesource is in
									// a personal fund and the current user lacks read access to
									// it. The concept's name or value is still shown.
									boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(childIR)
											&& !ff.userHasReadAccessToIr(childIR, currUser);
									String pathToConceptHint = doNotShowFullPath
											?  " на понятие: '" + DataConverter.getConceptNameOrStringedValue(child) + "' (путь скрыт)"
											:  " на понятие '" + childIR.getName() + InforesourcePathes.getPathFromRoot(child, true) + "'";
									linkSymbol = uij.jtext("→", "ссылка в информесурс '" + irPath + "'" + pathToConceptHint);
								}

								Json linkConcept = isIruoRoot
										? uij.jtext("Λ", "Язык ИРУО")
										: uij.jtext(
												getTranslation(child, outRelations[i]),
												childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB 
													? $$.$$("inforesource_size_title") + ": " +	String.format("%,d", ((Blob)child.getValue()).getSize())
													: childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING 
														? $$.$$("string_length_title") + ": " +	String.format("%,d", ((String)child.getValue()).length())
														: null);								

								if(showCurrIcon && 
										(currUser.is(ff.getInforesourceOwner(childIR)) || "1".equals(currUser.getName()) || ff.isInforesourceReadUser(childIR, currUser) || ff.isInforesourceWriteUser(childIR, currUser))) {
									curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_view"), ui.params("cId", childId, "mcId", ((IConceptInt)metaEnd).getId(), "rId", relToChildId));
								}	
								
								// Outside meta-editing, outer links never get an edit button.
								// showEditIcon is then false for the rest of this child.
								if(!isMetaEditing)
									showEditIcon = false;
								if(showEditIcon)
									edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", childId, "rId", relToChildId));
								if(showDeleteIcon) {
									boolean hasGeneratedRelations = false;
									boolean hasGeneratedAfterProxyRelations = false;
									IRelation[] generatedRelations = null;
									IRelation[] generatedForAfterProxyRelations = null;
									// For outer links, generated-relation warnings are collected
									// only in meta-editing. Non-proxy relations ask for generated
									// relations, and proxy relations ask the editor for the
									// relations that the proxy specifier would violate.
									if(isMetaEditing) {
										if(RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
											generatedRelations = outRelations[i].getGeneratedRelations();
											hasGeneratedRelations = generatedRelations.length > 0;
										} else {
											IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
											generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
											hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
										}
									}
									
									if(hasGeneratedRelations || hasGeneratedAfterProxyRelations) {
										String hint = (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) : "") + 
												(hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) : "");
										delete = uij.jiconButton("iwe-delete-with-warning", "del",
												$$.$$("iwe_delete") + " " + hint,
												$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
												ui.params("rDel", relToChildId, "cId", cId));
									} else {
										delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"), 
												$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
												ui.params("rDel", relToChildId, "cId", cId));
									}
								}
								if(!isLinkMode) {
										infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false, ui.params("rId", relToChildId, "cId", childId, "gen", "true"));
								}
								Json showAsText = null;
								Json showAsStructure = null;
								Json textRepresentation = null;
								if(!isMetaEditing && hasLookupTables) { 
									IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);
									if(grammarConcept != null) {
										boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
										if(isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null || 
												!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null) {
											showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view", ui.params("cId", childId, "rId", relToChildId));
										} else if(!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null || 
												isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null) {
											showAsStructure = uij.jiconButton("iwe-to-struct", "stct",
												"отобразить в структурном виде",
												ui.params("cId", childId, "rId", relToChildId));
											textRepresentation = uij.jtext(synthesizeText(grammarConcept, metaEnd, child));
										}
									}
								}
								conceptInfo = uij.jsec( new Json[]{
											linkSymbol, uij.jspace(), linkConcept,
											conceptComment == null ? null : uij.jspace(), conceptComment,
											meta != null ? uij.jspace() : null, meta,
											uij.jspace(),
											spec, spec != null ? uij.jspace() : null, 
											restr, restr != null ? uij.jspace() : null,
											uij.jsec("iwe-concept-buttons", null, new Json[]{
												curr, edit, delete,  moveToTop, moveUp, moveDown, moveToBottom, showAsText, showAsStructure, infoIcon})});
								if(textRepresentation != null)
									conceptInfo = uij.jblocks(new Json[]{conceptInfo, textRepresentation});
								outLink = true;
							} else { // фрагмент текущего информесурса 
								// A child may be unfolded unless it is already unfolded and
								// checkLoopOrCycle confirms a loop or cycle back to it. In that
								// case it is shown disabled.
								if(!unfoldedConceptsIds.contains(childId) || !checkLoopOrCycle(concept, child)) {
									// Full subgraph unfolding is offered only while the current
									// state holds at most 1000 unfolded concepts. Above that, the
									// marker is rendered disabled.
									conceptSymbol = isNonterminal ? 
											isIruoRoot ? uij.jtext("☯", "корневая вершина информационного ресурса 'Язык для описания Информации Различных Уровней Общности'") :
												currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000 ?
												uij.jklass("iwe-concept-disabled", uij.jtext("►", "полное раскрытие невозможно, так как количество уже отображенных понятий информационного ресурса превышает 1000")) :
												uij.jlink("►", $$.$$("unfold_subgraph"), false, ui.params("act", "ufld", "mode", "funf", "cId", childId, "rId", relToChildId)) : null;
									conceptInfo = !isNonterminal ?
											uij.jtext(
												getTranslation(child, outRelations[i]),
												childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB 
													? $$.$$("inforesource_size_title") + ": " +	String.format("%,d", ((Blob)child.getValue()).getSize())
													: childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING 
														? $$.$$("string_length_title") + ": " +	String.format("%,d", ((String)child.getValue()).length())
														: null) :
											isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
											uij.jlink(getTranslation(child, outRelations[i]), $$.$$("show_successors"), ui.params("act", "ufld", "cId", childId, "rId", relToChildId));
									if(showAutoGeneratedText) {
										agen = findInAutoGenerated(child, relToChildId);
									}
								} else {
									conceptSymbol = isNonterminal ? uij.jklass("iwe-concept-disabled", uij.jtext("►", $$.$$("unfolding_disabled"))) : null;
									conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]), $$.$$("unfolding_disabled")));	
									if(!isMetaEditing) 
										showEditIcon = false;
									showCurrIcon = false;
								}
	
								IConcept originalConcept = child.getOriginalConcept();							
								if(originalConcept != null) {
									IInforesourceInt originalConceptIR = (IInforesourceInt)originalConcept.getInforesource();
									// A dependent clone from the same inforesource shows its path
									// directly. A clone from elsewhere gets the fuller hint, which
									// is subject to the same personal-fund path hiding as outer
									// links.
									if(childIR.is(originalConceptIR)) {
										depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", new Object[]{ 
												"'" + childIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'" }));
									} else {
										String hint;
										if(ConceptType.ROOT == originalConcept.getType()) {
											hint = "зависимый клон корневого понятия информесурса '" + getCachedInforesourceFullPath(originalConceptIR, true) + "'";
										} else {
											boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptIR)
													&& !ff.userHasReadAccessToIr(originalConceptIR, ((IRunningServiceInt)runningService).getUser());
											String pathToConceptHint = doNotShowFullPath
													?  "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
													:  "(путь к понятию: '" + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
											hint = "зависимый клон понятия из информесурса '" + getCachedInforesourceFullPath(originalConceptIR, true) + "' " + pathToConceptHint;
										}
										depCloneSymbol = uij.jtext("↕", hint);
									}
								}
								// irSet deduplicates by inforesource id, so the hint reports how
								// many clones there are and across how many inforesources.
								IConcept[] clonedConcepts = child.getClonedConcepts();
								if(clonedConcepts.length > 0) {
									Set<Long> irSet = new HashSet<>();
									for(IConcept cc : clonedConcepts) {
										irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
									}
									originalConceptSymbol = uij.jtext("✲", $$.$$("clones_amount_hint_01", new Object[]{ clonedConcepts.length, irSet.size() }));
								}
								
								// Incoming relations from this inforesource and from other ones
								// are counted together. The marker appears only when there is more
								// than one, and irSet counts distinct source inforesources. For
								// example, 3 relations from 2 inforesources give the pair (3, 2).
								IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
								IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);
								IRelationInt[] incomingRelations = (IRelationInt[])ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
								if(incomingRelations.length > 1) {
									Set<Long> irSet = new HashSet<>();
									for(IRelation ir : incomingRelations)
										irSet.add(((IInforesourceInt)ir.getBegin().getInforesource()).getId());									
									inRelationsSymbol = uij.jtext("⬃", $$.$$("in_rels_amount_hint_01", new Object[]{ incomingRelations.length, irSet.size() }));
								}
								
								String linkMode = "";
								if(isLinkMode) {
									// The link mode code is the value of the first successor of
									// "режим" under "ссылка" in the current state. It is only read
									// in link mode, so outside link mode it stays empty.
									linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
								}
								// The save forms are tried in this order: link, dependent clone,
								// context, formulas, translation. The first match wins. Any of
								// them sets saveLink, so the finished form is placed as is,
								// without the button section built below.
								saveLink = isLinkMode && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode, null);
								if(saveLink) {
									conceptInfo = generateSaveLinkForm(child, childType, conceptSymbol, null, inRelationsSymbol, 
											originalConceptSymbol, depCloneSymbol, conceptInfo, meta, outRelations[i], conceptComment, meta != null, null, null);									
								} else if(isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation, linkMode, null)) {
									conceptInfo = generateSaveDepCloneForm(child, childType, conceptSymbol, null, inRelationsSymbol, 
											originalConceptSymbol, depCloneSymbol, conceptInfo, meta, outRelations[i], conceptComment, meta != null, null, null);
									saveLink = true;
								} else if(isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-add-context", "seir", "добавить информесурс в конец списка контекстных информесурсов", ui.params("mode", "cntx", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								} else if(isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT &&
										childIR.getMetaInforesource().is(formulasStructureIr)) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-set-formulas", "seir", "установить информесурс в качестве информесурса с формулами", ui.params("mode", "frml", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								} else if(isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT &&
										childIR.getMetaInforesource().is(langResStructureIr)) {
									conceptInfo = uij.jform("fLnk", new Json[]{
											uij.jsec( new Json[]{
												conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
												inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
												originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
												depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
												conceptInfo,
												conceptComment == null ? null : uij.jspace(), conceptComment,
												meta == null ? null : uij.jspace(), meta,
												uij.jspace(),
												uij.jsec("iwe-concept-buttons", null, new Json[]{
													uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"), ui.params("mode", "trns", "irid", childIR.getId()))
													})
											})
									});		
									saveLink = true;
								}
							}
						}
	
						if( saveLink  || outLink) {
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = conceptInfo;
							boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
							// Operator precedence makes this (!a && !b) || unfolded. An unfolded
							// child, or any child that is not the last marked one, only gets the
							// mouse-over class. The last marked child is highlighted instead and
							// is anchored unless scrolling is disabled.
							if(!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || 
									hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
								if(needsMouseOver)
									result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
							}
							else {
								result[index] = isDoNotScroll() ? uij.jklass("iwe-last-concept", result[index]) : uij.janchor(uij.jklass("iwe-last-concept", result[index]));
								if(needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
									result[index] = enrichWithSearchScrollButtons(result[index]);
								}
							}
						} else {
							if(showCurrIcon) 
								curr = uij.jiconButton("iwe-make-current", "cur", !isViewOnly && !isReadOnlyMode && !noModifyByReadCredentials ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), ui.params("cId", childId, "mcId", ((IConceptInt)metaEnd).getId(), "rId", relToChildId));
							if(showEditIcon) 
								edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", childId, "rId", relToChildId));
								
							boolean hasGeneratedRelations = false;
							boolean hasGeneratedAfterProxyRelations = false;
							boolean hasClonedConcepts = false;
							IRelation[] generatedRelations = null;
							IRelation[] generatedForAfterProxyRelations = null;
							IConcept[] clonedConcepts = null;
							
							if(showDeleteIcon) {
								IRelation[] relsFromOtherIrs = null; // доп. конкретизация - перечислить ссылки на другие ИРы
								boolean hasRelationsFromOtherIrs = false;									
								// Clones and references from other inforesources are looked up
								// only when the child has at most one incoming relation from its
								// own inforesource, and never for a root. With more incoming
								// relations, deletion removes just this relation, so no extra
								// warning is built.
								boolean hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;
								
								if(RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
									generatedRelations = outRelations[i].getGeneratedRelations();
									hasGeneratedRelations = generatedRelations.length > 0;
								} else {
									if(isMetaEditing) {
										IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
										generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
										hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
									}
								}
								// доп. проверку наличия клонов и ссылок из других ИР проводить только если вхд. связей из этого же ИР не больше одной
								if(hasOnlyInRelFromSameIr) {
									if(ConceptType.ROOT != childType) {
										clonedConcepts = child.getClonedConcepts();
										hasClonedConcepts = clonedConcepts.length > 0;
										relsFromOtherIrs = getIncomingRelations(child, true);
										hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
									}
								}
								
								// The warning hint joins the clone, generated, proxy-violation and
								// foreign-reference parts, each followed by a space. The
								// confirmation text is the same hint placed after the concept
								// name.
								if(hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs || hasGeneratedAfterProxyRelations) {
									String hint = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "") + 
										(hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "") + 
										(hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "") + 
										(hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");
									delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " " + hint, 
											$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
											ui.params("rDel", relToChildId, "cId", cId));
								} else {
									delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
											$$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
											ui.params("rDel", relToChildId, "cId", cId));
								}
							}
							if(showInfoIcon)
									infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false, ui.params("rId", relToChildId, "cId", childId));
							
							Json autoGeneratedInfo = null;
							// agen is set only in the local branch and only for terminal children
							// outside link, read-only and meta-editing modes. Its "дата" successor
							// is expected to hold a Date.
							if(agen != null) {
								autoGeneratedInfo = 
									uij.jklass("iwe-concept-subheader", 
										uij.jtext("(" + $$.$$("created_automatically") + " " + DataConverter.date2strNoMillisec((Date) agen.getDirectSuccessorByMeta("дата").getValue()) + ")"));
							}																
							
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = uij.jsec( new Json[]{
									conceptSymbol, 	conceptSymbol == null ? null : uij.jspace(), 
									inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(), 
									originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(), 
									conceptInfo, conceptComment == null ? null : uij.jspace(), conceptComment,
									meta != null ? uij.jspace() : null, meta,
									spec != null ? uij.jspace() : null, spec,
									restr != null ? uij.jspace() : null, restr,
									curr == null && edit == null && saveBlob == null && delete == null &&	moveToTop == null && moveUp == null && moveDown == null && moveToBottom == null && infoIcon == null ? null : uij.jspace(),
									uij.jsec("iwe-concept-buttons", null, new Json[]{
											curr, edit, saveBlob,  delete,  moveToTop, moveUp, moveDown, moveToBottom, infoIcon}),
									autoGeneratedInfo										
									});
							boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
							if(!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || 
									hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
								if(needsMouseOver)
									result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
							}
							else {
								result[index] = isDoNotScroll() ? uij.jklass("iwe-last-concept", result[index]) : uij.janchor(uij.jklass("iwe-last-concept", result[index]));
								if(needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
									result[index] = enrichWithSearchScrollButtons(result[index]);
								}
							}
							
						}
						} catch(StorageException ex) {
							L.error("При отображении child возникла ошибка: ", ex);
							int index = i + (childGroupsShown ? 1 : 0);
							result[index] = uij.jsec("iwe-error", null,
								new Json[] {uij.jtext($$.$$("cannot_show_child_text"), $$.$$("cannot_show_child_hint") + ": " + ex.getMessage())});					
						}
				}
				// An empty listing becomes a single disabled placeholder. This cannot happen when
				// group links are shown, since the array then has at least 2 slots.
				if(result.length == 0) {
					result = new Json[1];
					result[0] = uij.jklass("iwe-concept-disabled", uij.jtext($$.$$("iwe_no_successors")));
				}
			} else {
				return null;
			}
			
		} catch(StorageException ex) {
			L.error("При отображении concept-children возникла ошибка: ", ex);
			result = new Json[1];
			result[0] = uij.jsec("iwe-error", null,
					new Json[] {uij.jtext($$.$$("cannot_show_children_text"), $$.$$("cannot_show_children_hint") + ": " + ex.getMessage())});			
		}
		return result;	
		
	}
	
}
