package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;

/**
 * Веб-сервис параметров объектов договоров по типам объектов.
 */
@WebService
public interface ParameterObjectTypeService
{
    /**
     * Значения справочника параметра-списка объектов.
     */
    List<ContractParameterListItem> getValuesForListParameter( @WebParam( name = "parameterId" ) int parameterId )
        throws BGException;
}
