package ru.seltevo.bgbilling.kernel.tariff.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;

/**
 * Веб-сервис меток тарифных планов.
 */
@WebService
public interface TariffLabelService
{
    /**
     * Дерево всех меток; selected - метки плана tariffPlanId (-1 - метки, стоящие хоть у одного плана).
     */
    List<TariffLabelItem> getTariffLabelTreeItemList( @WebParam( name = "tariffPlanId" ) int tariffPlanId )
        throws BGException;

    /**
     * Метки плана - выбранные элементы items (null - снять все); новые метки (id 0) создаются.
     */
    void setTariffLabelTreeItemList( @WebParam( name = "tariffPlanId" ) int tariffPlanId, @WebParam( name = "items" ) List<TariffLabelItem> items )
        throws BGException;
}
