/*
 * Test agent that serves a small calculator form and exercises file download and upload through
 * the UI. Its single production reads the action parameter and does one of four things: attaches a
 * fixed eight-byte file, shows an upload form, saves an uploaded file into a new temporary
 * directory, or computes a op b and redraws the calculator with the result. The download, upload
 * and uploaded-file branches set their own interface and return early. Every other action falls
 * through to the shared form at the end.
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

/***
 * Тестовый агент, передающий UI.
 */
public class TestingUiControllerAgentImpl extends Agent {

    static {
        // аннотации агента
        describeAgentProductionsSimple(TestingUiControllerAgentImpl.class);
    }

    public TestingUiControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    //
    // Создатели результатов
    //

    public static final class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    //
    // продукции
    //

    public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {
        // The window message is created before any branch; every branch sets its interface.
        UiShowWindowMessage res = rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel());
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

        String resultStr;
        String action = msg.getParam("action");
        // init draws the form with a placeholder instead of a computed result.
        if ("init".equals(action)) {
            resultStr = "Результат ещё не вычислен";
        } else if ("download".equals(action)) {
            // скачать файл
            IConcept ic;
            // The attachment concept becomes the interface first; the same concept then selects
            // the stream its bytes are written to.
            res.setInterface(ic = ui.attachment("file.dat"));
            try {
                Blob b = new Blob("file.dat", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
                b.writeToStream(ui.attachmentStream(ic), true);
            } catch (IOException e) {
                // Wrapping the IOException lets the failure leave the production through its
                // declared exception type.
                throw new StorageException(e);
            }
            return;
        } else if ("upload".equals(action)) {
            // выдать форму для загрузки файла
            res.setInterface(ui.upload("myfn", "Загрузить файл на сервер!", ui.params(
                    "action", "uploaded_file",
                    "aaa", "bbb"
            )));
            // The form's action value uploaded_file and its field name myfn tie it to the next
            // branch, which reads the file under that name. The aaa parameter is sent along with
            // it.
            return;
        } else if ("uploaded_file".equals(action)) {
            // обработать форму для загрузки файла
            UiParamsMessage.File f = msg.getFile("myfn");
            try {
                // createTempFile reserves a unique name. Deleting that file and making a directory
                // with the same name gives each upload a fresh folder.
                File d = File.createTempFile("mas-test", "");
                d.delete();
                d.mkdir();

                File target = new File(d, f.name);
                // Rejects names such as ../x that resolve outside the folder. Appending the
                // separator also stops a sibling path such as mas-test123x from matching the
                // prefix mas-test123.
                if (!target.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator)) {
                    throw new IOException("Недопустимое имя файла: " + f.name);
                }
                String fn = target.getPath();
                FileOutputStream fs = new FileOutputStream(fn);
                fs.write(f.data.getBytes());
                fs.close();
                System.out.println("Файл сохранён в " + fn);
            } catch (IOException e) {
                // Save errors are only printed; the reply below still reports the file name as
                // loaded.
                e.printStackTrace();
            }
            res.setInterface(ui.text("Загружен файл: " + f.name));
            return;
        } else {
            try {
                // получить числовые параметры
                long a = msg.getParam("a") == null ? 0 : Long.parseLong(msg.getParam("a"));
                long b = msg.getParam("b") == null ? 0 : Long.parseLong(msg.getParam("b"));
                long result = 0;
                // An action that matches no case leaves result at 0, so the form shows 0.
                switch (action) {
                    case "add":
                        result = a + b;
                        break;
                    case "sub":
                        result = a - b;
                        break;
                    case "mul":
                        result = a * b;
                        break;
                    case "div":
                        // Long division truncates toward zero, so a=7, b=2 gives 3 and a=-7, b=2
                        // gives -3. b=0 throws ArithmeticException, which becomes the
                        // division-by-zero message.
                        result = a / b;
                        break;
                }
                resultStr = "Результат: \"" + Long.toString(result) + "\"";
            } catch (NumberFormatException e) {
                resultStr = "Ошибка: параметры a и b должны быть целыми числами";
            } catch (ArithmeticException e) {
                resultStr = "Ошибка: деление на ноль";
            }
        }

        // The form re-submits action, a and b, so each calculation returns to this production and
        // redraws the same form.
        res.setInterface(ui.form("Калькулятор",
                ui.sec(ui.select("action", new String[]{"add", "sub", "mul", "div"}), ui.textfield("a", "0"), ui.textfield("b", "0"), ui.button("Вычислить")),
                ui.sec(ui.text(resultStr))
        ));
    }

}
