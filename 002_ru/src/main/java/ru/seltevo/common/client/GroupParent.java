package ru.seltevo.common.client;

/**
 * Отметка панели, которая содержит группу вложенных панелей и передаёт им действия.
 */
public interface GroupParent
{
}
