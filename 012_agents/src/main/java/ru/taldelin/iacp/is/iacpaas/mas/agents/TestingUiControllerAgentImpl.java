/*
 * Answers UI parameter messages for a test window by switching on the "action" parameter and
 * filling in a UiShowWindowMessage built on the same UI model. "download" puts a fixed blob into
 * an attachment. "upload" shows an upload control, whose submission comes back as "uploaded_file"
 * and is saved to a fresh temporary directory. Any other action shows a calculator form over
 * fields a and b.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

public class TestingUiControllerAgentImpl extends Agent {

    static {
        describeAgentProductionsSimple(TestingUiControllerAgentImpl.class);
    }

    public TestingUiControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class UiParamsMessageResultCreator extends ResultCreator {
        /**
         * Built in the constructor with this result creator, so it is ready before runProduction
         * uses it.
         */
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage;

        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);

            uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        }
    }

    public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {
        IInforesource ui = msg.getUIAbstractModel();
        UiBuildHelper helper = new UiBuildHelper(ui);
        // The reply is created before branching, so each branch only sets its interface, and the
        // early-returning branches replace the calculator form.
        UiShowWindowMessage res = rc.uiShowWindowResultMessage.create(rc.getSender(), ui);

        String action = msg.getParam("action");
        String resultStr;

        if ("init".equals(action)) {
            resultStr = "Результат ещё не вычислен";
        }
        else if ("download".equals(action)) {
            IConcept attachment;

            // The attachment concept is kept so the blob below can be written into its stream.
            res.setInterface(attachment = helper.attachment("file.dat"));

            try {
                Blob blob = new Blob("blob.dat", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
                blob.writeToStream(helper.attachmentStream(attachment), true);
            } catch (IOException e) {
                throw new StorageException(e);
            }

            return;
        }
        else if ("upload".equals(action)) {
            // The submitted form carries action "uploaded_file", which routes the next message to
            // the branch below, where the file is read back under the field name "myfn".
            res.setInterface(helper.upload(
                    "myfn",
                    "Загрузить файл на сервер!",
                    helper.params("action", "uploaded_file", "aaa", "bbb")));

            return;
        }
        else if ("uploaded_file".equals(action)) {
            UiParamsMessage.File file = msg.getFile("myfn");

            try {
                // createTempFile reserves a unique name, and deleting it and then making a
                // directory with that name turns it into an empty directory for the upload.
                File dir = File.createTempFile("mas-test", "");
                //noinspection ResultOfMethodCallIgnored
                dir.delete();
                //noinspection ResultOfMethodCallIgnored
                dir.mkdir();
                // Only the last path element of the uploaded name is used, so the file stays inside dir
                String fileName = dir.getPath()+File.separator+new File(String.valueOf(file.name)).getName();
                FileOutputStream out = new FileOutputStream(fileName);
                out.write(file.data.getBytes());
                out.close();
                System.out.println("Файл сохранён в "+fileName);
            } catch (IOException e) {
                // A failed write is only printed, and the reply still reports the uploaded name.
                e.printStackTrace();
            }

            res.setInterface(helper.text("Загружен файл: "+file.name));

            return;
        }
        else {
            // A missing a or b counts as 0, and a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            long a = msg.getParam("a") == null ? 0 : Long.parseLong(msg.getParam("a"));
            long b = msg.getParam("b") == null ? 0 : Long.parseLong(msg.getParam("b"));

            long c = 0;

            // Any other action leaves c at 0. For example, a=7 and b=2 give 9 for add and 3 for
            // div, because long division truncates. div with b=0 throws ArithmeticException, and
            // long overflow wraps.
            if ("add".equals(action)) c = a + b;
            else if ("sub".equals(action)) c = a - b;
            else if ("mul".equals(action)) c = a * b;
            else if ("div".equals(action)) c = a / b;

            resultStr = "Результат: \"" + c + "\"";
        }

        // The select sends the chosen operation back as the action parameter, and fields a and b
        // feed the next calculation.
        res.setInterface(helper.form("calc", new IConcept[] {
                helper.text(resultStr),
                helper.select("action", "add", "sub", "mul", "div"),
                helper.klass("myclass", helper.id("myid", helper.textfield("a", "0"))),
                helper.textfield("b", "0"),
                helper.button("Вычислить"),
        }));
    }
}
