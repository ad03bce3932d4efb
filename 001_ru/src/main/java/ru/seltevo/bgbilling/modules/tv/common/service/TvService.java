package ru.seltevo.bgbilling.modules.tv.common.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Веб-сервис ТВ: услуги модулей абонплат для продуктов.
 */
@WebService
public interface TvService
{
    /**
     * Услуги модулей абонплат (модули npay).
     */
    List<IdTitle> npayServiceList()
        throws BGException;
}
