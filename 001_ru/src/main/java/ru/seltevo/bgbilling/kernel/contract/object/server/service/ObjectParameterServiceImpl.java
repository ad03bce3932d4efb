/*
 * Web-service endpoint for the catalogue of object parameter definitions: it lists them, loads
 * one, saves one and deletes one by id. All of this goes through a single ParamManager built in
 * init on the service connection. The listing copies each definition into a ContractObjectParam
 * field by field, while loading and saving convert through ObjectUtils.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ObjectParameterService;
import ru.seltevo.bgbilling.kernel.contract.object.server.utils.ObjectUtils;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ObjectParameterService")
public class ObjectParameterServiceImpl
    extends AbstractService implements ObjectParameterService
{

    private ParamManager parameterManager;

    @PostConstruct
    public void init()
    {
        parameterManager = new ParamManager(getConnection());
    }

    /**
     * Returns every definition from getParamList, copying id, title, type, comment and history
     * flag. Only the list is set on the result; no page is attached.
     */
    @Override
    public SearchResult<ContractObjectParam> searchObjectParam()
        throws BGException
    {
        SearchResult<ContractObjectParam> searchResult = new SearchResult<ContractObjectParam>();
        List<ContractObjectParam> list = new ArrayList<ContractObjectParam>();
        searchResult.setList(list);

        for( ObjectParam param : parameterManager.getParamList() )
        {
            ContractObjectParam contractObjectParam = new ContractObjectParam();
            contractObjectParam.setId(param.getId());
            contractObjectParam.setTitle(param.getTitle());
            contractObjectParam.setType(param.getTypeId());
            contractObjectParam.setComment(param.getComment());
            contractObjectParam.setHistory(param.isHistory());

            list.add(contractObjectParam);
        }

        return searchResult;
    }

    @Override
    public ContractObjectParam getObjectParam(int parameterId)
        throws BGException
    {
        return ObjectUtils.convertObjectParamToContractObjectParam(parameterManager.getParameter(parameterId));
    }

    /**
     * Nothing is saved when ObjectUtils returns null for the incoming bean.
     */
    @Override
    public void updateObjectParam(ContractObjectParam contractObjectParam)
        throws BGException
    {
        ObjectParam parameter = ObjectUtils.convertContractObjectParamToObjectParam(contractObjectParam);
        if( parameter != null )
            parameterManager.updateParam(parameter);
    }

    @Override
    public void deleteObjectParam(int id)
        throws BGException
    {
        parameterManager.deleteParam(id);
    }
}
