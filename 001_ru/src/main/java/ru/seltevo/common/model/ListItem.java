package ru.seltevo.common.model;

/**
 * Элемент списка: идентификатор и наименование.
 */
public class ListItem
    extends IdTitle
{
}
