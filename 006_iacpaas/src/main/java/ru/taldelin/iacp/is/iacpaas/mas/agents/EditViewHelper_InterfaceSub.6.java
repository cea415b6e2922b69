package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.Date;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {
	//    <-- шаблон добавления конкретного конструкта
	private Json getOtherContentForNonterminal(String generateFormTitle, String previousNameOrValue, IConceptInt parentConcept, 
			IRelationInt metaRelation, IConcept endMetaConcept, String endMetaConceptName, boolean isDependClone) throws PlatformException 
	{	
		// Builds the generate form for a nonterminal child: a required name field plus optional
		// buttons that open or cancel dependent-clone creation.
		Json generateFormSubTitle = null;
		// Only the empty string suppresses the note block. A null entry in the blocks list stands
		// for an absent note.
		if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        // The open button shows when the meta-relation is marked for cloned creation or the form
        // is already a dependent clone. The cancel button shows only when both isDependClone and
        // create-concept-when-generate hold. The name field's last flag is always the negation of
        // the one before it.
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(
                    uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                    uij.jklass("iwe-singleline-input",
                		    uij.jtextfield("concept_name", previousNameOrValue, true, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), !isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate())),
                    !metaRelation.isMarkedCreateClonedConceptWhenGenerate() && !isDependClone ? null :
                    	uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), 
                    			ui.params("cId", parentConcept.getId(), "mcId", ((IConceptInt)parentConcept.getGenerator().getMetaConcept()).getId(), "mrId", metaRelation.getId(), "emcI", ((IConceptInt)endMetaConcept).getId(), "mode", "depc")
                    	),
                    isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate() ? 
                    		uij.jiconButton("iwe-cancel-dep-clone", "ccln", $$.$$("cancel_dep_clone_hint"), 
                    				ui.params("cId", parentConcept.getId(), "mrId", metaRelation.getId(), "mode", "generate")
                    		) : null
                )
            )
        );
    }
	
	private Json getOtherContentForTerminalSort(String generateFormTitle, String previousNameOrValue, IConceptInt parentConcept, 
			IRelationInt metaRelation, IConcept endMetaConcept, String endMetaConceptName, boolean isDependClone) throws PlatformException 
	{			    	
		Json inputValueForm;
		// Only BLOB, BOOLEAN, DATE and INTEGER get their own widgets; every other value type falls
		// through to a single-line text field.
		switch (endMetaConcept.getValueType()) {
    	case BLOB:
    		// A null or empty previous value shows the "no file chosen" label. The upload posts
    		// the parent and meta-relation ids with action "lgen".
    		inputValueForm = uij.jupload("file", $$.$$("Загрузить"), (previousNameOrValue == null || "".equals(previousNameOrValue)) ? "Файл не выбран" : previousNameOrValue,
    						ui.params("act", "lgen", "cId", parentConcept.getId(), "mrId", metaRelation.getId()));
    		break;
    	case BOOLEAN:
        	inputValueForm = uij.jselect("concept_value", null, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), getOptionsWithBooleanValues(previousNameOrValue));
        	break;
    	case DATE:
    		// An empty previous value defaults to the current moment; otherwise the stored string
    		// is parsed back with DataConverter.str2date.
    		inputValueForm = uij.jdatetime("concept_value", 
        			(previousNameOrValue == null || "".equals(previousNameOrValue)) ? new Date() : DataConverter.str2date(previousNameOrValue), 
        					isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate());
			break;
        case INTEGER:
        	inputValueForm = uij.jintfield("concept_value", previousNameOrValue, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate());
        	break;
    	default:
        	inputValueForm = 
        		uij.jklass("iwe-singleline-input",
                	uij.jtextfield("concept_value", previousNameOrValue, true, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), !isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate()));
    	}
    	
    	Json generateFormSubTitle = null;
    	if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(
                    uij.jtext($$.$$("значение"), $$.$$("обязательно для заполнения")),
                    inputValueForm,
                    !metaRelation.isMarkedCreateClonedConceptWhenGenerate() && !isDependClone ? null :
                        uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), 
                        		ui.params("cId", parentConcept.getId(), "mcId", ((IConceptInt)parentConcept.getGenerator().getMetaConcept()).getId(), "mrId", metaRelation.getId(), "emcI", ((IConceptInt)endMetaConcept).getId(), "mode", "depc")
                        ),
                    isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate() ? 
                    		uij.jiconButton("iwe-cancel-dep-clone", "ccln", $$.$$("cancel_dep_clone_hint"), 
                    				ui.params("cId", parentConcept.getId(), "mrId", metaRelation.getId(), "mode", "generate")
                    		) : null
                )
            )
        );
    }
	
	/**
	 * The textual form has fixed editability: name, comment and content fields, with no
	 * dependent-clone buttons.
	 */
	private Json getOtherContentForTextInput(String generateFormTitle, String previousNameOrValue, 
			String previousConceptCommentStr, String previousTextStr, String endMetaConceptName) throws PlatformException
	{
		Json generateFormSubTitle = null;
    	if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_textual_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(new Json[]{
                    uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                    uij.jklass("iwe-singleline-input",
                		    uij.jtextfield("concept_name", previousNameOrValue, true, false))
                }),
                uij.jsec(new Json[]{
                   	uij.jtext($$.$$("комментарий")),
                   	uij.jklass("iwe-multiline-input",
                		    uij.jtextarea("concept_comment", previousConceptCommentStr, false))
                }),
                uij.jtext("Содержание:"),
                uij.jklass("iwe-multiline-input",
                		uij.jtextarea("text_input", previousTextStr, false))
            )
        );
	}
	
	/**
	 * mcId here is the begin concept of the meta-relation, not the meta-concept of the concept's
	 * generator.
	 */
	private Json getAdditionalParams(IConceptInt concept, IRelationInt metaRelation, String requiredFieldName) throws StorageException {
		return uij.jadditionalParams(ui.params("cId", concept.getId(), "mcId", ((IConceptInt)metaRelation.getBegin()).getId(), "mrId", metaRelation.getId(), "required_field", requiredFieldName));
	}
	
	/**
	 * Проверяет, можно ли сохранить связь к концепту (в том числе к концепту из буфера).
	 */
	boolean canSaveLinkToConcept(IRelationInt relation, IRelationInt metaRelation, String linkMode, UiParamsMessage msg) throws StorageException {
		// Without a message, the cntx, frml and trns modes are always refused; other modes go on
		// to the checks.
		if (msg == null && ("cntx".equals(linkMode) || "frml".equals(linkMode) || "trns".equals(linkMode))) {
			return false;	// если не перетаскивание, то разрешено только обычное создание, а также copy_sp
		}
		final IConcept end = relation.getEnd();
		// проверяем, не было ли последней операцией перетаскивание концепта из буфера
		final boolean hasRelationFromBuffer = metaRelation.getBegin().is(bufferMetaConcept);
		final IConcept metaEnd;	// метаконцепт исходящей связи
		if (!hasRelationFromBuffer) {
			metaEnd = metaRelation.getEnd();
		} else {
			final IConceptInt bufferElement = getFromBuffer(end);
			if (bufferElement != null) {
				metaEnd = bufferElement.getGenerator().getMetaConcept();
			} else {
				metaEnd = null;
			}
		}
		IRelation metaRelationForLink = null;
		final IConceptInt childMetaconceptForLink;
		if (msg != null) {
			// A missing parameter defaults to "0", so an absent emcI refuses the link. An absent
			// mrId just matches no incoming relation.
			long metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
			long endMetaCId = Long.parseLong(msg.getParam("emcI", "0"));
			if (endMetaCId == 0) return false;
			childMetaconceptForLink = IacpaasToolboxImpl.get().storage().getConcept(endMetaCId);
			// пробегаемся по возможным входящим связям:
			for (final IRelation rel : childMetaconceptForLink.getIncomingRelations()) {
				// The first incoming relation with that id wins. If none matches,
				// metaRelationForLink stays null and the copy_sp check below is skipped.
				if (rel.is(metaRelId)) {
					metaRelationForLink = rel;
					break;
				}
			}
		} else {
			childMetaconceptForLink = getChildMetaConceptForLink();
			metaRelationForLink = getMetaRelationForLink();
		}
		// проверка ограничений
		boolean allowedByMetaConcept = childMetaconceptForLink.is(metaEnd);
		boolean isMetaEditing = isMetaEditing(metaRelationForLink);
		boolean allowedInMetaEditing = true;
		// In meta-editing, sbnc mode accepts only a meta-information end.
		if (isMetaEditing && "sbnc".equals(linkMode)) {	// в режиме редактирования метазаписи суб является только метаинфа
			allowedInMetaEditing = end.isMetaInformation();
		}
		// For copy_sp the meta-concept match alone is not enough; the end's name or value must
		// also equal the meta-end's.
		if ((metaRelationForLink != null) && metaRelationForLink.isCopySp()) {
			allowedByMetaConcept = allowedByMetaConcept
					&& DataConverter.getConceptNameOrStringedValue(end).equals(DataConverter.getConceptNameOrStringedValue(metaEnd));	// но значения должны совпадать
		}
		// Any one of four grounds admits the link: meta-editing permission, meta-concept match,
		// the iruo root, or both ends being roots that match the meta-inforesource root (the
		// message-template structure checks one level higher). Service meta-ends are always
		// rejected, and depc mode also needs the dependent-clone icon.
		return ((
			((isMetaEditing && allowedInMetaEditing) // в рамках редактирования сущностей
			|| allowedByMetaConcept)
			|| (childMetaconceptForLink.is(iruoRootId))
			|| (areBothMetaConceptsRoots(childMetaconceptForLink, end)
					&& 
					(childMetaconceptForLink.is(((IInforesourceInt)end.getInforesource().getMetaInforesource()).getRoot()) || 
						("Структура шаблона сообщения".equals(childMetaconceptForLink.getName()) && childMetaconceptForLink.is(((IInforesourceInt)end.getInforesource().getMetaInforesource().getMetaInforesource()).getRoot()))
					)
			)
			)									
			&& !metaEnd.is(partitionMetaConcept) // разделение вообще не используется как метаконцепт для связей
			&& !metaEnd.is(myFundMetaConcept) // объединение Контекст и рабочий фонд -- тоже
			&& !metaEnd.is(folderMetaConcept) // облака тоже
			&& !metaEnd.is(bufferMetaConcept)
			&& (!"depc".equals(linkMode) || showDependCloneIcon(end))
		);
	}
	
	boolean canSaveDepClone(IRelationInt relation, IRelationInt metaRelation, String linkMode, UiParamsMessage msg) throws StorageException {
		// The result can be true only in depc mode. This early exit just covers the no-message
		// case before the ids are parsed.
		if (msg == null && !"depc".equals(linkMode)) {
			return false;
		}
		final IConcept end = relation.getEnd();
		// проверяем, не было ли последней операцией перетаскивание концепта из буфера
		final boolean hasRelationFromBuffer = metaRelation.getBegin().is(bufferMetaConcept);
		final IConcept metaEnd;	// метаконцепт исходящей связи
		if (!hasRelationFromBuffer) {
			metaEnd = metaRelation.getEnd();
		} else {
			final IConceptInt bufferElement = getFromBuffer(end);
			if (bufferElement != null) {
				metaEnd = bufferElement.getGenerator().getMetaConcept();
			} else {
				metaEnd = null;
			}
		}
		IRelation metaRelationForLink = null;
		final IConceptInt childMetaconceptForLink;
		if (msg != null) {
			long metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
			long endMetaCId = Long.parseLong(msg.getParam("emcI", "0"));
			if (endMetaCId == 0) return false;
			childMetaconceptForLink = IacpaasToolboxImpl.get().storage().getConcept(endMetaCId);
			// пробегаемся по возможным входящим связям:
			for (final IRelation rel : childMetaconceptForLink.getIncomingRelations()) {
				if (rel.is(metaRelId)) {
					metaRelationForLink = rel;
					break;
				}
			}
		} else {
			childMetaconceptForLink = getChildMetaConceptForLink();
			metaRelationForLink = getMetaRelationForLink();
		}
		// проверка ограничений
		boolean allowedByValueType = true;
		boolean isMetaEditing = isMetaEditing(metaRelationForLink);
		// Value-type compatibility is checked only outside meta-editing and only for a
		// terminal-sort child. A terminal-value end is tested by its value, any other end by its
		// name.
		if (!isMetaEditing && ConceptType.TERMINAL_SORT == childMetaconceptForLink.getType()) {
			Object nameOrValue = (ConceptType.TERMINAL_VALUE == end.getType()) ? end.getValue() : end.getName();
			allowedByValueType =  childMetaconceptForLink.getValueType().compatible(nameOrValue);
		}
		return ("depc".equals(linkMode) 
				&& allowedByValueType
				&& !metaEnd.is(partitionMetaConcept) // разделение вообще не используется как метаконцепт для связей
				&& !metaEnd.is(myFundMetaConcept) // объединение Контекст и рабочий фонд -- тоже
				&& !metaEnd.is(folderMetaConcept) // облака тоже
				&& !metaEnd.is(bufferMetaConcept)
				&& showDependCloneIcon(end)); 
	}
	
		
	/**
	 * SP = set and property
	 */
	boolean isAllowedBySetSp(IConcept endConcept, IConceptInt parentConceptForLink, IRelationInt metaRelationForLink) throws StorageException {	
		// When the parent is the concept being edited, its siblings are reached through the first
		// incoming relation from the same inforesource. At least one such relation must exist.
		final IConceptInt editedConcept = getEditingConceptInPrevState();
		if ((editedConcept != null) && editedConcept.is(parentConceptForLink)) {	// родитель связи -- редактируемый концепт
			final IConceptInt beginConcept = (IConceptInt)parentConceptForLink.getIncomingRelationsFromSameInforesource()[0].getBegin();
			for (final IRelationInt outcomingRelation : beginConcept.getOutcomingRelations()) {
				final IConcept rEnd = outcomingRelation.getEnd();
				// Only siblings generated by the same meta-relation take part in the uniqueness
				// check.
				if (metaRelationForLink.is(outcomingRelation.getMetaRelation())) {
					if (!rEnd.is(editedConcept)) {
						// быстрая проверка имени СП в данном контексте:
						if (DataConverter.getConceptNameOrStringedValue(endConcept)
							.equals(DataConverter.getConceptNameOrStringedValue(rEnd))) {	// есть совпадение по имени или значению
							return false;
						}
					} else { // для редактируемого концепта сравниваем его исходный концепт
						final IConcept originalC;
						if (((originalC = rEnd.getOriginalConcept()) != null) && originalC.is(endConcept)) {	
							return false;
						}
					}
				}
			}
			return true;
		} else {
			// Otherwise the parent's own children under this meta-relation are compared by name or
			// value.
			return canGenerateWithNameOrValueBySetSp(endConcept, parentConceptForLink, metaRelationForLink);
		}
	}
	
	boolean canGenerateWithNameOrValueBySetSp(IConcept endConcept, IConceptInt parentConceptForLink, IRelationInt metaRelationForLink) throws StorageException {
		// Returns false at the first child under the same meta-relation whose name-or-value string
		// equals the end concept's. A parent with no children always allows generation.
		for (final IRelationInt outcomingRelation : parentConceptForLink.getOutcomingRelations()) {
			if (metaRelationForLink.is(outcomingRelation.getMetaRelation())
					&& DataConverter.getConceptNameOrStringedValue(endConcept)
							.equals(DataConverter.getConceptNameOrStringedValue(outcomingRelation.getEnd()))) {	// есть совпадение по имени или значению
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Проверяет, нет ли у родителя связи потомка с тем же именем или значением, что и у концепта endConcept.
	 */
	boolean isAllowedByAltInMeta(IConcept endConcept, IConceptInt parentConceptForLink) throws StorageException {
		// Works like isAllowedBySetSp, except that siblings under every meta-relation count, not
		// only one.
		final IConceptInt editedConcept = getEditingConceptInPrevState();
		if ((editedConcept != null) && editedConcept.is(parentConceptForLink)) {	// родитель связи -- редактируемый концепт
			final IConceptInt beginConcept = (IConceptInt)parentConceptForLink.getIncomingRelationsFromSameInforesource()[0].getBegin();
			for (final IRelationInt outcomingRelation : beginConcept.getOutcomingRelations()) {
				final IConcept rEnd = outcomingRelation.getEnd();
				if (!rEnd.is(editedConcept)) {
					// быстрая проверка имени СП в данном контексте:
					if (DataConverter.getConceptNameOrStringedValue(endConcept)
						.equals(DataConverter.getConceptNameOrStringedValue(rEnd))) {	// есть совпадение по имени или значению
						return false;
					}
				} else { // для редактируемого концепта сравниваем его исходный концепт
					final IConcept originalC;
					if (((originalC = rEnd.getOriginalConcept()) != null) && originalC.is(endConcept)) {	
						return false;
					}
				}
			}
			return true;
		} else {
			// Outside editing, the duplicate test covers all direct successors, whatever their
			// meta-relation.
			return !parentConceptForLink.hasDirectSuccessorWithNameOrValue(endConcept);		// <-- отличие от canGenerateWithNameOrValueBySetSp
		}
	}
}
