package ru.seltevo.common.client.table;

/**
 * Типы значений колонок таблицы: addColumn с типом выбирает по нему отрисовку.
 */
public class Column
{
    /**
     * Дата и время.
     */
    public static class DateTime
    {
    }
}
