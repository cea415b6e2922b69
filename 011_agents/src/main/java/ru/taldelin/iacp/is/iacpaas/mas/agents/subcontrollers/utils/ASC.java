/*
 * Shared string and numeric constants of the administrative subsystem; as interface fields they
 * are implicitly public, static and final. FundHelper reads SECTION_ADMIN and NewsHelper reads
 * NEWS.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

/**
 * Здесь собраны все константные строки и числа административной подсистемы.
 */
public interface ASC {

    String CREATION_DATE = "дата создания";
    String MODIFICATION_DATE = "дата модификации";

    String FOLDER = "папка";
    String SECTION = "раздел";

    String OK = "OK";

    /**
     * Name of the section child that FundHelper follows to find a fallback owner when a storage
     * unit has no recorded owner.
     */
    String SECTION_ADMIN = "администратор раздела";
    String PROJECT_ADMIN = "администратор проекта";

    String REQUEST = "заявка";

    String NEWS = "новости";

    String PERSONAL_MESSAGES = "личные сообщения";
    String NEW_MESSAGES = "количество новых сообщений";

    int DEFAULT_IR_LIMIT = 100;
    long DEFAULT_STORAGE_LIMIT = 1000000000;
    int DEFAULT_RS_LIMIT = 50;

    String CANT_DO = "Не удалось выполнить действие";
    String UNKNOWN_ACTION = "Получен неизвестный запрос";
    String NOT_IMPLEMENTED = "НЕ РЕАЛИЗОВАНО";

    String DUMMY_CT = "Dummy CT";

    String SOLVER = "решатель";
    String SERVICE = "сервис";

}
