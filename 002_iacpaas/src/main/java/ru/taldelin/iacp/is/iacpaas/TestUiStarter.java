package ru.taldelin.iacp.is.iacpaas;

import ru.taldelin.iacp.is.iacpaas.ui.UiStarter;

public class TestUiStarter {

    /***
     * Запускает UI на тестовом инфоресурсе.
     */
    public static void main(String[] args) {
        // The defaults apply only with no arguments at all. Passing any argument replaces the
        // whole set, so options not given are not added.
        if (args.length == 0) {
            // Если программу запустили без аргументов - используем некоторые стандартные
            args = new String[]{
                "-t",
                "-z", "./ui/src/test/resources/ru/taldelin/iacp/is/iacpaas/simple_ui_agent_tests.irs",
                "--initial-service", "2 | Тестовая предметная область / Тестовая папка / 000",
                "--clean-services",
            };
        }
        UiStarter.main(args);
    }
}
