package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mjson.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.CompletenessInfo;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
	
	public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);
	
	/**
	 * Runs a full completeness check of the subgraph under the concept and lists each incomplete
	 * concept. A storage failure becomes a warning line instead of an exception.
	 */
	private Json getStateSubgraphFullCompletenessStatus(final IConceptInt currentConcept, final boolean isViewOnly) throws PlatformException {
		try {
			long start = System.currentTimeMillis();
			L.trace("Completeness check SG ...");
			List<CompletenessInfo> completenessInfoList = 
					new InforesourceCompleteness().getSubgraphFullCompletenessInfo(currentConcept); 
			// Milliseconds become fractional seconds, so 1234 ms is shown as 1.234.
			double checkCompletenessTime = (System.currentTimeMillis() - start) / 1e3;
			L.trace("Completeness check completed in (s) " + checkCompletenessTime);
			if (completenessInfoList.size() > 0) {
				List<Json> listElems = new ArrayList<>();
				for (CompletenessInfo completenessInfo: completenessInfoList) {
					// The make-current button is left out for the current concept itself and in
					// view-only or read-only mode.
					listElems.add(uij.jsec(
							uij.jtext(completenessInfo.getDescription()), 
							(currentConcept.is(completenessInfo.getConcept().getId()) || isViewOnly || isReadOnlyMode) ? 
									null :
									uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"), false, 
											ui.params(
										"cId", completenessInfo.getConcept().getId(),
										"rId", completenessInfo.getInRelationId(),
										"mcId", ((IConceptInt) completenessInfo.getConcept().getGenerator().getMetaConcept()).getId()
									)
							)
					));
				}
				return uij.jsec(
						uij.jklass("iwe-bold", uij.jtext(
								$$.$$("subgraph_is_not_full", currentConcept.getName()) + 
									" (понятия, для которых обнаружена неполнота - " + completenessInfoList.size() +
									", проверено за " + checkCompletenessTime + " с):")),
						uij.jklass("iwe-specifier-info", uij.junfolder(
								$$.$$("iwe_list_unfoldable"),
								uij.jlist(listElems.toArray(new Json[listElems.size()]))))
						);
			} else
				return uij.jblocks(uij.jklass("iwe-bold", uij.jtext("✔ " + 
						$$.$$("subgraph_is_full", currentConcept.getName()) + 
						" (проверено за " + checkCompletenessTime + " с)")));
		} catch (StorageException ex) {
			return uij.jsec(uij.jtext("⚠️ " + ex.getMessage()));
		}
	}

	private Json getStateInforesourceDates(IInforesourceInt processedInforesource) throws PlatformException {
		return uij.jsec(uij.jtext(
				$$.$$("inforesource_creation_title") + ": " + 
				DataConverter.date2strNoMillisec(processedInforesource.getCreationDate()) + "; " +
				$$.$$("inforesource_modification_title") + ": " + 
				DataConverter.date2strNoMillisec(processedInforesource.getModificationDate()))
		);
	}

	private Json getStateConceptDates(IConceptInt concept) throws PlatformException {
		return uij.jsec(uij.jtext(
				"Дата создания вершины: " +
				DataConverter.date2strNoMillisec(concept.getCreationDate()) + 
				"; дата модификации вершины: " +
				DataConverter.date2strNoMillisec(concept.getModificationDate()))
		);
	}

	private Json getProcessedInforesourceContextInforesources(IInforesourceInt processedInforesource) throws PlatformException {
		try {
			// In read-only mode no add button is built, and null is passed in its place.
			Json addIcon = isReadOnlyMode ? null : 
				uij.jiconButton("iwe-add-context", "opei", $$.$$("добавить инфоресурс в качестве контекста"), 
				ui.params("mode", "cntx"));
			IInforesource[] contextIrs = processedInforesource.getInforesourceContextIrs();
			if (contextIrs.length == 0)
				return uij.jsec(uij.jtext($$.$$("ir_has_no_context")), uij.jspace(), addIcon);
			else {
				List<Json> contextIrsNamesAndIcons = new ArrayList<>();
				for (IInforesource contextIr: contextIrs)
					contextIrsNamesAndIcons.add(uij.jsec(
							uij.jtext(contextIr.getName(), getCachedInforesourceFullPath((IInforesourceInt) contextIr, true)),
							uij.jspace(),
							isReadOnlyMode ? null : 
								uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ИР из контекста"), 
									ui.params("mode", "cntx", "irid", ((IInforesourceInt) contextIr).getId()))
						));

				return uij.jsec(uij.jsec(uij.jtext("Контекст инфоресурса:"), uij.jspace(), addIcon), 
						uij.jlist(contextIrsNamesAndIcons.toArray(new Json[0])));
			}
		} catch (StorageException ex) {
			L.error("Ошибка при получении контекста информационного ресурса: " + ex.getMessage());
			// Callers receive null instead of a section when reading the context fails.
			return null;
		}
	}

	private Json getProcessedInforesourceFormulasInforesource(IInforesourceInt processedInforesource) throws PlatformException {
		try {
			Json addIcon = isReadOnlyMode ? null : uij.jiconButton("iwe-set-formulas", "opei", 
					$$.$$("выбрать инфоресурс с формулами"),
								ui.params("mode", "frml"));
			IInforesource formulasIr = processedInforesource.getInforesourceFormulasIr();
			if (formulasIr == null)
				return uij.jsec(uij.jtext($$.$$("ir_has_no_context_formulas")), uij.jspace(), addIcon);
			else {
				List<Json> contextIrsNamesAndIcons = new ArrayList<>();
				contextIrsNamesAndIcons.add(uij.jtext("Инфоресурс с контекстными условиями:"));
				contextIrsNamesAndIcons.add(uij.jspace());
				contextIrsNamesAndIcons.add(
						uij.jtext(formulasIr.getName(), FundUtils.getInforesourceFullName(formulasIr))
				);
				contextIrsNamesAndIcons.add(uij.jspace());
				contextIrsNamesAndIcons.add(uij.jiconButton("iwe-delete", "reir", $$.$$("удалить ссылку на ИР с контекстными условиями"), 
							ui.params("mode", "frml"))
				);
	
				return uij.jsec(contextIrsNamesAndIcons.toArray(new Json[0]));
			}
		} catch (StorageException ex) {
			L.error("Ошибка при получении информационного ресурса с контекстными условиями: " + ex.getMessage());
			// Callers receive null instead of a section when reading the formulas inforesource
			// fails.
			return null;
		}
	}
	
	/**
	 * Builds the context-conditions status line and the button to start, restart or poll the
	 * check.
	 */
	private Json getStateInforesourceContextCheckStatus(IInforesourceInt processedInforesource) throws StorageException, UiException {
		// Formulas are looked up on the meta-inforesource, not on the processed inforesource
		// itself.
		IInforesource formulasIr = processedInforesource.getMetaInforesource().getInforesourceFormulasIr();
		if (formulasIr == null) { 
			// The stored check status is cleared whenever no usable formulas inforesource exists,
			// so a stale status does not outlive its source.
			setCheckContextStatus(null);
			return uij.jsec(uij.jtext("✖ " + $$.$$("no_context_conditions_info")));
		}
		else {
			// Only incompleteness is turned into a status line. Any other storage failure
			// propagates to the caller.
			try {
				((IInforesourceInt) formulasIr).checkCompleteness();
			} catch (StorageInforesourceIncompletenessException ex) {
				setCheckContextStatus(null);
				return uij.jsec(uij.jtext("✖ инфоресурс с контекстными условиями не полон"));
			}
		}
		
		// The last check's state is kept under the root of the local inforesource. If that node is
		// absent, no check has ever run.
		IConceptInt contextCheck = ((IInforesourceInt) local).
				getRoot().getDirectSuccessor("context conditions check");
		if (contextCheck != null) {
			// An "in progress" marker means a check was started but has not recorded a result yet.
			// The age shown is whole seconds since the stored timestamp, with grouping separators:
			// 3,725,400 ms ago shows as "3,725".
			if (contextCheck.hasDirectSuccessorWithNameOrValue("in progress"))
				return uij.jsec(
						uij.jtext("Проверка контекстных условий начата " +
								String.format("%,d", (new Date().getTime() - 
									((Date) contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime()) / 1000) + 
								" сек назад и, возможно, всё ещё выполняется..."),
						uij.jspace(),
						uij.jiconButton("iwe-cc-status", "nav", "проверить наличие результата", ui.params())
				); else {
					// Reached only when no "in progress" marker exists, so the result and
					// timestamp nodes are expected to be present.
					String ccCheckRes = (String) contextCheck.getDirectSuccessorByMeta("result").getValue();
					
					if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.NO_CC_IR.toString()))
						ccCheckRes = "\u2716 " + $$.$$("no_context_conditions_info");
					else if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_IR_INCOMPLETE.toString()))
						ccCheckRes = "\u2716 инфоресурс с контекстными условиями не полон";
					else if (ccCheckRes.equals(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_OK.toString())) {
						ccCheckRes = "\u2714 " + $$.$$("context_conditions_fulfilled_info");
					} else {
						String prefix;
						// Failure and error results carry detail text after their tag, so they are
						// matched by prefix and only the remainder after the tag is shown. The
						// three tags above must equal the stored result exactly.
						if (ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_FAIL.toString()))
							ccCheckRes = "\u26A0\uFE0F " + $$.$$("context_condition_violation_info") + ": " + ccCheckRes.substring(prefix.length());
						else if (ccCheckRes.startsWith(prefix = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_ERROR.toString()))
							ccCheckRes = "\u26A0\uFE0F " + $$.$$("context_conditions_error_info") + ": " + ccCheckRes.substring(prefix.length());
						else
							ccCheckRes = "\u26A0\uFE0F неизвестный тип результата проверки контекстных условий";						
					}
					
					return uij.jsec(
							uij.jtext("Проверка контекстных условий выполнена " +
									String.format("%,d", (new Date().getTime() - 
										((Date) contextCheck.getDirectSuccessorByMeta("timestamp").getValue()).getTime()) / 1000) + 
									" сек назад со следующим результатом: " + ccCheckRes),
							uij.jspace(),
							uij.jiconButton("iwe-cc-check", "long", "перезапустить проверку", ui.params("chck", "cc"))
					);
				}
		} else
			return uij.jsec(uij.jtext("Проверка контекстных условий не выполнялась"),
					uij.jspace(),
					uij.jiconButton("iwe-cc-check", "long", "запустить проверку", ui.params("chck", "cc"))
			);
	}
	
}
