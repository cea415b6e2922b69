/*
 * An agent that creates, edits and deletes the internal-name concept of an agent or message
 * template. The generate and process handlers read the "intName" field and the "action" parameter,
 * and take a mode ("агент" or "шаблон") from the lookup table. The mode picks the form texts and
 * the validation rules. A non-empty name submitted with the "saveInternalName" action goes through
 * getCheckInternalNameError, where an empty string means valid; a valid name is stored, and any
 * other result redisplays the form with the error. Editing a name or deleting the relation also
 * removes the "исполняемый код" concept and the "исходный код / текущая версия" successor of the
 * same inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

/**
 * Этот агент задаёт и проверяет внутреннее имя агента или шаблона сообщений
 */
public final class AgentInternalNamerImpl extends Agent {

	/**
	 * Parameter key whose value names the pressed button; the handlers save only when it equals
	 * "saveInternalName".
	 */
	private static final String ACTION = "action";
	/**
	 * Used both as the meta of the generated concept and, in the uniqueness check, to find the
	 * internal-name concept under other inforesources' roots.
	 */
	private static final String INTERNAL_NAME = "внутреннее имя";
	public static final Logger L = LoggerFactory.getLogger(AgentInternalNamerImpl.class);

	static {
		// Runs once when the class loads, before any instance handles messages.
		describeAgentProductionsSimple(AgentInternalNamerImpl.class);
	}

	public AgentInternalNamerImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}

	/**
	 * Each handler receives its own creator and builds its single reply through the creator's
	 * public field.
	 */
	public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);

		public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}
	
	public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator {
		public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage = new DeleteSubnetworkReplyMessage.Creator(this);

		public DeleteSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}
	
	public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);

		public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}

	/**
	 * Handles first-time creation: either shows the input form or, on a valid save, replies with a
	 * newly generated concept holding the name.
	 */
	public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc)
			throws PlatformException {
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		String newInternalName = msg.getParam("intName", "");
		// Takes the value of the first direct successor of "режим"; the code assumes at least one
		// such successor exists, since it indexes [0] directly.
		String mode = (String) msg.getLookupTableParameters().getDirectSuccessor("режим", this).getDirectSuccessors(this)[0]
				.getValue();
		String introText;
		String hintText;
		// An unknown mode still shows the form, but every save is then rejected by the validator's
		// default branch.
		if ("агент".equals(mode)) {
			introText = "• имя класса агента";
			hintText = "(рекомендуется использовать префикс или суффикс Agent)";
		} else if ("шаблон".equals(mode)) {
			introText = "• префикс имени класса шаблона сообщений";
			hintText = "(суффикс Message будет добавлен в заготовку кода автоматически)";
		} else {
			introText = "введите значение";
			hintText = "(неизвестный режим)";
		}
		// Both conditions are needed, so an empty field or any other action just redisplays the
		// form with whatever was typed.
		if (!"".equals(newInternalName) && "saveInternalName".equals(msg.getParam(ACTION))) {
			String errorText = getCheckInternalNameError(msg.getConcept().getInforesource(), newInternalName, mode);
			if ("".equals(errorText)) {
				// The new concept carries the name as its value under the INTERNAL_NAME meta.
				rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg,
						((IConceptInt) msg.getConcept()).getGenerator().generateWithValue(INTERNAL_NAME,
								newInternalName));
			} else {
				// On rejection the same form is shown with the error line after it, and the typed
				// value is kept in the field so the user can correct it.
				rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(ui.sec(
						ui.text(introText),
						ui.text("*", "обязательно для заполнения"),
						ui.space(),
						ui.textfield("intName", newInternalName, true, false),
						ui.space(),
						ui.button("Сохранить", "saveInternalName", "ConceptGenerationForm", true, false),
						ui.space(),
						ui.text(hintText)
				), ui.text("ошибка: " + errorText)));
			}
		} else {
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.sec(
					ui.text(introText),
					ui.text("*", "обязательно для заполнения"),
					ui.space(),
					ui.textfield("intName", newInternalName, true, false),
					ui.space(),
					ui.button("Сохранить", "saveInternalName", "ConceptGenerationForm", true, false),
					ui.space(),
					ui.text(hintText)
			));
		}
	}
	
    /**
     * Removes the internal name reached through the relation, together with the code concepts of
     * its inforesource, then confirms the deletion.
     */
    public void runProduction(DeleteSubnetworkMessage msg,
                                 DeleteSubnetworkMessageResultCreator rc) throws PlatformException {
		IRelation delRel = msg.getRelation(this);
		IConceptInt intNameC = (IConceptInt)delRel.getEnd();
		// Either lookup may return null when that part was never created, hence the guards.
		IConceptInt delConc = ((IInforesourceInt)intNameC.getInforesource()).getSuccessor("исполняемый код");
		if (delConc != null) delConc.delete();
		delConc = ((IInforesourceInt)intNameC.getInforesource()).getSuccessorByMeta("исходный код / текущая версия");
		if (delConc != null) delConc.delete();
		// The dependents are found through the relation's end, so the relation itself is deleted
		// only after them.
		delRel.delete(this);
		
        rc.deleteSubnetworkReplyResultMessage.create().setData(msg);
    } 
	
    /**
     * Handles editing an existing internal-name concept; the form posts back to
     * "ConceptEditionForm" instead of the generation form.
     */
    public void runProduction(ProcessSubnetworkMessage msg,
                                 ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		String newInternalName = msg.getParam("intName", "");
		String mode = (String) msg.getLookupTableParameters().getDirectSuccessor("режим", this).getDirectSuccessors(this)[0]
				.getValue();
		String introText;
		String hintText;
		if ("агент".equals(mode)) {
			introText = "• имя класса агента";
			hintText = "(рекомендуется использовать префикс или суффикс Agent)";
		} else if ("шаблон".equals(mode)) {
			introText = "• префикс имени класса шаблона сообщений";
			hintText = "(суффикс Message будет добавлен в заготовку кода автоматически)";
		} else {
			introText = "введите значение";
			hintText = "(неизвестный режим)";
		}
		// The message's concept is the one being edited; its value supplies the initial field
		// content in the last branch.
		IConceptInt intNameC = (IConceptInt)msg.getConcept();
		if (!"".equals(newInternalName) && "saveInternalName".equals(msg.getParam(ACTION))) {
			String errorText = getCheckInternalNameError(msg.getConcept().getInforesource(), newInternalName, mode);
			if ("".equals(errorText)) {
				// After the value changes, the executable code and the current-version successor
				// are removed, as the note in the form warns.
				intNameC.getEditor().setValue(newInternalName);
				IConceptInt delConc = ((IInforesourceInt)intNameC.getInforesource()).getSuccessor("исполняемый код");
				if (delConc != null) delConc.delete();
				delConc = ((IInforesourceInt)intNameC.getInforesource()).getSuccessorByMeta("исходный код / текущая версия");
				if (delConc != null) delConc.delete();
				rc.processSubnetworkReplyResultMessage.create().setData(intNameC);
			} else {
				rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(intNameC, ui.blocks(ui.sec(
						ui.text(introText),
						ui.text("*", "обязательно для заполнения"),
						ui.space(),
						ui.textfield("intName", newInternalName, true, false),
						ui.space(),
						ui.button("Сохранить", "saveInternalName", "ConceptEditionForm", true, false),
						ui.space(),
						ui.text(hintText)
				), ui.text("примечание: при изменении или удалении внутреннего имени будет удалён исполняемый код и снято указание текущей версии (при их наличии)"),
						ui.text("ошибка: " + errorText)));
			}
		} else {
			// With no save request, the field shows the stored value instead of the request
			// parameter.
			rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(intNameC, ui.blocks(ui.sec(
					ui.text(introText),
					ui.text("*", "обязательно для заполнения"),
					ui.space(),
					ui.textfield("intName", (String) intNameC.getValue(), true, false),
					ui.space(),
					ui.button("Сохранить", "saveInternalName", "ConceptEditionForm", true, false),
					ui.space(),
					ui.text(hintText)
			), ui.text("примечание: при изменении или удалении внутреннего имени будет удалён исполняемый код и снято указание текущей версии (при их наличии)")));
		}
    }

	/**
	 * Returns an empty string when the name is acceptable, otherwise the first failing message;
	 * checks run in order: mode rule, Message suffix, character pattern, then uniqueness across
	 * the platform.
	 */
	private String getCheckInternalNameError(IInforesource currentIr, String currentIntName, String mode) throws StorageException {
		final String loweredCurrentIntName = currentIntName.toLowerCase(Locale.ROOT);
		switch (mode) {
			case "агент": {
				// Case-insensitive: "MyAgent" becomes "myagent" and passes, "Helper" fails.
				if (!(loweredCurrentIntName.endsWith("agent") || loweredCurrentIntName.startsWith("agent")))
					return "Для агентов используйте префикс или суффикс Agent в составе внутреннего имени";
				break;
			}
			case "шаблон": {
				break;
			}
			default:
				// An unrecognised mode returns here, so no later check runs.
				return "Не задан режим проверки внутреннего имени (агент/шаблон).";
		}
		// Applies in both modes: "AgentMessage" passes the agent rule but fails here.
		if (loweredCurrentIntName.endsWith("message"))
			return "Внутреннее имя шаблона сообщений не должно оканчиваться на Message";
		// Checked on the original string: "1Agent" fails on its first character, while "_Agent"
		// passes; the character class also admits '|'.
		if (!currentIntName.matches("[_A-Za-z][_A-Za-z0-9|]*"))
			return "Внутреннее имя не соответствует шаблону [_A-Za-z][_A-Za-z0-9|]*";
		IacpaasToolbox it = IacpaasToolboxImpl.get();
		MasFacetImpl mfi = (MasFacetImpl) it.mas();
		// Uniqueness is checked only among inforesources generated from the structure that matches
		// the mode.
		IInforesource ss = "агент".equals(mode) ? mfi.getAgentStructure() : mfi.getMessageTemplateStructure();
		for (IInforesourceInt someIr : it.storage().getGeneratedInforesources(ss)) {
			// Skips the inforesource being edited, so saving its own unchanged name is not a
			// conflict.
			if (someIr.is(currentIr)) continue;
			IConcept internalNameC = someIr.getRoot().getDirectSuccessorByMeta(INTERNAL_NAME);
			// Exact, case-sensitive comparison, unlike the lowered checks above; "MyAgent" and
			// "myagent" do not collide.
			if ((internalNameC != null) && currentIntName.equals(internalNameC.getValue())) {
				return "Указанное внутреннее имя (" + currentIntName + ") совпадает с внутренним именем другого агента/шаблона сообщений (в рамках платформы) - задайте другое внутреннее имя.";
			}
		}
		// No rule failed.
		return "";
	}
}
