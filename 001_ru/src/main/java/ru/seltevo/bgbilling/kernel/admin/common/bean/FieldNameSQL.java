package ru.seltevo.bgbilling.kernel.admin.common.bean;

/**
 * Колонка договора, значения которой возвращает запрос: ID - код, TITLE - номер договора.
 */
public enum FieldNameSQL
{
    ID, TITLE
}
