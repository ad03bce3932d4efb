package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;

/**
 * Веб-сервис меток договоров.
 */
@WebService
public interface ContractLabelService
{
    /**
     * Метки с родителем parentId (-1 - корневые) с их дочерними метками; flat - все метки списком, без вложенности.
     */
    List<ContractLabelTreeItem> getContractLabelTreeItemList( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "flat" ) boolean flat )
        throws BGException;
}
