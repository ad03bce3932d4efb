/*
 * Tariff tree node that sets the cost of the current service in an NPay request and always returns
 * 1. The base price is the "cost" parameter, or, with costMode "var", the contract tariff
 * variable's value (its default value when the value is null). The base is then scaled by the
 * distribution type: period days against month days, period amount against month amount, the
 * larger of the two, or the tariff's days within the current month. All arithmetic uses the
 * context's MathContext.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.npay;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffRequest;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

public class MonthModeCostTariffTreeNode
	extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
	/** Значение для создаваемой услуге. */
	protected final BigDecimal cost;

	/** Метод расчёта платы. */
	protected final String costMode;
	
	/** Тип распределения: 0 - 7/7, 1 - 30/30, 2 - по кол-ву лс на (соот-ий. ТП) (31/32, 50/51), 3 - макс из (30/30 и по кол-ву лс), 4 - 30/30 на период действия ТП. */
	protected final int type;

	/**
	 * код переменной тарифа, значение которой используется как стоимость
	 * при costMode == "var"
	 * если переменная не найдена - берется cost
	 */
	protected final int tariffVarId;

	public MonthModeCostTariffTreeNode(int id, ParameterMap parameterMap)
	{
		super(id, parameterMap);
		cost = parameterMap.getBigDecimal("cost", BigDecimal.ZERO);
		type = parameterMap.getInt( "type", 0 );
		costMode = parameterMap.get( "costMode", "const" );
		tariffVarId = parameterMap.getInt( "tariffVarId", 0 );
	}

	@Override
	protected int executeImpl(Long treeNodeId, NPayTariffRequest tariffRequest, NPayTariffContext tariffContext)
	{
		BigDecimal inCost = cost;
		// If the variable is not found, the constant cost is kept; a non-numeric value makes the
		// BigDecimal constructor throw NumberFormatException.
		if( "var".equals( costMode ) )
		{
			ContractTariffVar contractTariffVar = tariffRequest.getContractTariffVar( tariffVarId );
			if( contractTariffVar != null )
			{
				String value = contractTariffVar.getValue();
				inCost = new BigDecimal( value == null ? contractTariffVar.getDefaultValue() : value );
			}
		}

		BigDecimal outCost = BigDecimal.ZERO;

		int monthDays = tariffRequest.getAccountingMonthDays();

		int periodDays = tariffRequest.serviceCost.getAccountingPeriodDays();

		BigDecimal monthAmount = tariffRequest.serviceCost.monthAmount;
		BigDecimal periodAmount = tariffRequest.serviceCost.periodAmount;
		MathContext mathContext = tariffContext.mc;

		// Amount-based distribution needs both amounts: if either is null, type 2 gives zero and
		// type 3 keeps the day-ratio result.
		boolean amount = monthAmount != null && periodAmount != null;

		switch( type )
		{
			case 0: //  7/7

				outCost = periodDays > 0 ? inCost : BigDecimal.ZERO; // если дней 0, то услуги не будет -- стоимость будет 0
				break;

			case 1: // 30/30

				// Example: cost 300 with 10 period days in a 30-day month gives 300 * 10 / 30 =
				// 100.
				outCost = inCost.multiply( BigDecimal.valueOf( periodDays ), mathContext ).divide( BigDecimal.valueOf( monthDays ), mathContext );
				break;

			case 2: // (31/32, 50/51) by amounts

				outCost = amount ? inCost.multiply( periodAmount, mathContext ).divide( monthAmount, mathContext ) : BigDecimal.ZERO;
				break;

			case 3: // max of (30/30 and (31/32, 50/51))

				outCost = inCost.multiply( BigDecimal.valueOf( periodDays ), mathContext ).divide( BigDecimal.valueOf( monthDays ), mathContext );
				if( amount )
				{
					BigDecimal costPropAmount = inCost.multiply( periodAmount, mathContext ).divide( monthAmount, mathContext );
					if( costPropAmount.compareTo( outCost ) > 0 )
					{
						outCost = costPropAmount;
					}
				}
				break;

			case 4: // 30/30 на период действия ТП

				if( periodDays > 0 )
				{
					// The tariff's dates are clipped to the current month, with a null start or
					// end meaning open. Days are then counted as the day-of-month difference plus
					// one. For example, a tariff starting on the 11th with no end in a 30-day
					// month gives 30 - 11 + 1 = 20 days, so cost 300 becomes 200.
					Calendar startMonth = TimeUtils.getStartMonth( tariffContext.getCurrentDay() );
					startMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC( startMonth );
					Calendar endMonth = TimeUtils.getEndMonth( tariffContext.getCurrentDay() );

					Calendar dateFrom = tariffRequest.tariffDateFrom;
					Calendar dateTo = tariffRequest.tariffDateTo;

					if( dateFrom == null || TimeUtils.dateBefore( dateFrom, startMonth ) )
						dateFrom = startMonth;
					if( dateTo == null || TimeUtils.dateBefore( endMonth, dateTo ) )
						dateTo = endMonth;

					int periodDaysTariff = dateTo.get( Calendar.DAY_OF_MONTH ) - dateFrom.get( Calendar.DAY_OF_MONTH ) + 1;

					outCost = inCost.multiply( BigDecimal.valueOf( periodDaysTariff ), mathContext ).divide( BigDecimal.valueOf( monthDays ), mathContext );
				}
				else
					outCost = BigDecimal.ZERO;
				break;

			default:
				outCost = BigDecimal.ZERO;
		}

		// The result is written back into the request's serviceCost rather than returned; unknown
		// types store zero.
		tariffRequest.serviceCost.setCost( outCost );
		return 1;
	}
}
