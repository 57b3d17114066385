package com.evsalor.bonusmoney.bonusscan;

/**
 * Команды для взаимодействия с сервером
 */
public class Commands {

    /**
     * Команда входа
     */
    public static final String LOGIN = "30";

    /**
     * Команда проверки транзакции
     */
    public static final String CHECK_TRANSACTION = "31";

    /**
     * Команда транзакции
     */
    public static final String TRANSACTION = "32";

    /**
     * Команда запроса QR-кода компании
     */
    public static final String GET_COMPANY_QR_CODE = "33";

}
