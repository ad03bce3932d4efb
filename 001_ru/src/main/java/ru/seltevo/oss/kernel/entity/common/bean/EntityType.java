package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Вид сущности, которой принадлежит атрибут.
 */
public enum EntityType
{
    /** параметр договора */
    CONTRACT_PARAMETER,
    /** параметр создаваемого договора: значение хранится у клиента до создания */
    NEW_CONTRACT_PARAMETER,
    /** параметр объекта договора */
    OBJECT_PARAMETER
}
