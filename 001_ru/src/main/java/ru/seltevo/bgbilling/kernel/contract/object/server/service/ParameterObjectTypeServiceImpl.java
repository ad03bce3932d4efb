/*
 * Serves the values of a contract-object list parameter. Each call opens a ListValueManager on the
 * service's connection and reads the value list for the parameter id. It copies each entry's id
 * and title into a new ContractParameterListItem, in the order the manager returns them.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.contract.object.bean.ListValueManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ParameterObjectTypeService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ParameterObjectTypeService" )
public class ParameterObjectTypeServiceImpl
    extends AbstractService
    implements ParameterObjectTypeService
{
    @Override
    public List<ContractParameterListItem> getValuesForListParameter( int parameterId )
        throws BGException
    {
        // A fresh list of new items is built, so callers receive ContractParameterListItem
        // objects, not the manager's ListValue entries.
        List<ContractParameterListItem> result = new ArrayList<>();
        for( ListValue value : new ListValueManager( getConnection() ).getValueList( parameterId ) )
        {
            result.add( new ContractParameterListItem( value.getId(), value.getTitle() ) );
        }
        return result;
    }
}
