package ru.seltevo.bgbilling.kernel.contract.loader.server.bean;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Утилита загрузчика: обрабатывает данные по настройкам (JSON) и возвращает итог текстом.
 */
public interface LoaderUtil
{
    String execute( String data, String config )
        throws BGException;
}
