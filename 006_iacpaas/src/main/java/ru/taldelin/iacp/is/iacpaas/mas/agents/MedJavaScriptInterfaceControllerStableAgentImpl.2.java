package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;

public class MedJavaScriptInterfaceControllerStableAgentImpl extends MedHelper_ActStable {
	/**
	 * Rebuilt at the start of each export and filled by the export methods.
	 */
	private StringBuilder json;
	
	/**
	 * Handles the reply to a generation request: shows a dialog or interface, returns the
	 * generated subnetwork as zipped JSON, or confirms the end of the session.
	 */
	public void runProduction(GenerateSubnetworkReplyMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
		GenerateSubnetworkReplyIntMessage msg = new GenerateSubnetworkReplyIntMessage(message.getInforesource(), mas);
		IConcept headConcept = msg.getConcept();
		IConcept metaConcept = msg.getMetaConcept();
		Long metaRelId = msg.getMetaRelationId();
		// есть ли необходимые данные?
		if (headConcept == null || metaConcept == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "GenerateSubnetworkReplyMessage с неверными данными. Понятие, от которого выполняется порождение = \"" + headConcept
					+ "\"; метапонятие = \"" + metaConcept + "\". Ни одно из этих данных не может быть null.");
		// найдено ли метаотношение для порождения?
		} else if (metaRelId == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "GenerateSubnetworkReplyMessage с неверными данными. Не удаётся найти метаотношение для порождения, проверьте "
					+ "передаваемые параметры. (Понятие, от которого выполняется порождение = \"" + headConcept + "\"; метапонятие = \"" + metaConcept + "\").");
		// ненулевое метаотношение - обработка результата порождения
		} else if (metaRelId != 0) {
			IConceptInt genConcept = (IConceptInt) msg.getGeneratedConcept();
			IConceptInt iFace = (IConceptInt) msg.getInterface();
			IConceptGenerator generationHead = findInGeneration(headConcept, metaRelId);
			// корректно ли понятие, для которого выполняется порождение?
			if (generationHead == null) {
				throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
						+ "GenerateSubnetworkReplyMessage. По полученным из сообщения данным не удалось найти выполняемое порождение, проверьте "
						+ "передаваемые параметры. (Понятие, от которого выполняется порождение = \"" + headConcept + "\"; метапонятие = \""
						+ metaConcept + "\"; метаотношение: \"" + metaRelId + "\").");
			// должно быть получено ровно одно: порождённое понятие или интерфейс
			} else if (genConcept == null == (iFace == null)) {
				throw new MasException("От стороннего агента " + rc.getSender().getAgentInforesource() + " пришло сообщение по шаблону "
						+ "GenerateSubnetworkReplyMessage с неверными данными: порожденное понятие = \"" + genConcept + "\"; интерфейс = \"" + iFace
						+ "\". Должно быть получено ЛИБО порожденное понятие, ЛИБО интерфейс.");
			// сценарий - интерфейс
			} else if (genConcept == null) {
				// проверка - интерфейс или первичный запрос диалога?
				IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
				IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
				// первичный запрос диалога
				if ("aRdr".equals(elementMetaIr.getName())) {
					// Before the dialog is shown, the action "generate" and the ids of the head
					// concept, meta concept and meta relation are written into the interface's
					// "sats" attributes.
					IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
					sysAttrs.generateWithName("атрибут", "actionForExternalAgent")
						.generateWithValue("значение", "generate");
					sysAttrs.generateWithName("атрибут", "cId")
						.generateWithValue("числовое значение", ((IConceptInt) headConcept).getId());
					sysAttrs.generateWithName("атрибут", "mcId")
						.generateWithValue("числовое значение", ((IConceptInt) metaConcept).getId());
					sysAttrs.generateWithName("атрибут", "mrId")
						.generateWithValue("числовое значение", metaRelId);
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
				// другие диалоги
				} else if ("aDoB".equals(elementMetaIr.getName())) {
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
				// отображение в виде HTML
				} else {
					Object html = HtmlRender.render(iFace);
					// Only a String render result is returned; any other result creates no reply.
					if (html instanceof String) {
						rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult((String) html);
					}
				}
			// сценарий - обычное порождение
			} else {
				// Both traversal fields are reset because the export methods append into the
				// shared json builder and use visitedConcepts.
				visitedConcepts.clear();
				json = new StringBuilder();
				exportRelatedConcept(genConcept, genConcept.getIncomingRelationsFromSameInforesource()[0], (IInforesourceInt) getProcessedInforesource(), true);
				// Drops the last character of the exported object so potentialRels goes inside it;
				// the "]}" appended below closes the array and the object again.
				json.deleteCharAt(json.length() - 1);
				json.append(",\"potentialRels\": [");
				exportPotentialRelations((IConceptInt) headConcept);
				json.append("]}");
				rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(zip(json.toString()));
				// The generation entry is removed only after the reply has been built.
				removeFromGeneration(headConcept, metaRelId);
			}
		// успешное завершение сеанса
		} else {
			rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(asJson("ok", true));
		}
	}
	
	/**
	 * Handles the reply to editing: either shows the received interface or removes the editing
	 * entry and replies with ok.
	 */
	public void runProduction(ProcessSubnetworkReplyMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
		ProcessSubnetworkReplyIntMessage msg = new ProcessSubnetworkReplyIntMessage(message.getInforesource(), mas);
		IConcept concept = msg.getConcept();
		IConceptInt iFace = (IConceptInt) msg.getInterface();
		if (concept == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "ProcessSubnetworkReplyMessage с неверными данными. Не указано обрабатываемое понятие.");
		}
		IConceptGenerator editionHead = findFirstInEditing(concept);
		// An editing entry takes priority; the unfolded entry is used only when no editing entry
		// exists.
		IConceptGenerator editionOrUnfoldedHead = editionHead != null ? editionHead : findFirstInUnfolded(concept);
		if (editionOrUnfoldedHead == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "ProcessSubnetworkReplyMessage с неверными данными. Обрабатываемое понятие = \"" + concept + "\" не является редактируемым или развернутым.");
		}
		// если получен интерфейс - отображаем пользователю диалог (или интерфейс)
		if (iFace != null) {
			// проверка - интерфейс или первичный запрос диалога?
			IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
			IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
			// первичный запрос диалога
			if ("aRdr".equals(elementMetaIr.getName())) {
				IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
				sysAttrs.generateWithName("атрибут", "actionForExternalAgent")
					.generateWithValue("значение", "edit");
				sysAttrs.generateWithName("атрибут", "cId")
					.generateWithValue("числовое значение", ((IConceptInt) concept).getId());
				rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
			// другие диалоги
			} else if ("aDoB".equals(elementMetaIr.getName())) {
				rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
			// отображение в виде HTML
			} else {
				Object html = HtmlRender.render(iFace);
				if (html instanceof String) {
					rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult((String) html);
				}
			}
		// иначе - удаляем редактируемое понятие и отправляем json об успешном завершении
		} else {
			// Entries are deleted only when the concept was being edited. A concept that is only
			// unfolded is left in place.
			if (editionHead != null) {
				((IConceptInt) editionHead).delete();
				// For a terminal concept, its unfolded entry is deleted too.
				if (concept.isTerminal()) {
					((IConceptInt) findFirstInUnfolded(concept)).delete();
				}
			}
			rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(asJson("ok", true));
		}
	}
	
	/**
	 * Exports the whole inforesource from its root, with no incoming relation. isSimpleLoad
	 * selects the simple traversal, which ignores loadForExternalConcepts.
	 */
	private String exportToJson(IInforesourceInt exportedInforesource, boolean isSimpleLoad,
			boolean loadForExternalConcepts) throws PlatformException {
		visitedConcepts.clear();
		json = new StringBuilder();
		if (isSimpleLoad) {
			exportRelatedConceptSimple(exportedInforesource.getRoot(), null, exportedInforesource);
		} else {
			exportRelatedConcept(exportedInforesource.getRoot(), null, exportedInforesource, loadForExternalConcepts);
		}
		return json.toString();
	}
}
