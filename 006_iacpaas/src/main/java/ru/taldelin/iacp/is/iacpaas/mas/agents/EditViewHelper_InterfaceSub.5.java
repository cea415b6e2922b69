package ru.taldelin.iacp.is.iacpaas.mas.agents;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

/**
 * Builds the add-edit form for a concept of one of three types that is generated under a parent
 * concept through a meta relation.
 */
abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {

	/**
	 * To get add-edit view for a concept of specific type, which is created within parentConcept via metaRelation.
	 * @param conceptTypeStr - contains a code string specifying type of concept instance to be created ("nont", "tsrt" or "tval")
	 * @param previousNameOrValue - the prompt to be placed into 'name' or 'value' edit fields (depending on type)
	 * @param previousSortOrValueType - the prompt to be stated in particular field (depending on type)
	 * @param parentConcept - concept within which the new concept is created
	 * @param metaRelation - particular meta relation for concept to be created depending on parent concept
	 * @param previousSpecifier - previously selected specifier string (see RelationSpecifierType)
	 * @param conceptComment - content of block with some information for displaying it in add-edit content
	 * @param relationComment - content of block with some information for displaying it in add-edit content
	 * @param getPreviousRestrictors - whether the previous restrictor values are used for the restrictor checkboxes
	 * @return the aggregated content with concept edit form, or null for an unknown concept type
	 */
	private Json getGenerateContentForMetaEditing(String conceptTypeStr, String previousNameOrValue,
	       String previousSortOrValueType, IConceptInt parentConcept, IRelationInt metaRelation,
	       String previousSpecifier, Json conceptComment, Json relationComment, boolean getPreviousRestrictors,
	       boolean previousRestrictorRef, boolean previousRestrictorNew, boolean previousRestrictorClone,
	       boolean isDependClone) throws PlatformException {

		// Every branch sends the cTyp and required_field parameters with the form. The
		// open-dependent-clone button is always present and carries mode "depc" with the parent,
		// its meta concept, the meta relation and the relation's end. The cancel button appears
		// only when isDependClone is true and sends mode "generate"; otherwise a null entry is
		// passed in its place. A null conceptTypeStr throws NullPointerException at this switch.
		switch (conceptTypeStr) {
			// Without previous restrictors, LINK_ONLY and NEW_ONLY start checked while CLONE_ONLY
			// starts unchecked, because its condition is a conjunction rather than the disjunction
			// used for the other two. For example, getPreviousRestrictors false gives true, true,
			// false. Only this branch passes !isDependClone as a fifth argument to the name field.
			// The hint lists the specifier and restrictor combinations the user must keep, and
			// nothing in this form enforces them.
			case "nont":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "nont", "required_field", "name")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.NONTERMINAL.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input",
										uij.jtextfield("concept_name", previousNameOrValue, true/*some name must be defined*/, isDependClone, !isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate"))),
						// block 4 - conceptComment,
						conceptComment,
						// block 5
						uij.jtext($$.$$("Входящее отношение")),
						uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.NONTERMINAL,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										getPreviousRestrictors && previousRestrictorClone, false,
											RelationRestrictorType.CLONE_ONLY.prompt()
									),
									uij.jklass("iwe-error",
											uij.jtext(" 🖢", "1. При выборе спецификатора " +
												RelationSpecifierType.NOT_EMPTY_SEQ + " или " +
												RelationSpecifierType.NOT_EMPTY_SEQ_MM +
												" только ограничитель '" + RelationRestrictorType.NEW_ONLY +
												"' должен быть установлен (остальные должны быть сняты). \n" +
												"2. При выборе спецификатора " + RelationSpecifierType.COPY +
												" или " + RelationSpecifierType.COPY_MM + " ограничитель '" +
												RelationRestrictorType.CLONE_ONLY + "' должен быть снят. \n" +
												"3. При выборе спецификатора " + RelationSpecifierType.PROXY +
												" все ограничители должны быть сняты.")
									)
						),
				   // block 6 - relationComment
				   relationComment
				);
			// Unlike the nonterminal branch, all three restrictor checkboxes start checked when
			// getPreviousRestrictors is false, since CLONE_ONLY uses the same disjunction as the
			// others. The extra sort selector is filled from previousSortOrValueType. The hint
			// requires the INTEGER sort for the non-empty sequence specifiers.
			case "tsrt":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "tsrt", "required_field", "name")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.TERMINAL_SORT.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input", uij.jtextfield(
										"concept_name", previousNameOrValue, true/*some name must be defined*/, isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate"))),
						// block 4
						uij.jsec(uij.jtext("• " + $$.$$("сорт")), uij.jspace(),
								uij.jselect("concept_sort", null, false,
										getOptionsWithAllValueTypes(previousSortOrValueType))
						),
						// block 5 - conceptComment,
						conceptComment,
						// block 6
						uij.jtext($$.$$("Входящее отношение")),
						uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.TERMINAL_SORT,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorClone, false,
											RelationRestrictorType.CLONE_ONLY.prompt()
									),
									uij.jklass("iwe-error", uij.jtext(" 🖢",
										"При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ +
												" или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только " +
												"ограничитель '" + RelationRestrictorType.NEW_ONLY +
												"' должен быть установлен (остальные должны быть сняты). " +
												"В качестве сорта понятия при этом должен быть выбран '" +
												ValueType.INTEGER.toHumanString() + "' (остальные сорта недопустимы)."))
						),
				   // block 7 - relationComment
					relationComment
				);
			// Terminal values submit "value" as the required field instead of "name". The
			// value-type selector gets isDependClone as its third argument, the same flag the
			// value text field receives. The CLONE_ONLY checkbox is always unchecked and is passed
			// true after that, so its state never depends on getPreviousRestrictors or
			// previousRestrictorClone. Only LINK_ONLY and NEW_ONLY follow the previous values. The
			// hint explains the accepted date patterns, and that blob data can be loaded only
			// after the concept exists with a non-empty value.
			case "tval":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "tval", "required_field", "value")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.TERMINAL_VALUE.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("тип значения")),
								uij.jselect("concept_value_type", null, isDependClone,
										getOptionsWithAllValueTypes(previousSortOrValueType))
						),
						uij.jsec(uij.jtext($$.$$("значение"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input", uij.jtextfield(
										"concept_value", previousNameOrValue, true/*some value must be defined*/, isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate")),
								uij.jklass("iwe-error", uij.jtext(" 🖢",
										"1. Для создания понятия со значением типа '" +
										$$.$$(ValueType.DATE.toHumanString()) +
										"' необходимо ввести дату и время " +
										"по одному из шаблонов '" + $$.$$("ДД.ММ.ГГГГ-чч:мм:сс.ссс") +
										"', '" + $$.$$("ДД.ММ.ГГГГ-чч:мм:сс") +
										"', '" + $$.$$("ДД.ММ.ГГГГ-чч:мм") +
										"', '" + $$.$$("ДД.ММ.ГГГГ") +
										"'. \n" +
										"2. Для создания понятия со значением типа '" +
										$$.$$(ValueType.BLOB.toHumanString()) +
										"' необходимо вначале создать такое понятие с любым непустым значением; " +
										"затем перейти к редактированию данного понятия и загрузить необходимые " +
										"blob-данные"))
						),
					// block 4 - conceptComment,
					conceptComment,
					// block 5
					uij.jtext($$.$$("Входящее отношение")),
					uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.TERMINAL_VALUE,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										false, true,
											// checkbox is disabled because CLONE_ONLY restriction is prohibited for terminal values
											"Установить невозможно, поскольку для понятия типа '" +
											ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" +
											RelationRestrictorType.LINK_ONLY.toHumanString() +
											"', '" + RelationRestrictorType.NEW_ONLY.toHumanString() +
											"' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"
									)),
					// block 6 - relationComment
					relationComment
				);
		}
		// Reached only for a code other than "nont", "tsrt" or "tval", so callers must check for
		// null before using the result.
		return null;
	} // get generate content for meta concept editing
	


}
