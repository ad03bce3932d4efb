package ru.seltevo.bgbilling.kernel.contract.loader.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.IdTitle;

/**
 * Загрузчик: шаблоны договоров и запуск утилиты загрузки (класс LoaderUtil) с данными и настройками (JSON).
 */
@WebService
public interface LoaderService
{
    List<IdTitle> getContractPatternList()
        throws BGException, BGMessageException;

    /**
     * @return итог утилиты (null - утилита не создана или ничего не сообщила)
     */
    String doUtil( @WebParam( name = "className" ) String className, @WebParam( name = "data" ) String data, @WebParam( name = "config" ) String config )
        throws BGException, BGMessageException;
}
