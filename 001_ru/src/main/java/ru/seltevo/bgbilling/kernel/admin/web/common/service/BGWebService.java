package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu;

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
}
