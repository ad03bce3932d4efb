package ru.seltevo.bgbilling.kernel.tariff.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.common.model.IdTitle;

/**
 * Веб-сервис тарифных планов, групп тарифов и переменных тарифа.
 */
@WebService
public interface TariffService
{
    TariffPlan tariffPlanGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Записать план (id меньше 1 - новый, с новым тарифным деревом); возвращает код плана.
     */
    int tariffPlanUpdate( @WebParam( name = "tariffPlan" ) TariffPlan tariffPlan )
        throws BGException;

    TariffGroup tariffGroupGet( @WebParam( name = "id" ) int id )
        throws BGException;

    List<TariffGroup> tariffGroupList()
        throws BGException;

    /**
     * Переменные тарифа: ids - коды переменных (null - все), tariffPlanIds - планы (null - все).
     */
    List<TariffVar> tariffVars( @WebParam( name = "ids" ) List<Integer> ids, @WebParam( name = "tariffPlanIds" ) List<Integer> tariffPlanIds )
        throws BGException;

    int tariffVarUpdate( @WebParam( name = "tariffVar" ) TariffVar tariffVar )
        throws BGException;

    void tariffVarDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Значения переменной списочного типа typeCode для модуля moduleId.
     */
    List<IdTitle> tariffVarListItems( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "typeCode" ) String typeCode )
        throws BGException;
}
