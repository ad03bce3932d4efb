package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Настройка личного кабинета абонента.
 */
@WebService
public interface BGWebService
{
    /**
     * Меню личного кабинета; withDefault - первым идёт меню по умолчанию (код -1).
     */
    List<WebMenu> webMenuList( @WebParam( name = "withDefault" ) boolean withDefault )
        throws BGException;

    /**
     * Обработчики понижения лимита абонентом: класс - название.
     */
    List<KeyValue> webLimitHandlers()
        throws BGException;

    /**
     * Общие параметры обработчика className (настройки сервера).
     */
    List<BGHandlerParameter> webLimitHandlerGeneralParameters( @WebParam( name = "className" ) String className )
        throws BGException;

    /**
     * Параметры группы договоров groupKey обработчика className.
     */
    List<BGHandlerParameter> webLimitHandlerGroupParameters( @WebParam( name = "className" ) String className, @WebParam( name = "groupKey" ) String groupKey )
        throws BGException;
}
