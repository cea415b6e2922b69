/*
 * Lets a user edit, compile and store a Java library operation through a generated form. The
 * GenerateSubnetworkMessage production shows a textarea filled with the example template. When the
 * form returns with action "create", it compiles the submitted text and stores the source and each
 * compiled class as Blob children of the message's concept. It then replies with the new source
 * concept. A compile or storage failure puts the exception text under the textarea so the user can
 * correct the code and submit again. Each production answers through the reply creator held by its
 * matching nested ResultCreator class.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.compiler.LibOperationCompiler;
import ru.taldelin.iacp.is.iacpaas.mas.compiler.OperationFile;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

public final class LibOperationEditorAgentImpl extends Agent {
	/**
	 * Default source offered in the textarea when the message carries no code parameter. It
	 * declares a LibOperation class whose operation(Object...) throws a StorageException.
	 */
	private final static String example = "package ru.taldelin.iacp.is.iacpaas.utils;\n\n"
			+ "import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;\n\n"
			+ "public class LibOperation\n\n"
			+ "{\n\n"
			+ "  public Object operation(Object... params)\n"
			+ "  {\n"
			+ "    throw new StorageException(\"operation is not implemented yet\");\n"
			+ "  }\n"
			+ "}\n";

	public static final Logger L = LoggerFactory
			.getLogger(LibOperationEditorAgentImpl.class);

	static {
		// Runs once when the class is loaded, passing this class to the base Agent's production
		// description.
		describeAgentProductionsSimple(LibOperationEditorAgentImpl.class);
	}

	public LibOperationEditorAgentImpl(IRunningService runningService,
			IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}

	/**
	 * Holds the reply creator used by the GenerateSubnetworkMessage production; that creator is
	 * built with this ResultCreator as its owner.
	 */
	public static final class GenerateSubnetworkMessageResultCreator extends
			ResultCreator {

		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(
				this);

		public GenerateSubnetworkMessageResultCreator(MasFacet mas,
				IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public void runProduction(GenerateSubnetworkMessage msg,
			GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		String errorText = null;
		// Stays true unless the create branch finishes, so a first visit, any other action and a
		// failed compile all end with the form.
		boolean showGUI = true;
		// The submitted text, or the example template when no code parameter is present; this same
		// text is shown again in the textarea after an error.
		String newSourceCode = msg.getParam("code", example);
		if ("create".equals(msg.getParam("action"))) {
			try {
				OperationFile of = new OperationFile();

				// Compiling comes before any child is generated, so a compilation error leaves the
				// concept without new source or bytecode children.
				byte[][] byteCode = LibOperationCompiler.compileOperation(of,
						newSourceCode);

				// The source is stored as UTF-8 bytes in an "исходный код" child named
				// Operations.java, and this vertex is what the reply hands back.
				IConcept srcCodeVertex = ((IConceptInt) msg.getConcept())
						.getGenerator()
						.generateWithValue(
								"исходный код",
								new Blob("Operations.java", newSourceCode
										.getBytes(StandardCharsets.UTF_8)));

				// One "байткод" child per element of the compiled array, each named
				// Operations.class; an array of two elements gives two such children.
				for (byte[] byteSubCode : byteCode) {
					((IConceptInt) msg.getConcept())
							.getGenerator()
							.generateWithValue(
									"байткод",
									new Blob("Operations.class", byteSubCode));
				}

				rc.generateSubnetworkReplyResultMessage.create()
						.setDataWithGeneratedConcept(msg, srcCodeVertex);
				showGUI = false;
			} catch (Exception ex) {
				// Any exception, from compiling or from generating children, is caught here and
				// its message becomes the error text under the form.
				errorText = ex.getMessage();
			}
		}

		// With no error, null is passed as the third block, so only the textarea and the "Создать"
		// button are given content.
		if (showGUI)
			rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
							ui.textarea("code", newSourceCode, true, true),
							ui.button("Создать", "create"), errorText != null ? ui
									.text("При компиляции возникла ошибка: "
											+ errorText) : null));
	}

	/**
	 * Holds the reply creator used by the ProcessSubnetworkMessage production.
	 */
	public static final class ProcessSubnetworkMessageResultCreator extends
			ResultCreator {

		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(
				this);

		public ProcessSubnetworkMessageResultCreator(MasFacet mas,
				IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public void runProduction(ProcessSubnetworkMessage msg,
			ProcessSubnetworkMessageResultCreator rc) throws PlatformException {

		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
						ui.text("не реализовано"));
	}

}
