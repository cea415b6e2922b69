/*
 * An agent that lets the owner of an inforesource add users' e-mails under subgraph roots in an
 * access-rights table. The GenerateSubnetwork production first checks that the table root links to
 * the edited inforesource's root and that the current user owns that inforesource. Without the
 * "save" action, it validates the chosen subgraph and shows an e-mail form. With "save", it finds
 * the user by e-mail, enforces the duplicate and root-subgraph rules, and generates a cloned
 * e-mail concept. The ProcessSubnetwork production refuses every edit, and the nested
 * ResultCreator classes hold the reply creators for each incoming message type.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyTemplateMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class EmailSaverAgentImpl extends Agent
{
	public static final Logger L = LoggerFactory.getLogger(EmailSaverAgentImpl.class);

	/**
	 * Request parameter whose value tells the two requests apart: the form's "Сохранить" button
	 * carries ACTION_SAVE, while the first request has no action and only shows the form.
	 */
	private static final String ACTION = "action";
	private static final String ACTION_SAVE = "save";

	private static final String DOWNLOAD_PAGE = "Страница скачивания";

	static {
		// Runs once when the class loads, before any instance exists, and passes this class to
		// describeAgentProductionsSimple.
		describeAgentProductionsSimple(EmailSaverAgentImpl.class);
	}

	public EmailSaverAgentImpl(IRunningService runningService, IInforesource agentInforesource)
	{
		super(runningService, agentInforesource);
	}


	/**
	 * Reply creators for the GenerateSubnetwork production. Each field is built with this result
	 * creator, and the production below uses only generateSubnetworkReplyResultMessage.
	 */
	public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
		public final VerifyTemplateMessage.Creator verifyTemplateResultMessage = new VerifyTemplateMessage.Creator(this);

		public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);

		public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class ShowSubnetworkMessageResultCreator extends ResultCreator {
		public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage = new ShowSubnetworkReplyMessage.Creator(this);

		public ShowSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator {
		public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage = new DeleteSubnetworkReplyMessage.Creator(this);

		public DeleteSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class TemplateVerificationHasFinishedMessageResultCreator extends ResultCreator {
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);

		public TemplateVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}



	/**
	 * Every path creates exactly one reply and then returns: either an interface (error text or
	 * form) or, on a successful save, a generated concept. The checks run in a fixed order, and
	 * the first one that fails decides the reply.
	 */
	public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		IConcept rootOfSubgraphClone = msg.getConcept();
		// The clone is the concept placed in the rights table, while the original is the vertex it
		// refers to. Later checks compare originals, so two clones of one vertex count as the same
		// subgraph.
		IConcept rootOfSubgraphOriginal = rootOfSubgraphClone.getOriginalConcept();

		//проверки и т.п.
		IConcept rootOfAccessRightsTableIr = rootOfSubgraphClone.getInforesource().getRoot(this);
		// The edited inforesource is found through a direct successor of the table root with meta
		// "Язык ИРУО". A null result means that link has not been set yet, and nothing further can
		// be checked.
		IConcept rootOfIrToEdit = rootOfAccessRightsTableIr.getDirectSuccessorByMeta("Язык ИРУО", this);
		if (null == rootOfIrToEdit) {
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg, ui.text("Не задан инфоресурс, для которого назначаются права - установите ссылку на его корень под корнем формируемого инфоресурса с правами на доступ")
			);
			return;
		}


		//only the owner of the edited inforesource may assign rights to it
		IInforesource futureEditedIr = rootOfIrToEdit.getInforesource();
		IConceptInt itsOwner = IacpaasToolboxImpl.get().fund().getInforesourceOwner(futureEditedIr);
		// The owner concept is compared with the running service's user. This cast requires
		// runningService to implement IRunningServiceInt.
		if (!itsOwner.is(((IRunningServiceInt) runningService).getUser())) {
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg,
				ui.text(String.format(
					"Только владелец (%s) инфоресурса (%s) может назначать права на него, формируя таблицу прав для специализированного редактора",
					UserUtils.getUserNameAndEmailAsString(itsOwner),
					futureEditedIr.getName()
					)
				)
			);

			return;
		}


		// Defaults to "" so that a missing parameter leads to the display path rather than to a
		// null comparison.
		String action = msg.getParam(ACTION, "");
		if (ACTION_SAVE.equals(action)) {
			//set the user to the concept
			String enteredEmail = msg.getParam("email");
			IConceptInt user = null;

			//NOTE: we have to find a user with the specified email, or return with error
			FundFacet ff = IacpaasToolboxImpl.get().fund();
			for (IConceptInt userRoot : ff.getUsersFolder().getDirectSuccessorsByMeta("Язык ИРУО")) {
				if (enteredEmail.equalsIgnoreCase((String) userRoot.getDirectSuccessorByMeta("e-mail").getValue())) {
					user = userRoot;
					break;
				}
			}

			if (null != user) {
				//we have to check if there is no such existing e-mail of concept belonging to that subgraph
				if (rootOfSubgraphClone.hasDirectSuccessorWithNameOrValue(user, this)) {
					rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
						msg,
						ui.form(ui.blocks(
							ui.text("Пользователь с указанным e-mail уже задан для данного подграфа"),
							ui.sec(
								ui.text("Введите e-mail пользователя:"),
								ui.space(),
								ui.textfield("email", enteredEmail, true),
								ui.space(),
								ui.button("Сохранить", ACTION_SAVE)
							)
						))
					);

					return;
				}

				IConcept rootOfEditedIrSpecifiedAsSubgraph = null;

				// Finds the table entry whose original is the edited inforesource's root. The loop
				// does not break, so if several entries match, the last one is kept.
				for (IConcept root_accesses_child : rootOfAccessRightsTableIr.getDirectSuccessor("права доступа пользователей к подграфам", this).getDirectSuccessors(this)) {
					if (rootOfIrToEdit.is(root_accesses_child.getOriginalConcept())) {
						rootOfEditedIrSpecifiedAsSubgraph = root_accesses_child;
					}
				}


				if (null == rootOfEditedIrSpecifiedAsSubgraph) {
					rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
						msg,
						ui.text("В данном ресурсе прав доступа еще не указан подграф, соответствующий корню редактируемого инфоресурса. Вначале необходимо задать права доступа к такому подграфу, а затем указывать права доступа к другим подграфам.")
					);
					return;
				}

				//unless this is the root subgraph itself, the user must already have rights to the root subgraph
				if(!rootOfEditedIrSpecifiedAsSubgraph.is(rootOfSubgraphClone)
						&& !rootOfEditedIrSpecifiedAsSubgraph.hasDirectSuccessor(user, this)) {
					rc.generateSubnetworkReplyResultMessage.create()
						.setDataWithInterface(msg, ui.text("В данном ресурсе прав доступа для подграфа, соответствующего корню редактируемого инфоресурса, не указаны права доступа заданного пользователя. Вначале необходимо задать права доступа указанного пользователя к такому подграфу, а затем указывать его права доступа к другим подграфам."));
					return;
				}

				// All checks passed. A new successor named "e-mail пользователя" is generated
				// under the clone as a clone of the user's e-mail concept, and it becomes the
				// reply's generated concept.
				rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(
					msg,
					rootOfSubgraphClone.getGenerator(this).generateWithClonedName("e-mail пользователя", user.getDirectSuccessorByMeta("e-mail"))
				);

				return;
			}


			//if user is not found
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg,
				ui.form(ui.blocks(
					ui.text("Пользователь с указанным e-mail не найден"),
					ui.sec(
						ui.text("Введите e-mail пользователя:"),
						ui.space(),
						ui.textfield("email", enteredEmail, true),
						ui.space(),
						ui.button("Сохранить", ACTION_SAVE)
					)
				))
			);

			return;
		}



		//verify that the same subgraph is not already present in the table under another clone
		for (IConcept root_accesses_child : rootOfAccessRightsTableIr.getDirectSuccessor("права доступа пользователей к подграфам", this).getDirectSuccessors(this)) {
			if (!rootOfSubgraphClone.is(root_accesses_child) && rootOfSubgraphOriginal.is(root_accesses_child.getOriginalConcept())) {
				rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
					msg,
					ui.text("В данном ресурсе уже указан такой подграф - '" +  DataConverter.getConceptNameOrStringedValue(rootOfSubgraphClone) + "'. " +
						"Удалите данный корень подграфа и найдите исходное вхождение подграфа среди потомков вершины 'права доступа пользователей к подграфам'")
				);
				return;
			}
		}



		//if the specified subgraph root does not belong to the edited inforesource
		if (!rootOfSubgraphOriginal.getInforesource().is(futureEditedIr)) {
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg,
				ui.text("Указанный корень подграфа '"
					+ DataConverter.getConceptNameOrStringedValue(rootOfSubgraphClone)
					+ "' является зависимым клоном понятия, которое не принадлежит заданному обрабатываемому инфоресурсу"
					+ " (он указан под корнем таблицы прав доступа) - выберите вершину-оригинал из этого инфоресурса.'"
				)
			);
			return;
		}


		// The root entry of the edited inforesource must exist before any subgraph's rights can be
		// assigned. This lookup works the same way as the one in the save branch, and the last
		// match wins.
		IConcept rootOfEditedIrSpecifiedAsSubgraph = null;

		for (IConcept root_accesses_child : rootOfAccessRightsTableIr.getDirectSuccessor("права доступа пользователей к подграфам", this).getDirectSuccessors(this)) {
			if (rootOfIrToEdit.is(root_accesses_child.getOriginalConcept())) {
				rootOfEditedIrSpecifiedAsSubgraph = root_accesses_child;
			}
		}


		if (null == rootOfEditedIrSpecifiedAsSubgraph) {
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg,
				ui.text("В данном ресурсе прав доступа еще не указан подграф, соответствующий корню редактируемого инфоресурса. Вначале необходимо задать права доступа к такому подграфу, а затем указывать права доступа к другим подграфам.")
			);
			return;
		}




		//all checks passed - ask for the user's e-mail
		rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
			msg,
			ui.form(
				ui.sec(
					ui.text("Введите e-mail пользователя:"),
					ui.space(),
					ui.textfield("email", "", true),
					ui.space(),
					ui.button("Сохранить", ACTION_SAVE)
				)
			)
		);
	}



	/**
	 * E-mails added to the table cannot be edited. Every ProcessSubnetwork message gets the same
	 * refusal text, and no concept is touched.
	 */
	public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

		//no values can be changed here
		rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text("Изменение e-mail пользователя не допускается."));
	}

}
