package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Интерфейс для получения справочника с возможностью доступа к его элементам.
 */
public interface Directory<K extends Id>
{
    /**
     * Получение элемента справочника
     */
    K get( int id ) throws BGException;

    /**
     * Получение элемента справочника
     */
    default Optional<K> opt( int id ) throws BGException {
        // Wraps get(int) so that a null result, which get(int) may return when no item matches,
        // becomes an empty Optional instead of reaching the caller. Exceptions thrown by get(int)
        // pass through unchanged.
        return Optional.ofNullable(get(id));
    }

    /**
     * Поиск по наименованию элемента таблицы справочника
     *
     * @param titleMask
     */
    K get( String titleMask ) throws BGException;

    /**
     * Список элементов справочника
     */
    List<K> list() throws BGException;

    /**
     * Обновление/добавление элемента справочника
     */
    void update( K item ) throws BGException;

    /**
     * Удаление элемента справочника
     */
    int delete( int id ) throws BGException;
}
