package ru.taldelin.iacp.is.iacpaas.mas.agents;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {
	
	private Json getTextInputEditSubForm(String previousTextStr) throws PlatformException {
		return uij.jsec(
			uij.jblocks(
				uij.jtext("Содержание:"),
				uij.jklass("iwe-multiline-input",
					uij.jtextarea("text_input", previousTextStr, false))));
	}

	/**
	 * Builds the concept-creation form. The generation record keeps the user's earlier input.
	 * Comments, specifier, restrictors and text are read back only when that record holds an error
	 * message, so a failed attempt is shown again already filled in.
	 */
	Json generateConceptGenerateForm(IConceptInt concept, IRelationInt metaRelation) throws PlatformException {
		Json generateButton = uij.jbutton($$.$$("Создать"), "sgen");
		Json cancelButton = uij.jbutton($$.$$("Отменить"), "cgen");
		boolean isMetaEditing = isMetaEditing(metaRelation);
		Json resetButton = uij.jreset($$.$$(isMetaEditing ? "reset_button" : "clear_button"));
		Json buttons = uij.jsec(
			generateButton,
			resetButton,
			cancelButton);
		Json otherContent = null, conceptComment, additionalParams;
		additionalParams = getAdditionalParams(concept, metaRelation, null);
		IConcept generation = findInGeneration(concept, metaRelation.getId());
		// A linked source concept marks a dependent clone. Its name and value type then prefill
		// empty fields.
		IConcept originalConcept = ((IConceptInt) generation).getSingleLinkedSuccessorByMetaPath("исходное понятие");
		boolean isDependClone = (originalConcept != null);
		IConcept errorMessage = ((IConceptInt) generation).getDirectSuccessorByMeta("сообщение об ошибке");
		String errorMessageStr = "";
		if (errorMessage != null)
			errorMessageStr = (String)errorMessage.getValue();
		IConceptInt conceptType = ((IConceptInt) generation).getDirectSuccessor("тип порождаемого понятия");
		String conceptTypeStr = "";
		if (conceptType != null) {
			// The type concept must have at least one direct successor. On an empty array the [0]
			// access throws. The first successor's value is the type string compared later, such
			// as "tval".
			IConcept temp = conceptType.getDirectSuccessors()[0];
			conceptTypeStr = (String)temp.getValue();
		}
		String previousNameOrValue = "";
		IConcept previousConceptNameOrValue = ((IConceptInt) generation).getDirectSuccessorByMeta("имя или значение понятия");
		if (previousConceptNameOrValue!=null)
			previousNameOrValue = (String)previousConceptNameOrValue.getValue();
		else if (isDependClone)
			previousNameOrValue = getConceptNameOrValueWithSortBlob(originalConcept);
		String previousSortOrValueTypeStr = null;
		IConcept previousConceptSortOrValueType = ((IConceptInt) generation).getDirectSuccessorByMeta("сорт-тип");
		if(previousConceptSortOrValueType!=null)
			previousSortOrValueTypeStr = (String)previousConceptSortOrValueType.getValue();
		else if ((isDependClone) && "tval".equals(conceptTypeStr))
			if (ConceptType.TERMINAL_VALUE == originalConcept.getType())
				previousSortOrValueTypeStr = originalConcept.getValueType().toHumanString();
			else
				previousSortOrValueTypeStr = ValueType.STRING.toHumanString();
		String previousConceptCommentStr = "";
		String previousRelationSpecifierStr = null;
		String previousRelationCommentStr = "";
		String previousTextStr = "";
		boolean getPreviousRestrictors = false;
		boolean previousRefRestrictorValue = false, previousNewRestrictorValue = false, previousCloneRestrictorValue = false;
		Json errorMsg = null;
		// Without an error message, the restore flag stays false and every prefill keeps its
		// default.
		if (errorMessage!=null) {
			IConcept previousConceptComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий понятия");
			if (previousConceptComment!=null)
				previousConceptCommentStr = (String)previousConceptComment.getValue();
			IConcept previousRelationSpecifier = ((IConceptInt) generation).getDirectSuccessorByMeta("спецификатор");
			if (previousRelationSpecifier!=null)
				previousRelationSpecifierStr = (String)previousRelationSpecifier.getValue();
			IConcept previousRelationRefRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель ссылка");
			if (previousRelationRefRestrictor!=null)
				previousRefRestrictorValue = (Boolean)previousRelationRefRestrictor.getValue();
			IConcept previousRelationNewRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель новый");
			if (previousRelationNewRestrictor!=null)
				previousNewRestrictorValue = (Boolean)previousRelationNewRestrictor.getValue();
			IConcept previousRelationCloneRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель клон");
			if (previousRelationCloneRestrictor!=null)
				previousCloneRestrictorValue = (Boolean)previousRelationCloneRestrictor.getValue();
			// Set even when no restrictor concept was found. Missing restrictors then count as
			// false rather than "not restored".
			getPreviousRestrictors = true;
			IConcept previousRelationComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий отношения");
			if (previousRelationComment!=null)
				previousRelationCommentStr = (String)previousRelationComment.getValue();
			IConcept previousText = ((IConceptInt) generation).getDirectSuccessorByMeta("текст содержания понятия");
			if (previousText!=null)
				previousTextStr = (String)previousText.getValue();
			errorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessageStr));
		}
		conceptComment = uij.jsec(
			uij.jtext($$.$$("комментарий")),
			uij.jklass("iwe-multiline-input",
				uij.jtextarea("concept_comment", previousConceptCommentStr, false)));
		if (isMetaEditing) {
			otherContent = getGenerateContentForMetaEditing(conceptTypeStr, previousNameOrValue, previousSortOrValueTypeStr,
				concept, metaRelation, previousRelationSpecifierStr,
				conceptComment,
				uij.jsec(
					uij.jtext($$.$$("комментарий")),
					uij.jklass("iwe-multiline-input",
						uij.jtextarea("relation_comment", previousRelationCommentStr, false))),
				getPreviousRestrictors,
				previousRefRestrictorValue, previousNewRestrictorValue, previousCloneRestrictorValue,
				isDependClone);
			// The meta-editing content already embeds the concept comment. Clearing it here keeps
			// the form from showing it twice.
			conceptComment = null;
		} else {
			IConcept metaConcept = metaRelation.getEnd();
			String metaConceptName = "'" + getConceptNameOrValueTranslationOrShortBlob(metaConcept, metaRelation, 
				getConceptNameOrValueWithSortBlob(metaConcept)) + "'";
			// The title comes from the relation comment, or else from the meta concept comment. It
			// is translated only when non-empty, so "" can still be tested below.
			String generateFormTitle = metaRelation.getComment();
			if ("".equals(generateFormTitle)) {
				generateFormTitle = metaConcept.getComment();
				if (!"".equals(generateFormTitle))
					generateFormTitle = getTranslation(generateFormTitle);
			} else
				generateFormTitle = getTranslation(generateFormTitle);
			// An interface supplied by an external agent replaces the whole form. Only a close
			// button is left, and the agent handles the generate action.
			IConcept iFaceFromAgent = ((IConceptInt) generation).getDirectSuccessorByMeta("IfEl");
			if (iFaceFromAgent != null) {
				Json generateFormSubTitle = null;
				if (!"".equals(generateFormTitle))
					generateFormSubTitle = 
						uij.jklass("iwe-concept-comment",
							uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
				otherContent = uij.jblocks(
					uij.jsec("iwe-bold", null,
						uij.jtext($$.$$("concept_instance_creation_msg", metaConceptName))),
					generateFormSubTitle,
					uij.jsec("iwe-external-generate-border", null,
						uij.graphInterface(iFaceFromAgent),
						uij.jadditionalParams(
							ui.params("actionForExternalAgent","generate"))));
				conceptComment = null;
				buttons = uij.jbutton($$.$$("Закрыть"), "cgen");
			} else {
				// For copy or sequence relations, only a copy that must create a link gets a
				// header. In every other case the content stays null and the concept comment is
				// kept.
				if ((metaRelation.isCopySp()) || (metaRelation.isSeqSp())) {
					if ((metaRelation.isCopySp()) && (metaRelation.mustCreateLink())) {
						String headerString = "Создание отношения к понятию " + metaConceptName;
						otherContent = uij.jsec("iwe-bold", null,
							uij.jtext("".equals(generateFormTitle) ? headerString : generateFormTitle));
						conceptComment = null;
					}
				} else {
					// A lookup-table grammar takes precedence over the concept-type switch and is
					// edited as a text name.
					if (hasLookupTables && getLookupTableGrammar(metaConcept) != null) {
						additionalParams = getAdditionalParams(concept, metaRelation, "name");
						otherContent = getOtherContentForTextInput(generateFormTitle, previousNameOrValue, previousConceptCommentStr,
								previousTextStr, metaConceptName);
						conceptComment = null;	
					} else {
						switch (metaConcept.getType()) {
							case NONTERMINAL:
							case ROOT:
								additionalParams = getAdditionalParams(concept, metaRelation, "name");
								otherContent = getOtherContentForNonterminal(generateFormTitle, previousNameOrValue,
									concept, metaRelation, metaConcept, metaConceptName, isDependClone);
								break;
							case TERMINAL_SORT:
								additionalParams = getAdditionalParams(concept, metaRelation, "value");
								otherContent = getOtherContentForTerminalSort(generateFormTitle, previousNameOrValue,
									concept, metaRelation, metaConcept, metaConceptName, isDependClone);
								break;
							// Other meta types get empty content and keep the additional params
							// built with a null field at the top.
							default:
								otherContent = uij.jspace();
								break;
						}
					}
				}
			}
		}
		return uij.jklass("iwe-concept-generation-form",
			uij.jform("ConceptGenerationForm",
				additionalParams,
				otherContent,
				conceptComment,
				buttons,
				errorMsg));
	}
}
