/*
 * Tariff tree node that matches when the contract holds one of the configured statuses at the
 * request moment. It parses the comma-style "status" parameter into a list of ids once, then on
 * each call loads the contract's statuses for that moment through ContractStatusDao. It returns 1
 * on the first matching status and 0 if none match; any error is logged and rethrown unchecked.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
*
* Тариф по статусу # статусам на указанную дату
*
*/
public class StatusTariffTreeNode
	extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
	private List<Integer> statusIds = new ArrayList<Integer>();

	public StatusTariffTreeNode(int id, ParameterMap parameterMap)
	{
		super(id, parameterMap);
		statusIds = Utils.toIntegerList( parameterMap.get( "status", "" ) );
	}

	@Override
	protected int executeImpl(Long treeNodeId, AbstractTariffRequest<?> tariffRequest, TariffContext tariffContext)
	{
		int contractId = tariffRequest.contractId;
		try(ContractStatusDao csdao = new ContractStatusDao(tariffRequest.getConnection()))
		{
			Date onDate = tariffRequest.getTime().getTime();

			List<ContractStatus> list = csdao.list(contractId, onDate );

			for(ContractStatus cs : list)
			{
				// A status counts only if it has no start date or began strictly before onDate, so
				// a status that starts exactly at the request moment is skipped.
				if( cs.getDateFrom() == null || cs.getDateFrom().before( onDate ) )
				{
					int status = cs.getStatus();
					if( statusIds.contains( status ) )
					{
						return 1;
					}
				}
			}
		}
		catch( Exception e )
		{
			// Any failure, including from the DAO, is logged and rethrown.
			logger.error( e );
			throw new RuntimeException( e );
		}

		return 0;
	}
}
