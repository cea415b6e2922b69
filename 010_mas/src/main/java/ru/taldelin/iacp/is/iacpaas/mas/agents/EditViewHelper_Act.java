package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.aist.MethodResult;
import ru.taldelin.iacp.is.iacpaas.mas.aist.StorkException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Editing steps of the editor agent: saving a concept with its incoming relation, generating
 * concepts and relations in meta or target information, auto generation, and calls to external
 * agents.
 */
abstract class EditViewHelper_Act extends EditViewHelper_InterfaceMain {

	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_Act.class);

	EditViewHelper_Act(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}
	
	/**
	 * Сохранение изменений понятия и входящего в него отношения.
	 * 
	 * @param msg
	 *            текущее сообщение
	 */
	void saveConceptAndRelation(UiParamsIntMessage msg) throws StorageException, MasException, StorkException {
		// The concept comes from the message object for IweProcessMessage or from "cId" otherwise.
		// A missing "cId" becomes 0, and a non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		IConceptInt concept = null;
		if (msg instanceof IweProcessMessage)
			concept = ((IweProcessMessage) msg).getParamConcept();
		else
			concept = getConcept(Long.parseLong(msg.getParam("cId", "0")));

		String requiredField = msg.getParam("required_field", "");
		// A non-null originalConcept means the name or value is taken from a cloned concept. Every
		// required-field check below is waived in that case.
		IConceptInt originalConcept = null;
		if (msg instanceof IweProcessMessage) {
			// For IweProcessMessage the original is read from this concept's editing record under
			// "исходное понятие". Without such a record it stays null.
			IConceptInt editing = (IConceptInt) findFirstInEditing(concept);
			if (editing != null)
				originalConcept = editing.getSingleLinkedSuccessorByMetaPath("исходное понятие");
		} else {
			originalConcept = getConcept(Long.parseLong(msg.getParam("original_concept_id", "0")));
		}
		// проверка данных, нужных для сохранения изменений для
		// нетерминального или терминального понятия
		String conceptName = DataConverter.trim(msg.getParam("concept_name", ""));
		// The name is mandatory only when the client marks it as required and no cloned concept
		// supplies it.
		if ("name".equals(requiredField) && "".equals(conceptName) && originalConcept == null)
			throw new IllegalArgumentException("Не заполнено обязательное поле 'имя'!");
		// если тип понятия - терминальное значение и у него задано значение

		if ("value".equals(requiredField))
			if (concept.getType() == ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB) {
				// For a BLOB terminal value the payload is kept in the editing record, not in the
				// message. It is copied into "concept_value" only when no original concept is
				// chosen. This branch dereferences the editing record directly, so such a record
				// must exist for the concept.
				if (((IConceptInt) findFirstInEditing(concept))
						.getSingleLinkedSuccessorByMetaPath("исходное понятие") == null) {
					// Every editing record that refers to this concept is visited. If several
					// match, the value of the last one is kept in "concept_value".
					for (IConceptInt edition : getCurrentState()
							.getDirectSuccessor("редактируемые понятия")
							.getDirectSuccessorsByMeta("редактирование")) {
						if (edition.getDirectSuccessorByMeta("Язык ИРУО").is(concept)) {
							IConcept binaryValue = edition
									.getDirectSuccessorByMeta("бинарное значение");
							if (binaryValue == null)
								throw new IllegalArgumentException("Не задано бинарное значение!");
							// The stored binary value is passed on in its string form, so later
							// code treats it like a typed-in value.
							msg.addParam("concept_value", binaryValue.getValue().toString());
						}
					}
				} else {
					if ("".equals(DataConverter.trim(msg.getParam("concept_value", "")))
							&& originalConcept == null)
						throw new IllegalArgumentException("Не заполнено обязательное поле 'значение'!");
				}
			} else {
				if ("".equals(DataConverter.trim(msg.getParam("concept_value", "")))
						&& originalConcept == null)
					throw new IllegalArgumentException("Не заполнено обязательное поле 'значение'!");
			}

		// получение редактора понятия
		IConceptEditorInt cEd = concept.getEditor();

		String conceptSort = DataConverter.trim(msg.getParam("concept_sort", ""));
		// The running user is recorded with every modification below through setModificationInfo.
		IConcept user = ((IRunningServiceInt) runningService).getUser();
		switch (concept.getType()) {
		case TERMINAL_SORT:
			// An empty "concept_sort" leaves the value type as it is.
			if (!"".equals(conceptSort)) {
				// установка нового значения сорта для терминального сорта
				ValueType newValueType = ValueType.getValueTypeByString(conceptSort);
				// Only a real change is written, so resubmitting the same sort adds no
				// SET_VALUE_TYPE record.
				if (newValueType != concept.getValueType()) {
					concept.getMetaEditor().setValueType(newValueType);
					cEd.setModificationInfo(user, ModificationType.SET_VALUE_TYPE);
				}
			}
		// A terminal sort falls through from the case above into this one, so its name or cloned
		// name is handled by the same code as a nonterminal after the value type step.
		case NONTERMINAL:
			// если необходимо использование названия клонированного понятия
			if ("".equals(conceptName) && originalConcept == null)
				break;
			// если установлено собственное название
			if (originalConcept == null) {
				// The name is rewritten when it differs or when the concept currently takes its
				// name from a clone. Submitting the same text therefore still detaches the concept
				// from its clone.
				if (!(conceptName.equals(concept.getName())) || concept.getOriginalConcept() != null) {
					cEd.setName(conceptName);
					cEd.setModificationInfo(user, ModificationType.SET_NAME);
				}
			}
			// иначе берется название клонированного понятия
			else {
				IConcept prevOriginal = concept.getOriginalConcept();
				// Re-cloning happens when a different original is chosen or when the concept had
				// none before. Choosing the same original again records nothing.
				if (!originalConcept.is(prevOriginal) || prevOriginal == null) {
					cEd.setClonedName(originalConcept);
					cEd.setModificationInfo(user, ModificationType.SET_CLONED_NAME);
				}
			}
			break;
		// TERMINAL_VALUE skips name handling. Its value is handled after the incoming relation
		// lookup.
		default: // при TERMINAL_VALUE выполнение пройдет дальше
			break;
		}

		long relationId;
		if (msg instanceof IweProcessMessage)
			relationId = ((IweProcessMessage) msg).getParamRelationId();
		else
			relationId = Long.parseLong(msg.getParam("rId", "0"));

		IRelationInt inRelation = null;
		IRelationInt[] inRelations = concept.getIncomingRelations();
		if (inRelations.length > 0) {
			// The incoming relation is resolved only when this is not the concept and relation
			// pair shown as current. Otherwise inRelation stays null, and both the relation update
			// and the text parsing below are skipped.
			if (!concept.is(getCurrentConcept()) || relationId != getInRelationToCurrentConcept()) {
				// The first incoming relation is used when none matches relationId, for example
				// when "rId" is absent and the id is 0.
				inRelation = inRelations[0];
				for (IRelationInt rel : inRelations)
					if (rel.is(relationId))
						inRelation = rel;
			}
		}

		String conceptValue = DataConverter.trim(msg.getParam("concept_value", ""));
		if (concept.getType() == ConceptType.TERMINAL_VALUE) {
			ValueType valueType = concept.getValueType();
			// An empty value with no original leaves the value untouched. A BLOB is the exception:
			// even an empty string is converted and written.
			if ("".equals(conceptValue) && originalConcept == null && ValueType.BLOB != valueType)
				;
			else {
				// если установлено собственное значение
				if (originalConcept == null) {
					// The value is written on every save that reaches here, unlike name and
					// comment, which are compared with the current state first.
					cEd.setValue(stringedValueToObject(conceptValue, valueType, true));
					cEd.setModificationInfo(user, ModificationType.SET_VALUE);
				}
				// иначе берется значение клонированного понятия
				else {
					cEd.setClonedValue(originalConcept);
					cEd.setModificationInfo(user, ModificationType.SET_CLONED_VALUE);
				}
			}
		}
		// комментарий к понятию
		String newComment = DataConverter.trim(msg.getParam("concept_comment", ""));
		// An empty comment replaces an existing one. An equal comment records nothing.
		if (!newComment.equals(concept.getComment())) {
			cEd.setComment(newComment);
			cEd.setModificationInfo(user, ModificationType.SET_COMMENT);
		}

		boolean isMetaEditing = inRelation != null ? isMetaEditing(inRelation.getMetaRelation()) : isMetaEditing(null);
		// если редактируется метаинформация, то изменяется и входящее
		// отношение
		if (inRelation != null && isMetaEditing) {
			// получение редактора входящего отношения
			IRelationEditor rEd = inRelation.getEditorUnsafe();

			// установка спецификатора отношения
			String relSpStr = msg.getParam("relation_specifier");
			RelationSpecifierType relSp = strToSp(relSpStr);
			if (relSp != inRelation.getEndSp()) {
				rEd.setSpecifier(relSp);
				rEd.setModificationInfo(user, ModificationType.SET_SPECIFIER);
			}
			// установка ограничивателя отношения
			String linkOnlyRestr = null;
			// For a concept outside meta information, creating a link is always allowed and the
			// LINK_ONLY parameter is never read, so linkOnlyRestr stays null. Only inside meta
			// information does the checkbox value decide, and then linkOnlyRestr holds that raw
			// value. newOnlyRestr and cloneOnlyRestr below hold the parameter names, not their
			// values.
			boolean canCreateLink = !concept.isMetaInformation() || ("on".equals(
					linkOnlyRestr = msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
			String newOnlyRestr;
			boolean canCreateConcept = ("on"
					.equals(msg.getParam(newOnlyRestr = RelationRestrictorType.NEW_ONLY.toString())));
			String cloneOnlyRestr;
			boolean canCreateClonedConcept = ("on"
					.equals(msg.getParam(cloneOnlyRestr = RelationRestrictorType.CLONE_ONLY.toString())));
			// Only the exact value "on" counts as a checked restrictor box.
			RelationRestrictorType relRestrictor = getRestrictorType(canCreateLink, canCreateConcept,
					canCreateClonedConcept);
			if (relRestrictor != inRelation.getRestrictorType()) {
				rEd.setRestrictor(relRestrictor);
				rEd.setModificationInfo(user, ModificationType.SET_RESTRICTOR);
			}
			// комментарий к отношению
			String newRelComment = DataConverter.trim(msg.getParam("relation_comment", ""));
			if (!newRelComment.equals(inRelation.getComment())) {
				rEd.setComment(newRelComment);
				rEd.setModificationInfo(user, ModificationType.SET_COMMENT);
			}
			// набор клонированы понятий, в котором нашли искомое клонированное
			// понятие
			if (originalConcept != null && msg instanceof IweProcessMessage)
				putToBuffer(originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
		}
		// поле текстового ввода под текстовый граф, если он определен
		String text = msg.getParam("text_input");
		// если в целевой информации задан текст, то он разбирается
		if (inRelation != null && !isMetaEditing && text != null) {
			// An absent field (null) skips parsing, while a present but blank one is rejected.
			text = DataConverter.trim(text);
			if ("".equals(text))
				throw new IllegalArgumentException("Пустой текст не допустим в поле 'Содержание'!");

			// The text is parsed with the grammar found for the relation's end meta concept, under
			// the relation's begin and into this existing concept. A parser error is rethrown as
			// StorkException with its description.
			IConcept metaConcept = inRelation.getMetaRelationEnd();
			IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
			// вызов процедуры парсинга
			MethodResult mr = parseText(grammarConcept, metaConcept, inRelation.getBegin(), conceptName, text, concept);
			// если обнаружена ошибка - выбросить исключение
			if (mr.isError())
				throw new StorkException(mr.getDescription());
		}
	}

	/**
	 * Генерация понятия и входящей связи.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 * @throws MasException
	 *             при ошибках, связанных с виртуальным обществом агентов
	 * @throws StorkException
	 * @see IweProcessMessage
	 */
	EditViewHelper_Stem.ConceptRelation generateRelationAndConcept(UiParamsIntMessage msg) throws StorageException, MasException, StorkException {
		// получение метаотношения, для которого осуществляется генерация
		long metaRelationId;
		if (msg instanceof IweProcessMessage)
			metaRelationId = ((IweProcessMessage) msg).getParamMetaRelationId();
		else
			metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));
		// An id of 0 means no meta relation was chosen. An id unknown to the cache also returns
		// null without an error.
		if (metaRelationId == 0 || !CacheObject.exists(metaRelationId)) // метаотношение
																	// не выбрано
			return null;
		IConceptInt concept;
		if (msg instanceof IweProcessMessage)
			concept = ((IweProcessMessage) msg).getParamConcept();
		else
			concept = getConcept(Long.parseLong(msg.getParam("cId", "0")));
		if (concept == null)
			return null;
		// генератор родительского понятия
		IConceptGenerator parentConcept = concept.getGenerator();

		// поиск метаотношения среди потенциальных для данного понятия
		IRelation metaRelation = null;
		// The chosen meta relation must be one of the parent's potential meta relations. A request
		// for a slot that is no longer available is logged and answered with null instead of an
		// error.
		for (IRelation mRel : parentConcept.getPotentialMetaRelations())
			if (mRel.is(metaRelationId)) {
				metaRelation = mRel;
				break;
			}
		if (metaRelation == null) {
			L.error("НЕ НАЙДЕНО МЕТАОТНОШЕНИЕ ДЛЯ СОЗДАНИЯ ПОНЯТИЯ (дабл клик?) под понятием '" + parentConcept + "'");
			return null;
		}
		IConcept endMetaConcept = metaRelation.getEnd();
		boolean isMetaEditing = isMetaEditing(metaRelation);
		// In target information, a BLOB terminal sort gets its payload from the generation record.
		// The payload is put into "concept_value" before generation unless that record names an
		// original concept. Without a generation record nothing is injected.
		if (!isMetaEditing && endMetaConcept.getType() == ConceptType.TERMINAL_SORT
				&& endMetaConcept.getValueType() == ValueType.BLOB) {
			IConceptInt generation = (IConceptInt) findInGeneration(parentConcept, metaRelationId);
			if (generation != null) {
				IConceptInt originalConcept = generation.getSingleLinkedSuccessorByMetaPath("исходное понятие");
				if (originalConcept == null) {
					IConcept binaryValue = generation.getDirectSuccessorByMeta("бинарное значение");
					if (binaryValue == null)
						throw new IllegalArgumentException("Не задано бинарное значение!");
					msg.addParam("concept_value", binaryValue.getValue().toString());
				}
			}
		}
		// если связь в мета-информации, то
		if (isMetaEditing) {
			// When meta editing is on, the parent's generator must be a meta generator, or this
			// cast throws ClassCastException.
			IConceptMetaGenerator metaParentConcept = (IConceptMetaGenerator) parentConcept;
			return generateInMetaInfo(msg, metaParentConcept, endMetaConcept);
		}
		// иначе
		else
			return generateInTargetInfo(msg, parentConcept, metaRelation);
	}

	/**
	 * Генерация понятия и входящей связи в мета-информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param endMetaConcept
	 *            конечное метапонятие генерируемой связи
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 */
	private EditViewHelper_Stem.ConceptRelation generateInMetaInfo(UiParamsMessage msg, IConceptMetaGenerator parentConcept, IConcept endMetaConcept)
			throws StorageException {
		// если используется понятие с ссылкой, то вызвать подходящий метод
		String linkedConcept = msg.getParam("lnkC", "").trim();
		// A non-empty "lnkC", the id of an existing concept, takes precedence over every other way
		// of generating.
		if (!"".equals(linkedConcept)) {
			EditViewHelper_Stem.ConceptRelation cr = generateLinkOrSubnetWorkInMetaInfo(msg, parentConcept, endMetaConcept, linkedConcept);
			// Creator and modifier are set on all concepts of the new sub network, but only when
			// something was produced.
			if (cr != null)
				addCreatorAndModifier(collectSubNetworkConcepts(cr.concept));
			return cr;
		} // иначе

		// если используется клонированное понятие, то получение его

		IConceptInt generation = (IConceptInt) findInGeneration(parentConcept,
				msg instanceof IweProcessMessage ? ((IweProcessMessage) msg).getParamMetaRelationId()
						: Long.parseLong(msg.getParam("mrId", "0")));
		// The original concept is looked up in the generation record for the same meta relation
		// id.
		IConcept originalConcept = null;
		if (generation != null)
			// получение исходного понятия из записи о генерации
			originalConcept = generation.getSingleLinkedSuccessorByMetaPath("исходное понятие");
		// выбор по типу генерируемого понятия
		switch (msg.getParam("cTyp")) {
		case "nont":
			return generateNonterminalInMetaInfo(msg, parentConcept, endMetaConcept, originalConcept);
		// если генерируется терминальный сорт
		case "tsrt":
			return generateTerminalSortInMetaInfo(msg, parentConcept, endMetaConcept, originalConcept);
		case "tval":
			return generateTerminalValueInMetaInfo(msg, parentConcept, endMetaConcept, originalConcept);
		}
		return null;
	}

	/**
	 * Генерация понятие и входящей связи для случая, когда клиентом используется готовое
	 * понятие в мета-информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param endMetaConcept
	 *            конечное метапонятие генерируемой связи
	 * @param linkedConcept
	 *            имеющее ID готовое понятие
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 */
	private EditViewHelper_Stem.ConceptRelation generateLinkOrSubnetWorkInMetaInfo(UiParamsMessage msg, IConceptMetaGenerator parentConcept,
			IConcept endMetaConcept, String linkedConcept) throws StorageException {
		// получение связываемого понятия
		IConceptInt linkedC = IacpaasToolboxImpl.get().storage()
				.getConcept(Long.parseLong(linkedConcept));
		// комментарий к отношению
		String relationComment = msg.getParam("relation_comment", "").trim();
		// спецификатор отношения
		String relSpStr = msg.getParam("relation_specifier");
		RelationSpecifierType relSp = strToSp(relSpStr);

		// ограничиватель, только связь
		boolean canCreateLink = ("on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
		// ограничиватель, только новое понятие
		boolean canCreateConcept = ("on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
		// ограничиватель, только клонированное понятие
		boolean canCreateClonedConcept = ("on"
				.equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
		RelationRestrictorType relRestrictor = getRestrictorType(canCreateLink, canCreateConcept, canCreateClonedConcept);

		// режим связывания
		String mode = msg instanceof IweProcessMessage
				? (String)
				getCurrentState()
						.getDirectSuccessor("ссылка")
						.getDirectSuccessor("режим")
						.getDirectSuccessors()[0].getValue()
				: msg.getParam("link_mode");
		// The full sub network copy is chosen only by "full". An absent "csmd" means the short
		// copy.
		String cloneSubnetworkMode = msg.getParam("csmd", "short");
		IRelation linkedRelation = null;
		IConceptInt clonedSubNetworkRoot = null;
		IConceptInt generatedConcept = null;

		// List-element generator calls are used when the end meta concept is the list element
		// concept, and alt-element calls otherwise. The two branches mirror each other. The mode
		// comes from the current state's "ссылка"/"режим" entry for IweProcessMessage, and from
		// "link_mode" otherwise.
		if (endMetaConcept.is(listElementConceptId)) {
			// A concept from target information is linked for copy unless the mode is "sbnc" or
			// "depc". Of the specifier, only whether it is COPY_MM matters here.
			if (!linkedC.isMetaInformation() && !ParamChecker.equalsToSome(mode, new String[]{"sbnc", "depc"})) {
				linkedRelation = parentConcept.generateListElementLinkForCopy(linkedC, relationComment,
						RelationSpecifierType.COPY_MM == relSp);
			}
			// иначе, если связь метаинформации
			else {
				// In meta information, "link" links the concept, "sbnc" clones its sub network and
				// "depc" makes a dependent clone by concept type. Any other mode leaves all three
				// results null, and the method returns null.
				if ("link".equals(mode))
					linkedRelation = parentConcept.generateListElementLink(linkedC, relationComment, relSp,
							relRestrictor);
				else if ("sbnc".equals(mode))
					if ("full".equals(cloneSubnetworkMode))
						clonedSubNetworkRoot = (IConceptInt) parentConcept.generateListElementClonedSubnetwork(linkedC,
								relationComment, relSp, relRestrictor, true);
					else
						clonedSubNetworkRoot = (IConceptInt) parentConcept.generateListElementClonedSubnetwork(linkedC,
								relationComment, relSp, relRestrictor, false);
				else if ("depc".equals(mode))
					switch (linkedC.getType()) {
					case TERMINAL_SORT:
						if (RelationSpecifierType.isListSp(relSp))
							generatedConcept = (IConceptInt) parentConcept
									.generateListElementTerminalSortWithListSpWithClonedName(linkedC, "", relationComment,
											linkedC.getValueType(), relRestrictor,
											relSp == RelationSpecifierType.NOT_EMPTY_LIST_MM);
						else if (RelationSpecifierType.isSetSp(relSp))
							generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSetSpWithClonedName(
									linkedC, "", relationComment, linkedC.getValueType(), relRestrictor,
									relSp == RelationSpecifierType.NOT_EMPTY_SET_MM);
						else if (RelationSpecifierType.isSeqSp(relSp)) {
							// A sequence specifier allows a dependent clone only of an INTEGER
							// sort with a NEW_ONLY restrictor. For example, INTEGER with LINK_ONLY
							// throws before anything is generated.
							if (!(ValueType.INTEGER == linkedC.getValueType()
									&& RelationRestrictorType.NEW_ONLY == relRestrictor))
								throw new StorageGenerateException(
										"Невозможно выполнить порождение зависимым клонированием понятия '" + linkedC
												+ "' от понятия '" + parentConcept + "'. При использовании спецификатора отношения '"
												+ relSp.toHumanString() + "' допустим только сорт '" + ValueType.INTEGER.toHumanString()
												+ "' для понятия и ограничитель '" + RelationRestrictorType.NEW_ONLY.toHumanString()
										+ "' для отношения");
							generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSeqSpWithClonedName(
									linkedC, "", relationComment, relSp == RelationSpecifierType.NOT_EMPTY_SEQ_MM);
						} else
							generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithOneSpWithClonedName(
									linkedC, "", relationComment, linkedC.getValueType(), relRestrictor, relSp == RelationSpecifierType.EXACTLY_ONE_MM);
						break;
					case NONTERMINAL:
					case ROOT:
						generatedConcept = (IConceptInt) parentConcept.generateListElementNonterminalWithClonedName(
								linkedC, "", relationComment, relSp, relRestrictor);
						break;
					case TERMINAL_VALUE:
						generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalValueWithClonedValue(linkedC,
								"", relationComment, relRestrictor, RelationSpecifierType.COPY_MM == relSp);
						break;
					}
			}
		} else {
			// The alt-element calls take no not-empty or exactly-one flag, unlike the list-element
			// ones.
			if (!linkedC.isMetaInformation() && !ParamChecker.equalsToSome(mode, new String[]{"sbnc", "depc"})) {
				linkedRelation = parentConcept.generateAltElementLinkForCopy(linkedC, relationComment);
			}
			// иначе, если связь метаинформации
			else {
				if ("link".equals(mode))
					linkedRelation = parentConcept.generateAltElementLink(linkedC, relationComment, relSp,
							relRestrictor);
				else if ("sbnc".equals(mode))
					if ("full".equals(cloneSubnetworkMode))
						clonedSubNetworkRoot = (IConceptInt) parentConcept.generateAltElementClonedSubnetwork(linkedC,
								relationComment, relSp, relRestrictor, true);
					else
						clonedSubNetworkRoot = (IConceptInt) parentConcept.generateAltElementClonedSubnetwork(linkedC,
								relationComment, relSp, relRestrictor, false);
				else if ("depc".equals(mode))
					switch (linkedC.getType()) {
					case TERMINAL_SORT:
						if (RelationSpecifierType.isListSp(relSp))
							generatedConcept = (IConceptInt) parentConcept
									.generateAltElementTerminalSortWithListSpWithClonedName(linkedC, "", relationComment,
											linkedC.getValueType(), relRestrictor);
						else if (RelationSpecifierType.isSetSp(relSp))
							generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSetSpWithClonedName(
									linkedC, "", relationComment, linkedC.getValueType(), relRestrictor);
						else if (RelationSpecifierType.isSeqSp(relSp)) {
							if (!(ValueType.INTEGER == linkedC.getValueType()
									&& RelationRestrictorType.NEW_ONLY == relRestrictor))
								throw new StorageGenerateException(
										"Невозможно выполнить порождение зависимым клонированием понятия '" + linkedC
												+ "' от понятия '" + parentConcept + "'. При использовании спецификатора отношения '"
												+ relSp.toHumanString() + "' допустим только сорт '" + ValueType.INTEGER.toHumanString()
												+ "' для понятия и ограничитель '" + RelationRestrictorType.NEW_ONLY.toHumanString()
										+ "' для отношения");
							generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSeqSpWithClonedName(
									linkedC, "", relationComment);
						} else
							generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithOneSpWithClonedName(
									linkedC, "", relationComment, linkedC.getValueType(), relRestrictor);
						break;
					case NONTERMINAL:
					case ROOT:
						generatedConcept = (IConceptInt) parentConcept.generateAltElementNonterminalWithClonedName(linkedC, "",
								relationComment, relSp, relRestrictor);
						break;
					case TERMINAL_VALUE:
						generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalValueWithClonedValue(linkedC, "",
								relationComment, relRestrictor);
						break;
					}
			}

		}

		// A plain link returns the existing concept and its new relation with false. Cloned or
		// generated concepts return their first incoming relation from the same inforesource with
		// true.
		if (linkedRelation != null)
			return new EditViewHelper_Stem.ConceptRelation(linkedC, (IRelationInt) linkedRelation, false);
		if (clonedSubNetworkRoot != null)
			return new EditViewHelper_Stem.ConceptRelation(clonedSubNetworkRoot,
					clonedSubNetworkRoot.getIncomingRelationsFromSameInforesource()[0], true);
		if (generatedConcept != null)
			return new EditViewHelper_Stem.ConceptRelation(generatedConcept,
					generatedConcept.getIncomingRelationsFromSameInforesource()[0], true);
		return null;
	}

	/**
	 * Генерация нетерминального понятия и входящей связи в мета-информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param endMetaConcept
	 *            конечное метапонятие генерируемой связи
	 * @param originalConcept
	 *            клонированное понятие (может быть null)
	 * @return сконструированные понятие и связь
	 * @throws StorageException 
	 *             при ошибках работы с системой знаний
	 */
	private EditViewHelper_Stem.ConceptRelation generateNonterminalInMetaInfo(UiParamsMessage msg, IConceptMetaGenerator parentConcept,
			IConcept endMetaConcept, IConcept originalConcept) throws StorageException {

		IConceptInt generatedConcept;
		// название понятия
		String nonTermName = DataConverter.trim(msg.getParam("concept_name", ""));
		// The name is required unless it is cloned from an original concept.
		if ("".equals(nonTermName) && originalConcept == null)
			throw new IllegalArgumentException("Не заполнено обязательное поле 'имя'!");
		// спецификатор отношения
		String relSpStr = msg.getParam("relation_specifier");
		RelationSpecifierType relSp = strToSp(relSpStr);
		// ограничиватель, только связь
		String linkOnlyRestr;
		// Here all three restrictor strings hold the raw parameter values, possibly null, as they
		// are passed to putToBuffer.
		boolean canCreateLink = ("on".equals(linkOnlyRestr = msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
		// ограничиватель, только новое понятие
		String newOnlyRestr;
		boolean canCreateConcept = ("on".equals(newOnlyRestr = msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
		// ограничиватель, только клонированное понятие
		String cloneOnlyRestr;
		boolean canCreateClonedConcept = ("on"
				.equals(cloneOnlyRestr = msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
		RelationRestrictorType relRestrictor = getRestrictorType(canCreateLink, canCreateConcept, canCreateClonedConcept);
		// комментарий к понятию
		String conceptComment = DataConverter.trim(msg.getParam("concept_comment", ""));
		// комментарий к отношению
		String relationComment = DataConverter.trim(msg.getParam("relation_comment", ""));
		// генерация вложенного понятия
		if (endMetaConcept.is(listElementConceptId))
			if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateListElementNonterminal(nonTermName,
						conceptComment, relationComment, relSp, relRestrictor);
			// (набор генерации нетерминального клонированного понятия)
			else {
				// A cloned name comes from the original. The clone is recorded in the buffer only
				// for IweProcessMessage.
				generatedConcept = (IConceptInt) parentConcept.generateListElementNonterminalWithClonedName(originalConcept,
						conceptComment, relationComment, relSp, relRestrictor);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		else if (originalConcept == null)
			generatedConcept = (IConceptInt) parentConcept.generateAltElementNonterminal(nonTermName, conceptComment,
					relationComment, relSp, relRestrictor);
		else {
			generatedConcept = (IConceptInt) parentConcept.generateAltElementNonterminalWithClonedName(originalConcept,
					conceptComment, relationComment, relSp, relRestrictor);
			// буфер замены понятий, в котором нашли искомое понятие
			if (msg instanceof IweProcessMessage)
				putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
		}
		// возврат сгенерированного понятия и найденной связи
		IRelationInt[] inRels = generatedConcept.getIncomingRelationsFromSameInforesource();
		// The first incoming relation from the same inforesource is returned as the new concept's
		// relation.
		return new EditViewHelper_Stem.ConceptRelation(generatedConcept, inRels[0], true);
	}

	/**
	 * Генерация терминального сорта и входящей связи в мета-информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param endMetaConcept
	 *            конечное метапонятие генерируемой связи
	 * @param originalConcept
	 *            клонированное понятие (может быть null)
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 */
	private EditViewHelper_Stem.ConceptRelation generateTerminalSortInMetaInfo(UiParamsMessage msg, IConceptMetaGenerator parentConcept,
			IConcept endMetaConcept, IConcept originalConcept) throws StorageException {
		IConceptInt generatedConcept;
		// название понятия
		String terminalSortName = DataConverter.trim(msg.getParam("concept_name", ""));
		// The name is required unless it is cloned.
		if ("".equals(terminalSortName) && originalConcept == null)
			throw new IllegalArgumentException("Не заполнено обязательное поле 'имя'!");
		// комментарий к понятию
		String conceptComment = DataConverter.trim(msg.getParam("concept_comment", ""));
		// комментарий к отношению
		String relationComment = DataConverter.trim(msg.getParam("relation_comment", ""));

		// спецификатор отношения
		String relSpStr = msg.getParam("relation_specifier");
		RelationSpecifierType relSp = strToSp(relSpStr);
		// ограничиватель, только связь
		String linkOnlyRestr;
		boolean canCreateLink = ("on".equals(linkOnlyRestr = msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
		// ограничиватель, только новое понятие
		String newOnlyRestr;
		boolean canCreateConcept = ("on".equals(newOnlyRestr = msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
		// ограничиватель, только клонированное понятие
		String cloneOnlyRestr;
		boolean canCreateClonedConcept = ("on"
				.equals(cloneOnlyRestr = msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
		RelationRestrictorType relRestrictor = getRestrictorType(canCreateLink, canCreateConcept, canCreateClonedConcept);
		// получение сорта терминального сорта
		ValueType valueType = ValueType.getValueTypeByString(msg.getParam("concept_sort"));
		// в зависимости от типа связи

		if (endMetaConcept.is(listElementConceptId))
			if (RelationSpecifierType.isListSp(relSp))
				if (originalConcept == null)
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithListSp(
							terminalSortName, conceptComment, relationComment, valueType, relRestrictor,
							relSp == RelationSpecifierType.NOT_EMPTY_LIST_MM);
				else {
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithListSpWithClonedName(
							originalConcept, conceptComment, relationComment, valueType, relRestrictor,
							relSp == RelationSpecifierType.NOT_EMPTY_LIST_MM);
					// набор клонированы понятий, в котором нашли искомое
					// клонированное понятие
					if (msg instanceof IweProcessMessage)
						putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
				}
			else if (RelationSpecifierType.isSetSp(relSp))
				if (originalConcept == null)
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSetSp(
							terminalSortName, conceptComment, relationComment, valueType, relRestrictor,
							relSp == RelationSpecifierType.NOT_EMPTY_SET_MM);
				else {
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSetSpWithClonedName(
							originalConcept, conceptComment, relationComment, valueType, relRestrictor,
							relSp == RelationSpecifierType.NOT_EMPTY_SET_MM);
					// набор клонированы понятий, в котором нашли искомое
					// клонированное понятие
					if (msg instanceof IweProcessMessage)
						putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
				}
			else if (RelationSpecifierType.isSeqSp(relSp)) {
				// The sequence check runs before the original-concept branch, so it also applies
				// to cloned names. The value type always comes from "concept_sort", even when
				// cloning.
				if (!(ValueType.INTEGER == valueType && RelationRestrictorType.NEW_ONLY == relRestrictor))
					throw new StorageGenerateException(
							"Невозможно выполнить порождение понятия с именем '" + terminalSortName + "' от понятия '" + parentConcept + "'. При использовании спецификатора отношения '"
									+ relSp.toHumanString() + "' допустим только сорт '" + ValueType.INTEGER.toHumanString()
									+ "' для понятия и ограничитель '" + RelationRestrictorType.NEW_ONLY.toHumanString()
									+ "' для отношения");
				if (originalConcept == null)
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSeqSp(terminalSortName,
							conceptComment, relationComment, relSp == RelationSpecifierType.NOT_EMPTY_SEQ_MM);
				else {
					generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithSeqSpWithClonedName(
							originalConcept, conceptComment, relationComment, relSp == RelationSpecifierType.NOT_EMPTY_SEQ_MM);
					// набор клонированы понятий, в котором нашли искомое
					// клонированное понятие
					if (msg instanceof IweProcessMessage)
						putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
				}
			} else if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithOneSp(terminalSortName,
						conceptComment, relationComment, valueType, relRestrictor, relSp == RelationSpecifierType.EXACTLY_ONE_MM);
			else {
				generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalSortWithOneSpWithClonedName(
						originalConcept, conceptComment, relationComment, valueType, relRestrictor, relSp == RelationSpecifierType.EXACTLY_ONE_MM);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		else if (RelationSpecifierType.isListSp(relSp))
			if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithListSp(terminalSortName,
						conceptComment, relationComment, valueType, relRestrictor);
			else {
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithListSpWithClonedName(
						originalConcept, conceptComment, relationComment, valueType, relRestrictor);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		else if (RelationSpecifierType.isSetSp(relSp))
			if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSetSp(terminalSortName,
						conceptComment, relationComment, valueType, relRestrictor);
			else {
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSetSpWithClonedName(
						originalConcept, conceptComment, relationComment, valueType, relRestrictor);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		else if (RelationSpecifierType.isSeqSp(relSp)) {
			// Same sequence rule as in the list-element branch: only INTEGER with NEW_ONLY passes.
			if (!(ValueType.INTEGER == valueType && RelationRestrictorType.NEW_ONLY == relRestrictor))
				throw new StorageGenerateException(
						"Невозможно выполнить порождение понятия с именем '" + terminalSortName + "' от понятия '" + parentConcept + "'. При использовании спецификатора отношения '"
								+ relSp.toHumanString() + "' допустим только сорт '" + ValueType.INTEGER.toHumanString()
								+ "' для понятия и ограничитель '" + RelationRestrictorType.NEW_ONLY.toHumanString()
								+ "' для отношения");
			if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSeqSp(terminalSortName,
						conceptComment, relationComment);
			else {
				generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithSeqSpWithClonedName(
						originalConcept, conceptComment, relationComment);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		} else if (originalConcept == null)
			generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithOneSp(terminalSortName,
					conceptComment, relationComment, valueType, relRestrictor);
		else {
			generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalSortWithOneSpWithClonedName(
					originalConcept, conceptComment, relationComment, valueType, relRestrictor);
			// набор клонированы понятий, в котором нашли искомое клонированное
			// понятие
			if (msg instanceof IweProcessMessage)
				putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
		}
		IRelationInt[] inRels = generatedConcept.getIncomingRelationsFromSameInforesource();
		return new EditViewHelper_Stem.ConceptRelation(generatedConcept, inRels[0], true);
	}

	/**
	 * Генерация терминального значения и входящей связи в мета-информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param endMetaConcept
	 *            конечное метапонятие генерируемой связи
	 * @param originalConcept
	 *            клонированное понятие (может быть null)
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 */
	private EditViewHelper_Stem.ConceptRelation generateTerminalValueInMetaInfo(UiParamsMessage msg, IConceptMetaGenerator parentConcept,
			IConcept endMetaConcept, IConcept originalConcept) throws StorageException {

		IConceptInt generatedConcept;
		// значение понятия
		String terminalValueValue = DataConverter.trim(msg.getParam("concept_value", ""));
		// The value is required unless cloned. A typed value is converted using
		// "concept_value_type" with a last argument of false, whereas saveConceptAndRelation
		// passes true.
		if ("".equals(terminalValueValue) && originalConcept == null)
			throw new IllegalArgumentException("Не заполнено обязательное поле 'значение'!");

		// тип значения нового терминального понятия
		String terminalValueValueType = msg.getParam("concept_value_type");
		// комментарий к понятию
		String conceptComment = DataConverter.trim(msg.getParam("concept_comment", ""));
		// комментарий к отношению
		String relationComment = DataConverter.trim(msg.getParam("relation_comment", ""));

		// спецификатор отношения
		String relSpStr = msg.getParam("relation_specifier");
		RelationSpecifierType relSp = strToSp(relSpStr);
		// ограничиватель, только связь
		String linkOnlyRestr;
		boolean canCreateLink = ("on".equals(linkOnlyRestr = msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
		// ограничиватель, только новое понятие
		String newOnlyRestr;
		boolean canCreateConcept = ("on".equals(newOnlyRestr = msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
		// ограничиватель, только клонированное понятие
		String cloneOnlyRestr;
		boolean canCreateClonedConcept = ("on"
				.equals(cloneOnlyRestr = msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
		RelationRestrictorType relRestrictor = getRestrictorType(canCreateLink, canCreateConcept, canCreateClonedConcept);

		// в зависимости от типа связи
		if (endMetaConcept.is(listElementConceptId))
			if (originalConcept == null)
				generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalValue(stringedValueToObject(
						terminalValueValue, ValueType.getValueTypeByString(terminalValueValueType), false),
						conceptComment, relationComment, relRestrictor, RelationSpecifierType.COPY_MM == relSp);
			else {
				// COPY_MM selects the copy variant only for list elements. The alt-element call
				// takes no specifier.
				generatedConcept = (IConceptInt) parentConcept.generateListElementTerminalValueWithClonedValue(originalConcept,
						conceptComment, relationComment, relRestrictor, RelationSpecifierType.COPY_MM == relSp);
				// набор клонированы понятий, в котором нашли искомое
				// клонированное понятие
				if (msg instanceof IweProcessMessage)
					putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
			}
		else if (originalConcept == null)
			generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalValue(
					stringedValueToObject(terminalValueValue, ValueType.getValueTypeByString(terminalValueValueType), false),
					conceptComment, relationComment, relRestrictor);
		else {
			generatedConcept = (IConceptInt) parentConcept.generateAltElementTerminalValueWithClonedValue(originalConcept,
					conceptComment, relationComment, relRestrictor);
			// буфер замены понятий, в котором нашли искомое понятие
			if (msg instanceof IweProcessMessage)
				putToBuffer((IConceptInt) originalConcept, relSpStr, linkOnlyRestr, newOnlyRestr, cloneOnlyRestr);
		}
		IRelationInt[] inRels = generatedConcept.getIncomingRelationsFromSameInforesource();
		return new EditViewHelper_Stem.ConceptRelation(generatedConcept, inRels[0], true);
	}

	/**
	 * Генерация понятия и входящей связи в целевой информации.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param metaRelation
	 *            метаотношение
	 * @return сконструированные понятие и связь
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 * @throws MasException
	 *             при ошибках, связанных с виртуальным обществом агентов
	 * @throws StorkException
	 */
	private EditViewHelper_Stem.ConceptRelation generateInTargetInfo(UiParamsMessage msg, IConceptGenerator parentConcept, IRelation metaRelation)
			throws StorageException, MasException, StorkException {
		IConceptInt generatedConcept = null;
		IRelation linkedRelation = null;
		// если используется понятие с ссылкой, то вызвать подходящий метод
		String linkedConceptId = msg.getParam("lnkC", "").trim();
		String text = msg.getParam("text_input");
		// The order of precedence is: linked concept id first, then text input, then name or
		// value.
		if (!"".equals(linkedConceptId)) {
			IConceptInt linkedConcept = IacpaasToolboxImpl.get().storage()
					.getConcept(Long.parseLong(linkedConceptId));
			// For a copy-specifier meta relation that must create a link from meta information
			// into target information, a link copy is generated whatever concept the client chose.
			// The returned concept is then the meta relation's end, and linkedConcept goes unused.
			if (metaRelation.isCopySp() && metaRelation.mustCreateLink() && metaRelation.getBegin().isMetaInformation()
					&& !metaRelation.getEnd().isMetaInformation()) {
				linkedRelation = parentConcept.generateLinkCopy(metaRelation);
				generatedConcept = (IConceptInt) metaRelation.getEnd();
			}
			// иначе
			else {
				// режим связывания
				String linkModeType = msg instanceof IweProcessMessage
						? (String)
						getCurrentState()
								.getDirectSuccessor("ссылка")
								.getDirectSuccessor("режим")
								.getDirectSuccessors()[0].getValue()
						: msg.getParam("link_mode");

				// "link" returns the linked concept itself with the new relation, and "sbnc"
				// clones it. "depc" generates by name or value, with the linked concept as the
				// original. Any other mode generates nothing, and null is returned.
				if ("link".equals(linkModeType)) {
					linkedRelation = parentConcept.generateLink(metaRelation, linkedConcept);
					generatedConcept = linkedConcept;
				} else if ("sbnc".equals(linkModeType)) {
					if ("full".equals(msg.getParam("csmd", "short")))
						generatedConcept = (IConceptInt) parentConcept.generateClonedSubNetwork(metaRelation, linkedConcept, true);
					else
						generatedConcept = (IConceptInt) parentConcept.generateClonedSubNetwork(metaRelation, linkedConcept, false);
					// Creator and modifier are set here only for the cloned sub network path.
					addCreatorAndModifier(collectSubNetworkConcepts(generatedConcept));
				} else if ("depc".equals(linkModeType))
					generatedConcept = (IConceptInt) generateWithNameOrValueInTargetInfo(parentConcept,
							metaRelation, msg.getParam("concept_name", "").trim(),
							msg.getParam("concept_value", "").trim(), linkedConcept);
			}
		} else if (text != null) {
			// A present "text_input" selects parsing even when blank. The root name is required,
			// and blank text is rejected.
			text = text.trim();
			String subGraphRootLable = DataConverter.trim(msg.getParam("concept_name", ""));
			if ("".equals(subGraphRootLable))
				throw new IllegalArgumentException("Не заполнено обязательное поле 'имя'!");
			if ("".equals(text))
				throw new IllegalArgumentException("Пустой текст не допустим в поле 'Содержание'!");
			IConcept metaConcept = metaRelation.getEnd();
			IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
			// вызов процедуры парсинга
			MethodResult mr = parseText(grammarConcept, metaConcept, parentConcept, subGraphRootLable, text, null);
			// если обнаружена ошибка - выбросить исключение
			if (mr.isError())
				throw new StorkException(mr.getDescription());
			// The parser's return data must be the concept it generated under the parent.
			generatedConcept = (IConceptInt) mr.getReturnData();
		} else {
			// For other messages the original comes from "original_concept_id", which defaults to
			// 0.
			IConcept originalConcept = null;
			if (msg instanceof IweProcessMessage) {
				IConceptInt generation = (IConceptInt) findInGeneration(parentConcept,
						((IweProcessMessage) msg).getParamMetaRelationId());
				if (generation != null)
					originalConcept = generation.getSingleLinkedSuccessorByMetaPath("исходное понятие");
			} else
				originalConcept = getConcept(Long.parseLong(msg.getParam("original_concept_id", "0")));
			generatedConcept = (IConceptInt) generateWithNameOrValueInTargetInfo(parentConcept, metaRelation,
					DataConverter.trim(msg.getParam("concept_name", "")),
					DataConverter.trim(msg.getParam("concept_value", "")), originalConcept);
		}
		// The comment is set only when non-empty, and no modification record is written for it. On
		// the "link" path it is written onto the existing linked concept, and on the link-copy
		// path onto the meta relation's end.
		if (generatedConcept != null) {
			String conceptComment = DataConverter.trim(msg.getParam("concept_comment", ""));
			if (!"".equals(conceptComment))
				generatedConcept.getEditor().setComment(conceptComment);
		}
		// A link returns false with its relation. A generated concept returns true with its first
		// incoming relation from the same inforesource.
		if (linkedRelation != null)
			return new EditViewHelper_Stem.ConceptRelation(generatedConcept, (IRelationInt) linkedRelation, false);
		if (generatedConcept != null)
			return new EditViewHelper_Stem.ConceptRelation(generatedConcept,
					generatedConcept.getIncomingRelationsFromSameInforesource()[0], true);
		return null;
	}

	/**
	 * Генерация с обработкой поля 'название' или 'значение'.
	 * 
	 * @param parentConcept
	 *            генератор родительского понятия
	 * @param metaRelation
	 *            метаотношение
	 * @param conceptName
	 *            название генерируемого понятия
	 * @param conceptValue
	 *            значение генерируемого понятия
	 * @param originalConcept
	 *            клонированное понятие (может быть null)
	 * @return сгенерированное понятие (null, если тип конечного метапонятия не подходит)
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 */
	private IConceptGenerator generateWithNameOrValueInTargetInfo(
			IConceptGenerator parentConcept,
			IRelation metaRelation,
			String conceptName,
			String conceptValue,
			IConcept originalConcept
	) throws StorageException {
		IConceptGenerator generatedConcept = null;
		IConcept endMetaConcept = metaRelation.getEnd();
		// A terminal sort yields a concept with a value, and a nonterminal or root yields a named
		// one. Any other end type gives null.
		switch (endMetaConcept.getType()) {
			case TERMINAL_SORT:
				if ("".equals(conceptValue) && originalConcept == null)
					throw new IllegalArgumentException("Не заполнено обязательное поле 'значение'!");
				// A typed value is converted with the end meta concept's value type and a last
				// argument of true.
				generatedConcept = originalConcept == null
						? parentConcept.generateWithValue(metaRelation,
						stringedValueToObject(conceptValue, endMetaConcept.getValueType(), true))
						: parentConcept.generateWithClonedValue(metaRelation, originalConcept);
				break;
			case NONTERMINAL:
			case ROOT:
				if ("".equals(conceptName) && originalConcept == null)
					throw new IllegalArgumentException("Не заполнено обязательное поле 'имя'!");
				generatedConcept = originalConcept == null
						? parentConcept.generateWithName(metaRelation, conceptName)
						: parentConcept.generateWithClonedName(metaRelation, originalConcept);
				break;
			default:
				break;
		}
		return generatedConcept;

	}

	/**
	 * Генерация всех возможных элементов, происходящая с авто-генерацией в генерируемом.
	 * 
	 * @param msg
	 *            текущее сообщение
	 * @param rc
	 *            создатель ответных сообщений
	 * @param fromConcept
	 *            понятие, с которого начинается автогенерация
	 * @return автоматически сгенерированные понятия
	 * @throws StorageException
	 *             при ошибках работы с системой знаний
	 * @see IweProcessMessage
	 */
	Map<Long, IConcept> performAutoGeneration(
			UiParamsMessage msg,
			EditViewHelper_Stem.UiParamsMessageResultCreator rc,
			IConceptInt fromConcept
	) throws StorageException {
		Map<Long, IConcept> autoGeneratedConcepts = new HashMap<Long, IConcept>();
		// Auto generation runs only in edit mode outside link mode, and never in meta information.
		if (isEditMode && !isLinkMode) {
			boolean isMetaEditing;
			if (msg instanceof IweProcessMessage)
				isMetaEditing = isMetaEditing(((IweProcessMessage) msg).getParamMetaRelation());
			else {
				// For other messages, meta editing follows from whether the "cId" concept is in
				// meta information. Without "cId" it falls back to isMetaEditing(null).
				long conceptId = Long.parseLong(msg.getParam("cId", "0"));
				if (conceptId != 0)
					isMetaEditing = IacpaasToolboxImpl.get().storage().getConcept(conceptId)
							.isMetaInformation();
				else
					isMetaEditing = isMetaEditing(null);
			}
			if (!isMetaEditing) {
				// Boolean.parseBoolean accepts "true" in any letter case. Anything else generates
				// only under fromConcept.
				boolean performFullAutoGeneration = Boolean
						.parseBoolean(msg.getParam("fullAutoGenerate", "false"));
				if (performFullAutoGeneration) {
					StorageFacet sf = IacpaasToolboxImpl.get().storage();
					// Iteration runs over a snapshot because autoGenerate adds ids to
					// unfoldedConceptsIds while this loop runs. Concepts unfolded during the loop
					// are reached through recursion, not through this list.
					List<Long> ufoldedCids = new ArrayList<Long>(unfoldedConceptsIds);

					for (long conceptId : ufoldedCids) {
						IConceptInt concept = sf.getConcept(conceptId);
						// A false result means a slot was handed to an external agent for
						// generation. The remaining unfolded concepts are then not visited.
						if (!strartAutoGenerate(concept, rc, autoGeneratedConcepts))
							break;
					}
				} else
					strartAutoGenerate(fromConcept, rc, autoGeneratedConcepts);
			}
		}
		return autoGeneratedConcepts;
	}

	/**
	 * Запуск автогенерации под нетерминальным понятием.
	 * 
	 * @return false, если автогенерация прервана
	 */
	private boolean strartAutoGenerate(IConceptInt concept, EditViewHelper_Stem.UiParamsMessageResultCreator rc, Map<Long, IConcept> autoGeneratedConcepts) throws StorageException {
		// Terminal concepts are skipped and count as success. Unfolding is on only if the concept
		// itself is among the unfolded ones.
		if (concept.isNonterminal()) {
			IConceptGenerator conceptGenerator = concept.getGenerator();
			IConcept metaConcept = conceptGenerator.getMetaConcept();
			return autoGenerate(conceptGenerator, metaConcept, rc, autoGeneratedConcepts,
					unfoldedConceptsIds.contains(concept.getId()));
		}
		return true;
	}

	/**
	 * Автогенерация понятий по исходящим метаотношениям метапонятия.
	 * 
	 * @return false, если автогенерация прервана
	 */
	private boolean autoGenerate(
			IConceptGenerator conceptGenerator,
			IConcept metaConcept,
			EditViewHelper_Stem.UiParamsMessageResultCreator rc,
			Map<Long, IConcept> autoGeneratedConcepts,
			boolean unfold
	) throws StorageException {
		// The first outgoing meta relation alone decides whether the meta concept is a list. Only
		// then are any of its relations processed. A meta concept with no outgoing relations
		// generates nothing and returns true.
		List<IRelationInt> outMetaRelations = getOutRelationsInMeta((IConceptInt) metaConcept);
		boolean isList = false;
		if (outMetaRelations.size() > 0)
			isList = outMetaRelations.get(0).getMetaRelationEnd().is(listElementConceptId);

		if (isList)
			for (IRelationInt outMetaRelation : outMetaRelations) {
				long outMetaRelationId = outMetaRelation.getId();
				// With lookup tables the same generation rules apply, but a meta relation whose
				// end has an agent call in the tables is left to that external agent.
				if (!hasLookupTables) {
					IConceptGenerator generatedConcept = null;
					// The rules, shared by both branches: COPY with mustCreateConcept yields one
					// copy, and NOT_EMPTY_SEQ yields one element. Both apply only while nothing
					// exists for that meta relation, so repeated runs add no duplicates. PROXY
					// recurses into the proxy's end with the same generator and creates nothing
					// itself.
					RelationSpecifierType outMetaRelationSp = outMetaRelation.getEndSp();
					// если исходящее метаотношение - copy, которое
					// не реализовано связываемым понятием, то
					if (RelationSpecifierType.COPY == outMetaRelationSp && outMetaRelation.mustCreateConcept()
							&& !InforesourceCompleteness.hasGeneratedByMetaRelation(outMetaRelation, (IConceptInt) conceptGenerator))
						generatedConcept = conceptGenerator.generateCopy(outMetaRelation);
					// иначе, если по непустой последовательности ещё ничего
					// не порождено, порождается очередной элемент
					else if (RelationSpecifierType.NOT_EMPTY_SEQ == outMetaRelationSp
							&& !InforesourceCompleteness.hasGeneratedByMetaRelation(outMetaRelation, (IConceptInt) conceptGenerator))
						generatedConcept = conceptGenerator.generateNextSeqElement(outMetaRelation);
					// иначе, если исходящее метаотношение proxy, а в метапонятии
					// есть отношения, то возможно их порождение
					else if (RelationSpecifierType.PROXY == outMetaRelationSp)
						if (!autoGenerate(conceptGenerator, outMetaRelation.getEnd(), rc, autoGeneratedConcepts, unfold))
							return false;

					if (generatedConcept != null) {
						IRelationInt[] incomingRelations = ((IConceptInt) generatedConcept)
								.getIncomingRelationsFromSameInforesource();
						boolean isNonterminal = generatedConcept.isNonterminal();
						boolean needUnfold = false;
						// если создано первое понятие на разложение данной
						// связи и разложение возможно, то
						if (incomingRelations.length > 0 && incomingRelations[0].getBegin().is(conceptGenerator)
								&& incomingRelations[0].getMetaRelation().is(outMetaRelation) && unfold) {
							addToAutoGenerated(generatedConcept, incomingRelations[0].getId());
							if (isNonterminal) {
								// причина разложения положительна - разворачиваем генерируемое
								IConceptGenerator unfoldHead = addToUnfolded(generatedConcept, incomingRelations[0].getId(),
										false);
								long generatedConceptId = ((IConceptInt) generatedConcept).getId();
								unfoldedConceptsIds.add(generatedConceptId);
								hashedUnfolds.put(
										new ConceptsPair(generatedConceptId, incomingRelations[0].getId()),
										(IConceptInt) unfoldHead
								);
								needUnfold = true;
							}
						}
						autoGeneratedConcepts.put(((IConceptInt) generatedConcept).getId(), generatedConcept);
						// Nonterminal children recurse with their own meta concept. needUnfold
						// passes unfolding on only below a child that was itself unfolded, so
						// unfolding stops at the first level that is not.
						if (isNonterminal && !autoGenerate(generatedConcept,
								generatedConcept.getMetaConcept(), rc,
								autoGeneratedConcepts, needUnfold))
							return false;
					}
				} else {
					try {
						IConcept outMetaRelationEnd = outMetaRelation.getEnd();
						IConceptInt agentCall = getHashedLookupTableAgentCall(outMetaRelationEnd);
						// если отсутствует вызов внешнего агента
						if (agentCall == null) {
							IConceptGenerator generatedConcept = null;
							RelationSpecifierType outMetaRelationSp = outMetaRelation.getEndSp();
							// если исходящее метаотношение - copy, которое
							// не реализовано связываемым понятием, то
							if (RelationSpecifierType.COPY == outMetaRelationSp && outMetaRelation.mustCreateConcept()
									&& !InforesourceCompleteness.hasGeneratedByMetaRelation(outMetaRelation, (IConceptInt) conceptGenerator))
								generatedConcept = conceptGenerator.generateCopy(outMetaRelation);
							// иначе, если по непустой последовательности ещё
							// ничего не порождено, порождается очередной элемент
							else if (RelationSpecifierType.NOT_EMPTY_SEQ == outMetaRelationSp
									&& !InforesourceCompleteness.hasGeneratedByMetaRelation(outMetaRelation, (IConceptInt) conceptGenerator))
								generatedConcept = conceptGenerator.generateNextSeqElement(outMetaRelation);
							// иначе, если исходящее метаотношение proxy, а в
							// метапонятии
							// есть отношения, то возможно их порождение
							else if (RelationSpecifierType.PROXY == outMetaRelationSp)
								if (!autoGenerate(conceptGenerator, outMetaRelationEnd, rc, autoGeneratedConcepts, unfold))
									return false;
							if (generatedConcept != null) {
								IRelationInt[] incomingRelations = ((IConceptInt) generatedConcept)
										.getIncomingRelationsFromSameInforesource();
								boolean isNonterminal = generatedConcept.isNonterminal();
								boolean needUnfold = false;
								// если создано первое понятие на разложение
								// данной
								// связи и разложение возможно, то
								if (incomingRelations.length > 0 && incomingRelations[0].getBegin().is(conceptGenerator)
										&& incomingRelations[0].getMetaRelation().is(outMetaRelationId) && unfold) {
									addToAutoGenerated(generatedConcept, incomingRelations[0].getId());
									if (isNonterminal) {
										// причина разложения положительна -
										// разворачиваем генерируемое
										IConceptGenerator unfoldHead = addToUnfolded(generatedConcept,
												incomingRelations[0].getId(), false);
										long generatedConceptId = ((IConceptInt) generatedConcept).getId();
										unfoldedConceptsIds.add(generatedConceptId);
										hashedUnfolds.put(
												new ConceptsPair(generatedConceptId,
														incomingRelations[0].getId()),
												(IConceptInt) unfoldHead
										);
										needUnfold = true;
									}
								}
								autoGeneratedConcepts.put(((IConceptInt) generatedConcept).getId(), generatedConcept);
								// In the lookup-table branch the end of the outgoing meta relation
								// serves as the meta concept for the recursion into the child.
								if (isNonterminal && !autoGenerate(generatedConcept, outMetaRelationEnd, rc, autoGeneratedConcepts, needUnfold))
									return false;
							}
						} else {
							// если найден вызываемый агент и он данными должен
							// повешен над понятием, тогда

							if (callAgentForGenerating(agentCall)
									// и интерфейс(мета-инстанс) еще не был
									// порожден и текущее отношение не
									// сгенерировано, то
									&& agentCall.getDirectSuccessor("интерактивное") == null
									&& !InforesourceCompleteness.hasGeneratedByMetaRelation(outMetaRelation, (IConceptInt) conceptGenerator)
									// не проходило запроса на генерацию
									&& !isInGeneration(conceptGenerator, outMetaRelationId)) {
								// добавление в генерируемые текущее отношение и
								// сообщение на анимацию пустое
								addToGeneration(conceptGenerator, outMetaRelationId, null);
								// The slot is registered in generation with no message and the
								// whole auto generation stops with false, which also ends the
								// caller's loop. This happens only when the lookup table lets the
								// agent generate, the call has no "интерактивное" entry, nothing
								// exists yet for this meta relation, and no request for it is
								// pending. In every other case the slot is skipped here.
								return false;
							}
						}
					} catch (MasException e) {
						// A MasException from the agent call lookup is printed only. The loop
						// continues with the next meta relation.
						e.printStackTrace();
					}
				}
			}
		return true;
	}

	/**
	 * Вызов внешних агентов для элементов заданного списка текущего состояния.
	 * 
	 * @param currentState
	 *            текущее состояние агента
	 * @param listName
	 *            имя списка в текущем состоянии
	 * @param forGeneration
	 *            вызов на генерацию
	 * @param isModification
	 *            вызов на обработку изменений
	 * @param msg
	 *            текущее сообщение
	 * @param rc
	 *            создатель сообщений внешним агентам
	 * @throws PlatformException
	 */
	void callExternalAgents(
			IConceptInt currentState,
			String listName,
			boolean forGeneration,
			boolean isModification,
			UiParamsMessage msg,
			EditViewHelper_Stem.UiParamsMessageResultCreator rc
	) throws PlatformException {
		IConceptInt list = currentState.getDirectSuccessor(listName);
		if (list != null)
			for (IConceptInt listElement : list.getDirectSuccessors()) {
				IConceptInt concept = listElement.getDirectSuccessorByMeta("Язык ИРУО");
				if (concept != null) {
					// For generation and modification, concepts from inforesources other than the
					// processed one are skipped. Showing has no such limit.
					boolean isForbiden = ((forGeneration || isModification)
							&& !concept.getInforesource().is(getProcessedInforesource()));
					if (!isForbiden) {
						// Each list element must carry a Long value under "отношение". When only
						// showing, a concept already in editing is skipped and the remaining
						// elements are still processed.
						long relOrMetaRelId = ((Long) listElement
								.getDirectSuccessorByMeta("отношение").getValue()).longValue();
						// при показе понятия, уже находящегося в
						// редактировании, внешние агенты не вызываются
						if (!forGeneration && !isModification && isInEditing(concept, relOrMetaRelId))
							continue;
						// если метапонятие не задано, то определить его
						IConcept endMetaConcept = null;
						IConcept metaConcept = null;
						// The end meta concept is resolved in one of three ways. For generation it
						// comes from the potential meta relation with the given id. Otherwise it
						// comes from the incoming relation with that id, or, for id 0 on a root,
						// from the root of the meta inforesource. metaConcept is filled only for
						// generation and is passed only to the generation message.
						if (forGeneration) {
							metaConcept = concept.getMetaConcept();
							for (IRelation r : concept.getPotentialMetaRelations())
								if (r.is(relOrMetaRelId)) {
									endMetaConcept = r.getEnd();
									break;
								}
						} else if (!(relOrMetaRelId == 0 && concept.getType() == ConceptType.ROOT)) {
							for (IRelationInt r : concept.getIncomingRelations())
								if (r.is(relOrMetaRelId)) {
									endMetaConcept = r.getMetaRelationEnd();
									break;
								}
						} else
							endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource())
									.getRoot();

						// если метапонятие определено, то
						if (endMetaConcept != null) {
							// определение вызываемого внешнего агента
							// для результата

							IConceptInt agentCall = getHashedLookupTableAgentCall(endMetaConcept);
							// Without an agent call in the lookup tables, any agent structure and
							// "IfEl" interface attached to the element are detached.
							if (agentCall != null) {
								IConceptInt agentFromCT = agentCall
										.getSingleLinkedSuccessorByPath("агент");
								if (agentFromCT != null) {
									IInforesourceInt agentFromCTIr = (IInforesourceInt) agentFromCT.getInforesource();
									IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

									// If the agent has no local data structure, the message is
									// created from the agent's inforesource code and any linked
									// "Структура агента" is detached. Otherwise an instance linked
									// under "Структура агента" is reused when its inforesource is
									// an instance of this agent. If not, the old link is removed,
									// a new instance is created, and it is linked under that name.
									long agentIrCode = agentFromCTIr.getCode();
									IInforesourceInt agentInstanceFromLSDIr = null;
									IConceptInt agentInstanceFromLSD = listElement.getDirectSuccessorByMeta("Структура агента");
									if (agentInstanceFromLSD != null) {
										agentInstanceFromLSDIr = (IInforesourceInt) agentInstanceFromLSD.getInforesource();
									}
									// Generation has priority, then showing (when not a
									// modification), then processing. Each needs the lookup table
									// entry to allow it; otherwise only an info line is logged.
									if (forGeneration  && callAgentForGenerating(agentCall)) {
										// и требуется если генерация
										GenerateSubnetworkIntMessage gsm;
										// то создать структуру
										// генерации данных,
										if (agentFromCTIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
											// либо создать сообщение о
											// генерации данных с новым
											gsm = new GenerateSubnetworkIntMessage(
													rc.generateSubnetworkResultMessage.create(agentIrCode)
															.getInforesource(),
													mas
											);
											// удалить текущего старого
											// внешнего агента из
											// листа, если есть
											if (agentInstanceFromLSD != null)
												listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
										}
										// иначе в ЛСД присутствует
										// некое понятие,
										else {
											AgentPtr agentInst;
											// с инфоресурсом, который
											// есть экземпляром нужного
											// агента, то
											if (agentInstanceFromLSDIr != null
													&& agentFromCTIr.is(agentInstanceFromLSDIr.getMetaInforesource()))
												agentInst = mas.getAgentPtr(agentInstanceFromLSDIr);
											else {
												if (agentInstanceFromLSD != null)
													// удалить текущего
													// старого внешнего
													// агента из листа
													listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
												// создает новый
												// экземпляр вызываемого
												// агента
												agentInst = createAgentInstance(agentIrCode);
												// связать его с элементом
												// списка по имени
												// "Структура агента"
												listElement.getGenerator().generateLink("Структура агента",
														agentInst.getAgentInforesource());
											}
											// создать сообщение на
											// генерацию, используя
											// оболочку текущего агента
											gsm = new GenerateSubnetworkIntMessage(
													rc.generateSubnetworkResultMessage.create(agentInst)
															.getInforesource(),
													mas
											);
										}
										// Every message sent here increments the external call
										// counter, as do the show and process branches.
										gsm.setData(concept, metaConcept, relOrMetaRelId)
												.setParams(msg)
												.setFiles(msg)
												.setLookupTableParameters(lookupParams)
												.setUIAbstractModel(loadUIAbstractModel())
												.setLanguage(getCurrentLanguage());

										// увеличить счетчик вызываемых
										// внешних агентов
										increaseExternalCallsCount();
									} else if (!isModification  && callAgentForShowing(agentCall)) {
										ShowSubnetworkIntMessage ssm;
										if (agentFromCTIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
											// либо создать сообщение о
											// показе данных
											ssm = new ShowSubnetworkIntMessage(
													rc.showSubnetworkResultMessage.create(agentIrCode)
															.getInforesource(),
													mas
											);
											// удалить текущего старого
											// внешнего агента из
											// листа, если есть
											if (agentInstanceFromLSD != null)
												listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
										}
										// иначе в ЛСД присутствует
										// некое понятие,
										else {
											AgentPtr agentInst;
											// с инфоресурсом, который
											// есть экземпляром нужного
											// агента, то
											if (agentInstanceFromLSDIr != null
													&& agentFromCTIr.is(agentInstanceFromLSDIr.getMetaInforesource()))
												// получить
												agentInst = mas.getAgentPtr(agentInstanceFromLSDIr);
											else {
												if (agentInstanceFromLSD != null)
													// удалить текущего
													// старого внешнего
													// агента из листа
													listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
												// создает новый экземпляр
												// вызываемого агент
												agentInst = createAgentInstance(agentIrCode);
												// связать его с элементом
												// списка по имени
												// "Структура агента"
												listElement.getGenerator().generateLink("Структура агента",
														agentInst.getAgentInforesource());
											}
											// создать сообщение на
											// показ, используя
											// оболочку текущего агента
											ssm = new ShowSubnetworkIntMessage(
													rc.showSubnetworkResultMessage.create(agentInst)
															.getInforesource(),
													mas
											);
										}
										ssm.setData(concept, relOrMetaRelId)
												.setParams(msg)
												.setFiles(msg)
												.setLookupTableParameters(lookupParams)
												.setUIAbstractModel(loadUIAbstractModel())
												.setLanguage(getCurrentLanguage());
										// увеличить счетчик вызываемых
										// внешних агентов
										increaseExternalCallsCount();
									} else  if (isModification && callAgentForProcessing(agentCall)) {
										ProcessSubnetworkIntMessage psm;
										// то создать структуру
										// обработки данных,
										if (agentFromCTIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
											// либо создать сообщение об
											// обработке данных с новым
											psm = new ProcessSubnetworkIntMessage(
													rc.processSubnetworkResultMessage.create(agentIrCode)
													.getInforesource(),
													mas
											);
											// удалить текущего старого
											// внешнего агента из
											// листа, если есть
											if (agentInstanceFromLSD != null)
												listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
										}
										// иначе в ЛСД присутствует
										// некое понятие,
										else {
											AgentPtr agentInst;
											// с инфоресурсом, который
											// есть экземпляром нужного
											// агента, то
											if (agentInstanceFromLSDIr != null
													&& agentFromCTIr.is(agentInstanceFromLSDIr.getMetaInforesource()))
												agentInst = mas.getAgentPtr(agentInstanceFromLSDIr);
											else {
												if (agentInstanceFromLSD != null)
													// удалить текущего
													// старого внешнего
													// агента из листа
													listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
												// создает новый
												// экземпляр вызываемого
												// агента
												agentInst = createAgentInstance(agentIrCode);
												// связать его с элементом
												// списка по имени
												// "Структура агента"
												listElement.getGenerator().generateLink("Структура агента",
														agentInst.getAgentInforesource());
											}
											// создать сообщение на
											// обработку, используя
											// оболочку текущего агента
											psm = new ProcessSubnetworkIntMessage(
													rc.processSubnetworkResultMessage.create(agentInst)
													.getInforesource(),
													mas
											);
										}
										psm.setData(concept, relOrMetaRelId)
												.setParams(msg)
												.setFiles(msg)
												.setLookupTableParameters(lookupParams)
												.setUIAbstractModel(loadUIAbstractModel())
												.setLanguage(getCurrentLanguage());

										// увеличить счетчик вызываемых
										// внешних агентов
										increaseExternalCallsCount();
									} else
										L.info("В таблице соответствий в найденном для метапонятия '"
												+ endMetaConcept + "' (понятие - '" + concept
												+ "') соответствиии запрещена отправка сообщений внешнему агенту '"
												+ agentFromCT.getName() + "'"
												+ (forGeneration ? " на создание"
												: " на редактирование или отображение содержимого"));
								}
								// иначе вызываемый агент не задан
								else {
									// An agent call that names no agent is treated like a missing
									// call: the same detaching happens.
									L.info("Сообщение на обработку внешним агентом НЕ отправлено, поскольку в найденном в таблице соответствий для метапонятия '"
											+ endMetaConcept + "' (понятие - '" + concept
											+ "') соответствии не указан агент");
									// если нужно, открепить структуру
									// агента
									IConceptInt agentInstanceFromLSD = listElement.getDirectSuccessorByMeta("Структура агента");
									String agentInstanceFromLSDName = "";
									if (agentInstanceFromLSD != null) {
										agentInstanceFromLSDName = agentInstanceFromLSD.getName();
										listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
									}
									// если нужно, открепить интерфейс
									// старого агента
									IConcept iFaceFromAgent = listElement.getDirectSuccessorByMeta("IfEl");
									if (iFaceFromAgent != null)
										listElement.getOutcomingRelation(iFaceFromAgent).delete();
									// The detach is logged only if something was actually removed.
									if (iFaceFromAgent != null || agentInstanceFromLSD != null)
										L.info("От '" + listElement + "' откреплен "
												+ (iFaceFromAgent != null ? "интерфейс внешнего агента" : "")
												+ (agentInstanceFromLSD != null ? " и экземпляр внешнего агента '"
												+ agentInstanceFromLSDName + "'" : ""));
								}
							}
							// вызов агента не найден в таблицах соответствий
							else {
								// если нужно, открепить структуру
								// агента
								IConceptInt agentInstanceFromLSD = listElement.getDirectSuccessorByMeta("Структура агента");
								String agentInstanceFromLSDName = "";
								if (agentInstanceFromLSD != null) {
									agentInstanceFromLSDName = agentInstanceFromLSD.getName();
									listElement.getOutcomingRelation(agentInstanceFromLSD).delete();
								}
								// если нужно, открепить интерфейс старого
								// агента
								IConcept iFaceFromAgent = listElement.getDirectSuccessorByMeta("IfEl");
								if (iFaceFromAgent != null)
									listElement.getOutcomingRelation(iFaceFromAgent).delete();
								if (iFaceFromAgent != null || agentInstanceFromLSD != null)
									L.info("От '" + listElement + "' откреплен "
											+ (iFaceFromAgent != null ? "интерфейс внешнего агента" : "")
											+ (agentInstanceFromLSD != null ? " и экземпляр внешнего агента '"
											+ agentInstanceFromLSDName + "'" : ""));
							}
						}
						// иначе метапонятие не удалось определить
						else {
							L.info("Не удалось получить метапонятие для поиска по таблицам соответствий для понятия '"
									+ concept
									+ "', идентификатора (мета-)отношения '"
									+ relOrMetaRelId
									+ "' (forGeneration = "
									+ forGeneration
									+ ", isModification = "
									+ isModification
									+ ")"
							);
							// When only showing, the incoming relations are logged as well, next
							// to the ids that failed to match.
							if (!forGeneration && !isModification)
								for (IRelationInt inRelation : concept.getIncomingRelations())
									L.info("incoming relation = " + inRelation + " (id = " + inRelation.getId()
											+ "), metaRelation = " + inRelation.getMetaRelation());
						}
					}
				}
			}
	}

	/**
	 * Возвращает полный путь инфоресурса агента, определяемого по
	 * инфоресурсу агента или его ЛСД.
	 * 
	 * @param agentInforesource
	 *            инфоресурс, содержимое которого соответствует
	 *            макро-структуре агента или локальной структуре данных (иначе -
	 *            исключение)
	 * @return полный путь инфоресурса агента
	 * @throws StorageException
	 *             при обнаружении несоответствия исходного инфоресурса
	 *             макро-структуре агента или при ошибках работы с системой
	 *             знаний
	 */
	String getAgentFullNameByInforesource(IInforesource agentInforesource) throws StorageException {
		// получение макро-структуры агента
		IInforesource agentStructureIr = ((MasFacetImpl) mas).getAgentStructure();

		// получение метаинформационного ресурса по заданному
		IInforesource agentInforesourceMeta = agentInforesource.getMetaInforesource();

		// если он является макроструктурой агента
		if (agentInforesourceMeta.is(agentStructureIr))
			// собрание полного пути и возврат как результата
			return getCachedInforesourceFullPath(
					(IInforesourceInt) agentInforesource, false);
		// иначе если ЛСД этого агента, то
		if (agentInforesourceMeta.getMetaInforesource().is(agentStructureIr))
			return getCachedInforesourceFullPath(
					(IInforesourceInt) agentInforesourceMeta, false);

		// иначе возбудить соответствующее исключение
		throw new StorageException(
				"Указанный инфоресурс '"
						+ agentInforesource
						+ "' не является агентом или ЛСД (метаИР = '"
						+ agentInforesourceMeta + "')");
	}

}
