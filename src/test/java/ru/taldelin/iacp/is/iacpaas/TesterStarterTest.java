package ru.taldelin.iacp.is.iacpaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TesterStarter runs the bundle's headless service (the ICG interpreter over an empty program,
 * which finalizes at once) to its end.
 */
public class TesterStarterTest {

    private static int run(String service) throws Exception {
        try (ChildJvm t = new ChildJvm("ru.taldelin.iacp.is.iacpaas.TesterStarter", "-t", "-z", ChildJvm.MAS_BUNDLE,
                "--initial-service", service)) {
            int code = t.exitCode(90);
            assertTrue(t.log(), code >= 0);
            return code;
        }
    }

    @Test
    public void headlessServiceRunsToItsEnd() throws Exception {
        assertEquals(0, run("3 | Тестовая предметная область / Сервисы МАС / Фоновый"));
    }

    @Test
    public void unknownServiceFails() throws Exception {
        assertEquals(1, run("3 | Тестовая предметная область / Сервисы МАС / Нет такого"));
    }
}
