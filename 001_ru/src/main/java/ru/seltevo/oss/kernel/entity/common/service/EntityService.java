package ru.seltevo.oss.kernel.entity.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Веб-сервис спецификаций сущностей.
 */
@WebService
public interface EntityService
{
    /**
     * Спецификация с её атрибутами по порядку или null, если её нет.
     */
    EntitySpec entitySpecGet( @WebParam( name = "entitySpecId" ) int entitySpecId )
        throws BGException;
}
